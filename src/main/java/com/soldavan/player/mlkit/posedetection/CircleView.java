/*
 * Draws a partial ring whose sweep is the angle field. setAngle only stores the value, so whoever
 * changes it, such as CircleAngleAnimation, must call invalidate to see the new ring. The paint
 * and the oval are created once and reused on every draw.
 */
package com.soldavan.player.mlkit.posedetection;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring drawn clockwise from the top over {@link #getAngle()} degrees: the dwell timer of the
 * touchless pointer.
 */
public class CircleView extends View {

    private static final float STROKE_WIDTH = 20.0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private float angle = 0;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(STROKE_WIDTH);
        paint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // ring inside the view: with a width of 20 and a 200-pixel view the oval runs from 10 to
        // 190.
        float inset = STROKE_WIDTH / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Start angle -90 is the top, a positive sweep goes clockwise, and useCenter false draws
        // an open arc rather than a wedge.
        canvas.drawArc(oval, -90, angle, false, paint);
    }
}
