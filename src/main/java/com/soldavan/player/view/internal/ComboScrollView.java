/*
 * A ScrollView that reports to one listener, after each scroll change, whether the top and the
 * bottom have been reached and the new vertical offset.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class ComboScrollView extends ScrollView {
    public ComboScrollView(Context context) { super(context); }

    public ComboScrollView(Context context, AttributeSet attrs) { super(context, attrs); }

    public ComboScrollView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public interface OnScrollPositionListener {
        void onTop(boolean value);
        void onBottom(boolean value);
        void onPositionChanged(int scrollPositionY);
    }

    /**
     * Only one listener is held and the setter replaces it; while it is null nothing is reported.
     */
    private OnScrollPositionListener onScrollPositionListener;

    public void setOnScrollLimitListener(OnScrollPositionListener l)
    {
        onScrollPositionListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // The last child is taken as the scrolled content. With no child there is nothing to report.
        View view = getChildAt(getChildCount() - 1);
        if (view == null)
            return;
        // The content still below the visible area. For example, with the child's top at 0 and
        // bottom at 1000, a height of 400 and a scroll of 600: 1000 - (400 + 600 + 0) = 0, so the
        // bottom is reached.
        int diff = (view.getBottom() - (getHeight() + getScrollY() + view.getTop()));

        if (onScrollPositionListener != null)
            onScrollPositionListener.onTop(view.getTop() == t);

        if (onScrollPositionListener != null)
            onScrollPositionListener.onBottom(diff <= 0);

        if (onScrollPositionListener != null)
            onScrollPositionListener.onPositionChanged(t);
    }

}
