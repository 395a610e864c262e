/*
 * Connects an ML Kit pose detector to the frame pipeline of VisionProcessorBase. detectInImage
 * wraps each detector result with an empty classification list. onSuccess then runs on the main
 * thread, adds a PoseGraphic to the overlay and forwards the frame and result to the optional
 * listener. Failures are logged and forwarded the same way. The drawing options are fixed at
 * construction and read by the inner PoseGraphic each time the overlay draws.
 */
package com.soldavan.player.mlkit.posedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.pose.Pose;
import com.google.mlkit.vision.pose.PoseDetection;
import com.google.mlkit.vision.pose.PoseDetector;
import com.google.mlkit.vision.pose.PoseLandmark;
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions;
import com.soldavan.player.mlkit.common.FrameMetadata;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.mlkit.common.VisionProcessorBase;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Finds the body pose in camera frames, draws its landmarks on the overlay and hands it to the
 * listener.
 */
public class PoseDetectorProcessor extends VisionProcessorBase<PoseDetectorProcessor.PoseWithClassification> {

    private static final String TAG = "PoseDetectorProcessor";

    /** Called on the main thread for every analysed frame. */
    public interface PoseDetectionResultListener {
        void onSuccess(Bitmap originalCameraImage, PoseWithClassification poseWithClassification, GraphicOverlay graphicOverlay);

        void onFailure(Exception e);
    }

    /** A pose and the names of the postures it was classified as (none without a classifier). */
    public static class PoseWithClassification {
        private final Pose pose;
        private final List<String> classificationResult;

        public PoseWithClassification(Pose pose, List<String> classificationResult) {
            this.pose = pose;
            this.classificationResult = classificationResult;
        }

        public Pose getPose() {
            return pose;
        }

        public List<String> getClassificationResult() {
            return classificationResult;
        }
    }

    private final PoseDetector detector;
    private final boolean showInFrameLikelihood;
    private final boolean visualizeZ;
    private final boolean rescaleZForVisualization;
    /**
     * Null until setPoseDetectionResultListener is called; both callbacks check for null, so
     * frames analysed before then are still drawn but not forwarded.
     */
    private PoseDetectionResultListener poseDetectionResultListener;

    /**
     * @param showInFrameLikelihood    write each landmark's in-frame likelihood next to it
     * @param visualizeZ               colour the landmarks by depth (red nearer, blue farther)
     * @param rescaleZForVisualization spread the colours over this pose's depth range instead of a
     *                                 fixed one
     * @param runClassification        classify the posture; no posture classifier is bundled, so
     *                                 the classification stays empty
     * @param isStreamMode             frames are consecutive video frames
     */
    public PoseDetectorProcessor(Context context, PoseDetectorOptions options, boolean showInFrameLikelihood,
                                 boolean visualizeZ, boolean rescaleZForVisualization,
                                 boolean runClassification, boolean isStreamMode) {
        // Passing true means the base class always puts the analysed frame behind the landmarks.
        super(context, true);
        this.showInFrameLikelihood = showInFrameLikelihood;
        this.visualizeZ = visualizeZ;
        this.rescaleZForVisualization = rescaleZForVisualization;
        // runClassification only produces this warning and isStreamMode only the debug line below;
        // nothing else reads either flag.
        if (runClassification) {
            Log.w(TAG, "No pose classifier is bundled; poses are not classified");
        }
        Log.d(TAG, "Pose detector in " + (isStreamMode ? "stream" : "single image") + " mode");
        // The detector's mode comes from the options passed in, not from isStreamMode.
        detector = PoseDetection.getClient(options);
    }

    public void setPoseDetectionResultListener(PoseDetectionResultListener listener) {
        this.poseDetectionResultListener = listener;
    }

    @Override
    public void stop() {
        // The base class is stopped first, so new frames are refused and its result listeners
        // return early before the detector is closed under a task that may still be running.
        super.stop();
        detector.close();
    }

    @Override
    protected Task<PoseWithClassification> detectInImage(InputImage image) {
        // If detection failed, getResult throws, the wrapped task fails as well, and the base
        // class's failure path runs instead of onSuccess.
        return detector.process(image).continueWith(
                task -> new PoseWithClassification(task.getResult(), Collections.<String>emptyList()));
    }

    @Override
    protected void onSuccess(PoseWithClassification poseWithClassification, GraphicOverlay graphicOverlay,
                             FrameMetadata frameMetadata, Bitmap originalCameraImage) {
        // The base class has already cleared the overlay and set the frame as its background, so
        // the dots land on top of the picture. It invalidates the overlay after this method
        // returns.
        graphicOverlay.add(new PoseGraphic(graphicOverlay, poseWithClassification.getPose()));
        if (poseDetectionResultListener != null) {
            // The listener gets the same upright bitmap that the overlay shows.
            poseDetectionResultListener.onSuccess(originalCameraImage, poseWithClassification, graphicOverlay);
        }
    }

    @Override
    protected void onFailure(Exception e) {
        Log.e(TAG, "Pose detection failed", e);
        if (poseDetectionResultListener != null) {
            poseDetectionResultListener.onFailure(e);
        }
    }

    /** Draws a pose's landmarks as dots. */
    private final class PoseGraphic extends GraphicOverlay.Graphic {
        private static final float DOT_RADIUS = 8.0f;
        private static final float TEXT_SIZE = 30.0f;
        /** Depth range used when the colours are not spread over the pose's own range. */
        private static final float FIXED_Z_RANGE = 1000.0f;

        private final Pose pose;
        private final Paint dotPaint = new Paint();
        private final Paint textPaint = new Paint();

        PoseGraphic(GraphicOverlay overlay, Pose pose) {
            super(overlay);
            this.pose = pose;
            dotPaint.setColor(Color.WHITE);
            dotPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.YELLOW);
            textPaint.setTextSize(TEXT_SIZE);
        }

        @Override
        public void draw(Canvas canvas) {
            // The list is empty when no person was found, and then nothing is drawn.
            List<PoseLandmark> landmarks = pose.getAllPoseLandmarks();
            if (landmarks.isEmpty()) {
                return;
            }
            float zMin = -FIXED_Z_RANGE;
            float zMax = FIXED_Z_RANGE;
            // Rescaling replaces the fixed range with this pose's smallest and largest z, so the
            // full red-to-blue range is always used.
            if (rescaleZForVisualization) {
                zMin = Float.MAX_VALUE;
                zMax = -Float.MAX_VALUE;
                for (PoseLandmark landmark : landmarks) {
                    zMin = Math.min(zMin, landmark.getPosition3D().getZ());
                    zMax = Math.max(zMax, landmark.getPosition3D().getZ());
                }
            }
            for (PoseLandmark landmark : landmarks) {
                PointF point = translate(landmark.getPosition());
                if (visualizeZ) {
                    // Example: with zMin -200, zMax 600 and z 200, t is 0.5 and the dot is
                    // rgb(128, 0, 128). When every z is equal, zMax equals zMin and t falls back
                    // to 0.5 instead of dividing by zero.
                    float t = zMax > zMin ? (landmark.getPosition3D().getZ() - zMin) / (zMax - zMin) : 0.5f;
                    // With the fixed range, a z outside plus or minus 1000 would give t outside 0
                    // to 1: z 1500 gives 1.25 and is clamped to 1. This keeps each colour
                    // component within 0 to 255.
                    t = Math.max(0f, Math.min(1f, t));
                    // The colour is changed only when visualizeZ is set; otherwise the paint keeps
                    // the white from the constructor.
                    dotPaint.setColor(Color.rgb(Math.round(255 * (1 - t)), 0, Math.round(255 * t)));
                }
                canvas.drawCircle(point.x, point.y, DOT_RADIUS, dotPaint);
                if (showInFrameLikelihood) {
                    // Locale.US keeps the decimal separator a dot on every device. The label sits
                    // up and to the right of the dot, offset by its radius.
                    canvas.drawText(String.format(Locale.US, "%.2f", landmark.getInFrameLikelihood()),
                            point.x + DOT_RADIUS, point.y - DOT_RADIUS, textPaint);
                }
            }
        }
    }
}
