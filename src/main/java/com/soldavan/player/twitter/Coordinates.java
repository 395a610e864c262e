package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Latitude and Longitude are boxed Doubles. A missing or null JSON value leaves them null rather
 * than 0, so callers must check before unboxing.
 */
public class Coordinates {

    /**
     * Type is Object, so its runtime class follows the JSON value.
     */
    @SerializedName("Type")
    @Expose
    private Object Type;
    @SerializedName("Latitude")
    @Expose
    private Double Latitude;
    @SerializedName("Longitude")
    @Expose
    private Double Longitude;

    /**
     * @return
     * The Type
     */
    public Object getType() {
        return Type;
    }

    /**
     * @param Type
     * The Type
     */
    public void setType(Object Type) {
        this.Type = Type;
    }

    /**
     * @return
     * The Latitude
     */
    public Double getLatitude() {
        return Latitude;
    }

    /**
     * @param Latitude
     * The Latitude
     */
    public void setLatitude(Double Latitude) {
        this.Latitude = Latitude;
    }

    /**
     * @return
     * The Longitude
     */
    public Double getLongitude() {
        return Longitude;
    }

    /**
     * @param Longitude
     * The Longitude
     */
    public void setLongitude(Double Longitude) {
        this.Longitude = Longitude;
    }

}
