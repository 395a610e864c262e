package com.soldavan.player.view;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.webkit.WebViewClientCompat;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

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
import com.soldavan.player.api.Beacon;
import com.soldavan.player.api.Device;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnBeaconListener;
import com.soldavan.player.api.OnCallbackListener;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.PlaylistListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.api.SkipSourceException;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.File;
import com.soldavan.player.json.PlaceExchangeSource;
import com.soldavan.player.json.Source;
import com.soldavan.player.placeexchange.PlaceExchangeAdRequestTask;
import com.soldavan.player.placeexchange.RecordPlayTask;
import com.soldavan.player.placeexchange.adrequest.AdRequest;
import com.soldavan.player.placeexchange.adrequest.Asset;
import com.soldavan.player.placeexchange.adrequest.Capability;
import com.soldavan.player.placeexchange.adrequest.Location;
import com.soldavan.player.placeexchange.adrequest.Slot;
import com.soldavan.player.placeexchange.adrequest.response.AdRequestResponse;
import com.soldavan.player.placeexchange.adrequest.response.Snapshot;
import com.soldavan.player.placeexchange.play.Play;
import com.soldavan.player.rss.DownloadFeedTask2;
import com.soldavan.player.rss.Entry;
import com.soldavan.player.rss.Feed;
import com.soldavan.player.rss.Link;
import com.soldavan.player.videoview.ExoPlayerVideoView2;
import com.soldavan.player.videoview.VideoViewImpl;
import com.soldavan.player.vistarmedia.ProofOfPlayTask;
import com.soldavan.player.vistarmedia.RequestBuilder;
import com.soldavan.player.vistarmedia.VistarAdRequestTask;
import com.soldavan.player.vistarmedia.api.models.AdResponse;
import com.soldavan.player.vistarmedia.api.models.Advertisement;
import com.soldavan.player.youtube.QueryVideoInfosTask;
import com.soldavan.player.youtube.VideoInfo;
import com.soldavan.player.youtube.VideoType;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeComparator;
import org.json.JSONObject;

/**
 * Implements the completion interfaces of the download, feed, video-lookup and ad-request tasks so
 * each task reports back here with `this` as its callback; the RevelControl methods further down
 * expose the wrapped module's name, playlist, options, type and sequence to the rest of the
 * player.
 */
public class GalleryView extends RelativeLayout implements RevelControl, DownloadFeedTask2.OnCompleted,
        DownloadImageTask2.OnCompleted, QueryVideoInfosTask.OnCompleted, DownloadFileTask2.OnCompleted,
        PlaceExchangeAdRequestTask.OnCompleted, OnCommandListener, OnBeaconListener, VistarAdRequestTask.OnCompleted,
        PlayedHandler
{
    private static final String TAG = GalleryView.class.getSimpleName();

    /**
     * Copy-on-write so that listeners can be added or removed while autoNext() or internalNext()
     * is iterating and notifying them.
     */
    private final List<PlaylistListener> playlistListeners = new CopyOnWriteArrayList<>();
    /**
     * Raw position that next() and previous() simply increment or decrement, so it can go negative
     * or past the end; every reader wraps it with ((index % count) + count) % count, e.g. index -1
     * with 5 sources gives (-1 + 5) % 5 = 4.
     */
    private int index = 0;
    /**
     * The module is held as its JSON model type; the constructor casts the api.Module it receives,
     * and its playlist.sources list is edited in place by the callbacks below.
     */
    private com.soldavan.player.json.Module module;
    /**
     * Created with new Handler() in the constructor, so it is bound to the looper of the thread
     * that builds the view; all advance scheduling goes through it.
     */
    private Handler nextHandler;
    /**
     * Performs the visible transition and, once nothing is shown, loads the current index via
     * internalNext().
     */
    private Runnable nextRunnable;
    /**
     * Ends the current source: notifies listeners and moves to the next index through autoNext().
     */
    private Runnable autoNextRunnable;
    /**
     * Attached only to fade-out animations; its onAnimationEnd is what chains the fade into the
     * next load.
     */
    private Animator.AnimatorListener fadeOutListener;
    private View video;
    private VideoViewImpl videoImpl;
    private ImageView image1;
    private ImageView image2;
    private WebView web;
    private JavascriptInterfaceObject javascriptInterfaceObject;
    private RelativeLayout videoContainer;
    private RelativeLayout imageContainer;
    /**
     * A single listener slot; registerPlayedListener replaces any earlier one, and internalNext()
     * calls it only for sources whose file id is positive.
     */
    private PlayedListener playedListener = null;

    private boolean autoStart = true;
    /**
     * Stored already passed through Utils.getScaledVolume, which takes a 0-100 percent value; this
     * scaled value is what goes to both the video view and any MediaPlayer.
     */
    private float volume = Utils.getScaledVolume(100);
    /**
     * Checked by autoNext(), so once stop() clears it a late completion or timer callback reports
     * the source but does not advance.
     */
    private boolean isStarted = false;
    private Handler updateHandler;
    private Runnable updateRunnable;
    private Handler webHandler;
    /**
     * Milliseconds used for every fade; initialize() sets it to 0 when the transition type option
     * is anything other than "Fade".
     */
    private int transitionDuration = 500;
    private boolean isFade = true;
    /**
     * Holds either the player handed over by the video view's prepared callback or the one created
     * for an "Audio" source, so setVolume() and stop() act on whichever is current.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Applied to the video view and to the prepared MediaPlayer; when true the video completion
     * callback does not advance.
     */
    private boolean isLooping = false;
    /**
     * Set only in internalNext() once a source passes its conditions and the listeners' start
     * check; the page, image and web callbacks read it for the source's type, value and interval.
     */
    private Source currentSource;
    /**
     * Back-off deadline for "PlaceExchange" requests; starting at the current time lets the first
     * request go out at once, and a failed response pushes it 30 seconds ahead.
     */
    private DateTime placeExchangeDelayedUntil = DateTime.now();

    /**
     * Receives the string arrays that pages pass through webHandler message 0; copy-on-write for
     * the same reason as playlistListeners.
     */
    private final List<OnCallbackListener> callbackListeners = new CopyOnWriteArrayList<>();

    /**
     * Filled by the injection call in the module constructor; the two attribute-based constructors
     * only call super and set up none of the views, handlers or listeners below.
     */
    @Inject
    SharedPreferences prefs;

    public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Order matters here: injection must happen before prefs is read, the layout must be inflated
     * before the findViewById calls, and the runnables and listeners are built before the video
     * callbacks that post them are registered.
     */
    public GalleryView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
        this.module = (com.soldavan.player.json.Module) module;

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // Chooses between two layouts; both are expected to contain the videoView1,
        // videoViewContainer, imageViewContainer, imageView1 and imageView2 ids looked up below,
        // while webView1 may be absent.
        boolean forceSurfaceview = prefs.getBoolean("pref_force_surfaceview", false);
        if (forceSurfaceview)
            inflater.inflate(R.layout.gallery_view_surface_exo, this, true);
        else
            inflater.inflate(R.layout.gallery_view_exo, this, true);

        // Because new Handler() takes the current thread's looper, this constructor must run on a
        // thread with a looper, normally the UI thread.
        nextHandler = new Handler();
        // Checks the three containers in the order video, image, web using their own hidden states
        // (video uses GONE, image container and web use INVISIBLE). If one is showing and fading
        // is on, it animates to alpha 0 with fadeOutListener, whose end hides everything and
        // reposts this runnable; that second run finds nothing visible and reaches internalNext().
        // Without fading it clears any listener and loads the next source directly.
        nextRunnable = () -> {
            if (videoContainer.getVisibility() != View.GONE) {
                if (isFade) {
                    videoContainer.animate().setDuration(transitionDuration)
                            .setInterpolator(new DecelerateInterpolator()).setListener(fadeOutListener).alpha(0.0f);
                } else {
                    videoContainer.animate().setListener(null);
                    internalNext();
                }
            } else if (imageContainer.getVisibility() != View.INVISIBLE) {
                if (isFade) {
                    imageContainer.animate().setDuration(transitionDuration)
                            .setInterpolator(new DecelerateInterpolator()).setListener(fadeOutListener).alpha(0.0f);
                } else {
                    imageContainer.animate().setListener(null);
                    internalNext();
                }
            } else if (null == web || web.getVisibility() == View.INVISIBLE) {
                internalNext();
            } else if (isFade) {
                web.animate().setDuration(transitionDuration).setInterpolator(new DecelerateInterpolator())
                        .setListener(fadeOutListener).alpha(0.0f);
            } else {
                // Without a fade the page's controller is told to stop before the next source
                // replaces it, matching what fadeOutListener does after a fade.
                web.animate().setListener(null);
                executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onStop(); }");
                triggerJavascriptEvent("SoldaVan.Stop", "");
                internalNext();
            }
        };
        autoNextRunnable = this::autoNext;
        fadeOutListener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            // Runs when a fade-out finishes: stops video, detaches this listener from all three
            // animators so later fade-ins (which set a null listener) or stray animations cannot
            // re-enter here, and resets every container to hidden with alpha 0 so the next fade-in
            // starts from transparent.
            @Override
            public void onAnimationEnd(Animator animation) {
                videoImpl.stopPlayback();
                videoContainer.animate().setListener(null);
                imageContainer.animate().setListener(null);
                if (null != web) {
                    web.animate().setListener(null);
                }

                videoContainer.setAlpha(0.0f);
                videoContainer.setVisibility(View.GONE);
                imageContainer.setAlpha(0.0f);
                imageContainer.setVisibility(View.INVISIBLE);
                if (null != web) {
                    executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onStop(); }");
                    triggerJavascriptEvent("SoldaVan.Stop", "");
                    web.setAlpha(0.0f);
                    web.setVisibility(View.INVISIBLE);
                }

                // Reposting nextRunnable instead of calling internalNext() directly routes the
                // second pass through the visibility checks, which now all fall through to
                // internalNext().
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(nextRunnable, 30);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        };

        // Drives the periodic RSS refresh: the runnable calls update() and reschedules itself
        // every 30 minutes, i.e. 30 × 60,000 = 1,800,000 ms.
        updateHandler = new Handler();
        updateRunnable = new Runnable() {
            @Override
            public void run() {
                update();
                updateHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS * 30);
            }
        };

        // Bound to the main looper so page callbacks from the JavaScript interface are handled on
        // the UI thread. Message 0 carries a String[] for the callback listeners; message 1 lets a
        // "Gadget" page end its own slot early by posting an immediate advance, and is ignored for
        // every other source type.
        webHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 0) {
                    try {
                        for (OnCallbackListener listener : callbackListeners)
                            listener.onCallback((String[]) msg.obj);
                    } catch (Exception e) {
                        Log.d(TAG, "onCallback error: " + e.getMessage());
                    }
                }

                if (msg.what == 1 && currentSource != null && "Gadget".equals(currentSource.type)) {
                    nextHandler.removeCallbacks(nextRunnable);
                    nextHandler.removeCallbacks(autoNextRunnable);
                    nextHandler.postDelayed(autoNextRunnable, 0);
                }
            }
        };

        // The view behind videoView1 must implement VideoViewImpl; the cast would fail with a
        // different layout.
        video = this.findViewById(R.id.videoView1);
        videoImpl = (VideoViewImpl) video;
        // Applies the same scaling mode that initialize() uses for the "Fill" option, so a module
        // without a ScaleType option behaves as Fill.
        videoImpl.setVideoScalingMode(1);
        videoContainer = this.findViewById(R.id.videoViewContainer);
        // Initial hidden states match the checks in nextRunnable: video container GONE at alpha 0,
        // image container INVISIBLE.
        videoContainer.setAlpha(0.0f);
        videoContainer.setVisibility(View.GONE);
        imageContainer = this.findViewById(R.id.imageViewContainer);
        imageContainer.setVisibility(View.INVISIBLE);
        image1 = this.findViewById(R.id.imageView1);
        image1.setScaleType(ImageView.ScaleType.FIT_XY);
        // Starting with imageView1 GONE makes getImageView(true) return imageView1 first, and
        // toggleViews() then makes it the visible one.
        image1.setVisibility(View.GONE);
        image2 = this.findViewById(R.id.imageView2);
        image2.setScaleType(ImageView.ScaleType.FIT_XY);
        image2.setVisibility(View.VISIBLE);

        // The web view is optional in the layout; every use below and in the other methods checks
        // it for null.
        web = this.findViewById(R.id.webView1);
        if (web != null) {
            web.setBackgroundColor(Color.TRANSPARENT);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            web.setVisibility(View.INVISIBLE);
            // JavaScript, file access from file URLs, storage and autoplay without a gesture are
            // enabled so local container pages and remote gadget pages can run scripts, reach
            // downloaded media and start video by themselves.
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setAllowFileAccess(true);
            web.getSettings().setPluginState(WebSettings.PluginState.ON);
            web.getSettings().setUseWideViewPort(true);
            web.getSettings().setLoadWithOverviewMode(true);
            web.getSettings().setAllowFileAccessFromFileURLs(true);
            web.getSettings().setAllowUniversalAccessFromFileURLs(true);
            web.getSettings().setMediaPlaybackRequiresUserGesture(false);
            web.getSettings().setDomStorageEnabled(true);
            web.getSettings().setDatabaseEnabled(true);

            // The cache mode is chosen once here from the connectivity at construction: offline
            // prefers cached copies, online uses normal caching.
            if (!Utils.Connectivity.isConnected(getContext())) {
                web.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            } else {
                web.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            }

            web.setWebViewClient(new WebViewClientCompat() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    view.setVisibility(View.INVISIBLE);
                    view.setAlpha(0.0f);
                    Log.w(TAG, description + ": " + failingUrl);
                }

                // Called when the new page first draws: hides the image and video containers,
                // stops video, fades the web view in (or shows it at once) and tells the page's
                // controller to start.
                @Override
                public void onPageCommitVisible(WebView view, String url) {
                    super.onPageCommitVisible(view, url);
                    imageContainer.setVisibility(View.INVISIBLE);
                    videoContainer.setVisibility(View.GONE);
                    videoImpl.stopPlayback();

                    view.setVisibility(View.VISIBLE);
                    if (isFade) {
                        view.animate().setDuration(transitionDuration)
                                .setInterpolator(new DecelerateInterpolator()).setListener(null).alpha(1.0f);
                    } else {
                        view.setAlpha(1.0f);
                    }

                    executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onStart(); }");
                    triggerJavascriptEvent("SoldaVan.Start", "");
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    if ("Gadget".equals(currentSource.type) ||
                            "file:///android_asset/container.html".equals(url) ||
                            url.startsWith(currentSource.value)) {
                        if ("file:///android_asset/container.html".equals(url)) {
                            view.loadUrl(String.format("javascript:(function() { initialize(%s, \"%s\", \"%s\"); })()" ,
                                    JSONObject.quote("file://" + currentSource.getMediaFile().getPath()), "",
                                    ""));
                        }

                        if (!"Gadget".equals(currentSource.type))
                            view.setBackgroundColor(Color.TRANSPARENT);

                        super.onPageFinished(view, url);
                    } else {
                        super.onPageFinished(view, url);
                    }
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                }

                @Override
                public void onPermissionRequest(final PermissionRequest request) {
                    // Only protected media (DRM) is granted; a page gets no camera or microphone.
                    if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                        request.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
                    else
                        request.deny();
                }

                // A blank 10×10 bitmap replaces the web view's default poster, so video elements
                // show nothing before playback starts.
                @Override
                public Bitmap getDefaultVideoPoster() {
                    return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
                }
            });

            // The interface object gets webHandler, whose handleMessage above processes what 0 and
            // 1, plus the module size; pages reach it under the name "Client".
            javascriptInterfaceObject = new JavascriptInterfaceObject(webHandler, module.getWidth(),
                    module.getHeight());
            web.addJavascriptInterface(javascriptInterfaceObject, "Client");
        }

        // On a video error the player reference is dropped and the advance is delayed by 5,000 ms
        // rather than 0, so a file that fails immediately is not retried in a tight loop.
        videoImpl.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "VideoView error: " + what);
            mediaPlayer = null;
            videoImpl.stopPlayback();
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 5000);
            return true;
        });

        // When looping is on, completion schedules nothing and the player keeps repeating the same
        // file; otherwise the next source is requested at once.
        videoImpl.setOnCompletionListener(mp -> {
            if (!isLooping) {
                mediaPlayer = null;
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
            }
        });

        // Volume and looping are pushed both to the wrapper and to the underlying MediaPlayer when
        // one is supplied, because either may be the one actually playing. For the
        // ExoPlayerVideoView2 implementation the video container is revealed as soon as it is
        // prepared; other implementations are revealed by the info listener below when rendering
        // starts.
        videoImpl.setOnPreparedListener(mp -> {
            videoImpl.setVolume(volume);
            videoImpl.setLooping(isLooping);
            if (null != mp) {
                mediaPlayer = mp;
                mp.setVolume(volume, volume);
                if (mediaPlayer.isLooping() != isLooping)
                    mediaPlayer.setLooping(isLooping);
            }
            if (videoImpl instanceof ExoPlayerVideoView2) {
                imageContainer.setVisibility(View.INVISIBLE);
                if (null != web) {
                    web.setVisibility(View.INVISIBLE);
                }
                if (isFade) {
                    videoContainer.animate().setDuration(transitionDuration)
                            .setInterpolator(new DecelerateInterpolator()).setListener(null).alpha(1.0f);
                } else {
                    videoContainer.setAlpha(1.0f);
                }
                videoContainer.setVisibility(View.VISIBLE);
            }
        });

        // Reveals the video container only when the first frame is rendered, hiding the image
        // container and web view at the same moment; returning false leaves the info event
        // unhandled for any other consumer.
        videoImpl.setOnInfoListener((mp, what, extra) -> {
            if (MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START == what) {
                imageContainer.setVisibility(View.INVISIBLE);
                if (null != web) {
                    web.setVisibility(View.INVISIBLE);
                }
                if (isFade) {
                    videoContainer.animate().setDuration(transitionDuration)
                            .setInterpolator(new DecelerateInterpolator()).setListener(null).alpha(1.0f);
                } else {
                    videoContainer.setAlpha(1.0f);
                }
                videoContainer.setVisibility(View.VISIBLE);
            }

            return false;
        });
    }

    /**
     * The current source is reported as completed to each playlist listener, with any exception
     * ignored so a failing listener cannot stop playback; next() then runs only while the view is
     * started.
     */
    void autoNext() {
        if (currentSource != null) {
            try {
                for (PlaylistListener listener : playlistListeners)
                    listener.onSourceCompleted(currentSource);
            } catch (Exception e) {

            }
        }

        if (isStarted)
            next();
    }

    /**
     * Loads the source at the wrapped index and dispatches on its type string. Example: 3 sources
     * and index 4 give (4 % 3 + 3) % 3 = 1, the second source. Sources whose conditions fail, that
     * are expired, not yet downloaded or of an unknown type are skipped by posting
     * autoNextRunnable with no delay. Displayed types arrange their own end: a timer for WebPage,
     * Gadget and Flash, the decode callback for images, completion listeners for video and audio;
     * ad types return early and let their response callbacks advance.
     */
    void internalNext() {
        if (null == module.playlist || null == module.playlist.sources || module.playlist.sources.size() == 0)
            return;

        int count = module.playlist.sources.size();
        int normalizedIndex = (index % count + count) % count;
        Source source = module.playlist.sources.get(normalizedIndex);
        if (source.conditions != null && !ConditionEvaluator.eval(source.conditions)) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }
        currentSource = source;

        // A SkipSourceException from any listener skips this source immediately; other exceptions
        // are ignored and the source plays anyway.
        try {
            for (PlaylistListener listener : playlistListeners)
                listener.onSourceStarted(currentSource);
        } catch (SkipSourceException e) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        } catch (Exception e) {

        }

        // Images and SVGs are decoded asynchronously into whichever image view is currently
        // hidden; onDownloadImageCompleted then swaps views, fades in and schedules the advance.
        if (!source.isExpired && ("Image".equals(source.type) || "Svg".equals(source.type))) {
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            Uri url = Uri.fromFile(source.getMediaFile());
            new DownloadImageTask2.Builder(getContext())
                    .view(getImageView(true)).width(module.width)
                    .height(module.height).onCompleted(this).url(url)
                    .build().execute();
        } else if (!source.isExpired && "Video".equals(source.type)) {
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            Log.d(TAG, "Starting Video");
            // Starting the video only loads it; the container is revealed by the prepared or info
            // listener and the advance comes from the completion or error listener.
            videoImpl.setVideoURI(Uri.fromFile(source.getMediaFile()));
            videoImpl.start();
        } else if (!source.isExpired && "WebPage".equals(source.type)) {
            String url = source.value;
            if (null != url) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                    source.value = url;
                }
            }

            if (null != source.value && null != web) {
                // The interval is in seconds and is handed to the page interface in milliseconds,
                // e.g. an interval of 15 gives 15,000.
                javascriptInterfaceObject.setDuration(currentSource.interval * 1000);
                web.stopLoading();
                // A scale of 0 lets the web view use its default scaling for ordinary pages,
                // unlike gadgets which are loaded at 100 percent.
                web.setInitialScale(0);
                web.loadUrl(source.value);
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            // Multiplying by 1000L keeps the millisecond delay in long arithmetic.
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000L);
        } else if (!source.isExpired && "Gadget".equals(source.type) && source.file.gadget != null) {
            String backColor = "";
            Pattern pattern = Pattern.compile("^\\*\\|COMMAND\\[(.*)]\\|\\*$");
            ArrayList<String> options = new ArrayList<>();
            for (Option option : source.file.gadget.options) {
                String optionValue = null;
                String newValue = null;
                Matcher matcher = pattern.matcher(option.getValue());
                if (matcher.matches()) {
                    optionValue = matcher.group(1);
                    if (MainActivity.Commands.containsKey(optionValue)) {
                        newValue = MainActivity.Commands.get(optionValue).getArg();
                    } else {
                        newValue = "";
                    }
                }
                options.add("up_" + Uri.encode(option.getName()) + "="
                        + Uri.encode(newValue != null ? newValue : option.getValue()));

                if ("BackColor".equals(option.getName())) {
                    backColor = option.getValue();
                }
            }

            // Width and height are converted with String.valueOf before formatting, because
            // MessageFormat would otherwise format the numbers with locale grouping separators.
            // The language falls back to the device locale when MainActivity.LanguageCode is null,
            // and the joined options are appended as the last parameters.
            String url = MessageFormat
                    .format("https://gadgets.signage.example/gadgets/ifr?url={0}&up_rdW={1}&up_rdH={2}&up_rdKey={3}&lang={4}&{5}",
                            Uri.encode(source.file.gadget.url),
                            String.valueOf(module.getWidth()), String.valueOf(module.getHeight()),
                            MainActivity.RegistrationKey,
                            MainActivity.LanguageCode != null ? MainActivity.LanguageCode
                                    : Locale.getDefault().getLanguage(),
                            TextUtils.join("&", options));

            if (null != url && null != web) {
                javascriptInterfaceObject.setDuration(source.getInterval());
                web.stopLoading();
                // Gadgets load at a fixed 100 percent scale, matching the module width and height
                // passed in the URL.
                web.setInitialScale(100);
                web.loadUrl(url);

                // Color.parseColor needs a leading '#', so a BackColor such as "FF0000" becomes
                // "#FF0000"; an empty or missing BackColor gives a transparent background.
                if (backColor != null && !backColor.isEmpty()) {
                    if (!backColor.startsWith("#"))
                        backColor = "#" + backColor;
                    web.setBackgroundColor(Color.parseColor(backColor));
                } else {
                    web.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000L);
        } else if (!source.isExpired && "Flash".equals(source.type)) {
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            if (null != web) {
                web.stopLoading();
                web.setInitialScale(0);
                web.loadUrl(
                        "file:///android_asset/container.html");
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000L);
        } else if (!source.isExpired && "Audio".equals(source.type)) {
            if (!source.file.isDownloaded) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            if (null != mediaPlayer) {
                try {
                    mediaPlayer.stop();
                } catch (Exception e) {
                }

                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Any failure while creating or starting the player lands in the catch below, which
            // releases what was created and skips to the next source; this includes
            // MediaPlayer.create returning null when it cannot open the file.
            try {
                mediaPlayer = MediaPlayer.create(getContext(), Uri.fromFile(source.getMediaFile()));
                // Both completion and error release the player they were given and request the
                // next source immediately.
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
                if (null != mediaPlayer) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }

                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

        } else if (!source.isExpired && Arrays.asList("VistarMedia", "VistarMediaEx").contains(source.type)) {
            new VistarAdRequestTask.Builder(getContext())
                    .adRequest(RequestBuilder.newRequest(module, source)).sourceId(source.id)
                    .onCompleted(this).build().execute();
            return;
        } else if (!source.isExpired && "PlaceExchange".equals(source.type)
                && MainActivity.Globals.containsKey("PlaceExchangeOrgId")) {
            if (placeExchangeDelayedUntil.isAfterNow()) {
                nextHandler.removeCallbacks(nextRunnable);
                nextHandler.removeCallbacks(autoNextRunnable);
                nextHandler.postDelayed(autoNextRunnable, 0);
                return;
            }

            PlaceExchangeSource placeExchangeSource = null;
            if (source.value != null)
                placeExchangeSource = new GsonBuilder().create().fromJson(source.value, PlaceExchangeSource.class);
            Device device = PlayerApplication.Controller.get().getDevice();
            // The request names the ad unit from the source's JSON value, falling back to the
            // registration key; it asks for banners and, unless the source disables it, video, in
            // JPEG, PNG or MP4, for a slot the size of this view now, lasting from 1 to the source
            // interval, at the device's location with an accuracy of 50.
            new PlaceExchangeAdRequestTask.Builder(getContext())
                    .id((String) MainActivity.Globals.get("PlaceExchangeOrgId"))
                    .sourceId(source.id)
                    .name(placeExchangeSource == null || placeExchangeSource.getAdUnitId() == null ?
                            MainActivity.RegistrationKey
                            : placeExchangeSource.getAdUnitId())
                    .adRequest(new AdRequest()
                            .withName(source.getValue() == null ? MainActivity.RegistrationKey : source.getValue())
                            .withAsset(new Asset().withType("digital").withSize(10)
                                    .withCapability(new Capability().withBanner(true)
                                            .withVideo(placeExchangeSource == null || placeExchangeSource.getAllowVideo() == true))
                                    .withMimes(Arrays.asList("image/jpeg", "image/png", "video/mp4")))
                            .withSlot(new Slot().withH(getHeight()).withW(getWidth())
                                    .withMinDuration(1).withMaxDuration(source.getInterval()))
                            .withLocation(new Location().withLat(device.getLocation().getLatitude()).withLon(device.getLocation().getLongitude())
                                    .withHorizontalAccuracy(50)))
                    .onCompleted(this).build().execute();
            return;
        } else if (!source.isExpired && "Command".equals(source.type)) {
            if (source.value != null) {
                Command cmd = new GsonBuilder().create().fromJson(source.value, Command.class);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                broadcastIntent.putExtra("type", 200);
                broadcastIntent.putExtra("cmd", cmd);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
            }
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        } else if ("Template".equals(source.type)) {
            stop();

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
            broadcastIntent.putExtra("type", 500);
            broadcastIntent.putExtra("index", normalizedIndex);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
        } else {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }

        // Only sources backed by a file with a positive id are reported as played, which leaves
        // out the YouTube-derived sources whose file id is 0.
        if (source.file != null && source.file.id > 0 && playedListener != null) {
            playedListener.onPlayed(source);
        }

        // Reached by every type that started showing something, after the display was started; for
        // ad sources it reports the play once.
        sendAdPlay(source);
    }

    public void addOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.add(listener);
    }

    public void removeOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.remove(listener);
    }

    /**
     * Posting to the view's message queue runs evaluateJavascript on the UI thread whatever thread
     * called this; the null callback discards the script's result.
     */
    private void executeJavascript(final String javascript) {
        if (null == web || javascript == null)
            return;

        GalleryView.this.post(() -> web.evaluateJavascript(javascript, null));
    }

    /**
     * Which image view is "current" depends only on whether imageView1 is visible: isNext returns
     * the hidden one to load into, otherwise the visible one.
     */
    private ImageView getImageView(boolean isNext) {
        if (image1.getVisibility() == View.VISIBLE) {
            if (isNext)
                return image2;
            else
                return image1;
        }

        if (isNext)
            return image1;
        else
            return image2;
    }

    /**
     * Swaps the two image views after a new bitmap has been loaded into the hidden one, so the
     * outgoing image stays on screen until the new one is ready.
     */
    private void toggleViews() {
        if (image1.getVisibility() != View.GONE) {
            image1.setVisibility(View.GONE);
            image2.setVisibility(View.VISIBLE);
        } else {
            image1.setVisibility(View.VISIBLE);
            image2.setVisibility(View.GONE);
        }
    }

    /**
     * Single quotes, line feeds and carriage returns in key and value are escaped so each fits
     * inside a single-quoted JavaScript string, e.g. it's becomes it\'s. The same pair is also
     * sent as a JSON object with "name" and "arg"; JSONObject.put drops a key whose value is null.
     */
    @Override
    public void onCommand(String key, String value) {
        executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onCommand('"
                + (key == null ? "" : key.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")) + "','"
                + (value == null ? "" : value.replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"))
                + "'); }");

        try {
            JSONObject data = new JSONObject();
            data.put("name", key);
            data.put("arg", value);
            triggerJavascriptEvent("SoldaVan.Command", data.toString());
        } catch (Exception error) {
        }
    }

    /**
     * Starts one feed download per "Rss" source; each result arrives in onDownloadFeedCompleted.
     * It runs 100 ms after initialize() or start() and then every 30 minutes through
     * updateRunnable.
     */
    void update() {
        if (null == module.playlist)
            return;

        for (Source source : module.playlist.sources) {
            if ("Rss".equals(source.type)) {
                new DownloadFeedTask2.Builder(getContext())
                        .onCompleted(this).source(source).build().execute();
            } else if ("WebPage".equals(source.type)) {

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
     * The increment happens now but the load waits 30 ms, so two calls within that window move two
     * places and load only once.
     */
    public void next() {
        index++;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
    }

    /**
     * Same as next() in the other direction; the wrapping in internalNext() turns a negative index
     * into one from the end.
     */
    public void previous() {
        index--;
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
    }

    /**
     * Returns the source at the wrapped index, which can differ from what is on screen while a
     * transition is still pending; null when the playlist is missing or empty.
     */
    public Source getSource() {
        if (null == module.playlist || null == module.playlist.sources
                || module.playlist.sources.size() == 0)
            return null;

        int count = module.playlist.sources.size();
        int normalizedIndex = (index % count + count) % count;
        return module.playlist.sources.get(normalizedIndex);
    }

    /**
     * Returns a new list of the sources whose conditions currently evaluate true, including ones
     * without conditions; an absent playlist yields an empty list.
     */
    private List<Source> getValidSources() {
        if (module.playlist == null || module.playlist.sources == null)
            return new ArrayList<>();

        List<Source> validSources = new ArrayList<>();
        for (Source source : module.playlist.sources) {
            if (source.conditions != null && !ConditionEvaluator.eval(source.conditions)) {
                continue;
            }
            validSources.add(source);
        }

        return validSources;
    }

    public void setSource(int index) {
        setSource(index, true);
    }

    public void setSource(Source source) {
        setSource(source, true);
    }

    /**
     * The index is wrapped before it is stored, e.g. -1 with 4 entries becomes 3. With advance
     * false only the index changes, which startAt() uses so that start() schedules the single
     * load.
     */
    public void setSource(int index, boolean advance) {
        if (null == module.playlist || null == module.playlist.sources
                || module.playlist.sources.size() == 0)
            return;

        int count = module.playlist.size();
        this.index = ((index % count) + count) % count;

        if (advance) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(nextRunnable, 30);
        }
    }

    /**
     * The source is located with indexOf, so it must be an element of this playlist by equals; an
     * unknown source leaves the index and schedule unchanged.
     */
    public void setSource(Source source, boolean advance) {
        if (null == module.playlist || null == module.playlist.sources
                || module.playlist.sources.size() == 0)
            return;

        int index = module.playlist.sources.indexOf(source);
        if (index == -1)
            return;

        this.index = module.playlist.sources.indexOf(source);

        if (advance) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(nextRunnable, 30);
        }
    }

    public int getTransitionDuration() {
        return transitionDuration;
    }

    public void setTransitionDuration(int transitionDuration) {
        this.transitionDuration = transitionDuration;
    }

    /**
     * Takes a fraction and converts it to a whole percent before scaling, e.g. 0.5 gives 50; the
     * cast truncates, so 0.999 gives 99.
     */
    public void setVolume(float volume) {
        this.volume = Utils.getScaledVolume((int) (volume * 100));
        videoImpl.setVolume(this.volume);
        if (null != mediaPlayer)
            mediaPlayer.setVolume(this.volume, this.volume);
    }

    /**
     * The video view takes the new setting now; an existing MediaPlayer is only updated at the
     * next prepare callback.
     */
    public void setLooping(boolean loop) {
        isLooping = loop;
        videoImpl.setLooping(isLooping);
    }

    /**
     * pause, resume and seekTo act only on the video view; an audio source's MediaPlayer is not
     * affected.
     */
    public void pause() {
        videoImpl.pause();
    }

    public void resume() {
        videoImpl.resume();
    }

    public void seekTo(int milliseconds) {
        videoImpl.seekTo(milliseconds);
    }

    /**
     * Reads its settings from the module given to the constructor. Volume option values are
     * fractions as text, e.g. "0.8" becomes 80 percent before scaling; a non-numeric value makes
     * Float.parseFloat throw. Any TransitionType other than "Fade" turns fading off and sets the
     * duration to 0.
     */
    @Override
    public void initialize(com.soldavan.player.api.Module m) {
        Date date = MainActivity.getDeviceTimeInternal(null);
        DateTimeComparator c = DateTimeComparator.getDateOnlyInstance();
        for (com.soldavan.player.json.Option option : module.options) {
            if ("Volume".equals(option.name)) {
                this.volume = Utils.getScaledVolume((int) (Float.parseFloat(option.value) * 100));
            } else if ("ScaleType".equals(option.name)) {
                if ("Fill".equals(option.value)) {
                    image1.setScaleType(ImageView.ScaleType.FIT_XY);
                    image2.setScaleType(ImageView.ScaleType.FIT_XY);
                    videoImpl.setVideoScalingMode(1);
                } else if ("Center".equals(option.value)) {
                    image1.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    image2.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    videoImpl.setVideoScalingMode(2);
                }
            } else if ("TransitionType".equals(option.name)) {
                this.isFade = "Fade".equals(option.value);
                if (!this.isFade)
                    this.transitionDuration = 0;
            } else if ("Looping".equals(option.name)) {
                this.isLooping = Boolean.parseBoolean(option.value);
            } else if ("VastTag".equals(option.name)) {
                videoImpl.setVastTag(option.value);
            }
        }

        // Sources are flagged expired by comparing the device time with their start and end dates
        // by calendar day only, so a source whose end date is today still plays for the whole day.
        // The flag is only ever set here, never cleared.
        if (module.playlist != null) {
            for (final Source source : module.playlist.sources) {
                if (null != source.startDate) {
                    if (c.compare(date, source.getStartDate()) < 0) {
                        source.isExpired = true;
                        continue;
                    }
                }

                if (null != source.endDate) {
                    if (c.compare(date, source.getEndDate()) > 0) {
                        source.isExpired = true;
                        continue;
                    }
                }

                // Extraction is asynchronous; when it yields results, the file stored under key 22
                // is turned into a downloadable "Video" source by addYouTubeVideo. Expired YouTube
                // sources never reach this, because of the continue statements above.
                if ("YouTube".equals(source.type)) {
                    new YouTubeExtractor(getContext()) {
                        @Override
                        protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                            if (ytFiles != null)
                                addYouTubeVideo(ytFiles.get(22), vMeta, source);
                        }
                    }.extract("https://youtube.com/watch?v=" + source.value);
                }
            }
        }

        // The first feed refresh is scheduled 100 ms after initialization; start() reschedules it
        // the same way.
        updateHandler.postDelayed(updateRunnable, 100L);
    }

    /**
     * Marks the view started, schedules the first load 30 ms later, restarts the feed refresh
     * timer and tells any loaded page's controller that playback started.
     */
    @Override
    public void start() {
        this.isStarted = true;

        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(nextRunnable, 30);
        updateHandler.removeCallbacks(updateRunnable);
        updateHandler.postDelayed(updateRunnable, 100L);

        executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onStart(); }");
        triggerJavascriptEvent("SoldaVan.Start", "");
    }

    /**
     * Sets the index without scheduling and lets start() post the single load, avoiding two
     * scheduled transitions.
     */
    public void startAt(int index) {
        setSource(index, false);
        start();
    }

    public void startAt(Source source) {
        setSource(source, false);
        start();
    }

    /**
     * Cancels both advance runnables and the refresh timer, stops video and audio, and detaches
     * the animation listeners so a fade still running cannot reach fadeOutListener and chain into
     * the next source. The containers are hidden but the image container keeps its alpha.
     */
    @Override
    public void stop() {
        isStarted = false;

        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        updateHandler.removeCallbacks(updateRunnable);
        videoImpl.stopPlayback();
        if (null != mediaPlayer) {
            try {
                mediaPlayer.stop();
            } catch (Exception e) {
            }

            mediaPlayer.release();
            mediaPlayer = null;
        }

        imageContainer.animate().setListener(null);
        videoContainer.animate().setListener(null);
        if (null != web) {
            web.animate().setListener(null);
        }

        imageContainer.setVisibility(View.INVISIBLE);
        videoContainer.setVisibility(View.GONE);
        if (null != web) {
            executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onStop(); }");
            triggerJavascriptEvent("SoldaVan.Stop", "");
            web.setVisibility(View.INVISIBLE);
            web.setAlpha(0.0f);
        }
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    /**
     * Stops first if needed, then destroys the web view and releases the audio player and the
     * video view; the view cannot play again after this.
     */
    @Override
    public void dispose() {
        if (isStarted)
            stop();

        updateHandler.removeCallbacks(updateRunnable);
        if (null != web) {
            web.destroy();
        }

        if (null != mediaPlayer) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        videoImpl.release();
    }

    /**
     * The module's sequence number serves as its stacking order.
     */
    @Override
    public int getZIndex() {
        return module.sequence;
    }

    @Override
    public String getName() {
        return this.module.name;
    }

    @Override
    public Playlist getPlaylist() {
        return this.module.playlist;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return this.module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(this.module.type);
    }

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public VideoViewImpl getVideoView() {
        return this.videoImpl;
    }

    private void triggerJavascriptEvent(String event, String data) {
    }

    @Override
    public void registerPlayedListener(PlayedListener playedListener) {
        this.playedListener = playedListener;
    }

    @Override
    public void onBeacon(Beacon beacon) {
    }

    /**
     * Reports a displayed ad and then removes its marker from the source's meta in the finally
     * block, so the same play is never reported twice and a replay needs a fresh context from the
     * next ad response. Times are whole seconds, e.g. 12,345 ms gives 12.
     */
    private void sendAdPlay(Source source) {
        if (source.meta.containsKey("PlaceExchangeContext")) {
            try {
                new RecordPlayTask.Builder(getContext())
                        .id((String) MainActivity.Globals.get("PlaceExchangeOrgId"))
                        .name(MainActivity.RegistrationKey)
                        .play(new Play().withDuration(source.interval).withContext((String) source.meta.get("PlaceExchangeContext"))
                                .withStart(System.currentTimeMillis() / 1000))
                        .build().execute();
            } catch (Exception error) {
                Log.w(TAG, error);
            } finally {
                source.meta.remove("PlaceExchangeContext");
            }
        }

        if (source.meta.containsKey("VistarAd")) {
            try {
                new ProofOfPlayTask.Builder(getContext())
                        .advertisement((Advertisement) source.meta.get("VistarAd"))
                        .displayTime(System.currentTimeMillis() / 1000).build().execute();
            } catch (Exception error) {
                Log.w(TAG, error);
            } finally {
                source.meta.remove("VistarAd");
            }
        }
    }

    /**
     * Builds a "Video" source with file id 0 and file name "YouTube!<videoId>.mp4", starts the
     * download, and inserts it at the YouTube source's position, which shifts the original one
     * place later so the derived video comes first. Until the download marks the file as
     * downloaded, internalNext() skips it; the advance is posted after 1,000 ms.
     */
    private void addYouTubeVideo(YtFile ytFile, VideoMeta videoMeta, Source source) {
        Source tempSource = new Source();
        tempSource.id = source.id;
        tempSource.conditions = source.conditions;
        tempSource.type = "Video";
        tempSource.name = videoMeta.getTitle();
        tempSource.interval = 0;


        try {
            File f = new File();
            f.id = 0;
            f.isDownloaded = false;
            f.name = videoMeta.getTitle();
            f.fileName = "YouTube!" + videoMeta.getVideoId() + ".mp4";
            tempSource.file = f;
            tempSource.value = "0!" + f.fileName;

            new DownloadFileTask2.Builder(getContext())
                    .file(tempSource.file)
                    .onCompleted(this)
                    .url(ytFile.getUrl()).build().execute();
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        synchronized (this) {
            module.playlist.sources.add(module.playlist.sources.indexOf(source), tempSource);
        }
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }

    /**
     * Refreshes the sources derived from one feed: finds its "Rss" source, removes earlier derived
     * entries (ids ending in "!<feedId>"), and inserts new ones built from the feed's entries
     * ahead of it.
     */
    @Override
    public void onDownloadFeedCompleted(Feed feed) {
        if (feed == null)
            return;

        Source tempRssSource = null;
        for (Source source : module.playlist.sources) {
            if ("Rss".equals(source.type) && feed.getId().equals(source.id)) {
                tempRssSource = source;
                break;
            }
        }

        if (tempRssSource == null)
            return;

        // Walking backwards lets entries be removed without shifting the positions still to be
        // visited. A removed entry's media file is kept when the entry is still in the feed with a
        // missing or unchanged pubDate (canDelete true); otherwise the file is deleted.
        for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source source = module.playlist.sources.get(i);
            if (source.id.endsWith("!" + feed.getId())) {
                synchronized (this) {
                    module.playlist.sources.remove(i);
                }
                boolean canDelete = false;
                for (Entry entry : feed) {
                    if (source.id.equals(entry.getId() + "!" + feed.getId())) {
                        if (entry.getPubDate() == null || entry.getPubDate().equals(source.pubDate))
                            canDelete = true;
                    }
                }

                if (!canDelete)
                    source.getMediaFile().delete();
            }
        }

        List<Source> newSources = new ArrayList<>();
        // Each entry contributes at most one source, from its first link whose MIME type starts
        // with image, video, application/x-shockwave-flash or audio; entries without such a link
        // are skipped.
        for (Entry entry : feed) {
            String url = null;
            String type = null;
            for (Link link : entry) {
                if (link.getType().startsWith("image")) {
                    url = link.getUrl();
                    type = "Image";
                } else if (link.getType().startsWith("video")) {
                    url = link.getUrl();
                    type = "Video";
                } else if (link.getType().startsWith("application/x-shockwave-flash")) {
                    url = link.getUrl();
                    type = "Flash";
                } else if (link.getType().startsWith("audio")) {
                    url = link.getUrl();
                    type = "Audio";
                } else {
                    continue;
                }
                break;
            }

            if (null == url)
                continue;

            // Derived sources take the id "<entryId>!<feedId>", the feed source's conditions and
            // interval, and a file id from the absolute value of the MD5 of the entry id, so the
            // same entry maps to the same file id on every refresh. Their downloads run without a
            // completion callback.
            Source tempSource = new Source();
            tempSource.id = entry.getId() + "!" + feed.getId();
            tempSource.parentId = feed.getId();
            tempSource.conditions = tempRssSource.conditions;
            tempSource.type = type;
            tempSource.name = entry.getTitle();
            tempSource.interval = tempRssSource.interval;
            tempSource.pubDate = entry.getPubDate();

            try {
                Uri uri = Uri.parse(url);
                File f = new File();
                f.id = Math.abs(Utils.md5(entry.getId()).intValue());
                f.isDownloaded = false;
                f.name = entry.getTitle();
                f.fileName = uri.getLastPathSegment();
                tempSource.file = f;
                tempSource.value = f.id + "!" + f.fileName;
                newSources.add(tempSource);
                new DownloadFileTask2.Builder(getContext())
                        .file(tempSource.file)
                        .url(url).build().execute();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
        }

        // The new sources go directly ahead of the matching "Rss" source; scanning backwards keeps
        // the insertion from being revisited by the loop.
        synchronized (this) {
            for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source s = module.playlist.sources.get(i);
                if ("Rss".equals(s.type) && feed.getId().equals(s.id)) {
                    module.playlist.sources.addAll(i, newSources);
                }
            }
        }
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }

    @Override
    public void onDownloadFileCompleted(File file) {
    }

    /**
     * Makes the freshly loaded image visible, fades its container in and hides video and web. The
     * advance is scheduled only when the playlist has more than one source, so a single image
     * stays on screen indefinitely; the interval is in seconds, e.g. 10 gives 10,000 ms.
     */
    @Override
    public void onDownloadImageCompleted(ImageView view, Bitmap bitmap) {
        toggleViews();
        if (isFade) {
            imageContainer.setVisibility(View.VISIBLE);
            imageContainer.animate().setDuration(transitionDuration)
                    .setInterpolator(new DecelerateInterpolator()).setListener(null).alpha(1.0f);
        } else {
            imageContainer.setAlpha(1.0f);
            imageContainer.setVisibility(View.VISIBLE);
        }
        videoContainer.setVisibility(View.GONE);
        videoImpl.stopPlayback();
        if (null != web) {
            web.setVisibility(View.INVISIBLE);
        }
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        if (module.playlist.sources.size() > 1)
            nextHandler.postDelayed(autoNextRunnable, currentSource.interval * 1000L);
    }

    /**
     * Matches the response to its "VistarMedia" or "VistarMediaEx" source by id and moves on at
     * once if none exists. Ad sources created for it earlier (same parentId) are removed before
     * the new ad is added.
     */
    @Override
    public void onAdRequestCompleted(AdResponse response, String sourceId) {
        Source tempVistarSource = null;
        for (Source source : module.playlist.sources) {
            if (Arrays.asList("VistarMedia", "VistarMediaEx").contains(source.type) && sourceId.equals(source.id)) {
                tempVistarSource = source;
                break;
            }
        }
        if (tempVistarSource == null) {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }

        Iterator<Source> iterator = Collections.synchronizedList(module.playlist.sources).iterator();
        synchronized (this) {
            while (iterator.hasNext()) {
                Source source = iterator.next();
                if (tempVistarSource.getId().equals(source.parentId))
                    iterator.remove();
            }
        }

        // Only the first advertisement is used. Its type comes from the MIME type, its interval
        // from the ad length when present, and the ad itself is stored in meta under "VistarAd" so
        // sendAdPlay can report it once it is shown. The file id is the absolute value of the MD5
        // of the asset id.
        if (response != null && response.getAdvertisement() != null && response.getAdvertisement().size() != 0) {
            Log.d(TAG, "got vistar ads: " + response.getAdvertisement().size());
            List<Source> newSources = new ArrayList<>();
            Advertisement ad = response.getAdvertisement().get(0);
            String url = ad.getAssetUrl();
            Uri uri = Uri.parse(url);
            Source tempAdSource = new Source();
            tempAdSource.id = ad.getId();
            tempAdSource.parentId = tempVistarSource.getId();
            tempAdSource.conditions = tempVistarSource.conditions;
            tempAdSource.type = ad.getMimeType().startsWith("video") ? "Video" : "Image";
            tempAdSource.interval = (ad.getLengthInSeconds() != null) ? ad.getLengthInSeconds().intValue() : tempVistarSource.interval; //set to given duration in ad if exists, else use user-set interval
            tempAdSource.name = ad.getId();
            tempAdSource.meta.put("VistarAd", ad);
            try {
                File f = new File();
                f.id = Math.abs(Utils.md5(ad.getAssetId()).intValue());
                f.isDownloaded = false;
                f.name = ad.getAssetId();
                f.fileName = uri.getLastPathSegment();
                tempAdSource.file = f;
                tempAdSource.value = f.id + "!" + f.fileName;
                newSources.add(tempAdSource);

                new DownloadFileTask2.Builder(getContext())
                        .file(tempAdSource.file).onCompleted(this)
                        .url(uri).build().execute();
            } catch (Exception e) {
                Log.w(TAG, e);
            }

            // The new ad source is inserted directly ahead of the requesting source; the advance
            // is posted immediately whether or not an ad arrived.
            synchronized (this) {
                for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                    Source s = module.playlist.sources.get(i);
                    if (Arrays.asList("VistarMedia", "VistarMediaEx").contains(s.type) && response.getSourceId().equals(s.id)) {
                        module.playlist.sources.addAll(i, newSources);
                    }
                }
            }

            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
        } else {
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
        }
    }

    /**
     * A missing response sets the 30,000 ms back-off, during which internalNext() skips
     * "PlaceExchange" sources without sending a request.
     */
    @Override
    public void onQueryAdRequestCompleted(AdRequestResponse response) {
        if (response == null) {
            placeExchangeDelayedUntil = DateTime.now().plus(30000); // 30 seconds
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }

        Source tempPlaceExchangeSource = null;
        for (Source source : module.playlist.sources) {
            if ("PlaceExchange".equals(source.type) && response.getSourceId().equals(source.id)) {
                tempPlaceExchangeSource = source;
                break;
            }
        }
        // A response whose source is no longer in the playlist triggers the same back-off.
        if (tempPlaceExchangeSource == null) {
            placeExchangeDelayedUntil = DateTime.now().plus(30000); // 30 seconds
            nextHandler.removeCallbacks(nextRunnable);
            nextHandler.removeCallbacks(autoNextRunnable);
            nextHandler.postDelayed(autoNextRunnable, 0);
            return;
        }

        // Existing ad sources for this request receive the new context. If one already holds the
        // returned creative it is kept, its file is not downloaded again, and playback moves on;
        // any other is removed and its media file deleted.
        for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
            Source source = module.playlist.sources.get(i);
            if (tempPlaceExchangeSource.getId().equals(source.parentId)) {
                source.meta.put("PlaceExchangeContext", response.getContext());
                if (source.id.equals(response.getCreative().getId())) {
                    // No need to replace this advertisement
                    nextHandler.removeCallbacks(nextRunnable);
                    nextHandler.removeCallbacks(autoNextRunnable);
                    nextHandler.postDelayed(autoNextRunnable, 0);
                    return;
                } else {
                    synchronized (this) {
                        module.playlist.sources.remove(i);
                    }
                    source.getMediaFile().delete();
                }
            }
        }

        // Only the first image or video snapshot is used, because the loop breaks after it; images
        // are fetched from the iurl and videos from the curl, and the new source inherits the
        // parent's conditions and interval.
        List<Source> newSources = new ArrayList<>();
        for (Snapshot snapshot : response.getCreative().getSnapshots()) {
            if (!snapshot.getMime().startsWith("image") && !snapshot.getMime().startsWith("video"))
                continue;

            Uri uri = null;
            if (snapshot.getMime().startsWith("image"))
                uri = Uri.parse(snapshot.getIurl());
            else
                uri = Uri.parse(snapshot.getCurl());

            PlaceExchangeSource placeExchangeSource = null;
            if (tempPlaceExchangeSource.value != null)
                placeExchangeSource = new GsonBuilder().create().fromJson(tempPlaceExchangeSource.value, PlaceExchangeSource.class);

            Source newSource = new Source();
            newSource.id = response.getCreative().getId();
            newSource.parentId = tempPlaceExchangeSource.getId();
            newSource.conditions = tempPlaceExchangeSource.conditions;
            newSource.type = "video".equals(response.getCreative().getType()) ? "Video" : "Image";
            newSource.name = response.getCreative().getName();
            newSource.interval = tempPlaceExchangeSource.interval;
            newSource.meta.put("PlaceExchangeContext", response.getContext());
            if (placeExchangeSource != null) {
                newSource.meta.put("AdUnitId", placeExchangeSource.getAdUnitId());
                newSource.meta.put("AllowVideo", placeExchangeSource.getAllowVideo());
            }

            try {
                File f = new File();
                // The file id comes from the absolute value of the MD5 of the creative id, so a
                // creative that is returned again maps to the same file id.
                f.id = Math.abs(Utils.md5(response.getCreative().getId()).intValue());
                f.isDownloaded = false;
                f.name = response.getCreative().getName();
                f.fileName = uri.getLastPathSegment();
                newSource.file = f;
                newSource.value = f.id + "!" + f.fileName;
                newSources.add(newSource);

                new DownloadFileTask2.Builder(getContext())
                        .file(newSource.file).onCompleted(this)
                        .url(uri).build().execute();
            } catch (Exception e) {
                Log.w(TAG, e);
            }
            break;
        }

        // The new ad source goes ahead of the requesting source, and the advance is posted
        // immediately.
        synchronized (this) {
            for (int i = module.playlist.sources.size() - 1; i >= 0; i--) {
                Source s = module.playlist.sources.get(i);
                if ("PlaceExchange".equals(s.type) && response.getSourceId().equals(s.id)) {
                    module.playlist.sources.addAll(i, newSources);
                }
            }
        }

        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(autoNextRunnable, 0);
    }

    /**
     * Uses the first MP4 entry of the lookup result and builds the same kind of downloadable
     * "Video" source as addYouTubeVideo, inserted ahead of the original source; a null result or
     * no MP4 entry leaves the playlist unchanged.
     */
    @Override
    public void onQueryVideoInfosCompleted(List<VideoInfo> result, Source source) {
        if (result == null)
            return;

        VideoInfo tempVideoInfo = null;
        for (VideoInfo videoInfo : result) {
            if (videoInfo.videoType == VideoType.Mp4) {
                tempVideoInfo = videoInfo;
                break;
            }
        }

        if (tempVideoInfo == null)
            return;

        Source tempSource = new Source();
        tempSource.id = source.id;
        tempSource.conditions = source.conditions;
        tempSource.type = "Video";
        tempSource.name = tempVideoInfo.title;
        tempSource.interval = 0;


        try {
            File f = new File();
            f.id = 0;
            f.isDownloaded = false;
            f.name = tempVideoInfo.title;
            f.fileName = "YouTube!" + tempVideoInfo.id + ".mp4";
            tempSource.file = f;
            tempSource.value = "0!" + f.fileName;

            new DownloadFileTask2.Builder(getContext())
                    .file(tempSource.file)
                    .onCompleted(this)
                    .url(tempVideoInfo.downloadUrl).build().execute();
        } catch (Exception e) {
            Log.w(TAG, e);
        }

        synchronized (this) {
            module.playlist.sources.add(module.playlist.sources.indexOf(source), tempSource);
        }
        nextHandler.removeCallbacks(nextRunnable);
        nextHandler.removeCallbacks(autoNextRunnable);
        nextHandler.postDelayed(autoNextRunnable, 1000);
    }
}
