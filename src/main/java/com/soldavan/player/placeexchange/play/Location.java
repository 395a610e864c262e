/*
 * Gson-mapped wrapper holding an Integer under the key ts and a nested Location__1 object under a
 * second key named location, with getters, setters and chaining with... methods.
 */
package com.soldavan.player.placeexchange.play;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Location {

    @SerializedName("ts")
    @Expose
    private Integer ts;
    /**
     * The JSON therefore nests: the outer object's location key holds an object that Location__1
     * maps.
     */
    @SerializedName("location")
    @Expose
    private Location__1 location;

    /**
     * 
     * @return
     *     The ts
     */
    public Integer getTs() {
        return ts;
    }

    /**
     * 
     * @param ts
     *     The ts
     */
    public void setTs(Integer ts) {
        this.ts = ts;
    }

    public Location withTs(Integer ts) {
        this.ts = ts;
        return this;
    }

    /**
     * 
     * @return
     *     The location
     */
    public Location__1 getLocation() {
        return location;
    }

    /**
     * 
     * @param location
     *     The location
     */
    public void setLocation(Location__1 location) {
        this.location = location;
    }

    public Location withLocation(Location__1 location) {
        this.location = location;
        return this;
    }

}
