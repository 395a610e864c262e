package com.soldavan.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: a registered player (no content service needed) whose settings the test chooses,
 * and waits that let the main looper run while background threads work.
 */
final class DevicePlayer {
    static final String KEY = "DEV-0001";

    private DevicePlayer() {
    }

    static SharedPreferences registeredPrefs() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("isRegistered", true).putString("registrationKey", KEY)
                .putString("serviceUrl", "http://localhost:9").commit();
        return prefs;
    }

    private static ActivityController<MainActivity> controller;

    /** Starts the player; bound services are created as Android would create them. */
    static MainActivity start() {
        System.setProperty("robolectric.bindRealServices", "true");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    /** Closes the player, which unbinds (and so stops) the services it started. */
    static void stop() {
        if (controller == null) return;
        controller.pause().stop().destroy();
        controller = null;
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) in small steps until the condition holds. */
    static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return true;
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The next start intent for a service of the given class (others are skipped). */
    static Intent startedService(Class<? extends Service> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }
}
