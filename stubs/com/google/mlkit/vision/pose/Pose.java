// Stand-in for ML Kit pose-detection's Pose (com.google.mlkit:pose-detection, not served): the
// landmarks found for one person. The detector stand-in finds none, so a pose it makes has no
// landmark.
package com.google.mlkit.vision.pose;

import java.util.Collections;
import java.util.List;

public class Pose {

    public List<PoseLandmark> getAllPoseLandmarks() {
        return Collections.emptyList();
    }

    /** Null when that landmark was not found. */
    public PoseLandmark getPoseLandmark(int landmarkType) {
        return null;
    }
}
