/*
 * Declares what a video view must offer: a source set as one URI, a collection of URIs or a VAST
 * tag string, scaling, looping and volume settings, hooks for four MediaPlayer listener types, and
 * playback control from start to seek and release.
 */
package com.soldavan.player.videoview;

import android.media.MediaPlayer;
import android.net.Uri;

import java.util.Collection;

public interface VideoViewImpl {
    public void setVideoURI(Uri uri);

    public void setVideoURI(Collection<Uri> uris);

    public void setVastTag(String vastTag);

    public void setVideoScalingMode(int videoScalingMode);

    public void setLooping(boolean looping);

    public void setVolume(float volume);

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener);

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    public void pause();

    public void resume();

    public void stopPlayback();

    public void start();

    public void seekTo(int millis);

    public void release();
}
