/*
 * Checks whether the player process exists and is on screen, and starts MainActivity again when it
 * is not. When restarts come too often, it reboots the device instead. Each restart time is kept
 * in a JSON list under timestamps in the settings SharedPreferences, and only times from the last
 * ten minutes are kept. onCreate builds the Gson setup and preferences handle the handler needs,
 * and from Android O enters the foreground.
 */
package com.soldavan.player;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldavan.player.json.DateTimeTypeConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class WatchdogService extends IntentService {
    private static final String TAG = WatchdogService.class.getSimpleName();
    private static final int SERVICE_ID = 5;
    private static final String CHANNEL_ID = "com.soldavan.player.WatchdogService.CHANNEL_ID";
    /**
     * The TypeToken keeps the generic List<DateTime> type, so Gson reads the stored list with
     * DateTime elements.
     */
    private static final Type DATETIME_TYPE = new TypeToken<List<DateTime>>() {
    }.getType();

    private GsonBuilder builder;
    private SharedPreferences prefs;

    public WatchdogService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        builder = new GsonBuilder();
        builder.registerTypeAdapter(DateTime.class, new DateTimeTypeConverter());
        // WatchdogWorker uses the same settings file and timestamps key, so restarts from both are
        // counted together.
        prefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // WatchdogReceiver starts this service with startForegroundService, so from Android O it
        // must enter the foreground promptly; from API 34 with a type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Checking the player")
                    .setWhen(System.currentTimeMillis())
                    .build();
            ServiceCompat.startForeground(this, SERVICE_ID, notification, Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Running");
        // Starts true and becomes false only if the process list holds the player's process name;
        // a null list leaves it true.
        boolean restart = true;
        ActivityManager actvityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
        if (procInfos != null) {
            for(int i = 0; i < procInfos.size(); i++)
            {
                if(procInfos.get(i).processName.equals("com.soldavan.player"))
                {
                    restart = false;
                }
            }
        }
        try {
            // Because of ||, the top-task check runs only when the process exists; a live process
            // whose app is not on top is restarted too.
            if (restart || !isRunningInForeground()) {
                Log.d(TAG, "Restarting");
                Gson gson = builder.create();
                List<DateTime> timestamps = gson.fromJson(prefs.getString("timestamps", null), DATETIME_TYPE);
                // Without a stored value, as on first run or after clear, fromJson returns null.
                if (timestamps == null) timestamps = new ArrayList<>();
                timestamps.add(new DateTime());
                Iterator<DateTime> iterator = timestamps.iterator();
                while (iterator.hasNext()) {
                    DateTime time = iterator.next();
                    // Example: at 12:00 with stored 11:45, 11:52 and 11:58 plus the new 12:00, the
                    // cutoff is 11:50, so only 11:45 is removed and three remain.
                    if (time.isBefore(new DateTime().minusMinutes(10))) {
                        iterator.remove();
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                // Six or more restarts within ten minutes, counting this one, clear every key in
                // settings, not only timestamps, and then call Utils.reboot. commit is
                // synchronous, so the clear is stored first.
                if (timestamps.size() > 5) {
                    editor.clear();
                    editor.commit();
                    Utils.reboot();
                }
                editor.putString("timestamps", gson.toJson(timestamps));
                editor.commit();

                Intent i = new Intent(this, MainActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory("watchdog");
                // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking
                // another; NEW_TASK is required when starting from outside an activity.
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
            }
        } catch (SecurityException e) {
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Looks at the most recent task only and compares its top activity's package with this app's,
     * ignoring case. An empty list counts as not in the foreground. getRunningTasks is deprecated
     * and on newer versions returns only the caller's own tasks.
     */
    protected boolean isRunningInForeground() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty())
            return false;
        String topPackageName = tasks.get(0).topActivity.getPackageName();
        return topPackageName.equalsIgnoreCase(getPackageName());
    }
}
