/*
 * Draws a translucent mask over the whole view except the camera manager's framing rectangle, then
 * strokes that rectangle in white or green. Nothing at all is drawn until a camera manager whose
 * framing rectangle is non-null has been set. setCameraManager redraws through invalidate, so it
 * belongs on the UI thread; toggle goes through postInvalidate.
 */
package com.soldavan.player.barcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Darkens the preview outside the framing rectangle and outlines it; {@link #toggle()} switches
 * the outline between its idle and its "found" colour.
 */
public final class ViewfinderView extends View {

    /**
     * A black fill whose alpha byte is not full, so the preview still shows through the mask.
     */
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = Color.WHITE;
    private static final int FOUND_COLOR = Color.GREEN;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    /**
     * Starts false, so the outline begins in FRAME_COLOR; each toggle call swaps it.
     */
    private boolean found = false;

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
        invalidate();
    }

    public void toggle() {
        found = !found;
        // postInvalidate instead of invalidate, so toggle may be called from a thread other than
        // the UI thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no manager or no framing rectangle the method returns early and draws neither the
        // mask nor the outline.
        Rect frame = cameraManager != null ? cameraManager.getFramingRect() : null;
        if (frame == null) {
            return;
        }
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // The four fills cover the view without covering the frame: a full-width strip above it,
        // strips to its left and right at its height, and a full-width strip below it. For a
        // 100-wide view with the frame at left 20, right 80, top 30 and bottom 70, they are 0..100
        // x 0..30, 0..20 x 30..70, 80..100 x 30..70 and 0..100 x 70..height.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);
        // The same Paint serves both passes, so its style, width and colour must all be reset
        // before the outline is drawn.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
        paint.setColor(found ? FOUND_COLOR : FRAME_COLOR);
        canvas.drawRect(frame, paint);
    }
}
