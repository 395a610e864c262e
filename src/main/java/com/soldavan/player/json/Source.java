/*
 * Describes one playable item of a playlist: its type and value, an optional file or nested
 * template, date range, interval, flash variables and conditions. Its identity is a random UUID
 * string assigned in the constructor. Equals and hashCode use only that id, so two sources with
 * the same content stay distinct unless they share an id.
 */
package com.soldavan.player.json;

import android.net.Uri;

import com.google.gson.annotations.SerializedName;
import com.soldavan.player.MainActivity;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Source implements com.soldavan.player.api.Source {
    /**
     * A single shared formatter; Joda formatters are immutable and can be reused across threads.
     */
    private final static DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("MM/dd/yyyy");

    /**
     * Set to a random UUID by the constructor. If the parsed data has an id key, Gson overwrites
     * it after construction.
     */
    public String id;
    public String name;
    public String type;
    public String value;
    public int interval;

    @SerializedName("startdate")
    public String startDate;

    @SerializedName("enddate")
    public String endDate;

    public File file;
    public Template template;
    public String parentId;

    public Uri youTubeUri;
    public Date pubDate;
    public boolean isExpired = false;
    public Map<String, Object> meta = new HashMap<>();

    @SerializedName("fileid")
    public int fileId;

    @SerializedName("flashvars")
    public String flashVars;

    public List<Condition> conditions;

    public Source() {
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public java.io.File getMediaFile() {
        // Builds RevelRoot/Media/<value>; unlike File.getMediaFile, no id prefix is added, so
        // value must already name the stored file. A null value makes the path end in the text
        // "null".
        return new java.io.File(MainActivity.RevelRoot, java.io.File.separator + "Media" + java.io.File.separator + this.value);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return this.value;
    }

    @Override
    public com.soldavan.player.api.File getFile() {
        return this.file;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public Date getStartDate() {
        try {
            // parseLocalDate drops time and zone, and toDate gives local midnight of that day.
            // Only IllegalArgumentException, thrown for malformed text, is caught and mapped to
            // the epoch.
            return DATE_FORMAT.parseLocalDate(this.startDate).toDate();
        } catch (IllegalArgumentException e) {
            return new Date(0L);
        }
    }

    @Override
    public Date getEndDate() {
        try {
            // Unlike Schedule.getEndDate, no day is added, so the result is midnight at the start
            // of the end day itself.
            return DATE_FORMAT.parseLocalDate(this.endDate).toDate();
        } catch (IllegalArgumentException e) {
            return new Date(0L);
        }
    }

    @Override
    public int getInterval() {
        return interval;
    }

    @Override
    public String getFlashVars() {
        return flashVars;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Condition> getConditions() {
        return (conditions == null) ? Collections.<Condition>emptyList().iterator() : conditions.iterator();
    }

    @Override
    public int hashCode() {
        // Hashes only the id, matching equals. Changing id after a source is placed in a hash set
        // or map makes it unreachable there.
        return this.id.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test already rejects null, and a subclass instance with the same id
        // compares equal.
        if ((obj == null) || !(obj instanceof Source)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        return (((Source) obj).id.equals(this.id));
    }
}
