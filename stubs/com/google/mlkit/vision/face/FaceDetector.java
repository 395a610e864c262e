// Stand-in for ML Kit face-detection's FaceDetector (com.google.mlkit:face-detection, not
// served). The detection engine is not available here: every image is analysed to no face.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Collections;
import java.util.List;

public class FaceDetector {

    private final FaceDetectorOptions options;
    private boolean closed = false;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed"));
        }
        return Tasks.forResult(Collections.<Face>emptyList());
    }

    public void close() {
        closed = true;
    }
}
