/*
 * Describes per-source Vistar settings. Every field is boxed and nullable, so a missing key stays
 * null, and callers must tell an absent value apart from zero or false.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import javax.annotation.Nullable;

public class VistarSource {
    @SerializedName("venueId")
    @Nullable
    public String venueId;

    @SerializedName("minDuration")
    @Nullable
    public Integer minDuration;

    @SerializedName("maxDuration")
    @Nullable
    public Integer maxDuration;

    @SerializedName("staticDuration")
    @Nullable
    public Integer staticDuration;

    @SerializedName("allowAudio")
    @Nullable
    public Boolean allowAudio;
}
