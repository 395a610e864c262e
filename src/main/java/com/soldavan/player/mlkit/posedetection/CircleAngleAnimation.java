package com.soldavan.player.mlkit.posedetection;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Sweeps a {@link CircleView} from no ring to {@code angle} degrees over the animation's duration.
 */
public class CircleAngleAnimation extends Animation {

    private final CircleView circle;
    private final float newAngle;

    public CircleAngleAnimation(CircleView circle, int angle) {
        this.circle = circle;
        this.newAngle = angle;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        circle.setAngle(newAngle * interpolatedTime);
        circle.invalidate();
    }
}
