/*
 * Plays a network video stream from a configured URL in an inflated video view and keeps reopening
 * it after failures. initialize reads the URL from the module options. start registers this object
 * as the player's error, prepared, info and completion listener and hands it the URI, and
 * onPrepared then begins playback. Each error or completion raises one shared counter and, up to
 * twenty times, posts the same runnable to rerun initPlayer ten seconds later; stop and dispose
 * cancel any pending retry. The started flag keeps start from opening the stream twice.
 */
package com.soldavan.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.widget.RelativeLayout;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.videoview.ExoPlayerVideoView2;

import java.util.Iterator;

public class TVView extends RelativeLayout implements RevelControl, SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener {
  
  private static final String TAG = TVView.class.getSimpleName();
  private com.soldavan.player.json.Module module;
  private ExoPlayerVideoView2 mediaPlayer;
  private String iptvUrl;
  private String inputType;
  private boolean autoStart = true;
  private boolean hasSurface = false;
  /**
   * Errors and completions share this count for the view's whole life and it is never reset, so
   * after the twentieth such event no more retries are posted.
   */
  private int errorCount = 0;
  private boolean started = false;
  private Handler handler;
  private Runnable runnable;
  
  public TVView(Context context, com.soldavan.player.json.Module module) {
    super(context);      
    this.module = module;
    
    String infService = Context.LAYOUT_INFLATER_SERVICE;
    LayoutInflater li;
    li = (LayoutInflater) getContext().getSystemService(infService);
    li.inflate(R.layout.tv, this, true);
    mediaPlayer = (ExoPlayerVideoView2) findViewById(R.id.videoView1);
    handler = new Handler();
    // A single runnable instance is what lets removeCallbacks in stop and dispose cancel every
    // retry that onError or onCompletion posted.
    runnable = () -> {
      initPlayer();
    };
  }
  
  /**
   * Both the first start and every retry open the stream this way, by registering the listeners
   * and setting the URI again; once dispose has cleared the player, this does nothing.
   */
  private void initPlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.setOnErrorListener(this);
      mediaPlayer.setOnPreparedListener(this);
      mediaPlayer.setOnInfoListener(this);
      mediaPlayer.setOnCompletionListener(this);
      // A failure to parse or set the URL is logged rather than thrown, so start still returns
      // normally and marks the view started.
      try {
        mediaPlayer.setVideoURI(Uri.parse(iptvUrl));
      } catch (Exception ex) {
        Log.e(TAG, "setDataSource failed", ex);
      }
    }
  }
  
    
  public String getName() {
      return module.name;
  }
  
  public int getZIndex() {
      return module.sequence;
  }
  
  public ModuleType getType() {
      return ModuleType.fromString(module.type);
  }
  
  public Playlist getPlaylist() {
      return module.playlist;
  }
  
  public Iterator<? extends Option> getOptions() {    
      return module.options.iterator();
  }
  
  /**
   * Values come from the constructor's module. When an option name repeats, the last value wins,
   * and this must run before start so iptvUrl is set.
   */
  public void initialize(com.soldavan.player.api.Module moduleSpec) {    
    for (com.soldavan.player.json.Option o : module.options) {
      if ("TVType".equals(o.name)) {
        inputType = o.value;                        
      } else if ("Url".equals(o.name)) {
        iptvUrl = o.value;        
      }            
    }
  }
  
  public void start() {
      if (!started) {          
          started = true;
          initPlayer();
      }
  }
  
  /**
   * The pending retry is removed first so a stopped view does not reopen the stream ten seconds
   * later. A playback exception is swallowed so started is still cleared.
   */
  public void stop() {
      handler.removeCallbacks(runnable);
     try {
       mediaPlayer.stopPlayback();       
     } catch(Exception ex) {}
      started = false;
  }
  
  /**
   * Playback is stopped again even after stop ran, then the player is released and the reference
   * dropped, which makes any later initPlayer call a no-op.
   */
  public void dispose() {
    if (this.started) {
      stop();
    }
    handler.removeCallbacks(runnable);
    try {
      mediaPlayer.stopPlayback();       
    } catch(Exception ex) {}
    mediaPlayer.release();
    mediaPlayer = null;          
  }
  
  public boolean isAutoStart() {
      return autoStart;
  }
  
  public void setAutoStart(boolean value) {
      this.autoStart = value;
  }
  
  public boolean isStarted() {
      return started;
  }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.d(TAG, "surfaceChanged()");		
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if(holder == null)
            Log.e(TAG, "surfaceCreated() gave us a null surface!");
        // Only the first creation after a destroy counts, and the stream is reopened only if start
        // has already run.
        if(!hasSurface) {
            hasSurface = true;
            if (started) {
              initPlayer();
            }            
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed()");
        hasSurface = false;   
    }
    
    
  

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		return false;
	}

	/**
	 * Runs on every open, including retries, so each reopened stream starts playing as soon as it
	 * is prepared.
	 */
	@Override
	public void onPrepared(MediaPlayer player) {
		try {
			mediaPlayer.start();			
		} catch (IllegalStateException ex) {
			Log.e(TAG, "MediaPlayer start failed", ex);
		}
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		Log.e(TAG, String.format("MediaPlayer error: (%s, %s)", what, extra));
        // Example: the first error makes errorCount 1 and posts a retry, while the twenty-first
        // event of either kind makes it 21 and only logs.
        if(++errorCount <= 20) {
			Log.i(TAG, "Restarting MediaPlayer error in 10 sec.");
	        handler.postDelayed(runnable, 10000);
        }
		return false;
	}
	
	@Override
	public void onCompletion(MediaPlayer player) {
		Log.d(TAG, "MediaPlayer completion");
        // A stream that ends counts toward the same limit as errors, so a feed that finishes is
        // reopened ten seconds later.
        if(++errorCount <= 20) {
			Log.i(TAG, "Restarting MediaPlayer error in 10 sec.");
	        handler.postDelayed(runnable, 10000);		        
        }
	}

}
