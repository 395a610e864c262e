/*
 * A plain View that acts as a RevelControl. start shows and enables it, and stop hides it with
 * GONE and disables it. Name, z-index and type come from the API module given to the constructor.
 * It reports itself as always auto-started and started, even after stop.
 */
package com.soldavan.player;

import android.content.Context;
import android.view.View;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.util.Iterator;

public class HotSpotView extends View implements RevelControl {
  private final com.soldavan.player.api.Module module;

  public HotSpotView(Context context, com.soldavan.player.api.Module module) {
    super(context);
    this.module = module;
  }

  @Override
  public void initialize(com.soldavan.player.api.Module module) {

  }

  @Override
  public void start() {
    setVisibility(View.VISIBLE);
    setEnabled(true);
  }

  @Override
  public void stop() {
    // GONE also removes the view from layout, and disabling it stops it from responding to input
    // while hidden.
    setVisibility(View.GONE);
    setEnabled(false);
  }

  @Override
  public void setAutoStart(boolean autoStart) {

  }

  @Override
  public boolean isAutoStart() {
    return true;
  }

  @Override
  public boolean isStarted() {
    return true;
  }

  @Override
  public void dispose() {

  }

  @Override
  public String getName() {
    return module.getName();
  }

  @Override
  public int getZIndex() {
    return module.getSequence();
  }

  @Override
  public ModuleType getType() {
    return ModuleType.fromString(module.getType());
  }

  @Override
  public Playlist getPlaylist() {
    // This view has no playlist or options, so callers must handle null here and from getOptions.
    return null;
  }

  @Override
  public Iterator<? extends Option> getOptions() {
    return null;
  }
}
