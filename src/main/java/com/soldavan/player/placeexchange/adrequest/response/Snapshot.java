package com.soldavan.player.placeexchange.adrequest.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One media file of a creative: iurl is read for images, curl for videos.
 */
public class Snapshot {

    @SerializedName("mime")
    @Expose
    private String mime;
    @SerializedName("iurl")
    @Expose
    private String iurl;
    @SerializedName("curl")
    @Expose
    private String curl;

    public String getMime() {
        return mime;
    }

    public String getIurl() {
        return iurl;
    }

    public String getCurl() {
        return curl;
    }

}
