/*
 * Draws one detected face on the overlay as a box mapped through the overlay's transformation
 * matrix, plus a dot at the centroid of both eyes and the top-centre of the box. Colours are fixed
 * in the constructor. The box is green only if isCentered holds at that moment. The dot is green
 * only if the recognition title is exactly "mask". draw reads the volatile face field once into a
 * local before using it.
 */
package com.soldavan.player.mlkit.facedetection;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceLandmark;
import com.soldavan.player.mlkit.common.GraphicOverlay;
import com.soldavan.player.tflite.Classifier;

/** Graphic instance for rendering a face's bounding box and center point within the associated graphic overlay view. */
public class FaceGraphic extends GraphicOverlay.Graphic {

  private static final String TAG = "FaceGraphic";

  /**
   * Radius used by drawFaceLandmark for landmark circles.
   */
  private static final float FACE_POSITION_RADIUS = 4.0f;

  private static final float BOX_STROKE_WIDTH = 5.0f;
  private static final float DOT_STROKE_WIDTH = 2.0f;

  private static final float ID_TEXT_SIZE = 30.0f;
  private static final float ID_Y_OFFSET = 6.0f;
  private static final float ID_X_OFFSET = -50.0f;

  private boolean isMask;
  private final Paint facePositionPaint;
  private final Paint idPaint;
  private final Paint boxPaint;
  private final Paint dotPaint;
  private final Paint gradient;

  private volatile Face face;

  private GraphicOverlay overlay;
  private int facing;

  public FaceGraphic(GraphicOverlay overlay, Face face, Classifier.Recognition mask) {
    super(overlay);
    this.overlay = overlay;
    this.face = face;
    this.facing = facing;

    if (mask != null) {
      // A null recognition leaves isMask false, so the dot stays white.
      isMask = ("mask".equals(mask.getTitle())) ? true : false;
    }

    facePositionPaint = new Paint();
    facePositionPaint.setColor(Color.WHITE);
    facePositionPaint.setStyle(Paint.Style.STROKE);
    facePositionPaint.setStrokeWidth(DOT_STROKE_WIDTH);

    idPaint = new Paint();
    idPaint.setColor(Color.WHITE);
    idPaint.setTextSize(ID_TEXT_SIZE);

    boxPaint = new Paint();
    // Evaluated once here, so the box colour does not change if the face moves later.
    boxPaint.setColor(isCentered() ? Color.GREEN : Color.WHITE);
    boxPaint.setStyle(Paint.Style.STROKE);
    boxPaint.setStrokeWidth(BOX_STROKE_WIDTH);

    dotPaint = new Paint();
    dotPaint.setColor(isMask ? Color.GREEN : Color.WHITE);
    dotPaint.setStyle(Paint.Style.STROKE);
    // Set after setColor, so this alpha replaces the colour's alpha and makes the dot half
    // transparent.
    dotPaint.setAlpha(125);
    dotPaint.setStrokeWidth(BOX_STROKE_WIDTH);

    gradient = new Paint();
    gradient.setColor(Color.BLACK);
    gradient.setStrokeWidth(1.0f);
    gradient.setStyle(Paint.Style.FILL_AND_STROKE);
    // A radial shader centred at (100, 100) with radius 75, fading from red to transparent and
    // mirrored beyond the radius.
    gradient.setShader(new RadialGradient(100, 100, 75, Color.RED, 0x00000000, Shader.TileMode.MIRROR));
  }

  /** Returns whether this face is positioned in the center */
  @Override
  public boolean isCentered() {
    float x = translateX(face.getBoundingBox().centerX());
    float y = translateY(face.getBoundingBox().centerY());

    Rect boxRect = scaleRect(face.getBoundingBox());

    // The scaled box must be strictly between 400 and 500 px wide, and its centre must lie within
    // 20 px of the overlay centre. For example, a 450-wide box at (542, 962) on a 1080x1920
    // overlay is centred.
    if (boxRect.width() > 400 && boxRect.width() < 500) {
      if (Math.abs(x - (overlay.getWidth() / 2.0f)) < 20
        && Math.abs(y - (overlay.getHeight() / 2.0f)) < 20
      ) {
        Log.d(TAG, "Centered");
        return true;
      }
    }

    return false;
  }

  /**
   * Draws the face annotations for position on the supplied canvas.
   */
  @Override
  public synchronized void draw(Canvas canvas) {
    // A single read of the volatile field keeps the whole draw on one Face.
    Face face = this.face;
    if (face == null) {
      return;
    }

    FaceLandmark leye = face.getLandmark(FaceLandmark.LEFT_EYE);
    FaceLandmark reye = face.getLandmark(FaceLandmark.RIGHT_EYE);
    float cx = translateX(face.getBoundingBox().exactCenterX());
    float cy = translateY(face.getBoundingBox().exactCenterY());

    final RectF boxRect = new RectF(face.getBoundingBox());
    getTransformationMatrix().mapRect(boxRect);

    float xOffset = scale(face.getBoundingBox().width() / 2.0f);
    float yOffset = scale(face.getBoundingBox().height() / 2.0f);
    // The box's top edge in overlay coordinates: the centre minus half the scaled height.
    float top = cy - yOffset;

    // Draws a bounding box around the face.
    canvas.drawRect(boxRect, boxPaint);

    // center point
    if (leye != null && reye != null) {
      // Drawn only when both eyes are detected. Eyes at (100, 200) and (160, 200) with top (130,
      // 140) give a centroid of (130, 180).
      PointF center = centroid(translate(leye.getPosition()), translate(reye.getPosition()), new PointF(cx, top));
      canvas.drawCircle(center.x, center.y, 5, dotPaint);
    }
  }

  private void drawFaceLandmark(Canvas canvas, @FaceLandmark.LandmarkType int landmarkType) {
    FaceLandmark faceLandmark = face.getLandmark(landmarkType);
    // Missing landmarks are skipped; the others get a circle at their translated overlay position.
    if (faceLandmark != null) {
      canvas.drawCircle(translateX(faceLandmark.getPosition().x), translateY(faceLandmark.getPosition().y), FACE_POSITION_RADIUS, facePositionPaint);
    }
  }

  private PointF centroid(PointF a, PointF b, PointF c) {
    // Plain mean of the three points on each axis.
    float centroidX = (a.x + b.x + c.x) / 3;
    float centroidY = (a.y + b.y + c.y) / 3;
    return new PointF(centroidX, centroidY);
  }
}
