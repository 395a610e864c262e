package com.soldavan.motion.detection;

/**
 * Frame differencing on luma: a pixel has changed when its brightness moved by more than
 * {@link #PIXEL_THRESHOLD}; the frame shows motion when more than {@link #AREA_THRESHOLD} of its
 * pixels changed.
 */
public class LumaMotionDetection implements IMotionDetection {

    /** Brightness change (0-255) above which a pixel counts as changed. */
    static final int PIXEL_THRESHOLD = 25;
    /** Share of changed pixels above which the frame counts as motion. */
    static final float AREA_THRESHOLD = 0.01f;

    private int[] mPrevious = null;
    private int mPreviousWidth;
    private int mPreviousHeight;

    @Override
    public synchronized boolean detect(int[] luma, int width, int height) {
        if (luma == null || luma.length < width * height) {
            return false;
        }
        int[] previous = mPrevious;
        boolean sameSize = previous != null && mPreviousWidth == width && mPreviousHeight == height;
        mPrevious = luma.clone();
        mPreviousWidth = width;
        mPreviousHeight = height;
        if (!sameSize) {
            return false;
        }
        int pixels = width * height;
        int changed = 0;
        for (int i = 0; i < pixels; i++) {
            if (changed(luma[i], previous[i])) {
                changed++;
            }
        }
        return changed > pixels * AREA_THRESHOLD;
    }

    /** Whether a pixel changed between two frames. */
    boolean changed(int pixel, int previous) {
        return Math.abs((pixel & 0xff) - (previous & 0xff)) > PIXEL_THRESHOLD;
    }
}
