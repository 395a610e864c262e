/*
 * Plays a module's playlist of video files as one continuous ExoPlayer timeline inside a
 * PlayerView, and can wrap each item with IMA ads from a VAST tag. The constructor builds the ads
 * loader, the data and media source factories and the player. initialize then reads the options,
 * filters the playlist into sources and appends one player media source per kept source, so the
 * two lists stay index-aligned. next and previous move a logical index and seek the player.
 * PlayerListener maps player events onto MediaPlayer-style callbacks and, on each automatic item
 * change, reports the finished and started sources to listeners. setVastTag must be called before
 * initialize for ads to apply.
 */
package com.soldavan.player.view.internal;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ViewGroup;

import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.soldavan.player.ConditionEvaluator;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Option;
import com.soldavan.player.json.Source;
import com.soldavan.player.videoview.VideoViewImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GaplessVideoView extends PlayerView
        implements RevelControl, VideoViewImpl, PlayedHandler, AdViewProvider {
    private static final String TAG = GaplessVideoView.class.getSimpleName();

    /**
     * Copy-on-write so listeners may add or remove themselves while onPositionDiscontinuity
     * iterates over the list.
     */
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<>();
    private boolean autoStart = true;
    private boolean isAdsPlaying;
    /**
     * Logical playlist position; it may go negative or past the end, and internalNext wraps it
     * into range.
     */
    private int  index = 0;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    /**
     * Created on the constructing thread's looper; it runs nextRunnable, which calls next, to skip
     * a source after a short delay.
     */
    private Handler nextHandler;
    private Runnable nextRunnable;
    private float volume = Utils.getScaledVolume(100);
    private Module module;
    private final List<Source> sources = new ArrayList<>();
    private PlayedListener playedListener = null;
    private ImaAdsLoader imaAdsLoader;
    private DataSource.Factory dataSourceFactory;
    private MediaSource.Factory mediaSourceFactory;
    private ExoPlayer player;
    private Uri vastUri;
    private MediaSource mediaSource;
    private ImaSdkSettings imaSdkSettings;

    public GaplessVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GaplessVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GaplessVideoView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        this.module = (Module) module;
        nextHandler = new Handler();
        nextRunnable = this::next;

        // Ads loader with 20 second VAST and media load timeouts. Ad errors are only logged, and
        // the event listener keeps isAdsPlaying true between a content pause request and the
        // matching resume or completion.
        imaAdsLoader = new ImaAdsLoader.Builder(context)
                .setDebugModeEnabled(false)
                .setVastLoadTimeoutMs(20_000)
                .setMediaLoadTimeoutMs(20_000)
                .setAdErrorListener(event -> {
                    Log.w(TAG, event.getError().getMessage());
                })
                .setAdEventListener((AdEvent event) -> {
                    if (event.getType() == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED
                     || event.getType() == AdEvent.AdEventType.COMPLETED) {
                        isAdsPlaying = false;
                    } else if (event.getType() == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
                        isAdsPlaying = true;
                    }
                })
                .build();

        dataSourceFactory = new DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, context.getString(R.string.app_name))
        );

        // Any ad tag met by the default factory is served by the same imaAdsLoader, with this view
        // as the AdViewProvider.
        mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                .setLocalAdInsertionComponents(unusedAdTagUri -> imaAdsLoader, this);

        DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context)
                .forceEnableMediaCodecAsynchronousQueueing();

        // Create the player
        player =
                new ExoPlayer.Builder(context, renderersFactory)
                        .setMediaSourceFactory(mediaSourceFactory)
                        .build();
        player.addListener(new PlayerListener());
        player.addAnalyticsListener(new EventLogger());


        imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
        imaSdkSettings.setAutoPlayAdBreaks(true);
        imaSdkSettings.setDebugMode(false);

        // Bind the player to the view.
        imaAdsLoader.setPlayer(player);
        // The ads loader is given the player before playback starts; the view then shows the
        // player with its built-in controls hidden.
        setPlayer(player);
        setUseController(false);
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // Only the ScaleType and Volume options are acted on; other names fall through the switch.
        for (Option option : this.module.options) {
            switch (option.name) {
                case "ScaleType":
                    handleScaleType(option.value);
                    break;

                case "Volume":
                    try {
                        // Volume is read as a fraction, e.g. "0.5", which setVolume turns into 50
                        // before scaling; an unparsable value is logged and the current volume is
                        // kept.
                        setVolume(Float.parseFloat(option.value));
                    } catch (NumberFormatException e) {
                        Log.w(TAG, "Invalid volume value: " + option.value, e);
                    }
                    break;
            }
        }

        // sources and the player's media items are appended together, one for one, so a player
        // media item index is also an index into sources; onPositionDiscontinuity depends on this.
        sources.clear();
        if (this.module.playlist != null) {
            for (Source s : this.module.playlist.sources) {
                // Non-video entries and entries whose conditions evaluate false are left out of
                // both lists.
                if (!isSupportedSource(s))
                    continue;

                if (!ConditionEvaluator.eval(s.conditions))
                    continue;
                sources.add(s);
                MediaSource playerSource = createPlayerMediaSource(s);
                player.addMediaSource(playerSource);
            }
        }

        // Prepare the player.
        player.prepare();
        // Repeat-all makes the last item run into the first, and onPositionDiscontinuity receives
        // this as an automatic transition.
        setLooping(true);
    }

    private boolean isSupportedSource(Source source) {
        return "Video".equals(source.type);
    }

    private MediaSource createPlayerMediaSource(Source source) {
        // Image MIME types are replaced with the image URI type. setImageDurationMs takes the
        // interval in seconds times 1000, e.g. 10 becomes 10000 ms.
        String mimeType = source.file.mimeType.startsWith("image/") ? "application/x-image-uri" : source.file.mimeType;
        // The media item to be played.
        MediaItem mediaItem =
                new MediaItem.Builder()
                        .setUri(Uri.fromFile(source.getMediaFile()))
                        .setMimeType(mimeType)
                        .setAdsConfiguration(new MediaItem.AdsConfiguration.Builder(vastUri).build())
                        .setImageDurationMs(source.getInterval() * 1000L)
                        .build();

        // Create a progressive media source for the item.
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        MediaSource mediaSource = factory.createMediaSource(mediaItem);
        // When a VAST URI is set, the progressive source is wrapped in an AdsMediaSource that uses
        // the ads loader. vastUri is read here, so it only affects sources built after setVastTag.
        if (vastUri != null) {
            return new AdsMediaSource(mediaSource, new DataSpec(vastUri), Integer.valueOf(module.id), mediaSourceFactory, imaAdsLoader, this);
        } else {
            return mediaSource;
        }
    }

    /**
     * next and previous shift the logical index by one and let internalNext wrap it and seek.
     */
    public void next() {
        index++;
        internalNext();
    }

    public void previous() {
        index--;
        internalNext();
    }

    public void addPlaylistListener(PlaylistListener l) {
        playlistListeners.add(l);
    }

    public void removePlaylistListener(PlaylistListener l) {
        playlistListeners.remove(l);
    }

    void internalNext() {
        if (sources.isEmpty())
            return;
        int size = sources.size();
        // Floor modulo keeps the result in 0..size-1 even for negative indexes: with size 3, index
        // -1 gives (-1 + 3) % 3 = 2 and index 4 gives (1 + 3) % 3 = 1.
        int idx = (index % size + size) % size;
        Source s = sources.get(idx);

        // A non-video source is skipped by calling next again after 20 ms; any pending skip is
        // cancelled first, so repeated calls schedule only one.
        if (!"Video".equals(s.type)) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.postDelayed(nextRunnable, 20);
        } else {
            // Jumps to the start of item idx in the player's timeline, which matches idx in
            // sources.
            player.seekToDefaultPosition(idx);
        }
    }

    @Override
    public void stopPlayback() {
        // ExoPlayer.stop drops the loaded media, whereas pause and stop below only clear
        // playWhenReady.
        player.stop();
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mOnErrorListener = onErrorListener;
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mOnCompletionListener = onCompletionListener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        mOnPreparedListener = onPreparedListener;
    }

    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        mOnInfoListener = onInfoListener;
    }

    @Override
    public void registerPlayedListener(PlayedListener listener) {
        this.playedListener = listener;
    }

    /**
     * Media comes from the module playlist in initialize, so URIs passed here are ignored.
     */
    @Override
    public void setVideoURI(Uri uri) {
        // no-op
    }

    @Override
    public void setVideoURI(Collection<Uri> sources) {
        // no-op
    }

    @Override
    public void setLooping(boolean looping) {
        player.setRepeatMode(looping ? ExoPlayer.REPEAT_MODE_ALL : ExoPlayer.REPEAT_MODE_OFF);
    }

    @Override
    public void setVideoScalingMode(int mode) {
        player.setVideoScalingMode(mode);
        // SCALE_TO_FIT stretches the video to fill the view's bounds; every other mode, including
        // cropping, keeps the aspect ratio with RESIZE_MODE_FIT.
        if (mode == C.VIDEO_SCALING_MODE_SCALE_TO_FIT) {
            setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
        } else {
            setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        }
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
        return module.playlist;
    }

    @Override
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public void start() {
        player.setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void resume() {
        player.play();
    }

    @Override
    public void setVolume(float volume) {
        // The float is taken as a fraction and truncated to a whole percent, e.g. 0.759 becomes
        // 75, before Utils scales it for the player.
        int hwVolume = (int) (volume * 100);
        this.volume = Utils.getScaledVolume(hwVolume);
        player.setVolume(this.volume);
    }

    @Override
    public void release() {
        // Releases the ads loader before the player it was bound to; the view cannot play again
        // afterwards, and dispose does the same.
        imaAdsLoader.release();
        player.release();
    }

    @Override
    public void stop() {
        player.setPlayWhenReady(false);
    }

    @Override
    public void dispose() {
        imaAdsLoader.release();
        player.release();
    }

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    @Override
    public boolean isStarted() {
        // isPlaying is false while buffering or paused, even if start was called.
        return player.isPlaying();
    }

    @Override
    public void seekTo(int msecs) {
        player.seekTo(msecs);
    }

    @Override
    public void setVastTag(String vastTag) {
        try {
            // If parsing throws, the exception is swallowed and the earlier vastUri is kept.
            vastUri = Uri.parse(vastTag);
        } catch (Exception e) {}
    }

    private void handleScaleType(String value) {
        // Center maps to cropping mode and Fill maps to scale-to-fit; any other value leaves
        // scaling unchanged.
        switch (value) {
            case "Center":
                setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                break;

            case "Fill":
                setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                break;
        }
    }

    /**
     * Translates ExoPlayer events into the MediaPlayer listener callbacks, passing null as the
     * MediaPlayer argument, and drives the playlist notifications.
     */
    private class PlayerListener implements Player.Listener {
        @Override
        public void onPlayerError(PlaybackException error) {
            Log.w(TAG, error);
            if (mOnErrorListener != null) {
                // The ExoPlayer error code goes in the what argument, and extra is always 0.
                mOnErrorListener.onError(null, error.errorCode, 0);
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            if (state == Player.STATE_ENDED) {
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(null);
                }
            }

            // This fires each time the player becomes ready, e.g. after buffering or a seek, not
            // only on first preparation.
            if (state == Player.STATE_READY) {
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(null);
                }
            }
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            // Only automatic transitions from one item into the next are handled; seeks, including
            // those made by internalNext, do not notify listeners.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                Log.d(TAG, "DISCONTINUITY_REASON_PERIOD_TRANSITION");
                // Both media item indexes are used directly as indexes into sources, relying on
                // the one-for-one build in initialize.
                Source completed = sources.get(oldPosition.mediaItemIndex);
                index = player.getCurrentMediaItemIndex();
                Source source = sources.get(index);

                // A played report is sent only when the source's file has a positive id and a
                // PlayedListener is registered.
                if (completed.file != null && completed.file.id > 0 && playedListener != null)
                    playedListener.onPlayed(completed);

                // Each listener gets onSourceCompleted with the finished source, then
                // onSourceStarted with the new one; a SkipSourceException moves to the next source.
                boolean skip = false;
                for (PlaylistListener l : playlistListeners) {
                    l.onSourceCompleted(completed);
                    try {
                        l.onSourceStarted(source);
                    } catch (SkipSourceException e) {
                        skip = true;
                    }
                }
                // Every listener is notified before the skip, so however many of them request it,
                // playback advances once, via next, past the new source.
                if (skip)
                    next();
            }
        }
    }

    @Override
    public ViewGroup getAdViewGroup() {
        return null;
    }
}
