/*
 * Plays a Flash movie inside a WebView. initialize reads the module options: the File option
 * becomes a path under the Media folder, and every other option becomes a URL-encoded pair in
 * flashVars, with DeviceKey always added last. start loads the bundled container page; when that
 * page finishes, initJS calls the page's JavaScript initialize function with the movie path and
 * flashVars. onCommand forwards commands to a page-side controller through executeJavascript.
 * initialize must run before start, or start finds no movie, logs an error and returns.
 */
package com.soldavan.player.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldavan.player.MainActivity;
import com.soldavan.player.api.Module;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.Option;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;

public class FlashView extends WebView implements RevelControl, OnCommandListener {

    private static final String TAG = FlashView.class.getSimpleName();

    /**
     * Set only by initialize from the File option, so it is null until then.
     */
    protected File swf;
    /**
     * Name=value pairs joined by '&', each name and value passed through Uri.encode.
     */
    protected String flashVars;

    protected Module module;

    protected boolean autoStart = true;

    @SuppressLint("SetJavaScriptEnabled")
    public FlashView(Context context, Module module) {
        super(context);

        this.module = module;

        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);

        // JavaScript is needed because initJS and onCommand drive the page through javascript:
        // URLs, and file access lets the container open the movie from device storage.
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setAllowFileAccess(true);
        this.getSettings().setPluginState(WebSettings.PluginState.ON);

        this.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the container page triggers initJS. The prefix match still accepts that URL
                // when a query or fragment follows it.
                if (url.startsWith("file:///android_asset/container.html")) {
                    FlashView.this.initJS();
                }
            }
        });

        this.setWebChromeClient(new WebChromeClient() {
            @Override
            public Bitmap getDefaultVideoPoster() {
                // Returns a blank 10x10 bitmap as the default video poster.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
            }
        });
    }

    protected void initJS() {
        if (swf == null) {
            Log.i(TAG, "FlashView has null swf in initJS. Cannot initialize Flash content.");
        } else if (!swf.exists()) {
            Log.w(TAG, "SWF file does not exist at path: " + swf.getPath());
        } else {
            final String command = String.format(
                    "javascript:initialize(\"file://%s\", \"%s\", \"%s\");",
                    swf.getPath().replace("\\", "\\\\").replace("\"", "\\\""),
                    flashVars != null ? flashVars : "",
                    ""
            );
            this.loadUrl(command);
        }
    }

    protected void executeJavascript(final String js) {
        // A null script is logged and dropped instead of producing the URL javascript:null.
        if (js == null) {
            Log.w(TAG, "Attempted to execute null JavaScript.");
            return;
        }
        // Run on the UI thread
        this.post(() -> this.loadUrl("javascript:" + js));
    }

    @Override
    public void initialize(Module module) {
        this.module = module;
        final StringBuilder sb = new StringBuilder();
        boolean first = true;
        Iterator<? extends Option> iter = module.getOptions();
        while (iter.hasNext()) {
            Option mo = iter.next();
            if ("File".equals(mo.getName())) {
                // A value of clip.swf gives RevelRoot/Media/clip.swf. If several File options
                // appear, the last one wins.
                swf = new File(MainActivity.RevelRoot, File.separator + "Media" + File.separator + mo.getValue());
            } else {
                // first records whether a pair has already been written, so '&' goes only between
                // pairs.
                if (!first) {
                    sb.append('&');
                }
                sb.append(Uri.encode(mo.getName()));
                sb.append('=');
                sb.append(Uri.encode(mo.getValue()));
                first = false;
            }
        }
        // DeviceKey always comes last. Options Speed=2 and Color=red give
        // Speed=2&Color=red&DeviceKey=<key>; with no other options it is just DeviceKey=<key>, and
        // a null key leaves the value empty.
        if (!first) {
            sb.append('&');
        }
        sb.append("DeviceKey=");
        sb.append(Uri.encode(MainActivity.RegistrationKey != null ? MainActivity.RegistrationKey : ""));
        this.flashVars = sb.toString();

        // A missing File option is only logged here; start later refuses to load.
        if (this.swf == null) {
            Log.w(TAG, "SWF file path not found in module options for module: " + module.getName());
        }
    }

    @Override
    public void start() {
        // Existence is checked again at start time, so a movie deleted after initialize also
        // blocks loading.
        if (this.swf == null || !this.swf.exists()) {
            Log.e(TAG, "Cannot start FlashView: SWF file is not defined or does not exist. Path: " + (this.swf != null ? this.swf.getPath() : "null"));

            return;
        }
        // Once this page finishes loading, the WebViewClient calls initJS to start the movie.
        this.loadUrl("file:///android_asset/container.html");
    }

    @Override
    public void stop() {
    }

    @Override
    public boolean isStarted() {
        // Reports true whether or not start succeeded.
        return true;
    }

    /**
     * dispose stops the movie and destroys the web view.
     */
    @Override
    public void dispose() {
        this.stop();
        // After destroy this WebView must not be used again, so dispose has to be the last call.
        this.destroy();
    }

    @Override
    public int getZIndex() {
        return (this.module != null) ? this.module.getSequence() : 0;
    }

    @Override
    public String getName() {
        return (this.module != null) ? this.module.getName() : null;
    }

    @Override
    public Playlist getPlaylist() {
        return (this.module != null) ? this.module.getPlaylist() : null;
    }

    @Override
    public Iterator<? extends Option> getOptions() {
        return (this.module != null && this.module.getOptions() != null) ? this.module.getOptions() : Collections.emptyIterator();
    }

    @Override
    public ModuleType getType() {
        return (this.module != null && this.module.getType() != null) ? ModuleType.fromString(this.module.getType()) : null;
    }

    @Override
    public boolean isAutoStart() {
        return this.autoStart;
    }

    @Override
    public void setAutoStart(boolean value) {
        this.autoStart = value;
    }

    @Override
    public void onCommand(String action, String param) {
        // Backslashes are escaped before single quotes; in the other order, the backslash added
        // for each quote would be doubled. For example, it's becomes it\'s inside the quoted
        // argument. The call runs only if the page defines SoldaVan.Controller.onCommand.
        final String js = "if (typeof(SoldaVan) === 'object' && "
                + "typeof(SoldaVan.Controller) === 'object' && "
                + "typeof(SoldaVan.Controller.onCommand) === 'function') "
                + "{ SoldaVan.Controller.onCommand('"
                + (action != null ? action.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") : "")
                + "','"
                + (param != null ? param.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") : "")
                + "'); } else { console.warn('SoldaVan.Controller.onCommand function not found.'); }";

        this.executeJavascript(js);
    }
}
