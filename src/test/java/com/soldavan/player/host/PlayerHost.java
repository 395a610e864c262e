package com.soldavan.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.firebase.provider.FirebaseInitProvider;
import com.soldavan.player.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host that runs the player: Robolectric plays the part of the Android system. It launches
 * the launcher activity, starts the activities and services the player asks for, delivers
 * activity results, lets the clock run in step with real time, and writes a PNG of the screen.
 *
 * Run (with the stand-in content service listening):
 * mvn -q test -Dtest=PlayerHost -Dplayer.seconds=60
 * Options: -Dplayer.serviceUrl=http://localhost:8080 -Dplayer.png=target/player.png
 *          -Dplayer.vistarUrl=http://localhost:8081 -Dplayer.placeExchangeUrl=http://localhost:8082
 *          (the stand-in ad services) -Dplayer.weatherUrl=http://localhost:8084 (the stand-in weather service)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public class PlayerHost {
    private final Map<Activity, ActivityController<?>> activities = new HashMap<>();
    private final Map<Activity, Intent> startedForResult = new HashMap<>();
    private final List<Service> services = new ArrayList<>();

    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("player.seconds", 30);
        String serviceUrl = System.getProperty("player.serviceUrl", "http://localhost:8080");
        String vistarUrl = System.getProperty("player.vistarUrl", "http://localhost:8081");
        String placeExchangeUrl = System.getProperty("player.placeExchangeUrl", "http://localhost:8082");
        String weatherUrl = System.getProperty("player.weatherUrl", "http://localhost:8084");
        File png = new File(System.getProperty("player.png", "target/player.png"));

        // bound services (TCP and UDP links, serial port, printer) are created as on a device
        System.setProperty("robolectric.bindRealServices", "true");
        Application app = RuntimeEnvironment.getApplication();
        // the device's media player plays whatever it is given (one second each)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // what Android does at process start for the manifest's providers
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serviceUrl", serviceUrl)
                .putString("pref_vistar_media_url", vistarUrl).putString("pref_place_exchange_url", placeExchangeUrl)
                .putString("pref_weather_url", weatherUrl).putString("pref_weather_icon_url", weatherUrl).commit();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        launch(launcher, null);

        long end = System.currentTimeMillis() + seconds * 1000;
        long nextShot = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            startRequested(app);
            finishDone();
            printLog();
            if (System.currentTimeMillis() >= nextShot) {
                screenshot(png);
                nextShot += 5000;
            }
        }
        screenshot(png);
        System.out.println("PlayerHost: screen written to " + png.getAbsolutePath());
    }

    private void launch(Intent intent, Activity caller) throws ClassNotFoundException {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<?> controller = Robolectric.buildActivity(cls, intent).setup();
        activities.put(controller.get(), controller);
        if (caller != null) startedForResult.put(controller.get(), intent);
        System.out.println("PlayerHost: started " + cls.getSimpleName());
    }

    /** Starts the activities and services the player asked for since the last step. */
    private void startRequested(Application app) throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                System.out.println("PlayerHost: not started (outside the player): " + intent);
                continue;
            }
            launch(intent, startedForResult(intent));
        }
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(cls, intent).create().startCommand(0, services.size() + 1).get();
            services.add(service);
            System.out.println("PlayerHost: started service " + cls.getSimpleName());
        }
    }

    /** The activity that asked for a result from the started intent, if one did. */
    private Activity startedForResult(Intent intent) {
        for (Activity activity : activities.keySet()) {
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            return request != null && request.requestCode >= 0 ? activity : null;
        }
        return null;
    }

    /** Destroys finished activities and hands their results to the activity that asked. */
    private void finishDone() {
        for (Activity activity : new ArrayList<>(activities.keySet())) {
            if (!activity.isFinishing()) continue;
            ActivityController<?> controller = activities.remove(activity);
            Intent request = startedForResult.remove(activity);
            if (request != null) {
                for (Activity caller : activities.keySet()) {
                    if (!caller.isFinishing()) {
                        shadowOf(caller).receiveResult(request, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                        break;
                    }
                }
            }
            controller.pause().stop().destroy();
            System.out.println("PlayerHost: finished " + activity.getClass().getSimpleName());
        }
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
        Activity top = null;
        for (Activity activity : activities.keySet()) {
            if (!activity.isFinishing()) top = activity;
        }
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
