package com.soldavan.player.api;

import java.util.EnumSet;

public enum DayOfWeekType {
    /**
     * Each day is a distinct power of two, so a set of days packs into one bitmask; all seven days
     * give 127.
     */
    SUNDAY(1),
    MONDAY(2),
    TUESDAY(4),
    WEDNESDAY(8),
    THURSDAY(16),
    FRIDAY(32),
    SATURDAY(64);

    private final long value;

    /**
     * Creates a new DayOfWeek instance.
     * 
     * @param value
     *            bitwise value for this type.
     */
    private DayOfWeekType(long value) {
	this.value = value;
    }

    /**
     * Gets the bitwise value for this type.
     * 
     * @return the bitwise value for this type.
     */
    public long getValue() {
	return value;
    }

    /**
     * Gets the enum set of days of the week for the specified bitwise value.
     * 
     * @param daysOfWeek
     *            bitwise encoded value representing the days.
     * 
     * @return the enum set of days of the week for the specified bitwise value.
     */
    public static EnumSet<DayOfWeekType> getDaysOfWeek(long daysOfWeek) {
	final EnumSet<DayOfWeekType> retVal = EnumSet
		.noneOf(DayOfWeekType.class);

	for (final DayOfWeekType d : DayOfWeekType.values()) {
	    // A day is included only if its bit is set, so other bits are ignored and 0 yields an
	    // empty set. Example: 65 (1 + 64) gives SUNDAY and SATURDAY.
	    if ((daysOfWeek & d.value) == d.value) {
		retVal.add(d);
	    }
	}

	return retVal;
    }
}
