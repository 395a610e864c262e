/*
 * Stand-in for the cover-flow library's container (me.crosswall.lib.coverflow, not served here): a
 * FrameLayout that holds a ViewPager narrower than itself, lets the neighbour pages show beside it
 * and turns a tap on a page into an item click.
 */
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout {
    public interface PageItemClickListener {
        void onItemClick(View view, int position);
    }

    private ViewPager pager;
    private PageItemClickListener pageItemClickListener;
    private final GestureDetector tapDetector;

    public PagerContainer(Context context) {
        this(context, null);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTap(e.getX(), e.getY());
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof ViewPager) {
                pager = (ViewPager) getChildAt(i);
                break;
            }
        }
    }

    public ViewPager getViewPager() {
        return pager;
    }

    public void setPageItemClickListener(PageItemClickListener listener) {
        this.pageItemClickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps are watched here; the pager still gets every event for its swipes.
        tapDetector.onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A touch beside the pager (on a neighbour page) is handed to the pager as if it were on it.
        boolean tapped = tapDetector.onTouchEvent(ev);
        if (pager == null) return tapped;
        MotionEvent shifted = MotionEvent.obtain(ev);
        shifted.offsetLocation(-pager.getLeft(), -pager.getTop());
        boolean handled = pager.dispatchTouchEvent(shifted);
        shifted.recycle();
        return handled || tapped;
    }

    /**
     * Finds the page under (x, y), in this container's coordinates, and reports it.
     */
    boolean onTap(float x, float y) {
        if (pager == null || pageItemClickListener == null || pager.getAdapter() == null) return false;
        int width = pager.getWidth();
        if (width <= 0) return false;
        float px = x - pager.getLeft();
        int offset = (int) Math.floor(px / width);
        int position = pager.getCurrentItem() + offset;
        if (position < 0 || position >= pager.getAdapter().getCount()) return false;
        View page = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            float left = child.getLeft() - pager.getScrollX() + pager.getLeft();
            if (x >= left && x < left + child.getWidth()) {
                page = child;
                break;
            }
        }
        pageItemClickListener.onItemClick(page, position);
        return true;
    }
}
