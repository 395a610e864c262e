package com.soldavan.motion.detection;

/**
 * Compares each frame with the one given before it.
 */
public interface IMotionDetection {
    /**
     * @param img one value per pixel, row by row (luma 0-255, or packed ARGB)
     * @return true when this frame differs from the previous one by more than the thresholds; the
     *         first frame, and a frame of another size, only become the reference and return false
     */
    boolean detect(int[] img, int width, int height);
}
