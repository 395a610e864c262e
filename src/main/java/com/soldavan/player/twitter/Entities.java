/*
 * Gson-mapped holder of five entity lists, read from the keys UserMentionEntities, UrlEntities,
 * HashTagEntities, MediaEntities and SymbolEntities. Only UrlEntities has a typed element,
 * UrlEntity. The other four are List<Object>, so Gson fills them with its own generic values such
 * as maps, lists, strings and doubles, whatever the JSON holds.
 */
package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Entities {

    /**
     * Each list starts empty, so a key missing from the JSON leaves an empty list rather than
     * null, while a key given as JSON null sets the field to null.
     */
    @SerializedName("UserMentionEntities")
    @Expose
    private List<Object> UserMentionEntities = new ArrayList<Object>();
    @SerializedName("UrlEntities")
    @Expose
    private List<UrlEntity> UrlEntities = new ArrayList<UrlEntity>();
    @SerializedName("HashTagEntities")
    @Expose
    private List<Object> HashTagEntities = new ArrayList<Object>();
    @SerializedName("MediaEntities")
    @Expose
    private List<Object> MediaEntities = new ArrayList<Object>();
    @SerializedName("SymbolEntities")
    @Expose
    private List<Object> SymbolEntities = new ArrayList<Object>();

    /**
     * @return
     * The UserMentionEntities
     */
    public List<Object> getUserMentionEntities() {
        // Returns the stored list itself, so a caller's changes alter this object.
        return UserMentionEntities;
    }

    /**
     * @param UserMentionEntities
     * The UserMentionEntities
     */
    public void setUserMentionEntities(List<Object> UserMentionEntities) {
        // Keeps the reference given, null included, with no copy.
        this.UserMentionEntities = UserMentionEntities;
    }

    /**
     * @return
     * The UrlEntities
     */
    public List<UrlEntity> getUrlEntities() {
        return UrlEntities;
    }

    /**
     * @param UrlEntities
     * The UrlEntities
     */
    public void setUrlEntities(List<UrlEntity> UrlEntities) {
        this.UrlEntities = UrlEntities;
    }

    /**
     * @return
     * The HashTagEntities
     */
    public List<Object> getHashTagEntities() {
        return HashTagEntities;
    }

    /**
     * @param HashTagEntities
     * The HashTagEntities
     */
    public void setHashTagEntities(List<Object> HashTagEntities) {
        this.HashTagEntities = HashTagEntities;
    }

    /**
     * @return
     * The MediaEntities
     */
    public List<Object> getMediaEntities() {
        return MediaEntities;
    }

    /**
     * @param MediaEntities
     * The MediaEntities
     */
    public void setMediaEntities(List<Object> MediaEntities) {
        this.MediaEntities = MediaEntities;
    }

    /**
     * @return
     * The SymbolEntities
     */
    public List<Object> getSymbolEntities() {
        return SymbolEntities;
    }

    /**
     * @param SymbolEntities
     * The SymbolEntities
     */
    public void setSymbolEntities(List<Object> SymbolEntities) {
        this.SymbolEntities = SymbolEntities;
    }

}
