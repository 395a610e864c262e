package com.soldavan.motion.detection;

/**
 * Frame differencing on packed RGB pixels: a pixel has changed when any of its colour channels
 * moved by more than {@link #PIXEL_THRESHOLD}; the frame shows motion when more than
 * {@link #AREA_THRESHOLD} of its pixels changed.
 */
public class RgbMotionDetection extends LumaMotionDetection {

    @Override
    boolean changed(int a, int b) {
        return Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) > PIXEL_THRESHOLD
                || Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) > PIXEL_THRESHOLD
                || Math.abs((a & 0xff) - (b & 0xff)) > PIXEL_THRESHOLD;
    }
}
