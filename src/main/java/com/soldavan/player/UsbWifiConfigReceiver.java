/*
 * Passes USB wifi-config broadcasts carrying a file: data URI to UsbWifiConfigService, with the
 * mounted path in the path extra.
 */
package com.soldavan.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class UsbWifiConfigReceiver  extends WakefulBroadcastReceiver {
    private static final String TAG = UsbWifiConfigReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context,  Intent intent) {
        Log.i(TAG, "Received USB wifi config broadcast");
        ComponentName comp = new ComponentName(context.getPackageName(), UsbWifiConfigService.class.getName());
        Uri uri = intent.getData();
        // Only file: URIs are handled; other broadcasts are ignored.
        if(uri.getScheme().equals("file"))
        {
            intent.putExtra("path", uri.getPath());

            try {
                // The received intent itself is retargeted at the service, so its action and data
                // go along with the new path extra; a refused start is only logged.
                ContextCompat.startForegroundService(context,(intent.setComponent(comp)));
            }
            catch (Exception e)
            {
                Log.e(TAG, "Failed to start service", e);
            }
        }
    }
}
