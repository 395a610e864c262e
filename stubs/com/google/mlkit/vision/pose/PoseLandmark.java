// Stand-in for ML Kit pose-detection's PoseLandmark (com.google.mlkit:pose-detection, not served):
// one body landmark, its position in the image (with depth) and how likely it is to be in the
// frame; the members the player calls.
package com.google.mlkit.vision.pose;

import android.graphics.PointF;

import com.google.mlkit.vision.common.PointF3D;

public abstract class PoseLandmark {

    public abstract PointF getPosition();

    /** Depth is relative to the hips; smaller is nearer the camera. */
    public abstract PointF3D getPosition3D();

    public abstract float getInFrameLikelihood();
}
