/*
 * Drives a registered player against a local MockWebServer and checks what reaches the service and
 * what reaches the modules. setUp stores the device as registered under KEY, points the stored
 * service URL at the server, and resets the static command tables and the database singleton, so
 * no test inherits another's state. Each test starts MainActivity through startPlayer, which
 * records delivered commands as name=arg. It then advances the main looper or runs the services
 * the player queued, and reads the server's requests back through request and count. The statuses
 * and bodies maps choose response codes and bodies per path prefix.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldavan.player.fcm.FcmListenerService;
import com.soldavan.player.json.Source;
import com.soldavan.player.revel.PingTypes;
import com.soldavan.player.sql.Affidavit;
import com.soldavan.player.sql.DatabaseHandler;

import de.undercouch.bson4jackson.BsonFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The player's reports to the content service and the commands it takes: command polling and
 * push, the link and reboot broadcasts, remote commands, pings, logs, affidavits and events.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportingTest {
    /**
     * Registration key stored in setUp; it appears in the expected request paths.
     */
    private static final String KEY = "DEV-1";

    private final MockWebServer server = new MockWebServer();
    /** Status per path prefix (default 200) and body per path prefix (default none). */
    private final Map<String, Integer> statuses = new ConcurrentHashMap<>();
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Every request the server gets, in arrival order; MockWebServer writes it from its own
     * threads while the test reads it, hence the copy-on-write list.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /**
     * Commands handed to the player's listeners, as name=arg; a command without an Arg shows as
     * name=null.
     */
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Each request is recorded before its response is built, so request finds it even
                // when the player ignores the reply.
                requests.add(request);
                MockResponse response = new MockResponse().setResponseCode(200);
                // Every matching prefix is applied; if two prefixes match one path, the one the
                // map visits last decides.
                statuses.forEach((prefix, status) -> {
                    if (request.getPath().startsWith(prefix)) response.setResponseCode(status);
                });
                bodies.forEach((prefix, body) -> {
                    if (request.getPath().startsWith(prefix)) response.setBody(body);
                });
                return response;
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("isRegistered", true).putString("registrationKey", KEY)
                .putString("serviceUrl", server.url("").toString().replaceAll("/$", "")).commit();
        // By default a poll returns an empty command list, so tests that set no body get no polled
        // commands.
        bodies.put("/v2/Device/Command/Get/", "{\"Commands\":[]}");
        // Both tables are static and outlive a test, so they are emptied here.
        MainActivity.Commands.clear();
        MainActivity.Globals.clear();
        // The database helper is a process-wide singleton: each test starts with its own.
        Field instance = DatabaseHandler.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void polledCommandsReachTheModules() throws Exception {
        bodies.put("/v2/Device/Command/Get/", "{\"Commands\":[{\"Name\":\"showoffer\",\"Arg\":\"42\"},{\"Name\":\"nosuchcommand\"}]}");
        MainActivity main = startPlayer();

        // Runs the CommandService start that starting the player queued; runService fails if none
        // was queued.
        runService(CommandService.class);
        waitFor(() -> commands.size() == 2);
        assertEquals("/v2/Device/Command/Get/DEV-1?format=json", request("/v2/Device/Command/Get/").getPath());
        // The unknown command is still delivered, and its missing Arg comes through as null.
        assertEquals(List.of("showoffer=42", "nosuchcommand=null"), commands);
        assertEquals("42", MainActivity.Commands.get("showoffer").getArg());
        assertEquals("nosuchcommand", main.getLastCommand().getName());

        // runService drained the earlier start, so a start found here is a new one, queued one
        // poll interval later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.COMMAND_POLL_INTERVAL));
        assertNotNull(startedService(CommandService.class));
    }

    @Test
    public void aFailedPollDeliversNothing() throws Exception {
        statuses.put("/v2/Device/Command/Get/", 500);
        bodies.put("/v2/Device/Command/Get/", "{\"Commands\":[{\"Name\":\"showoffer\",\"Arg\":\"42\"}]}");
        startPlayer();

        runService(CommandService.class);
        // This only waits until the poll reaches the server; the sleep and idle that follow give a
        // late reply time to be handled before checking that nothing arrived.
        request("/v2/Device/Command/Get/");
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(commands.isEmpty());
        assertTrue(MainActivity.Commands.isEmpty());
    }

    @Test
    public void pushedCommandsReachTheModules() throws Exception {
        startPlayer();
        FcmListenerService push = Robolectric.buildService(FcmListenerService.class).create().get();
        push.onMessageReceived(new RemoteMessage.Builder("player@fcm")
                .addData("cmd", "[{\"Name\":\"showoffer\",\"Arg\":\"7\"}]").build());
        // A cmd value that isn't JSON yields no command; only the first message's command is
        // expected.
        push.onMessageReceived(new RemoteMessage.Builder("player@fcm").addData("cmd", "not json").build());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("showoffer=7"), commands);
    }

    @Test
    public void aPushDeliveredByPlayServicesReachesTheModules() throws Exception {
        // firebase-messaging's receiver hands the message to the messaging service it binds
        System.setProperty("robolectric.bindRealServices", "true");
        try {
            startPlayer();
            // The cmd extra carries the same JSON list of commands as the cmd data of a
            // RemoteMessage.
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("from", "1234").putExtra("google.message_id", "0:1")
                    .putExtra("cmd", "[{\"Name\":\"showoffer\",\"Arg\":\"9\"}]"));
            waitFor(() -> commands.contains("showoffer=9"));
        } finally {
            // Cleared in finally so the property doesn't change how services bind in later tests.
            System.clearProperty("robolectric.bindRealServices");
        }
    }

    @Test
    public void aNewPushTokenIsRegisteredAndKeptOnlyWhenAccepted() throws Exception {
        startPlayer();
        FcmListenerService push = Robolectric.buildService(FcmListenerService.class).create().get();
        // The first registration is answered with 500, so the token must not be saved.
        statuses.put("/device/fcm/register/", 500);
        push.onNewToken("token-1");
        // The token is sent as the raw request body to a path ending in the registration key.
        assertEquals("token-1", request("/device/fcm/register/DEV-1").getBody().readUtf8());
        assertNull(prefs.getString("fcm_reg_id", null));

        // A 204 reply counts as accepted, and only then is the token saved.
        statuses.put("/device/fcm/register/", 204);
        push.onNewToken("token-2");
        assertEquals("token-2", prefs.getString("fcm_reg_id", null));
    }

    @Test
    public void linkMessagesBecomeCommandsAndASkippedRebootIsSetAgain() throws Exception {
        File root = contentRoot();
        // The content config sets a daily reboot at 03:30, which the player reads when it starts.
        Files.writeString(new File(root, "soldavan.xml").toPath(), "<soldavan><deviceconfig reboottime=\"03:30\"/></soldavan>");
        startPlayer();

        // Type 300 arrives through the local broadcast manager and becomes a sync command; type
        // 402 arrives as an app-wide broadcast and becomes a tcp command.
        Intent sync = new Intent(MainActivity.ACTION_MESSAGE_PROCESSED_LOCAL).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("type", 300).putExtra("sender", "10.0.0.2").putExtra("message", "slide 3");
        LocalBroadcastManager.getInstance(app).sendBroadcast(sync);
        Intent tcp = new Intent(MainActivity.ACTION_MESSAGE_PROCESSED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("type", 402).putExtra("sender", "10.0.0.3").putExtra("message", "BUTTON1");
        app.sendBroadcast(tcp);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sync=slide 3", "tcp=BUTTON1"), commands);
        assertEquals("BUTTON1", MainActivity.Commands.get("tcp").getArg());

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Cancels the reboot alarm set at start; the request code, intent and flags match, so the
        // PendingIntent matches too, and the next assertion proves none is left.
        alarms.cancel(PendingIntent.getBroadcast(app, 0, new Intent(app, RebootReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        // A type 800 message must set the reboot alarm again.
        app.sendBroadcast(new Intent(MainActivity.ACTION_MESSAGE_PROCESSED).addCategory(Intent.CATEGORY_DEFAULT).putExtra("type", 800));
        shadowOf(Looper.getMainLooper()).idle();
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(RebootReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The new alarm is the next 03:30: after now, at most one day ahead, and at minute 30 in
        // the default time zone.
        long wait = alarm.triggerAtTime - System.currentTimeMillis();
        assertTrue(wait > 0 && wait <= 24 * 3600 * 1000L);
        assertEquals(30, new org.joda.time.DateTime(alarm.triggerAtTime).getMinuteOfHour());
    }

    @Test
    public void aRemoteCommandFromContentIsSentThroughTheService() throws Exception {
        startPlayer();
        // The content asks for a command to go to two other devices; the request goes to this
        // device's path, with the targets listed in the body.
        contentScript().sendRemoteCommand(new String[] {"DEV-2", "DEV-3"}, "play", "intro");
        JsonObject body = JsonParser.parseString(request("/device/command/DEV-1").getBody().readUtf8()).getAsJsonObject();
        // Compared as parsed JSON, so key order and spacing don't matter.
        assertEquals(JsonParser.parseString("{\"registrationKeys\":[\"DEV-2\",\"DEV-3\"],"
                + "\"commands\":[{\"Name\":\"play\",\"Arg\":\"intro\"}]}"), body);
    }

    @Test
    public void pingsReportTheStateAndTheDeviceFields() throws Exception {
        File root = contentRoot();
        // The stubbed content gives the player something to play; the ping below expects the
        // PLAYING flag and the schedule All week.
        FileUtils.copyDirectory(new File("stubs/content"), root);
        startPlayer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.PING_INTERVAL));

        RecordedRequest ping = request("/v2/Device/Ping/");
        // The state travels in the path as the bitwise OR of its flags, here ALIVE | PLAYING.
        assertEquals("/v2/Device/Ping/DEV-1/" + (PingTypes.ALIVE | PingTypes.PLAYING) + "?format=json", ping.getPath());
        assertEquals("gzip", ping.getHeader("Content-Encoding"));
        assertEquals("application/bson", ping.getHeader("Content-Type"));
        // The body is BSON inside gzip, so it is unzipped first and then read as a map.
        Map<?, ?> fields = new ObjectMapper(new BsonFactory()).readValue(
                new GZIPInputStream(new ByteArrayInputStream(ping.getBody().readByteArray())), Map.class);
        assertEquals("2.3.0", fields.get("PlayerVersion"));
        assertEquals("All week", fields.get("CurrentSchedule"));
        // These values depend on the host, so only their presence is checked.
        for (String name : new String[] {"CpuUsage", "DiskUsage", "MemoryUsage", "MacAddress", "IpAddress", "OSVersion", "Uptime", "DeviceTime", "Meta"}) {
            assertTrue(name, fields.containsKey(name));
        }

        // Clearing the record shows that another ping is sent one interval later, rather than the
        // first being found again.
        requests.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.PING_INTERVAL));
        request("/v2/Device/Ping/DEV-1/");
    }

    @Test
    public void thePingStateFollowsDownloadsAndMotion() throws Exception {
        MainActivity main = startPlayer();
        // With no download and no motion, the state is ALIVE alone.
        assertEquals(PingTypes.ALIVE, main.getPingState());

        // A type 100 message sets DOWNLOADING; with no further message the flag is gone after 31
        // s.
        app.sendBroadcast(new Intent(MainActivity.ACTION_MESSAGE_PROCESSED).addCategory(Intent.CATEGORY_DEFAULT).putExtra("type", 100));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PingTypes.ALIVE | PingTypes.DOWNLOADING, main.getPingState());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals(PingTypes.ALIVE, main.getPingState());

        // Two motions in a row raise a single MOTION ping, as the count at the end shows.
        main.onCameraMotion();
        main.onCameraMotion();
        assertEquals(PingTypes.ALIVE | PingTypes.MOTION, main.getPingState());
        // The prefix /Device/Ping/ doesn't match the /v2/Device/Ping/ paths of the regular ping,
        // so only the motion report is seen here.
        assertEquals("/Device/Ping/DEV-1/" + PingTypes.MOTION, request("/Device/Ping/DEV-1/").getPath());
        // MOTION clears after the default inactivity timeout without another report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DEFAULT_MOTION_INACTIVITY_TIMEOUT));
        assertEquals(PingTypes.ALIVE, main.getPingState());
        assertEquals(1, count("/Device/Ping/DEV-1/"));
    }

    @Test
    public void theLogIsSentAfterACrash() throws Exception {
        // Logged before the player starts, so the uploaded log must reach back past the launch.
        android.util.Log.i("ReportingTest", "before the crash");
        // The crash extra is what the relaunch alarm in StartTest's crash test carries.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("crash", true)).setup();
        String log = request("/Device/Log/DEV-1").getBody().readUtf8();
        assertTrue(log, log.contains("before the crash"));
    }

    @Test
    public void playedSourcesAreUploadedAndThenRemoved() throws Exception {
        MainActivity main = startPlayer();
        // Playing file 7 for an interval of 5 stores one affidavit; the row may not exist at once,
        // so the test waits for it.
        main.onPlayed(source(7, 5));
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        waitFor(() -> db.getAllAffidavits().size() == 1);

        // After one report interval the player queues AffidavitService, which sends the upload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.REPORT_INTERVAL));
        runService(AffidavitService.class);
        RecordedRequest upload = request("/Device/Affidavit/Create/DEV-1");
        assertEquals("gzip", upload.getHeader("Content-Encoding"));
        // The upload is gzip-compressed JSON with the rows under Affidavits; the source's interval
        // is sent as Duration.
        JsonArray sent = JsonParser.parseString(new String(new GZIPInputStream(new ByteArrayInputStream(
                upload.getBody().readByteArray())).readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("Affidavits");
        assertEquals(1, sent.size());
        assertEquals(7, sent.get(0).getAsJsonObject().get("FileId").getAsInt());
        assertEquals(5, sent.get(0).getAsJsonObject().get("Duration").getAsInt());
        // After a successful upload the rows are deleted.
        waitFor(() -> db.getAllAffidavits().isEmpty());
    }

    @Test
    public void affidavitsStayWhenTheUploadFailsButExpireAfterTwoWeeks() throws Exception {
        statuses.put("/Device/Affidavit/Create/", 500);
        MainActivity main = startPlayer();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        // Now comes from the player's own clock, so both timestamps are relative to it.
        long now = MainActivity.getDeviceTimeInternal(null).getTime();
        // 15 days old, a day past two weeks: 15 x 24 x 3600 x 1000 = 1,296,000,000 ms before now.
        db.insertAffidavit(new Affidavit().setFileId(1).setTimestamp(now - 15 * 24 * 3600 * 1000L).setDuration(5));
        db.insertAffidavit(new Affidavit().setFileId(2).setTimestamp(now).setDuration(5));

        main.uploadReports();
        runService(AffidavitService.class);
        request("/Device/Affidavit/Create/DEV-1");
        // The failed upload keeps the recent row; only the expired one is removed.
        waitFor(() -> db.getAllAffidavits().size() == 1);
        // The sleep gives a late delete time to happen before the surviving row is checked.
        Thread.sleep(300);
        assertEquals(2, db.getAllAffidavits().get(0).getFileId());
    }

    @Test
    public void trackedEventsAreUploadedWithTheirTimingAndThenRemoved() throws Exception {
        MainActivity main = startPlayer();
        JavascriptInterfaceObject script = contentScript();
        // The session id returned here must come back on the tracked event.
        String session = script.newEventSession();
        // timeEvent starts timing visit; two seconds of looper time pass before it is tracked, so
        // its duration is about 2.
        script.timeEvent("visit");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        script.track("visit", "{\"page\":\"menu\"}");
        main.track("tap");
        waitFor(() -> events() == 2);

        // Unlike the affidavits, events are read back as plain JSON.
        main.uploadReports();
        JsonArray sent = JsonParser.parseString(request("/Device/Event/Create/DEV-1").getBody().readUtf8())
                .getAsJsonObject().getAsJsonArray("Events");
        assertEquals(2, sent.size());
        // the two events are stored from different threads, in either order
        int first = "visit".equals(sent.get(0).getAsJsonObject().get("event_name").getAsString()) ? 0 : 1;
        JsonObject visit = sent.get(first).getAsJsonObject();
        assertEquals("visit", visit.get("event_name").getAsString());
        assertEquals(session, visit.get("session_id").getAsString());
        assertEquals("menu", visit.getAsJsonObject("properties").get("page").getAsString());
        assertEquals(2.0, visit.getAsJsonObject("properties").get("duration").getAsDouble(), 0.5);
        assertEquals("tap", sent.get(1 - first).getAsJsonObject().get("event_name").getAsString());
        // An event tracked without timeEvent carries no duration.
        assertFalse(sent.get(1 - first).getAsJsonObject().getAsJsonObject("properties").has("duration"));
        // After a successful upload the event rows are deleted.
        waitFor(() -> events() == 0);
    }

    @Test
    public void eventsStayWhenTheUploadFails() throws Exception {
        statuses.put("/Device/Event/Create/", 500);
        MainActivity main = startPlayer();
        main.track("tap");
        waitFor(() -> events() == 1);
        main.uploadReports();
        request("/Device/Event/Create/DEV-1");
        // The sleep gives a late delete time to happen before the row count is checked.
        Thread.sleep(300);
        assertEquals(1, events());
    }

    /** Starts the registered player and records the commands its modules would receive. */
    private MainActivity startPlayer() {
        // setup runs create, start and resume; the listener is added after that, so commands
        // delivered while the player starts aren't recorded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.addOnCommandListener((name, arg) -> commands.add(name + "=" + arg));
        return main;
    }

    /** The bridge that web and gadget content call as "Client". */
    private static JavascriptInterfaceObject contentScript() {
        // Built with only a main-thread handler, without the activity.
        return new JavascriptInterfaceObject(new Handler(Looper.getMainLooper()));
    }

    private Intent startedService(Class<? extends Service> cls) {
        Intent intent;
        // Drains Robolectric's queue of started services up to the first one for cls; intents
        // passed on the way are lost, and null means none was queued.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /** Runs the service the player asked for, as the system would. */
    private void runService(Class<? extends Service> cls) {
        Intent intent = startedService(cls);
        assertNotNull(cls.getSimpleName() + " not started", intent);
        // Calls create, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(cls, intent).create().startCommand(0, 1);
    }

    /** The first request to a path with the prefix, waiting for it while the main thread runs. */
    private RecordedRequest request(String prefix) throws InterruptedException {
        // One-element array so the lambda can hand the match out.
        RecordedRequest[] found = new RecordedRequest[1];
        waitFor(() -> {
            // Searched in arrival order, so the earliest match wins; waitFor fails after 10 s
            // without one.
            for (RecordedRequest r : requests) {
                if (r.getPath().startsWith(prefix)) {
                    found[0] = r;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private int count(String prefix) {
        int n = 0;
        // Counts only the requests received so far; it doesn't wait.
        for (RecordedRequest r : new ArrayList<>(requests)) if (r.getPath().startsWith(prefix)) n++;
        return n;
    }

    private long events() {
        // Number of rows in the events table, read through a read-only handle.
        return DatabaseUtils.queryNumEntries(DatabaseHandler.getInstance(app).openDatabaseReadOnly(), DatabaseHandler.TABLE_EVENTS);
    }

    /** The folder MainActivity takes as RevelRoot. */
    private File contentRoot() {
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && app.getExternalFilesDir(null) != null
                ? app.getExternalFilesDir(null) : app.getFilesDir();
        // Created here because a fresh test may not have the folder yet.
        root.mkdirs();
        return root;
    }

    private static Source source(int fileId, int interval) {
        // Only the file id and interval are set; the uploads read them back as FileId and
        // Duration.
        Source source = new Source();
        source.file = new com.soldavan.player.json.File();
        source.file.id = fileId;
        source.interval = interval;
        return source;
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        StartTest.waitFor(condition);
    }
}
