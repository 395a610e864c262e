/*
 * Forwards each watchdog broadcast to WatchdogService by retargeting the received intent and
 * starting it as a foreground service, then sets RESULT_OK, which only ordered broadcasts pass on.
 */
package com.soldavan.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.legacy.content.WakefulBroadcastReceiver;

public class WatchdogReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context,(intent.setComponent(new ComponentName(context.getPackageName(),WatchdogService.class.getName()))));
        setResultCode(Activity.RESULT_OK);
    }
}
