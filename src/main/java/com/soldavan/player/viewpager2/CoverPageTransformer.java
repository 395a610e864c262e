package com.soldavan.player.viewpager2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Cover flow: the pages beside the centre are scaled down by scale per page (not below 0.3),
 * moved by pagerMargin pixels per page plus a space (at most 50 px) away from the centre, and
 * turned by up to rotationY degrees.
 */
public class CoverPageTransformer implements ViewPager2.PageTransformer {
    private static final float SCALE_MIN = 0.3f, SCALE_MAX = 1f;
    private static final float MARGIN_MIN = 0f, MARGIN_MAX = 50f;

    private final float scale;
    private final float pagerMargin;
    private final float spaceValue;
    private final float rotationY;

    public CoverPageTransformer(int scale, int pagerMargin, int spaceValue, int rotationY) {
        this.scale = scale;
        this.pagerMargin = pagerMargin;
        this.spaceValue = spaceValue;
        this.rotationY = rotationY;
    }

    private static float bound(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public void transformPage(@NonNull View view, float position) {
        if (rotationY != 0) {
            float rotation = Math.min(rotationY, Math.abs(rotationY * position));
            view.setRotationY(position < 0 ? rotation : -rotation);
        }
        if (scale != 0) {
            float value = bound(1 - Math.abs(scale * position), SCALE_MIN, SCALE_MAX);
            view.setScaleX(value);
            view.setScaleY(value);
        }
        if (pagerMargin != 0) {
            float margin = pagerMargin * position;
            if (spaceValue != 0) {
                float space = bound(Math.abs(spaceValue * position), MARGIN_MIN, MARGIN_MAX);
                margin += position > 0 ? space : -space;
            }
            view.setTranslationX(margin);
        }
    }
}
