/*
 * Describes one schedule entry: its date range, daily time window, day set, the playlist or
 * template to show, conditions and commands. Dates and times arrive as strings. Each getter parses
 * them with a Joda-Time pattern on every call, and any failure returns the epoch instead of
 * throwing.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;
import com.soldavan.player.api.DayOfWeekType;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Schedule implements com.soldavan.player.api.Schedule {
    public String name;

    @SerializedName("opaqueid")
    public String opaqueId;
    public String description;

    @SerializedName("startdate")
    public String startDate;

    @SerializedName("enddate")
    public String endDate;

    @SerializedName("starttime")
    public String startTime;

    @SerializedName("endtime")
    public String endTime;
    /**
     * Numeric days value; getDays turns it into a set through DayOfWeekType.getDaysOfWeek.
     */
    public long days;
    public Playlist playlist;
    public Template template;
    public List<Condition> conditions;
    public List<ScheduledCommand> commands;

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public com.soldavan.player.api.Playlist getPlaylist() {
        return (this.playlist);
    }

    @Override
    public com.soldavan.player.api.Template getTemplate() {
        return (com.soldavan.player.api.Template) this.template;
    }

    @Override
    public Date getStartDate() {
        // Builds a new formatter on each call. The pattern reads month first, then day, then a
        // four-digit year, in the default time zone.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
        try {
            return formatter.parseDateTime(this.startDate).toDate();
        } catch (Exception e) {
            return new Date(0L);
        }
    }

    @Override
    public Date getEndDate() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
        try {
            // Adds one day, so an end date naming a day returns midnight at the start of the next
            // day. Any moment during the end day therefore falls before the returned value.
            return formatter.parseDateTime(this.endDate).plusDays(1).toDate();
        } catch (Exception e) {
            return new Date(0L);
        }
    }

    @Override
    public Date getStartTime() {
        // Only hours and minutes are parsed, and the other fields take Joda's defaults, so only
        // the clock part of the result carries meaning.
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
        try {
            return formatter.parseDateTime(this.startTime).toDate();
        } catch (Exception e) {
            // On failure this returns the epoch, which as a clock time is midnight UTC, not local
            // midnight.
            return new Date(0L);
        }
    }

    @Override
    public Date getEndTime() {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
        try {
            return formatter.parseDateTime(this.endTime).toDate();
        } catch (Exception e) {
            return new Date(0L);
        }
    }

    @Override
    public EnumSet<DayOfWeekType> getDays() {
        return DayOfWeekType.getDaysOfWeek(days);
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Condition> getConditions() {
        // A null conditions list yields an empty iterator, so callers can loop without a null
        // check.
        return (conditions == null) ? Collections.<Condition>emptyList().iterator() : conditions.iterator();
    }
}
