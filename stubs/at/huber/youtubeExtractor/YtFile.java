/*
 * Stand-in for the YouTube stream extractor's stream entry (at.huber.youtubeExtractor, not served
 * here): one stream's download URL.
 */
package at.huber.youtubeExtractor;

public class YtFile {
    private final String url;

    public YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
