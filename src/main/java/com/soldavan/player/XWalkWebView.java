/*
 * Shows a web page or inline HTML in an XWalk view for a player module, with optional periodic
 * reloads. initialize reads the Uri, Refresh and Html options. The content is loaded once both
 * start() and onXWalkInitCompleted() have run, with Html preferred over the URL. One
 * self-rescheduling runnable on the main-thread handler does both the periodic reload and the
 * 30-second retry after a load error, and stop() cancels it. Page navigations are offered to
 * navigate listeners, page messages go to callback listeners, and player commands are passed into
 * the page as JavaScript.
 */
package com.soldavan.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCallbackListener;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.OnNavigateListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Module;
import com.soldavan.player.json.Option;
import com.soldavan.player.json.Playlist;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xwalk.core.XWalkInitializer;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class XWalkWebView extends XWalkView implements RevelControl, OnCommandListener, XWalkInitializer.XWalkInitListener {
    private static final String TAG = XWalkWebView.class.getSimpleName();
    /**
     * Set as the agent string once XWalk is ready, so sites that check it serve their desktop
     * pages.
     */
    private static final String DESKTOP_USERAGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.246";

    private Handler handler;
    private Runnable runnable;
    protected List<OnCallbackListener> callbackListeners = new CopyOnWriteArrayList<>();
    private final List<OnNavigateListener> navigateListeners = new CopyOnWriteArrayList<>();
    private Module module;
    private String url;
    private String html;
    /**
     * In milliseconds; 0 means no periodic reload.
     */
    private int refreshInterval;
    private boolean initialized = false;
    private boolean started = false;

    public XWalkWebView(Context context, Module module) {
        super(context);
        this.module = module;

        // Main-looper handler that delivers page messages to callbackListeners on the UI thread
        // and also runs the refresh runnable. msg.obj must be a String[], and a throwing listener
        // ends that delivery.
        handler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                try {
                    for (final OnCallbackListener listener : callbackListeners) {
                        listener.onCallback((String[]) msg.obj);
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "onCallback error: " + ex.getMessage());
                }
            }
        };

        // Reloads, bypassing the cache, once initialized, then posts itself again after
        // refreshInterval. With an interval of 0 it runs once per post, and before init it only
        // reschedules.
        runnable = () -> {
            if (initialized)
                reload(RELOAD_IGNORE_CACHE);
            if (refreshInterval > 0)
                handler.postDelayed(runnable, refreshInterval);
        };

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setResourceClient(new XWalkResourceClient(this) {
            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
                Log.w(TAG, "Failed to load, code:" + errorCode + ", desc:" + description + ", url:" + failingUrl);
                // Removing first keeps at most one pending run, so a burst of errors still gives a
                // single retry 30000 ms later. After that, the runnable keeps to the normal
                // refresh interval if one is set.
                handler.removeCallbacks(runnable);
                handler.postDelayed(runnable, 30000);
            }
        });

        setUIClient(new XWalkUIClient(this) {
            @Override
            public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, XWalkUIClient.ConsoleMessageType level) {
                return super.onConsoleMessage(view, message, lineNumber, sourceId, level);
            }

            @Override
            public void onPageLoadStarted(XWalkView view, String url) {
                try {
                    // Ask each listener in turn until one accepts the navigation
                    boolean allowed = false;
                    for (final OnNavigateListener listener : navigateListeners) {
                        // Listeners are asked in order until one returns true. After that, allowed
                        // stays true and the short-circuit means later listeners are not asked. A
                        // listener that throws ends the loop, and the error is only logged.
                        if (!allowed && !listener.onNavigate(url))
                            continue;
                        allowed = true;
                    }
                } catch (Exception ex) {
                    Log.d(TAG, "onNavigate error:" + ex.getMessage());
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fallback for when the init callback never reached this view: once the shared
        // MainActivity flag says XWalk is ready, the first measure runs the setup, and the
        // initialized guard keeps it to one run.
        if (!initialized && MainActivity.XWalkInitialized) onXWalkInitCompleted();
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // Options come from the module given to the constructor, not from the argument. A later
        // option with the same name overwrites an earlier one.
        if (this.module.options != null)
            for (Option option : this.module.options) {
                if ("Uri".equals(option.name) && !TextUtils.isEmpty(option.value)) {
                    if (!option.value.startsWith("http://") && !option.value.startsWith("https://"))
                        url = "http://" + option.value;
                    else url = option.value;
                }
                else if ("Refresh".equals(option.name)) {
                    try {
                        // Converts seconds to milliseconds; for example 30 gives 30000. A
                        // non-number is logged and leaves the previous interval, which is 0 by
                        // default.
                        refreshInterval = Integer.parseInt(option.value) * 1000;
                    } catch (NumberFormatException ex) {
                        Log.w(TAG, "Invalid Refresh value: " + option.value);
                    }
                }
                else if ("Html".equals(option.name)) {
                    html = option.value;
                }
            }
    }

    public void executeJavascript(String script) {
        if (script == null)
            return;
        // Posted so that evaluateJavascript runs on the view's thread whichever thread calls it; a
        // null script is dropped silently.
        post(() -> evaluateJavascript(script, null));
    }

    public void executeJavascript(String script, ValueCallback<String> callback) {
        if (script == null)
            return;
        post(() -> evaluateJavascript(script, callback));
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

    @Override
    public void start() {
        if (started)
            return;
        started = true;

        if (initialized) {
            // Inline HTML wins over the URL whenever it is non-empty.
            if (!TextUtils.isEmpty(html)) {
                load(null, html);
            } else {
                loadUrl(url);
            }
        }
        // The refresh loop starts even before XWalk is ready; the runnable skips reloading until
        // initialized is set.
        if (refreshInterval > 0)
            handler.postDelayed(runnable, refreshInterval);
    }

    @Override
    public void stop() {
        started = false;
        // Cancels both the refresh loop and any pending error retry; the loaded page itself stays.
        handler.removeCallbacks(runnable);
    }

    @Override
    public void dispose() {
        // Stops first so that no reload stays queued on the handler for a destroyed view.
        if (started)
            stop();
        onDestroy();
    }

    @Override
    public int getZIndex() {
        return module.sequence;
    }

    @Override
    public boolean isAutoStart() {
        return true;
    }

    @Override
    public void setAutoStart(boolean autoStart) {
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
    public boolean isStarted() {
        return true;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.type);
    }

    @Override
    public void onCommand(String command, String argument) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; for example a'b becomes a\'b in the single-quoted literal. Null becomes an
        // empty string, and nothing runs if the page has no such controller object.
        String js = "if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onCommand('" +
                (command == null  ? "" : command.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r")) + "','" +
                (argument == null ? "" : argument.replace("\\","\\\\").replace("'","\\'").replace("\n","\\n").replace("\r","\\r")) + "'); }";
        executeJavascript(js);
    }

    @Override
    public void onXWalkInitStarted() {
    }

    @Override
    public void onXWalkInitCancelled() {
    }

    @Override
    public void onXWalkInitFailed() {
    }

    @Override
    public void onXWalkInitCompleted() {
        if (initialized)
            return;
        initialized = true;

        Log.d(TAG, "XWalk onXWalkInitCompleted");

        getSettings().setJavaScriptEnabled(true);
        // Set before the content load at the end of this method, so the very first request already
        // carries the desktop agent.
        getSettings().setUserAgentString(DESKTOP_USERAGENT);
        getSettings().setDomStorageEnabled(true);
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        setInitialScale(100);
        // The page reaches this object as Client. It is given the handler whose messages fan out
        // to callbackListeners.
        addJavascriptInterface(new JavascriptInterfaceObject(handler), "Client");

        // If start() has already run, this is the second of the two conditions, so the content
        // loads here, with Html preferred.
        if (started) {
            if (!TextUtils.isEmpty(html)) {
                load(null, html);
            } else {
                loadUrl(url);
            }
        }
    }
}
