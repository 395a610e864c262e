package com.soldavan.motion.detection;

/**
 * Detection settings shared by the motion service.
 */
public final class Preferences {

    /** Compare frames by their colour channels instead of by luma. */
    public static boolean USE_RGB = false;

    private Preferences() {
    }
}
