// Stand-in for ML Kit face-detection's Face (com.google.mlkit:face-detection, not served): one
// detected face with its box, tracking id and landmarks.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Face {

    private final Rect boundingBox;
    private final Integer trackingId;
    private final List<FaceLandmark> landmarks;

    public Face(Rect boundingBox, Integer trackingId, List<FaceLandmark> landmarks) {
        this.boundingBox = boundingBox;
        this.trackingId = trackingId;
        this.landmarks = landmarks != null ? new ArrayList<>(landmarks) : new ArrayList<>();
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    /** Null unless the detector tracks faces. */
    public Integer getTrackingId() {
        return trackingId;
    }

    /** Null when that landmark was not found. */
    public FaceLandmark getLandmark(@FaceLandmark.LandmarkType int landmarkType) {
        for (FaceLandmark landmark : landmarks) {
            if (landmark.getLandmarkType() == landmarkType) {
                return landmark;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "Face{boundingBox=" + boundingBox + ", trackingId=" + trackingId + "}";
    }
}
