/*
 * Describes a beacon linked to the device. It combines contact details and identifiers from the
 * configuration with sighting data: last-seen time, signal strength and distance.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class LinkedBeacon {
    @SerializedName("name")
    public String name;

    @SerializedName("description")
    public String description;

    @SerializedName("namespace")
    public String namespace;

    @SerializedName("instanceid")
    public String instanceId;

    @SerializedName("website")
    public String website;

    @SerializedName("email")
    public String email;

    @SerializedName("phone")
    public String phone;

    /**
     * Read from the JSON key named plainly "key".
     */
    @SerializedName("key")
    public String registrationKey;

    /**
     * Kept as a long; this class applies no unit or range to it.
     */
    @SerializedName("dwell")
    public long dwell;

    @SerializedName("uuid")
    public String uuid;

    @SerializedName("major")
    public String major;

    @SerializedName("minor")
    public String minor;

    /**
     * Parsed by Gson's own Date handling, so the text must match a format the Gson instance
     * accepts.
     */
    @SerializedName("lastseen")
    public Date lastSeen;

    @SerializedName("rssi")
    public int rssi;

    @SerializedName("distance")
    public double distance;
}
