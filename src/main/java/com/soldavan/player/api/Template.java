/*
 * Screen layout with an id, size, orientation, back color and script, holding RevelControl
 * modules; it can be started and stopped, and one stop overload takes a Runnable callback.
 */
package com.soldavan.player.api;

import java.util.Iterator;

public interface Template {
    int getId();

    String getName();

    String getDescription();

    String getScript();

    int getWidth();

    int getHeight();

    OrientationType getOrientation();

    String getBackColor();

    Iterator<? extends RevelControl> getModules();

    void stop();

    void stop(Runnable callback);

    void start();
}
