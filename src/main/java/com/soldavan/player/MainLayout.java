/*
 * Absolute-position container that acts as a Template, holding RevelControl children. start fades
 * the layout in and starts children marked auto-start. stop fades it out, then stops every control
 * child and runs an optional callback. Multi-finger holds are also watched: four fingers held for
 * 5 s show the volume panel, five open the activity's options menu, reached through a weak
 * reference set by setMainActivity.
 */
package com.soldavan.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.AbsoluteLayout;

import com.soldavan.player.api.OrientationType;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.Template;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MainLayout extends AbsoluteLayout implements Template {

    private static final String TAG = MainLayout.class.getSimpleName();
    /**
     * Fade duration in milliseconds for both start and stop.
     */
    private static final int TRANSITION_DURATION = 250;
    private String name;
    private String description;
    private int id;
    private double scale;
    private String backColor;
    private OrientationType orientation;
    /**
     * Weak reference so the layout does not keep the activity alive. Both gesture runnables stop
     * early while it is unset.
     */
    private WeakReference<MainActivity> mRef;

    public MainLayout(Context context) {
        super(context);
    }

    public MainLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMainActivity(MainActivity activity) {
        this.mRef = new WeakReference<>(activity);
    }

    /**
     * Returns the same value as the id field, since setId forwards to super.
     */
    @Override
    public int
    getId() {
        return super.getId();
    }

    @Override
    public String getName() {
        return name;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public double getScale() {
        return scale;
    }

    @Override
    public void setId(int id) {
        this.id = id;
        super.setId(id);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getScript() {
        return null;
    }

    public void setScript(String script) {

    }

    @Override
    public void start() {
        ViewPropertyAnimator anim  = this.animate().alpha(1).setDuration(TRANSITION_DURATION);
        anim.start();
        // Only direct children implementing RevelControl are considered, and non-auto-start ones
        // stay idle.
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof RevelControl) {
                RevelControl c = (RevelControl)v;
                if (c.isAutoStart()) {
                    c.start();
                }
            }
        }
    }

    @Override
    public void stop() {
        this.stop(null);
    }

    @Override
    public void stop(final Runnable run) {
        // Children are stopped only after the fade-out ends, so they stay visible while fading.
        ViewPropertyAnimator anim  = this.animate().alpha(0).setDuration(TRANSITION_DURATION).withEndAction(() -> internalStop(run));
        anim.start();
    }

    private void internalStop(Runnable run) {
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof RevelControl) {
                RevelControl c = (RevelControl) v;
                c.stop();
            }
        }
        if (run != null)
            run.run();
    }

    /**
     * Collects a snapshot list, so later child changes do not affect the returned iterator.
     */
    @Override
    public Iterator<? extends RevelControl> getModules() {
        List<RevelControl> l = new ArrayList<>();
        for (int i = 0; i < this.getChildCount(); i++) {
            View v = this.getChildAt(i);
            if (v instanceof RevelControl)
                l.add((RevelControl) v);
        }
        return l.iterator();
    }

    public OrientationType setOrientation(OrientationType orientation) {
        this.orientation = orientation;
        return orientation;
    }

    @Override
    public OrientationType getOrientation() {
        return this.orientation;
    }

    @Override
    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    /**
     * Created on the constructing thread's looper, where the delayed gesture runnables run.
     */
    private final Handler mHandler = new Handler();
    /**
     * Fires 5 s after a fifth finger lands, unless any finger lifts first.
     */
    private final Runnable mSettingsRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mSettingsRunnable);
            if (mRef == null)
                return;
            MainActivity activity = mRef.get();
            if (activity == null)
                return;
            activity.openOptionsMenu();
        }
    };
    private final Runnable mVolumeRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(mVolumeRunnable);
            // Needs setMainActivity to have been called even though only the context is used.
            if (mRef == null)
                return;
            AudioManager audioManager =
                    (AudioManager) MainLayout.this.getContext().getSystemService(Context.AUDIO_SERVICE);
            // ADJUST_SAME with FLAG_SHOW_UI shows the volume panel without changing the level.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        }
    };

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        final int actionCode = action & MotionEvent.ACTION_MASK;
        switch (actionCode) {
            // The event is copied with obtain because the framework reuses the original after
            // dispatch.
            case MotionEvent.ACTION_DOWN:
                // Single finger down
                MainActivity.Globals.put("lastTouchEvent", MotionEvent.obtain(ev));
                break;
            // Lifting any one finger cancels a pending hold action.
            case MotionEvent.ACTION_POINTER_UP:
                mHandler.removeCallbacks(mSettingsRunnable);
                mHandler.removeCallbacks(mVolumeRunnable);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                int cnt = ev.getPointerCount();
                mHandler.removeCallbacks(mSettingsRunnable);
                mHandler.removeCallbacks(mVolumeRunnable);
                // The count includes the finger just landing. A fourth finger schedules the volume
                // panel; a fifth cancels that and schedules the menu. Removing callbacks before
                // posting keeps a repeated call for the same event from scheduling twice.
                if (cnt == 5) {
                    mHandler.postDelayed(mSettingsRunnable, 5000);
                } else if (cnt == 4) {
                    mHandler.postDelayed(mVolumeRunnable, 5000);
                }
                MainActivity.Globals.put("lastTouchEvent", MotionEvent.obtain(ev));
                break;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Feeds every event to the gesture tracking before children see it, then intercepts only as
     * the base class would.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        this.onTouchEvent(ev);
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
