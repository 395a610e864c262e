// Stand-in for ML Kit face-detection's Face (com.google.mlkit:face-detection, not served): one
// detected face. The detector stand-in finds no face, so this holds only the members the player
// calls on one.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public abstract class Face {

    public abstract Rect getBoundingBox();

    /** Null unless the detector tracks faces. */
    public abstract Integer getTrackingId();

    /** Null when that landmark was not found. */
    public abstract FaceLandmark getLandmark(@FaceLandmark.LandmarkType int landmarkType);
}
