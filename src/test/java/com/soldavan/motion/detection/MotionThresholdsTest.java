package com.soldavan.motion.detection;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The thresholds of both detectors: how much a pixel must change, and how many pixels.
 */
public class MotionThresholdsTest {
    private static final int W = 100;
    private static final int H = 100;
    private static final int BASE = 100;

    /** A frame of BASE with the first {@code pixels} pixels raised by {@code delta}, as luma or packed RGB. */
    private static int[] frame(boolean rgb, int pixels, int delta) {
        int[] img = new int[W * H];
        Arrays.fill(img, rgb ? 0xff000000 | BASE << 16 | BASE << 8 | BASE : BASE);
        for (int i = 0; i < pixels; i++) {
            // In RGB only the green channel changes: any one channel is enough.
            img[i] = rgb ? 0xff000000 | BASE << 16 | (BASE + delta) << 8 | BASE : BASE + delta;
        }
        return img;
    }

    private static boolean motion(IMotionDetection detector, boolean rgb, int pixels, int delta) {
        detector.detect(frame(rgb, 0, 0), W, H);
        return detector.detect(frame(rgb, pixels, delta), W, H);
    }

    private static void assertThresholds(boolean rgb, int pixelThreshold, float areaThreshold) {
        int area = (int) (W * H * areaThreshold);
        IMotionDetection detector = rgb ? new RgbMotionDetection() : new LumaMotionDetection();
        assertFalse("change of the pixel threshold", motion(detector, rgb, area + 1, pixelThreshold));
        assertTrue("change above the pixel threshold", motion(detector, rgb, area + 1, pixelThreshold + 1));
        assertFalse("changed pixels at the area threshold", motion(detector, rgb, area, 255 - BASE));
        assertTrue("changed pixels above the area threshold", motion(detector, rgb, area + 1, 255 - BASE));
        assertFalse("first frame of another size", detector.detect(new int[50 * 50], 50, 50));
    }

    @Test
    public void lumaThresholds() {
        assertThresholds(false, LumaMotionDetection.PIXEL_THRESHOLD, LumaMotionDetection.AREA_THRESHOLD);
    }

    @Test
    public void rgbThresholds() {
        assertThresholds(true, RgbMotionDetection.PIXEL_THRESHOLD, RgbMotionDetection.AREA_THRESHOLD);
    }
}
