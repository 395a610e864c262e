/*
 * Shows one playlist module's web content (a remote URL, inline HTML or a locally stored web app)
 * in a WebView and links it to the player. The constructor configures the view and wires the page,
 * navigation, auth, permission and connectivity callbacks, and initialize() then reads the module
 * options into fields that start() uses to pick what to load and whether to schedule periodic
 * reloads. The page hears about start, stop and commands through a SoldaVan.Controller call and a
 * matching DOM event, and talks back through the "Client" interface, whose messages go to the
 * callback listeners.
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
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import com.soldavan.player.JavascriptInterfaceObject;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.R;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.OnCallbackListener;
import com.soldavan.player.api.OnCommandListener;
import com.soldavan.player.api.OnNavigateListener;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.connectivity.ConnectivityMonitor;
import com.soldavan.player.json.Module;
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

/**
 * Per-page Java-to-JavaScript calls are posted to the view's UI thread, so callers on any thread
 * may use executeJavascript, onCommand, start and stop hooks.
 */
public class WebView extends android.webkit.WebView implements RevelControl, OnCommandListener {

	private static final String TAG = WebView.class.getSimpleName();

	private final Module module;

	/**
	 * Copy-on-write lists let dispatch iterate a snapshot, so a listener may add or remove
	 * listeners during a callback without a ConcurrentModificationException.
	 */
	private final List<OnNavigateListener> navigateListeners = new CopyOnWriteArrayList<OnNavigateListener>();

	/**
	 * Not a WebSettings constant; it marks that requests go to the cache interceptor library, and
	 * it is mapped to LOAD_DEFAULT before anything reaches WebSettings.
	 */
	private static final int LOAD_CACHE_CUSTOM = -2;

	private final Handler handler;

	// Initialization fields
	private String url;
	private String html;
	private int refreshInterval;
	private int cacheMode;
	private String webApp;
	private WebViewAssetLoader assetLoader;
	private Runnable runnable;
	private Runnable retryRunnable;
	/**
	 * Each receives the String[] carried by every message the main-looper handler gets.
	 */
	protected List<OnCallbackListener> callbackListeners = new CopyOnWriteArrayList<OnCallbackListener>();
	private String basicAuthCredentials;
	@Inject
	public ConnectivityMonitor connectivityMonitor;

	public WebView(Context context, final Module aModule) {
		super(context);
		((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
		module = aModule;

		// This handler goes to the object exposed to pages as "Client", and each message it gets
		// is expected to carry a String[]; a listener that throws is logged and the rest still
		// run.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				for (OnCallbackListener listener : callbackListeners) {
					try {
						listener.onCallback((String[]) message.obj);
					} catch (Exception ex) {
						Log.d(TAG, "onCallback error: " + ex.getMessage());
					}
				}
			}
		};

		// Reloads and re-posts itself, so one post keeps a reload every refreshInterval
		// milliseconds until handler.removeCallbacks(runnable) runs in start() or stop().
		runnable = () -> {
			reload();
			handler.postDelayed(runnable, refreshInterval);
		};

		getSettings().setMediaPlaybackRequiresUserGesture(false);
		getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setUserAgentString(getResources().getString(R.string.custom_user_agent));
		getSettings().setUseWideViewPort(false);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setAllowFileAccess(true);
		getSettings().setAllowFileAccessFromFileURLs(true);
		getSettings().setMediaPlaybackRequiresUserGesture(false);
		getSettings().setDomStorageEnabled(true);
		getSettings().setDatabaseEnabled(true);
		setInitialScale(100);

		setWebViewClient(new WebViewClientCompat() {
			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				super.onPageFinished(view, url);
				// The guarded call and the SoldaVan.Start event both fire, so pages may use either
				// the controller object or a DOM listener.
				executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onStart(); }");
				triggerJavascriptEvent("SoldaVan.Start", "");
			}

			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				Log.w(TAG, "Failed to load, code:" + errorCode + ", desc:" + description + ", url:" + failingUrl);
				view.loadUrl("file:///android_asset/error.html");
				// Try again in 30 seconds
				removeCallbacks(retryRunnable);
				retryRunnable = () -> {
					initialize(aModule);
					start();
				};
				postDelayed(retryRunnable, 30000L);
			}

			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				// The listener call sits left of || so it always runs; every listener sees the URL
				// even after one has returned true. A listener that throws stops the loop and the
				// result so far is returned.
				boolean handled = super.shouldOverrideUrlLoading(view, url);
				try {
					for (OnNavigateListener listener : navigateListeners) {
						handled = listener.onNavigate(url) || handled;
					}
				} catch (Exception ex) {
					Log.d(TAG, "onNavigate error:" + ex.getMessage());
				}
				return handled;

			}

			@Override
			public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view,
					WebResourceRequest request) {
				// A web app's asset loader takes precedence over the custom cache; it returns null
				// for paths it does not serve, which lets the WebView load them normally.
				if (assetLoader != null) {
					return assetLoader.shouldInterceptRequest(request.getUrl());
				} else if (cacheMode == LOAD_CACHE_CUSTOM) {
					return WebViewCacheInterceptorInst.getInstance().interceptRequest(request);
				} else {
					return super.shouldInterceptRequest(view, request);
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
				if (assetLoader != null) {
					return assetLoader.shouldInterceptRequest(Uri.parse(url));
				} else if (cacheMode == LOAD_CACHE_CUSTOM) {
					return WebViewCacheInterceptorInst.getInstance().interceptRequest(url);
				} else {
					return super.shouldInterceptRequest(view, url);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host,
					String realm) {
				// Credentials are sent only to the host of the configured URL, compared
				// case-insensitively; other hosts get the default handling.
				if (basicAuthCredentials != null && WebView.this.url != null && host != null
						&& host.equalsIgnoreCase(Uri.parse(WebView.this.url).getHost())) {
					// The limit of 2 splits at the first semicolon only, so "admin;p;w" gives user
					// "admin" and password "p;w"; a value with no semicolon cancels the request.
					String[] seg = basicAuthCredentials.split(";", 2);
					if (seg.length == 2) {
						handler.proceed(seg[0], seg[1]);
					} else {
						handler.cancel();
					}
				} else {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}
			}
		});

		setWebChromeClient(new WebChromeClient() {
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
				// Replaces the default poster shown before a video starts with a blank 10x10
				// bitmap.
				return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
			}
		});

		addJavascriptInterface(
				new JavascriptInterfaceObject(handler, aModule.getWidth(), aModule.getHeight()),
				"Client");

		// Offline, the view falls back to cached content only, unless the custom interceptor
		// handles caching; online, the configured mode is restored, with the custom marker sent as
		// LOAD_DEFAULT. Posting runs the settings change on the UI thread.
		connectivityMonitor.startListening((connected) -> {
			if (!connected && cacheMode != LOAD_CACHE_CUSTOM) {
				post(() -> getSettings().setCacheMode(WebSettings.LOAD_CACHE_ONLY));
			} else {
				post(() -> getSettings().setCacheMode(
						cacheMode == LOAD_CACHE_CUSTOM ? WebSettings.LOAD_DEFAULT : cacheMode));
			}
		});
	}

	@Override
	public void initialize(com.soldavan.player.api.Module module) {
		if (this.module.options != null) {
			for (Option option : this.module.options) {
				if ("Uri".equals(option.name) && !TextUtils.isEmpty(option.value)) {
					if (!option.value.startsWith("http://") && !option.value.startsWith("https://")) {
						this.url = "http://" + option.value;
					} else {
						this.url = option.value;
					}
				} else if ("WebApp".equals(option.name)) {
					webApp = option.value;
					// The web app is served from Media/webapp/<module id> under the player root,
					// mapped to the asset loader's root path.
					File root = new File(MainActivity.RevelRoot, File.separator + "Media" + File.separator + "webapp"
							+ File.separator + this.module.getId());
					assetLoader = new WebViewAssetLoader.Builder()

							.addPathHandler("/", new WebappStoragePathHandler(getContext(), root)).build();

				} else if ("Refresh".equals(option.name)) {
					try {
						// Seconds to milliseconds: "30" gives 30000; a non-number is logged and
						// leaves the previous interval.
						refreshInterval = Integer.parseInt(option.value) * 1000;
					} catch (NumberFormatException ex) {
						Log.w(TAG, "Invalid refresh value: " + option.value);
					}
				} else if ("Html".equals(option.name)) {
					html = option.value;
				} else if ("BasicAuthCredentials".equals(option.name)) {
					basicAuthCredentials = option.value;
				} else if ("CacheMode".equals(option.name)) {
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
				} else if ("UserAgent".equals(option.getName())) {
					getSettings().setUserAgentString(option.getValue());
				}
			}
		}

	}

	public void executeJavascript(String script) {
		if (script == null)
			return;
		post(() -> evaluateJavascript(script, null));
	}

	private void loadJavascript(String script) {
		loadUrl("javascript:" + script);
	}

	/**
	 * Same posting as the one-argument form, but the callback receives the script's result as a
	 * JSON-encoded string.
	 */
	public void executeJavascript(String script, ValueCallback<String> callback) {
		if (script == null)
			return;
		post(() -> evaluateJavascript(script, callback));
	}

	private void loadJavascriptWithCallback(String script) {
		loadUrl("javascript:" + script);
	}

	public void print() {

		// The job name is the app name plus " Document", and default print attributes leave the
		// choices to the print dialog.
		PrintManager printManager = (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);

		// Get a print adapter instance
		String jobName = getContext().getString(R.string.app_name) + " Document";
		PrintDocumentAdapter printAdapter = createPrintDocumentAdapter(jobName);

		// Create a print job with name and adapter instance
		printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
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
		// Precedence: web app, then non-empty inline HTML, then the URL. The refresh chain is
		// reset each time so repeated starts never stack reloads.
		if (webApp != null) {
			loadUrl("https://appassets.androidplatform.net/index.html");
		} else if (!TextUtils.isEmpty(html)) {
			loadData(html, "text/html", "UTF-8");
		} else {
			loadUrl(url);
		}
		handler.removeCallbacks(runnable);
		if (refreshInterval > 0) {
			handler.postDelayed(runnable, refreshInterval);
		}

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
	public void setAutoStart(boolean isAutoStart) {
		// Always autostart
	}

	@Override
	public void stop() {
		// Notifies the page before cancelling the refresh and any pending error retry;
		// connectivity listening continues until dispose().
		executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onStop(); }");
		triggerJavascriptEvent("SoldaVan.Stop", "");
		handler.removeCallbacks(runnable);
		removeCallbacks(retryRunnable);
	}

	@Override
	public void dispose() {
		removeCallbacks(retryRunnable);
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
	public void onCommand(String name, String arg) {
		// Backslashes are escaped first so the backslashes added for quotes and line breaks are
		// not doubled; "it's" becomes it\'s inside the single-quoted literal.
		executeJavascript("if (typeof(SoldaVan) === 'object') { SoldaVan.Controller.onCommand('"
				+ (name == null ? "" : name.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")) + "','"
				+ (arg == null ? "" : arg.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")) + "'); }");
		// JSONObject drops a key whose value is null, so a null arg yields {"name":"x"} with no
		// arg field.
		JSONObject json = new JSONObject();
		try {
			json.put("name", name);
			json.put("arg", arg);
			triggerJavascriptEvent("SoldaVan.Command", json.toString());
		} catch (JSONException ex) {
			// Not expected when inserting string values
		}
	}

	private void triggerJavascriptEvent(String name, String data) {
		// The detail is a string, not an object: pages receive JSON text, for example
		// '{"name":"a"}', and must parse it. Only backslash and single quote are escaped, which
		// suffices for JSON text since JSON already escapes line breaks.
		executeJavascript("document.dispatchEvent(new CustomEvent('" + name + "', { detail: '"
				+ (data == null ? "" : data.replace("\\", "\\\\").replace("'", "\\'")) + "' }));");
	}
	private static final String DESKTOP_USERAGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " + "(KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.246";

}
