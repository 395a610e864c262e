/*
 * Named, typed list of sources walked by iterator, with size giving the count without iterating.
 */
package com.soldavan.player.api;

import java.util.Iterator;

public interface Playlist {
    String getName();

    String getDescription();

    PlaylistType getType();

    Iterator<? extends Source> getSources();

    int size();
}
