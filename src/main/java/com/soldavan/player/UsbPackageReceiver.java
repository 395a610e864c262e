/*
 * Forwards a USB broadcast whose data is a file: URI to UsbPackageService as a foreground service,
 * adding the path and MainActivity's RevelRoot and RegistrationKey as extras on the same intent.
 */
package com.soldavan.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class UsbPackageReceiver extends WakefulBroadcastReceiver {

    private static final String TAG = "UsbPackageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Received USB broadcast");
        ComponentName comp = new ComponentName(context.getPackageName(),
                UsbPackageService.class.getName());
        // Checked before the URI is read: while MainActivity.RevelRoot is null the broadcast is
        // dropped, so the service only starts with a root path to pass on.
        if (MainActivity.RevelRoot == null) return;

        Uri uri = intent.getData();
        if (uri.getScheme().equals("file")) {
            String path = uri.getPath();
            intent.putExtra("RevelRoot", MainActivity.RevelRoot.getAbsolutePath());
            intent.putExtra("RegistrationKey", MainActivity.RegistrationKey);
            intent.putExtra("path", path);
            // Start the package service in the foreground.
            try {
                ContextCompat.startForegroundService(context, (intent.setComponent(comp)));
            } catch (Exception e) {
                Log.e(TAG, "Failed to start service", e);
            }
        }
    }
}
