package com.dalbefen.facerecognition.engine;

/**
 * Callback class to use when receiving status information about the engine
 *
 */
public interface OnDetectionStopListener {

    /**
     * Callback for stop event.
     *
     * @param requestId the status code of the stop event
     */
    public void onDetectionStop(int requestId);
}
