// Stand-in for ML Kit face-detection's FaceLandmark (com.google.mlkit:face-detection, not
// served): one landmark of a face and its position in the image; the members the player calls.
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class FaceLandmark {

    public static final int LEFT_EYE = 4;
    public static final int RIGHT_EYE = 10;

    @Retention(RetentionPolicy.CLASS)
    @IntDef({LEFT_EYE, RIGHT_EYE})
    public @interface LandmarkType {
    }

    public abstract PointF getPosition();
}
