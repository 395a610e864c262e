package com.soldavan.player.mlkit.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.google.android.gms.common.images.Size;

import java.io.IOException;

/**
 * Holds the camera preview of a module: starts and stops its {@link CameraSource}. The frames are
 * shown by the {@link GraphicOverlay} they are drawn on.
 */
public class CameraSourcePreview extends FrameLayout {

    private static final String TAG = "CameraSourcePreview";

    private CameraSource cameraSource;
    private GraphicOverlay overlay;

    public CameraSourcePreview(Context context) {
        this(context, null);
    }

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Starts the given camera source, closing the camera of the one it replaces.
     *
     * @throws IOException when the camera cannot be started
     */
    public void start(CameraSource cameraSource, GraphicOverlay overlay) throws IOException {
        if (this.cameraSource != null && this.cameraSource != cameraSource) {
            this.cameraSource.stop();
        }
        this.cameraSource = cameraSource;
        this.overlay = overlay;
        if (cameraSource != null) {
            cameraSource.start();
            Log.d(TAG, "Camera started, preview size " + cameraSource.getPreviewSize());
        }
    }

    /** Closes the camera; start() opens it again. */
    public void stop() {
        if (cameraSource != null) {
            cameraSource.stop();
        }
        if (overlay != null) {
            overlay.setCameraImage(null);
            overlay.clear();
        }
    }

    /** Closes the camera and stops the frame processor for good. */
    public void release() {
        if (cameraSource != null) {
            cameraSource.release();
            cameraSource = null;
        }
    }

    /** Null while no camera has started. */
    public Size getPreviewSize() {
        return cameraSource != null ? cameraSource.getPreviewSize() : null;
    }
}
