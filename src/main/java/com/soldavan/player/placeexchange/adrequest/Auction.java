/*
 * Gson-mapped holder for three values under the keys at, cur and bidfloor, each exposed through a
 * getter, a setter and a with... method that returns this for chaining.
 */
package com.soldavan.player.placeexchange.adrequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Auction {

    /**
     * Boxed Integer: a JSON value with a fraction such as 2.5 makes Gson throw a
     * JsonSyntaxException rather than truncate it.
     */
    @SerializedName("at")
    @Expose
    private Integer at;
    @SerializedName("cur")
    @Expose
    private String cur;
    /**
     * Double accepts JSON numbers with or without a fraction, e.g. 1 and 1.5 both read into it; it
     * stays null when the key is absent.
     */
    @SerializedName("bidfloor")
    @Expose
    private Double bidfloor;

    /**
     * 
     * @return
     *     The at
     */
    public Integer getAt() {
        return at;
    }

    /**
     * 
     * @param at
     *     The at
     */
    public void setAt(Integer at) {
        this.at = at;
    }

    public Auction withAt(Integer at) {
        this.at = at;
        return this;
    }

    /**
     * 
     * @return
     *     The cur
     */
    public String getCur() {
        return cur;
    }

    /**
     * 
     * @param cur
     *     The cur
     */
    public void setCur(String cur) {
        this.cur = cur;
    }

    public Auction withCur(String cur) {
        this.cur = cur;
        return this;
    }

    /**
     * 
     * @return
     *     The bidfloor
     */
    public Double getBidfloor() {
        return bidfloor;
    }

    /**
     * 
     * @param bidfloor
     *     The bidfloor
     */
    public void setBidfloor(Double bidfloor) {
        this.bidfloor = bidfloor;
    }

    public Auction withBidfloor(Double bidfloor) {
        this.bidfloor = bidfloor;
        return this;
    }

}
