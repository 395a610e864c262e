/*
 * Gson model of one requested asset, built in one chained expression because each with- setter
 * returns this. The JSON keys are the @SerializedName values. Fields left null are dropped under
 * Gson's default settings. mimes starts as an empty list and is written as [] unless it is
 * replaced.
 */
package com.soldavan.player.placeexchange.adrequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Asset {

    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("size")
    @Expose
    private Integer size;
    @SerializedName("capability")
    @Expose
    private Capability capability;
    @SerializedName("mimes")
    @Expose
    private List<String> mimes = new ArrayList<String>();

    public Asset withType(String type) {
        this.type = type;
        return this;
    }

    public Asset withSize(Integer size) {
        this.size = size;
        return this;
    }

    public Asset withCapability(Capability capability) {
        this.capability = capability;
        return this;
    }

    /**
     * The caller's list object itself is stored, so later changes to it appear in the request;
     * passing null removes the key.
     */
    public Asset withMimes(List<String> mimes) {
        this.mimes = mimes;
        return this;
    }

}
