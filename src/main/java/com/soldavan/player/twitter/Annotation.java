package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Annotation {

    /**
     * Type and Elements are plain Object, so Gson fills them with whatever JSON shape arrives:
     * maps, lists, strings, numbers or null.
     */
    @SerializedName("Type")
    @Expose
    private Object Type;
    /**
     * Typed as the field-less Attributes class, so the JSON content is dropped. Only whether the
     * value was present or null survives.
     */
    @SerializedName("Attributes")
    @Expose
    private Attributes Attributes;
    @SerializedName("Elements")
    @Expose
    private Object Elements;

    /**
     * @return
     * The Type
     */
    public Object getType() {
        return Type;
    }

    /**
     * @param Type
     * The Type
     */
    public void setType(Object Type) {
        this.Type = Type;
    }

    /**
     * @return
     * The Attributes
     */
    public Attributes getAttributes() {
        return Attributes;
    }

    /**
     * @param Attributes
     * The Attributes
     */
    public void setAttributes(Attributes Attributes) {
        this.Attributes = Attributes;
    }

    /**
     * @return
     * The Elements
     */
    public Object getElements() {
        return Elements;
    }

    /**
     * @param Elements
     * The Elements
     */
    public void setElements(Object Elements) {
        this.Elements = Elements;
    }

}
