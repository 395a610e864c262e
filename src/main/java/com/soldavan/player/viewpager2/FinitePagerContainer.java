package com.soldavan.player.viewpager2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Holds the ViewPager2 of a pager module without clipping it, so the pages beside the current
 * one can show, and sets the slide effects on it. The pager is the first ViewPager2 child.
 */
public class FinitePagerContainer extends FrameLayout {
    private ViewPager2 pager;

    public FinitePagerContainer(Context context) {
        this(context, null);
    }

    public FinitePagerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FinitePagerContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
        setClipToPadding(false);
    }

    public ViewPager2 getViewPager() {
        if (pager == null) {
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) instanceof ViewPager2) {
                    pager = (ViewPager2) getChildAt(i);
                    break;
                }
            }
        }
        return pager;
    }

    /**
     * Sets the transformer, or none (pages slide plainly) for null. The pages' former transforms
     * are undone first.
     */
    public void setPagerTransformer(@Nullable ViewPager2.PageTransformer transformer) {
        ViewPager2 viewPager = getViewPager();
        if (viewPager == null) return;
        if (transformer == null) {
            viewPager.setPageTransformer((page, position) -> reset(page));
        } else {
            viewPager.setPageTransformer((page, position) -> {
                reset(page);
                transformer.transformPage(page, position);
            });
        }
        viewPager.requestTransform();
    }

    private static void reset(View page) {
        page.setAlpha(1f);
        page.setTranslationX(0f);
        page.setTranslationY(0f);
        page.setTranslationZ(0f);
        page.setScaleX(1f);
        page.setScaleY(1f);
        page.setRotationY(0f);
    }

    private boolean isHorizontal() {
        ViewPager2 viewPager = getViewPager();
        return viewPager == null || viewPager.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL;
    }

    private void translate(View page, float pixels) {
        if (isHorizontal()) page.setTranslationX(pixels);
        else page.setTranslationY(pixels);
    }

    private float size(View page) {
        return isHorizontal() ? page.getWidth() : page.getHeight();
    }

    /**
     * Pages beside the centre come offset pixels nearer to it (so their edges show), shrink
     * towards minScale and fade towards minAlpha.
     */
    public void setSimpleSlider(float offset, float minScale, float minAlpha) {
        setPagerTransformer((page, position) -> {
            float distance = Math.min(1f, Math.abs(position));
            translate(page, -position * offset);
            float scale = 1 - (1 - minScale) * distance;
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(1 - (1 - minAlpha) * distance);
        });
    }

    /**
     * Pages beside the centre slide under it: each is drawn behind the one nearer the centre,
     * pulled in by scaleStep of its size less gap pixels, scaled down by scaleStep, turned by
     * rotation degrees and faded by alphaStep per page.
     */
    public void setOverlapSlider(float rotation, float alphaStep, float scaleStep, float gap) {
        setPagerTransformer((page, position) -> {
            float distance = Math.abs(position);
            float scale = Math.max(0f, 1 - scaleStep * distance);
            page.setScaleX(scale);
            page.setScaleY(scale);
            translate(page, -position * (size(page) * scaleStep - gap));
            page.setTranslationZ(-distance);
            page.setRotationY(-position * rotation);
            page.setAlpha(Math.max(0f, 1 - alphaStep * distance));
        });
    }

    /**
     * The pages still to come wait stacked behind the current one, scaled to minScale and
     * offset pixels apart; the current page slides off over them.
     */
    public void setStackSlider(float minScale, float offset) {
        setPagerTransformer((page, position) -> {
            if (position <= 0) return;
            translate(page, -position * size(page) + position * offset);
            float scale = minScale + (1 - minScale) * Math.max(0f, 1 - position);
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setTranslationZ(-position);
        });
    }
}
