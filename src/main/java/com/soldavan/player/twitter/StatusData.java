package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A user timeline as the service answers it: {"Statuses":[...]}. The id is not part of the answer:
 * the task sets it to the id of the source the timeline was asked for.
 */
public class StatusData {
    private String id;
    @Expose
    @SerializedName("Statuses")
    private List<Status> statuses = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<Status> getStatuses() {
        return statuses;
    }
}
