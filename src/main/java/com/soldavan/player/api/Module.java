/*
 * Layout record for one region of a template: type text, id and name, position, size and sequence,
 * plus the playlist and options that fill it; RevelControl.initialize takes one.
 */
package com.soldavan.player.api;

import java.util.Iterator;

public interface Module {
    String getType();

    String getId();

    String getName();

    int getLeft();

    int getTop();

    int getWidth();

    int getHeight();

    int getSequence();

    Playlist getPlaylist();

    Iterator<? extends Option> getOptions();
}
