/*
 * Callback that receives the whole Message for each status change or measurement update.
 */
package com.dalbefen.facerecognition.engine;

import android.os.Message;

public interface OnStatusChangeDetectedListener {
    void onStatusChangeDetected(Message msg);
}
