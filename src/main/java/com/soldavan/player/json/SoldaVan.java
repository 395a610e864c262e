/*
 * Root content of the configuration document, reached through the top-level soldavan key. It holds
 * the version, time zone and offset, device, schedules, integrations, device settings, linked
 * beacons and Vistar Media settings.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SoldaVan {
    public String version;
    public String timezone;

    /**
     * Parsed as a double, so fractional offsets are kept.
     */
    @SerializedName("utcoffset")
    public double utcOffset;

    public String key;

    @SerializedName("lastupdate")
    public String lastUpdate;

    public Device device;

    @SerializedName("schedule")
    public List<Schedule> schedules;

    @SerializedName("integrations")
    public List<Integration> integrations;

    @SerializedName("deviceconfig")
    public DeviceConfig deviceConfig;

    @SerializedName("linkedbeacons")
    public List<LinkedBeacon> linkedBeacons;

    @SerializedName("vistarmedia")
    public VistarMedia vistarMedia;
}
