package com.soldavan.motion.detection;

/**
 * Told when two successive camera frames differ enough to count as motion.
 */
public interface MotionListener {
    void onMotion();
}
