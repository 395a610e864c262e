package com.soldavan.player.placeexchange.play;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One play of an ad: how long it showed (seconds), the context string the ad request returned,
 * and when it started (epoch seconds).
 */
public class Play {

    @SerializedName("duration")
    @Expose
    private Integer duration;
    @SerializedName("context")
    @Expose
    private String context;
    @SerializedName("start")
    @Expose
    private Long start;

    public Play withDuration(Integer duration) {
        this.duration = duration;
        return this;
    }

    public Play withContext(String context) {
        this.context = context;
        return this;
    }

    public Play withStart(Long start) {
        this.start = start;
        return this;
    }

}
