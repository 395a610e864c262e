/*
 * Exposes the JSON module passed to the constructor through the RevelControl contract: name,
 * sequence as z-index, type, playlist and options are read from its fields. initialize, start,
 * stop, dispose, setAutoStart and setVolume do nothing. isAutoStart always returns true and
 * isStarted always returns false.
 */
package com.soldavan.player;

import android.content.Context;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;

import java.util.Iterator;

public class HdmiTVView extends HdmiTVViewBase {
  private static final String TAG = "HdmiTVView";

  /**
   * Read on every getter call rather than copied, so later changes to the module's fields show
   * through.
   */
  private com.soldavan.player.json.Module module;

  public HdmiTVView(Context context, com.soldavan.player.json.Module module) {
    super(context);
    this.module = module;
  }

  @Override
  public void initialize(com.soldavan.player.api.Module module) {

  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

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
    return false;
  }

  @Override
  public void dispose() {

  }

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
  public void setVolume(float value) {
    // Not used
  }
}
