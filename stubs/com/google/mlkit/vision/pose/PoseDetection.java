// Stand-in for ML Kit pose-detection's PoseDetection entry point (com.google.mlkit:pose-detection,
// not served).
package com.google.mlkit.vision.pose;

import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;

public class PoseDetection {

    private PoseDetection() {
    }

    public static PoseDetector getClient(PoseDetectorOptions options) {
        return new PoseDetector(options);
    }
}
