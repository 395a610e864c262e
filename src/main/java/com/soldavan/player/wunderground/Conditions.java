package com.soldavan.player.wunderground;

import com.google.gson.annotations.SerializedName;

/**
 * A conditions answer, filled by Gson; only its "current_observation" object is read.
 */
public class Conditions {
    @SerializedName("current_observation")
    private CurrentObservation currentObservation;

    public CurrentObservation getCurrentObservation() {
        return currentObservation;
    }
}
