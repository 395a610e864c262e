/*
 * Plays a module's playlist one source at a time inside a RelativeLayout, switching among a video
 * container, an image view and a web view, which is the platform WebView or a Crosswalk XWalkView
 * depending on which one the inflated layout holds. Transitions all run through nextHandler:
 * start, next, previous and setSource post nextRunnable, which fades out the visible child;
 * fadeOutListener hides every child and reposts nextRunnable, and on that second pass nothing is
 * visible, so it calls internalNext to load the source at index. internalNext either shows the
 * source or posts autoNextRunnable, and autoNext reports completion to the playlist listeners and
 * calls next while the gallery is started. Callbacks from the feed, image and YouTube tasks change
 * the playlist list in place and reschedule playback. initialize applies the module options, marks
 * sources outside their dates as expired and starts the periodic RSS refresh, and stop and dispose
 * cancel the pending work.
 */
package com.soldavan.player;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Command;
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
 * Implements the callbacks of its own feed, image, YouTube and file download tasks, so each task
 * passes this view as its listener and the results come back into the methods further down.
 */
public class GalleryView extends RelativeLayout implements RevelControl,
        DownloadFeedTask2.OnCompleted, DownloadImageTask2.OnCompleted,
        QueryVideoInfosTask.OnCompleted, DownloadFileTask2.OnCompleted,
        PlayedHandler {

    private static final String TAG = GalleryView.class.getSimpleName();

    /**
     * Filled only by the injection in the module constructor, where three boolean preferences
     * choose which layout is inflated.
     */
    @Inject
    SharedPreferences prefs;

    /**
     * Holds either the player passed to the video view's prepared listener or the player created
     * for an Audio source; completion and error handlers set it to null, so setVolume and stop
     * skip a player that is already finished.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Same child view as video, seen through the playback interface; video is the View used for
     * visibility.
     */
    private VideoViewImpl videoImpl;
    private View video;
    private ImageView image;
    private XWalkView webX;
    private WebView web;
    /**
     * Parent of the video view; nextRunnable tests its visibility to tell whether a video is the
     * current item, and fades and hides it as a whole.
     */
    private RelativeLayout videoContainer;

    /**
     * Copy-on-write, so listeners can be added or removed while autoNext or internalNext is
     * looping over them.
     */
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<>();
    /**
     * Unbounded counter that next and previous step by one; readers reduce it modulo the playlist
     * size, so negative values wrap to the end of the list.
     */
    private int index = 0;
    private com.soldavan.player.json.Module module;
    /**
     * Every scheduling site first removes both nextRunnable and autoNextRunnable from this
     * handler, so at most one transition is pending at a time.
     */
    private Handler nextHandler;
    private Runnable nextRunnable;
    private Runnable autoNextRunnable;
    /**
     * Runs when a fade-out finishes; nextRunnable hands it to whichever child it fades.
     */
    private AnimatorListener fadeOutListener;
    /**
     * Separate from nextHandler so that stop can cancel the RSS refresh without touching
     * transitions, and the reverse.
     */
    private Handler updateHandler;
    private Runnable updateRunnable;
    private PlayedListener playedListener = null;
    private boolean autoStart = true;
    /**
     * Already scaled by Utils.getScaledVolume; the Volume option and setVolume replace it.
     */
    private float volume = Utils.getScaledVolume(100);
    /**
     * Set by start and cleared by stop; autoNext advances only while it is true, so callbacks that
     * arrive after stop do not restart playback.
     */
    private boolean isStarted = false;
    /**
     * Fade length in milliseconds; initialize sets it to 0 when the TransitionType option is not
     * Fade.
     */
    private int transitionDuration = 500;
    private boolean isFade = true;
    private boolean isLooping = false;
    /**
     * Set by internalNext before the listeners are notified; the web load callbacks use it to
     * decide whether a finished page belongs to the item now playing.
     */
    private Source currentSource;

    /**
     * Inflates nothing and injects nothing, so child references and handlers stay unset; only the
     * module constructor builds a working gallery.
     */
    public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The steps run in a fixed order: injection must come first because the layout choice reads
     * prefs, and findViewById only finds the children after the inflate calls below.
     */
    public GalleryView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        // Inject SharedPreferences
        ((PlayerApplication) context.getApplicationContext()).getNetComponent()
                                                             .inject(this);
        // Casts the API module to the JSON implementation; a module of any other class fails here
        // with ClassCastException.
        this.module = (com.soldavan.player.json.Module) module;
        // Add components
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Three preferences, each defaulting to false, choose one of eight layouts; with none set,
        // gallery_view is used. The xwalk layouts provide the XWalkView and the others the
        // WebView, which is why later code checks web and webX for null.
        if (prefs.getBoolean("pref_enable_exoplayer", false)) {
            if (prefs.getBoolean("pref_enable_crosswalk", false)) {
                if (prefs.getBoolean("pref_force_surfaceview", false)) {
                    inflater.inflate(R.layout.xwalk_gallery_view_surface_exo,
                            this,
                            true);
                }
                else {
                    inflater.inflate(R.layout.xwalk_gallery_view_exo, this, true);
                }
            }
            else {
                if (prefs.getBoolean("pref_force_surfaceview", false)) {
                    inflater.inflate(R.layout.gallery_view_surface_exo, this, true);
                }
                else {
                    inflater.inflate(R.layout.gallery_view_exo, this, true);
                }
            }
        }
        else {
            if (prefs.getBoolean("pref_force_surfaceview", false)) {
                if (prefs.getBoolean("pref_enable_crosswalk", false)) {
                    inflater.inflate(R.layout.xwalk_gallery_view_surface, this, true);
                }
                else {
                    inflater.inflate(R.layout.gallery_view_surface, this, true);
                }
            }
            else {
                if (prefs.getBoolean("pref_enable_crosswalk", false)) {
                    inflater.inflate(R.layout.xwalk_gallery_view, this, true);
                }
                else {
                    inflater.inflate(R.layout.gallery_view, this, true);
                }
            }
        }
        // Configure
        nextHandler = new Handler();
        // Checks the children in the fixed order video, image, WebView, XWalkView and acts on the
        // first visible one. With fading, the alpha animation ends in fadeOutListener, which
        // reposts this runnable; on that pass every child is GONE and the last branch loads the
        // next source.
        nextRunnable = () -> {
            if (videoContainer.getVisibility() != View.GONE) {
                if (isFade) {
                    videoContainer.animate()
                                  .setDuration(transitionDuration)
                                  .setInterpolator(new DecelerateInterpolator())
                                  .setListener(fadeOutListener)
                                  .alpha(0);
                }
                else {
                    // Playback is stopped before the container is hidden, so audio from the
                    // outgoing video does not keep playing after the switch.
                    videoImpl.stopPlayback();
                    // Clears any fade listener left on this animator, so an earlier fade cannot
                    // call fadeOutListener after the switch has already been made.
                    videoContainer.animate()
                                  .setListener(null);
                    videoContainer.setVisibility(GONE);
                    internalNext();
                }
            }
            else if (image.getVisibility() != View.GONE) {
                if (isFade) {
                    image.animate()
                         .setDuration(transitionDuration)
                         .setInterpolator(new DecelerateInterpolator())
                         .setListener(fadeOutListener)
                         .alpha(0);
                }
                else {
                    image.animate()
                         .setListener(null);
                    image.setVisibility(GONE);
                    internalNext();
                }
            }
            else if (web != null && web.getVisibility() != View.GONE) {
                if (isFade) {
                    web.animate()
                       .setDuration(transitionDuration)
                       .setInterpolator(new DecelerateInterpolator())
                       .setListener(fadeOutListener)
                       .alpha(0);
                }
                else {
                    web.animate()
                       .setListener(null);
                    web.setVisibility(GONE);
                    internalNext();
                }
            }
            else if (webX != null && webX.getVisibility() != View.GONE) {
                if (isFade) {
                    webX.animate()
                        .setDuration(transitionDuration)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(fadeOutListener)
                        .alpha(0);
                }
                else {
                    webX.animate()
                        .setListener(null);
                    webX.setVisibility(GONE);
                    internalNext();
                }
            }
            else {
                // Nothing is showing, which is the state on the first start and after
                // fadeOutListener has hidden everything, so the next source is loaded directly.
                internalNext();
            }
        };
        // A separate Runnable object from nextRunnable, so the two can be removed from the handler
        // one at a time.
        autoNextRunnable = this::autoNext;
        fadeOutListener = new AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Do nothing.
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // Do nothing.
            }

            // Hides every child, not only the one that faded, which leaves nextRunnable with
            // nothing visible. Its repost after 30 ms therefore reaches internalNext, and any
            // autoNext that is still pending is dropped first.
            @Override
            public void onAnimationEnd(Animator animation) {
                // Stop stuff
                videoImpl.stopPlayback();
                videoContainer.animate()
                              .setListener(null);
                image.animate()
                     .setListener(null);
                // The else branch assumes that when there is no WebView the layout supplied an
                // XWalkView.
                if (web != null) {
                    web.animate()
                       .setListener(null);
                }
                else {
                    webX.animate()
                        .setListener(null);
                }
                videoContainer.setVisibility(GONE);
                image.setVisibility(GONE);
                if (web != null) {
                    web.setVisibility(GONE);
                }
                else {
                    webX.setVisibility(GONE);
                }
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(nextRunnable, 30);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // Do nothing.
            }
        };
        updateHandler = new Handler();
        // First posted by initialize after 100 ms, then reposts itself every 30 minutes until stop
        // removes it.
        updateRunnable = new Runnable() {

            @Override
            public void run() {
                update();
                updateHandler.postDelayed(this, 30 * 60 * 1000L); // 30 minutes
            }
        };
        // Get references to child views
        video = (View) findViewById(R.id.videoView1);
        // The view with id videoView1 in every layout must implement VideoViewImpl, or the cast
        // throws.
        videoImpl = (VideoViewImpl) video;
        // Mode 1 is the same value initialize applies for the Fill scale type, which matches the
        // FIT_XY image default set below.
        videoImpl.setVideoScalingMode(1);
        videoContainer = (RelativeLayout) findViewById(R.id.videoViewContainer);
        // All children start GONE, so the first run of nextRunnable goes straight to internalNext.
        videoContainer.setVisibility(GONE);
        image = (ImageView) findViewById(R.id.imageView1);
        image.setScaleType(ScaleType.FIT_XY);
        image.setVisibility(GONE);
        webX = (XWalkView) findViewById(R.id.xWalkView1);
        if (webX != null) {
            webX.setVerticalScrollBarEnabled(false);
            webX.setHorizontalScrollBarEnabled(false);
            webX.setVisibility(GONE);
            // Routes Crosswalk load events to the inner class at the end, which repeats the reveal
            // logic of the WebViewClient below.
            webX.setResourceClient(new XWalkResourceClientInt(webX));
        }
        web = (WebView) findViewById(R.id.webView1);
        if (web != null) {
            web.setBackgroundColor(Color.TRANSPARENT);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            web.setVisibility(GONE);
            // JavaScript has to be on for gadget pages and for the initialize call that the Flash
            // container receives once it has loaded.
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setAllowFileAccess(true);
            web.getSettings().setPluginState(PluginState.ON);
            web.getSettings().setUseWideViewPort(true);
            web.getSettings().setLoadWithOverviewMode(true);
            // The database path is set only below KitKat, and the app cache size only below
            // JELLY_BEAN_MR2; newer releases skip these calls.
            if (VERSION.SDK_INT < VERSION_CODES.KITKAT) {
                web.getSettings()
                   .setDatabasePath(getContext().getFilesDir()
                                                .getAbsolutePath());
            }
            if (VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN_MR2) {
                web.getSettings()
                   .setAppCacheMaxSize(Long.MAX_VALUE);
            }
            // Lets pages start media without a touch, since nobody interacts with the display.
            if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
                web.getSettings()
                   .setMediaPlaybackRequiresUserGesture(false);
            }
            web.getSettings()
               .setDomStorageEnabled(true);
            web.getSettings()
               .setAppCachePath(getContext().getCacheDir()
                                            .getAbsolutePath());
            web.getSettings()
               .setAppCacheEnabled(true);
            web.getSettings()
               .setDatabaseEnabled(true);
            // The cache mode is chosen once, at construction: offline means pages are served only
            // from cache, online uses the default policy.
            if (!Utils.Connectivity.isConnected(getContext())) {
                web.getSettings()
                   .setCacheMode(WebSettings.LOAD_CACHE_ONLY);
            }
            else {
                web.getSettings()
                   .setCacheMode(WebSettings.LOAD_DEFAULT);
            }
            web.setWebViewClient(new WebViewClient() {

                @SuppressWarnings("deprecation")
                @Override
                public void onReceivedError(WebView view, int errorCode,
                        String description, String failingUrl) {
                    super.onReceivedError(view,
                            errorCode,
                            description,
                            failingUrl);
                    Log.w(TAG, description + ": " + failingUrl);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if ("Gadget".equals(currentSource.type)
                            || "file:///android_asset/container.html".equals(url)
                            || url.startsWith(currentSource.value)) {
                        // For the Flash container, calls its initialize function with the media
                        // file path and two empty strings.
                        if ("file:///android_asset/container.html".equals(url)) {
                            view.loadUrl(String.format(
                                    "javascript:(function() { initialize(\"file://%s\", \"%s\", \"%s\"); })()",
                                    currentSource.getMediaFile()
                                                 .getPath(),
                                    "",
                                    ""));
                        }
                        // Gadgets keep the BackColor background that internalNext set before
                        // loading.
                        if (!"Gadget".equals(currentSource.type)) {
                            view.setBackgroundColor(Color.TRANSPARENT);
                        }
                        view.setVisibility(VISIBLE);
                        if (isFade) {
                            view.animate()
                                .setDuration(transitionDuration)
                                .setInterpolator(new DecelerateInterpolator())
                                .setListener(null)
                                .alpha(1);
                        }
                    }
                }
            });
            web.setWebChromeClient(new WebChromeClient() {

                @TargetApi(VERSION_CODES.LOLLIPOP)
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    // Grants only the protected media ID resource; a request with none of it is
                    // denied, and one that mixes it with others gets only that one granted.
                    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                        List<String> allowed = new ArrayList<String>();
                        for (String res : request.getResources()) {
                            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(res)) {
                                allowed.add(res);
                            }
                        }
                        if (allowed.isEmpty()) {
                            request.deny();
                        }
                        else {
                            request.grant(allowed.toArray(new String[0]));
                        }
                    }
                    else {
                        super.onPermissionRequest(request);
                    }
                }
            });
        }
        // Setup listeners
        videoImpl.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "VideoView error: " + what);
            mediaPlayer = null;
            videoImpl.stopPlayback();
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 5000);
            return true;
        });
        // While looping, completion schedules nothing, so the same video keeps playing until next,
        // previous or stop.
        videoImpl.setOnCompletionListener(mp -> {
            if (!isLooping) {
                mediaPlayer = null;
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
            }
        });
        // The volume is applied to the view in every case and also to the MediaPlayer when one is
        // passed; mp can be null, and then only the view call takes effect.
        videoImpl.setOnPreparedListener(mp -> {
            videoImpl.setVolume(volume);
            if (mp != null) {
                mediaPlayer = mp;
                mediaPlayer.setVolume(volume, volume);
                // Copies the gallery's looping flag onto the prepared player, so a setLooping call
                // made before preparation still applies.
                if (mediaPlayer.isLooping() != isLooping) {
                    mediaPlayer.setLooping(isLooping);
                }
            }
            // ExoPlayerVideoView2 and releases below JELLY_BEAN_MR1 fade in here, when the video
            // is prepared; other implementations on JELLY_BEAN_MR1 and later wait for the
            // rendering-start info in the listener below.
            if ((videoImpl instanceof ExoPlayerVideoView2 ||
                    VERSION.SDK_INT < VERSION_CODES.JELLY_BEAN_MR1) &&
                    isFade) {
                videoContainer.animate()
                              .setDuration(transitionDuration)
                              .setInterpolator(new DecelerateInterpolator())
                              .setListener(null)
                              .alpha(1);
            }
        });
        videoImpl.setOnInfoListener((mp, what, extra) -> {
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what &&
                    VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1 &&
                    isFade) {
                videoContainer.animate()
                              .setDuration(transitionDuration)
                              .setInterpolator(new DecelerateInterpolator())
                              .setListener(null)
                              .alpha(1);
            }
            // Returning false reports that the info event was not consumed.
            return false;
        });
    }

    /**
     * Reports the current source as completed to each listener; an exception from any listener
     * ends the loop and is ignored. It then advances only while started, so a callback posted
     * before stop does nothing afterwards.
     */
    void autoNext() {
        if (currentSource != null) {
            try {
                for (PlaylistListener listener : playlistListeners) {
                    listener.onSourceCompleted(currentSource);
                }
            }
            catch (Exception e) {
                // Ignore
            }
        }
        if (isStarted) {
            next();
        }
    }

    /**
     * Expects every child to be hidden and shows the source at index. Each branch either starts
     * that source or posts autoNextRunnable, which moves past it through next; an empty playlist
     * returns with nothing scheduled.
     */
    void internalNext() {
        if (module.playlist == null || module.playlist.sources == null ||
                module.playlist.sources.size() == 0) return;
        // Go to the next source
        int count = module.playlist.sources.size();
        // Wraps index into the list in both directions: with 3 sources, index -1 gives (-1 + 3) %
        // 3 = 2, the last one, and index 7 gives 1.
        int idx = ((index % count) + count) % count;
        final Source source = module.playlist.sources.get(idx);
        // Check conditions
        if (source.conditions != null &&
                !ConditionEvaluator.eval(source.conditions)) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }
        currentSource = source;
        try {
            for (PlaylistListener listener : playlistListeners) {
                listener.onSourceStarted(currentSource);
            }
        }
        catch (SkipSourceException ex) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }
        catch (Exception e) {
            // Ignore
        }
        // Do source-specific transition
        if (!source.isExpired &&
                ("Image".equals(source.type) || "Svg".equals(source.type))) {
            // Initialize source
            video.setVisibility(GONE);
            // Not yet downloaded means nothing to show, so the source is skipped instead of
            // waiting for the file.
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
            // The decoded image is sized to the module's width and height;
            // onDownloadImageCompleted then shows it and schedules the next item.
            Uri uri = android.net.Uri.fromFile(source.getMediaFile());
            new DownloadImageTask2.Builder(this.getContext()).view(image)
                                                             .width(module.width)
                                                             .height(module.height)
                                                             .onCompleted(this)
                                                             .url(uri)
                                                             .build()
                                                             .execute();
        }
        else if (!source.isExpired && "Video".equals(source.type)) {
            // Once started, the video view's completion and error listeners advance the playlist,
            // so the source interval is not used here.
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
            videoContainer.setVisibility(VISIBLE);
            video.setVisibility(VISIBLE);
            videoImpl.setVideoURI(android.net.Uri.fromFile(source.getMediaFile()));
            videoImpl.start();
        }
        else if (!source.isExpired && "WebPage".equals(source.type)) {
            String url = source.value;
            // Load the page
            if (url != null && !url.startsWith("http://") &&
                    !url.startsWith("https://")) {
                source.value = "http://" + url;
            }
            if (url != null) {
                if (webX != null) {
                    webX.stopLoading();
                    webX.setInitialScale(0);
                    webX.loadUrl(source.value);
                }
                else {
                    web.stopLoading();
                    web.setInitialScale(0);
                    web.loadUrl(source.value);
                }
            }
            // Web pages stay up for interval seconds: an interval of 15 posts autoNext after 15000
            // ms.
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable,
                    currentSource.interval * 1000);
        }
        else if (!source.isExpired && "Gadget".equals(source.type) &&
                source.file.gadget != null) {
            // Each gadget option becomes an URL-encoded up_ parameter, and the BackColor option is
            // kept aside for the view background.
            List<String> params = new ArrayList<String>();
            String backColor = "";
            for (Option opt : source.file.gadget.options) {
                params.add("up_" + Uri.encode(opt.getName()) + "=" +
                        Uri.encode(opt.getValue()));
                if ("BackColor".equals(opt.getName())) {
                    backColor = opt.getValue();
                }
            }
            // Adds the module size, the registration key and the device language to the gadget
            // URL, followed by the joined option parameters.
            String url = "https://gadgets.example/gadgets/ifr?url=" +
                    Uri.encode(source.file.gadget.url) + "&up_rdW=" +
                    module.width + "&up_rdH=" + module.height + "&up_rdKey=" +
                    MainActivity.RegistrationKey + "&lang=" +
                    Locale.getDefault()
                          .getLanguage() + "&" + TextUtils.join("&", params);
            if (web != null) {
                web.stopLoading();
                web.setInitialScale(100);
                web.loadUrl(url);
                // Set background
                if (backColor != null && !backColor.isEmpty()) {
                    // A color without a leading "#" gets one added, so "FF0000" is parsed as
                    // "#FF0000"; an empty value leaves the background transparent.
                    web.setBackgroundColor(Color.parseColor(backColor.startsWith("#") ? backColor
                            : "#" + backColor));
                }
                else {
                    web.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            else {
                webX.stopLoading();
                webX.setInitialScale(100);
                webX.loadUrl(url);
                // Set background
                if (backColor != null && !backColor.isEmpty()) {
                    webX.setBackgroundColor(Color.parseColor(backColor.startsWith("#") ? backColor
                            : "#" + backColor));
                }
                else {
                    webX.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable,
                    currentSource.interval * 1000);
        }
        else if (!source.isExpired && "Flash".equals(source.type)) {
            // Loads the bundled container page, and the page-finished callback then passes it the
            // local file of this source.
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
            if (web != null) {
                web.stopLoading();
                web.setInitialScale(0);
                web.loadUrl("file:///android_asset/container.html");
            }
            else {
                webX.stopLoading();
                webX.setInitialScale(0);
                webX.load("file:///android_asset/container.html", null);
            }
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable,
                    currentSource.interval * 1000);
        }
        else if (!source.isExpired && "Audio".equals(source.type)) {
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
            // Cleanup previous MediaPlayer
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                }
                catch (Exception e) {
                    // Stop is not allowed in some circumstances
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Start audio playback
            try {
                // MediaPlayer.create returns null when it cannot prepare the file; the next call
                // then throws and the catch below skips the source.
                mediaPlayer = MediaPlayer.create(getContext(),
                        Uri.fromFile(source.getMediaFile()));
                // Completion and error both release the player and go straight to the next item,
                // so an audio item lasts as long as its file.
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
                // No child is made visible for audio, so the display stays empty while it plays.
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
            }
            catch (Exception e) {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }
        }
        else if (!source.isExpired && "VistarMedia".equals(source.type)) {
            // Not played here; skip to the next source
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }
        else if (!source.isExpired && "Command".equals(source.type)) {
            // The JSON value is parsed into a Command and sent as a local broadcast with type 200;
            // the item itself shows nothing and is skipped at once.
            if (source.value != null) {
                Command cmd = new GsonBuilder().create()
                                               .fromJson(source.value,
                                                       Command.class);
                Intent intent = new Intent();
                intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                intent.putExtra("type", 200);
                intent.putExtra("cmd", cmd);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(this.getContext())
                                     .sendBroadcast(intent);
            }
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }
        else if ("Template".equals(source.type)) {
            // Unlike the other branches, a Template has no expiry check. It stops this gallery and
            // broadcasts type 500 with the wrapped position, then falls through to the played
            // report below.
            stop();
            // Send message to launch the right template
            Intent intent = new Intent();
            intent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
            intent.putExtra("type", 500);
            intent.putExtra("index", idx);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this.getContext())
                                 .sendBroadcast(intent);
        }
        else {
            // Reached for expired sources, unknown types and Gadget sources that have no gadget.
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }
        // Report that the file has been played
        if (source.file != null && source.file.id > 0 &&
                playedListener != null) {
            playedListener.onPlayed(source);
        }
    }

    /**
     * Starts a feed download for every Rss source; each result comes back in
     * onDownloadFeedCompleted, which rebuilds that feed's items.
     */
    void update() {
        if (module.playlist == null) return;
        // Check to see if RSS sources need to be updated
        for (Source source : module.playlist.sources) {
            if ("Rss".equals(source.type)) {
                new DownloadFeedTask2.Builder(getContext()).onCompleted(this)
                                                           .source(source)
                                                           .build()
                                                           .execute();
            }
            else if ("WebPage".equals(source.type)) {
                // Web pages are not refreshed here
            }
        }
    }

    /**
     * Listeners are notified in the order they were added, both when a source starts and when it
     * completes.
     */
    public void addPlaylistListener(PlaylistListener listener) {
        playlistListeners.add(listener);
    }

    public void removePlaylistListener(PlaylistListener listener) {
        playlistListeners.remove(listener);
    }

    /**
     * Moves index forward and lets nextRunnable fade out the current item after 30 ms; a second
     * call before then cancels the first post but keeps both increments.
     */
    public void next() {
        // Start timer to transition to next source
        index++;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
    }

    /**
     * Moves index back; with index 0 and 4 sources it becomes -1, which internalNext wraps to
     * position 3.
     */
    public void previous() {
        // Start timer to transition to previous source
        index--;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
    }

    /**
     * Returns the source at the wrapped index, which is the one playing or about to play, and null
     * when the list is empty or index is -1.
     */
    public Source getSource() {
        if (index == -1 || module.playlist == null ||
                module.playlist.sources == null ||
                module.playlist.sources.size() == 0) return null;
        // Resolve the current source
        int count = module.playlist.sources.size();
        int pos = ((index % count) + count) % count;
        return module.playlist.sources.get(pos);
    }

    public void setSource(int index) {
        setSource(index, true);
    }

    /**
     * Wraps the given position like internalNext, so 5 with 3 sources selects position 2, then
     * hands the Source to the overload below.
     */
    public void setSource(int index, boolean autoStart) {
        if (module.playlist == null || module.playlist.sources == null ||
                module.playlist.sources.size() == 0) return;
        // Go to the specified source
        int count = module.playlist.size();
        int pos = ((index % count) + count) % count;
        setSource(module.playlist.sources.get(pos), autoStart);
    }

    public void setSource(Source source) {
        setSource(source, true);
    }

    /**
     * Finds the source by indexOf, so a source that is not in the list is ignored and an equal
     * duplicate resolves to its first position. With autoStart false only index moves; startAt
     * relies on that before calling start.
     */
    public void setSource(Source source, boolean autoStart) {
        if (module.playlist == null || module.playlist.sources == null ||
                module.playlist.sources.size() == 0) return;
        if (module.playlist.sources.indexOf(source) == -1) return;
        // Go to the specified source
        this.index = module.playlist.sources.indexOf(source);
        if (autoStart) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(nextRunnable, 30);
        }
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    /**
     * Duration in milliseconds for both fades; initialize sets it again to 0 when the transition
     * is not Fade.
     */
    public void setTransitionDuration(int duration) {
        this.transitionDuration = duration;
    }

    /**
     * Takes a fraction and truncates it to a whole percent before scaling: 0.555 becomes 55. The
     * value is pushed to the video view and to any live MediaPlayer, and later prepared players
     * get it from the prepared listener.
     */
    public void setVolume(float value) {
        this.volume = Utils.getScaledVolume((int) (value * 100));
        videoImpl.setVolume(volume);
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(volume, volume);
        }
    }

    /**
     * The stored flag keeps the completion listener from advancing and is copied to each player
     * when it is prepared.
     */
    public void setLooping(boolean looping) {
        isLooping = looping;
        videoImpl.setLooping(looping);
    }

    /**
     * Pauses and seeks only the video view; audio played through mediaPlayer is not affected.
     */
    public void pause() {
        videoImpl.pause();
    }

    public void seekTo(int msec) {
        videoImpl.seekTo(msec);
    }

    /**
     * Reads the options of the module given to the constructor. Volume is a fraction ("0.8" gives
     * 80 before scaling), ScaleType Fill or Center sets both image and video scaling, and any
     * TransitionType other than Fade turns fades off with zero duration.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        Date date = MainActivity.getDeviceTimeInternal(null);
        DateTimeComparator dtc = DateTimeComparator.getDateOnlyInstance();
        for (com.soldavan.player.json.Option opt : this.module.options) {
            if ("Volume".equals(opt.name)) {
                volume = Utils.getScaledVolume((int) (Float.parseFloat(opt.value) * 100));
            }
            else if ("ScaleType".equals(opt.name)) {
                if ("Fill".equals(opt.value)) {
                    image.setScaleType(ScaleType.FIT_XY);
                    videoImpl.setVideoScalingMode(1);
                }
                else if ("Center".equals(opt.value)) {
                    image.setScaleType(ScaleType.FIT_CENTER);
                    videoImpl.setVideoScalingMode(2);
                }
            }
            else if ("TransitionType".equals(opt.name)) {
                isFade = "Fade".equals(opt.value);
                if (!isFade) {
                    transitionDuration = 0;
                }
            }
        }
        // Dates are compared by day only: a start date after today or an end date before today
        // marks the source expired, and a source starting or ending today stays active. YouTube
        // sources that are not expired start a lookup whose result arrives in
        // onQueryVideoInfosCompleted.
        if (this.module.playlist != null) {
            for (Source source : this.module.playlist.sources) {
                if (source.startDate != null &&
                        dtc.compare(date, source.getStartDate()) < 0) {
                    source.isExpired = true;
                }
                else if (source.endDate != null &&
                        dtc.compare(date, source.getEndDate()) > 0) {
                    source.isExpired = true;
                }
                else if ("YouTube".equals(source.type)) {
                    new QueryVideoInfosTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                            source);
                }
            }
        }
        // The first RSS refresh runs 100 ms after initialization; updateRunnable then repeats it
        // every 30 minutes.
        updateHandler.postDelayed(updateRunnable, 100);
    }

    /**
     * Does not change index, so playback begins with the source at the current index, which is 0
     * for a new gallery or the one chosen by startAt.
     */
    @Override
    public void start() {
        isStarted = true;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
    }

    public void startAt(int index) {
        setSource(index, false);
        start();
    }

    public void startAt(Source source) {
        setSource(source, false);
        start();
    }

    /**
     * Clears every animation listener before hiding, so a fade that is still running cannot reach
     * fadeOutListener and queue the next item after stop.
     */
    @Override
    public void stop() {
        isStarted = false;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        updateHandler.removeCallbacks(updateRunnable);
        videoImpl.stopPlayback();
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            }
            catch (Exception e) {
                // Stop is not allowed in some circumstances
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoContainer.animate()
                      .setListener(null);
        image.animate()
             .setListener(null);
        if (web != null) {
            web.animate()
               .setListener(null);
        }
        else {
            webX.animate()
                .setListener(null);
        }
        videoContainer.setVisibility(GONE);
        image.setVisibility(GONE);
        if (web != null) {
            web.setVisibility(GONE);
        }
        else {
            webX.setVisibility(GONE);
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Holds a single listener; registering another replaces the first.
     */
    @Override
    public void registerPlayedListener(PlayedListener listener) {
        playedListener = listener;
    }

    /**
     * Finds the Rss source whose id equals the feed id, removes the items built from an earlier
     * fetch, and builds one source per entry that has a usable link. The new sources go in before
     * the Rss source, and playback resumes a second later.
     */
    @Override
    public void onDownloadFeedCompleted(Feed feed) {
        if (feed == null) return;
        // Get the expected source from the module
        Source source = null;
        for (Source src : module.playlist.sources) {
            if ("Rss".equals(src.type) && feed.getId().equals(src.id)) {
                source = src;
                break;
            }
        }
        if (source == null) return;
        // Remove the old entries
        for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source src = module.playlist.sources.get(i);
            // Feed items carry ids of the form entry id, "!", feed id: entry "e1" of feed "f" has
            // id "e1!f".
            if (src.id.endsWith("!" + feed.getId())) {
                synchronized (this) {
                    module.playlist.sources.remove(i);
                }
                // See if the entry is still in the new feed
                boolean found = false;
                for (Entry entry : feed) {
                    // An old item counts as still present when an entry has the same id and either
                    // no pub date or the same one; items that are gone or have a changed date lose
                    // their media file.
                    if (src.id.equals(entry.getId() + "!" + feed.getId()) &&
                            (entry.getPubDate() == null ||
                            entry.getPubDate()
                                 .equals(src.pubDate))) {
                        found = true;
                    }
                }
                if (!found) src.getMediaFile()
                               .delete();
            }
        }
        // Compute the sources that will need to be added
        List<Source> list = new ArrayList<Source>();
        for (Entry entry : feed) {
            String url = null;
            String type = null;
            // Uses the first link whose MIME type starts with image, video, the Flash type or
            // audio; "image/jpeg" gives an Image source, and an entry with none of these is left
            // out.
            for (Link link : entry) {
                if (link.getType()
                        .startsWith("image")) {
                    url = link.getUrl();
                    type = "Image";
                    break;
                }
                else if (link.getType()
                             .startsWith("video")) {
                    url = link.getUrl();
                    type = "Video";
                    break;
                }
                else if (link.getType()
                             .startsWith("application/x-shockwave-flash")) {
                    url = link.getUrl();
                    type = "Flash";
                    break;
                }
                else if (link.getType()
                             .startsWith("audio")) {
                    url = link.getUrl();
                    type = "Audio";
                    break;
                }
            }
            if (url != null) {
                // Create new source
                Source src = new Source();
                src.id = entry.getId() + "!" + feed.getId();
                src.parentId = feed.getId();
                src.conditions = source.conditions;
                src.type = type;
                src.name = entry.getTitle();
                src.interval = source.interval;
                src.pubDate = entry.getPubDate();
                try {
                    Uri uri = Uri.parse(url);
                    com.soldavan.player.json.File file = new com.soldavan.player.json.File();
                    // The file id comes from a hash of the entry id, so the same entry gets the
                    // same id on every refresh.
                    file.id = Math.abs(Utils.md5(entry.getId())
                                            .intValue());
                    file.isDownloaded = false;
                    file.name = entry.getTitle();
                    // Keeps only the final name of the URL's last path segment, so a downloaded
                    // file is named from the URL's final segment alone.
                    file.fileName = mediaFileName(uri.getLastPathSegment());
                    src.file = file;
                    src.value = file.id + "!" + file.fileName;
                    list.add(src);
                    // internalNext skips the new source for as long as file.isDownloaded is false.
                    new DownloadFileTask2.Builder(this.getContext()).file(src.file)
                                                                    .url(url)
                                                                    .build()
                                                                    .execute();
                }
                catch (Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
        // Add the sources in the proper order
        synchronized (this) {
            for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source src = module.playlist.sources.get(i);
                if ("Rss".equals(src.type) && feed.getId()
                                                  .equals(src.id)) {
                    module.playlist.sources.addAll(i, list);
                }
            }
        }
        // Start the gallery
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }

    /**
     * Only schedules an advance when the playlist has more than one source; a single image stays
     * on screen with no further transitions.
     */
    @Override
    public void onDownloadImageCompleted(ImageView imageView, Bitmap bitmap) {
        image.setVisibility(VISIBLE);
        if (isFade) {
            image.animate()
                 .setDuration(transitionDuration)
                 .setInterpolator(new DecelerateInterpolator())
                 .setListener(null)
                 .alpha(1);
        }
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        if (module.playlist.sources.size() > 1) {
            nextHandler.postDelayed(autoNextRunnable,
                    currentSource.interval * 1000);
        }
    }

    /**
     * Uses the first MP4 result and ignores the lookup when there is none. The new Video source
     * shares the YouTube source's id and has file id 0, so it is not reported as played.
     */
    @Override
    public void onQueryVideoInfosCompleted(List<VideoInfo> videoInfos,
            Source source) {
        if (videoInfos == null) return;
        // Find the first MP4 file
        VideoInfo vi = null;
        for (VideoInfo v : videoInfos) {
            if (v.videoType == VideoType.Mp4) {
                vi = v;
                break;
            }
        }
        if (vi == null) return;
        // Create the item source
        Source src = new Source();
        src.id = source.id;
        src.conditions = source.conditions;
        src.type = "Video";
        src.name = vi.title;
        src.interval = 0;
        try {
            com.soldavan.player.json.File file = new com.soldavan.player.json.File();
            file.id = 0;
            file.isDownloaded = false;
            file.name = vi.title;
            file.fileName = "YouTube!" + vi.id + ".mp4";
            src.file = file;
            src.value = 0 + "!" + file.fileName;
            new DownloadFileTask2.Builder(this.getContext()).file(src.file)
                                                            .onCompleted(this)
                                                            .url(vi.downloadUrl)
                                                            .build()
                                                            .execute();
        }
        catch (Exception e) {
            Log.w(TAG, e);
        }
        synchronized (this) {
            // Inserting at the YouTube source's own position puts the playable video right before
            // it in the list.
            module.playlist.sources.add(module.playlist.sources.indexOf(source),
                    src);
        }
        // Start the gallery
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }

    @Override
    public void onDownloadFileCompleted(com.soldavan.player.json.File file) {
        // Do nothing
    }

    /**
     * Stops first if running, then releases the player and video view and destroys the Crosswalk
     * view.
     */
    @Override
    public void dispose() {
        if (isStarted) {
            stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        videoImpl.release();
        if (webX != null) {
            webX.onDestroy();
        }
    }

    /**
     * Reports the module's sequence as the z-order.
     */
    @Override
    public int getZIndex() {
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
        return ModuleType.fromString(module.type);
    }

    /**
     * Only stored and reported; nothing in this class reads it to start playback.
     */
    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean value) {
        autoStart = value;
    }

    public VideoViewImpl getVideoView() {
        return videoImpl;
    }

    /**
     * Returns the last name component, or null for a null segment and for "." or "..": "clip.mp4"
     * stays "clip.mp4", while ".." gives null.
     */
    private static String mediaFileName(String segment) {
        if (segment == null) return null;
        String name = new java.io.File(segment).getName();
        if (".".equals(name) || "..".equals(name)) return null;
        return name;
    }

    /**
     * Crosswalk version of the WebViewClient page-finished logic above, with the same rules for
     * which loads reveal the view.
     */
    private class XWalkResourceClientInt extends XWalkResourceClient {

        XWalkResourceClientInt(XWalkView view) {
            super(view);
        }

        @Override
        public void onLoadFinished(XWalkView view, String url) {
            super.onLoadFinished(view, url);
            if ("Gadget".equals(currentSource.type) || 
                    "file:///android_asset/container.html".equals(url) || 
                    url.startsWith(currentSource.value)) {
                if ("file:///android_asset/container.html".equals(url)) {
                    // Sends the container's initialize call through Crosswalk's load, passing no
                    // URL and the script as the content.
                    view.load(null, String.format(
                            "javascript:(function() { initialize(\"file://%s\", \"%s\", \"%s\"); })()",
                            currentSource.getMediaFile()
                                         .getPath(),
                            "",
                            ""));
                }
                if (!"Gadget".equals(currentSource.type)) {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
                view.setVisibility(VISIBLE);
                if (isFade) {
                    view.animate()
                        .setDuration(transitionDuration)
                        .setInterpolator(new DecelerateInterpolator())
                        .setListener(null)
                        .alpha(1);
                }
            }
        }

        @Override
        public void onReceivedLoadError(XWalkView view, int errorCode,
                String description, String failingUrl) {
            super.onReceivedLoadError(view, errorCode, description, failingUrl);
            // Load errors are only logged; the source still advances on its interval timer.
            Log.w(TAG, description + ": " + failingUrl);
        }
    };
}
