/*
 * A blank view that takes only its name, type and stacking order from its module; start and stop
 * switch visibility and enabled state together, and isStarted follows visibility. Initialization,
 * auto-start and disposal do nothing, and it exposes neither a playlist nor options.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.view.View;

import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.util.Iterator;

public class HotSpotView extends View implements RevelControl {
    private final Module module;

    public HotSpotView(Context context, Module module) {
        super(context);
        // Rejecting null here lets getName, getType and getZIndex dereference module without
        // checks.
        if (module == null) {
            throw new NullPointerException("Module cannot be null for HotSpotView");
        }
        this.module = module;
    }

    @Override
    public void initialize(Module module) {
    }

    @Override
    public void start() {
        this.setVisibility(View.VISIBLE);
        this.setEnabled(true);
    }

    @Override
    public void stop() {
        this.setVisibility(View.GONE);
        this.setEnabled(false);
    }

    @Override
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
    }

    @Override
    public boolean isStarted() {
        // Any setVisibility call, not just start or stop, changes this result; INVISIBLE counts as
        // not started.
        return this.getVisibility() == View.VISIBLE;
    }

    @Override
    public String getName() {
        return module.getName();
    }

    @Override
    public Playlist getPlaylist() {
        return null;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        // Returns null, not an empty iterator.
        return null;
    }

    @Override
    public void dispose() {

    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.getType());
    }

    @Override
    public int getZIndex() {
        return module.getSequence();
    }
}
