package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Every field is Object, so Gson maps each value generically: strings to String, numbers to
 * Double, objects to maps, arrays to lists, null to null.
 */
public class Place {

    /**
     * Name and FullName are not typed as String. Callers must check the runtime type before
     * casting, or a differently shaped value causes ClassCastException.
     */
    @SerializedName("Name")
    @Expose
    private Object Name;
    @SerializedName("CountryCode")
    @Expose
    private Object CountryCode;
    /**
     * ID is Object, unlike Identifier's String ids, so a numeric place id arrives as a Double and
     * large values lose precision.
     */
    @SerializedName("ID")
    @Expose
    private Object ID;
    @SerializedName("Country")
    @Expose
    private Object Country;
    @SerializedName("PlaceType")
    @Expose
    private Object PlaceType;
    @SerializedName("Url")
    @Expose
    private Object Url;
    @SerializedName("FullName")
    @Expose
    private Object FullName;
    /**
     * This Attributes is Object, not the Attributes class, so its JSON content is kept rather than
     * dropped.
     */
    @SerializedName("Attributes")
    @Expose
    private Object Attributes;
    /**
     * BoundingBox, Geometry and PolyLines come back as nested maps and lists, with no coordinate
     * typing applied.
     */
    @SerializedName("BoundingBox")
    @Expose
    private Object BoundingBox;
    @SerializedName("Geometry")
    @Expose
    private Object Geometry;
    @SerializedName("PolyLines")
    @Expose
    private Object PolyLines;
    @SerializedName("ContainedWithin")
    @Expose
    private Object ContainedWithin;

    /**
     * @return
     * The Name
     */
    public Object getName() {
        // Getters return the stored value as is. Nothing here converts or copies it.
        return Name;
    }

    /**
     * @param Name
     * The Name
     */
    public void setName(Object Name) {
        this.Name = Name;
    }

    /**
     * @return
     * The CountryCode
     */
    public Object getCountryCode() {
        return CountryCode;
    }

    /**
     * @param CountryCode
     * The CountryCode
     */
    public void setCountryCode(Object CountryCode) {
        this.CountryCode = CountryCode;
    }

    /**
     * @return
     * The ID
     */
    public Object getID() {
        return ID;
    }

    /**
     * @param ID
     * The ID
     */
    public void setID(Object ID) {
        this.ID = ID;
    }

    /**
     * @return
     * The Country
     */
    public Object getCountry() {
        return Country;
    }

    /**
     * @param Country
     * The Country
     */
    public void setCountry(Object Country) {
        this.Country = Country;
    }

    /**
     * @return
     * The PlaceType
     */
    public Object getPlaceType() {
        return PlaceType;
    }

    /**
     * @param PlaceType
     * The PlaceType
     */
    public void setPlaceType(Object PlaceType) {
        this.PlaceType = PlaceType;
    }

    /**
     * @return
     * The Url
     */
    public Object getUrl() {
        return Url;
    }

    /**
     * @param Url
     * The Url
     */
    public void setUrl(Object Url) {
        this.Url = Url;
    }

    /**
     * @return
     * The FullName
     */
    public Object getFullName() {
        return FullName;
    }

    /**
     * @param FullName
     * The FullName
     */
    public void setFullName(Object FullName) {
        this.FullName = FullName;
    }

    /**
     * @return
     * The Attributes
     */
    public Object getAttributes() {
        return Attributes;
    }

    /**
     * @param Attributes
     * The Attributes
     */
    public void setAttributes(Object Attributes) {
        this.Attributes = Attributes;
    }

    /**
     * @return
     * The BoundingBox
     */
    public Object getBoundingBox() {
        return BoundingBox;
    }

    /**
     * @param BoundingBox
     * The BoundingBox
     */
    public void setBoundingBox(Object BoundingBox) {
        this.BoundingBox = BoundingBox;
    }

    /**
     * @return
     * The Geometry
     */
    public Object getGeometry() {
        return Geometry;
    }

    /**
     * @param Geometry
     * The Geometry
     */
    public void setGeometry(Object Geometry) {
        this.Geometry = Geometry;
    }

    /**
     * @return
     * The PolyLines
     */
    public Object getPolyLines() {
        return PolyLines;
    }

    /**
     * @param PolyLines
     * The PolyLines
     */
    public void setPolyLines(Object PolyLines) {
        this.PolyLines = PolyLines;
    }

    /**
     * @return
     * The ContainedWithin
     */
    public Object getContainedWithin() {
        return ContainedWithin;
    }

    /**
     * @param ContainedWithin
     * The ContainedWithin
     */
    public void setContainedWithin(Object ContainedWithin) {
        this.ContainedWithin = ContainedWithin;
    }

}
