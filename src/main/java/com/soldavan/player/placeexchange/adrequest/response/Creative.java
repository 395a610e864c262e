/*
 * Gson model read from the ad reply; it has only getters, so its values come from deserialization
 * alone. The class has an implicit no-argument constructor that Gson can use. When the reply has
 * no snapshots key, the initializer's empty list remains and callers can iterate it directly.
 */
package com.soldavan.player.placeexchange.adrequest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * type is "video" for a video creative; snapshots hold its media files.
 */
public class Creative {

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("snapshots")
    @Expose
    private List<Snapshot> snapshots = new ArrayList<Snapshot>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public List<Snapshot> getSnapshots() {
        return snapshots;
    }

}
