package com.soldavan.player.youtube;

/**
 * Container format of one YouTube stream, from the MIME type the video info gives for it.
 */
public enum VideoType {
    Mp4, WebM, Flv, ThreeGp, Unknown;

    public static VideoType fromMimeType(String mimeType) {
        if (mimeType == null) return Unknown;
        String type = mimeType.split(";", 2)[0].trim().toLowerCase();
        switch (type) {
            case "video/mp4":
                return Mp4;
            case "video/webm":
                return WebM;
            case "video/x-flv":
                return Flv;
            case "video/3gpp":
                return ThreeGp;
            default:
                return Unknown;
        }
    }
}
