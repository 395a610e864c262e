package com.soldavan.player.api;

/**
 * A template's screen orientation, in the order of the template's orientation number.
 */
public enum OrientationType {
    LANDSCAPE,
    PORTRAIT,
    LANDSCAPE_FLIPPED,
    PORTRAIT_FLIPPED;

    public static OrientationType fromInteger(int value) {
        OrientationType[] values = values();
        return value >= 0 && value < values.length ? values[value] : LANDSCAPE;
    }
}
