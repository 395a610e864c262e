/*
 * Shows a web gadget rendered by a shindig server in a WebView and links it with the player in
 * both directions. initialize builds the gadget URL from the module's Source option, its other
 * options as up_ preferences, its size, the registration key and the device language, and may
 * switch request handling to a caching interceptor. Commands reach the page through
 * executeJavascript on the UI thread. The page reaches back through the "Client" JavaScript
 * interface object, which is given the main-looper handler that passes each message's String[] to
 * the registered OnCallbackListeners. A failed load shows the bundled error page and calls
 * initialize again 30 seconds later.
 */
package com.soldavan.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCallbackListener;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class GadgetView extends android.webkit.WebView implements RevelControl, OnCommandListener {

    private static final String TAG = GadgetView.class.getSimpleName();
    /**
     * Copy-on-write list, so listeners added or removed while the handler iterates do not disturb
     * the dispatch in progress.
     */
    protected List<OnCallbackListener> callbackListeners = new CopyOnWriteArrayList<>();


    private final Handler handler;
    private com.soldavan.player.api.Module module;
    private boolean useCache;


    @SuppressWarnings("deprecation")
    public GadgetView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        this.module = module;
        // Bound to the main looper, so listeners always run on the UI thread whichever thread
        // sends the message. msg.obj must be a String[] or the cast throws and is logged. An
        // exception from one listener ends the loop, so later listeners miss that message.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    for (OnCallbackListener l : callbackListeners) {
                        l.onCallback((String[]) msg.obj);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "onCallback error: " + e.getMessage());
                }
            }
        };
        if (Build.VERSION.SDK_INT < 16) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        // From API 17, media can play without a user tap; from API 21, HTTPS pages may also load
        // HTTP content.
        if (Build.VERSION.SDK_INT > 16) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT > 20) {
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setAllowFileAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT < 19) {
            getSettings().setDatabasePath(getContext().getFilesDir().getAbsolutePath());
        }
        if (Build.VERSION.SDK_INT < 18) {
            getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        }
        getSettings().setDomStorageEnabled(true);
        getSettings().setAppCachePath(getContext().getCacheDir().getAbsolutePath());
        getSettings().setAppCacheEnabled(true);
        getSettings().setDatabaseEnabled(true);
        // The cache mode is fixed once, from connectivity at construction. Offline, cached copies
        // are used even when stale and the network only for misses; online, normal HTTP caching
        // rules apply.
        if (!Utils.Connectivity.isConnected(getContext())) {
            getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        // Sets the initial zoom to 100 percent.
        setInitialScale(100);
        setWebViewClient(new WebViewClient() {

            // Any reported load error replaces the page with the bundled error page and schedules
            // initialize with the constructor's module 30 seconds later; each further failure
            // schedules another retry, so an unreachable server is tried every 30 seconds.
            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.w(TAG, "Failed to load, code:" + errorCode + ", desc:" + description + ", url:" + failingUrl);
                view.loadUrl("file:///android_asset/error.html");
                // retry
                postDelayed(() -> initialize(module), 30 * 1000);
            }

            // Serves requests through the shared cache interceptor only when initialize set
            // useCache; otherwise the WebView loads them normally. This overload is used from API
            // 21 and the String one below it before that.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request) {
                if (useCache)
                return WebViewCacheInterceptorInst.getInstance()
                        .interceptRequest(request);
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                if (useCache)
                    return WebViewCacheInterceptorInst.getInstance()
                            .interceptRequest(url);
                return super.shouldInterceptRequest(view, url);
            }
        });
        setWebChromeClient(new WebChromeClient() {
            // Only the protected-media resource is granted, even when the page asked for others as
            // well, and any request without it is denied.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest permissionRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only protected media (DRM) is granted; a page gets no camera or microphone.
                    if (Arrays.asList(permissionRequest.getResources()).contains(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))
                        permissionRequest.grant(new String[] { PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID });
                    else
                        permissionRequest.deny();
                } else {
                    super.onPermissionRequest(permissionRequest);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cmsg) {
                return super.onConsoleMessage(cmsg);
            }
        });
        // The page calls into this object under the name Client, and the object is handed the
        // main-looper handler above.
        addJavascriptInterface(new JavascriptInterfaceObject(handler), "Client");
    }

    public void addOnCallbackListener(OnCallbackListener listener) {
        this.callbackListeners.add(listener);
    }

    public void removeOnCallbackListener(OnCallbackListener listener) {
        this.callbackListeners.remove(listener);
    }

    /**
     * Scripts run after being posted to the UI thread: API 19 and up use evaluateJavascript, older
     * versions a javascript: URL. A null script is ignored.
     */
    public void executeJavascript(final String script) {
        if (script == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            post(() -> evaluateJavascript(script, null));
        }
        else {
            post(() -> loadUrl("javascript:" + script));
        }
    }

    /**
     * Works like the single-argument form, but on API 19 and up the callback receives the script's
     * result as a JSON string; below API 19 the callback is never called.
     */
    public void executeJavascript(final String script, ValueCallback<String> callback) {
        if (script == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            post(() -> evaluateJavascript(script, callback));
        } else {
            post(() -> loadUrl("javascript:" + script));
        }
    }

    /**
     * From API 21, sends the current page to the system print service as "<app name> Document"
     * with default attributes; on older versions it does nothing.
     */
    public void print() {
        if (Build.VERSION.SDK_INT >= 21) {
            PrintManager printManager = (PrintManager) getContext()
                    .getSystemService(Context.PRINT_SERVICE);
            String jobName = getContext().getString(R.string.app_name) +
                    " Document";
            printManager.print(jobName, createPrintDocumentAdapter(jobName),
                    new PrintAttributes.Builder().build());
        }
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {

        List<String> e = new ArrayList<String>();
        Iterator<? extends Option> it = module.getOptions();
        String source = "";
        while (it.hasNext()) {
            Option o = it.next();
            if ("Source".equals(o.getName())) {
                source = Uri.encode(o.getValue());
            } else if ("CacheMode".equals(o.getName())) {
                // Any other CacheMode value turns the interceptor off; the flag is set before the
                // loadUrl below because request interception reads it.
                useCache = "Custom Cache".equals(o.getValue());
            } else{
                e.add("up_" + Uri.encode(o.getName()) + "=" + Uri.encode(o.getValue()));
            }
        }

        loadUrl("https://shindig.example/gadgets/ifr?url=" + source
                + "&up_rdW=" + String.valueOf(module.getWidth())
                + "&up_rdH=" + String.valueOf(module.getHeight())
                + "&up_rdKey=" + MainActivity.RegistrationKey
                + "&lang=" + Locale.getDefault().getLanguage()
                + "&" + TextUtils.join("&", e));
    }


    /**
     * The page is loaded in initialize, so start, stop and dispose have nothing to do here.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.getType());
    }

    @Override
    public int getZIndex() {
        return module.getSequence();
    }

    /**
     * Always true, and setAutoStart below ignores its argument.
     */
    @Override
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public void setAutoStart(boolean autostart) {

    }

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public String getName() {
        return module.getName();
    }

    @Override
    public Playlist getPlaylist() {
        return module.getPlaylist();
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return module.getOptions();
    }

    /**
     * Backslashes are escaped first, then single quotes and line breaks, so each value stays
     * inside a one-line single-quoted JS string; null becomes empty, and nothing runs if the page
     * lacks SoldaVan.
     */
    @Override
    public void onCommand(String command, String message) {
        command = command == null ? "" : command.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        message = message == null ? "" : message.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onCommand('" + command + "','" + message + "'); }");
    }
}
