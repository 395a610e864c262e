/*
 * Hosts a web gadget for one module: initialize turns the module's options into a query URL and
 * loads it, and start, stop and onCommand drive the page by calling functions on a global
 * SoldaVan.Controller object and dispatching CustomEvents on document. The handler given to the
 * JavascriptInterfaceObject registered as Client treats MSG_CALLBACK messages as a String array
 * and passes it to each callback listener on the main thread. The isInitialized flag links loading
 * and control: initialize clears it, onPageFinished sends the start signal and sets it, and start
 * only sends the signal itself once it is set. A load error shows a bundled error page and queues
 * initialize again after 30 seconds, which dispose cancels.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldavan.player.JavascriptInterfaceObject;
import com.soldavan.player.MainActivity;
import com.soldavan.player.R;
import com.soldavan.player.Utils;
import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCallbackListener;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class GadgetView extends WebView implements RevelControl, OnCommandListener {
    private static final String TAG = "GadgetView";
    /**
     * Only message code the main-thread handler acts on; messages with any other what value are
     * ignored.
     */
    private static final int MSG_CALLBACK = 0;

    /**
     * Copy-on-write, so listeners can be added or removed from any thread, or from inside a
     * callback, while the handler is iterating.
     */
    protected List<OnCallbackListener> callbackListeners = new CopyOnWriteArrayList<>();
    private Handler handler;

    private Module module;
    /**
     * Cleared at the start of each initialize and set by onPageFinished; it gates start and is
     * what isStarted reports.
     */
    private boolean isInitialized = false;
    /**
     * Set only by the CacheMode option in initialize and false until then; when true both
     * shouldInterceptRequest overloads route requests through the cache interceptor singleton.
     */
    private boolean useCache;
    /**
     * A single Runnable instance so dispose can cancel the delayed retry with removeCallbacks; it
     * reads this.module when it runs, so it reloads whatever module the last initialize stored.
     */
    private final Runnable retry = () -> initialize(this.module);

    public GadgetView(Context context, final Module module) {
        super(context);

        this.module = module;

        // Bound to the main looper so listener callbacks run on the UI thread whichever thread
        // sends the message. The try wraps the whole loop, so an exception from one listener is
        // logged and the listeners after it are skipped for that message.
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_CALLBACK:
                        try {
                            for (OnCallbackListener listener : callbackListeners) {
                                listener.onCallback((String[]) msg.obj);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Error during onCallback notification: " + e.getMessage(), e);
                        }
                        break;
                }
            }
        };

        // Lets gadget media play without a user tap and lets HTTPS pages load HTTP subresources in
        // compatibility mode.
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // A non-empty UserAgent option in initialize replaces this per module.
        webSettings.setUserAgentString(getResources().getString(R.string.custom_user_agent));
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // Chosen once at construction: offline, cached copies are used even if stale; online,
        // normal HTTP caching applies. Later loads and retries do not re-check connectivity.
        if (!Utils.Connectivity.isConnected(getContext())) {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        // With the wide viewport off, the page is rendered at 100 percent scale.
        setInitialScale(100);

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d(TAG, "Page finished loading: " + url);
                // Sends the start signal that start() holds back while the page loads; both
                // scripts are posted, so they run after this callback returns and after the flag
                // below is set.
                executeJavascript("if (typeof(SoldaVan) === 'object' && SoldaVan.Controller && typeof(SoldaVan.Controller.onStart) === 'function') { SoldaVan.Controller.onStart(); }");
                triggerJavascriptEvent("SoldaVan.Start", "");
                isInitialized = true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                Log.w(TAG, "WebView error: Failed to load URL. Code: " + errorCode + ", Description: " + description + ", Failing URL: " + failingUrl);
                // Replaces the failing page with the bundled error page before the delayed reload
                // is queued.
                view.loadUrl("file:///android_asset/error.html");

                // Retry loading the gadget after 30 seconds
                postDelayed(retry, 30000);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Both overloads are overridden so every request path goes through the same
                // useCache check; the WebViewClient default returns null, letting the WebView load
                // the request itself.
                if (useCache) {
                    return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (useCache) {
                    return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
                }
                return super.shouldInterceptRequest(view, url);
            }
        });

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Uri origin = request.getOrigin();
                // Grants all requested resources only to HTTPS pages from the same host that
                // initialize loads gadgets from; any other origin, or a null origin, is denied.
                if (origin != null && "https".equals(origin.getScheme()) && "gadgets.example".equals(origin.getHost())) {
                    Log.i(TAG, "Granting permission request for origin: " + origin);
                    request.grant(request.getResources());
                } else {
                    Log.w(TAG, "Denying permission request for origin: " + origin);
                    request.deny();
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d(TAG, "Gadget Console: " + consoleMessage.message() + " -- From line " + consoleMessage.lineNumber() + " of " + consoleMessage.sourceId());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public Bitmap getDefaultVideoPoster() {
                // Returns a new transparent 10 by 10 bitmap each time the WebView asks for a
                // poster for a video that has none.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }
        });

        // Visible to page scripts as the global Client; it receives the module size from
        // construction, so a later initialize with a different module does not change these
        // values.
        JavascriptInterfaceObject jsObject = new JavascriptInterfaceObject(
                handler, module.getWidth(), module.getHeight());
        addJavascriptInterface(jsObject, "Client");
    }

    public void addOnCallbackListener(OnCallbackListener listener) {
        // A null listener is ignored; adding the same listener twice makes it notified twice per
        // message.
        if (listener != null) {
            callbackListeners.add(listener);
        }
    }

    public void removeOnCallbackListener(OnCallbackListener listener) {
        // Removes one occurrence of the listener.
        callbackListeners.remove(listener);
    }

    public void executeJavascript(String script) {
        executeJavascript(script, null);
    }

    /**
     * Posting to the view's queue makes evaluateJavascript run on the UI thread whichever thread
     * calls this, in call order; resultCallback, if given, receives the script's result as JSON
     * text. A null script is logged and dropped.
     */
    public void executeJavascript(final String script, final ValueCallback<String> resultCallback) {
        if (script == null) {
            Log.w(TAG, "Attempted to execute null JavaScript script.");
            return;
        }

        this.post(() -> evaluateJavascript(script, resultCallback));
    }

    /**
     * Prints the page currently loaded in this view through the system print service with default
     * attributes, naming the job after the app name plus " Document".
     */
    public void print() {
        PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);

        if (printManager == null) {
            Log.e(TAG, "Failed to get PrintManager service.");
            return;
        }
        String jobName = getContext().getString(R.string.app_name) + " Document";
        PrintDocumentAdapter printAdapter = createPrintDocumentAdapter(jobName);

        PrintJob printJob = printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
        Log.d(TAG, "Print job started: " + printJob.getInfo().getLabel());
    }

    @Override
    public void initialize(final Module module) {
        this.module = module;
        // Clearing the flag makes start() defer to onPageFinished until the new page has loaded.
        this.isInitialized = false;

        // Option values of the form *|COMMAND[key]|* are replaced by the stored command's argument
        Pattern customCmdPattern = Pattern.compile("^\\*\\|COMMAND\\[(.*)]\\|\\*$");

        String url = "";
        List<String> params = new ArrayList<>();

        Iterator<? extends Option> options = module.getOptions();

        while (options.hasNext()) {
            Option option = options.next();
            String optionKey = option.getName();
            String optionValue = option.getValue();

            Matcher matcher = customCmdPattern.matcher(optionValue);
            // The value must match the whole pattern: *|COMMAND[door]|* becomes the argument
            // stored under door in MainActivity.Commands, or an empty string if that key is
            // missing; any other value is used unchanged.
            if (matcher.matches()) {
                String commandKey = matcher.group(1);

                if (MainActivity.Commands.containsKey(commandKey)) {
                    optionValue = MainActivity.Commands.get(commandKey).getArg();
                    Log.d(TAG, "Resolved command '" + commandKey + "' to value: " + optionValue);
                } else {
                    Log.w(TAG, "Command '" + commandKey + "' not found in MainActivity.Commands.");

                    optionValue = "";
                }
            }

            // Source becomes the url parameter, encoded once so its own ? and & stay inside it,
            // and a later Source overwrites an earlier one. CacheMode and UserAgent only configure
            // this view; every other option is sent as up_name=value with both parts encoded, so
            // Speed set to 5 km becomes up_Speed=5%20km.
            if ("Source".equals(optionKey)) {
                url = Uri.encode(optionValue);
            } else if ("CacheMode".equals(optionKey)) {
                // Any value other than exactly "Custom Cache" turns the interceptor off.
                this.useCache = "Custom Cache".equals(optionValue);
            } else if ("UserAgent".equals(optionKey)) {
                // An empty value keeps the user agent already set by the constructor or an earlier
                // initialize.
                if (!TextUtils.isEmpty(optionValue)) {
                    getSettings().setUserAgentString(optionValue);
                }
            } else {
                params.add("up_" + Uri.encode(optionKey) + "=" + Uri.encode(optionValue));
            }
        }

        String langCode = (MainActivity.LanguageCode != null) ? MainActivity.LanguageCode : Locale.getDefault().getLanguage();

        // Arguments fill {0} to {5} in order. Width and height are passed as strings so
        // MessageFormat applies no locale grouping: a width of 1920 stays 1920 rather than 1,920.
        // With no other options the URL ends in a trailing &.
        String fullUrl = MessageFormat.format(
                "https://gadgets.example/gadgets/ifr?url={0}&up_rdW={1}&up_rdH={2}&up_rdKey={3}&lang={4}&{5}",
                url,
                String.valueOf(module.getWidth()),
                String.valueOf(module.getHeight()),
                MainActivity.RegistrationKey,
                langCode,
                TextUtils.join("&", params));

        Log.d(TAG, "Loading GadgetView with URL: " + fullUrl);
        loadUrl(fullUrl);
    }

    @Override
    public void start() {
        Log.d(TAG, "start() called. isInitialized: " + this.isInitialized);
        // Before the first page finishes, the call only logs, because onPageFinished will send the
        // same signal.
        if (this.isInitialized) {
            executeJavascript("if (typeof(SoldaVan) === 'object' && SoldaVan.Controller && typeof(SoldaVan.Controller.onStart) === 'function') { SoldaVan.Controller.onStart(); }");
            triggerJavascriptEvent("SoldaVan.Start", "");
        } else {
            Log.d(TAG, "Gadget not initialized yet, onStart signal deferred to onPageFinished.");
        }
    }

    @Override
    public void stop() {
        Log.d(TAG, "stop() called.");

        // Unlike start, this is sent whether or not the page has finished loading.
        executeJavascript("if (typeof(SoldaVan) === 'object' && SoldaVan.Controller && typeof(SoldaVan.Controller.onStop) === 'function') { SoldaVan.Controller.onStop(); }");
        triggerJavascriptEvent("SoldaVan.Stop", "");
    }

    @Override
    public void dispose() {
        Log.d(TAG, "dispose() called.");
        // Cancels a pending reload from a load error so a disposed view is not reloaded.
        removeCallbacks(retry);
    }

    @Override
    public int getZIndex() {
        // Uses the module's sequence for stacking, or 0 without a module.
        return this.module != null ? this.module.getSequence() : 0;
    }

    @Override
    public String getName() {
        return this.module != null ? this.module.getName() : null;
    }

    @Override
    public Playlist getPlaylist() {
        return this.module != null ? this.module.getPlaylist() : null;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return (this.module != null && this.module.getOptions() != null)
                ? this.module.getOptions()
                : Collections.emptyIterator();
    }

    @Override
    public ModuleType getType() {
        return (this.module != null && this.module.getType() != null)
                ? ModuleType.fromString(this.module.getType())
                : ModuleType.UNKNOWN;
    }

    @Override
    public boolean isAutoStart() {
        // Always true; setAutoStart below only logs, and its value is not stored.
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
        Log.d(TAG, "setAutoStart called with: " + autoStart + ". Note: Current startup is mainly driven by page load.");
    }

    @Override
    public boolean isStarted() {
        // Reflects whether a page has finished loading since the last initialize, not whether
        // start or stop was called last.
        return isInitialized;
    }

    @Override
    public void onCommand(String name, String arg) {
        Log.d(TAG, "onCommand received: name='" + name + "', value='" + arg + "'");

        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled, which keeps each value inside its single-quoted JavaScript literal: it's
        // becomes it\'s. A null name or arg becomes an empty string.
        String sanitizedName = name != null ? name.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") : "";
        String sanitizedArg = arg != null ? arg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") : "";

        executeJavascript(String.format(
                "if (typeof(SoldaVan) === 'object' && SoldaVan.Controller && typeof(SoldaVan.Controller.onCommand) === 'function') { SoldaVan.Controller.onCommand('%s', '%s'); } else { console.warn('SoldaVan.Controller.onCommand function not found for direct call.'); }",
                sanitizedName, sanitizedArg));

        try {
            // The raw name and arg also go out as a SoldaVan.Command event; JSONObject.put with a
            // null value removes the key, so a null name or arg is left out of the JSON.
            JSONObject notificationObject = new JSONObject();
            notificationObject.put("name", name);
            notificationObject.put("arg", arg);
            triggerJavascriptEvent("SoldaVan.Command", notificationObject.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error creating JSON for SoldaVan.Command event: " + e.getMessage(), e);
        }
    }

    /**
     * Dispatches a CustomEvent on document whose detail is the given JSON as a string, not a
     * parsed object. Only backslashes and single quotes in the detail are escaped; the event name
     * is inserted as given, both as the event type and in the error message. An empty detail is
     * sent for Start and Stop.
     */
    private void triggerJavascriptEvent(String eventName, String detailJson) {
        if (eventName == null || eventName.isEmpty()) {
            Log.w(TAG, "Cannot trigger event: eventName is null or empty.");
            return;
        }

        String sanitizedDetail = detailJson == null ? "" : detailJson.replace("\\", "\\\\").replace("'", "\\'");

        String eventJs = String.format(
                "try { var event = new CustomEvent('%s', { detail: '%s' }); document.dispatchEvent(event); } catch (e) { console.error('Error dispatching CustomEvent %s: ' + e); }",
                eventName, sanitizedDetail, eventName);
        executeJavascript(eventJs);
        Log.d(TAG, "Dispatched JavaScript event: " + eventName + " with detail: " + detailJson);

    }
}
