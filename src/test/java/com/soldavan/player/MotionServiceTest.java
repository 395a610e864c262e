/*
 * Drives MotionService through its Messenger interface on a camera whose frames the test supplies
 * via CameraFeed. startService stores the camera mode, creates and binds the service, registers a
 * client Messenger whose handler copies each reply into received, waits for one MSG_INIT_DONE and
 * then sends MSG_READY. feed pushes one frame and waits until no detection thread is alive, so
 * counts read afterwards include that frame. tearDown resets the RGB flag and destroys a
 * controller left alive; tests set controller to null after destroying it so tearDown does not
 * destroy it twice.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;

import com.soldavan.motion.detection.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * MotionService on a camera fed by the test: motion between frames in luma and RGB modes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.FedCamera.class)
public class MotionServiceTest {
    // MotionService takes the first preview size the camera reports.
    private static final int W = 320;
    private static final int H = 240;

    private final List<Message> received = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        // The message is copied because the looper recycles it once the handler returns.
        received.add(Message.obtain(msg));
        return true;
    }));
    private ServiceController<MotionService> controller;
    private Messenger service;

    @Before
    public void setUp() {
        // Cleared before the back camera is added so nothing from an earlier test remains.
        CameraFeed.FedCamera.reset();
        CameraFeed.addBackCamera();
    }

    @After
    public void tearDown() {
        // USE_RGB is static, so it is reset here to keep later tests in luma mode.
        Preferences.USE_RGB = false;
        if (controller != null) {
            controller.destroy();
        }
        CameraFeed.FedCamera.reset();
    }

    private void startService(String cameraMode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_camera_mode", cameraMode).commit();
        controller = Robolectric.buildService(MotionService.class).create();
        // The binder from onBind is wrapped in a Messenger to send requests to the service.
        service = new Messenger(controller.get().onBind(null));
        Message register = Message.obtain(null, MotionService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        service.send(register);
        // Exactly one MSG_INIT_DONE must arrive before MSG_READY is sent.
        assertTrue("camera ready", CameraFeed.await(() -> count(MotionService.MSG_INIT_DONE) == 1));
        service.send(Message.obtain(null, MotionService.MSG_READY));
        // Replies go to a handler on the main looper, so idling delivers those already queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a frame and waits until the service has analysed it. */
    private void feed(byte[] frame) throws Exception {
        CameraFeed.feed(frame);
        // Detection threads are found by class-name suffix; none alive means the frame has been
        // analysed.
        assertTrue(CameraFeed.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().endsWith("MotionService$DetectionThread") && t.isAlive())));
    }

    private int count(int what) {
        int n = 0;
        for (Message msg : received) {
            if (msg.what == what) n++;
        }
        return n;
    }

    @Test
    public void theCameraIsReleasedWhenTheServiceIsDestroyedWithoutAStopMessage() throws Exception {
        startService("1");
        // The shadow is taken before destroy so the camera can still be checked afterwards.
        ShadowCamera camera = Shadow.extract(CameraFeed.lastOpened());
        controller.destroy();
        controller = null;
        assertTrue(camera.isReleased());
    }

    @Test
    public void differentFramesReportMotionAndEqualFramesDoNotInLumaAndRgbModes() throws Exception {
        // Both modes run in one test, each with a fresh service and cleared replies.
        for (boolean rgb : new boolean[] {false, true}) {
            Preferences.USE_RGB = rgb;
            received.clear();
            startService("1");
            byte[] still = CameraFeed.frame(W, H, 60, 0, 0, 0, 60);
            byte[] moved = CameraFeed.frame(W, H, 60, 100, 60, 100, 200);
            feed(still);
            feed(still);
            // Idling delivers any reply still queued, so a motion message from the equal frames
            // would be counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("equal frames, rgb " + rgb, 0, count(MotionService.MSG_MOTION_DETECTED));
            feed(moved);
            // The differing frame must produce exactly one motion message.
            assertTrue("different frames, rgb " + rgb, CameraFeed.await(() -> count(MotionService.MSG_MOTION_DETECTED) == 1));
            controller.destroy();
            controller = null;
        }
    }
}
