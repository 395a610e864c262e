/*
 * Base layout for HDMI TV views that adds an abstract setVolume to the RevelControl contract.
 */
package com.soldavan.player;

import android.content.Context;
import android.widget.RelativeLayout;

import com.soldavan.player.api.RevelControl;

abstract class HdmiTVViewBase extends RelativeLayout implements RevelControl {
  public HdmiTVViewBase(Context context) {
    super(context);
  }

  public abstract void setVolume(float value);
}
