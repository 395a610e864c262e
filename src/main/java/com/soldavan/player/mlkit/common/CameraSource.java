package com.soldavan.player.mlkit.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.google.android.gms.common.images.Size;
import com.soldavan.player.SettingsFragment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the camera of the chosen facing, runs its preview into an offscreen texture and hands
 * every preview frame (NV21) to the frame processor, which draws its results on the overlay.
 */
public class CameraSource {

    private static final String TAG = "CameraSource";

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /** Preview size asked for when the settings name none. */
    private static final int REQUESTED_PREVIEW_WIDTH = 640;
    private static final int REQUESTED_PREVIEW_HEIGHT = 480;
    /** Largest difference of width/height ratios that still counts as the same aspect ratio. */
    private static final float ASPECT_RATIO_TOLERANCE = 0.01f;
    private static final int DUMMY_TEXTURE_NAME = 100;

    /**
     * Told the preview size and frame rotation once the camera has started. The view that holds
     * the overlay is told when it implements this.
     */
    public interface PreviewSizeChosenCallback {
        void onPreviewSizeChosen(Size size, int rotation);
    }

    /** A preview size and the picture size of the same aspect ratio (null when there is none). */
    public static class SizePair {
        public final Size preview;
        public final Size picture;

        public SizePair(Size preview, Size picture) {
            this.preview = preview;
            this.picture = picture;
        }

        SizePair(Camera.Size preview, Camera.Size picture) {
            this(new Size(preview.width, preview.height),
                    picture != null ? new Size(picture.width, picture.height) : null);
        }
    }

    private final Context context;
    private final GraphicOverlay graphicOverlay;
    private final Object processorLock = new Object();

    private int facing = CAMERA_FACING_BACK;
    private Camera camera;
    private SurfaceTexture dummySurfaceTexture;
    private Size previewSize;
    private int rotationDegrees;
    private Camera.ErrorCallback errorCallback;
    private VisionImageProcessor frameProcessor;

    public CameraSource(Context context, GraphicOverlay graphicOverlay) {
        this.context = context;
        this.graphicOverlay = graphicOverlay;
    }

    /** {@link #CAMERA_FACING_BACK} (0) or {@link #CAMERA_FACING_FRONT} (1). */
    public synchronized void setFacing(int facing) {
        if (facing != CAMERA_FACING_BACK && facing != CAMERA_FACING_FRONT) {
            throw new IllegalArgumentException("Invalid camera: " + facing);
        }
        this.facing = facing;
    }

    public int getCameraFacing() {
        return facing;
    }

    public synchronized void setErrorCallback(Camera.ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
        if (camera != null) {
            camera.setErrorCallback(errorCallback);
        }
    }

    /** Replaces the frame processor; the one it replaces is stopped. */
    public void setMachineLearningFrameProcessor(VisionImageProcessor processor) {
        synchronized (processorLock) {
            if (frameProcessor != null && frameProcessor != processor) {
                frameProcessor.stop();
            }
            frameProcessor = processor;
        }
    }

    /** Null until the camera has started. */
    public Size getPreviewSize() {
        return previewSize;
    }

    /**
     * Opens the camera and starts its preview; does nothing while it runs.
     *
     * @throws IOException when there is no camera of this facing or it cannot be opened
     */
    public synchronized CameraSource start() throws IOException {
        if (camera != null) {
            return this;
        }
        int cameraId = getIdForFacing(facing);
        if (cameraId == -1) {
            throw new IOException("Could not find a camera facing " + facing);
        }
        Camera opened;
        try {
            opened = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        try {
            // The size chosen in the settings for this facing, else the one nearest 640x480.
            SizePair sizePair = SettingsFragment.getCameraPreviewSizePair(context, facing);
            if (sizePair == null) {
                sizePair = selectSizePair(opened, REQUESTED_PREVIEW_WIDTH, REQUESTED_PREVIEW_HEIGHT);
            }
            if (sizePair == null) {
                throw new IOException("Could not find a suitable preview size");
            }
            Camera.Parameters parameters = opened.getParameters();
            parameters.setPreviewSize(sizePair.preview.getWidth(), sizePair.preview.getHeight());
            if (sizePair.picture != null) {
                parameters.setPictureSize(sizePair.picture.getWidth(), sizePair.picture.getHeight());
            }
            parameters.setPreviewFormat(ImageFormat.NV21);
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            }
            rotationDegrees = frameRotation(cameraId);
            parameters.setRotation(rotationDegrees);
            opened.setParameters(parameters);
            opened.setErrorCallback(errorCallback);
            dummySurfaceTexture = new SurfaceTexture(DUMMY_TEXTURE_NAME);
            opened.setPreviewTexture(dummySurfaceTexture);
            previewSize = sizePair.preview;
            opened.setPreviewCallback(new FrameCallback());
            opened.startPreview();
        } catch (IOException | RuntimeException e) {
            previewSize = null;
            opened.release();
            releaseTexture();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
        camera = opened;

        boolean sideways = rotationDegrees == 90 || rotationDegrees == 270;
        if (graphicOverlay != null) {
            graphicOverlay.setImageSourceInfo(
                    sideways ? previewSize.getHeight() : previewSize.getWidth(),
                    sideways ? previewSize.getWidth() : previewSize.getHeight(),
                    isMirrored());
            PreviewSizeChosenCallback callback = findPreviewSizeChosenCallback(graphicOverlay);
            if (callback != null) {
                callback.onPreviewSizeChosen(previewSize, rotationDegrees);
            }
        }
        return this;
    }

    /** Stops the preview and closes the camera; the frame processor is kept. */
    public synchronized void stop() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            try {
                camera.setPreviewTexture(null);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Failed to clear the camera preview texture", e);
            }
            camera.release();
            camera = null;
        }
        releaseTexture();
    }

    /** Stops the camera and the frame processor. */
    public void release() {
        synchronized (processorLock) {
            stop();
            if (frameProcessor != null) {
                frameProcessor.stop();
            }
        }
    }

    private void releaseTexture() {
        if (dummySurfaceTexture != null) {
            dummySurfaceTexture.release();
            dummySurfaceTexture = null;
        }
    }

    private boolean isMirrored() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return facing == CAMERA_FACING_FRONT || prefs.getBoolean("pref_force_camera_mirror", false);
    }

    /** Clockwise rotation that makes this camera's frames upright on the current display. */
    private int frameRotation(int cameraId) {
        int displayDegrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90:
                    displayDegrees = 90;
                    break;
                case Surface.ROTATION_180:
                    displayDegrees = 180;
                    break;
                case Surface.ROTATION_270:
                    displayDegrees = 270;
                    break;
                default:
                    break;
            }
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        if (info.facing == CAMERA_FACING_FRONT) {
            return (info.orientation + displayDegrees) % 360;
        }
        return (info.orientation - displayDegrees + 360) % 360;
    }

    private static int getIdForFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private static PreviewSizeChosenCallback findPreviewSizeChosenCallback(View view) {
        ViewParent parent = view.getParent();
        while (parent != null) {
            if (parent instanceof PreviewSizeChosenCallback) {
                return (PreviewSizeChosenCallback) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    /**
     * Pairs each preview size with a picture size of the same aspect ratio. Preview sizes with no
     * such picture size are left out, unless none has one: then every preview size is listed with
     * no picture size.
     */
    public static List<SizePair> generateValidPreviewSizeList(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> pictureSizes = parameters.getSupportedPictureSizes();
        List<SizePair> validPreviewSizes = new ArrayList<>();
        if (previewSizes == null) {
            return validPreviewSizes;
        }
        for (Camera.Size preview : previewSizes) {
            float previewAspectRatio = (float) preview.width / preview.height;
            if (pictureSizes == null) {
                continue;
            }
            for (Camera.Size picture : pictureSizes) {
                float pictureAspectRatio = (float) picture.width / picture.height;
                if (Math.abs(previewAspectRatio - pictureAspectRatio) < ASPECT_RATIO_TOLERANCE) {
                    validPreviewSizes.add(new SizePair(preview, picture));
                    break;
                }
            }
        }
        if (validPreviewSizes.isEmpty()) {
            Log.w(TAG, "No preview size has a picture size of the same aspect ratio");
            for (Camera.Size preview : previewSizes) {
                validPreviewSizes.add(new SizePair(preview, null));
            }
        }
        return validPreviewSizes;
    }

    /**
     * The valid pair whose preview size is nearest to the one asked for (sum of the width and
     * height differences); null when the camera reports no preview size.
     */
    public static SizePair selectSizePair(Camera camera, int desiredWidth, int desiredHeight) {
        SizePair selected = null;
        int minDiff = Integer.MAX_VALUE;
        for (SizePair sizePair : generateValidPreviewSizeList(camera)) {
            Size size = sizePair.preview;
            int diff = Math.abs(size.getWidth() - desiredWidth) + Math.abs(size.getHeight() - desiredHeight);
            if (diff < minDiff) {
                selected = sizePair;
                minDiff = diff;
            }
        }
        return selected;
    }

    private class FrameCallback implements Camera.PreviewCallback {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            Size size = previewSize;
            if (data == null || size == null) {
                return;
            }
            synchronized (processorLock) {
                if (frameProcessor != null) {
                    frameProcessor.processByteBuffer(ByteBuffer.wrap(data),
                            new FrameMetadata(size.getWidth(), size.getHeight(), rotationDegrees, facing),
                            graphicOverlay);
                }
            }
        }
    }
}
