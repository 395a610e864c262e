/*
 * Callback added through Controller.addOnBeaconListener and handed a Beacon sighting.
 */
package com.soldavan.player.api;

public interface OnBeaconListener {
    void onBeacon(Beacon beacon);
}
