/*
 * Plays a module's playlist inside one RelativeLayout, one source at a time, showing each source
 * in a video view, an image view, a web view or a MediaPlayer for audio, depending on its type.
 * start, next, previous and setSource move the index and post nextRunnable on nextHandler. That
 * runnable clears the visible output and calls internalNext, which renders the source at the
 * normalised index and schedules autoNextRunnable for when the source ends. Every reschedule first
 * removes both runnables, so only one step is pending at a time. initialize must run after
 * construction: it applies the options, marks out-of-date sources expired and starts the
 * half-hourly RSS refresh, whose results and YouTube lookups splice generated sources into the
 * shared playlist.
 */
package com.soldavan.player.view.internal;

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
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.soldavan.player.ConditionEvaluator;
import com.soldavan.player.DownloadFileTask2;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.JavascriptInterfaceObject;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayedHandler;
import com.soldavan.player.PlayedListener;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCallbackListener;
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

import org.json.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.joda.time.DateTimeComparator;

/**
 * Implements the module control contract together with the completion callbacks of the feed,
 * image, video-info and file tasks, so that those tasks report back into this view. Only the
 * constructor that takes a module inflates the layout and creates the handlers; the two
 * AttributeSet constructors leave every view, handler and runnable field null.
 */
public class GalleryViewNoTransition extends RelativeLayout implements RevelControl,
        DownloadFeedTask2.OnCompleted,
        DownloadImageTask2.OnCompleted,
        QueryVideoInfosTask.OnCompleted,
        DownloadFileTask2.OnCompleted,
        PlayedHandler {

    private static final String TAG = GalleryViewNoTransition.class.getSimpleName();

    /**
     * Copy-on-write, so listeners can be added or removed while internalNext or autoNext is
     * iterating them without a ConcurrentModificationException.
     */
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<>();
    /**
     * Playlist position. It may grow past the size, so every reader reduces it modulo the current
     * size. start does not increment it, so the first source shown after start is the one at this
     * index.
     */
    private int index = 0;
    /**
     * The source most recently accepted by internalNext. Completion notices, onPageFinished and
     * the image interval all read it.
     */
    private Source currentSource;
    private com.soldavan.player.json.Module module;
    /**
     * Created on the constructing thread's looper and shared by nextRunnable and autoNextRunnable.
     * Each scheduling call removes both runnables before posting one, so only one pending step
     * exists.
     */
    private Handler nextHandler;
    private Runnable nextRunnable;
    private Runnable autoNextRunnable;
    private PlayedListener playedListener = null;
    private boolean autoStart = true;
    /**
     * Kept already scaled by Utils.getScaledVolume. The argument here is a percentage, so the
     * default is full volume.
     */
    private float volume = Utils.getScaledVolume(100);
    private boolean isStarted = false;
    /**
     * Milliseconds; 0 by default. It is only used for the web view fade-in and fade-out.
     */
    private int transitionDuration = 0;
    /**
     * When true, video completion does not advance the playlist, and the underlying player is put
     * into looping mode when prepared.
     */
    private boolean isLooping = false;
    /**
     * Attached only to the web view's fade-out. When that fade ends, it hides the outputs and
     * re-posts nextRunnable.
     */
    private Animator.AnimatorListener fadeOutListener;
    private View video;
    private VideoViewImpl videoImpl;
    private MediaPlayer mediaPlayer;
    private RelativeLayout videoContainer;
    private ImageView image;
    private WebView web;
    private final List<OnCallbackListener> callbackListeners = new CopyOnWriteArrayList<>();
    private Handler updateHandler;
    private Runnable updateRunnable;
    /**
     * Receives messages that JavascriptInterfaceObject posts from page script and handles them on
     * the main looper.
     */
    private Handler webHandler;

    /**
     * Filled by the injection in the module constructor. The injection has to happen before the
     * layout choice below reads it.
     */
    @Inject
    SharedPreferences prefs;

    public GalleryViewNoTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryViewNoTransition(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Injects dependencies, picks a layout, builds the runnables, handlers and listeners,
     * configures the web view, and hooks the video callbacks. The views are looked up after
     * inflation because the runnables and listeners only dereference them later.
     */
    public GalleryViewNoTransition(Context context, com.soldavan.player.api.Module module) {
        super(context);

        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);

        // Casts the API module to the JSON model. Any other implementation of the interface raises
        // ClassCastException here.
        this.module = (com.soldavan.player.json.Module) module;

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The preference only selects which layout is inflated. Both layouts must provide
        // videoView1, videoViewContainer and imageView1; webView1 may be absent, which is why web
        // is null-checked throughout.
        if (prefs.getBoolean("pref_force_surfaceview", false))
            inflater.inflate(R.layout.gallery_view_surface_exo, this, true);
        else
            inflater.inflate(R.layout.gallery_view_exo, this, true);

        nextHandler = new Handler();
        // Checks the outputs in a fixed order: video, image, web, then audio. Video and image are
        // hidden at once and the next source is shown. A visible web view is instead faded to
        // alpha 0, and fadeOutListener re-posts this runnable; that later run finds every view
        // gone and falls through to the last branch.
        nextRunnable = () -> {
            if (videoContainer.getVisibility() != View.GONE) {
                videoImpl.stopPlayback();
                // The view's property animator keeps its listener between animations. Clearing it
                // stops an old fadeOutListener from firing when this view is animated again.
                videoContainer.animate().setListener(null);
                videoContainer.setVisibility(View.GONE);
                internalNext();
            } else if (image.getVisibility() != View.GONE) {
                image.animate().setListener(null);
                image.setVisibility(View.GONE);
                internalNext();
            } else if (web != null && web.getVisibility() != GONE) {
                // internalNext is not called here; the fade's end listener schedules the next pass
                // instead, so the page stays visible until it has faded out.
                web.animate()
                        .setDuration(transitionDuration)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(fadeOutListener)
                        .alpha(0f);
            } else {
                // Audio sources leave every view gone, so this branch is where a playing audio
                // player is shut down. stop can throw when the player is in an unsuitable state;
                // the exception is ignored so that release still runs.
                if (mediaPlayer != null) {
                    try {
                        mediaPlayer.stop();
                    } catch (Exception ignored) {

                    }

                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                internalNext();
            }
        };
        // autoNext sends a completion notice before advancing, while nextRunnable advances without
        // one.
        autoNextRunnable = this::autoNext;

        fadeOutListener = new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            // Hides both the image and the web view and clears their animator listeners, so a
            // later fade-in of either view does not re-trigger this code.
            @Override
            public void onAnimationEnd(Animator animation) {
                image.animate().setListener(null);
                if (web != null) {
                    web.animate().setListener(null);
                }

                image.setVisibility(View.GONE);

                if (web != null) {
                    web.setVisibility(View.GONE);
                }

                // Removing both runnables first makes sure that a pending auto-advance does not
                // also fire. The new pass runs 30 ms later.
                GalleryViewNoTransition.this.nextHandler.removeCallbacks(GalleryViewNoTransition.this.nextRunnable);
                GalleryViewNoTransition.this.nextHandler.removeCallbacks(GalleryViewNoTransition.this.autoNextRunnable);
                GalleryViewNoTransition.this.nextHandler.postDelayed(GalleryViewNoTransition.this.nextRunnable, 30);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        };

        updateHandler = new Handler();
        // Refreshes the RSS sources, then reposts itself every 1000 × 60 × 30 = 1,800,000 ms,
        // which is 30 minutes, until stop or dispose removes it.
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                update();
                updateHandler.postDelayed(this, 1000 * 60 * 30);
            }
        };

        // Bound to the main looper because JavaScript interface calls arrive on a WebView
        // background thread, and the listeners and internalNext touch views.
        webHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // what 0 carries a String[] for every callback listener. An exception from one
                // listener is logged, and the remaining listeners for that message are not called.
                if (msg.what == 0) {
                    try {
                        for (OnCallbackListener listener : callbackListeners) {
                            listener.onCallback((String[]) msg.obj);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, "onCallback error: " + e.getMessage());
                    }
                }
                if (msg.what == 1) {
                    // what 1 shows the source at the current index directly. It does not increment
                    // the index and does not hide the current output first.
                    internalNext();
                }
            }
        };

        video = findViewById(R.id.videoView1);
        // The inflated video view must implement VideoViewImpl, because every playback call goes
        // through this cast reference.
        videoImpl = (VideoViewImpl) video;

        videoContainer = findViewById(R.id.videoViewContainer);
        // Every output starts hidden; nextRunnable relies on visibility to decide what to tear
        // down.
        videoContainer.setVisibility(View.GONE);

        image = findViewById(R.id.imageView1);

        image.setScaleType(ImageView.ScaleType.FIT_XY);
        image.setVisibility(View.GONE);

        web = findViewById(R.id.webView1);
        if (web != null) {
            // A fully transparent background lets whatever is behind this view show through pages
            // and gadgets that do not paint a background.
            web.setBackgroundColor(0x00000000);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            web.setVisibility(View.GONE);
            // Pages and the local Flash container rely on script. File access lets the container
            // page load the downloaded media by file URL.
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setAllowFileAccess(true);
            web.getSettings().setPluginState(WebSettings.PluginState.ON);
            // Wide viewport combined with overview mode zooms pages out to fit the module's size.
            web.getSettings().setUseWideViewPort(true);
            web.getSettings().setLoadWithOverviewMode(true);

            web.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    Log.w(TAG, description + ": " + failingUrl);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    // Only the bundled container page receives an initialize call.
                    // JSONObject.quote turns the media path into a quoted, escaped script string,
                    // followed by two empty string arguments.
                    if ("file:///android_asset/container.html".equals(url)) {
                        view.loadUrl(String.format("javascript:(function() { initialize(%s, \"%s\", \"%s\"); })()", JSONObject.quote("file://" + currentSource.getMediaFile().getPath()), "", ""));
                    }

                    // Gadget pages keep the background colour that internalNext set from their
                    // BackColor option; every other page is reset to transparent.
                    if (!"Gadget".equals(currentSource.type)) {
                        view.setBackgroundColor(0x00000000);
                    }

                    // Shows the page only after it has loaded, then fades it in to full opacity.
                    // The listener is cleared so that the end of the fade-in does not trigger
                    // fadeOutListener.
                    view.setVisibility(View.VISIBLE);
                    view.animate().setDuration(transitionDuration).setInterpolator(new DecelerateInterpolator()).setListener(null).alpha(1f);
                    // The script guard calls the controller only when a page defines the SoldaVan
                    // object, so ordinary pages are not affected.
                    executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onStart(); }");
                    triggerJavascriptEvent("SoldaVan.Start", "");
                }
            });

            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Only protected media (DRM) is granted; a page gets no camera or microphone.
                    if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                        request.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
                    else
                        request.deny();
                }

                @Override
                public Bitmap getDefaultVideoPoster() {
                    // Supplies a fresh 10×10 ARGB_8888 bitmap, whose pixels start fully
                    // transparent, as the poster shown before page video plays.
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                }

            });

            // Page script reaches the object as window.Client. Its calls are forwarded as
            // webHandler messages.
            web.addJavascriptInterface(new JavascriptInterfaceObject(webHandler), "Client");
        }
        // On a video error the player reference is dropped and playback is stopped. The
        // auto-advance then waits 5 × 1000 = 5,000 ms. Returning true reports the error as
        // handled.
        videoImpl.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "VideoView error: " + what);
            mediaPlayer = null;
            videoImpl.stopPlayback();
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 5 * 1000);
            return true;
        });
        // Posted with zero delay, so the advance runs after this callback returns rather than
        // inside it. With looping on, nothing is scheduled and the clip keeps repeating.
        videoImpl.setOnCompletionListener(mp -> {
            if (!isLooping) {
                mediaPlayer = null;
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
            }
        });
        // Applies the current volume to the wrapper. When a platform player is given, it also
        // applies the volume and looping to that player and keeps it in mediaPlayer, so that
        // setVolume and stop reach it.
        videoImpl.setOnPreparedListener(mp -> {
            videoImpl.setVolume(volume);
            if (mp != null) {
                mediaPlayer = mp;
                mp.setVolume(volume, volume);
                if (mp.isLooping() != isLooping)
                    mp.setLooping(isLooping);
            }
            boolean isExoPlayer = videoImpl instanceof ExoPlayerVideoView2;
        });
        // Returns false for every info event, reporting each one as not handled.
        videoImpl.setOnInfoListener((mp, what, extra) -> false);
    }

    /**
     * Runs when a source ends or is skipped. Listener exceptions are swallowed, and an exception
     * stops the remaining listeners. The playlist only advances while started, so callbacks that
     * arrive after stop cannot restart playback.
     */
    void autoNext() {
        // notify completed
        if (currentSource != null) {
            try {
                for (PlaylistListener listener : playlistListeners) {
                    listener.onSourceCompleted(currentSource);
                }
            } catch (Exception ignored) {
            }
        }
        if (isStarted) {
            next();
        }
    }

    /**
     * Renders the source at the current index, without incrementing it. It hides nothing itself;
     * nextRunnable has already done that. Each branch either starts output and arranges its own
     * end, or posts autoNextRunnable with 0 delay to skip the source. An empty or missing playlist
     * does nothing.
     */
    void internalNext() {
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return;
        }

        int count = module.playlist.sources.size();
        // Keeps the result within 0..count-1 even for negative indexes. With count 3, index 7
        // gives 1, and index -4 gives ((-4 % 3) + 3) % 3 = (-1 + 3) % 3 = 2.
        int normalizedIndex = ((index % count) + count) % count;
        Source source = module.playlist.sources.get(normalizedIndex);
        if (source.conditions != null) {
            // A source whose conditions fail is skipped before currentSource changes, so the
            // completion notice from autoNext refers to the previously shown source.
            if (!ConditionEvaluator.eval(source.conditions)) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
        }

        // Set before the listeners run so that they, and later callbacks such as onPageFinished
        // and onDownloadImageCompleted, all see this source.
        currentSource = source;

        try {
            for (PlaylistListener listener : playlistListeners) {
                listener.onSourceStarted(currentSource);
            }
        } catch (SkipSourceException e) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        } catch (Exception ignored) {
        }

        // The branches below share one rule: only non-expired sources play. Template is the one
        // type accepted even when expired.
        if (!source.isExpired && ("Image".equals(source.type) || "Svg".equals(source.type))) {
            // Hides the video view itself and not its container; nextRunnable has already hidden
            // the container.
            video.setVisibility(View.GONE);
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
            Uri uri = Uri.fromFile(source.getMediaFile());
            // The image task loads the local file into the image view at the module's size. Its
            // onDownloadImageCompleted callback shows the image and starts the interval timer.
            DownloadImageTask2.Builder image = new DownloadImageTask2.Builder(getContext())
                    .view(this.image)
                    .width(module.width)
                    .height(module.height)
                    .onCompleted(this)
                    .url(uri);
            image.build().execute();
        } else if (!source.isExpired && "Video".equals(source.type)) {
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
            // Video runs until the completion or error listener schedules the next step; no
            // interval timer is posted for it.
            videoContainer.setVisibility(View.VISIBLE);
            video.setVisibility(View.VISIBLE);
            videoImpl.setVideoURI(Uri.fromFile(source.getMediaFile()));
            videoImpl.start();
        } else if (!source.isExpired && "WebPage".equals(source.type)) {
            String url = source.value;
            if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
                source.value = url;
            }

            if (url != null && web != null) {
                web.stopLoading();
                // An initial scale of 0 leaves scaling to the WebView defaults. Gadgets below use
                // 100 percent instead.
                web.setInitialScale(0);
                web.loadUrl(source.value);
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            // interval is in seconds: 15 gives 15 × 1000 = 15,000 ms. The page itself becomes
            // visible in onPageFinished, not here.
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000);
        } else if (!source.isExpired && "Gadget".equals(source.type) && source.file.gadget != null) {
            // An option value that is exactly of the form *|COMMAND[key]|* is replaced by the
            // argument of the matching MainActivity.Commands entry, or by an empty string when
            // that key is absent. Any other value is passed on unchanged.
            Pattern pattern = Pattern.compile("^\\*\\|COMMAND\\[(.*)]\\|\\*$");
            String backColor = "";
            ArrayList<String> options = new ArrayList<>();
            for (Option option : source.file.gadget.options) {
                Matcher matcher = pattern.matcher(option.getValue());
                String value = null;
                if (matcher.matches()) {
                    String key = matcher.group(1);
                    if (MainActivity.Commands.containsKey(key)) {
                        value = MainActivity.Commands.get(key).getArg();
                    } else {
                        value = "";
                    }
                }
                // Each option becomes an up_-prefixed query pair, with both name and value
                // URI-encoded. Options are joined with '&' further down.
                options.add("up_" + Uri.encode(option.getName()) + "=" + Uri.encode(value != null ? value : option.getValue()));
                if ("BackColor".equals(option.getName())) {
                    // BackColor keeps the option's raw value, not the command substitution.
                    backColor = option.getValue();
                }
            }
            // Width and height go through String.valueOf because MessageFormat would otherwise
            // format numbers with locale grouping, turning 1920 into "1,920". The language falls
            // back to the device locale when MainActivity has none.
            String url = MessageFormat.format(
                    "https://gadgets.example/gadgets/ifr?url={0}&up_rdW={1}&up_rdH={2}&up_rdKey={3}&lang={4}&{5}",
                    Uri.encode(source.file.gadget.url),
                    String.valueOf(module.getWidth()),
                    String.valueOf(module.getHeight()),
                    MainActivity.RegistrationKey,
                    MainActivity.LanguageCode != null ? MainActivity.LanguageCode : Locale.getDefault().getLanguage(),
                    TextUtils.join("&", options));

            if (web != null) {
                web.stopLoading();
                web.setInitialScale(100);
                web.loadUrl(url);

                // A colour given without '#' is prefixed, so "FF0000" becomes "#FF0000" before
                // Color.parseColor. An empty value leaves the view transparent.
                if ((backColor != null) && (!backColor.isEmpty())) {
                    if (!backColor.startsWith("#"))
                        backColor = "#" + backColor;

                    web.setBackgroundColor(Color.parseColor(backColor));
                } else {
                    web.setBackgroundColor(0x00000000);
                }
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000);
        } else if (!source.isExpired && "Flash".equals(source.type)) {
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            if (web != null) {
                web.stopLoading();
                web.setInitialScale(0);
                // Flash plays through the bundled container page. onPageFinished hands it the
                // downloaded file's path once the page has loaded.
                web.loadUrl("file:///android_asset/container.html");
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000);
        } else if (!source.isExpired && "Audio".equals(source.type)) {
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            // Any earlier audio player is stopped and released before a new one is created, so at
            // most one stays held in mediaPlayer.
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (Exception ignored) {

                }

                mediaPlayer.release();
                mediaPlayer = null;
            }

            try {
                // MediaPlayer.create returns a player that is already prepared, or null on
                // failure. A null result makes the next call throw, which lands in the catch below
                // and skips the source.
                mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(source.getMediaFile()));
                // Completion and error both release the player and advance at once. The error
                // listener returns true so completion is not reported as well.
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
            } catch (Exception e) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

        } else if (!source.isExpired && Arrays.asList("VistarMedia", "VistarMediaEx").contains(source.type)) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        } else if (!source.isExpired && "Command".equals(source.type)) {
            if (source.value != null) {
                Gson gson = new GsonBuilder().create();
                // The source value holds a Command as JSON. It is sent as a local broadcast of
                // type 200, and the playlist moves on immediately without showing anything.
                Command command = gson.fromJson(source.value, Command.class);

                Intent message = new Intent();
                message.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                message.putExtra("type", 200);
                message.putExtra("cmd", command);
                message.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(message);
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        } else if ("Template".equals(source.type)) {
            // Template stops this view, cancelling timers and setting isStarted to false, and
            // broadcasts type 500 with the normalised index. No advance is scheduled, so playback
            // stays halted until start is called again.
            stop();

            Intent message = new Intent();
            message.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
            message.putExtra("type", 500);
            message.putExtra("index", normalizedIndex);
            message.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(message);
        } else {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }

        // Reached only by the branches that did not return. onPlayed fires only for files with a
        // positive id, so generated YouTube videos, whose file id is 0, are never reported.
        if (source.file != null && source.file.id > 0) {
            if (playedListener != null) {
                playedListener.onPlayed(source);
            }
        }
    }

    public void addOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.add(listener);
    }

    public void removeOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.remove(listener);
    }

    /**
     * Posted to the view's message queue so evaluateJavascript runs on the UI thread. Passing a
     * null callback discards the script's result.
     */
    private void executeJavascript(final String url) {
        if (web != null && url != null) {
            post(() -> web.evaluateJavascript(url, null));
        }
    }

    private void triggerJavascriptEvent(final String event, final String data) {
    }

    private void loadJavascript(String url) {
        // Runs the script by loading it as a javascript: URL in the current page.
        web.loadUrl("javascript:" + url);
    }

    /**
     * Starts one feed download per Rss source. Each result arrives in onDownloadFeedCompleted,
     * which rewrites the playlist.
     */
    void update() {
        if (module.playlist != null) {
            for (Source s : module.playlist.sources) {
                if ("Rss".equals(s.type)) {
                    new DownloadFeedTask2.Builder(getContext())
                            .onCompleted(this)
                            .source(s)
                            .build()
                            .execute();
                } else if ("WebPage".equals(s.type)) {

                }
            }
        }
    }

    public void addPlaylistListener(PlaylistListener listener) {
        playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        playlistListeners.remove(listener);
    }

    /**
     * Each call increments the index, but repeated calls within 30 ms collapse into one pending
     * transition. Two quick calls from index 2 therefore show index 4 and skip index 3.
     */
    public void next() {
        index = index + 1;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);

    }

    public void previous() {
        index = index - 1;
        // Wraps once by adding the size, so index 0 with 5 sources becomes 4. This keeps the index
        // away from the -1 that getSource treats as no source.
        if (index < 0 && module.playlist != null && module.playlist.sources != null) {
            index += module.playlist.sources.size();
        }
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
    }

    /**
     * Returns the source at the normalised index. Right after next or previous, this is the source
     * about to be shown, which can differ from currentSource.
     */
    public Source getSource() {
        if (index == -1) {
            return null;
        }

        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return null;
        }

        int count = module.playlist.sources.size();
        int normalizedIndex = ((index % count) + count) % count;
        return module.playlist.sources.get(normalizedIndex);
    }

    public void setSource(int index) {
        setSource(index, true);
    }

    public void setSource(Source source) {
        setSource(source, true);
    }

    /**
     * Reduces the index with the same modulo rule as internalNext, then delegates to the Source
     * overload.
     */
    public void setSource(int index, boolean advance) {
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return;
        }

        int count = module.playlist.size();
        int normalizedIndex = ((index % count) + count) % count;

        setSource(module.playlist.sources.get(normalizedIndex), advance);
    }

    public void setSource(Source source, boolean advance) {
        if (module.playlist == null || module.playlist.sources == null || module.playlist.sources.size() == 0) {
            return;
        }

        // indexOf finds the first matching entry. A source not in the playlist leaves the index
        // unchanged and schedules nothing.
        int index = module.playlist.sources.indexOf(source);
        if (index != -1) {
            this.index = index;
            // Without advance only the index moves. startAt relies on this and lets start post the
            // transition.
            if (advance) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(nextRunnable, 30);
            }
        }
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(int value) {
        transitionDuration = value;
    }

    /**
     * Takes a fraction and truncates it to a percentage before scaling: 0.5 gives 50, and 0.999
     * gives 99.
     */
    public void setVolume(float volume) {
        this.volume = Utils.getScaledVolume((int) (volume * 100.0f));
        videoImpl.setVolume(this.volume);
        if (mediaPlayer != null)
            mediaPlayer.setVolume(this.volume, this.volume);
    }

    /**
     * Also stored so that the next prepared clip and the completion listener follow it.
     */
    public void setLooping(boolean looping) {
        isLooping = looping;
        videoImpl.setLooping(looping);
    }

    public void pause() {
        videoImpl.pause();
    }

    public void resume() {
        videoImpl.resume();
    }

    /**
     * Reads options and sources from the module given to the constructor, not from the argument.
     * Volume is parsed as a fraction like setVolume's argument, ScaleType switches the image fit,
     * and Looping is read with Boolean.parseBoolean.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        Date currentTime = MainActivity.getDeviceTimeInternal(null);
        DateTimeComparator comparator = DateTimeComparator.getDateOnlyInstance();

        // handle options
        for (com.soldavan.player.json.Option option : this.module.options) {
            if ("Volume".equals(option.name)) {
                this.volume = Utils.getScaledVolume((int) (Float.parseFloat(option.value) * 100.0f));
            } else if ("ScaleType".equals(option.name)) {
                if ("Fill".equals(option.value)) {
                    this.image.setScaleType(ImageView.ScaleType.FIT_XY);
                } else if ("Center".equals(option.value)) {
                    this.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            } else if ("Looping".equals(option.name)) {
                this.isLooping = Boolean.parseBoolean(option.value);
            }
        }

        if (this.module.playlist != null) {
            for (Source source : this.module.playlist.sources) {
                // The comparison uses dates only. A source starting today or ending today still
                // plays; one whose start is tomorrow or whose end was yesterday is marked expired.
                // This method only sets the flag and never clears it.
                if (source.startDate != null && comparator.compare(currentTime, source.getStartDate()) < 0) {
                    source.isExpired = true;
                } else if (source.endDate != null && comparator.compare(currentTime, source.getEndDate()) > 0) {
                    source.isExpired = true;
                } else {
                    // YouTube lookups run on the shared thread pool. Their results come back
                    // through onQueryVideoInfosCompleted.
                    if ("YouTube".equals(source.type)) {
                        (new QueryVideoInfosTask(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, source);
                    }
                }
            }
        }

        // Schedules the first RSS refresh 100 ms later. start removes and reposts the same
        // runnable, so the two calls do not stack.
        updateHandler.postDelayed(updateRunnable, 100);
    }

    @Override
    public void start() {
        isStarted = true;
        nextHandler.removeCallbacks(this.nextRunnable);
        nextHandler.removeCallbacks(this.autoNextRunnable);
        nextHandler.postDelayed(this.nextRunnable, 30);
        updateHandler.removeCallbacks(updateRunnable);
        updateHandler.postDelayed(updateRunnable, 100);
    }

    public void startAt(int index) {
        setSource(index, false);
        start();
    }

    public void startAt(Source source) {
        setSource(source, false);
        start();
    }

    @Override
    public void stop() {
        isStarted = false;
        nextHandler.removeCallbacks(this.nextRunnable);
        nextHandler.removeCallbacks(this.autoNextRunnable);
        updateHandler.removeCallbacks(updateRunnable);
        videoImpl.stopPlayback();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {

            }

            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoContainer.animate().setListener(null);
        image.animate().setListener(null);
        if (web != null) {
            web.animate().setListener(null);
        }
        videoContainer.setVisibility(View.GONE);
        image.setVisibility(View.GONE);
        if (web != null) {
            web.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    @Override
    public void registerPlayedListener(PlayedListener listener) {
        playedListener = listener;
    }

    @Override
    public void onDownloadFileCompleted(File file) {

    }

    @Override
    public void onDownloadFeedCompleted(Feed feed) {
        if (feed == null)
            return;

        Source source = null;
        for (Source s : module.playlist.sources) {
            if ("Rss".equals(s.type) && feed.getId().equals(s.id)) {
                source = s;
                break;
            }
        }

        if (source == null)
            return;

        // remove items created from this feed
        for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source s = module.playlist.sources.get(i);
            if (s.id.endsWith("!" + feed.getId())) {
                synchronized (this) {
                    module.playlist.sources.remove(i);
                }
                boolean found = false;
                for (Entry e : feed) {
                    if (s.id.equals(e.getId() + "!" + feed.getId()) &&
                            (e.getPubDate() == null || e.getPubDate().equals(s.pubDate))) {
                        found = true;
                    }
                }
                // delete old
                if (!found) {
                    s.getMediaFile().delete();
                }
            }
        }

        List<Source> newSources = new ArrayList<>();
        for (Entry e : feed) {
            String url = null;
            String type = null;
            // The first link whose MIME type starts with image, video, the Flash type or audio
            // decides the entry's type. Entries with none of these are dropped.
            for (Link link : e) {
                if (link.getType().startsWith("image")) {
                    type = "Image";
                    url = link.getUrl();
                    break;
                } else if (link.getType().startsWith("video")) {
                    type = "Video";
                    url = link.getUrl();
                    break;
                } else if (link.getType().startsWith("application/x-shockwave-flash")) {
                    type = "Flash";
                    url = link.getUrl();
                    break;
                } else if (link.getType().startsWith("audio")) {
                    type = "Audio";
                    url = link.getUrl();
                    break;
                }
            }

            if (url != null) {
                Source s = new Source();
                s.id = e.getId() + "!" + feed.getId();
                s.parentId = feed.getId();
                // Generated sources inherit the placeholder's conditions and interval.
                s.conditions = source.conditions;
                s.type = type;
                s.name = e.getTitle();
                s.interval = source.interval;
                s.pubDate = e.getPubDate();

                try {
                    Uri uri = Uri.parse(url);
                    File file = new File();
                    // Hashing the entry id gives the same file id on every refresh, so a kept
                    // entry maps back to its existing file.
                    file.id = Math.abs(Utils.md5(e.getId()).intValue());
                    file.isDownloaded = false;
                    file.name = e.getTitle();
                    file.fileName = uri.getLastPathSegment();


                    s.file = file;
                    // The value joins file id and file name, giving 12345!clip.mp4, for example.
                    s.value = file.id + "!" + file.fileName;

                    newSources.add(s);

                    // No completion callback is registered. internalNext skips the source while
                    // its file is not marked downloaded.
                    new DownloadFileTask2.Builder(getContext())
                            .file(s.file)
                            .url(url)
                            .build()
                            .execute();

                } catch (Exception ex) {
                    Log.w(TAG, ex);
                }
            }
        }

        synchronized (this) {
            for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source s = module.playlist.sources.get(i);
                if ("Rss".equals(s.type) && feed.getId().equals(s.id)) {
                    // addAll at the placeholder's position puts the new sources just before it.
                    // Walking backwards means the inserted entries are not rescanned.
                    module.playlist.sources.addAll(i, newSources);
                }
            }
        }
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        // Replaces any pending interval timer: the current source completes and the playlist
        // advances 1 s after every feed refresh.
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }

    @Override
    public void onDownloadImageCompleted(ImageView v, Bitmap bitmap) {
        image.setVisibility(View.VISIBLE);

        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);

        if (module.playlist.sources.size() > 1) {
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000);
        }
    }

    @Override
    public void onQueryVideoInfosCompleted(List<VideoInfo> infos, Source source) {
        VideoInfo info = null;

        if (infos == null)
            return;

        // Uses the first MP4 stream. Any other list, including an empty one, adds nothing.
        for (VideoInfo i : infos) {
            if (i.videoType == VideoType.Mp4) {
                info = i;
                break;
            }
        }

        if (info == null)
            return;

        // The generated video keeps the YouTube source's id and conditions. Its file id is 0, so
        // it is never reported to the played listener.
        Source s = new Source();
        s.id = source.id;
        s.conditions = source.conditions;
        s.type = "Video";
        s.name = info.title;
        s.interval = 0;


        try {
            File file = new File();
            file.id = 0;
            file.isDownloaded = false;
            file.name = info.title;
            file.fileName = "YouTube!" + info.id + ".mp4";

            s.file = file;
            s.value = file.id + "!" + file.fileName;

            new DownloadFileTask2.Builder(getContext())
                    .file(s.file)
                    .onCompleted(this)
                    .url(info.downloadUrl)
                    .build()
                    .execute();
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        synchronized (this) {
            // Inserted just before the original YouTube source, which internalNext itself always
            // skips.
            this.module.playlist.sources.add(this.module.playlist.sources.indexOf(source), s);
        }


        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        // As with feeds, this cuts the current source short and advances after 1,000 ms.
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }

    @Override
    public void dispose() {
        if (isStarted)
            stop();
        updateHandler.removeCallbacks(updateRunnable);
        if (web != null) {
            web.destroy();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoImpl.release();
    }

    @Override
    public int getZIndex() {
        // The module's sequence number serves as the stacking order.
        return module.sequence;
    }

    @Override
    public String getName() {
        return module.name;
    }

    @Override
    public Playlist getPlaylist() {
        return module.playlist;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        // Converts the module's type string with ModuleType.fromString.
        return ModuleType.fromString(module.type);
    }

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * Exposes the wrapper so callers can reach the video view directly.
     */
    public VideoViewImpl getVideoView() {
        return videoImpl;
    }
}
