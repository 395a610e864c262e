/*
 * Holds lat, lng, bearing and distance values that Gson reads from a Response's "relativeTo"
 * object by field name; the accessors only read or assign.
 */
package com.soldavan.player.aeris;

import com.google.gson.annotations.SerializedName;

public class RelativeTo {
    private float lat;
    /**
     * The JSON key is "long", a Java keyword, so the field is named lng and mapped with this
     * annotation.
     */
    @SerializedName("long")
    private float lng;
    private float bearing;
    private String bearingENG;
    private float distanceKM;
    private float distanceMI;

    public float getLat() {
        return lat;
    }

    public float getLng() {
        return lng;
    }

    public float getBearing() {
        return bearing;
    }

    public String getBearingENG() {
        return bearingENG;
    }

    public float getDistanceKM() {
        return distanceKM;
    }

    public float getDistanceMI() {
        return distanceMI;
    }

    public void setLat(float lat) {
        this.lat = lat;
    }

    /**
     * setLong writes lng; its name follows the JSON key, not the field.
     */
    public void setLong(float lng) {
        this.lng = lng;
    }

    public void setBearing(float bearing) {
        this.bearing = bearing;
    }

    public void setBearingENG(String bearingENG) {
        this.bearingENG = bearingENG;
    }

    public void setDistanceKM(float distanceKM) {
        this.distanceKM = distanceKM;
    }

    public void setDistanceMI(float distanceMI) {
        this.distanceMI = distanceMI;
    }
}
