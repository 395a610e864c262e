/*
 * Shows a weather module as two stacked images, a condition icon filling the module and a rendered
 * temperature text over its right three quarters. The constructor builds both image views and the
 * polling runnable, and initialize reads colour, location, shadow and unit options from the
 * constructor's module. After start, the handler runs a query for the current location, and
 * onQueryConditionsCompleted turns the result into two image downloads. The runnable then reposts
 * itself every ten minutes until stop or dispose removes it.
 */
package com.soldavan.player.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soldavan.player.Constants;
import com.soldavan.player.DownloadImageTask2;
import com.soldavan.player.MainActivity;
import com.soldavan.player.aeris.QueryObservationsTask;
import com.soldavan.player.aeris.Response;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Option;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A RevelControl that displays the current weather condition as a background
 * image and the temperature as a rendered text image.
 */
public class WeatherView extends RelativeLayout implements RevelControl, QueryObservationsTask.OnCompleted {

	private static final String TAG = WeatherView.class.getSimpleName();
	/**
	 * The degree sign appended to the rounded temperature in either unit.
	 */
	private static final char DEGREE = (char) 0x00B0;
	/**
	 * The weather icons' own address.
	 */
	private static final String WEATHER_ICON_URL = "http://l.yimg.com";
	/**
	 * Maps an observation's icon file name to the code placed in the icon path; icons with no
	 * entry clear the background instead of loading one.
	 */
	private static final Map<String, String> CONDITION_MAP = new HashMap<String, String>() {
		{
			put("am_pcloudyr.png", "40d");
			put("am_showers.png", "40d");
			put("am_snowshowers.png", "46d");
			put("am_tstorm.png", "4d");
			put("blizzard.png", "46d");
			put("wintrymixn.png", "7n");
		}
	};

	/**
	 * Sized to the whole module and receives the condition icon.
	 */
	private final ImageView bg;
	/**
	 * Sized to three quarters of the module width, right-aligned, and receives the temperature
	 * image drawn over bg.
	 */
	private final ImageView fg;
	/**
	 * Created without a Looper argument, so it posts to the looper of the thread that built the
	 * view, and the queries start from that thread.
	 */
	private final Handler handler;
	private final com.soldavan.player.json.Module module;

	private boolean metric = false;
	private String location;
	private String foreColor = "FFFFFF";
	private String shadow = "";
	/**
	 * Reposts itself after each run, so one start gives a query every ten minutes until its
	 * callbacks are removed.
	 */
	private Runnable runnable;

	public WeatherView(Context context, com.soldavan.player.json.Module module) {
		super(context);
		if (module == null)
			throw new NullPointerException("Module cannot be null for WeatherView constructor");
		this.module = module;
		this.handler = new Handler();
		// Reads location when it runs rather than when it is built, so values set by initialize
		// are used; location stays null if no Location option was given.
		this.runnable = () -> {
			Log.d(TAG, "Executing scheduled weather observation query for location: " + location);
			new QueryObservationsTask.Builder(getContext())
					.onCompleted(WeatherView.this)
					.location(location)
					.build()
					.execute();
			// Reschedule the next update
			handler.postDelayed(runnable, 10 * 60 * 1000); // 10 minutes
		};
		this.bg = new ImageView(context);
		this.bg.setScaleType(ImageView.ScaleType.FIT_XY);
		this.fg = new ImageView(context);
		this.fg.setScaleType(ImageView.ScaleType.FIT_XY);

		this.addView(this.bg, new RelativeLayout.LayoutParams(module.width, module.height));
		// For a 400 by 100 module, fg is 300 by 100 and starts 100 pixels from the left edge.
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams((int) (module.width * 0.75), module.height);
		rp.addRule(ALIGN_PARENT_RIGHT);
		this.addView(this.fg, rp);
	}

	@Override
	public void initialize(com.soldavan.player.api.Module module) {
		// The options are read from the module passed in the constructor.
		if (!(module instanceof com.soldavan.player.json.Module)) {
			Log.w(TAG, "Invalid module type passed to WeatherView.initialize(). Expected com.soldavan.player.json.Module.");
			return;
		}

		Log.d(TAG, "Initializing WeatherView with module: " + (this.module != null ? this.module.name : "null"));

		if (this.module.options == null) {
			Log.w(TAG, "Module options are null for module: " + this.module.name);
			// Returning here keeps the defaults: Fahrenheit, white text, no shadow and a null
			// location.
			return; // Cannot proceed without options
		}

		for (Option option : this.module.options) {
			if (option.name == null || option.value == null) continue;
			switch (option.name) {
			case "ForeColor": // Hex color string like "FFFFFF"
				this.foreColor = option.value;
				Log.d(TAG, "ForeColor set to: " + this.foreColor);
				break;
			case "Location":
				this.location = option.value;
				Log.d(TAG, "Location set to: " + this.location);
				break;
			case "DropShadowEffect":
				this.shadow = option.value;
				Log.d(TAG, "DropShadowEffect set to: " + this.shadow);
				break;
			case "UnitOfMeasure":
				// Any value other than Metric, in any letter case, falls through to Fahrenheit.
				if ("Metric".equalsIgnoreCase(option.value)) {
					this.metric = true;
					Log.d(TAG, "UnitOfMeasure set to Metric (Celsius)");
				} else { // Imperial is the default/fallback
					this.metric = false;
					Log.d(TAG, "UnitOfMeasure set to Imperial (Fahrenheit)");
				}
				break;
			default:
				Log.d(TAG, "Unrecognized option in WeatherView: " + option.name);
				break;
			}
		}
	}

	@Override
	public void start() {
		Log.d(TAG, "start() called. Scheduling initial weather query.");
		// Removing first keeps only one chain of queries, so repeated start calls do not raise the
		// query rate.
		this.handler.removeCallbacks(this.runnable); // Remove any existing scheduled runs
		// The first query runs 30 ms after start; later ones follow the runnable's own ten-minute
		// repost.
		this.handler.postDelayed(this.runnable, 30); // Start the runnable after a 30ms delay (first run)
	}

	@Override
	public void stop() {
		Log.d(TAG, "stop() called. Cancelling scheduled weather queries.");
		this.handler.removeCallbacks(this.runnable);
	}

	@Override
	public void dispose() {
		Log.d(TAG, "dispose() called.");
		// Stopping first removes the pending runnable, so no further queries are scheduled after
		// the images are cleared.
		this.stop();
		if (bg != null) {
			bg.setImageDrawable(null); // Help GC
		}
		if (fg != null) {
			fg.setImageDrawable(null); // Help GC
		}
	}

	@Override
	public int getZIndex() {
		return this.module != null ? this.module.sequence : 0;
	}

	@Override
	public String getName() {
		return (this.module != null && this.module.name != null) ? this.module.name : "WeatherView";
	}

	@Override
	public Playlist getPlaylist() {
		return this.module != null ? this.module.playlist : null;
	}

	@Override
	public Iterator<? extends com.soldavan.player.api.Option> getOptions() {
		if (this.module != null && this.module.options != null) {
			return this.module.options.iterator();
		}
		return Collections.emptyIterator();
	}

	@Override
	public ModuleType getType() {
		if (this.module != null && this.module.type != null) {
			try {
				return ModuleType.fromString(this.module.type);
			} catch (IllegalArgumentException e) {
				Log.w(TAG, "Module type string '" + this.module.type + "' not recognized. Falling back to UNKNOWN.", e);
				return ModuleType.UNKNOWN;
			}
		}
		return ModuleType.UNKNOWN;
	}

	@Override
	public boolean isStarted() {
		// Started means at least one image (background or foreground) is set.
		return (bg.getDrawable() != null || fg.getDrawable() != null);
	}

	@Override
	public boolean isAutoStart() {
		return true;
	}

	@Override
	public void setAutoStart(boolean autoStart) {
		// No-op, behavior is fixed by its internal scheduler.
	}

	@Override
	public void onQueryConditionsCompleted(Response response) {
		// Both images keep whatever they showed from the previous query.
		if (response == null || response.getOb() == null) {
			Log.w(TAG, "Weather query completed but response or observation data is null. Location: " + this.location);
			return;
		}

		Log.d(TAG, "Weather query completed successfully for location: " + this.location +
				". Icon: " + response.getOb().getIcon() +
				", TempF: " + response.getOb().getTempF() +
				", TempC: " + response.getOb().getTempC());

		// Set background (conditions icon)
		if (CONDITION_MAP.containsKey(response.getOb().getIcon())) {
			String bgImageCode = CONDITION_MAP.get(response.getOb().getIcon());
			// An empty code in the map is treated like a missing icon and clears the background.
			if (bgImageCode != null && !bgImageCode.isEmpty()) {
				// The PREF_WEATHER_ICON_URL setting replaces the icon host's own address.
				final String WEATHER_ICON_BASE_PATH = PreferenceManager.getDefaultSharedPreferences(getContext())
						.getString(Constants.PREF_WEATHER_ICON_URL, WEATHER_ICON_URL) + "/a/i/us/nws/weather/gr/";
				final String WEATHER_ICON_EXTENSION = ".png";
				String bgImageUrl = WEATHER_ICON_BASE_PATH + bgImageCode + WEATHER_ICON_EXTENSION;
				Log.d(TAG, "Setting background weather image from URL: " + bgImageUrl);
				new DownloadImageTask2.Builder(getContext())
						.view(bg)
						.url(bgImageUrl)
						.build()
						.execute();
			} else {
				Log.w(TAG, "Condition map entry for icon '" + response.getOb().getIcon() + "' is empty. No background image set.");
				bg.setImageDrawable(null); // Clear previous image
			}
		} else {
			Log.w(TAG, "Weather icon '" + response.getOb().getIcon() + "' not found in CONDITION_MAP. No background image set.");
			bg.setImageDrawable(null); // Clear previous image
		}

		// Set foreground (temperature text as an image)
		if (fg.getWidth() <= 0 || fg.getHeight() <= 0) {
			// Only a warning; the request still goes out using the fallback sizes computed below.
			Log.w(TAG, "Foreground ImageView dimensions are not yet available (width=" + fg.getWidth() + ", height=" + fg.getHeight() + "). Cannot render temperature image. Will retry on next layout pass or update.");
		}

		// Both units are shown with the degree sign. For example, 21.6 gives "22°" and 71.4 gives
		// "71°".
		String tempText = this.metric
				? Math.round(response.getOb().getTempC()) + Character.toString(DEGREE)
				: Math.round(response.getOb().getTempF()) + Character.toString(DEGREE);

		// Use fg's actual width/height for the server request, falling back to the module's dimensions.
		int requestWidth = fg.getWidth() > 0 ? fg.getWidth() : (int) (this.module.width * 0.75); // Fallback if fg.getWidth() not ready
		// The fallbacks match the constructor's layout for fg, so a 400 by 100 module with fg not
		// yet laid out asks for a 300 by 100 image.
		int requestHeight = fg.getHeight() > 0 ? fg.getHeight() : this.module.height; // Fallback

		// The temperature travels URL-encoded in the query string, Arial is fixed, and the empty
		// bg value asks for no background so the icon shows through.
		String textImageUrl = MainActivity.RevelServiceUrl + "/Render/Text?text=" + Uri.encode(tempText)
				+ "&w=" + requestWidth
				+ "&h=" + requestHeight
				+ "&font=" + Uri.encode("Arial") // Default font for weather
				+ "&fg=" + Uri.encode(this.foreColor)
				+ "&bg=" // Transparent background for overlay on bg
				+ "&shdw=" + Uri.encode(this.shadow);

		Log.d(TAG, "Setting foreground temperature image from URL: " + textImageUrl);
		// Each completed query starts a fresh download with fg as its target view.
		new DownloadImageTask2.Builder(getContext())
				.view(fg)
				.url(textImageUrl)
				.build()
				.execute();
	}
}
