/*
 * Runs audience measurement under Robolectric with real bound services. setUp registers the player
 * against a MockWebServer, selects the audience camera mode, installs one back camera for the fed
 * camera shadow and resets the database singleton. Most tests start MainActivity, wait for
 * AudienceService's "Camera started" log, push measurement arrays through the service's Messenger,
 * then check the audience table, impressions, the chosen schedule and the pings. Other tests call
 * the face recognition engine, AudienceService.parseMeasurements or ConditionEvaluator directly.
 * The helpers build measurement arrays in the engine's layout.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.soldavan.player.api.GenderType;
import com.soldavan.player.api.Impression;
import com.soldavan.player.json.Condition;
import com.soldavan.player.revel.PingTypes;
import com.soldavan.player.sql.DatabaseHandler;

import dalbefen.Lib.service.VDFaceRecognition;
import dalbefen.Lib.service.VDFaceRecognitionInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;

/**
 * Audience measurement as the player runs it: the camera mode setting binds AudienceService, which
 * runs the face recognition engine (on the stand-in native library and the camera device) and
 * turns measurements into audience rows, the faces in view, impressions and the schedule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.FedCamera.class)
public class AudienceTest {
    private static final String KEY = "DEV-1";

    /**
     * Every request gets a bare 200. Only its path is recorded, for the ping check.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write lists let the test thread read them while the server thread and the player
     * append to them.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Impression> impressions = new CopyOnWriteArrayList<>();
    private Application app;
    private ActivityController<MainActivity> player;
    /**
     * measure sets the connection and messenger on its first call and reuses them afterwards.
     * tearDown unbinds the connection.
     */
    private ServiceConnection connection;
    private Messenger messenger;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath());
                return new MockResponse().setResponseCode(200);
            }
        });
        server.start();
        // Bound services are created and bound as on a device.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        // The trailing slash is dropped from the server url, so a path the player appends, such as
        // "/Device/Ping/DEV-1/64", follows it with a single slash.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isRegistered", true).putString("registrationKey", KEY)
                .putString("serviceUrl", server.url("").toString().replaceAll("/$", ""))
                .putString(Constants.PREF_CAMERA_MODE, AudienceService.CAMERA_MODE_AUDIENCE).commit();
        // After the reset, each test begins with exactly one back camera unless it adds another.
        CameraFeed.FedCamera.reset();
        CameraFeed.addBackCamera();
        MainActivity.Globals.clear();
        // The database helper is a process-wide singleton: each test starts with its own.
        Field instance = DatabaseHandler.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // Setting the static field to null makes the next getInstance call build a new helper for
        // this test's application.
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        // The test's connection is unbound before the activity is destroyed. The idle that follows
        // then lets the service tear down.
        if (connection != null) app.unbindService(connection);
        if (player != null) player.pause().stop().destroy();
        // the services end: AudienceService, then the engine, which lets the camera go
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the system property, so later test classes bind services the default Robolectric
        // way.
        System.clearProperty("robolectric.bindRealServices");
        ShadowCamera.clearCameraInfo();
        CameraFeed.FedCamera.reset();
        server.shutdown();
    }

    @Test
    public void twoFacesBecomeTwoRowsAnImpressionAndTheScheduleFollows() throws Exception {
        // "men" needs at least 50 percent male viewers and comes first. "everyone" has no
        // conditions.
        writeContent("<soldavan><schedule name=\"men\"><conditions type=\"PctMale\" value1=\"50\"/></schedule>"
                + "<schedule name=\"everyone\"/></soldavan>");
        MainActivity main = startPlayer();
        // Measurements are sent only once the service has its camera.
        StartTest.waitFor(() -> logged("Camera started"));
        // With no faces in view, the condition on "men" fails and the AUDIENCE ping bit is clear.
        assertEquals("everyone", main.getSchedule().getName());
        assertEquals(0, main.getPingState() & PingTypes.AUDIENCE);

        // Two faces: 1 of 2 is male, which is 50 percent and meets the condition on "men".
        measure(concat(new int[] {2}, face(1, 2, 30), face(2, 1, 70)));
        StartTest.waitFor(() -> rows().size() == 2);
        // tracking id, gender as stored (1 female, 2 male), age
        assertEquals(List.of("1:2:30", "2:1:70"), rows());
        // Both faces come in a single impression, in tracking id order.
        assertEquals(1, impressions.size());
        assertEquals(List.of(1, 2), trackingIds(impressions.get(0).getFaces()));
        // The new faces switch the schedule to "men" and set the AUDIENCE bit, which then shows up
        // in a ping to the server.
        assertEquals("men", main.getSchedule().getName());
        assertEquals(PingTypes.AUDIENCE, main.getPingState() & PingTypes.AUDIENCE);
        StartTest.waitFor(() -> requests.contains("/Device/Ping/" + KEY + "/64"));
    }

    @Test
    public void aFaceSeenAgainUpdatesItsRow() throws Exception {
        startPlayer();
        StartTest.waitFor(() -> logged("Camera started"));
        // The engine's layout: a count of 1, then face 7 at age 30.
        measure(concat(new int[] {1}, face(7, 2, 30)));
        StartTest.waitFor(() -> rows().equals(List.of("7:2:30")));

        // The face detection module's layout: one face, no count.
        measure(face(7, 2, 34));
        // The same tracking id replaces its row's age instead of adding a row, and makes no second
        // impression.
        StartTest.waitFor(() -> rows().equals(List.of("7:2:34")));
        assertEquals(1, impressions.size());
    }

    @Test
    public void noCameraIsReportedAndThePlayerKeepsRunning() throws Exception {
        // With no camera, the service logs the failure and the player carries on with an empty
        // list of faces.
        CameraFeed.FedCamera.missing = true;
        MainActivity main = startPlayer();
        StartTest.waitFor(() -> logged("Camera not available"));
        assertFalse(main.isFinishing());
        assertEquals(Collections.emptyList(), MainActivity.Globals.get("lastFaceInfo"));
    }

    @Test
    public void otherCameraModesMeasureNoAudience() throws Exception {
        // Camera mode "1" replaces the audience mode written in setUp.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.PREF_CAMERA_MODE, "1").commit();
        startPlayer();
        Intent intent;
        // Drains every started-service intent and checks that none names AudienceService.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            assertFalse(AudienceService.class.getName().equals(intent.getComponent().getClassName()));
        }
    }

    @Test
    public void theCameraFacingTheSettingNames() throws Exception {
        // A front camera with id 1 is added next to the back camera from setUp. The preference
        // then names camera 1.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Constants.PREF_CAMERA, "1").commit();
        startPlayer();
        StartTest.waitFor(() -> logged("Camera started"));
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
    }

    @Test
    public void theEngineStartedAgainWhileTheCameraRunsHandsItsFrameBufferToTheCameraOnce() throws Exception {
        List<Integer> statuses = new CopyOnWriteArrayList<>();
        // The engine is driven directly, without AudienceService. Its listeners record every
        // status.
        VDFaceRecognitionInterface engine = VDFaceRecognition.newInstance();
        engine.setOnInitDoneListener(statuses::add);
        engine.setOnDetectionStartListener(statuses::add);
        engine.setOnStatusChangeDetectedListener(msg -> statuses.add(msg.arg1));
        engine.init(app);
        StartTest.waitFor(() -> statuses.contains(VDFaceRecognition.STATUS_INIT_DONE));
        engine.start();
        StartTest.waitFor(() -> statuses.contains(VDFaceRecognition.STATUS_START));
        // The camera opened by start. Its shadow records each callback buffer the engine adds.
        ShadowCamera camera = shadowOf(CameraFeed.lastOpened());

        // A stop followed at once by a start, while the camera still runs, must not hand the
        // camera a second frame buffer.
        engine.stop();
        engine.start();
        // the engine works its requests in order: the second cancel comes after the restart's work
        engine.stop(1);
        StartTest.waitFor(() -> statuses.contains(VDFaceRecognition.STATUS_ALGORITHMS_CANCELLED));
        engine.stop(1);
        // Waits for both cancellations, so that all of the engine's queued work has run before the
        // buffers are counted.
        StartTest.waitFor(() -> Collections.frequency(statuses, VDFaceRecognition.STATUS_ALGORITHMS_CANCELLED) == 2);
        // Two starts still add only one buffer.
        assertEquals(1, camera.getAddedCallbackBuffers().size());

        // a frame gives the buffer back
        CameraFeed.feed(new byte[640 * 480 * 3 / 2]);
        // The fed frame is 640 × 480 at one and a half bytes a pixel. Once the engine has handled
        // it, the buffer is added back, bringing the count to 2.
        StartTest.waitFor(() -> camera.getAddedCallbackBuffers().size() == 2);
        // Releasing the engine ends its work, because tearDown only cleans up what the player
        // started.
        engine.release();
    }

    @Test
    public void measurementsReadWithAndWithoutTheCount() {
        int[] man = face(1, 2, 30);
        int[] woman = face(2, 1, 70);
        // the engine's layout: the count, then the faces
        assertEquals(List.of("1:2:30", "2:1:70"), faces(AudienceService.parseMeasurements(concat(new int[] {2}, man, woman))));
        assertEquals(List.of("1:2:30"), faces(AudienceService.parseMeasurements(concat(new int[] {1}, man))));
        // A count of 0 with nothing after it gives no faces.
        assertEquals(List.of(), faces(AudienceService.parseMeasurements(new int[] {0})));
        // the face detection module's: the count only with two or more faces
        assertEquals(List.of("1:2:30"), faces(AudienceService.parseMeasurements(man)));
        // An empty array gives an empty list, not an error.
        assertEquals(List.of(), faces(AudienceService.parseMeasurements(new int[0])));
        // faces with their 76 landmarks
        assertEquals(List.of("1:2:30"), faces(AudienceService.parseMeasurements(withLandmarks(man))));
        assertEquals(List.of("1:2:30", "2:1:70"),
                faces(AudienceService.parseMeasurements(concat(new int[] {2}, withLandmarks(man), withLandmarks(woman)))));
    }

    @Test
    public void audienceConditionsCountTheFacesInView() {
        // Five faces with genders 2, 1, 2, 1, 2 and ages 30, 70, 20, 10, 3.
        ArrayList<com.soldavan.player.api.FaceInfo> inView = new ArrayList<>();
        for (int[] face : List.of(face(1, 2, 30), face(2, 1, 70), face(3, 2, 20), face(4, 1, 10), face(5, 2, 3))) {
            inView.add(new FaceInfo(new dalbefen.Lib.FaceInfo(face, ""), 0));
        }
        MainActivity.Globals.put("lastFaceInfo", inView);
        // 3 of the 5 are male, which is 60 percent, so a threshold of 60 holds and 61 does not.
        assertTrue(holds("PctMale", "60"));
        assertFalse(holds("PctMale", "61"));
        // 2 of the 5 are female, which is 40 percent.
        assertTrue(holds("PctFemale", "40"));
        assertFalse(holds("PctFemale", "41"));
        // Each age group gets exactly one of the five ages, so each sits at 20 percent.
        for (String byAge : List.of("PctSenior", "PctAdult", "PctYoungAdult", "PctYoung", "PctChild")) {
            assertTrue(byAge, holds(byAge, "20"));
            assertFalse(byAge, holds(byAge, "21"));
        }
        // 5 viewers: more than 4 but not more than 5, fewer than 6 but not fewer than 5.
        assertTrue(holds("TotalViewersGreaterThan", "4"));
        assertFalse(holds("TotalViewersGreaterThan", "5"));
        assertTrue(holds("TotalViewersLessThan", "6"));
        assertFalse(holds("TotalViewersLessThan", "5"));

        // With no faces, no percentage condition holds, while 0 viewers is fewer than 1.
        MainActivity.Globals.put("lastFaceInfo", new ArrayList<com.soldavan.player.api.FaceInfo>());
        assertFalse(holds("PctMale", "1"));
        assertTrue(holds("TotalViewersLessThan", "1"));
        // Stored gender 2 reads back as MALE.
        assertEquals(GenderType.MALE, inView.get(0).getGender());
    }

    private MainActivity startPlayer() throws Exception {
        // setup() runs create, start and resume. The listener added next collects the impressions
        // reported after that point.
        player = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = player.get();
        main.addOnImpressionListener(impressions::add);
        return main;
    }

    /** Sends a measurement to the AudienceService the player bound, as the engine does. */
    private void measure(int[] measurements) throws Exception {
        // A one-element array lets the anonymous connection hand the service back to this method.
        AudienceService[] service = new AudienceService[1];
        if (connection == null) {
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    service[0] = ((AudienceService.AudienceServiceBinder) binder).getService();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };
            // BIND_AUTO_CREATE, together with the property set in setUp, makes Robolectric create
            // the real service. The wait covers onServiceConnected arriving through the main
            // looper.
            app.bindService(new Intent(app, AudienceService.class), connection, Context.BIND_AUTO_CREATE);
            StartTest.waitFor(() -> service[0] != null);
            messenger = service[0].getMessenger();
        }
        // The message is shaped as the engine sends it: ACTION_MEASUREMENTS_UPDATED as what, with
        // the array under AudienceService.MEASUREMENTS in its data bundle.
        Message msg = Message.obtain(null, VDFaceRecognition.ACTION_MEASUREMENTS_UPDATED);
        Bundle data = new Bundle();
        data.putIntArray(AudienceService.MEASUREMENTS, measurements);
        msg.setData(data);
        messenger.send(msg);
    }

    private void writeContent(String xml) throws Exception {
        // Same root rule as the player: the external files dir when storage is mounted and the dir
        // exists, else the internal files dir.
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && app.getExternalFilesDir(null) != null
                ? app.getExternalFilesDir(null) : app.getFilesDir();
        root.mkdirs();
        Files.write(new File(root, "soldavan.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
    }

    /** The audience rows as "tracking id:gender:age". */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // ORDER BY tracking_id gives the list a fixed order for equality checks. Gender and age
        // are read as ints, so they print as in face().
        try (Cursor cursor = DatabaseHandler.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT tracking_id, gender, age FROM audience ORDER BY tracking_id", null)) {
            while (cursor.moveToNext()) rows.add(cursor.getString(0) + ":" + cursor.getInt(1) + ":" + cursor.getInt(2));
        }
        return rows;
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudienceService")) {
            // Only an exact message logged under the "AudienceService" tag counts.
            if (message.equals(item.msg)) return true;
        }
        return false;
    }

    private static boolean holds(String type, String value) {
        Condition condition = new Condition();
        condition.type = type;
        condition.value1 = value;
        // A list with a single condition is evaluated against the faces the test stored under
        // "lastFaceInfo".
        return ConditionEvaluator.eval(List.of(condition));
    }

    private static List<Integer> trackingIds(Iterator<? extends com.soldavan.player.api.FaceInfo> faces) {
        List<Integer> ids = new ArrayList<>();
        faces.forEachRemaining(face -> ids.add(face.getTrackingId()));
        return ids;
    }

    private static List<String> faces(List<dalbefen.Lib.FaceInfo> faces) {
        List<String> out = new ArrayList<>();
        for (dalbefen.Lib.FaceInfo face : faces) out.add(face.trackingId + ":" + face.gender + ":" + face.age);
        return out;
    }

    /** One face's 26 measurements: box, reliability, gender (1 female, 2 male), age, tracking. */
    private static int[] face(int trackingId, int gender, int age) {
        // left = 100 × trackingId gives each face its own box, e.g. 100 to 180 for id 1. Index 6
        // holds gender, 7 age and 10 the tracking id.
        int left = 100 * trackingId;
        return new int[] {left, 100, left + 80, 180, 0, 9, gender, age, 0, 0, trackingId, 12, 4, 0, 0,
                left + 20, 130, left + 60, 130, left + 40, 150, left + 40, 165, 1, left + 40, 140};
    }

    private static int[] withLandmarks(int[] face) {
        // 178 ints: the 26 measurements, then 152 more, each filled with face[0] + i.
        int[] full = new int[178];
        System.arraycopy(face, 0, full, 0, face.length);
        for (int i = face.length; i < full.length; i++) full[i] = face[0] + i;
        return full;
    }

    /**
     * Sizes the result as the sum of the parts, then copies the parts one after another in
     * argument order.
     */
    private static int[] concat(int[]... parts) {
        int length = 0;
        for (int[] part : parts) length += part.length;
        int[] all = new int[length];
        int at = 0;
        for (int[] part : parts) {
            System.arraycopy(part, 0, all, at, part.length);
            at += part.length;
        }
        return all;
    }
}
