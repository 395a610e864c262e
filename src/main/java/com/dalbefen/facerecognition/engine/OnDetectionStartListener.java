/*
 * Callback that receives the status value when engine detection starts.
 */
package com.dalbefen.facerecognition.engine;

public interface OnDetectionStartListener {
    public void onDetectionStart(int status);
}
