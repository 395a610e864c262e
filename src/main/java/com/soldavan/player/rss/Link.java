package com.soldavan.player.rss;

/**
 * An Atom link or an RSS enclosure. Atom names the address href and RSS names it url: both name
 * the same address here, so a reader of either sees it.
 */
public class Link {
    private String type;
    private String rel;
    private String href;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRel(String rel) {
        this.rel = rel;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getUrl() {
        return href;
    }

    public void setUrl(String url) {
        this.href = url;
    }
}
