/*
 * Presents an HDMI input module as a RevelControl view that plays nothing. The name, type,
 * playlist and options are read straight from the module given to the constructor, while
 * initialize, start, stop, setVolume, setAutoStart and dispose do nothing. It always reports auto
 * start as true and started as false.
 */
package com.soldavan.player.view.internal;

import android.content.Context;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.json.Module;

import java.util.Iterator;

public class HdmiTVView extends HdmiTVViewBase {
  private static final String TAG = HdmiTVView.class.getSimpleName();

  private final Module module;

  public HdmiTVView(Context context, Module module) {
    super(context);
    this.module = module;
  }

  @Override
  public void initialize(com.soldavan.player.api.Module module) {
  }

  @Override
  public String getName() {
    return module.name;
  }

  @Override
  public int getZIndex() {
    // The module's sequence serves as the stacking order.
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
  public void setVolume(float volume) {

  }

  @Override
  public boolean isAutoStart() {
    return true;
  }

  @Override
  public void setAutoStart(boolean autoStart) {

  }

  @Override
  public void start() {

  }

  @Override
  public void stop() {

  }

  @Override
  public boolean isStarted() {
    return false;
  }

  @Override
  public void dispose() {

  }
}
