/*
 * Callback added through Controller.addConnectivityListener and told whether the device is now
 * connected.
 */
package com.soldavan.player.api;

public interface ConnectivityListener {
    void onConnectivityChanged(boolean connected);
}
