package com.soldavan.motion.detection;

/**
 * Frame differencing on packed RGB pixels: a pixel has changed when any of its colour channels
 * moved by more than {@link #PIXEL_THRESHOLD}; the frame shows motion when more than
 * {@link #AREA_THRESHOLD} of its pixels changed.
 */
public class RgbMotionDetection implements IMotionDetection {

    /** Change of one channel (0-255) above which a pixel counts as changed. */
    static final int PIXEL_THRESHOLD = 25;
    /** Share of changed pixels above which the frame counts as motion. */
    static final float AREA_THRESHOLD = 0.01f;

    private int[] mPrevious = null;
    private int mPreviousWidth;
    private int mPreviousHeight;

    @Override
    public synchronized boolean detect(int[] rgb, int width, int height) {
        if (rgb == null || rgb.length < width * height) {
            return false;
        }
        int[] previous = mPrevious;
        boolean sameSize = previous != null && mPreviousWidth == width && mPreviousHeight == height;
        mPrevious = rgb.clone();
        mPreviousWidth = width;
        mPreviousHeight = height;
        if (!sameSize) {
            return false;
        }
        int pixels = width * height;
        int changed = 0;
        for (int i = 0; i < pixels; i++) {
            int a = rgb[i];
            int b = previous[i];
            if (Math.abs(((a >> 16) & 0xff) - ((b >> 16) & 0xff)) > PIXEL_THRESHOLD
                    || Math.abs(((a >> 8) & 0xff) - ((b >> 8) & 0xff)) > PIXEL_THRESHOLD
                    || Math.abs((a & 0xff) - (b & 0xff)) > PIXEL_THRESHOLD) {
                changed++;
            }
        }
        return changed > pixels * AREA_THRESHOLD;
    }
}
