/*
 * Callback added through Controller.addOnPlayedListener and handed the Source that played.
 */
package com.soldavan.player.api;

public interface OnPlayedListener {
    void onPlayed(Source source);
}
