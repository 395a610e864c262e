/*
 * Runs the player under Robolectric and checks how it keeps itself alive and locked down: a
 * watchdog alarm relaunches the main activity through a foreground service, a reboot alarm follows
 * the device config and is set again early in uptime, device-owner mode sets the lock-task
 * packages and can clear them, and a five-finger hold opens a settings screen whose preferences
 * and background work are checked. Each test gets its preferences from
 * DevicePlayer.registeredPrefs and ends with DevicePlayer.stop. A default uncaught-exception
 * handler set in setUp collects crashes from any thread, and tearDown restores the previous
 * handler and fails if any crash was recorded.
 */
package com.soldavan.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Keeping the player up: the watchdog, the scheduled reboot, kiosk mode and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HealthAndKioskTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * A CopyOnWriteArrayList because the handler appends from background threads while the test
     * thread reads the list, as in the waitFor condition of the settings-leaving test.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    /**
     * The default handler found in setUp, put back in tearDown so later test classes are not
     * affected.
     */
    private Thread.UncaughtExceptionHandler crashHandler;

    @After
    public void tearDown() {
        // Stopping the player before the handler is restored means crashes raised during shutdown
        // are still recorded and fail the test.
        DevicePlayer.stop();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        // Comparing against an empty list makes a failure print the recorded throwables.
        assertEquals(Collections.emptyList(), crashes);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Tests commit settings into these preferences before DevicePlayer.start so the values are
        // in place when the player starts.
        prefs = DevicePlayer.registeredPrefs();
        // a crash on a background thread is recorded instead of ending the test run
        crashHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @Test
    public void theWatchdogRunsInTheForegroundAndRelaunchesThePlayer() {
        // commit writes synchronously, unlike apply, so the flag is stored before start reads it.
        prefs.edit().putBoolean("pref_enable_watchdog", true).commit();
        DevicePlayer.start();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull("the player arms the watchdog", alarm);
        // The alarm's PendingIntent carries the intent it will send, and that intent must target
        // WatchdogReceiver.
        assertEquals(WatchdogReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // the alarm fires while the player is not running
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        // Sending the saved intent by hand stands in for the alarm going off; the process list
        // above is emptied so the player does not appear to be running.
        app.sendBroadcast(shadowOf(alarm.operation).getSavedIntent());
        // Idling lets the receiver run and start the service.
        DevicePlayer.idle();
        Intent intent = DevicePlayer.startedService(WatchdogService.class);
        // Robolectric does not run a started service by itself, so it is built with the same
        // intent the receiver used.
        WatchdogService service = Robolectric.buildService(WatchdogService.class, intent).create().get();
        assertNotNull("started with startForegroundService, it enters the foreground", shadowOf(service).getLastForegroundNotification());
        // Called directly on the test thread, so the relaunch below is already recorded when it
        // returns.
        service.onHandleIntent(intent);

        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        assertTrue(relaunch.hasCategory("watchdog"));
        // The service records under "timestamps" in the "settings" preferences a value that starts
        // with "[".
        assertTrue(app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("timestamps", "").startsWith("["));
    }

    @Test
    public void theRebootIsScheduledAtTheDeviceTimeAndSetAgainInTheFirstHour() throws Exception {
        MainActivity main = DevicePlayer.start();
        // timezone="UTC" makes the 03:30 reboot time a UTC time, which is why the trigger below is
        // read in UTC.
        Files.write(new File(MainActivity.RevelRoot, "soldavan.xml").toPath(),
                "<soldavan timezone=\"UTC\"><deviceconfig reboottime=\"03:30\"/><schedule name=\"a\"/></soldavan>".getBytes(StandardCharsets.UTF_8));
        // The reload command makes the player read the file just written.
        main.handleCommand(new com.soldavan.player.json.Command("reload", null));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(RebootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        DateTime at = new DateTime(alarm.triggerAtTime, DateTimeZone.UTC);
        assertEquals(3, at.getHourOfDay());
        assertEquals(30, at.getMinuteOfHour());
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
        // The trigger is the next 03:30 after now, so it lies within 24 hours; at 05:00 UTC it
        // would be 03:30 the next day, 22.5 hours ahead.
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 24 * 3600 * 1000L);

        // fired within the first hour of uptime: no reboot, the alarm is set again
        assertTrue(SystemClock.elapsedRealtime() < 3600000);
        // Cancelling first means a non-null next alarm below can only be one the receiver set
        // again.
        alarms.cancel(alarm.operation);
        new RebootReceiver().onReceive(app, new Intent(app, RebootReceiver.class));
        // Polled for up to 20 s because the alarm may be set again off the test thread.
        assertTrue(DevicePlayer.waitFor(() -> shadowOf(alarms).getNextScheduledAlarm() != null, 20000));
    }

    @Test
    public void asDeviceOwnerThePlayerLocksTheDeviceAndCanLetGo() {
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(app, PlayerDeviceAdminReceiver.class);
        // The admin must be device owner before start, when the player sets up lock-task mode.
        shadowOf(dpm).setDeviceOwner(admin);
        MainActivity main = DevicePlayer.start();

        // The allowed packages are the player itself and the package installer, in this order.
        assertArrayEquals(new String[]{app.getPackageName(), "com.android.packageinstaller"}, dpm.getLockTaskPackages(admin));
        // the persistent home activity answers the HOME intent
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        // Settings → "Clear device owner"
        main.onOptionsItemSelected(new RoboMenuItem(1));
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        // The activity result is fed back as if the settings screen returned RESULT_OK with action
        // 102.
        shadowOf(main).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("action", 102));
        // After the clear action the allow list is empty.
        assertEquals(0, dpm.getLockTaskPackages(admin).length);
    }

    @Test
    public void theFiveFingerHoldOpensTheSettingsScreen() throws Exception {
        MainActivity main = DevicePlayer.start();
        // One HotSpot module covers the whole 100x100 template, so every finger from fingersDown
        // lands on it.
        Files.write(new File(MainActivity.RevelRoot, "soldavan.xml").toPath(), ("<soldavan><schedule name=\"a\"><template id=\"1\" width=\"100\" height=\"100\">"
                + "<module id=\"1\" name=\"m\" type=\"HotSpot\" left=\"0\" top=\"0\" width=\"100\" height=\"100\" sequence=\"1\"/>"
                + "</template></schedule></soldavan>").getBytes(StandardCharsets.UTF_8));
        main.handleCommand(new com.soldavan.player.json.Command("reload", null));
        // Idling lets the reloaded schedule be laid out before the touches arrive.
        DevicePlayer.idle();
        // five fingers land one after another on a module that takes no touches, and stay 5 s
        for (int fingers = 1; fingers <= 5; fingers++) main.dispatchTouchEvent(fingersDown(fingers));
        // Advancing the main looper clock 5 s with the fingers still down lets the hold timer
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());

        // setup takes the activity through create, start and resume.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup();
        DevicePlayer.idle();
        // The settings fragment sits in android.R.id.content.
        SettingsFragment fragment = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        Preference key = fragment.findPreference("pref_registration_key");
        assertEquals(DevicePlayer.KEY, key.getSummary());
        assertNotNull("the key is shown as a QR code", key.getIcon());
        // every camera mode the player handles can be chosen: none, motion, audience, barcode
        assertArrayEquals(new CharSequence[]{"0", "1", "2", "3"}, ((ListPreference) fragment.findPreference("pref_camera_mode")).getEntryValues());
        // Clicking the back preference must finish the activity.
        fragment.findPreference("pref_back").performClick();
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void leavingTheSettingsScreenBeforeItsChecksEndCrashesNothing() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            MainActivity.RevelServiceUrl = server.url("").toString().replaceAll("/$", "");
            ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
            Preference status = ((SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content))
                    .findPreference("pref_connection_status");
            // takeRequest blocks until the screen's connection check reaches the server, so the
            // screen is left while that request is open.
            server.takeRequest();
            // the user leaves at once; the server answers afterwards
            settings.pause().stop().destroy();
            // MockWebServer holds the request until a response is queued, so the answer comes only
            // after the activity is destroyed.
            server.enqueue(new MockResponse());
            // Waits for either a crash or the "Connected" summary; the assertions below decide
            // which.
            DevicePlayer.waitFor(() -> !crashes.isEmpty() || "Connected".equals(status.getSummary()), 10000);
            // Two more seconds of main-looper time let delayed callbacks run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertEquals(Collections.emptyList(), crashes);
            // The preference of the destroyed screen still gets the summary.
            assertEquals("Connected", status.getSummary());
        }
    }

    @Test
    public void programmingTheScannerKeepsTheScreenFreeAndSurvivesLeaving() throws Exception {
        prefs.edit().putBoolean("pref_enable_serial", true).commit();
        List<Intent> sent = new CopyOnWriteArrayList<>();
        IntentFilter commands = new IntentFilter(MainActivity.ACTION_MESSAGE_PROCESSED_LOCAL);
        // With the default category in the filter, intents that carry it still match.
        commands.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, commands);
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsFragment fragment = (SettingsFragment) settings.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Wall-clock time, because the check is about real blocking on the main thread.
        long start = System.currentTimeMillis();
        fragment.findPreference("pref_program_scanner").performClick();
        DevicePlayer.idle();
        // If the click waited between commands on the main thread, click and idle would take at
        // least a second.
        assertTrue("the main thread does not wait between the commands", System.currentTimeMillis() - start < 1000);
        // the user leaves while the five commands are still being sent
        settings.pause().stop().destroy();
        // All five commands arrive within 5 s although the screen is already gone.
        assertTrue(DevicePlayer.waitFor(() -> sent.size() == 5, 5000));
    }

    /** A touch event in which the given number of fingers are down, the last one just landed. */
    private static MotionEvent fingersDown(int count) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers sit 10 px apart on one row: with five they are at x 20, 30, 40, 50 and 60, y
            // 20.
            coords[i].x = 20 + 10 * i;
            coords[i].y = 20;
        }
        // For count 3 the action is ACTION_POINTER_DOWN (5) with pointer index 2 shifted by 8,
        // i.e. 0x0205, marking pointer 2 as the finger that just landed.
        int action = count == 1 ? MotionEvent.ACTION_DOWN
                : MotionEvent.ACTION_POINTER_DOWN | (count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Down and event times 0, no meta or button state, precision 1, device 0, no edge flags,
        // from the touchscreen, no flags.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }
}
