/*
 * Holds a latitude and longitude pair read from the short keys lat and lng.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

public class LatLng {
    @SerializedName("lat")
    public double latitude;

    @SerializedName("lng")
    public double longitude;
}
