/*
 * Callback added through Controller.addOnImpressionListener and handed an Impression of detected
 * faces.
 */
package com.soldavan.player.api;

public interface OnImpressionListener {
    void onImpression(Impression impression);
}
