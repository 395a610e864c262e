/*
 * Stand-in for the Unity engine's UnityPlayer (an engine, not served by Maven Central): a plain
 * view that accepts the calls the player makes and renders nothing.
 */
package com.unity3d.player;

import android.content.Context;
import android.view.Surface;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public UnityPlayer(Context context) {
        super(context);
    }

    public void start() {
    }

    public void stop() {
    }

    public boolean displayChanged(int index, Surface surface) {
        return true;
    }
}
