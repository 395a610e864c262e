package com.soldavan.player.placeexchange.adrequest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The ad that cleared the auction. context is sent back with every play of it; sourceId is not
 * part of the reply but set by the task to name the playlist source that asked.
 */
public class AdRequestResponse {

    @SerializedName("context")
    @Expose
    private String context;
    @SerializedName("creative")
    @Expose
    private Creative creative;

    private transient String sourceId;

    public String getContext() {
        return context;
    }

    public Creative getCreative() {
        return creative;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

}
