package com.soldavan.player.camera.hardware;

import android.graphics.Rect;

import com.soldavan.player.camera.Size;

/**
 * An implementation of {@link PreviewScalingStrategy} that stretches the preview to fill the
 * whole container without maintaining aspect ratio.
 */
public class FitXYStrategy extends PreviewScalingStrategy {
  
  private static final String TAG = "FitXYStrategy";
  
  @Override
  protected float getScore(Size previewSize, Size visibleSize) {
    // A non-positive preview dimension scores 0, so such sizes lose to every valid one.
    if (previewSize.width <= 0 || previewSize.height <= 0) {
      return 0.0f;
    }
    // The scale ratio is calculated from the preview size and visible size
    float widthScore = 1.0f / absRatio(previewSize.width * 1.0f / visibleSize.width);
    float heightScore = 1.0f / absRatio(previewSize.height * 1.0f / visibleSize.height);

    float ratioDistortion = absRatio(previewSize.width * 1.0f / previewSize.height
        / (visibleSize.width * 1.0f / visibleSize.height));
    // Aspect mismatch is penalised cubed: a 2x ratio difference cuts the score to 1/8.
    float ratioDistortionScore = 1.0f / ratioDistortion;
    ratioDistortionScore /= ratioDistortion;
    ratioDistortionScore /= ratioDistortion;

    return widthScore * heightScore * ratioDistortionScore;
  }

  @Override
  public Rect scalePreview(Size previewSize, Size length) {
    // Fills the whole target and ignores previewSize, so the image stretches when aspects differ.
    return new Rect(0, 0, length.width, length.height);
  }

  // The higher number of the two.
  private static float absRatio(float ratio) {
    // Folds a ratio and its inverse to the same value of at least 1, e.g. 0.5 and 2 both give 2.
    return ratio < 1f ? (1 / ratio) : ratio;
  }

}
