/*
 * Hosts a platform TvView, inflated from a layout, as a player control and plays one fixed TV
 * input through it. The constructor registers an input callback and inflates the view, initialize
 * reads the volume option, start tunes the input and stop resets the view. The started flag keeps
 * repeated start or stop calls harmless and lets the callback re-tune when an input appears.
 * dispose unregisters the callback, so it should be called once the view is no longer used.
 */
package com.soldavan.player.droidlogic;

import android.content.Context;
import android.media.tv.TvInputManager;
import android.media.tv.TvView;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.util.Iterator;

public class TVView extends RelativeLayout implements RevelControl {
    private static final String TAG = TVView.class.getSimpleName();
    private com.soldavan.player.json.Module module;
    /**
     * Set by start and cleared by stop; the input callback reads it to decide whether to re-tune.
     */
    private boolean started = false;
    private boolean autoStart = true;
    /**
     * Stream volume reapplied on every tune; set from the Volume option in initialize or later by
     * setVolume.
     */
    private float volume = 1.0f;

    private android.media.tv.TvView tvView;
    private TvInputManager mTvInputManager;
    private TvInputChangeCallback mTvInputChangeCallback;

    private class TvInputChangeCallback extends TvInputManager.TvInputCallback {
        @Override
        public void onInputAdded(String inputId) {
            Log.v(TAG,  "onInputAdded:" + inputId);
            // A newly added input only triggers a re-tune while playing; resetting first drops the
            // old session before tuning again.
            if (started) {
                tvView.reset();
                startPlay();
            }
        }

        @Override
        public void onInputRemoved(String inputId) {
            Log.v(TAG,  "onInputRemoved:" + inputId);
        }

        @Override
        public void onInputStateChanged(String inputId, int state) {
            Log.v(TAG,  "onInputStateChanged:" + inputId + ",state:" + state);
        }

        @Override
        public void onInputUpdated(String inputId) {
            Log.v(TAG,  "onInputUpdated:" + inputId);
        }
    }

    public TVView(Context context, com.soldavan.player.json.Module module) {
        super(context);

        this.module = module;
        mTvInputManager = (TvInputManager) getContext().getSystemService(Context.TV_INPUT_SERVICE);
        mTvInputChangeCallback = new TvInputChangeCallback();
        // new Handler() binds to the calling thread's Looper, so input callbacks arrive on that
        // thread, and constructing this view on a thread without a Looper throws.
        mTvInputManager.registerCallback(mTvInputChangeCallback, new Handler());

        LayoutInflater layoutInflater = (LayoutInflater)getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.droidlogic_tv, this, true);
        // Must follow inflate, since the child view only exists once the layout has been attached
        // to this view.
        tvView = findViewById(R.id.tv_view);
    }

    private void startPlay(){
        Uri uri = Uri.parse("content://android.media.tv/passthrough/com.droidlogic.tvinput%2F.services.Hdmi1InputService%2FHW5");
        // The input id and URI are fixed, so every start tunes the same input whatever the
        // module's playlist or options hold.
        tvView.tune("com.droidlogic.tvinput/.services.Hdmi1InputService/HW5", uri);
        // Applied after tune so each new session, including re-tunes from the callback, gets the
        // stored level.
        tvView.setStreamVolume(volume);
    }


    public void setVolume(float newVolume) {
        // The 0..1 value becomes a whole percentage before scaling, e.g. 0.5 becomes 50 and 0.755
        // truncates to 75; the scaled result is kept so later tunes reuse it.
        float fVolume = volume = Utils.getScaledVolume((int)(newVolume * 100.0f));
        tvView.setStreamVolume(fVolume);
    }

    /** RevelControl methods **/
    @Override
    public String getName() {
        return module.name;
    }

    @Override
    public int getZIndex() {
        return module.sequence;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public Playlist getPlaylist() {
        return module.playlist;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // Scans the options of the module given at construction; a Volume value such as "0.8" goes
        // through the same percentage scaling as setVolume, and a non-numeric value throws
        // NumberFormatException out of this method.
        for(com.soldavan.player.json.Option o : this.module.options){
            if ("Volume".equals(o.name)) {
                volume = Utils.getScaledVolume((int)(Float.parseFloat(o.value) * 100.0f));
            }
        }

    }

    @Override
    public void start() {
        // Repeated start calls tune only once until stop clears the flag.
        if (!started) {
            started = true;
            startPlay();
        }
    }
    @Override
    public void stop() {
        if (started) {
            started = false;
            // Resetting the TvView ends the tuned session; the input callback stays registered
            // until dispose.
            tvView.reset();
        }
    }

    @Override
    public void dispose() {
        mTvInputManager.unregisterCallback(mTvInputChangeCallback);
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean flag) {
        autoStart = flag;
    }
}
