/*
 * Checked exception that PlaylistListener.onSourceStarted may throw when the source should be
 * skipped; the four constructors pass their message and cause straight to Exception.
 */
package com.soldavan.player.api;

public class SkipSourceException extends Exception {

    public SkipSourceException() {
    }

    public SkipSourceException(String detailMessage) {
	super(detailMessage);
    }

    public SkipSourceException(String detailMessage, Throwable throwable) {
	super(detailMessage, throwable);
    }

    public SkipSourceException(Throwable throwable) {
	super(throwable);
    }
}
