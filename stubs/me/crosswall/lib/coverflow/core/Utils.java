/*
 * Stand-in for the cover-flow library's helper (me.crosswall.lib.coverflow, not served here):
 * bounds a value to a range.
 */
package me.crosswall.lib.coverflow.core;

public class Utils {
    public static float getFloat(float value, float minValue, float maxValue) {
        return Math.max(minValue, Math.min(maxValue, value));
    }
}
