/*
 * Embeds a web page, inline HTML or a locally stored web app as a player module, with periodic
 * reload, basic auth, cache modes and a JavaScript bridge. The constructor applies the WebView
 * settings and installs clients for errors, navigation, request interception, auth and
 * permissions. It also exposes "Client" to page scripts and switches cache mode as connectivity
 * changes. `initialize` parses the module options into fields that `start` and the clients then
 * read, so it must run before `start`. Commands reach the page through `onCommand`, and page
 * callbacks come back through the main-looper handler to the registered listeners.
 */
package com.soldavan.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCallbackListener;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.OnNavigateListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.connectivity.ConnectivityMonitor;
import com.soldavan.player.json.Option;
import com.soldavan.player.json.Playlist;
import com.soldavan.player.webview.WebappStoragePathHandler;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class WebView extends android.webkit.WebView implements RevelControl, OnCommandListener {

    private static final String TAG = WebView.class.getSimpleName();

    /**
     * A fixed desktop browser user agent, sent with every request this view makes.
     */
    private static final String DESKTOP_USERAGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.246";
    /**
     * Chosen by the "Custom Cache" option. Requests then go to `WebViewCacheInterceptorInst`
     * instead of WebView's own cache; -2 matches none of the `WebSettings` cache constants.
     */
    private static final int LOAD_CACHE_CUSTOM = -2;

    private com.soldavan.player.json.Module module;
    private WebViewAssetLoader assetLoader;
    private String url;
    private String basicAuthCredentials;
    /**
     * In milliseconds; 0 (the default) disables periodic reload.
     */
    private int refreshInterval;
    /**
     * Stays 0 when no CacheMode option is given.
     */
    private int cacheMode;
    private String html;
    private String webApp;
    private Handler handler;
    private Runnable runnable;

    private final List<OnNavigateListener>
            navigateListeners = new CopyOnWriteArrayList<>();
    protected List<OnCallbackListener>
            callbackListeners = new CopyOnWriteArrayList<>();

    @Inject
    public ConnectivityMonitor connectivityMonitor;

    public WebView(Context context, com.soldavan.player.json.Module module) {

        super(context);

        // Dependency injection
        ((PlayerApplication)context.getApplicationContext())
                .getNetComponent().inject(this);

        this.module = module;
        // Runs listener callbacks on the main thread for messages handed to the JavaScript
        // interface object. `obj` must be a `String[]`. An exception in one listener is logged and
        // skips the rest.
        this.handler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message inputMessage) {
                try {
                    // Notify listeners of Javascript callback
                    for (OnCallbackListener listener : callbackListeners) {
                        listener.onCallback((String[]) inputMessage.obj);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onCallback error: " + e.getMessage());
                }
            }
        };
        // Reloads, then re-posts itself with the same interval until `stop` removes it.
        this.runnable = () -> {
            reload();
            handler.postDelayed(runnable, refreshInterval);
        };

        // Below API 16, rendering is forced into software layers.
        if (Build.VERSION.SDK_INT < 16) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        if (Build.VERSION.SDK_INT > 16) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        if (Build.VERSION.SDK_INT > 20) {
            // Lets an HTTPS page load HTTP subresources instead of blocking them.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        // JavaScript must be on for the "Client" interface and for `executeJavascript` to work.
        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setUserAgentString(DESKTOP_USERAGENT);
        getSettings().setUseWideViewPort(false);
        // With the wide viewport off, overview mode fits the page to the view width, starting from
        // the 100% initial scale set below.
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setAllowFileAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT < 19) {
            getSettings().setDatabasePath(getContext().getFilesDir().getAbsolutePath());
        }
        if (Build.VERSION.SDK_INT < 18) {
            getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        }

        if (Build.VERSION.SDK_INT >= 17) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        // Enable HTML5 local storage
        getSettings().setDomStorageEnabled(true);

        // Enable cache
        getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);
        setInitialScale(100);

        // Trap failures
        setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);

                Log.w(TAG, "Failed to load, code:" + errorCode + ", desc:" + description +
                        ", url:" + failingUrl);
                // Shows the bundled error page in place of the failed page.
                view.loadUrl("file:///android_asset/error.html");

                // Retry load after delay
                WebView.this.postDelayed(() -> {
                    initialize(module);
                    loadUrl(failingUrl);
                }, 30 * 1000);
            }

            @Override
            public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {

                // Returns true if the default or any listener claims the URL. Each listener is
                // called before the `||`, so all of them run.
                boolean value = super.shouldOverrideUrlLoading(view, url);

                try {
                    for (OnNavigateListener listener : navigateListeners) {
                        value = listener.onNavigate(url) || value;
                    }
                } catch (Exception e) {
                    // An exception from one listener skips the remaining listeners but keeps the
                    // result gathered so far.
                    Log.d(TAG, "onNavigate error:" + e.getMessage());
                }

                return value;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
                // Precedence is web-app asset loader first, then the custom cache interceptor,
                // then WebView's default. While a web app is set, the cache mode has no effect
                // here.
                return assetLoader != null ? assetLoader.shouldInterceptRequest(request.getUrl()) :
                        cacheMode == LOAD_CACHE_CUSTOM ? WebViewCacheInterceptorInst.getInstance().interceptRequest(request) :
                        super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                // Same precedence for the older string-based overload.
                return assetLoader != null ? assetLoader.shouldInterceptRequest(Uri.parse(url)) :
                        cacheMode == LOAD_CACHE_CUSTOM ? WebViewCacheInterceptorInst.getInstance().interceptRequest(url) :
                        super.shouldInterceptRequest(view, url);
            }

            // Basic auth handling
            @Override
            public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {

                if (basicAuthCredentials != null) {
                    // Credentials take the form user;password, so "admin;pw" proceeds. "a;b;c"
                    // cancels, and so does "admin;", because `split` drops the trailing empty
                    // part.
                    String[] chunks = basicAuthCredentials.split(";");
                    if (chunks.length == 2) {
                        handler.proceed(chunks[0], chunks[1]);
                    } else {
                        handler.cancel();
                    }
                } else {
                    // Without configured credentials, the default handling applies.
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }
        });

        setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only protected media (DRM) is granted; a page gets no camera or microphone.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (Arrays.asList(request.getResources()).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                        request.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
                    else
                        request.deny();
                }
                else super.onPermissionRequest(request);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Create Javascript interface
        addJavascriptInterface(new JavascriptInterfaceObject(handler), "Client");

        // Connectivity handling
        connectivityMonitor.startListening(isConnected -> {
            // When offline and not using the custom cache, loads are forced to cache-only;
            // otherwise the configured mode is restored. Both changes are posted so they run on
            // the view's thread.
            if (!isConnected && cacheMode != LOAD_CACHE_CUSTOM) {
                // In case of no Internet connection, fallback to Cache Only mode, there are some
                // edge cases where WebView will load from Internet even if the caches are there
                post(() -> getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY));

            } else {
                post(() -> getSettings().setCacheMode(cacheMode));
            }
        });
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {

        if (this.module.options != null) {
            for (Option option : this.module.options) {
                if ("Uri".equals(option.name) && !TextUtils.isEmpty(option.value)) {
                    if (!option.value.startsWith("http://") &&
                            !option.value.startsWith("https://")) {
                        url = "http://" + option.value;
                    } else {
                        url = option.value;
                    }
                } else if ("WebApp".equals(option.name)) {
                    webApp = option.value;
                    // The web app's files are read from Media/webapp/<module id> under
                    // `MainActivity.RevelRoot`. They are served at the root path of the asset
                    // loader's domain.
                    File appCachePath = new File(
                            MainActivity.RevelRoot,
                            File.separator + "Media" + File.separator + "webapp" + File.separator + this.module.getId());
                    assetLoader = new WebViewAssetLoader.Builder()
                            .addPathHandler("/", new WebappStoragePathHandler(getContext(), appCachePath))
                            .build();
                } else if ("Refresh".equals(option.name)) {
                    try {
                        // Seconds become milliseconds, so "30" gives 30000. A non-numeric value is
                        // logged and leaves the previous interval.
                        refreshInterval = Integer.parseInt(option.value) * 1000;
                    } catch (NumberFormatException ex) {
                        Log.w(TAG, "Invalid Refresh value: " + option.value);
                    }
                } else if ("Html".equals(option.name)) {
                    html = option.value;
                } else if ("BasicAuthCredentials".equals(option.name)) {
                    basicAuthCredentials = option.value;
                } else if ("CacheMode".equals(option.name)) {
                    // Labels not listed here fall back to `LOAD_DEFAULT`.
                    switch (option.value) {
                        case "No Cache":
                            cacheMode = WebSettings.LOAD_NO_CACHE;
                            break;
                        case "Cache First":
                            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK;
                            break;
                        case "Cache Only":
                            cacheMode = WebSettings.LOAD_CACHE_ONLY;
                            break;
                        case "Custom Cache":
                            cacheMode = LOAD_CACHE_CUSTOM;
                            break;
                        default:
                            cacheMode = WebSettings.LOAD_DEFAULT;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Posts to the view so it can be called from any thread. Null is ignored. Below API 19 it
     * falls back to a javascript: URL, which returns no result.
     */
    public void executeJavascript(String javascript) {

        if (javascript != null) {
            if (Build.VERSION.SDK_INT >= 19) {
                post(() -> evaluateJavascript(javascript, null));
            } else {
                post(() -> loadUrl("javascript:" + javascript));
            }
        }
    }

    /**
     * Below API 19, `resultCallback` is never called.
     */
    public void executeJavascript(String javascript, ValueCallback<String> resultCallback) {

        if (javascript != null) {
            if (Build.VERSION.SDK_INT >= 19) {
                post(() -> evaluateJavascript(javascript, resultCallback));
            } else {
                post(() -> loadUrl("javascript:" + javascript));
            }
        }
    }

    public void print() {
        // Does nothing below Lollipop. Otherwise it hands the page to the system print service as
        // "<app name> Document" with default attributes.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            PrintManager printManager = (PrintManager) getContext()
                    .getSystemService(Context.PRINT_SERVICE);
            String jobName = getContext().getString(R.string.app_name) + " Document";
            PrintDocumentAdapter printAdapter = createPrintDocumentAdapter(jobName);
            printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        }
    }

    public void addOnNavigateListener(OnNavigateListener listener) {
        navigateListeners.add(listener);
    }

    public void removeOnNavigateListener(OnNavigateListener listener) {
        navigateListeners.remove(listener);
    }

    public void addOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.add(listener);
    }

    public void removeOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.remove(listener);
    }

    /**
     * Load precedence is web app, then inline HTML, then the URL. A web app loads index.html from
     * the asset loader's default domain.
     */
    public void start() {

        // Load url
        if (webApp != null) {
            loadUrl("https://appassets.androidplatform.net/index.html");
        } else if (!TextUtils.isEmpty(html)) {
            loadData(html, "text/html", "UTF-8");
        } else {
            loadUrl(url);
        }

        // The first reload comes one full interval after the initial load.
        if (refreshInterval > 0) handler.postDelayed(runnable, refreshInterval);
    }

    public void stop() {
        handler.removeCallbacks(runnable);
    }

    public void dispose() {
        // Stops the connectivity listener registered in the constructor.
        connectivityMonitor.stopListening();
    }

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
    public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
        return module.options.iterator();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        // ignored
    }

    /**
     * Notifies the page in two ways: a direct call to `SoldaVan.Controller.onCommand` when that
     * object exists, and an rdCommand DOM event. For example, the name it's is passed as it\'s.
     */
    @Override
    public void onCommand(String name, String value) {

        // Escape backslashes before quotes so values cannot break out of the JS string literal
        executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onCommand('"
                + (name == null ? "" : name.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")) + "','" +
                ( value == null ? "" : value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")) + "'); }");

        // With org.json, putting a null value removes the key, so a null value gives a detail of
        // only {"name":...}. A `JSONException` skips the event.
        JSONObject detail = new JSONObject();
        try {
            detail.put("name", name);
            detail.put("value", value);
            triggerJavascriptEvent("rdCommand", detail.toString());
        } catch (JSONException e) {
            // ignored
        }
    }

    private void triggerJavascriptEvent(String name, String detail) {
        // `detail` is spliced in unquoted as a JavaScript expression, so it must be valid JSON
        // such as `onCommand` builds. `name` goes inside single quotes.
        executeJavascript(String.format("document.dispatchEvent(new CustomEvent('%s', { 'detail': %s, bubbles: true }));", name, detail));
    }
}
