package com.dalbefen.facerecognition.engine;

/**
 * Callback class to use when receiving error information about the engine
 *
 */
public interface OnErrorDetectedListener {

    /**
     * Callback for failures during detection and initialization process.
     *
     * @param errorCode  error code, e.g. one of the VDFaceRecognition ERROR_* constants
     */
    public void onErrorDetected(int errorCode);
}
