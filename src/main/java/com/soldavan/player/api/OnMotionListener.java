/*
 * Callback added through Controller.addOnMotionListener; it carries no data, only the fact that it
 * was called.
 */
package com.soldavan.player.api;

public interface OnMotionListener {
    void onMotion();
}
