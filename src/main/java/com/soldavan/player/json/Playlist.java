/*
 * Describes a named playlist and its ordered list of sources. The stored type string is converted
 * to a PlaylistType on each read.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;
import com.soldavan.player.api.PlaylistType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Playlist implements com.soldavan.player.api.Playlist {
    public int id;
    public String type;
    public String name;

    @SerializedName("opaqueid")
    public String opaqueId;
    public String description;
    public int interval;

    @SerializedName("source")
    public List<Source> sources = new ArrayList<>();

    @Override
    public String getName() {
        return name;
    }

    @Override
    public com.soldavan.player.api.PlaylistType getType() {
        // Converted on every call, so a change to the type field takes effect on the next read.
        return PlaylistType.fromString(type);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Source> getSources() {
        // Expects sources to be non-null. It starts as an empty list and stays non-null unless it
        // is replaced.
        return sources.iterator();
    }

    @Override
    public int size() {
        // Counts the entries in the list, so it always agrees with what getSources iterates.
        return sources.size();
    }
}
