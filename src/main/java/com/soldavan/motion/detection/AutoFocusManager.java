package com.soldavan.motion.detection;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps a camera whose focus mode needs explicit requests (auto, macro) in focus by asking for a
 * focus pass every {@link #INTERVAL_MS} ms between {@link #start()} and {@link #stop()}. Cameras in
 * any other focus mode (fixed, continuous) are left alone.
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback {

    private static final String TAG = "AutoFocusManager";
    static final long INTERVAL_MS = 2000L;

    private final Camera mCamera;
    private final boolean mUseAutoFocus;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mFocus = this::focus;
    private boolean mStopped = true;
    private boolean mFocusing = false;

    public AutoFocusManager(Camera camera) {
        mCamera = camera;
        String mode = null;
        try {
            mode = camera.getParameters().getFocusMode();
        } catch (RuntimeException e) {
            Log.w(TAG, e);
        }
        mUseAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)
                || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode);
    }

    public synchronized void start() {
        mStopped = false;
        focus();
    }

    private synchronized void focus() {
        if (!mUseAutoFocus || mStopped || mFocusing) {
            return;
        }
        try {
            mCamera.autoFocus(this);
            mFocusing = true;
        } catch (RuntimeException e) {
            // The camera may refuse while it is busy; try again later.
            Log.w(TAG, "Unexpected exception while focusing", e);
            schedule();
        }
    }

    @Override
    public synchronized void onAutoFocus(boolean success, Camera camera) {
        mFocusing = false;
        schedule();
    }

    private void schedule() {
        if (!mStopped) {
            mHandler.postDelayed(mFocus, INTERVAL_MS);
        }
    }

    public synchronized void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mFocus);
        if (mFocusing) {
            try {
                mCamera.cancelAutoFocus();
            } catch (RuntimeException e) {
                Log.w(TAG, "Unexpected exception while cancelling focusing", e);
            }
            mFocusing = false;
        }
    }
}
