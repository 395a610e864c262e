package com.soldavan.player.rss;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The entries of one downloaded feed, in document order. The id is the id of the source the feed
 * was downloaded for, so a view can match the result to its source.
 */
public class Feed implements Iterable<Entry> {
    private String id;
    private final List<Entry> entries = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addEntry(Entry entry) {
        entries.add(entry);
    }

    public Entry get(int index) {
        return entries.get(index);
    }

    public int size() {
        return entries.size();
    }

    @Override
    public Iterator<Entry> iterator() {
        return entries.iterator();
    }
}
