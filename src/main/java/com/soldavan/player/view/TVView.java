/*
 * Plays a stream URL from a module's options in an ExoPlayerVideoView2 inflated from the tv
 * layout, with an optional VAST tag and volume. initialize only records settings. start sets the
 * started flag and calls initPlayer, which registers this view as the player's error, prepared,
 * info and completion listener and hands over the URI. Playback begins in onPrepared when started
 * or autoStart is true. One handler and runnable re-run initPlayer: 10 s after an error (up to 20
 * times), and 500 ms after completion while started, which loops the stream. stop cancels pending
 * runs and releases nothing, while dispose also releases the player.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Module;
import com.soldavan.player.videoview.ExoPlayerVideoView2;

import java.util.Collections;
import java.util.Iterator;

/**
 * A full screen TV view.
 * 
 *
 */
public class TVView extends RelativeLayout implements RevelControl, SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {

	private static final String TAG = TVView.class.getSimpleName();
	private final Module module;
	/**
	 * Found in the inflated layout; it is null if missing there and after dispose, and every use
	 * checks for null.
	 */
	private ExoPlayerVideoView2 mediaPlayer;
	private String inputType;
	private String iptvUrl;
	/**
	 * Null unless a non-empty "VASTTag" option parsed; passed to the player each time initPlayer
	 * runs.
	 */
	private Uri vastTagUri;
	/**
	 * Handler() binds to the Looper of the thread that builds this view, so the delayed runs of
	 * initPlayer execute on that thread.
	 */
	private final Handler handler;
	/**
	 * Always the same instance, so removeCallbacks(runnable) cancels any pending retry or loop
	 * restart before a new one is posted.
	 */
	private final Runnable runnable;
	private boolean autoStart = true;
	private boolean hasSurface = false;
	/**
	 * Errors since the last start or successful prepare; onError retries while it is at most 20.
	 */
	private int errorCount = 0;
	/**
	 * Set by start and cleared by stop. It gates the loop restart in onCompletion and, together
	 * with autoStart, playback in onPrepared.
	 */
	private boolean started = false;
	/**
	 * Kept already scaled by Utils.getScaledVolume, starting from 100 percent, so initPlayer can
	 * apply it to each new setup.
	 */
	private float volume = Utils.getScaledVolume(100);

	/**
	 * Constructor to use when creating new view.
	 * @param context The context
	 */
	public TVView(Context context, Module module) {
		super(context);
		if (module == null) {
			throw new NullPointerException("Module cannot be null for TVView constructor");
		}
		this.module = module;

		((LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tv, this, true);
		
		this.mediaPlayer = findViewById(R.id.videoView1);
		if (this.mediaPlayer == null) {
			Log.e(TAG, "Failed to find R.id.videoView1 in layout R.layout.tv. TVView will not function.");
		}

		handler = new Handler();
		// The method reference is captured once so the identical Runnable can be both posted and
		// removed.
		runnable = this::initPlayer;
	}
	
    /**
     * Also the retry and loop path, so each call registers the listeners again and applies volume,
     * VAST tag and URI again. The player's callbacks then arrive through those listeners.
     */
    private void initPlayer() { 
    	if (mediaPlayer == null) {
    		Log.e(TAG, "initPlayer called but mediaPlayer is null. Cannot initialize.");
    		return;
    	}
        
        Log.d(TAG, "Initializing ExoPlayerVideoView2 with URL: " + iptvUrl);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnCompletionListener(this); 
        
        // Set the volume. The volume is already scaled by setVolume method.
        mediaPlayer.setVolume(volume); 
        
        if (this.vastTagUri != null) {
            Log.d(TAG, "Setting VAST tag: " + this.vastTagUri);
            mediaPlayer.setVastTag(this.vastTagUri); 
        }
        
        // Without a URL the player gets listeners but no source, so nothing plays.
        if (iptvUrl != null && !iptvUrl.isEmpty()) {
            try {
                // Uri.parse accepts almost any string; the catch covers whatever setVideoURI
                // throws for it.
                mediaPlayer.setVideoURI(Uri.parse(iptvUrl)); 
            } catch (Exception e) {
                Log.e(TAG, "Failed to set Video URI: " + iptvUrl, e);
            }
        } else {
            Log.w(TAG, "IPTV URL is null or empty. Cannot set video URI.");
        }
    }

    /**
     * Sets the volume for the media player.
     * @param v The desired volume, a float between 0.0 and 1.0.
     */
    public void setVolume(float v) {
    	// Clamp the input 'v' to be within the [0.0, 1.0] range first.
    	float clampedVolume = Math.max(0.0f, Math.min(1.0f, v));
    	int percentVolume = (int) (clampedVolume * 100); // Convert clamped float [0,1] to int percent [0,100]
    	// Example: v = 0.5 gives 0.5, then 50, then getScaledVolume(50). v = 1.7 clamps to 1.0 and
    	// 100, and a negative v gives 0. The cast truncates, so 0.999 gives 99.
    	this.volume = Utils.getScaledVolume(percentVolume);

    	Log.d(TAG, "Setting volume. Input: " + v + ", Clamped: " + clampedVolume + ", Scaled: " + this.volume);

    	// Without a player the value stays in volume and is applied when initPlayer next runs.
    	if (mediaPlayer != null) {
    		mediaPlayer.setVolume(this.volume);
    	}
    }
    
    @Override
	public int getZIndex() {
		return module != null ? module.sequence : 0;
	}
	
	@Override
	public String getName() {
		return (module != null && module.name != null) ? module.name : TAG;
	}

	@Override
	public ModuleType getType() {
		if (module != null && module.type != null) {
			try {
				return ModuleType.fromString(module.type);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Module type string '" + module.type + "' not recognized. Falling back to UNKNOWN.", e);
				return ModuleType.UNKNOWN;
			}
		}
		return ModuleType.UNKNOWN;
	}
	
	@Override
	public Playlist getPlaylist() {
		return module != null ? module.playlist : null;
	}
	
	@Override
	public Iterator<? extends Option> getOptions() {
		return (module != null && module.options != null) ? module.options.iterator() : Collections.emptyIterator();
	}
	
	@Override
	public void initialize(com.soldavan.player.api.Module module) {
		if (!(module instanceof Module)) {
			Log.w(TAG, "Invalid module type passed to TVView.initialize(). Expected com.soldavan.player.json.Module.");
			return;
		}
		Log.i(TAG, "Initializing TVView with module: " + (this.module != null ? this.module.getName() : "null"));

		if (this.module.options == null) {
			Log.w(TAG, "Module options are null for module: " + this.module.name + ". Cannot initialize TVView settings.");
			return;
		}
		
		for (com.soldavan.player.json.Option option : this.module.options) {
			if (option.name == null || option.value == null) {
				continue;
			}
			switch (option.name)
			{
				case "Volume":
					try {
						float volumePercent = Float.parseFloat(option.value);
						setVolume(volumePercent); 
					} catch (NumberFormatException e) {
						Log.w(TAG, "Invalid volume format in options: '" + option.value + "'. Using current volume: " + this.volume, e);
					}
					break;
				case "TVType":
					this.inputType = option.value;
					Log.d(TAG, "TVType set to: " + this.inputType);
					break;
				 
				case "ScaleType":
					// Applied to the player straight away, because it exists from the constructor.
					// "Fill" scales to fit and "Center" scales to fit with cropping.
					if (mediaPlayer != null) { 
						if ("Fill".equalsIgnoreCase(option.value)) {
							mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT); 
							Log.d(TAG, "ScaleType set to Fill (SCALE_TO_FIT)");
						}
						else if ("Center".equalsIgnoreCase(option.value)) {
							mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING); 
							Log.d(TAG, "ScaleType set to Center (SCALE_TO_FIT_WITH_CROPPING)");
						}
						else {
							Log.w(TAG, "Unsupported ScaleType value: " + option.value + ". Using player default.");
						}
					} else {
						Log.w(TAG, "Cannot set ScaleType, mediaPlayer is null during initialize options loop.");
					}
					break;
				case "Url":
					// Only stored; it takes effect the next time initPlayer runs, from start, an
					// error retry or a loop restart.
					this.iptvUrl = option.value;
					Log.d(TAG, "IPTV URL set to: " + this.iptvUrl);
					break;
				case "VASTTag":
					// An empty value clears any earlier tag, so later initPlayer calls skip
					// setVastTag.
					if (!"".equals(option.value)) {
						try {
							this.vastTagUri = Uri.parse(option.value);
							Log.d(TAG, "VAST Tag URI set to: " + this.vastTagUri.toString());
						} catch (Exception e) {
							Log.w(TAG, "Invalid VAST Tag URI format: '" + option.value + "'", e);
							this.vastTagUri = null; // Ensure it's null if parsing fails
						}
					}
					else { // Option exists but is an empty string
						this.vastTagUri = null; // Explicitly set to null
					}
					break;
				default:
					Log.d(TAG, "Unrecognized option in TVView: " + option.name);
					break;
			}
		}
	}

	@Override
	public void start() {
		Log.d(TAG, "start() called. Current started state: " + started);
		// Repeated calls while started only log, so stop must come first to set the player up
		// again. Resetting errorCount gives a fresh budget of 20 retries.
		if (!started) {
			started = true; // Mark as started intention
			errorCount = 0; // Reset error count

			// Player setup here does not wait for a surface; if surfaceCreated arrives later while
			// started, it runs initPlayer again.
			if (mediaPlayer != null) {
				Log.d(TAG, "Surface available, initializing player in start().");
				initPlayer();
			} else if (mediaPlayer == null) {
				Log.e(TAG, "Cannot start playback: mediaPlayer is null.");
			} else {
				Log.d(TAG, "Surface not yet available. Player will be initialized when surface is created.");
			}
		} else {
			Log.d(TAG, "TVView already started, attempting to resume/restart player if not playing.");
		}
	}

	@Override
	public void stop() {
		Log.d(TAG, "stop() called. Current started state: " + started);
		// Cancelling first keeps a queued retry or loop restart from setting the player up again
		// after it stops.
		handler.removeCallbacks(runnable); // Cancel any pending restart attempts
		if (mediaPlayer != null) {
			try {
				mediaPlayer.stopPlayback(); // Use stopPlayback for ExoPlayerVideoView2
				Log.d(TAG, "Playback stopped via mediaPlayer.stopPlayback().");
			} catch (Exception e) {
				Log.w(TAG, "Exception during mediaPlayer.stopPlayback()", e);
			}
		}
		// With started false, onCompletion no longer loops, and onPrepared starts playback only if
		// autoStart is set.
		started = false;
		// The player itself isn't released here; dispose() releases it.
	}

	@Override
	public void dispose() {
		Log.d(TAG, "dispose() called.");
		// stop runs first so pending runnables are cancelled before release. Afterwards
		// mediaPlayer is null, and start, initPlayer and the callbacks only log.
		stop(); // Ensure playback is stopped
		if (mediaPlayer != null) {
			try {
				mediaPlayer.release(); // Release player resources
				Log.d(TAG, "MediaPlayer released.");
			} catch (Exception e) {
				Log.w(TAG, "Exception during mediaPlayer.release()", e);
			}
			mediaPlayer = null; // Nullify the reference
		}
		hasSurface = false; // Reset surface state
	}

	@Override
	public boolean isAutoStart() {
		return autoStart;
	}

	@Override
	public void setAutoStart(boolean autoStart) {
		Log.d(TAG, "setAutoStart called with: " + autoStart);
		this.autoStart = autoStart;
	}

	@Override
	public boolean isStarted() {
		return this.started;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Log.d(TAG, "surfaceChanged(): format=" + format + ", width=" + width + ", height=" + height);
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated() called.");
        if (holder == null) {
            Log.e(TAG, "surfaceCreated() received a null SurfaceHolder!");
            return;
        }
        hasSurface = true;
        
        // initPlayer runs here only if start came first; otherwise start will run it.
        if (started && mediaPlayer != null) {
            Log.d(TAG, "Surface created and player was already started. Initializing player now.");
            initPlayer();
        } else if (mediaPlayer == null) {
            Log.e(TAG, "Surface created, but mediaPlayer is null. Cannot initialize player.");
        } else {
            Log.d(TAG, "Surface created. Player will initialize if/when start() is called.");
        }
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "surfaceDestroyed() called.");
		hasSurface = false; // Surface is gone
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e(TAG, "MediaPlayer error occurred. What: " + what + ", Extra: " + extra);
		// Example: the 1st through 20th errors each schedule initPlayer 10 s later, replacing any
		// pending run, and the 21st calls stop. Both branches return true.
		errorCount++;
		if (errorCount <= 20) { // Retry a limited number of times
			Log.i(TAG, "Attempting to restart player in 10 seconds. Attempt #" + errorCount);
			handler.removeCallbacks(runnable);
			handler.postDelayed(runnable, 10000); // Retry after a delay
			return true; // Error was handled (by attempting a retry)
		} else {
			Log.e(TAG, "Exceeded maximum retry attempts (" + errorCount + ") for MediaPlayer errors. Stopping.");
			stop(); // Give up and stop the player
			return true; // Error was handled (by stopping)
		}
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.d(TAG, "MediaPlayer info. What: " + what + ", Extra: " + extra);
		// False reports that the info event was not handled here.
		return false; // Return false if not handled
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.d(TAG, "MediaPlayer prepared. Attempting to start playback.");
		errorCount = 0; // Reset error count on successful preparation
		if (mediaPlayer != null) {
            try {
                // autoStart is true unless setAutoStart(false) was called, so by default a prepare
                // that arrives after stop still starts playback.
                if (started || autoStart) { // Ensure we only start if intended
                    mediaPlayer.start();
                    Log.i(TAG, "Playback started after preparation.");
                } else {
                    Log.d(TAG, "MediaPlayer prepared, but TVView not in 'started' or 'autoStart' state. Playback deferred.");
                }
            } catch (IllegalStateException e) {
                Log.e(TAG, "IllegalStateException when calling mediaPlayer.start() after onPrepared.", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception when calling mediaPlayer.start() after onPrepared.", e);
            }

		} else {
            Log.e(TAG, "onPrepared called, but mediaPlayer is null. Cannot start playback.");
        }
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d(TAG, "MediaPlayer playback completed.");
		// Loops the stream by running initPlayer again 500 ms after the end. stop prevents this by
		// clearing started and removing any pending run.
		if (this.started) { // If TVView still intended to be started (e.g. not manually stopped)
			Log.i(TAG, "Playback completed. Restarting stream in 500ms (looping).");
			handler.removeCallbacks(runnable); // Clear previous runnable
			handler.postDelayed(runnable, 500); // Schedule re-initialization
		} else {
			Log.d(TAG, "Playback completed, but TVView is not in 'started' state. Not restarting.");
		}
	}
}
