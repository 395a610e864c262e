package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

/**
 * MotionService on a camera fed by the test: motion between frames in luma and RGB modes, and
 * barcodes in barcode mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraFeed.FedCamera.class)
public class MotionServiceTest {
    // MotionService takes the first preview size the camera reports.
    private static final int W = 320;
    private static final int H = 240;

    private final List<Message> received = new ArrayList<>();
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
        received.add(Message.obtain(msg));
        return true;
    }));
    private ServiceController<MotionService> controller;
    private Messenger service;

    @Before
    public void setUp() {
        CameraFeed.FedCamera.reset();
        CameraFeed.addBackCamera();
    }

    @After
    public void tearDown() {
        Preferences.USE_RGB = false;
        if (controller != null) {
            controller.destroy();
        }
    }

    private void startService(String cameraMode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_camera_mode", cameraMode).commit();
        controller = Robolectric.buildService(MotionService.class).create();
        service = new Messenger(controller.get().onBind(null));
        Message register = Message.obtain(null, MotionService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        service.send(register);
        assertTrue("camera ready", CameraFeed.await(() -> count(MotionService.MSG_INIT_DONE) == 1));
        service.send(Message.obtain(null, MotionService.MSG_READY));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Feeds a frame and waits until the service has analysed it. */
    private void feed(byte[] frame) throws Exception {
        CameraFeed.feed(frame);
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

    private void assertMotionOnlyBetweenDifferentFrames() throws Exception {
        byte[] still = CameraFeed.frame(W, H, 60, 0, 0, 0, 60);
        byte[] moved = CameraFeed.frame(W, H, 60, 100, 60, 100, 200);
        feed(still);
        feed(still);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("equal frames", 0, count(MotionService.MSG_MOTION_DETECTED));
        feed(moved);
        assertTrue("different frames", CameraFeed.await(() -> count(MotionService.MSG_MOTION_DETECTED) == 1));
    }

    @Test
    public void lumaModeReportsMotionBetweenDifferentFramesOnly() throws Exception {
        startService("1");
        assertMotionOnlyBetweenDifferentFrames();
    }

    @Test
    public void rgbModeReportsMotionBetweenDifferentFramesOnly() throws Exception {
        Preferences.USE_RGB = true;
        startService("1");
        assertMotionOnlyBetweenDifferentFrames();
    }

    @Test
    public void barcodeModeSendsTheTextOfAQrCode() throws Exception {
        startService("3");
        feed(CameraFeed.qrFrame("ORDER-42", W, H, 200));
        assertTrue(CameraFeed.await(() -> count(MotionService.MSG_DECODED) == 1));
        for (Message msg : received) {
            if (msg.what == MotionService.MSG_DECODED) assertEquals("ORDER-42", msg.getData().getString("code"));
        }
        assertEquals(0, count(MotionService.MSG_MOTION_DETECTED));
    }

    @Test
    public void withoutACameraNoClientIsServedAndTheServiceKeepsRunning() throws Exception {
        CameraFeed.FedCamera.missing = true;
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_camera_mode", "1").commit();
        controller = Robolectric.buildService(MotionService.class).create();
        Message register = Message.obtain(null, MotionService.MSG_REGISTER_CLIENT);
        register.replyTo = client;
        new Messenger(controller.get().onBind(null)).send(register);
        new Messenger(controller.get().onBind(null)).send(Message.obtain(null, MotionService.MSG_READY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        assertFalse(CameraFeed.lastOpened() != null);
    }
}
