/*
 * Describes an embeddable gadget with an id, a name, a URL and a list of options, exposed through
 * the player's Gadget interface.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Gadget implements com.soldavan.player.api.Gadget {
    public int id;
    public String name;
    public String url;

    @SerializedName("option")
    public List<Option> options = new ArrayList<>();

    @Override
    public String getId() {
        // Returns the numeric id as its decimal string, so 7 becomes "7".
        return "" + id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        // A null list yields an empty iterator, so callers can loop without a null check.
        return (options == null) ? Collections.<Option>emptyList().iterator() : options.iterator();
    }
}
