/*
 * Shows a gadget web page inside an XWalk view, built from a module's options. initialize turns
 * the options into a gadget server URL. The page is loaded only once start() has set started and
 * onXWalkInitCompleted() has set initialized, and whichever of the two comes second does the load.
 * Player commands are forwarded into the page as JavaScript, and messages on the main-thread
 * handler are fanned out to every registered callback listener. A failed load shows a local error
 * page and retries the URL after 30 seconds.
 */
package com.soldavan.player;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;

import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCallbackListener;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xwalk.core.XWalkInitializer;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class XWalkGadgetView extends XWalkView implements RevelControl, OnCommandListener, XWalkInitializer.XWalkInitListener {
    private static final String TAG = XWalkGadgetView.class.getSimpleName();

    private Handler handler;
    /**
     * Copy-on-write, so listeners can be added or removed from any thread while the handler
     * iterates, without a ConcurrentModificationException.
     */
    protected List<OnCallbackListener> callbackListeners = new CopyOnWriteArrayList<>();
    private Module module;
    private String url;
    private boolean initialized = false;
    private boolean started = false;

    public XWalkGadgetView(Context context, Module module) {
        super(context);
        this.module = module;

        // Bound to the main looper, so listeners always run on the UI thread. msg.obj must be a
        // String[]. If one listener throws, delivery of that message to the listeners after it
        // ends, and the error is only logged.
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

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        setResourceClient(new XWalkResourceClient(this) {
            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                super.onReceivedLoadError(view, errorCode, description, failingUrl);
                Log.w(TAG, "Failed to load, code:" + errorCode + ", desc:" + description + ", url:" + failingUrl);
                // The error page replaces the failed content at once. The delayed task retries the
                // stored URL after 30000 ms, but only if the view is still initialized and
                // started, so a stopped view stays on the error page.
                view.loadUrl("file:///android_asset/error.html");
                postDelayed(() -> {
                    if (initialized && started)
                        loadUrl(url);
                }, 30000);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Fallback for when the init callback never reached this view: once the shared
        // MainActivity flag says XWalk is ready, the first measure runs the setup. The initialized
        // guard in onXWalkInitCompleted keeps this to one run.
        if (!initialized && MainActivity.XWalkInitialized) onXWalkInitCompleted();
    }

    public void addOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.add(listener);
    }

    public void removeOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.remove(listener);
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

    @Override
    public void initialize(Module module) {
        List<String> params = new ArrayList<>();
        // Stays empty if there is no Source option, giving an empty url parameter.
        String source = "";

        Iterator<? extends Option> options = module.getOptions();
        while (options.hasNext()) {
            Option option = options.next();
            if ("Source".equals(option.getName())) {
                source = Uri.encode(option.getValue());
            }
            else {
                // Every option other than Source becomes a user preference with an up_ prefix; for
                // example Color with value dark red gives up_Color=dark%20red.
                params.add("up_" + Uri.encode(option.getName()) + "=" + Uri.encode(option.getValue()));
            }
        }

        // Width, height and registration key are passed as the up_rdW, up_rdH and up_rdKey
        // preferences, along with the device language. start() and init completion read this
        // field, so initialize must run before either of them loads.
        url = "https://shindig.example/gadgets/ifr?url=" + source +
                "&up_rdW=" + module.getWidth() +
                "&up_rdH=" + module.getHeight() +
                "&up_rdKey=" + MainActivity.RegistrationKey +
                "&lang=" + Locale.getDefault().getLanguage() +
                "&" + TextUtils.join("&", params);
    }

    @Override
    public void start() {
        if (started)
            return;
        started = true;
        // Before XWalk is ready only the flag is set, and onXWalkInitCompleted does the load
        // later.
        if (initialized) {
            loadUrl(url);
        }
    }

    @Override
    public void stop() {
        // Only clears the flag, which keeps a pending error retry from reloading; the current page
        // keeps running.
        started = false;
    }

    @Override
    public void dispose() {
    }

    @Override
    public int getZIndex() {
        return module.getSequence();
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

    @Override
    public boolean isStarted() {
        return true;
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.getType());
    }

    @Override
    public void onCommand(String command, String argument) {
        // Backslashes are escaped first so the backslashes added for quotes and line breaks are
        // not doubled; for example a'b becomes a\'b inside the single-quoted literal. Null becomes
        // an empty string, and the script does nothing when the page defines no such controller
        // object.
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

        // Allow media to play without a user gesture
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
            getSettings().setMediaPlaybackRequiresUserGesture(false);

        getSettings().setJavaScriptEnabled(true);
        // Caching is off, so every load, retries included, fetches the gadget fresh.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setDomStorageEnabled(true);
        getSettings().setUseWideViewPort(false);
        getSettings().setLoadWithOverviewMode(true);
        // The page reaches this object as Client. It is given the handler whose messages fan out
        // to callbackListeners.
        addJavascriptInterface(new JavascriptInterfaceObject(handler), "Client");
        setInitialScale(100);

        // If start() has already run, this is the second of the two conditions, so the load
        // happens here.
        if (started) {
            loadUrl(url);
        }
    }
}
