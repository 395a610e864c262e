/*
 * Drives a single android.hardware.Camera for barcode scanning. openDriver opens and configures it
 * against a surface, startPreview begins frames, and requestPreviewFrame arms a one-shot callback,
 * so a decoder must ask again for every frame it wants; closeDriver stops and releases the camera.
 * buildLuminanceSource crops frame bytes to the centred framing rectangle, and getFramingRect
 * scales that rectangle to view coordinates. The camera, preview size and cached rectangles are
 * shared state guarded by the object's lock in the synchronized methods.
 */
package com.soldavan.player.barcode;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The camera of the ZXing scanner: previews into the scanner's surface and hands single preview
 * frames to the decoder on request. Barcodes are looked for in a centred framing rectangle.
 */
public final class CameraManager {

    private static final String TAG = "CameraManager";

    /**
     * Bounds in preview pixels for each side of the framing rectangle; the minimum is lowered to
     * the preview's own side when that is smaller.
     */
    private static final int MIN_FRAME_SIZE = 240;
    private static final int MAX_FRAME_WIDTH = 1200;
    private static final int MAX_FRAME_HEIGHT = 675;

    private final Context context;
    /** Size of the view the preview fills. */
    private final Point viewSize;
    private Camera camera;
    private Camera.Size previewSize;
    /**
     * Kept so that a callback set before openDriver is attached to the camera once it opens.
     */
    private Camera.ErrorCallback errorCallback;
    /**
     * Tracks preview state so start and stop are not repeated, and so frames are only requested
     * while previewing.
     */
    private boolean previewing;
    /**
     * Both rectangles are computed lazily and cleared when the camera opens or closes.
     */
    private Rect framingRect;
    private Rect framingRectInPreview;

    public CameraManager(Context context, Point viewSize) {
        this.context = context;
        this.viewSize = viewSize;
    }

    public void setErrorCallback(Camera.ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        if (camera != null) {
            camera.setErrorCallback(errorCallback);
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    /**
     * Opens the camera of the facing set in the settings (pref_camera), or the first camera, and
     * previews it into the holder's surface.
     */
    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        // A second open does nothing; the holder passed with it is not used.
        if (camera != null) {
            return;
        }
        // pref_camera stores a facing value as text (0 back, 1 front, as in Camera.CameraInfo); a
        // non-numeric value throws NumberFormatException to the caller.
        int cameraId = cameraIdForFacing(Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(context).getString("pref_camera", "0")));
        Camera opened;
        try {
            // Camera.open throws when opening fails, for example when another client holds the
            // camera; that and a null result both become IOException.
            opened = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        if (opened == null) {
            throw new IOException("Could not open camera " + cameraId);
        }
        try {
            opened.setPreviewDisplay(holder);
            Camera.Parameters parameters = opened.getParameters();
            Camera.Size size = bestPreviewSize(parameters.getSupportedPreviewSizes());
            if (size != null) {
                parameters.setPreviewSize(size.width, size.height);
                opened.setParameters(parameters);
            }
            // Read back from the camera so previewSize is the size actually in use, including when
            // no supported size list was offered.
            previewSize = opened.getParameters().getPreviewSize();
            opened.setErrorCallback(errorCallback);
        } catch (IOException | RuntimeException e) {
            // Any failure after opening releases the camera so it is not left held, then rethrows
            // as IOException.
            opened.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        // The field is set only after setup has succeeded, so isOpen stays false after a failed
        // open.
        camera = opened;
        framingRect = null;
        framingRectInPreview = null;
    }

    public synchronized void closeDriver() {
        if (camera != null) {
            // Stopping first also clears any pending one-shot frame callback before release.
            stopPreview();
            camera.release();
            camera = null;
            framingRect = null;
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clearing the one-shot callback keeps a frame from reaching the handler after the
            // preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame goes to the handler as message {@code what}, with the NV21 bytes as
     * obj and the frame width and height as arg1 and arg2.
     */
    public synchronized void requestPreviewFrame(Handler handler, int what) {
        if (camera != null && previewing && handler != null) {
            // Only the next frame triggers this callback, and previewSize is read when that frame
            // arrives.
            camera.setOneShotPreviewCallback((data, cam) -> {
                Camera.Size size = previewSize;
                if (size != null) {
                    handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
                } else {
                    Log.d(TAG, "Preview frame arrived without a preview size");
                }
            });
        }
    }

    /** The framing rectangle in view coordinates; null until the camera is open. */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            Rect inPreview = getFramingRectInPreview();
            if (inPreview == null || viewSize == null || viewSize.x <= 0 || viewSize.y <= 0) {
                return null;
            }
            // For example, a 1280x720 preview in a 1920x1080 view scales by 1.5, so the preview
            // rectangle (240,135)-(1040,585) becomes (360,203)-(1560,878).
            float sx = (float) viewSize.x / previewSize.width;
            float sy = (float) viewSize.y / previewSize.height;
            framingRect = new Rect(Math.round(inPreview.left * sx), Math.round(inPreview.top * sy),
                    Math.round(inPreview.right * sx), Math.round(inPreview.bottom * sy));
        }
        return framingRect;
    }

    /** The framing rectangle in preview-frame coordinates: 5/8 of each side, centred. */
    public synchronized Rect getFramingRectInPreview() {
        if (framingRectInPreview == null && previewSize != null) {
            // For example, 1280x720 gives 800x450 at (240,135); 3840x2160 is capped at 1200x675; a
            // 176x144 preview gets its full size, because the minimum drops to the preview side.
            int width = clamp(5 * previewSize.width / 8, Math.min(MIN_FRAME_SIZE, previewSize.width), MAX_FRAME_WIDTH);
            int height = clamp(5 * previewSize.height / 8, Math.min(MIN_FRAME_SIZE, previewSize.height), MAX_FRAME_HEIGHT);
            int left = (previewSize.width - width) / 2;
            int top = (previewSize.height - height) / 2;
            framingRectInPreview = new Rect(left, top, left + width, top + height);
        }
        return framingRectInPreview;
    }

    /** The part of a preview frame inside the framing rectangle; null until the camera is open. */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        // A frame smaller than the rectangle gives null rather than a crop that runs past the
        // frame.
        if (rect == null || rect.right > width || rect.bottom > height) {
            return null;
        }
        // The final false means the cropped luminance is not mirrored horizontally.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
    }

    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Without a usable view size, the camera's first listed size is chosen.
        Camera.Size best = sizes.get(0);
        if (viewSize == null || viewSize.x <= 0 || viewSize.y <= 0) {
            return best;
        }
        int bestDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes) {
            // Distance is the sum of the width and height differences, and the earliest size wins
            // ties. For a 1920x1080 view, 1920x1088 (distance 8) beats 1280x720 (distance 1000).
            int diff = Math.abs(size.width - viewSize.x) + Math.abs(size.height - viewSize.y);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    private static int cameraIdForFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        // With no camera of the requested facing, camera 0 is used.
        return 0;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
