// Stand-in for ML Kit pose-detection's Pose (com.google.mlkit:pose-detection, not served): the
// landmarks found for one person.
package com.google.mlkit.vision.pose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Pose {

    private final List<PoseLandmark> landmarks;

    public Pose(List<PoseLandmark> landmarks) {
        this.landmarks = landmarks != null ? new ArrayList<>(landmarks) : new ArrayList<>();
    }

    public List<PoseLandmark> getAllPoseLandmarks() {
        return Collections.unmodifiableList(landmarks);
    }

    /** Null when that landmark was not found. */
    public PoseLandmark getPoseLandmark(int landmarkType) {
        for (PoseLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) {
                return landmark;
            }
        }
        return null;
    }
}
