package com.soldavan.player;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;

/**
 * The device-admin component KioskManager acts through. Provisioning the player as device owner
 * (for example "dpm set-device-owner com.soldavan.player/.PlayerDeviceAdminReceiver") lets it lock
 * the screen to the player.
 */
public class PlayerDeviceAdminReceiver extends DeviceAdminReceiver {
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), PlayerDeviceAdminReceiver.class);
    }
}
