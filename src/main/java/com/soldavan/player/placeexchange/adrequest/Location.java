/*
 * Gson model of the device position, built by chaining the with- setters, each of which returns
 * this. Boxed types let any value stay unset as null. Gson's default settings then leave that key
 * out of the JSON rather than writing 0.
 */
package com.soldavan.player.placeexchange.adrequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The device position sent with an ad request; horizontal_accuracy is in metres.
 */
public class Location {

    @SerializedName("lat")
    @Expose
    private Double lat;
    @SerializedName("lon")
    @Expose
    private Double lon;
    @SerializedName("horizontal_accuracy")
    @Expose
    private Integer horizontalAccuracy;

    public Location withLat(Double lat) {
        this.lat = lat;
        return this;
    }

    public Location withLon(Double lon) {
        this.lon = lon;
        return this;
    }

    public Location withHorizontalAccuracy(Integer horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
        return this;
    }

}
