/*
 * Runs the same check as WatchdogService, as a WorkManager Worker on a background thread. doWork
 * restarts MainActivity when the player process is gone or not on top, and reboots after more than
 * five restarts in ten minutes. It shares the timestamps list in the settings preferences with the
 * service. It reports success in every case, so a failed check is not retried.
 */
package com.soldavan.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.soldavan.player.json.DateTimeTypeConverter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;

public class WatchdogWorker extends Worker {
    public static final String TAG = WatchdogWorker.class.getSimpleName();
    /**
     * Context given by WorkManager, used for system services, preferences and starting the
     * activity.
     */
    private Context context;

    private static final Type DATETIME_TYPE = new TypeToken<List<DateTime>>() {
    }.getType();

    private GsonBuilder builder;
    private SharedPreferences prefs;

    public WatchdogWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.context = context;
        builder = new GsonBuilder();
        builder.registerTypeAdapter(DateTime.class, new DateTimeTypeConverter());
        prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(TAG, "Running");
        boolean restart = true;
        ActivityManager actvityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list, like a missing player process name, leaves restart true.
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
            if (restart || !isRunningInForeground()) {
                Log.d(TAG, "Restarting");
                Gson gson = builder.create();
                // Stored as JSON; each restart adds one entry, and entries older than ten minutes
                // are dropped below.
                List<DateTime> timestamps = gson.fromJson(prefs.getString("timestamps", null), DATETIME_TYPE);
                if (timestamps == null) timestamps = new ArrayList<>();
                timestamps.add(new DateTime());
                Iterator<DateTime> iterator = timestamps.iterator();
                while (iterator.hasNext()) {
                    DateTime time = iterator.next();
                    if (time.isBefore(new DateTime().minusMinutes(10))) {
                        iterator.remove();
                    }
                }
                SharedPreferences.Editor editor = prefs.edit();
                // Example: five restarts still inside the window plus this one give six, which
                // triggers the clear and the reboot.
                if (timestamps.size() > 5) {
                    editor.clear();
                    editor.commit();
                    Utils.reboot();
                }
                editor.putString("timestamps", gson.toJson(timestamps));
                editor.commit();

                Intent i = new Intent(context, MainActivity.class);
                i.setAction(Intent.ACTION_MAIN);
                i.addCategory("watchdog");
                i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Launching from a non-activity context works only because FLAG_ACTIVITY_NEW_TASK
                // is set above.
                context.startActivity(i);
            }
        } catch (SecurityException e) {
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        // Success even when the restart threw.
        return Result.success();
    }

    /**
     * Same top-task test as in WatchdogService; with getRunningTasks limited to the caller's own
     * tasks on newer versions, an empty list gives false.
     */
    protected boolean isRunningInForeground() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(1);
        if (tasks.isEmpty())
            return false;
        String topPackageName = tasks.get(0).topActivity.getPackageName();
        return topPackageName.equalsIgnoreCase(context.getPackageName());
    }
}
