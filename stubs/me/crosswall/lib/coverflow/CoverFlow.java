/*
 * Stand-in for the cover-flow library's builder (me.crosswall.lib.coverflow, not served here): sets
 * a page transformer on a ViewPager that scales, spaces and turns the pages beside the current one.
 */
package me.crosswall.lib.coverflow;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import me.crosswall.lib.coverflow.core.Utils;

public class CoverFlow {
    public static final float SCALE_MIN = 0.3f;
    public static final float SCALE_MAX = 1.0f;
    public static final float MARGIN_MIN = 0f;
    public static final float MARGIN_MAX = 50f;

    private final ViewPager pager;
    private final float scale, pagerMargin, spaceSize, rotationY;

    private CoverFlow(Builder builder) {
        this.pager = builder.pager;
        this.scale = builder.scale;
        this.pagerMargin = builder.pagerMargin;
        this.spaceSize = builder.spaceSize;
        this.rotationY = builder.rotationY;
        if (pager == null) throw new IllegalArgumentException("A ViewPager is required");
        pager.setPageTransformer(false, this::transformPage);
    }

    void transformPage(View page, float position) {
        if (rotationY != 0) {
            float rotation = Math.min(rotationY, Math.abs(rotationY * position));
            page.setRotationY(position < 0 ? rotation : -rotation);
        }
        if (scale != 0) {
            float value = Utils.getFloat(1 - Math.abs(scale * position), SCALE_MIN, SCALE_MAX);
            page.setScaleX(value);
            page.setScaleY(value);
        }
        if (pagerMargin != 0) {
            float margin = pagerMargin * position;
            if (spaceSize != 0) {
                float space = Utils.getFloat(Math.abs(spaceSize * position), MARGIN_MIN, MARGIN_MAX);
                margin += position > 0 ? space : -space;
            }
            page.setTranslationX(margin);
        }
    }

    public static class Builder {
        private ViewPager pager;
        private float scale, pagerMargin, spaceSize, rotationY;

        public Builder with(ViewPager pager) {
            this.pager = pager;
            return this;
        }

        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder pagerMargin(float pagerMargin) {
            this.pagerMargin = pagerMargin;
            return this;
        }

        public Builder spaceSize(float spaceSize) {
            this.spaceSize = spaceSize;
            return this;
        }

        public Builder rotationY(float rotationY) {
            this.rotationY = rotationY;
            return this;
        }

        public CoverFlow build() {
            return new CoverFlow(this);
        }
    }
}
