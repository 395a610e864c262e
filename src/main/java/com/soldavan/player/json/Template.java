/*
 * Describes a screen layout as parsed: its size, orientation code, background colour, script,
 * display mode and list of modules. It also satisfies the player's Template interface, whose
 * lifecycle methods do no work here.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import com.soldavan.player.api.OrientationType;
import com.soldavan.player.api.RevelControl;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Template implements com.soldavan.player.api.Template {
    public int id;

    @SerializedName("opaqueid")
    public String opaqueId;
    public String name;
    public String description;
    public int width;
    public int height;
    /**
     * Integer code that getOrientation converts to an OrientationType through
     * OrientationType.fromInteger on each call.
     */
    public int orientation;

    @SerializedName("backcolor")
    public String backColor;
    public String script;

    @SerializedName("displaymode")
    public int displayMode;

    /**
     * Parsed module regions; getModules does not expose them, so reading them needs this field.
     */
    @SerializedName("module")
    public List<Module> modules;

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getScript() {
        return script;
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
    public OrientationType getOrientation() {
        return OrientationType.fromInteger(orientation);
    }

    @Override
    public String getBackColor() {
        return backColor;
    }

    /**
     * The template as described: it holds no running controls (the screen's MainLayout does).
     */
    @Override
    public Iterator<? extends RevelControl> getModules() {
        return Collections.emptyIterator();
    }

    /**
     * Nothing runs in this object, so stop and start have no effect.
     */
    @Override
    public void stop() {
    }

    /**
     * Runs the callback at once on the calling thread because there is nothing to wait for; a null
     * callback is ignored.
     */
    @Override
    public void stop(Runnable callback) {
        if (callback != null) callback.run();
    }

    @Override
    public void start() {
    }
}
