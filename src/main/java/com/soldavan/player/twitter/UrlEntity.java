package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson binding for a URL entry with PascalCase keys. Url, DisplayUrl and ExpandedUrl are held as
 * separate strings, and nothing here derives one from another.
 */
public class UrlEntity {

    @Expose
    @SerializedName("Url")
    private String Url;
    @Expose
    @SerializedName("DisplayUrl")
    private String DisplayUrl;
    @Expose
    @SerializedName("ExpandedUrl")
    private String ExpandedUrl;
    /**
     * Start and End are boxed and stay null when absent. Nothing here checks that Start is at most
     * End or that either is non-negative, so callers using them as bounds must check first.
     */
    @Expose
    @SerializedName("Start")
    private Integer Start;
    @Expose
    @SerializedName("End")
    private Integer End;

    /**
     * 
     * @return
     *     The Url
     */
    public String getUrl() {
        return Url;
    }

    /**
     * 
     * @param Url
     *     The Url
     */
    public void setUrl(String Url) {
        this.Url = Url;
    }

    /**
     * 
     * @return
     *     The DisplayUrl
     */
    public String getDisplayUrl() {
        return DisplayUrl;
    }

    /**
     * 
     * @param DisplayUrl
     *     The DisplayUrl
     */
    public void setDisplayUrl(String DisplayUrl) {
        this.DisplayUrl = DisplayUrl;
    }

    /**
     * 
     * @return
     *     The ExpandedUrl
     */
    public String getExpandedUrl() {
        return ExpandedUrl;
    }

    /**
     * 
     * @param ExpandedUrl
     *     The ExpandedUrl
     */
    public void setExpandedUrl(String ExpandedUrl) {
        this.ExpandedUrl = ExpandedUrl;
    }

    /**
     * 
     * @return
     *     The Start
     */
    public Integer getStart() {
        return Start;
    }

    /**
     * 
     * @param Start
     *     The Start
     */
    public void setStart(Integer Start) {
        this.Start = Start;
    }

    /**
     * 
     * @return
     *     The End
     */
    public Integer getEnd() {
        return End;
    }

    /**
     * 
     * @param End
     *     The End
     */
    public void setEnd(Integer End) {
        this.End = End;
    }

}
