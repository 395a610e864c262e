/*
 * Gson-mapped pair of Boolean flags under the keys banner and video, with getters, setters and
 * chainable with... methods.
 */
package com.soldavan.player.placeexchange.adrequest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Capability {

    @SerializedName("banner")
    @Expose
    private Boolean banner;
    @SerializedName("video")
    @Expose
    private Boolean video;

    /**
     * 
     * @return
     *     The banner
     */
    public Boolean getBanner() {
        // Boxed Boolean, so null (key absent or never set) is distinct from false; code that
        // writes if (getBanner()) throws NullPointerException on null.
        return banner;
    }

    /**
     * 
     * @param banner
     *     The banner
     */
    public void setBanner(Boolean banner) {
        this.banner = banner;
    }

    public Capability withBanner(Boolean banner) {
        this.banner = banner;
        return this;
    }

    /**
     * 
     * @return
     *     The video
     */
    public Boolean getVideo() {
        return video;
    }

    /**
     * 
     * @param video
     *     The video
     */
    public void setVideo(Boolean video) {
        this.video = video;
    }

    public Capability withVideo(Boolean video) {
        this.video = video;
        return this;
    }

}
