/*
 * Runs the player activity together with its motion camera service under Robolectric, using
 * CameraFeed for a fake back camera and for NV21 frames built in the test. Each test writes the
 * preferences (registration, service URL, camera mode), creates the service, registers its binder
 * with the shadow application, and only then sets up the activity. Frames go in through the shadow
 * camera's preview callback, and the test waits until no detection thread is alive before it
 * checks Globals, Commands or the current schedule. setUp clears the static Globals and Commands
 * maps and writes a two-schedule content file. tearDown takes down the activity, then the service,
 * and resets the shadow camera.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.undercouch.bson4jackson.BsonFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The player with its camera service: bound as pref_camera_mode says, motion drives the Motion
 * condition, a barcode becomes a decode command, and a missing camera does not stop the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.FedCamera.class)
public class CameraPlayerTest {
    // MotionService takes the first preview size the camera reports.
    private static final int W = 320;
    /**
     * A W x H NV21 frame from CameraFeed.frame is 320*240*3/2 = 115200 bytes: 76800 luma bytes,
     * then chroma filled with 128.
     */
    private static final int H = 240;
    /**
     * The first schedule holds only under the Motion condition and the second has no conditions,
     * so the tests expect "nobody" before motion is seen and again after the inactivity timeout.
     */
    private static final String CONTENT = "<soldavan>"
            + "<schedule name=\"someone there\"><conditions type=\"Motion\"/></schedule>"
            + "<schedule name=\"nobody\"/>"
            + "</soldavan>";

    /**
     * Kept in fields so tearDown can destroy them; a test that destroys them itself sets them back
     * to null so they are not destroyed twice.
     */
    private Application app;
    private ServiceController<MotionService> service;
    private ActivityController<MainActivity> player;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CameraFeed.addBackCamera();
        // Globals and Commands are static maps, so without clearing them a lastMotion or decode
        // entry from an earlier test would satisfy this test's waits.
        MainActivity.Globals.clear();
        MainActivity.Commands.clear();
        // Uses the external files directory when storage is mounted and that directory exists,
        // otherwise the internal files directory, as the root where the content file is written.
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && app.getExternalFilesDir(null) != null
                ? app.getExternalFilesDir(null) : app.getFilesDir();
        root.mkdirs();
        Files.write(new File(root, "soldavan.xml").toPath(), CONTENT.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        // The activity goes through pause and stop to destroy before the service it was bound to
        // is destroyed.
        if (player != null) player.pause().stop().destroy();
        if (service != null) service.destroy();
        // Clears missing, so a no-camera test cannot affect the next test, and clears the camera
        // info added by addBackCamera.
        CameraFeed.FedCamera.reset();
    }

    /** A registered player with the given camera mode; the host provides the bound service. */
    private MainActivity start(String cameraMode) throws Exception {
        // Port 1 on localhost gives the player a service URL with no test server behind it.
        return start(cameraMode, "http://localhost:1");
    }

    private MainActivity start(String cameraMode, String serviceUrl) throws Exception {
        // commit writes synchronously, so the preferences are in place before the activity reads
        // them during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isRegistered", true).putString("registrationKey", "DEV-1")
                .putString("serviceUrl", serviceUrl)
                .putString("pref_camera_mode", cameraMode).commit();
        // The service is only created; its onBind binder is handed to the shadow application, so a
        // bindService call for MotionService receives this instance.
        service = Robolectric.buildService(MotionService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MotionService.class), service.get().onBind(null));
        // setup runs create, start, postCreate, resume and visible in order.
        player = Robolectric.buildActivity(MainActivity.class).setup();
        return player.get();
    }

    private static boolean previewing() {
        // Null until the player has opened a camera; after that, the camera's shadow reports
        // whether startPreview has run.
        return CameraFeed.lastOpened() != null && ((ShadowCamera) Shadow.extract(CameraFeed.lastOpened())).isPreviewing();
    }

    /** Feeds a frame and waits until the service has analysed it. */
    private static void feed(byte[] frame) throws Exception {
        CameraFeed.feed(frame);
        // Analysis counts as finished when no live thread has a class name ending in
        // MotionService$DetectionThread; the assertion fails if one is still alive after
        // CameraFeed.await's 10 seconds.
        assertTrue(CameraFeed.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("MotionService$DetectionThread") && t.isAlive())));
    }

    @Test
    public void motionShowsTheMotionScheduleUntilTheInactivityTimeout() throws Exception {
        MainActivity main = start("1");
        assertTrue("camera started by the player", CameraFeed.await(CameraPlayerTest::previewing));
        // No motion has been seen yet, so only the fallback schedule holds.
        assertEquals("nobody", main.getSchedule().getName());

        // A square of size 0 never matches, so this is a uniform frame at brightness 60 that
        // serves as the reference.
        feed(CameraFeed.frame(W, H, 60, 0, 0, 0, 60));
        // A 100x100 square at brightness 200 placed at (100, 60) changes 10000 of the 76800 luma
        // pixels, about 13 percent of the frame.
        feed(CameraFeed.frame(W, H, 60, 100, 60, 100, 200));
        assertTrue(CameraFeed.await(() -> MainActivity.Globals.containsKey("lastMotion")));
        assertEquals("someone there", main.getSchedule().getName());

        // Moves Robolectric's clock 100 ms past the inactivity timeout, so delayed work on the
        // main looper runs without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.DEFAULT_MOTION_INACTIVITY_TIMEOUT + 100));
        assertFalse(MainActivity.Globals.containsKey("lastMotion"));
        assertEquals("nobody", main.getSchedule().getName());
    }

    @Test
    public void aQrCodeBecomesADecodeCommand() throws Exception {
        start("3");
        assertTrue(CameraFeed.await(CameraPlayerTest::previewing));
        // The 200-pixel code is centred in the 320x240 frame at left (320-200)/2 = 60 and top
        // (240-200)/2 = 20.
        feed(CameraFeed.qrFrame("ORDER-42", W, H, 200));
        assertTrue(CameraFeed.await(() -> MainActivity.Commands.containsKey("decode")));
        assertEquals("ORDER-42", MainActivity.Commands.get("decode").arg);
    }

    @Test
    public void theServiceIsNotBoundWithoutACameraMode() throws Exception {
        // Neither "0" nor the audience mode should bind MotionServiceConnection; each pass builds
        // a fresh activity and service and then destroys them itself.
        for (String mode : new String[] {"0", AudienceService.CAMERA_MODE_AUDIENCE}) {
            start(mode);
            // Runs posted main-looper work, such as a pending bind, before the bound connections
            // are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(mode, shadowOf(app).getBoundServiceConnections().stream()
                    .noneMatch(connection -> connection instanceof MotionServiceConnection));
            player.pause().stop().destroy();
            player = null;
            service.destroy();
            service = null;
        }
    }

    @Test
    public void withoutACameraThePlayerKeepsPlaying() throws Exception {
        // With missing set, Camera.open throws the same RuntimeException a device without a camera
        // gives.
        CameraFeed.FedCamera.missing = true;
        MainActivity main = start("1");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertEquals("nobody", main.getSchedule().getName());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {CameraFeed.FedCamera.class, CameraFeed.JpegYuvImage.class})
    public void theCameraSnapshotGoesIntoThePing() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            // server.url("") ends with "/", which is stripped so the stored service URL has no
            // trailing slash.
            start("0", server.url("").toString().replaceAll("/$", ""));
            // Moving the clock forward one PING_INTERVAL makes the player take its snapshot, which
            // opens the camera even though the camera mode is "0".
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.PING_INTERVAL));
            assertTrue("snapshot taken", CameraFeed.await(CameraPlayerTest::previewing));
            // The frame must match the size the camera reports, so the preview size is read from
            // the opened camera rather than assumed.
            android.hardware.Camera.Size size = CameraFeed.lastOpened().getParameters().getPreviewSize();
            CameraFeed.feed(CameraFeed.frame(size.width, size.height, 30, 0, 0, 100, 230));

            RecordedRequest ping = null;
            // Requests that are not pings are taken and skipped; the body of the first ping found
            // is checked.
            while (CameraFeed.await(() -> server.getRequestCount() > 0)) {
                RecordedRequest request = server.takeRequest(1, TimeUnit.SECONDS);
                if (request != null && request.getPath().startsWith("/v2/Device/Ping/")) {
                    ping = request;
                    break;
                }
            }
            assertNotNull(ping);
            // The ping body is gunzipped and then read as BSON into a map; its Snap field holds
            // the JPEG bytes.
            Map<?, ?> fields = new ObjectMapper(new BsonFactory()).readValue(
                    new GZIPInputStream(new ByteArrayInputStream(ping.getBody().readByteArray())), Map.class);
            byte[] jpeg = (byte[]) fields.get("Snap");
            Bitmap snap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            // A snapshot the same size as the preview shows that the whole frame, not part of it,
            // went through JpegYuvImage.compressToJpeg.
            assertEquals(size.width, snap.getWidth());
            assertEquals(size.height, snap.getHeight());
        } finally {
            server.shutdown();
        }
    }
}
