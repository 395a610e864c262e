/*
 * Stand-in for the YouTube stream extractor's video details (at.huber.youtubeExtractor, not served
 * here): the video's id and title.
 */
package at.huber.youtubeExtractor;

public class VideoMeta {
    private final String videoId;
    private final String title;

    public VideoMeta(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getTitle() {
        return title;
    }
}
