/*
 * Adapts an ExoPlayer inside a PlayerView to a MediaPlayer-style video view API, with optional IMA
 * ads wrapped around the content. The constructor injects the OkHttp client, builds the IMA ads
 * loader and then creates the player, so the client and loader exist before the player and its
 * source factories use them. setVideoURI turns each URI into a media source chosen by inferred
 * content type, wraps it in an ads source when a VAST tag was set beforehand, then prepares and
 * starts playback. Player events flow through an inner listener into the stored MediaPlayer
 * listeners, each called with a null player argument.
 */
package com.soldavan.player.videoview;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.dash.DashMediaSource;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.ima.ImaAdsLoader;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.exoplayer.smoothstreaming.SsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.soldavan.player.PlayerApplication;

import java.util.Collection;
import java.util.Iterator;
import java.util.Random;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.OkHttpClient;

public class ExoPlayerVideoView2 extends PlayerView implements VideoViewImpl,
		AdViewProvider, AdCapableImpl {
	private static final String TAG = ExoPlayerVideoView2.class.getSimpleName();
	/**
	 * MediaPlayer-style callbacks stay null until set; PlayerEventListener checks each one for
	 * null before calling it, so unset listeners are skipped.
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnInfoListener mOnInfoListener;

	/**
	 * Injected through the application's network component in the constructor; it must be set
	 * before initializePlayer builds the OkHttp data source factory.
	 */
	@Inject @Named("non-cached") OkHttpClient okHttpClient;

	private ExoPlayer player;
	private MediaSource mediaSource;
	private DataSource.Factory dataSourceFactory;
	private MediaSource.Factory mediaSourceFactory;
	private Context context;

	/**
	 * Shared by all instances, created on first use by getCachedMediaSourceFactory and kept for
	 * the life of the process.
	 */
	private static ProgressiveMediaSource.Factory cachedMediaSourceFactory;

	private static SimpleCache mediaCache;

	@Override
	public void stopPlayback() {
		player.stop();
	}


	@Override
	public void setOnErrorListener(MediaPlayer.OnErrorListener mOnErrorListener) {
		this.mOnErrorListener = mOnErrorListener;
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener mOnCompletionListener) {
		this.mOnCompletionListener = mOnCompletionListener;
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener mOnPreparedListener) {
		this.mOnPreparedListener = mOnPreparedListener;
	}

	@Override
	public void setOnInfoListener(MediaPlayer.OnInfoListener mOnInfoListener) {
		this.mOnInfoListener = mOnInfoListener;
	}

	@Override
	public void setVideoURI(Uri uri) {
		// setMediaSource replaces whatever playlist the player held, and setting playWhenReady
		// before prepare makes playback begin as soon as enough is buffered.
		MediaSource mediaSource = buildMediaSource(uri);
		player.setMediaSource(mediaSource);
		player.setPlayWhenReady(true);
		player.prepare();
	}

	@Override
	public void setVideoURI(Collection<Uri> uri) {
		// Each URI is built in iteration order and appended with addMediaSource, so items already
		// in the playlist stay ahead of them; an empty collection adds nothing and just prepares
		// the existing playlist.
		MediaSource[] uriSource = new MediaSource[uri.size()];
		int i = 0;
		Iterator<Uri> it = uri.iterator();
		while (i < uri.size()) {
			uriSource[i] = buildMediaSource(it.next());
			player.addMediaSource(uriSource[i]);
			++i;
		}
		player.setPlayWhenReady(true);
		player.prepare();
	}

	@Override
	public void setLooping(boolean loop) {
		// REPEAT_MODE_ONE repeats only the current item, so in a multi-URI playlist looping stays
		// on one item rather than cycling the whole list.
		player.setRepeatMode(loop ? Player.REPEAT_MODE_ONE : Player.REPEAT_MODE_OFF);
	}

	@Override
	public void setVideoScalingMode(int mode) {
		player.setVideoScalingMode(mode);
		// SCALE_TO_FIT stretches the picture to fill the view, ignoring aspect ratio; any other
		// mode, such as SCALE_TO_FIT_WITH_CROPPING, letterboxes with RESIZE_MODE_FIT.
		if (mode == C.VIDEO_SCALING_MODE_SCALE_TO_FIT) {
			setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
		} else {
			setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
		}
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
		// play() sets playWhenReady back to true, undoing pause().
		player.play();
	}

	@Override
	public void setVolume(float v) {
		player.setVolume(v);
	}

	@Override
	public void release() {
		// The ads loader is detached before the player is released so that it stops referring to a
		// released player, and the loader itself is released last.
		imaAdsLoader.setPlayer(null);
		player.release();
		imaAdsLoader.release();
	}

	@Override
	public void seekTo(int pos) {
		// pos is a position in milliseconds within the current item, widened to long.
		player.seekTo(pos);
	}

	/**
	 * Translates ExoPlayer events into the stored MediaPlayer-style callbacks; no MediaPlayer
	 * exists, so null is passed as the player argument.
	 */
	private class PlayerEventListener implements Player.Listener {
		/**
		 * Called when the value returned from {@link Player#getPlaybackState()} changes.
		 *
		 * @param playbackState The new playback state. One of the {@link Player#STATE_IDLE IDLE},
		 *                      {@link Player#STATE_BUFFERING BUFFERING}, {@link Player#STATE_READY READY},
		 *                      or {@link Player#STATE_ENDED ENDED}.
		 */
		@Override
		public void onPlaybackStateChanged(int playbackState) {
			if (playbackState == Player.STATE_ENDED && mOnCompletionListener != null) {
				mOnCompletionListener.onCompletion(null);
			}
			// STATE_READY is reported each time the player becomes ready again, for example after
			// rebuffering or a seek, so onPrepared can fire more than once per URI.
			if (playbackState == Player.STATE_READY && mOnPreparedListener != null) {
				mOnPreparedListener.onPrepared(null);
			}
		}

		/**
		 * Called when an error occurs; forwards the error code to the error listener.
		 *
		 * @param error The error.
		 */
		@Override
		public void onPlayerError(PlaybackException error) {
			if (mOnErrorListener != null) {
				// The PlaybackException error code goes in the what argument, and the extra
				// argument is always 0.
				mOnErrorListener.onError(null, error.errorCode, 0);
			}
		}

		/**
		 * Called when a position discontinuity occurs.
		 *
		 * @param oldPosition The position before the discontinuity.
		 * @param newPosition The position after the discontinuity.
		 * @param reason      The {@link Player.DiscontinuityReason} responsible for the discontinuity.
		 */
		@Override
		public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition,
				@NonNull Player.PositionInfo newPosition,
				@Player.DiscontinuityReason int reason) {
			// log automatic transitions to the next item in the playlist
			if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
				Log.d(TAG, "DISCONTINUITY_REASON_AUTO_TRANSITION");
			}
		}
	}

	public ExoPlayerVideoView2(Context context) {
		this(context, null);
	}

	public ExoPlayerVideoView2(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ExoPlayerVideoView2(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// The cast requires the application class to be PlayerApplication; injection happens here
		// so that okHttpClient is ready before initializePlayer runs.
		PlayerApplication app = (PlayerApplication) context.getApplicationContext();
		app.getNetComponent().inject(this);

		getSubtitleView().setVisibility(View.GONE);

		// setup IMA components
		this.imaSdkSettings = ImaSdkFactory.getInstance().createImaSdkSettings();
		imaSdkSettings.setAutoPlayAdBreaks(true);
		imaSdkSettings.setDebugMode(false);

		// Built before initializePlayer because the media source factory and the player hookup
		// both refer to this loader; both timeouts are 20000 ms.
		imaAdsLoader = new ImaAdsLoader.Builder(context)
				.setDebugModeEnabled(false)
				.setVastLoadTimeoutMs(20000)
				.setMediaLoadTimeoutMs(20000)
				.setAdErrorListener(adErrorEvent -> {
					Log.w(TAG, adErrorEvent.getError().getMessage());
				})
				.setAdEventListener(adEvent -> {
					// isAdsPlaying becomes true when IMA asks to pause content for an ad break,
					// and false when content resumes or an ad completes.
					if (adEvent.getType() == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED || adEvent.getType() == AdEvent.AdEventType.COMPLETED) {
						isAdsPlaying = false;
					} else if (adEvent.getType() == AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED) {
						isAdsPlaying = true;
					}
				})
				.build();

		initializePlayer(context);
	}

	private void initializePlayer(Context context) {
		this.context = context;

		// Create an OkHttpDataSourceFactory
		dataSourceFactory =
				new OkHttpDataSource.Factory(okHttpClient)
						.setUserAgent("Dalvik/2.1.0 (Linux; U; Android 6.0.1; MIBOX3 Build/MHC19J)");

		// Every ad-tagged MediaItem resolved through this factory gets the same ads loader, with
		// this view acting as the ad view provider.
		mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory).setLocalAdInsertionComponents(adsConfiguration -> imaAdsLoader, this);

		// With this flag, the buffer duration thresholds take precedence over the byte-size limit
		// for streams.
		DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
				.setPrioritizeTimeOverSizeThresholdsForStreaming(true).build();
		player = new ExoPlayer.Builder(context).setMediaSourceFactory(mediaSourceFactory).setLoadControl(loadControl).build();

		imaAdsLoader.setPlayer(player);

		player.addListener(new PlayerEventListener());
		// Playback stays paused until setVideoURI or start sets playWhenReady; the built-in
		// controller is disabled so the host drives playback.
		player.setPlayWhenReady(false);
		setPlayer(player);
		setUseController(false);

	}

	private MediaSource buildMediaSource(Uri uri) {
		return buildMediaSource(uri, null);
	}

	private MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {

		MediaSource mediaSource;

		// With no override, the type comes from the URI alone: an rtsp scheme gives RTSP, a path
		// ending in .m3u8 gives HLS and one ending in .mpd gives DASH, while an unrecognised URI
		// is CONTENT_TYPE_OTHER.
		@C.ContentType int type = Util.inferContentType(uri, overrideExtension);
		switch (type) {
			case C.CONTENT_TYPE_DASH:
				mediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
				break;
			case C.CONTENT_TYPE_SS:
				mediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
				break;
			case C.CONTENT_TYPE_HLS:
				mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
				break;
			case C.CONTENT_TYPE_RTSP:
				// RTSP uses its own transport and does not go through the OkHttp data source
				// factory.
				mediaSource = new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(uri));
				break;
			case C.CONTENT_TYPE_OTHER:
				// Progressive content: local files directly, network streams through the OkHttp
				// factory.
				mediaSource = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context, dataSourceFactory)).createMediaSource(MediaItem.fromUri(uri));
				break;
			default: {
				throw new IllegalStateException("Unsupported type: " + type);
			}
		}
		// vastUri is read when the source is built, so setVastTag has to be called before
		// setVideoURI; a fresh random ads id is drawn for each wrapped source.
		if (this.vastUri != null) {
			return new AdsMediaSource(mediaSource, new DataSpec(vastUri), new Random().nextInt(), mediaSourceFactory, imaAdsLoader, this);
		}
		return mediaSource;
	}
	
	private static ProgressiveMediaSource.Factory getCachedMediaSourceFactory(Context context,CacheDataSource.EventListener cacheEventListener) {
		// Created once, so the context and listener of the first call are kept and those passed
		// later are ignored; 10 * 1024 * 1024 evaluates to 10485760.
		if(cachedMediaSourceFactory == null)
		{
			cachedMediaSourceFactory =
					new ProgressiveMediaSource.Factory(
							new CustomCacheDataSourceFactory(
									context,
									10 * 1024 * 1024,
									cacheEventListener));
		}
		return cachedMediaSourceFactory;
	}
	
	/**
	 * Set by setVastTag; while it is null, content is played without ads.
	 */
	private Uri vastUri;

	@Override
	public void setVastTag(String uri) {
		try {
			this.vastUri = Uri.parse(uri);
		} catch (Exception e) {
		}
	}

	@Override
	public void setVastTag(Uri uri) {
		this.vastUri = uri;
	}

	@Nullable
    @Override
    public ViewGroup getAdViewGroup() {
        return null;
    }

	private ImaAdsLoader imaAdsLoader;
	private ImaSdkSettings imaSdkSettings;
	/**
	 * Updated only by the IMA ad event listener registered in the constructor.
	 */
	private boolean isAdsPlaying;
}
