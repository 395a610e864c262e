/*
 * Plays the video sources of a module's playlist back to back through one ExoPlayer shown in this
 * PlayerView. initialize reads the module's Volume and ScaleType options and keeps only video
 * sources whose conditions pass. It joins them into one media source, prepares the player and
 * turns on repeat-all looping. The kept sources list and the index field are shared state:
 * ExoPlayer's automatic transitions update index and notify the played and playlist listeners,
 * while next and previous move index and seek to that window. Player state changes and errors go
 * to MediaPlayer-style listeners with a null player argument.
 */
package com.soldavan.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Option;
import com.soldavan.player.json.Source;
import com.soldavan.player.videoview.VideoViewImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A View that plays a module's video sources back to back with ExoPlayer.
 */
public class GaplessVideoView extends PlayerView implements RevelControl,
		VideoViewImpl, PlayedHandler {
	private static final String TAG = GaplessVideoView.class.getSimpleName();
	private com.soldavan.player.json.Module module;
    /**
     * Copy-on-write, so adding or removing a listener while onPositionDiscontinuity iterates over
     * the list does not throw ConcurrentModificationException.
     */
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<PlaylistListener>();
	private SimpleExoPlayer player;
	private MediaSource mediaSource;
	private MediaPlayer.OnInfoListener mOnInfoListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnErrorListener mOnErrorListener;
    private Handler nextHandler;
    private Runnable nextRunnable;
	private boolean autoStart = true;
	/**
	 * Window index of the current item in the player's media source; next and previous can push it
	 * below zero or past the end, and internalNext wraps it back into range.
	 */
	private int index = 0;
	/**
	 * Holds the scaled volume, starting at the value for 100 percent; the Volume option or
	 * setVolume replaces it.
	 */
	private float volume = Utils.getScaledVolume(100);
	/**
	 * Video sources kept by initialize, in playlist order; position i here is window i of the
	 * player's media source, so window indices from the player look sources up directly.
	 */
	private List<Source> sources = new ArrayList<Source>();
	private PlayedListener playedListener = null;
	private DataSource.Factory dataSourceFactory;


	public GaplessVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GaplessVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Constructor.
	 */
	public GaplessVideoView(Context context, com.soldavan.player.api.Module module) {
		super(context);
		this.module = (com.soldavan.player.json.Module) module;
        // The no-argument Handler binds to the current thread's Looper, so this constructor must
        // run on a thread that has one, usually the main thread.
        nextHandler = new Handler();
		// One shared Runnable, so internalNext can cancel a pending post with removeCallbacks
		// before posting again.
		nextRunnable = this::next;
		// Builds readers for the local file Uris that initialize creates, sending a user agent
		// derived from the app name.
		dataSourceFactory = new DefaultDataSourceFactory(context,
				Util.getUserAgent(context, context.getString(R.string.app_name)));

		player = new SimpleExoPlayer.Builder(context).build();
		player.addListener(new PlayerListener());
		setPlayer(player);
		// Hides ExoPlayer's own controls; playback is driven only through this class's methods.
		setUseController(false);
	}

	private class PlayerListener implements Player.Listener{

		// Fires when playback moves on to the next item of the playlist.
		@Override
		public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
			// Only automatic moves to the next item count; seeks made by next, previous or seekTo
			// report a seek reason and notify nobody.
			if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
				Log.d(TAG, "DISCONTINUITY_REASON_PERIOD_TRANSITION");
				// Example: with three sources under repeat-all, finishing window 2 moves to window
				// 0, so index becomes 0, s is sources.get(0) and completed is sources.get(2).
				index = player.getCurrentWindowIndex();
				Source s = sources.get(index);
				Source completed = sources.get(oldPosition.windowIndex);
				// The played callback fires only for sources that have a file with a positive id.
				if(s.file != null && s.file.id > 0
						&& playedListener != null) {
					playedListener.onPlayed(s);
				}
				// Each listener hears that the old source completed before it hears that the new
				// one started.
				for(PlaylistListener pl : playlistListeners) {
					pl.onSourceCompleted(completed);
					try {
						pl.onSourceStarted(s);
					} catch (SkipSourceException ex) {
						// Ignore SkipSourceExceptions here.
					}
				}
			}
		}

		/**
		 * Called when the value returned from Player.getPlaybackState() changes.
		 */
		@Override
		public void onPlaybackStateChanged(@Player.State int playbackState) {
			// Because initialize sets repeat-all, the player reaches STATE_ENDED only after
			// setLooping(false); null is passed because no MediaPlayer exists.
			if (playbackState == Player.STATE_ENDED
					&& mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(null);
			}
			// READY is reached again after buffering or seeking, so onPrepared can be called more
			// than once.
			if (playbackState == Player.STATE_READY
					&& mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(null);
			}
		}

		@Override
		public void onPlayerError(PlaybackException exception) {
			Log.w(TAG, exception);
			if (mOnErrorListener != null) {
				// ExoPlayer's error code is passed as the what argument, and extra is always 0.
				mOnErrorListener.onError(null, exception.errorCode, 0);
			}
		}

	}


	@Override
	public void initialize(com.soldavan.player.api.Module value) {
		for (Option o : module.options) {
			if ("Volume".equals(o.name)) {
				// Option values are fractions: "0.5" becomes 50 before scaling, and a non-numeric
				// value makes parseFloat throw NumberFormatException.
				volume = Utils.getScaledVolume((int) (Float.parseFloat(o.value) * 100));
				player.setVolume(volume);
			} else if ("ScaleType".equals(o.name)) {
				// These call the player directly, so the view's resize mode is unchanged, unlike
				// in setVideoScalingMode; any other ScaleType value leaves the mode as it was.
				if ("Fill".equals(o.value)) {
					player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
				} else if ("Center".equals(o.value)) {
					player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
				}
			}
		}
		// Clearing first makes a repeated initialize rebuild the list instead of appending to it.
		sources.clear();

		for(Source s : module.playlist.sources) {
			// Only video sources are played.
			if("Video".equals(s.type)
				&& ConditionEvaluator.eval(s.conditions)) {

				sources.add(s);
			}
		}
		int numSources = sources.size();
		MediaSource[] mediaSources = new MediaSource[numSources];
		Iterator<Source> iter = sources.iterator();
		// The iterator and the counter advance together, so mediaSources[i] is built from the i-th
		// kept source.
		for(int i=0; i<sources.size(); i++){
			Source s = iter.next();
			mediaSources[i] = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.fromFile(s.getMediaFile()));
		}
		// A single source is used as is; zero or several go into a ConcatenatingMediaSource, which
		// is empty when there are zero.
		if(numSources==1) {
			mediaSource = mediaSources[0];
		}else{
			mediaSource = new ConcatenatingMediaSource(mediaSources);
		}

		player.setMediaSource( mediaSource );
		// prepare only starts loading; playback begins once start sets play-when-ready.
		player.prepare();

		// Repeat-all wraps from the last item to the first, and the auto-transition handler
		// reports that like any other transition.
		setLooping(true);
	}

	/**
	 * Move to the next file.
	 */
	public void next() {
		index++;
		internalNext();
	}

	/**
	 * Move to the previous file.
	 */
	public void previous() {
		index--;
		internalNext();
	}

    public void addPlaylistListener(PlaylistListener listener) {
        playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        playlistListeners.remove(listener);
    }

	void internalNext() {
		// With no playlist or no kept sources there is nothing to seek to, and the modulo below
		// would divide by zero.
		if(module.playlist == null
				|| module.playlist.sources == null
				|| sources.size() == 0) {
			return;
		}

		int numFiles = sources.size();
		// Account for negative indices
		int index2 = ((index % numFiles) + numFiles) % numFiles;
		if(!"Video".equals(sources.get(index2).type))
		{
			// A non-video entry is skipped by posting next() with no delay; removing first keeps
			// at most one such post pending.
			nextHandler.removeCallbacks(nextRunnable);
			nextHandler.postDelayed(nextRunnable, 0L);
		}
		else
		{
			index = index2;
			// Seeks to the start of the window; playback continues only if play-when-ready is
			// already set.
			player.seekToDefaultPosition(index2);
		}
	}

	@Override
	public void stopPlayback() {
		player.stop();
	}

	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		this.mOnErrorListener = listener;
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		this.mOnCompletionListener = listener;
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		this.mOnPreparedListener = listener;
	}

	@Override
	public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
		this.mOnInfoListener = listener;
	}

	@Override
	public void registerPlayedListener(PlayedListener listener){
		playedListener = listener;
	}

	@Override
	public void setLooping(boolean looping) {
		player.setRepeatMode(looping ? Player.REPEAT_MODE_ALL : Player.REPEAT_MODE_OFF);
	}

	/**
	 * Scale mode for PlayerView.
	 */
	@Override
	public void setVideoScalingMode(int scaleMode) {
		player.setVideoScalingMode(scaleMode);
		// Only SCALE_TO_FIT stretches the view with RESIZE_MODE_FILL; every other mode, cropping
		// included, uses RESIZE_MODE_FIT.
		if(scaleMode == C.VIDEO_SCALING_MODE_SCALE_TO_FIT) {
			setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
		}else{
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
	public boolean isAutoStart() {
		return autoStart;
	}

	@Override
	public boolean isStarted() {
		// isPlaying is false while buffering, even after start, so this can be false just after
		// start is called.
		return player.isPlaying();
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
	public void seekTo(int index) {
		player.seekTo(index);
	}

	@Override
	public void setVolume(float level) {
		// level is a fraction on the same scale as the Volume option: 0.5 becomes 50 before
		// Utils.getScaledVolume.
		volume = Utils.getScaledVolume((int) (level * 100));
		player.setVolume(volume);
	}

	@Override
	public void release() {
		// After release the player cannot be used again; dispose does the same.
		player.release();
	}

	@Override
	public void stop() {
		// Only clears play-when-ready, as pause does; stopPlayback is the method that calls the
		// player's stop.
		player.setPlayWhenReady(false);
	}

	@Override
	public void setVideoURI(Uri uri) {
	}

	@Override
	public void setVideoURI(Collection<Uri> uri) {
	}

	@Override
	public void dispose() {
		player.release();
	}

	@Override
	public void setAutoStart(boolean value) {
		// The flag is only stored and reported by isAutoStart.
		autoStart = value;
	}
}
