/*
 * Callback interface whose onPlayed method receives a json Source object.
 */
package com.soldavan.player;

import com.soldavan.player.json.Source;

public interface PlayedListener {
    void onPlayed(Source source);
}
