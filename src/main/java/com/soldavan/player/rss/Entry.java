/*
 * Mutable holder that a feed parser fills through setters. Links are kept in the order addLink
 * receives them, and iteration returns them in that order. setMediaUrl and setMediaType share one
 * Enclosure, which whichever is called first creates. For example, setMediaType then setMediaUrl
 * yields a single enclosure carrying both values. contentType can be set but has no getter here.
 */
package com.soldavan.player.rss;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * One RSS item or Atom entry. Iterating it yields its links, RSS enclosures included (as links
 * with rel "enclosure"). The media url and type (media:content) form the entry's enclosure.
 */
public class Entry implements Iterable<Link> {
    private String id;
    private String title;
    private String content;
    private String contentType;
    private String summary;
    private Date pubDate;
    private Enclosure enclosure;
    /**
     * Final and never replaced. The iterator is the list's own, so calling addLink while iterating
     * makes the iterator throw ConcurrentModificationException.
     */
    private final List<Link> links = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Date getPubDate() {
        return pubDate;
    }

    public void setPubDate(Date pubDate) {
        this.pubDate = pubDate;
    }

    public Enclosure getEnclosure() {
        return enclosure;
    }

    /**
     * This replaces the whole object, so a url or type stored earlier through setMediaUrl or
     * setMediaType is lost. Later media setters then write into the object passed here.
     */
    public void setEnclosure(Enclosure enclosure) {
        this.enclosure = enclosure;
    }

    public void setMediaUrl(String url) {
        if (enclosure == null) enclosure = new Enclosure();
        enclosure.setUrl(url);
    }

    public void setMediaType(String type) {
        if (enclosure == null) enclosure = new Enclosure();
        enclosure.setType(type);
    }

    public void addLink(Link link) {
        links.add(link);
    }

    @Override
    public Iterator<Link> iterator() {
        return links.iterator();
    }
}
