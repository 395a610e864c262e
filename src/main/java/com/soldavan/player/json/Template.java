package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Template data; the repeated "module" key fills the modules list.
 */
public class Template {
    public int id;

    @SerializedName("opaqueid")
    public String opaqueId;
    public String name;
    public String description;
    public int width;
    public int height;
    public int orientation;

    @SerializedName("backcolor")
    public String backColor;
    public String script;

    @SerializedName("displaymode")
    public int displayMode;

    /**
     * No initializer, so this is null when the key is absent.
     */
    @SerializedName("module")
    public List<Module> modules;
}
