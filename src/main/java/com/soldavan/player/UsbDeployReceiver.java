/*
 * Forwards a USB deployment broadcast whose data is a file: URI to UsbDeployService, adding the
 * mounted path as "path" and starting it as a foreground service; other schemes are ignored and a
 * start failure is only logged.
 */
package com.soldavan.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class UsbDeployReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "UsbDeployReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Received USB deployment broadcast");
        ComponentName comp = new ComponentName(context.getPackageName(),
                UsbDeployService.class.getName());
        Uri uri = intent.getData();
        if (uri.getScheme().equals("file")) {
            intent.putExtra("path", uri.getPath());
            // Start the deployment service in the foreground.
            try {
                // Rewrites the received intent's component, so the service gets the original
                // action and data along with the added extra.
                ContextCompat.startForegroundService(context, (intent.setComponent(comp)));
            } catch (Exception e) {
                Log.e(TAG, "Failed to start service", e);
            }
        }
    }
}
