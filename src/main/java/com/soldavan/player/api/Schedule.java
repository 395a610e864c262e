/*
 * When a template or playlist plays: a day set, start and end dates and times, and conditions,
 * with days decoded into an EnumSet as DayOfWeekType.getDaysOfWeek produces.
 */
package com.soldavan.player.api;

import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;

public interface Schedule {
    String getName();

    EnumSet<DayOfWeekType> getDays();

    Playlist getPlaylist();

    Template getTemplate();

    Date getStartDate();

    Date getEndDate();

    Date getStartTime();

    Date getEndTime();

    Iterator<? extends Condition> getConditions();
}
