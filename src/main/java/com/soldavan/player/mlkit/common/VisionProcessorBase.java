package com.soldavan.player.mlkit.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.soldavan.motion.image.ImageProcessing;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a detector over camera frames, one frame at a time: a frame that arrives while another is
 * analysed waits, and a newer one replaces it. Results are drawn on the main thread: the overlay
 * is cleared, gets the frame as its background (when asked to show the camera image) and then the
 * graphics the subclass adds in {@link #onSuccess}.
 *
 * @param <T> what the detector finds in one frame
 */
public abstract class VisionProcessorBase<T> implements VisionImageProcessor {

    private static final String TAG = "VisionProcessorBase";

    private final Context context;
    private final boolean showCameraImage;
    private final ExecutorService frameExecutor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor mainExecutor = mainHandler::post;

    private ByteBuffer latestFrame;
    private FrameMetadata latestFrameMetadata;
    private GraphicOverlay latestOverlay;
    private boolean processing = false;
    private boolean isShutdown = false;

    /**
     * @param showCameraImage draw each analysed frame under the graphics (the camera is opened
     *                        without a display surface, so this is how the picture is seen)
     */
    protected VisionProcessorBase(Context context, boolean showCameraImage) {
        this.context = context;
        this.showCameraImage = showCameraImage;
    }

    protected Context getContext() {
        return context;
    }

    @Override
    public synchronized void processByteBuffer(ByteBuffer data, FrameMetadata frameMetadata, GraphicOverlay graphicOverlay) {
        if (isShutdown) {
            return;
        }
        latestFrame = data;
        latestFrameMetadata = frameMetadata;
        latestOverlay = graphicOverlay;
        if (!processing) {
            processLatestFrame();
        }
    }

    private synchronized void processLatestFrame() {
        if (isShutdown || latestFrame == null) {
            processing = false;
            return;
        }
        final ByteBuffer frame = latestFrame;
        final FrameMetadata metadata = latestFrameMetadata;
        final GraphicOverlay overlay = latestOverlay;
        latestFrame = null;
        latestFrameMetadata = null;
        latestOverlay = null;
        processing = true;
        try {
            frameExecutor.execute(() -> analyse(frame, metadata, overlay));
        } catch (RuntimeException e) {
            // The executor is shut down.
            processing = false;
        }
    }

    private void analyse(ByteBuffer frame, FrameMetadata metadata, GraphicOverlay overlay) {
        final Bitmap bitmap;
        final Task<T> task;
        try {
            bitmap = toUprightBitmap(frame, metadata);
            InputImage image = InputImage.fromByteBuffer(frame, metadata.getWidth(), metadata.getHeight(),
                    metadata.getRotation(), InputImage.IMAGE_FORMAT_NV21);
            task = detectInImage(image);
        } catch (RuntimeException e) {
            Log.w(TAG, "Frame could not be analysed", e);
            mainHandler.post(() -> {
                onFailure(e);
                processLatestFrame();
            });
            return;
        }
        task.addOnSuccessListener(mainExecutor, results -> {
                    if (isShutdown) {
                        return;
                    }
                    overlay.clear();
                    overlay.setCameraImage(showCameraImage ? bitmap : null);
                    onSuccess(results, overlay, metadata, bitmap);
                    overlay.postInvalidate();
                })
                .addOnFailureListener(mainExecutor, e -> {
                    if (isShutdown) {
                        return;
                    }
                    overlay.clear();
                    overlay.postInvalidate();
                    Log.w(TAG, "Detection failed", e);
                    onFailure(e);
                })
                .addOnCompleteListener(mainExecutor, t -> processLatestFrame());
    }

    /** The NV21 frame as an upright ARGB bitmap. */
    private static Bitmap toUprightBitmap(ByteBuffer frame, FrameMetadata metadata) {
        int width = metadata.getWidth();
        int height = metadata.getHeight();
        byte[] nv21;
        if (frame.hasArray() && frame.arrayOffset() == 0) {
            nv21 = frame.array();
        } else {
            ByteBuffer copy = frame.duplicate();
            copy.rewind();
            nv21 = new byte[copy.limit()];
            copy.get(nv21);
        }
        int[] argb = ImageProcessing.decodeYUV420SPtoRGB(nv21, width, height);
        if (argb == null) {
            throw new IllegalArgumentException("Frame is smaller than " + width + "x" + height);
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        if (metadata.getRotation() == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(metadata.getRotation());
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    @Override
    public void stop() {
        synchronized (this) {
            isShutdown = true;
            latestFrame = null;
            latestFrameMetadata = null;
            latestOverlay = null;
        }
        frameExecutor.shutdown();
    }

    /** Starts detection on one frame; the task may finish on any thread. */
    protected abstract Task<T> detectInImage(InputImage image);

    /** Called on the main thread with what was found in a frame and the frame itself. */
    protected abstract void onSuccess(T results, GraphicOverlay graphicOverlay, FrameMetadata frameMetadata, Bitmap originalCameraImage);

    protected abstract void onFailure(Exception e);
}
