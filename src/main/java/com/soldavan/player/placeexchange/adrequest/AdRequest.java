/*
 * Mutable Gson-mapped bean for an ad request JSON object: each field is bound to the key in its
 * @SerializedName, and nested objects such as Auction, Restrictions and AspectRatio are mapped by
 * their own classes. Each property has a getter, a void setter, and a with... variant that assigns
 * the same field and returns this, so a request can be built in one chained expression, e.g. new
 * AdRequest().withName(n).withAuction(a).withSlot(s).
 */
package com.soldavan.player.placeexchange.adrequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {

    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("auction")
    @Expose
    private Auction auction;
    @SerializedName("asset")
    @Expose
    private Asset asset;
    @SerializedName("slot")
    @Expose
    private Slot slot;
    @SerializedName("measurement")
    @Expose
    private Measurement measurement;
    @SerializedName("location")
    @Expose
    private Location location;
    @SerializedName("restrictions")
    @Expose
    private Restrictions restrictions;
    @SerializedName("deals")
    @Expose
    private List<Deal> deals = new ArrayList<Deal>();
    @SerializedName("ad_formats")
    @Expose
    private List<AdFormat> adFormats = new ArrayList<AdFormat>();
    @SerializedName("private_auction")
    @Expose
    private Integer privateAuction;
    @SerializedName("aspect_ratios")
    @Expose
    private List<AspectRatio> aspectRatios = new ArrayList<AspectRatio>();
    @SerializedName("ext")
    @Expose
    private Ext__1 ext;

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Same assignment as setName but returns this; nothing is copied, so the chain modifies this
     * instance in place.
     */
    public AdRequest withName(String name) {
        this.name = name;
        return this;
    }

    /**
     * 
     * @return
     *     The auction
     */
    public Auction getAuction() {
        return auction;
    }

    /**
     * 
     * @param auction
     *     The auction
     */
    public void setAuction(Auction auction) {
        this.auction = auction;
    }

    public AdRequest withAuction(Auction auction) {
        this.auction = auction;
        return this;
    }

    /**
     * 
     * @return
     *     The asset
     */
    public Asset getAsset() {
        return asset;
    }

    /**
     * 
     * @param asset
     *     The asset
     */
    public void setAsset(Asset asset) {
        this.asset = asset;
    }

    public AdRequest withAsset(Asset asset) {
        this.asset = asset;
        return this;
    }

    /**
     * 
     * @return
     *     The slot
     */
    public Slot getSlot() {
        return slot;
    }

    /**
     * 
     * @param slot
     *     The slot
     */
    public void setSlot(Slot slot) {
        this.slot = slot;
    }

    public AdRequest withSlot(Slot slot) {
        this.slot = slot;
        return this;
    }

    /**
     * 
     * @return
     *     The measurement
     */
    public Measurement getMeasurement() {
        return measurement;
    }

    /**
     * 
     * @param measurement
     *     The measurement
     */
    public void setMeasurement(Measurement measurement) {
        this.measurement = measurement;
    }

    public AdRequest withMeasurement(Measurement measurement) {
        this.measurement = measurement;
        return this;
    }

    /**
     * 
     * @return
     *     The location
     */
    public Location getLocation() {
        return location;
    }

    /**
     * 
     * @param location
     *     The location
     */
    public void setLocation(Location location) {
        this.location = location;
    }

    public AdRequest withLocation(Location location) {
        this.location = location;
        return this;
    }

    /**
     * 
     * @return
     *     The restrictions
     */
    public Restrictions getRestrictions() {
        return restrictions;
    }

    /**
     * 
     * @param restrictions
     *     The restrictions
     */
    public void setRestrictions(Restrictions restrictions) {
        this.restrictions = restrictions;
    }

    public AdRequest withRestrictions(Restrictions restrictions) {
        this.restrictions = restrictions;
        return this;
    }

    /**
     * 
     * @return
     *     The deals
     */
    public List<Deal> getDeals() {
        // Returns the stored list itself, so adding to it changes this request; getAdFormats and
        // getAspectRatios behave the same way.
        return deals;
    }

    /**
     * 
     * @param deals
     *     The deals
     */
    public void setDeals(List<Deal> deals) {
        // Stores the caller's list reference, so later changes the caller makes to that list show
        // up in this request.
        this.deals = deals;
    }

    public AdRequest withDeals(List<Deal> deals) {
        this.deals = deals;
        return this;
    }

    /**
     * 
     * @return
     *     The adFormats
     */
    public List<AdFormat> getAdFormats() {
        return adFormats;
    }

    /**
     * 
     * @param adFormats
     *     The ad_formats
     */
    public void setAdFormats(List<AdFormat> adFormats) {
        this.adFormats = adFormats;
    }

    public AdRequest withAdFormats(List<AdFormat> adFormats) {
        this.adFormats = adFormats;
        return this;
    }

    /**
     * 
     * @return
     *     The privateAuction
     */
    public Integer getPrivateAuction() {
        // May return null; unboxing it into an int then throws NullPointerException.
        return privateAuction;
    }

    /**
     * 
     * @param privateAuction
     *     The private_auction
     */
    public void setPrivateAuction(Integer privateAuction) {
        this.privateAuction = privateAuction;
    }

    public AdRequest withPrivateAuction(Integer privateAuction) {
        this.privateAuction = privateAuction;
        return this;
    }

    /**
     * 
     * @return
     *     The aspectRatios
     */
    public List<AspectRatio> getAspectRatios() {
        return aspectRatios;
    }

    /**
     * 
     * @param aspectRatios
     *     The aspect_ratios
     */
    public void setAspectRatios(List<AspectRatio> aspectRatios) {
        this.aspectRatios = aspectRatios;
    }

    public AdRequest withAspectRatios(List<AspectRatio> aspectRatios) {
        this.aspectRatios = aspectRatios;
        return this;
    }

    /**
     * 
     * @return
     *     The ext
     */
    public Ext__1 getExt() {
        return ext;
    }

    /**
     * 
     * @param ext
     *     The ext
     */
    public void setExt(Ext__1 ext) {
        this.ext = ext;
    }

    public AdRequest withExt(Ext__1 ext) {
        this.ext = ext;
        return this;
    }

}
