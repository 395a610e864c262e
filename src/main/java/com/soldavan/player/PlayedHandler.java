/*
 * Lets a component register a PlayedListener to receive played sources.
 */
package com.soldavan.player;

public interface PlayedHandler {
    void registerPlayedListener(PlayedListener callback);
}
