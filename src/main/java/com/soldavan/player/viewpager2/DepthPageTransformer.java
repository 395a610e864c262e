/*
 * A ViewPager2 page transformer: the page at or left of centre stays untouched and slides
 * normally, while the page to its right is held in place behind it, faded and scaled up as it
 * nears centre.
 */
package com.soldavan.player.viewpager2;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Slides the leaving page away as usual while the next one grows in from behind it.
 */
public class DepthPageTransformer implements ViewPager2.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(@NonNull View view, float position) {
        int pageWidth = view.getWidth();
        // Pages more than one page away are hidden.
        if (position < -1 || position > 1) {
            view.setAlpha(0f);
        } else if (position <= 0) {
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setTranslationZ(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else {
            view.setAlpha(1 - position);
            // Cancels the pager's own slide so the incoming page stays put, drawn behind by the -1
            // Z.
            view.setTranslationX(pageWidth * -position);
            view.setTranslationZ(-1f);
            // Position 0.5 gives 0.75 + 0.25 * 0.5 = 0.875; position 0 gives full size.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        }
    }
}
