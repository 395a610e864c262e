/*
 * Gson model of the ad slot; the keys come from @SerializedName, so width and height go out as w
 * and h. Each with- setter returns this, as in new Slot().withW(1920).withH(1080). Boxed fields
 * let a value stay unset as null, and Gson drops it by default rather than sending 0.
 */
package com.soldavan.player.placeexchange.adrequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Size of the ad area in pixels and the playing time it offers, in seconds.
 */
public class Slot {

    @SerializedName("h")
    @Expose
    private Integer h;
    @SerializedName("w")
    @Expose
    private Integer w;
    @SerializedName("min_duration")
    @Expose
    private Integer minDuration;
    @SerializedName("max_duration")
    @Expose
    private Integer maxDuration;

    public Slot withH(Integer h) {
        this.h = h;
        return this;
    }

    public Slot withW(Integer w) {
        this.w = w;
        return this;
    }

    public Slot withMinDuration(Integer minDuration) {
        this.minDuration = minDuration;
        return this;
    }

    public Slot withMaxDuration(Integer maxDuration) {
        this.maxDuration = maxDuration;
        return this;
    }

}
