/*
 * Carries one named external integration: its service type plus a loosely typed property map kept
 * as parsed.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class Integration {
    @SerializedName("servicetype")
    public String serviceType;

    @SerializedName("name")
    public String name;

    @SerializedName("properties")
    public Map<String, Object> properties;
}
