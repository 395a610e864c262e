// Stand-in for ML Kit pose-detection's PoseDetector (com.google.mlkit:pose-detection, not served).
// The detection engine is not available here: every image is analysed to a pose with no landmark.
package com.google.mlkit.vision.pose;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

public class PoseDetector {

    private final PoseDetectorOptions options;
    private boolean closed = false;

    PoseDetector(PoseDetectorOptions options) {
        this.options = options;
    }

    public Task<Pose> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("This detector is already closed"));
        }
        return Tasks.forResult(new Pose());
    }

    public void close() {
        closed = true;
    }
}
