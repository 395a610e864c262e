/*
 * Gson model for the player device record, mapping lower-case JSON keys onto named fields. Text
 * getters return fields as stored, and getTags splits the description into lines. The three
 * service dates are parsed from month/day/year text and fall back to the epoch, new Date(0), when
 * absent or malformed, so they never return null.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class Device implements com.soldavan.player.api.Device {
    public String name;
    public String description;
    @SerializedName("devicetype")
    public String deviceType;
    @SerializedName("devicecaps")
    public int deviceCaps;
    @SerializedName("accounttype")
    public String accountType;
    @SerializedName("opaqueid")
    public String opaqueId;
    /**
     * The JSON key "key" binds to registrationKey.
     */
    @SerializedName("key")
    public String registrationKey;
    @SerializedName("timezone")
    public String timeZone;
    @SerializedName("langcode")
    public String languageCode;
    @SerializedName("enteredservice")
    public String enteredService;
    @SerializedName("lastservice")
    public String lastService;
    @SerializedName("lastupdate")
    public String lastUpdate;
    public Location location;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String[] getTags() {
        // A null description gives an empty array; otherwise one tag per line, with trailing empty
        // lines dropped by split.
        if (null == description) {
            return new String[] {};
        }
        return description.split("\n");
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    @Override
    public int getDeviceCaps() {
        return deviceCaps;
    }

    @Override
    public String getRegistrationKey() {
        return registrationKey;
    }

    @Override
    public String getTimeZone() {
        return timeZone;
    }

    public String getLanguageCode() { return languageCode; }

    @Override
    public Date getEnteredService() {
        // A fresh formatter per call; a month/day/year value parses to midnight of that day in the
        // default time zone.
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
        try {
            return formatter.parseDateTime(enteredService).toDate();
        } catch (Exception ex) {
            // Falling back to the epoch rather than null means callers see a missing date as the
            // oldest possible value.
            return new Date(0);
        }
    }

    @Override
    public Date getLastService() {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
        try {
            return formatter.parseDateTime(lastService).toDate();
        } catch (Exception ex) {
            return new Date(0);
        }
    }

    @Override
    public Date getLastUpdate() {
        final DateTimeFormatter formatter = DateTimeFormat.forPattern("MM/dd/yyyy");
        try {
            return formatter.parseDateTime(lastUpdate).toDate();
        } catch (Exception ex) {
            // NOP
        }
        // Reached only when parsing fails, since a successful parse returns inside the try.
        return new Date(0);
    }


    @Override
    public String getAccountType() {
        return accountType;
    }

    @Override
    public Location getLocation() {
        return location;
    }
}
