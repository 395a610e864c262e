/*
 * Draws one detected face as an outlined box centred on the face rectangle and mapped into view
 * coordinates, with its tracking id and, when known, a gender line and an age band beside it. The
 * rectangle arrives in image coordinates. draw() picks its centre and size according to the frame
 * rotation and uses the overlay's translate and scale helpers to place it. The three Paints are
 * built once in the constructor and reused on every draw.
 */
package com.soldavan.player.dalbefen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.soldavan.player.mlkit.common.GraphicOverlay;

import dalbefen.Lib.FaceInfo;

/**
 * Graphic instance for rendering a face box with tracking id, gender and age range within the
 * associated graphic overlay view.
 */
public class VDFaceGraphic extends GraphicOverlay.Graphic {
    private static final float FACE_POSITION_RADIUS = 4.0f;
    private static final float ID_TEXT_SIZE = 25.0f;
    private static final float ID_Y_OFFSET = 6.0f;
    private static final float ID_X_OFFSET = -50.0f;
    private static final float BOX_STROKE_WIDTH = 5.0f;

    private final Paint facePositionPaint;
    private final Paint idPaint;
    private final Paint boxPaint;

    /**
     * Volatile, so a FaceInfo assigned on one thread is visible to draw(). draw() copies it to a
     * local before use.
     */
    private volatile FaceInfo faceInfo;
    private int facing;
    private int rotation;

    public VDFaceGraphic(GraphicOverlay overlay, FaceInfo faceInfo, int facing, int rotation) {
        super(overlay);

        this.faceInfo = faceInfo;
        this.facing = facing;
        this.rotation = rotation;

        facePositionPaint = new Paint();
        facePositionPaint.setColor(Color.WHITE);
        facePositionPaint.setStyle(Paint.Style.STROKE);
        facePositionPaint.setStrokeWidth(2f);

        idPaint = new Paint();
        idPaint.setColor(Color.WHITE);
        idPaint.setTextSize(ID_TEXT_SIZE);

        boxPaint = new Paint();
        boxPaint.setColor(Color.WHITE);
        boxPaint.setStyle(Paint.Style.STROKE);
        boxPaint.setStrokeWidth(BOX_STROKE_WIDTH);

    }


    /**
     * Draws the face box and its annotations on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        FaceInfo face = faceInfo;
        if (face == null) {
            return;
        }


        // Copied into a RectF so the centre and size can be taken as floats.
        RectF rectF = new RectF(face.faceRect);

        float x,y;

        // If the image is flipped, the left will be translated to right, and the right to left.
        if (rotation == 0 || rotation == 180) {
            // At 180 the mirroring flag is the opposite of the one used at 0. The y flag is set
            // only at 180, the rotation that turns the image upside down.
            x = translateX(rectF.centerX(), (rotation == 0 && isImageFlipped()) || (rotation == 180 && !isImageFlipped()));
            y = translateY(rectF.centerY(), rotation == 180);
        } else {
            // For 90 and 270 the image axes are swapped, so the rectangle's vertical centre gives
            // the view's horizontal position and its horizontal centre gives the vertical one.
            x = translateX(rectF.centerY(), (rotation == 90 && !isImageFlipped()) || (rotation == 270 && isImageFlipped()));
            y = translateY(rectF.centerX(), rotation == 270);
        }

        // Width and height swap for 90 and 270 as well. A face 100 wide and 200 high at rotation
        // 90 gives halfWidth = scale(100) and halfHeight = scale(50).
        float halfWidth = scale(((rotation == 90 || rotation == 270) ? rectF.height() : rectF.width()) / 2.0f);
        float halfHeight = scale(((rotation == 90 || rotation == 270) ? rectF.width() : rectF.height()) / 2.0f);

        float left = x - halfWidth;
        float top = y - halfHeight;
        float right = x + halfWidth;
        float bottom = y + halfHeight;

        canvas.drawRect(
                left,
                top,
                right,
                bottom,
                boxPaint
        );

        // Labels start at the box's top-right corner. The gender line sits 50 below it and the age
        // band 75 below it.
        canvas.drawText("" + face.trackingId, right, top, idPaint);

        // gender: 1 = female, 2 = male
        switch (face.gender) {
            case 2:
                canvas.drawText("Gender: Male", right, top + 50.0f, idPaint);
                break;
            case 1:
                canvas.drawText("Gender: Female", right, top + 50.0f, idPaint);
                break;
        }

        // A negative age draws no band. The bands use exclusive upper bounds, so age 30 prints
        // 16-30, age 60 prints 46-60 and age 61 prints 60+.
        if (face.age >= 0) {
            if (face.age < 16) {
                canvas.drawText("Age: 0-15 years", right, top + 75.0f, idPaint);
            } else if (face.age < 31) {
                canvas.drawText("Age: 16-30 years", right, top + 75.0f, idPaint);
            } else if (face.age < 46) {
                canvas.drawText("Age: 31-45 years", right, top + 75.0f, idPaint);
            } else if (face.age < 61) {
                canvas.drawText("Age: 46-60 years", right, top + 75.0f, idPaint);
            } else {
                canvas.drawText("Age: 60+ years", right, top + 75.0f, idPaint);
            }
        }


    }
}
