/*
 * Runs a face analysis library on camera frames away from the caller's thread and turns each
 * result list into overlay graphics. The base class passes each frame to detectInImage. The
 * returned Task completes on a pool of four worker threads, and the base class then hands the list
 * to onSuccess or the exception to onFailure. onSuccess redraws the overlay with one VDFaceGraphic
 * per face before it passes the same list to the optional listener, so a listener sees faces that
 * are already on screen.
 */
package com.soldavan.player.dalbefen;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.soldavan.player.mlkit.common.FrameMetadata;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.mlkit.common.VisionProcessorBase;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import dalbefen.Lib.FaceInfo;
import dalbefen.Lib.RecognitionAPI;

/** Runs face analysis on camera frames and draws a graphic for each detected face. */
public class VDFaceDetectionProcessor extends VisionProcessorBase<List<FaceInfo>> {
    private static final String TAG = "VDFaceDetectionProcessor";
    /**
     * One pool per processor instance. Frames waiting for a thread sit in an unbounded queue
     * rather than being rejected.
     */
    private final Executor BACKGROUND_EXECUTOR = newBackgroundExecutor();

    private static Executor newBackgroundExecutor() {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(
                4, 4, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Lets even the four core threads exit after 60 seconds idle, so an unused processor keeps
        // no threads alive.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }
    /**
     * Optional callback for code that needs the raw results. On success it is called after the
     * overlay has been updated.
     */
    public interface FaceDetectionResultListener {
        void onSuccess(
                Bitmap originalCameraImage,
                List<FaceInfo> faces,
                GraphicOverlay graphicOverlay);
        void onFailure(Exception e);
    }
    public VDFaceDetectionProcessor(Context context) {
        super(context, true);
    }
    FaceDetectionResultListener faceDetectionResultListener;
    public void setFaceDetectionResultListener(FaceDetectionResultListener listener){
        faceDetectionResultListener = listener;
    }

    @Override
    protected Task<List<FaceInfo>> detectInImage(InputImage image) {
        // Wraps the blocking analysis call so the base class receives an asynchronous Task. An
        // exception thrown by call() fails the Task and reaches onFailure.
        return Tasks.call(BACKGROUND_EXECUTOR, new FaceInfoCallable(image));
    }

    private class FaceInfoCallable implements Callable<List<FaceInfo>> {
        InputImage imageData;
        public FaceInfoCallable(InputImage imageData){
            this.imageData = imageData;

        }

        @Override
        public List<FaceInfo> call() {
            // Reads the frame's backing byte array directly, so only images built from an
            // array-backed ByteBuffer work here. A buffer without an accessible array makes
            // array() throw.
            return RecognitionAPI.analyzeFaces(imageData.getByteBuffer().array(), 14, 15);
        }

    }

    @Override
    protected void onSuccess(List<FaceInfo> faces, GraphicOverlay graphicOverlay, FrameMetadata frameMetadata, Bitmap originalCameraImage) {
        // Clearing first removes the previous frame's boxes, so an empty face list leaves the
        // overlay blank.
        graphicOverlay.clear();
        for (int i = 0; i < faces.size(); ++i) {
            FaceInfo face = faces.get(i);

            VDFaceGraphic faceGraphic = new VDFaceGraphic(
                    graphicOverlay,
                    face,
                    frameMetadata != null ? frameMetadata.getCameraFacing() : 0,
                    frameMetadata != null ? frameMetadata.getRotation() : 0);
            graphicOverlay.add(faceGraphic);
        }

        // postInvalidate schedules the redraw on the view's UI thread, so it works whichever
        // thread delivers this callback.
        graphicOverlay.postInvalidate();

        if(faceDetectionResultListener != null) {
            faceDetectionResultListener.onSuccess(originalCameraImage, faces, graphicOverlay);
        }

    }

    @Override
    protected void onFailure(Exception e) {
        Log.w(TAG, e);
        if(faceDetectionResultListener != null) {
            faceDetectionResultListener.onFailure(e);
        }
    }

}
