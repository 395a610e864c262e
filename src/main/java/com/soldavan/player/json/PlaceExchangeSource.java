/*
 * Holds an ad unit id and whether video is allowed. The getters return the parsed values
 * unchanged, and allowVideo defaults to false.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

public class PlaceExchangeSource {

    @SerializedName("allowVideo")
    public boolean allowVideo;

    @SerializedName("adUnitId")
    public String adUnitId;

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean getAllowVideo() {
        return allowVideo;
    }
}
