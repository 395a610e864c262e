package com.soldavan.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.soldavan.player.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The host that runs the player: Robolectric plays the part of the Android system. It launches
 * the launcher activity, starts the activities and services the player asks for, delivers
 * activity results, lets the clock run in step with real time, fires the alarms that fall due,
 * and writes a PNG of the screen.
 *
 * Run (with the stand-in content service listening):
 * mvn -q test -Dtest=PlayerHost -Dplayer.seconds=90
 * Options: -Dplayer.serviceUrl=http://localhost:8080 -Dplayer.png=target/player.png
 *          -Dplayer.vistarUrl=http://localhost:8081 -Dplayer.placeExchangeUrl=http://localhost:8082
 *          (the stand-in ad services) -Dplayer.weatherUrl=http://localhost:8084 (the stand-in weather service)
 *          -Dplayer.settings='{"pref_enable_watchdog":true}' (player settings, as its putsettings command takes them)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi", shadows = PlayerHost.StartedServices.class)
public class PlayerHost {
    private final Map<Activity, ActivityController<?>> activities = new LinkedHashMap<>();
    private final Map<Activity, Intent> startedForResult = new HashMap<>();
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private final Map<String, Integer> lastStartIds = new HashMap<>();
    private int startId;

    /**
     * Notes the services started with startService/startForegroundService: Robolectric lists the
     * bound ones among its started services too, and those run already through their binding.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class StartedServices extends ShadowContextImpl {
        static final Queue<Intent> started = new ConcurrentLinkedQueue<>();

        @Override
        @Implementation
        protected ComponentName startService(Intent service) {
            started.add(service);
            return super.startService(service);
        }
    }

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("player.seconds", 30);
        String serviceUrl = System.getProperty("player.serviceUrl", "http://localhost:8080");
        String vistarUrl = System.getProperty("player.vistarUrl", "http://localhost:8081");
        String placeExchangeUrl = System.getProperty("player.placeExchangeUrl", "http://localhost:8082");
        String weatherUrl = System.getProperty("player.weatherUrl", "http://localhost:8084");
        String settings = System.getProperty("player.settings");
        File png = new File(System.getProperty("player.png", "target/player.png"));

        // bound services (TCP and UDP links, serial port, printer) are created as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        // the device's media player plays whatever it is given (one second each); a looping one
        // plays its next round once (Robolectric's restart schedules the round's end twice, and the
        // pending ends then double with every round)
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
            info.scheduleEventAtOffset(1000, (player, shadow) -> {
                if (player.isLooping()) shadow.getHandler().removeMessages(ShadowMediaPlayer.MEDIA_EVENT);
            });
            return info;
        });
        // the device's camera, facing back (Robolectric opens a camera 0 it holds no info for)
        Camera.CameraInfo camera = new Camera.CameraInfo();
        camera.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, camera);
        // what Android does at process start for the manifest's providers
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serviceUrl", serviceUrl)
                .putString("pref_vistar_media_url", vistarUrl).putString("pref_place_exchange_url", placeExchangeUrl)
                .putString("pref_weather_url", weatherUrl).putString("pref_weather_icon_url", weatherUrl);
        if (settings != null) {
            for (Map.Entry<String, JsonElement> setting : JsonParser.parseString(settings).getAsJsonObject().entrySet()) {
                if (setting.getValue().getAsJsonPrimitive().isBoolean()) prefs.putBoolean(setting.getKey(), setting.getValue().getAsBoolean());
                else prefs.putString(setting.getKey(), setting.getValue().getAsString());
            }
        }
        prefs.commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        launch(launcher, false);

        long start = System.currentTimeMillis();
        long clockStart = SystemClock.uptimeMillis();
        long end = start + seconds * 1000;
        long nextShot = start + 5000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            // the clock keeps step with real time (Robolectric also moves it on by a frame for each
            // frame it schedules) and the main thread runs what fell due, each task once: one that
            // reposts itself runs again in the next step
            long behind = clockStart + System.currentTimeMillis() - start - SystemClock.uptimeMillis();
            if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
            shadowOf(Looper.getMainLooper()).idle();
            fireAlarms(app);
            startRequested(app);
            finishDone();
            stopDone();
            printLog();
            if (System.currentTimeMillis() >= nextShot) {
                screenshot(png);
                nextShot += 5000;
            }
        }
        screenshot(png);
        System.out.println("PlayerHost: screen written to " + png.getAbsolutePath());
    }

    private void launch(Intent intent, boolean forResult) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<?> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.put(controller.get(), controller);
        if (forResult) startedForResult.put(controller.get(), intent);
        System.out.println("PlayerHost: started " + cls.getSimpleName());
    }

    /** Starts the activities and services the player asked for since the last step. */
    private void startRequested(Application app) throws Exception {
        // Robolectric hands out the newest start first
        List<Intent> started = new ArrayList<>();
        List<Intent> forResult = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) started.add(0, intent);
        ShadowActivity.IntentForResult request;
        while (top() != null && (request = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (request.requestCode >= 0) forResult.add(request.intent);
        }
        for (Intent activity : started) {
            if (activity.getComponent() == null || !activity.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("PlayerHost: not started (outside the player): " + activity);
                continue;
            }
            launch(activity, forResult.contains(activity));
        }
        while ((intent = StartedServices.started.poll()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
                System.out.println("PlayerHost: started service " + service.get().getClass().getSimpleName());
            }
            lastStartIds.put(name, ++startId);
            service.withIntent(intent).startCommand(0, startId);
        }
    }

    /** Destroys the services that stopped themselves after their last start, as Android does. */
    private void stopDone() {
        services.entrySet().removeIf(entry -> {
            ShadowService service = shadowOf(entry.getValue().get());
            if (!service.isStoppedBySelf() || service.getStopSelfId() != lastStartIds.get(entry.getKey())) return false;
            entry.getValue().destroy();
            return true;
        });
    }

    /** Fires the alarms that fell due, as Android's alarm manager does (a repeating one is set again). */
    private void fireAlarms(Context context) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    /** Destroys finished activities and hands their results to the activity beneath. */
    private void finishDone() {
        for (Activity activity : new ArrayList<>(activities.keySet())) {
            if (!activity.isFinishing()) continue;
            ActivityController<?> controller = activities.remove(activity);
            Intent request = startedForResult.remove(activity);
            if (request != null && top() != null) {
                shadowOf(top()).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            controller.pause().stop().destroy();
            System.out.println("PlayerHost: finished " + activity.getClass().getSimpleName());
        }
        // the player's task, for ActivityManager.getRunningTasks
        if (top() != null) {
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = top().getComponentName();
            shadowOf((ActivityManager) top().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        }
    }

    /** The activity on top: the last one started that isn't finishing. */
    private Activity top() {
        Activity top = null;
        for (Activity activity : activities.keySet()) {
            if (!activity.isFinishing()) top = activity;
        }
        return top;
    }

    private long logPrinted;

    /** Prints what the player logged since the last step (Robolectric writes the log to a file). */
    private void printLog() throws Exception {
        String target = System.getProperty("robolectric.logging");
        if (target == null || target.equals("stdout") || target.equals("stderr")) return;
        try (java.io.RandomAccessFile log = new java.io.RandomAccessFile(target, "r")) {
            if (log.length() <= logPrinted) return;
            byte[] bytes = new byte[(int) (log.length() - logPrinted)];
            log.seek(logPrinted);
            log.readFully(bytes);
            logPrinted += bytes.length;
            System.out.write(bytes);
            System.out.flush();
        } catch (java.io.FileNotFoundException e) {
            // nothing logged yet
        }
    }

    private void screenshot(File png) throws Exception {
        Activity top = top();
        if (top == null) return;
        View root = top.getWindow().getDecorView();
        if (root.getWidth() <= 0 || root.getHeight() <= 0) return;
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
