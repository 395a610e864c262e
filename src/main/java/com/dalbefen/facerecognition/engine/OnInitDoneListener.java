package com.dalbefen.facerecognition.engine;

/**
 * Callback class to use when receiving status information about the engine
 *
 */
public interface OnInitDoneListener {

    /**
     * Callback for the engine initialization message.
     *
     * @param requestId the status code for which the callback is
     *                  called
     */
    public void onInitDone(int requestId);
}
