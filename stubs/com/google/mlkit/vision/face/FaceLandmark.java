// Stand-in for ML Kit face-detection's FaceLandmark (com.google.mlkit:face-detection, not
// served): one landmark of a face and its position in the image.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FaceLandmark {

    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    @Retention(RetentionPolicy.CLASS)
    @IntDef({LEFT_EYE, RIGHT_EYE})
    public @interface LandmarkType {
    }

    private final int landmarkType;
    private final PointF position;

    public FaceLandmark(@LandmarkType int landmarkType, PointF position) {
        this.landmarkType = landmarkType;
        this.position = position;
    }

    @LandmarkType
    public int getLandmarkType() {
        return landmarkType;
    }

    public PointF getPosition() {
        return position;
    }
}
