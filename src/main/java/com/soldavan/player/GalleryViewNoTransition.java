/*
 * Plays a module's playlist one source at a time inside this layout, using an image view, a video
 * view, a web view (platform WebView or XWalkView, depending on the inflated layout) or a
 * background MediaPlayer for audio. Control runs through nextHandler: start, next, previous and
 * setSource post nextRunnable, which hides what is on screen and calls internalNext. internalNext
 * picks the source at index modulo the playlist size and either shows it, with a timer or player
 * callback that later posts autoNextRunnable, or skips it by posting autoNextRunnable at once.
 * autoNext tells listeners the source completed and, while started, calls next. The shared
 * playlist list is changed in place by RSS feed and YouTube callbacks, which insert derived
 * sources. initialize applies options, marks expired sources and starts the 30-minute feed
 * refresh; start begins playback; dispose releases the players.
 */
package com.soldavan.player;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.File;
import com.soldavan.player.json.Source;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Entry;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.rss.Link;
import com.soldavan.player.videoview.ExoPlayerVideoView2;
import com.soldavan.player.videoview.VideoViewImpl;
import com.soldavan.player.youtube.QueryVideoInfosTask;
import com.soldavan.player.youtube.VideoInfo;
import com.soldavan.player.youtube.VideoType;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.joda.time.DateTimeComparator;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

/**
 * Implements the completion callbacks of the feed, image, video-info and file tasks so it can pass
 * itself to their builders.
 */
public class GalleryViewNoTransition extends RelativeLayout implements RevelControl, DownloadFeedTask2.OnCompleted, DownloadImageTask2.OnCompleted, QueryVideoInfosTask.OnCompleted, DownloadFileTask2.OnCompleted, PlayedHandler {
    private static final String TAG = GalleryViewNoTransition.class.getSimpleName();
    /**
     * Copy-on-write, so a listener may add or remove listeners while autoNext or internalNext is
     * iterating without a ConcurrentModificationException.
     */
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<PlaylistListener>();
    /**
     * Cast from the api Module in the constructor; its playlist.sources list is the live play
     * order and is mutated by the feed and YouTube callbacks.
     */
    private com.soldavan.player.json.Module module;
    /**
     * Nearly every scheduling site removes both nextRunnable and autoNextRunnable before posting
     * one, so at most one pending advance sits on this handler.
     */
    private Handler nextHandler;
    private Runnable nextRunnable;
    private Runnable autoNextRunnable;
    private Animator.AnimatorListener fadeOutListener;
    /**
     * Raw counter that next and previous move freely, so it may go negative or past the size;
     * every reader reduces it modulo the source count.
     */
    private int index = 0;
    private PlayedListener playedListener = null;
    private boolean autoStart = true;
    /**
     * Holds the already-scaled value handed to the players, not the raw 0–1 fraction.
     */
    private float volume = Utils.getScaledVolume(100);
    private boolean isStarted = false;
    /**
     * Milliseconds for the web view fade in and out; 0 makes both instant.
     */
    private int transitionDuration = 0;
    private com.soldavan.player.videoview.VideoViewImpl videoImpl;
    private MediaPlayer mediaPlayer;
    private boolean isLooping = false;
    private Handler updateHandler;
    private Runnable updateRunnable;
    @Inject
    SharedPreferences prefs;
    private Handler exoHandler;
    private View video;
    private ImageView image;
    private XWalkView webX;
    private WebView web;
    private RelativeLayout videoContainer;
    /**
     * Set by internalNext before a source is shown and read later by the web load callbacks and
     * the image timer.
     */
    private Source currentSource;

    public GalleryViewNoTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryViewNoTransition(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dependency injection must run before the preferences below are read, and the application
     * object must be a PlayerApplication for the cast to succeed.
     */
    public GalleryViewNoTransition(Context context, Module module) {
        super(context);

        ((PlayerApplication)context.getApplicationContext()).getNetComponent().inject(this);

        this.module = (com.soldavan.player.json.Module)module;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Three preferences pick one of eight layouts; for example exoplayer on, crosswalk off and
        // surfaceview on inflates gallery_view_surface_exo. Later code uses web when it is
        // non-null and otherwise webX, so the inflated layout must supply one of them.
        if(prefs.getBoolean("pref_enable_exoplayer", false)) {
            if(prefs.getBoolean("pref_enable_crosswalk", false)) {
                if(prefs.getBoolean("pref_force_surfaceview", false))
                    inflater.inflate(R.layout.xwalk_gallery_view_surface_exo, this, true);
                else
                    inflater.inflate(R.layout.xwalk_gallery_view_exo, this, true);
            } else {
                if(prefs.getBoolean("pref_force_surfaceview", false))
                    inflater.inflate(R.layout.gallery_view_surface_exo, this, true);
                else
                    inflater.inflate(R.layout.gallery_view_exo, this, true);
            }
        } else  if(prefs.getBoolean("pref_force_surfaceview", false)) {
            if(prefs.getBoolean("pref_enable_crosswalk", false))
                inflater.inflate(R.layout.xwalk_gallery_view_surface, this, true);
            else
                inflater.inflate(R.layout.gallery_view_surface, this, true);
        } else {
            if(prefs.getBoolean("pref_enable_crosswalk", false))
                inflater.inflate(R.layout.xwalk_gallery_view, this, true);
            else
                inflater.inflate(R.layout.gallery_view, this, true);
        }

        this.nextHandler = new Handler();
        // Hides the current item, checking the video container, the image, the WebView and the
        // XWalkView in that order. Web views fade out and continue through fadeOutListener instead
        // of calling internalNext directly.
        this.nextRunnable = () -> {
            if(videoContainer.getVisibility() != View.GONE) {
                videoImpl.stopPlayback();
                // Clears any listener so a leftover animation callback cannot trigger another
                // advance.
                videoContainer.animate().setListener(null);
                videoContainer.setVisibility(View.GONE);

                internalNext();
            } else if(image.getVisibility() != View.GONE) {
                image.animate().setListener(null);
                image.setVisibility(View.GONE);

                internalNext();
            } else if(web != null && web.getVisibility() != View.GONE) {
                // When the fade ends, fadeOutListener hides the view and posts this runnable
                // again. On that second pass nothing is visible, so the final branch calls
                // internalNext.
                web.animate().setDuration(transitionDuration).setInterpolator(new DecelerateInterpolator()).setListener(fadeOutListener).alpha(0.0f);
            } else if(webX != null && webX.getVisibility() != View.GONE) {
                webX.animate().setDuration(transitionDuration).setInterpolator(new DecelerateInterpolator()).setListener(fadeOutListener).alpha(0.0f);
            } else {
                // Reached when nothing is visible, which also covers audio sources. stop may throw
                // if the player is not in a stoppable state; that is swallowed so release still
                // runs.
                if(mediaPlayer != null) {
                    try {
                        mediaPlayer.stop();
                    } catch(Exception ex) { }
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                internalNext();
            }
        };
        // Every automatic advance goes through this runnable, so listeners are told a source
        // completed before the index moves.
        this.autoNextRunnable = this::autoNext;
        this.fadeOutListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationCancel(Animator animator) {
                // Do nothing
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
                // Do nothing
            }

            // Hides both the image and whichever web view exists, then reposts nextRunnable after
            // 30 ms so the next source loads on a fresh pass.
            @Override
            public void onAnimationEnd(Animator animator) {
                image.animate().setListener(null);
                if(web != null)
                    web.animate().setListener(null);
                else
                    webX.animate().setListener(null);
                image.setVisibility(View.GONE);
                if(web != null)
                    web.setVisibility(View.GONE);
                else
                    webX.setVisibility(View.GONE);

                // Cancelling both runnables first keeps a pending interval timer from firing on
                // top of this advance.
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(nextRunnable, 30);
            }

            @Override
            public void onAnimationStart(Animator animator) {
                // Do nothing
            }

        };

        this.updateHandler = new Handler();
        // Refreshes the RSS sources, then reschedules itself every 1,800,000 ms; start, stop and
        // dispose remove it.
        this.updateRunnable = new Runnable() {

            @Override
            public void run() {
                update();
                updateHandler.postDelayed(this,  1800000); // 30 minutes
            }

        };

        // The view with id videoView1 must implement VideoViewImpl, otherwise the cast throws
        // ClassCastException.
        this.video = findViewById(R.id.videoView1);
        this.videoImpl = (com.soldavan.player.videoview.VideoViewImpl)video;
        this.videoContainer = findViewById(R.id.videoViewContainer);
        this.videoContainer.setVisibility(View.GONE);
        this.image = findViewById(R.id.imageView1);
        // Fill is the default; initialize switches to FIT_CENTER when the ScaleType option is
        // Center.
        this.image.setScaleType(ScaleType.FIT_XY);
        this.image.setVisibility(View.GONE);
        this.webX = findViewById(R.id.xWalkView1);
        if(this.webX != null) {
            this.webX.setVerticalScrollBarEnabled(false);
            this.webX.setHorizontalScrollBarEnabled(false);
            this.webX.setVisibility(View.GONE);
            // The resource client reveals and fades in the XWalkView once a relevant load
            // finishes.
            this.webX.setResourceClient(new XWalkResourceClientInt(this.webX));
        }
        this.web = findViewById(R.id.webView1);
        if(this.web != null) {
            this.web.setBackgroundColor(Color.TRANSPARENT);
            this.web.setVerticalScrollBarEnabled(false);
            this.web.setHorizontalScrollBarEnabled(false);
            this.web.setVisibility(View.GONE);
            // JavaScript is required because onPageFinished drives container.html by loading a
            // javascript: URL.
            this.web.getSettings().setJavaScriptEnabled(true);
            this.web.getSettings().setAllowFileAccess(true);
            this.web.getSettings().setPluginState(WebSettings.PluginState.ON);
            this.web.getSettings().setUseWideViewPort(true);
            this.web.getSettings().setLoadWithOverviewMode(true);
            this.web.getSettings().setAppCacheEnabled(true);
            this.web.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.w(TAG, description + ": " + failingUrl);
                }


                @Override
                public void onPageFinished(WebView view, String url) {
                    if( "file:///android_asset/container.html".equals(url) ) {
                        String loadUrl = String.format("javascript:(function() { initialize(\"file://%s\", \"%s\", \"%s\"); })()",
                                currentSource.getMediaFile().getPath(),
                                "",
                                "");
                        view.loadUrl(loadUrl);
                    }

                    // Gadget sources keep the background colour internalNext set from their
                    // BackColor option.
                    if(!"Gadget".equals(currentSource.type))
                        view.setBackgroundColor(Color.TRANSPARENT);
                    // Every finished load shows the page and animates alpha back to 1, undoing the
                    // alpha 0 left by a previous fade-out.
                    view.setVisibility(View.VISIBLE);
                    view.animate().setDuration(transitionDuration).setInterpolator(new DecelerateInterpolator()).setListener(null).alpha(1.0f);
                }
            });
            this.web.setWebChromeClient(new WebChromeClient() {
            });
        }

        // Instead of advancing at once after a playback error, the view is stopped and the advance
        // is delayed by 5000 ms.
        this.videoImpl.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "VideoView error: " + what);

            mediaPlayer = null;

            videoImpl.stopPlayback();

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 5000);

            return true;
        });

        // While looping, completion schedules nothing, so the video stays on screen until next,
        // previous or stop.
        this.videoImpl.setOnCompletionListener(mp -> {
            if(!isLooping) {
                mediaPlayer = null;
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
            }
        });

        // Applies the current volume and loop flag to each newly prepared video. mediaPlayer is
        // recorded only when a MediaPlayer instance is supplied.
        this.videoImpl.setOnPreparedListener(mp -> {
            videoImpl.setVolume(volume);

            if (mp != null) {
                mediaPlayer = mp;
                mp.setVolume(volume, volume);
                if (mp.isLooping() != isLooping)
                    mp.setLooping(isLooping);
            }

            if(!(videoImpl instanceof ExoPlayerVideoView2)) {
            }
        });

        this.videoImpl.setOnInfoListener((mp, what, extra) -> {
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
            }
            return false;
        });
    }

    /**
     * An exception from any listener ends notification for the remaining listeners but still lets
     * playback advance. After stop, isStarted is false and nothing advances.
     */
    void autoNext() {
        if(currentSource != null) {
            try {
                for(PlaylistListener listener : this.playlistListeners)
                    listener.onSourceCompleted(currentSource);
            } catch(Exception ex) {

            }
        }

        if(isStarted)
            next();
    }

    /**
     * An empty or missing playlist returns with nothing scheduled, so playback halts until
     * something posts an advance again.
     */
    void internalNext() {
        if(module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0)
            return;

        int count = module.playlist.sources.size();
        // Double modulo maps any index into range: index -1 with 3 sources gives (-1 % 3) = -1,
        // then +3 = 2, then 2 % 3 = 2, the last source; index 7 gives 1.
        int actualIndex = ((index % count) + count) % count;
        Source source = module.playlist.sources.get(actualIndex);

        // A source whose conditions are false is skipped through autoNext and next. If every
        // source fails, the playlist keeps cycling about every 30 ms.
        if(source.conditions != null) {
            if(!ConditionEvaluator.eval(source.conditions)) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
        }

        currentSource = source;
        // A listener throwing SkipSourceException skips the source; any other exception is ignored
        // and the source plays.
        try {
            for(PlaylistListener listener : this.playlistListeners)
                listener.onSourceStarted(currentSource);
        } catch(SkipSourceException ex) {
            // Skip
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        } catch(Exception ex) {
            // Ignore
        }

        // Expired sources match no display branch and fall through to the final skip, except
        // Template, which is handled regardless of isExpired.
        if(!source.isExpired && ("Image".equals(source.type) || "Svg".equals(source.type))) {
            video.setVisibility(View.GONE);

            // A file that is still downloading is skipped for now and picked up on a later pass
            // once isDownloaded is true.
            if(!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            // The bitmap is decoded at the module size; the interval timer starts only in
            // onDownloadImageCompleted, so decode time does not count toward the interval.
            Uri uri = Uri.fromFile(source.getMediaFile());
            new DownloadImageTask2.Builder(getContext())
                    .view(image)
                    .width(module.width)
                    .height(module.height)
                    .onCompleted(this)
                    .url(uri)
                    .build()
                    .execute();
        } else if(!source.isExpired && "Video".equals(source.type)) {
            if(!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            videoContainer.setVisibility(View.VISIBLE);
            video.setVisibility(View.VISIBLE);

            // No timer is set for video; the completion and error listeners drive the advance.
            videoImpl.setVideoURI(Uri.fromFile(source.getMediaFile()));
            videoImpl.start();
        } else if(!source.isExpired && "WebPage".equals(source.type)) {
            String url = source.value;

            if(url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
                source.value = url;
            }

            // A null URL loads nothing, but the interval timer below still advances past it.
            if(url != null) {
                if(webX != null) {
                    webX.stopLoading();
                    webX.setInitialScale(0);
                    webX.loadUrl(source.value);
                } else {
                    web.stopLoading();
                    web.setInitialScale(0);
                    web.loadUrl(source.value);
                }
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            // The interval is in seconds: 15 becomes 15000 ms.
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000);
        } else if(!source.isExpired && "Gadget".equals(source.type) && source.file.gadget != null) {
            // Each gadget option becomes an up_<name>=<value> query parameter with both parts
            // URI-encoded; BackColor is also kept for the page background.
            List<String> options = new ArrayList<>();
            String backColor = "";
            for(com.soldavan.player.api.Option option : source.file.gadget.options) {
                options.add("up_" + Uri.encode(option.getName()) + "=" + Uri.encode(option.getValue()));

                if("BackColor".equals(option.getName()))
                    backColor = option.getValue();
            }

            // The query carries the module size, the registration key, the device language and the
            // encoded options joined with '&'.
            String url = "https://shindig.signage.example/gadgets/ifr?url=" + Uri.encode(source.file.gadget.url) + "&up_rdW=" + module.width + "&up_rdH=" + module.height + "&up_rdKey=" + MainActivity.RegistrationKey + "&lang=" + Locale.getDefault().getLanguage() + "&" + TextUtils.join("&", options);
            if(web != null) {
                web.stopLoading();
                web.setInitialScale(100);
                web.loadUrl(url);
                // A colour without '#' gets one added, so FF0000 becomes #FF0000; Color.parseColor
                // throws IllegalArgumentException for text it cannot parse.
                if(backColor != null && !backColor.isEmpty())
                    web.setBackgroundColor(Color.parseColor(backColor.startsWith("#") ? backColor : "#" + backColor));
                else
                    web.setBackgroundColor(Color.TRANSPARENT);
            } else {
                webX.stopLoading();
                webX.setInitialScale(100);
                webX.loadUrl(url);
                if(backColor != null && !backColor.isEmpty())
                    webX.setBackgroundColor(Color.parseColor(backColor.startsWith("#") ? backColor : "#" + backColor));
                else
                    webX.setBackgroundColor(Color.TRANSPARENT);
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000);
        } else if(!source.isExpired && "Flash".equals(source.type)) {
            if(!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            // Flash plays through the bundled container page; the file path is handed over by the
            // load-finished callbacks.
            if (web != null) {
                web.stopLoading();
                web.setInitialScale(0);
                web.loadUrl("file:///android_asset/container.html");
            } else {
                webX.stopLoading();
                webX.setInitialScale(0);
                webX.load("file:///android_asset/container.html", null);
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000);
        } else if(!source.isExpired && "Audio".equals(source.type)) {
            if(!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            // Any previous audio player is released before a new one is created, so at most one is
            // held.
            if(mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch(Exception ex) { }
                mediaPlayer.release();
                mediaPlayer = null;
            }

            try {
                // MediaPlayer.create returns null when it cannot prepare the file; the next call
                // then throws, and the catch below skips the source.
                mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(source.getMediaFile()));
                // On completion or error the player is released and the advance is immediate,
                // because audio sources use no interval timer.
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    mediaPlayer = null;
                    nextHandler.removeCallbacks(nextRunnable);
                    nextHandler.removeCallbacks(autoNextRunnable);
                    nextHandler.postDelayed(autoNextRunnable, 0);
                });
                mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                    mp.release();
                    mediaPlayer = null;
                    nextHandler.removeCallbacks(nextRunnable);
                    nextHandler.removeCallbacks(autoNextRunnable);
                    nextHandler.postDelayed(autoNextRunnable, 0);
                    return true;
                });
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
            } catch(Exception ex) {
                if(mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
        } else if(!source.isExpired && "VistarMedia".equals(source.type)) {
            // This source type has no display branch and is skipped at once.
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        } else if(!source.isExpired && "Command".equals(source.type)) {
            // The JSON value is parsed into a Command and broadcast locally with type 200; nothing
            // is shown, so playback moves on at once.
            if(source.value != null) {
                Gson gson = new GsonBuilder().create();
                Command command = gson.fromJson(source.value, Command.class);

                Intent intent = new Intent();
                intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                intent.putExtra("type", 200);
                intent.putExtra("cmd", command);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        } else if("Template".equals(source.type)) {
            // Template stops this view, clearing isStarted, and broadcasts type 500 with the
            // wrapped index. No further advance happens until start is called again.
            stop();

            Intent intent = new Intent();
            intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
            intent.putExtra("type", 500);
            intent.putExtra("index", actualIndex);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }

        // Only branches that display a source reach this point, because the skip branches return;
        // only files with a positive id are reported as played.
        if(source.file != null && source.file.id > 0) {
            if(this.playedListener != null)
                this.playedListener.onPlayed(source);
        }
    }

    /**
     * Each RSS source starts an asynchronous feed download; the results are merged into the
     * playlist in onDownloadFeedCompleted.
     */
    void update() {
        if(module.playlist == null)
            return;

        for(Source source : module.playlist.sources) {
            if("Rss".equals(source.type)) {
                new DownloadFeedTask2.Builder(getContext())
                        .onCompleted(this)
                        .source(source)
                        .build()
                        .execute();
            } else if("WebPage".equals(source.type)) {

            }
        }
    }

    public void addPlaylistListener(PlaylistListener listener) {
        this.playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        this.playlistListeners.remove(listener);
    }

    /**
     * Calls within 30 ms collapse into one transition, but their index changes add up: three quick
     * calls move the index by 3 and show one source.
     */
    public void next() {
        this.index++;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
    }

    public void previous() {
        this.index--;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
    }

    /**
     * Resolves the current index, so right after next it returns the source about to be shown.
     */
    public Source getSource() {
        if(module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0)
            return null;

        int count = module.playlist.sources.size();

        int actualIndex = ((this.index % count) + count) % count;

        return module.playlist.sources.get(actualIndex);
    }

    public void setSource(int index) {
        this.setSource(index, true);
    }

    /**
     * The index is wrapped into range before the lookup, so out-of-range values select a valid
     * source.
     */
    public void setSource(int index, boolean next) {
        if(module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0)
            return;

        int count = module.playlist.size();

        int actualIndex = ((index % count) + count) % count;

        this.setSource(module.playlist.sources.get(actualIndex), next);
    }

    public void setSource(Source item) {
        this.setSource(item, true);
    }

    /**
     * The source is found with indexOf, which uses equals; sources not in the playlist are
     * ignored. With next false only the index is recorded, so the next start shows that source.
     */
    public void setSource(Source item, boolean next) {
        if(module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0)
            return;

        if(module.playlist.sources.indexOf(item) == -1)
            return;

        this.index = module.playlist.sources.indexOf(item);

        if(next) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(nextRunnable, 30);
        }
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(int duration) {
        this.transitionDuration = duration;
    }

    public void setVolume(float volume) {
        // Takes a 0–1 fraction: 0.5 becomes 50 before scaling, and the result goes to both the
        // video view and any audio player.
        this.volume = Utils.getScaledVolume((int) (volume * 100));
        videoImpl.setVolume(this.volume);
        if (mediaPlayer != null)
            mediaPlayer.setVolume(this.volume, this.volume);
    }

    public void setLooping(boolean looping) {
        isLooping = looping;
        // Only the video view loops; audio sources still advance on completion.
        videoImpl.setLooping(isLooping);
    }

    public void pause() {
        videoImpl.pause();
    }

    public void onDownloadFileCompleted(com.soldavan.player.json.File file) {
    }

    /**
     * Options and sources are read from the module given to the constructor.
     */
    public void initialize(Module module) {
        Date localTime = MainActivity.getDeviceTimeInternal(null);
        // Dates are compared by day only, so a source whose start date is today counts as started.
        // isExpired is only ever set here, never cleared.
        DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();

        for(com.soldavan.player.json.Option option : this.module.options) {
            if("Volume".equals(option.name))
                this.volume = Utils.getScaledVolume((int)(Float.parseFloat(option.value) * 100));
            else if("ScaleType".equals(option.name)) {
                if("Fill".equals(option.value))
                    this.image.setScaleType(ScaleType.FIT_XY);
                else if("Center".equals(option.value))
                    this.image.setScaleType(ScaleType.FIT_CENTER);
            }
        }

        if(this.module.playlist != null) {
            for(Source source : this.module.playlist.sources) {
                if(source.startDate != null && comparator.compare(localTime, source.getStartDate()) < 0) {
                    source.isExpired = true;
                    continue;
                }

                if(source.endDate != null && comparator.compare(localTime, source.getEndDate()) > 0) {
                    source.isExpired = true;
                    continue;
                }

                // The video info lookup runs on the thread pool; onQueryVideoInfosCompleted
                // inserts a playable Video source in front of this one.
                if("YouTube".equals(source.type)) {
                    QueryVideoInfosTask task = new QueryVideoInfosTask(this);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
                }
            }
        }

        // The first feed refresh runs 100 ms later; start reposts it.
        updateHandler.postDelayed(updateRunnable, 100);
    }

    public void start() {
        this.isStarted = true;
        // The index is left unchanged, so playback resumes at the source the index points to.
        this.nextHandler.removeCallbacks(nextRunnable);
        this.nextHandler.removeCallbacks(autoNextRunnable);
        this.nextHandler.postDelayed(nextRunnable, 30);
        this.updateHandler.removeCallbacks(updateRunnable);
        this.updateHandler.postDelayed(updateRunnable, 100);
    }

    public void startAt(int index) {
        // With next false, setSource only moves the index; start then posts a single advance.
        this.setSource(index, false);
        this.start();
    }

    public void startAt(Source item) {
        this.setSource(item, false);
        this.start();
    }

    public void stop() {
        // Every view is hidden at once with listeners cleared, so no fade callback can restart
        // playback after stopping.
        this.isStarted = false;
        this.nextHandler.removeCallbacks(nextRunnable);
        this.nextHandler.removeCallbacks(autoNextRunnable);
        this.updateHandler.removeCallbacks(updateRunnable);
        videoImpl.stopPlayback();
        if(mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch(Exception ex) { }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoContainer.animate().setListener(null);
        image.animate().setListener(null);
        if(web != null)
            web.animate().setListener(null);
        else
            webX.animate().setListener(null);
        videoContainer.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        if(web != null)
            web.setVisibility(View.GONE);
        else
            webX.setVisibility(View.GONE);
    }

    public boolean isStarted() {
        return this.isStarted;
    }

    @Override
    public void registerPlayedListener(PlayedListener listener) {
        this.playedListener = listener;
    }

    /**
     * Merges a downloaded feed into the playlist. Derived sources from the previous refresh are
     * removed, files whose entry vanished or was republished are deleted, new sources are built
     * from each entry's first media link and downloaded, then inserted before the RSS source.
     */
    @Override
    public void onDownloadFeedCompleted(Feed feed) {
        if(feed == null)
            return;

        Source feedSource = null;
        for(Source source : module.playlist.sources) {
            if("Rss".equals(source.type) && feed.getId().equals(source.id)) {
                feedSource = source;
                break;
            }
        }

        if(feedSource == null)
            return;

        for(int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source source = module.playlist.sources.get(i);
            // Derived sources have id <entry id>!<feed id>; entry 42 in feed 7 gives 42!7.
            if(!source.id.endsWith("!" + feed.getId()))
                continue;

            // Remove the item from the playlist
            synchronized(this) {
                module.playlist.sources.remove(i);
            }

            boolean isFound = false;
            for(Entry entry : feed) {
                // A changed publish date counts as not found, so the old file is deleted and a new
                // download starts; a missing publish date counts as unchanged.
                if(source.id.equals(entry.getId() + "!" + feed.getId()) &&
                        (entry.getPubDate() == null || entry.getPubDate().equals(source.pubDate))) {
                    isFound = true;
                }
            }

            // Delete the file if its entry is gone from the feed or was republished
            if(!isFound)
                source.getMediaFile().delete();
        }

        List<Source> newSources = new ArrayList<Source>();
        for(Entry entry : feed) {
            String url = null;
            String type = null;
            for(Link link: entry) {
                // The first link whose MIME type starts with image, video, the Flash type or audio
                // decides the source type; entries with no such link get no source.
                if(link.getType().startsWith("image")) {
                    url = link.getUrl();
                    type = "Image";
                    break;
                } else if(link.getType().startsWith("video")) {
                    url = link.getUrl();
                    type = "Video";
                    break;
                } else if(link.getType().startsWith("application/x-shockwave-flash")) {
                    url = link.getUrl();
                    type = "Flash";
                    break;
                } else if(link.getType().startsWith("audio")) {
                    url = link.getUrl();
                    type = "Audio";
                    break;
                }
            }

            if(url != null) {
                Source newSource = new Source();
                newSource.id = entry.getId() + "!" + feed.getId();
                newSource.parentId = feed.getId();
                newSource.conditions = feedSource.conditions;
                newSource.type = type;
                newSource.name = entry.getTitle();
                newSource.interval = feedSource.interval;
                newSource.pubDate = entry.getPubDate();
                try {
                    Uri uri = Uri.parse(url);
                    File file = new File();
                    // Hashing the entry id gives the same file id on every refresh, and a positive
                    // id lets internalNext report the source as played.
                    file.id = Math.abs(Utils.md5(entry.getId()).intValue());
                    file.isDownloaded = false;
                    file.name = entry.getTitle();
                    file.fileName = uri.getLastPathSegment();
                    newSource.file = file;
                    newSource.value = file.id + "!" + file.fileName;

                    newSources.add(newSource);

                    // No completion callback is passed, so internalNext keeps skipping the source
                    // until the file's isDownloaded flag is true.
                    new DownloadFileTask2.Builder(getContext())
                            .file(newSource.file)
                            .url(url)
                            .build()
                            .execute();
                } catch(Exception ex) {
                    Log.w(TAG, ex);
                }
            }
        }

        synchronized(this) {
            // New sources go in at the RSS source's position, so they play in its place; the RSS
            // source itself matches no display branch and is skipped.
            for(int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source source = module.playlist.sources.get(i);
                if("Rss".equals(source.type) && feed.getId().equals(source.id)) {
                    module.playlist.sources.addAll(i, newSources);
                }
            }
        }

        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        // Advances one second later so the changed playlist takes effect.
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }

    @Override
    public void onDownloadImageCompleted(ImageView view, Bitmap bitmap) {
        // With a single source no timer is posted, so the image stays on screen indefinitely.
        image.setVisibility(View.VISIBLE);
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        // With an interval of 10 the next source is scheduled after 10000 ms.
        if(module.playlist.sources.size() > 1)
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000);
    }

    @Override
    public void onQueryVideoInfosCompleted(List<VideoInfo> infos, Source source) {
        if(infos == null)     return;

        VideoInfo selectedInfo = null;

        // The first MP4 entry is chosen; if there is none, nothing is added.
        for(VideoInfo info : infos) {
            if(info.videoType == VideoType.Mp4) {
                selectedInfo = info;
                break;
            }
        }

        if(selectedInfo == null)      return;

        Source newSource = new Source();
        newSource.id = source.id;
        newSource.conditions = source.conditions;
        newSource.type = "Video";
        newSource.name = selectedInfo.title;
        // Interval 0, because a Video source advances on playback completion.
        newSource.interval = 0;
        try {
            File file = new File();
            // File id 0 keeps this source out of the played reports in internalNext.
            file.id = 0;
            file.isDownloaded = false;
            file.name = selectedInfo.title;
            file.fileName = "YouTube!" + selectedInfo.id + ".mp4";
            newSource.file = file;
            newSource.value = "0!" + file.fileName;

            new DownloadFileTask2.Builder(getContext())
                    .file(newSource.file)
                    .onCompleted(this)
                    .url(selectedInfo.downloadUrl)
                    .build()
                    .execute();
        } catch(Exception ex) {
            Log.w(TAG, ex);
        }

        synchronized(this) {
            // Inserted just before the YouTube source, which has no display branch and is skipped;
            // both share the same id.
            module.playlist.sources.add(module.playlist.sources.indexOf(source), newSource);
        }

        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }

    @Override
    public void dispose() {
        // stop runs only when started, while the release below always runs.
        if(this.isStarted)
            this.stop();
        this.updateHandler.removeCallbacks(updateRunnable);
        if(mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The video view is released here, so this instance cannot play video after dispose.
        videoImpl.release();
        if(webX != null)
            webX.onDestroy();
    }

    @Override
    public int getZIndex() {
        return this.module.sequence;
    }

    @Override
    public String getName() {
        return this.module.name;
    }

    public Playlist getPlaylist() {
        return this.module.playlist;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public boolean isAutoStart() {
        return this.autoStart;
    }

    @Override
    public void setAutoStart(boolean isAutoStart) {
        this.autoStart = isAutoStart;
    }

    public VideoViewImpl getVideoView() { return videoImpl; }

    /**
     * Mirrors the WebView client for XWalkView: it reveals the view only for gadget sources, the
     * container page, or URLs starting with the current source's value.
     */
    private class XWalkResourceClientInt extends XWalkResourceClient {
        public XWalkResourceClientInt(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);

            if("Gadget".equals(currentSource.type) || "file:///android_asset/container.html".equals(url) || url.startsWith(currentSource.value)) {
                if("file:///android_asset/container.html".equals(url)) {
                    String loadUrl = String.format("javascript:(function() { initialize(\"file://%s\", \"%s\", \"%s\"); })()",
                            currentSource.getMediaFile().getPath(),
                            "",
                            "");
                    // Loading a javascript: URL runs the initialize call inside the container
                    // page, passing the file path as in the WebView client.
                    view.load(null, loadUrl);
                }

                if(!"Gadget".equals(currentSource.type))
                    view.setBackgroundColor(Color.TRANSPARENT);
                view.setVisibility(View.VISIBLE);
                view.animate().setDuration(transitionDuration).setInterpolator(new DecelerateInterpolator()).setListener(null).alpha(1.0f);
            }
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
            super.onReceivedLoadError(view, errorCode, description, failingUrl);
            Log.w(TAG, description + ": " + failingUrl);
        }
    }
}
