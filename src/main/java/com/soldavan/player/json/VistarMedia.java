/*
 * Holds the Vistar Media API key and network id read from the configuration.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

public class VistarMedia {
    @SerializedName("apikey")
    public String apiKey;

    @SerializedName("networkid")
    public String networkId;
}
