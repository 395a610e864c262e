package com.soldavan.player.aeris;

import com.google.gson.annotations.SerializedName;

/**
 * Filled by Gson from the "loc" key: the station's coordinates.
 */
public class Loc {
    private float lat;
    /**
     * "long" is a Java keyword, so the field is named lng and mapped to that key here.
     */
    @SerializedName("long")
    private float lng;
}
