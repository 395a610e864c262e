package com.soldavan.player.api;

/**
 * A viewer's gender. The order matters: the ordinal is stored, and equals the measured code
 * (0 unknown, 1 female, 2 male).
 */
public enum GenderType {
    UNKNOWN,
    FEMALE,
    MALE;

    public static GenderType fromInteger(int value) {
        switch (value) {
            case 1:
                return FEMALE;
            case 2:
                return MALE;
            default:
                return UNKNOWN;
        }
    }
}
