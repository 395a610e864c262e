package com.soldavan.player.videoview;

import android.net.Uri;

/**
 * A player that can wrap what it plays with the ads of a VAST tag; null stops the wrapping.
 */
public interface AdCapableImpl {
    void setVastTag(Uri uri);
}
