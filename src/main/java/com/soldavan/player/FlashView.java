package com.soldavan.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.io.File;
import java.util.Iterator;

public class FlashView extends android.webkit.WebView implements RevelControl, OnCommandListener {

    private static final String TAG = FlashView.class.getSimpleName();
    protected String flashVars;
    protected File swf;
    protected boolean autoStart = true;
    protected com.soldavan.player.api.Module module;

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    public FlashView(Context context, com.soldavan.player.api.Module module) {
        super(context);
        this.module = module;
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        getSettings().setPluginState(WebSettings.PluginState.ON);
        // Below API 16 the view draws in software instead of with hardware acceleration.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(android.webkit.WebView webView, String url) {
                // Is the page loaded from local storage
                if (url.startsWith("file://")) {
                    initJS();
                }
            }
        });
        setWebChromeClient(new WebChromeClient() {
        });
    }

    protected void initJS() {
        if (swf == null) {
            Log.i(TAG, "FlashView has null swf in " + "initJS");
            return;
        }
        StringBuilder js = new StringBuilder();
        // Backslashes are doubled before quotes are escaped, so the escape characters added for
        // quotes are not doubled again; a path a\b"c becomes a\\b\"c inside the double-quoted JS
        // argument.
        js.append("javascript:initialize(\"file://").append(swf.getPath().replace("\\", "\\\\").replace("\"", "\\\""))
                .append("\", \"").append(flashVars).append("\", \"").append("").append("\");");
        loadUrl(js.toString());
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        // parse options
        StringBuilder sb = new StringBuilder();
        Iterator<? extends Option> it = module.getOptions();
        while (it.hasNext()) {
            Option o = it.next();
            if ("File".equals(o.getName())) {
                // The File option is not added to the variables; it names a file under the Media
                // folder of MainActivity.RevelRoot, and a later File option overrides an earlier
                // one.
                swf = new File(MainActivity.RevelRoot, File.separator + "Media" + File.separator + o.getValue());
                continue;
            }
            // Names go in as given while values are URI-encoded, and each pair ends with '&' so
            // the device key can follow. Options Color=red, File=x.swf and Speed=2 give
            // Color=red&Speed=2&DeviceKey=<encoded key>.
            sb.append(o.getName()).append('=').append(Uri.encode(o.getValue())).append('&');
        }
        sb.append("DeviceKey=").append(Uri.encode(MainActivity.RegistrationKey));
        flashVars = sb.toString();
    }

    /**
     * Posting puts the javascript: URL on the view's message queue, so callers off the UI thread
     * can use it.
     */
    protected void executeJavascript(String script) {
        final String jscript = script;
        post(new Runnable() {
            @Override
            public void run() {
                loadUrl("javascript:" + jscript);
            }
        });
    }

    @Override
    public void start() {
        loadUrl("file:///android_asset/container.html");
    }

    @Override
    public void stop() {

    }

    /**
     * destroy frees the WebView, so it must not be used after dispose.
     */
    @Override
    public void dispose() {
        destroy();
    }

    @Override
    public ModuleType getType() {
        return ModuleType.fromString(module.getType());
    }

    @Override
    public int getZIndex() {
        return module.getSequence();
    }

    @Override
    public boolean isAutoStart() {
        return autoStart;
    }

    @Override
    public void setAutoStart(boolean autostart) {
        this.autoStart = autostart;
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

    @Override
    public void onCommand(String command, String message) {
        // Backslashes are escaped first, then single quotes and line breaks, so each value fits in
        // a single-quoted JS string on one line. A null value becomes an empty string, and a
        // message it's becomes it\'s. The typeof guard makes the call do nothing when the page has
        // not defined SoldaVan.
        command = command == null ? "" : command.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        message = message == null ? "" : message.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
        executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onCommand('" + command + "','" + message + "'); }");
    }
}
