/*
 * Describes one rectangular region of a template. It holds the region's position and size, its
 * sequence number, the playlist it plays and its options, and exposes them through the player's
 * Module interface.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Module implements com.soldavan.player.api.Module {
    public int id;
    public String name;
    public String type;
    /**
     * Left, top, width and height are returned exactly as parsed, with no scaling or bounds check
     * in this class.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    public int sequence;

    @SerializedName("opaqueid")
    public String opaqueId;
    /**
     * Nested playlist object; getPlaylist returns this concrete json type rather than the
     * interface.
     */
    public Playlist playlist;

    @SerializedName("option")
    public List<Option> options = new ArrayList<>();

    @Override
    public String getId() {
        // Returns the int id as a decimal string, so id 12 gives "12".
        return "" + id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public int getLeft() {
        return left;
    }

    @Override
    public int getTop() {
        return top;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public int getSequence() {
        return sequence;
    }

    @Override
    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        // Falls back to an empty iterator when the options list is null, so callers can iterate
        // without checking.
        return (options == null) ? Collections.<Option>emptyList().iterator() : options.iterator();
    }
}
