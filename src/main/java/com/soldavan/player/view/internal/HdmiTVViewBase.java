/*
 * Abstract RelativeLayout base for HDMI views that adds the RevelControl contract and requires
 * subclasses to implement setVolume.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.widget.RelativeLayout;

import com.soldavan.player.api.RevelControl;

abstract class HdmiTVViewBase extends RelativeLayout implements RevelControl {

  public HdmiTVViewBase(Context context) {
    super(context);
  }

  public abstract void setVolume(float volume);
}
