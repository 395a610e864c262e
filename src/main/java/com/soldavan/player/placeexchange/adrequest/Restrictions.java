/*
 * Gson-mapped set of eight lists under the keys battr, bcat, badomain, bbundle, bbuyer, bseat,
 * bcid and bcrid; battr holds integers and the other seven hold strings. Every list starts empty,
 * so a new instance serializes each key as [] and JSON that lacks a key leaves that list empty
 * instead of null. Each list has a getter that returns the stored list, a setter that stores the
 * given reference, and a with... variant that returns this for chaining.
 */
package com.soldavan.player.placeexchange.adrequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Restrictions {

    /**
     * Elements read from a JSON array must be whole numbers; a fractional element makes Gson throw
     * rather than round.
     */
    @SerializedName("battr")
    @Expose
    private List<Integer> battr = new ArrayList<Integer>();
    /**
     * String lists keep element order and duplicates exactly as read from JSON; nothing in this
     * class filters or validates entries.
     */
    @SerializedName("bcat")
    @Expose
    private List<String> bcat = new ArrayList<String>();
    @SerializedName("badomain")
    @Expose
    private List<String> badomain = new ArrayList<String>();
    @SerializedName("bbundle")
    @Expose
    private List<String> bbundle = new ArrayList<String>();
    @SerializedName("bbuyer")
    @Expose
    private List<String> bbuyer = new ArrayList<String>();
    @SerializedName("bseat")
    @Expose
    private List<String> bseat = new ArrayList<String>();
    @SerializedName("bcid")
    @Expose
    private List<String> bcid = new ArrayList<String>();
    @SerializedName("bcrid")
    @Expose
    private List<String> bcrid = new ArrayList<String>();

    /**
     * 
     * @return
     *     The battr
     */
    public List<Integer> getBattr() {
        // Returns the live list, so callers can add entries directly, e.g. after getBcat().add(x)
        // the next serialization writes x under bcat.
        return battr;
    }

    /**
     * 
     * @param battr
     *     The battr
     */
    public void setBattr(List<Integer> battr) {
        // Replaces the list wholesale; passing null makes Gson omit the key on output instead of
        // writing [].
        this.battr = battr;
    }

    /**
     * Chaining form of setBattr, e.g. new Restrictions().withBattr(a).withBcat(b) sets two lists
     * in one expression.
     */
    public Restrictions withBattr(List<Integer> battr) {
        this.battr = battr;
        return this;
    }

    /**
     * 
     * @return
     *     The bcat
     */
    public List<String> getBcat() {
        return bcat;
    }

    /**
     * 
     * @param bcat
     *     The bcat
     */
    public void setBcat(List<String> bcat) {
        this.bcat = bcat;
    }

    public Restrictions withBcat(List<String> bcat) {
        this.bcat = bcat;
        return this;
    }

    /**
     * 
     * @return
     *     The badomain
     */
    public List<String> getBadomain() {
        return badomain;
    }

    /**
     * 
     * @param badomain
     *     The badomain
     */
    public void setBadomain(List<String> badomain) {
        this.badomain = badomain;
    }

    public Restrictions withBadomain(List<String> badomain) {
        this.badomain = badomain;
        return this;
    }

    /**
     * 
     * @return
     *     The bbundle
     */
    public List<String> getBbundle() {
        return bbundle;
    }

    /**
     * 
     * @param bbundle
     *     The bbundle
     */
    public void setBbundle(List<String> bbundle) {
        this.bbundle = bbundle;
    }

    public Restrictions withBbundle(List<String> bbundle) {
        this.bbundle = bbundle;
        return this;
    }

    /**
     * 
     * @return
     *     The bbuyer
     */
    public List<String> getBbuyer() {
        return bbuyer;
    }

    /**
     * 
     * @param bbuyer
     *     The bbuyer
     */
    public void setBbuyer(List<String> bbuyer) {
        this.bbuyer = bbuyer;
    }

    public Restrictions withBbuyer(List<String> bbuyer) {
        this.bbuyer = bbuyer;
        return this;
    }

    /**
     * 
     * @return
     *     The bseat
     */
    public List<String> getBseat() {
        return bseat;
    }

    /**
     * 
     * @param bseat
     *     The bseat
     */
    public void setBseat(List<String> bseat) {
        this.bseat = bseat;
    }

    public Restrictions withBseat(List<String> bseat) {
        this.bseat = bseat;
        return this;
    }

    /**
     * 
     * @return
     *     The bcid
     */
    public List<String> getBcid() {
        return bcid;
    }

    /**
     * 
     * @param bcid
     *     The bcid
     */
    public void setBcid(List<String> bcid) {
        this.bcid = bcid;
    }

    public Restrictions withBcid(List<String> bcid) {
        this.bcid = bcid;
        return this;
    }

    /**
     * 
     * @return
     *     The bcrid
     */
    public List<String> getBcrid() {
        return bcrid;
    }

    /**
     * 
     * @param bcrid
     *     The bcrid
     */
    public void setBcrid(List<String> bcrid) {
        this.bcrid = bcrid;
    }

    /**
     * Like the other with... methods, it stores the given reference without copying and returns
     * this same instance.
     */
    public Restrictions withBcrid(List<String> bcrid) {
        this.bcrid = bcrid;
        return this;
    }

}
