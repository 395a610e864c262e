package com.soldavan.player.api;

/**
 * Listener for serial port interface events.
 */
public interface SerialListener {

    /**
     * Called when the interface is ready.
     */
    void onReady();

    /**
     * Called when data is received from the serial port.
     * 
     * @param data
     *            the data received from the serial port.
     * @param length
     *            the length of the data.
     */
    void onDataReceived(byte[] data, int length);

    /**
     * Called when the interface is stopped.
     */
    void onStopped();
}
