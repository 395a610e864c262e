package com.soldavan.player;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.soldavan.motion.image.ImageProcessing;

import java.io.OutputStream;

import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Test helper: a camera device on Robolectric's camera shadow, and NV21 frames made by the test.
 * Tests that feed frames use {@code @Config(shadows = CameraFeed.FedCamera.class)}.
 */
public final class CameraFeed {

    private CameraFeed() {
    }

    /** Robolectric's camera, which also remembers the camera opened last so frames can be fed to it. */
    @Implements(Camera.class)
    public static class FedCamera extends ShadowCamera {
        static volatile Camera lastOpened;
        /** When set, opening a camera fails as it does on a device without one. */
        static volatile boolean missing;

        @Implementation
        protected static Camera open(int cameraId) {
            if (missing) {
                throw new RuntimeException("Fail to connect to camera service");
            }
            Camera camera = ShadowCamera.open(cameraId);
            lastOpened = camera;
            return camera;
        }

        public static void reset() {
            lastOpened = null;
            missing = false;
            ShadowCamera.clearCameraInfo();
        }
    }

    /**
     * The JPEG encoding of camera frames, which Robolectric's graphics lack: the frame is turned
     * into a bitmap and that is compressed (needs native graphics).
     */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage real;

        @Implementation
        protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
            int[] argb = ImageProcessing.decodeYUV420SPtoRGB(real.getYuvData(), real.getWidth(), real.getHeight());
            if (argb == null) {
                return false;
            }
            Bitmap frame = Bitmap.createBitmap(argb, real.getWidth(), real.getHeight(), Bitmap.Config.ARGB_8888);
            Bitmap part = Bitmap.createBitmap(frame, rectangle.left, rectangle.top, rectangle.width(), rectangle.height());
            return part.compress(Bitmap.CompressFormat.JPEG, quality, stream);
        }
    }

    /** One back camera, upright. */
    public static void addBackCamera() {
        FedCamera.reset();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 0;
        ShadowCamera.addCameraInfo(0, info);
    }

    public static Camera lastOpened() {
        return FedCamera.lastOpened;
    }

    /** Delivers a frame to the preview callback of the camera opened last. */
    public static void feed(byte[] nv21) {
        ShadowCamera shadow = Shadow.extract(FedCamera.lastOpened);
        shadow.invokePreviewCallback(nv21);
    }

    /** A grey NV21 frame with a square of another brightness at (x, y). */
    public static byte[] frame(int width, int height, int background, int x, int y, int size, int square) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                boolean inside = col >= x && col < x + size && row >= y && row < y + size;
                nv21[row * width + col] = (byte) (inside ? square : background);
            }
        }
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    /** A white NV21 frame with a QR code of the text, {@code size} pixels wide, in the middle. */
    public static byte[] qrFrame(String text, int width, int height, int size) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size,
                Collections.singletonMap(EncodeHintType.MARGIN, 2));
        byte[] nv21 = frame(width, height, 255, 0, 0, 0, 255);
        int left = (width - matrix.getWidth()) / 2;
        int top = (height - matrix.getHeight()) / 2;
        for (int row = 0; row < matrix.getHeight(); row++) {
            for (int col = 0; col < matrix.getWidth(); col++) {
                if (matrix.get(col, row)) {
                    nv21[(top + row) * width + left + col] = 0;
                }
            }
        }
        return nv21;
    }

    /** Lets the main looper and background threads run until the condition holds (10 s at most). */
    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
