/*
 * Top-level record for one observation reply, filled by Gson and passed by QueryObservationsTask
 * to its listener. Plain keys map to private fields of the same name. The nested objects use
 * @SerializedName to map lowercase keys such as "ob" onto capitalised, package-private fields.
 * Getters and setters under the lowercase names read and assign those fields with no checks.
 */
package com.soldavan.player.aeris;

import com.google.gson.annotations.SerializedName;

public class Response {
    private String id;
    /**
     * Nested objects stay null when the reply lacks their key, so callers must null-check getOb()
     * and the other nested getters before reading into them.
     */
    @SerializedName("loc")
    Loc LocObject;

    @SerializedName("place")
    Place PlaceObject;

    @SerializedName("profile")
    Profile ProfileObject;

    /**
     * Separate from Ob's own timestamp and dateTimeISO; nothing here keeps the two in step.
     */
    private float obTimestamp;
    private String obDateTime;

    @SerializedName("ob")
    Ob ObObject;

    private String raw;

    @SerializedName("relativeTo")
    RelativeTo RelativeToObject;

    public String getId() {
        return id;
    }

    public Loc getLoc() {
        return LocObject;
    }

    public Place getPlace() {
        return PlaceObject;
    }

    public Profile getProfile() {
        return ProfileObject;
    }

    public float getObTimestamp() {
        return obTimestamp;
    }

    public String getObDateTime() {
        return obDateTime;
    }

    public Ob getOb() {
        return ObObject;
    }

    public String getRaw() {
        return raw;
    }

    public RelativeTo getRelativeTo() {
        return RelativeToObject;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLoc(Loc loc) {
        this.LocObject = loc;
    }

    public void setPlace(Place place) {
        this.PlaceObject = place;
    }

    public void setProfile(Profile profile) {
        this.ProfileObject = profile;
    }

    public void setObTimestamp(float obTimestamp) {
        this.obTimestamp = obTimestamp;
    }

    public void setObDateTime(String obDateTime) {
        this.obDateTime = obDateTime;
    }

    public void setOb(Ob ob) {
        this.ObObject = ob;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public void setRelativeTo(RelativeTo relativeTo) {
        this.RelativeToObject = relativeTo;
    }
}
