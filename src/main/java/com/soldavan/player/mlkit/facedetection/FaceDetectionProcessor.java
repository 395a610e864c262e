/*
 * Runs ML Kit face detection on each camera frame through the base class, then, if the mask
 * classifier loaded, classifies each detected face with a TFLite model. Each face is cropped out
 * of the frame bitmap into one shared 224x224 bitmap, classified, and stored in a map keyed by the
 * Face. onSuccess then adds a FaceGraphic per face to the overlay and passes the frame, faces,
 * overlay and map to an optional listener. onFailure logs the error and forwards it to the same
 * listener.
 */
package com.soldavan.player.mlkit.facedetection;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.soldavan.player.mlkit.common.FrameMetadata;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.mlkit.common.VisionProcessorBase;
import com.soldavan.player.tflite.Classifier;
import com.soldavan.player.tflite.TFLiteObjectDetectionAPIModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceDetectionProcessor extends VisionProcessorBase<List<Face>> {

  private static final String TAG = "FaceDetectionProcessor";

  /**
   * Passed to the model factory as its quantized flag.
   */
  private static final boolean TF_OD_API_IS_QUANTIZED = false;
  private static final String TF_OD_API_MODEL_FILE = "mask_detector.tflite";
  private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/mask_labelmap.txt";
  // Minimum detection confidence to track a detection.
  private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.5f;
  /**
   * Side of the square crop fed to the classifier; it also sizes faceBmp.
   */
  private static final int TF_OD_API_INPUT_SIZE = 224;
  private static final boolean MAINTAIN_ASPECT = false;

  private final FaceDetector detector;

  private Classifier classifier;

  /**
   * Shared crop target: each face in classify overwrites it through a Canvas, so it only ever
   * holds the most recent face.
   */
  private Bitmap faceBmp = null;

  /**
   * The default options turn on classification, all landmarks and tracking; FaceGraphic needs the
   * eye landmarks to place its dot.
   */
  public FaceDetectionProcessor(Context context) {
    this(
      context,
      new FaceDetectorOptions.Builder()
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
        .enableTracking()
        .build());
  }

  public FaceDetectionProcessor(Context context, FaceDetectorOptions options) {
    super(context, true);
    Log.v("LogTagForTest", "Face detector options: " + options);
    detector = FaceDetection.getClient(options);

    try {

      classifier =
        TFLiteObjectDetectionAPIModel.create(
          context.getAssets(),
          TF_OD_API_MODEL_FILE,
          TF_OD_API_LABELS_FILE,
          TF_OD_API_INPUT_SIZE,
          TF_OD_API_IS_QUANTIZED);
    } catch (final IOException e) {
      // If the model cannot be loaded, classifier stays null and onSuccess skips classification,
      // so faces are still drawn but with no recognition.
      Log.e(TAG, "Exception initializing classifier!", e);
    }


    faceBmp = Bitmap.createBitmap(
      TF_OD_API_INPUT_SIZE,
      TF_OD_API_INPUT_SIZE,
      Bitmap.Config.ARGB_8888);

  }

  // Listener
  public interface FaceDetectionResultListener {
    void onFailure(Exception e);

    void onSuccess(
      Bitmap originalCameraImage,
      List<Face> facesList,
      GraphicOverlay graphicOverlay,
      Map<Face, Classifier.Recognition> faceRecognitionMap);
  }

  /**
   * Optional; when null, results only go to the overlay.
   */
  FaceDetectionResultListener faceDetectionResultListener;

  public void setFaceDetectionResultListener(FaceDetectionResultListener faceDetectionResultListener) {
    this.faceDetectionResultListener = faceDetectionResultListener;
  }


  /**
   * Returns one Recognition per face, in frame coordinates, carrying the top label, its confidence
   * and a colour when the confidence is high enough.
   */
  private Map<Face, Classifier.Recognition> classify(
    List<Face> faces,
    Matrix frameToCropTransform,
    Bitmap bmp) {

    final Canvas canvas = new Canvas(faceBmp);

    Map<Face, Classifier.Recognition> faceRecognitionMap = new HashMap<Face, Classifier.Recognition>();

    for (Face face : faces) {

      // camera frame to face bounds
      final RectF boundingBox = new RectF(face.getBoundingBox());
      final RectF faceBB = new RectF(boundingBox);
      frameToCropTransform.mapRect(boundingBox);

      // Crop out bounding box from source frame, scaling by required size for detection model.
      float sx = ((float) TF_OD_API_INPUT_SIZE) / faceBB.width();
      float sy = ((float) TF_OD_API_INPUT_SIZE) / faceBB.height();
      Matrix matrix = new Matrix();
      matrix.postTranslate(-faceBB.left, -faceBB.top);
      matrix.postScale(sx, sy);
      canvas.drawBitmap(bmp, matrix, null);

      final long startTime = SystemClock.uptimeMillis();
      // faceBmp must be fully drawn before this call, because the next face overwrites it.
      List<Classifier.Recognition> results = classifier.recognizeImage(faceBmp);
      Classifier.Recognition head = null;

      // check probabilities if is mask
      Integer color = 0xff0000ff;
      float conf = -1.0F;
      String title = "";
      if (results.size() > 0) {
        head = results.get(0);
        conf = head.getConfidence();
        // Only the top result counts, and only at 0.6 or above. A 0.55 result resets conf to -1
        // and keeps the empty title. Id "0" turns the colour green; any other id turns it red.
        if (conf >= 0.6f) {
          title = head.getTitle();
          color = (head.getId().equals("0")) ? 0xff00ff00 : 0xffff0000;
        } else {
          conf = -1.0F;
        }
      }

      // The id is always "0", and the location is the unmapped face box, not the crop coordinates.
      Classifier.Recognition head0 = new Classifier.Recognition(
        "0",
        title,
        conf,
        faceBB);

      head0.setColor(color);
      head0.setLocation(faceBB);
      faceRecognitionMap.put(face, head0);

    }

    return faceRecognitionMap;
  }

  @Override
  public void stop() {
    super.stop();
    // Closes the ML Kit detector after the base class has stopped.
    detector.close();
  }

  @Override
  protected Task<List<Face>> detectInImage(InputImage image) {
    return detector.process(image);
  }

  @Override
  protected void onSuccess(List<Face> faces, GraphicOverlay graphicOverlay, final FrameMetadata frameMetadata, final Bitmap bitmap) {
    // Classify each face and add a graphic for it to the overlay.
    Map<Face, Classifier.Recognition> faceRecognitionMap = new HashMap<Face, Classifier.Recognition>();
    // If the classifier is missing, the map stays empty, so every lookup below yields null.
    if (classifier != null) {
      faceRecognitionMap = classify(
        faces,
        graphicOverlay.getTransformationMatrix(),
        bitmap);
    }


    for (Face face : faces) {
      graphicOverlay.add(new FaceGraphic(graphicOverlay, face, faceRecognitionMap.get(face)));
    }

    // Callback
    if (faceDetectionResultListener != null) {
      // The listener gets the same map that was used to build the graphics.
      faceDetectionResultListener.onSuccess(
        bitmap,
        faces,
        graphicOverlay,
        faceRecognitionMap);
    }
  }

  @Override
  protected void onFailure(Exception e) {
    Log.e(TAG, "Face detection failed " + e);
    // Callback
    if (faceDetectionResultListener != null) {
      // Forwards the detection failure after logging it.
      faceDetectionResultListener.onFailure(e);
    }
  }
}
