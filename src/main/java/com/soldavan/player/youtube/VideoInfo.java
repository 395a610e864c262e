package com.soldavan.player.youtube;

/**
 * One downloadable stream of a YouTube video.
 */
public class VideoInfo {
    public String id;
    public String title;
    public VideoType videoType;
    public String downloadUrl;
}
