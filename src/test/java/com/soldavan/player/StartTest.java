/*
 * Covers the start of the player: a boot broadcast opening the splash, the splash handing over to
 * MainActivity, a new device getting and claiming an activation code, the retry after a server
 * error, and the relaunch alarm set on a crash. setUp points the static service URL at a
 * MockWebServer whose enqueued responses are served one per request in order. waitFor, shared with
 * ReportingTest, alternates short real sleeps, which let network threads run, with main looper
 * idles.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The start: boot, splash, registration of a new device, and the relaunch after a crash.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final MockWebServer server = new MockWebServer();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Set on the static field directly, with the trailing slash removed.
        MainActivity.RevelServiceUrl = server.url("").toString().replaceAll("/$", "");
        // what Android does at process start for the manifest's providers
        Robolectric.setupContentProvider(FirebaseInitProvider.class);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void bootOpensTheSplash() {
        // The receiver is called directly and must start SplashActivity.
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void splashShowsVersionThenOpensThePlayer() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        TextView build = splash.get().findViewById(R.id.buildSplash);
        assertEquals("Version 2.3.0", build.getText().toString());

        // 2 s of looper time is enough for the splash to open the player and finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent started = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void newDeviceRegistersWithAClaimedCode() throws Exception {
        // Served in this order: the new code, a 404 while the code isn't claimed yet, then the
        // claimed key.
        server.enqueue(new MockResponse().setBody("{\"ActivationCode\":\"K7Q2ZP\"}"));
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setBody(
                "{\"ActivationCode\":\"K7Q2ZP\",\"RegistrationKey\":\"DEV-1234\",\"EncryptedRegistrationKey\":\"REVWLTEyMzQ=\"}"));

        // An unregistered player starts RegisterActivity for a result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RegisterActivity.class.getName(), request.intent.getComponent().getClassName());

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, request.intent).setup().get();
        TextView code = register.findViewById(R.id.fontFitTextView1);
        ImageView qr = register.findViewById(R.id.qrCode);
        waitFor(() -> "K7Q2ZP".equals(code.getText().toString()));
        assertNotNull(qr.getDrawable());
        // The first request asks for a code by device type.
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getPath().startsWith("/Device/Activation/Get?deviceTypeId="));

        // The activity finishes once a check of the code returns the key.
        waitFor(register::isFinishing);
        // This takes the second request: the first check of the code, which got the 404.
        RecordedRequest verify = server.takeRequest(5, TimeUnit.SECONDS);
        assertTrue(verify.getPath().startsWith("/Device/Activation/Get?activationCode=K7Q2ZP"));
        // Three requests: the code request and the two checks.
        assertEquals(3, server.getRequestCount());
        assertEquals("DEV-1234", prefs.getString("registrationKey", null));
        assertTrue(prefs.getBoolean("isRegistered", false));
        assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

        // Feeding the result back to MainActivity sets its static RegistrationKey.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
        assertEquals("DEV-1234", MainActivity.RegistrationKey);
    }

    @Test
    public void serverErrorShowsRetryAndAsksAgain() throws Exception {
        // The first request fails, so the retry text shows before the second response brings a
        // code.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody("{\"ActivationCode\":\"AB12CD\"}"));

        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        TextView code = register.findViewById(R.id.fontFitTextView1);
        waitFor(() -> app.getString(R.string.register_retry).equals(code.getText().toString()));

        // The retry comes within 5 s of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> "AB12CD".equals(code.getText().toString()));
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void crashSchedulesARelaunch() {
        SecurityManager previous = System.getSecurityManager();
        // Turns System.exit into a SecurityException so the crash handler can't end the test JVM;
        // every other permission check passes.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            // Calls the current default handler directly with a crash.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        } catch (SecurityException expected) {
            // The handler exits with status 2.
            assertEquals("exit 2", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Before exiting, the handler must have scheduled MainActivity with the crash extra.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.getBooleanExtra("crash", false));
    }

    /** Lets the main thread and the network run until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 10 s of wall time; each turn sleeps 20 ms for background threads, then advances the main
        // looper 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test when time runs out.
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
