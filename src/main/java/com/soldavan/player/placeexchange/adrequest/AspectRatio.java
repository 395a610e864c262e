/*
 * Gson-mapped pair of boxed integers bound to the keys wratio and hratio, with getters, setters
 * and with... methods that return this for chaining.
 */
package com.soldavan.player.placeexchange.adrequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AspectRatio {

    @SerializedName("wratio")
    @Expose
    private Integer wratio;
    @SerializedName("hratio")
    @Expose
    private Integer hratio;

    /**
     * 
     * @return
     *     The wratio
     */
    public Integer getWratio() {
        // Stays null until set or read from JSON, and a null value is left out of Gson output by
        // default; hratio behaves the same way.
        return wratio;
    }

    /**
     * 
     * @param wratio
     *     The wratio
     */
    public void setWratio(Integer wratio) {
        this.wratio = wratio;
    }

    public AspectRatio withWratio(Integer wratio) {
        this.wratio = wratio;
        return this;
    }

    /**
     * 
     * @return
     *     The hratio
     */
    public Integer getHratio() {
        return hratio;
    }

    /**
     * 
     * @param hratio
     *     The hratio
     */
    public void setHratio(Integer hratio) {
        this.hratio = hratio;
    }

    public AspectRatio withHratio(Integer hratio) {
        this.hratio = hratio;
        return this;
    }

}
