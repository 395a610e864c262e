/*
 * Takes every touch event from its children and does not position them, so it works as a
 * touch-absorbing container.
 */
package com.soldavan.player;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class HideSystemUIViewGroup extends ViewGroup {
    private static final String TAG = HideSystemUIViewGroup.class.getSimpleName();

    public HideSystemUIViewGroup(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        Log.v(TAG, "Intercepted");
        // Returning true routes each gesture to this view instead of its children, and each
        // intercepted event is logged at verbose level.
        return true;
    }
}
