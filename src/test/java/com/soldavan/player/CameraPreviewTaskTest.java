package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The one-frame snapshot: a frame from the camera becomes a bitmap turned upright for the display.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraFeed.FedCamera.class, CameraFeed.JpegYuvImage.class})
public class CameraPreviewTaskTest {
    /** Robolectric keeps the cameras added between test classes: leave none behind. */
    @After
    public void forgetTheCamera() {
        CameraFeed.FedCamera.reset();
    }


    @Before
    public void setUp() {
        CameraFeed.FedCamera.reset();
        CameraFeed.addBackCamera();
    }

    @Test
    public void aFrameBecomesTheSnapshotTurnedForTheDisplay() throws Exception {
        final Bitmap[] snap = new Bitmap[1];
        // The display is turned a quarter, so the landscape frame becomes portrait.
        new CameraPreviewTask(bitmap -> snap[0] = bitmap).execute(0, Surface.ROTATION_270);
        assertTrue("preview started", CameraFeed.await(() -> CameraFeed.lastOpened() != null
                && ((ShadowCamera) Shadow.extract(CameraFeed.lastOpened())).isPreviewing()));
        // The camera's default preview size is 640x480: a dark frame with a bright square top left.
        CameraFeed.feed(CameraFeed.frame(640, 480, 30, 0, 0, 200, 230));
        assertTrue("snapshot delivered", CameraFeed.await(() -> snap[0] != null));
        assertNotNull(snap[0]);
        assertEquals(480, snap[0].getWidth());
        assertEquals(640, snap[0].getHeight());
        assertTrue("camera released", ((ShadowCamera) Shadow.extract(CameraFeed.lastOpened())).isReleased());
        // A back camera at orientation 0 on a display turned 270 degrees is turned 90 degrees
        // clockwise: the top-left square ends up top right.
        assertTrue(Color.red(snap[0].getPixel(470, 10)) > 180);
        assertTrue(Color.red(snap[0].getPixel(10, 10)) < 80);
    }

    @Test
    public void withNoFrameTheCameraIsStillReleased() throws Exception {
        new CameraPreviewTask(bitmap -> { }).execute(0, Surface.ROTATION_0);
        assertTrue("camera released", CameraFeed.await(() -> CameraFeed.lastOpened() != null
                && ((ShadowCamera) Shadow.extract(CameraFeed.lastOpened())).isReleased()));
    }
}
