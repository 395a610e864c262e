package com.soldavan.player.api;

/**
 * Listener for playlist events.
 */
public interface PlaylistListener {
    /**
     * Called when a source has started playing.
     * 
     * @param source
     *            the source that has started playing.
     * 
     * @throws SkipSourceException
     *             if the source should be skipped.
     */
    void onSourceStarted(Source source) throws SkipSourceException;

    /**
     * Called when a source has completed playing.
     * 
     * @param source
     *            the source that has completed playing.
     */
    void onSourceCompleted(Source source);
}
