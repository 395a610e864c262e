/*
 * Handles the scheduled-reboot broadcast. During the first hour of uptime it skips the reboot and,
 * ten seconds later, sends a MESSAGE_PROCESSED broadcast with type 800 instead. After that it
 * reboots through Utils.reboot unless the preference disables it.
 */
package com.soldavan.player;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class RebootReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = RebootReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, "Scheduled reboot..");
        // 3,600,000 ms is one hour. elapsedRealtime counts from boot, so a value of 1,200,000 (20
        // minutes) takes this branch.
        if (SystemClock.elapsedRealtime() < 3600000) {
            // possibly rebooted very recently, reset alarms
            Log.d(TAG, "Resetting reboot schedule");
            // Handler() binds to the looper of the thread running onReceive, so the delayed
            // broadcast is sent there after 10000 ms.
            new Handler().postDelayed(() -> {
                Intent messageProcessedIntent = new Intent();
                messageProcessedIntent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED");
                messageProcessedIntent.putExtra("type", 800);
                messageProcessedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                context.sendBroadcast(messageProcessedIntent);
            }, 10000);
            return;
        }
        // A missing preference counts as enabled.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_enable_reboot", true);
        if(enabled) {
            Utils.reboot();
        }
    }
}
