package com.soldavan.player.camera.hardware;

import android.graphics.Rect;

import com.soldavan.player.camera.Size;

/**
 * Picks the camera preview size for a view and says where the preview is drawn in it.
 */
public abstract class PreviewScalingStrategy {

    /**
     * How well a preview size suits the visible size; higher is better, 0 is unusable.
     */
    protected abstract float getScore(Size previewSize, Size visibleSize);

    /** Where the preview is drawn, in the coordinates of the visible area. */
    public abstract Rect scalePreview(Size previewSize, Size visibleSize);

}
