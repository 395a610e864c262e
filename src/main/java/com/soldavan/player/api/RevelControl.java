/*
 * Live control on a template, exposing the same layout, options and playlist as a Module plus a
 * z-index and an auto-start flag. Lifecycle methods initialize, start, stop and dispose sit beside
 * isStarted, and only left and top have setters.
 */
package com.soldavan.player.api;

import java.util.Iterator;

public interface RevelControl {
    ModuleType getType();

    String getName();

    int getZIndex();

    int getLeft();

    int getTop();

    int getWidth();

    int getHeight();

    Iterator<? extends Option> getOptions();

    Playlist getPlaylist();

    void start();

    void stop();

    boolean isStarted();

    boolean isAutoStart();

    void setAutoStart(boolean autoStart);

    void dispose();

    void initialize(Module config);

    void setLeft(int left);

    void setTop(int top);
}
