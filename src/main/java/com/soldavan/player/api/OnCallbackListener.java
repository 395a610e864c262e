/*
 * Callback that receives its variables as an array of strings.
 */
package com.soldavan.player.api;

public interface OnCallbackListener {
    void onCallback(String[] vars);
}
