package com.soldavan.player.rss;

/**
 * A media file attached to an entry: its address and MIME type.
 */
public class Enclosure {
    private String url;
    private String type;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
