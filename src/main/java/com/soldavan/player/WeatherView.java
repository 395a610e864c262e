/*
 * Shows the current weather for one module as two stacked images: a full-size condition backdrop
 * and a temperature image on the right three quarters. The constructor builds both image views and
 * a repeating query runnable, `initialize` reads the module's options, and `start` sets the
 * runnable going. Each run fetches observations for the configured location and schedules itself
 * again until `stop` removes it. `onQueryConditionsCompleted` turns the reported icon into a
 * backdrop image URL and asks a text-render service for a temperature image. Both images load
 * through `DownloadImageTask2`.
 */
package com.soldavan.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.soldavan.player.aeris.QueryObservationsTask;
import com.soldavan.player.aeris.Response;
import com.soldavan.player.api.ModuleType;
import com.soldavan.player.api.Playlist;
import com.soldavan.player.api.RevelControl;
import com.soldavan.player.json.Option;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WeatherView extends RelativeLayout implements RevelControl, QueryObservationsTask.OnCompleted {

    private static final String TAG = WeatherView.class.getSimpleName();

    /**
     * Appended to the rounded temperature, so a reading of 21.6 is shown as 22 followed by this
     * degree sign.
     */
    private static final char DEGREE = '\u00B0';
    
    /**
     * Keys are icon file names as returned by the observation's `getIcon()`. Values are codes
     * spliced into the backdrop image URL. Many keys share one code, for example cloudy.png and
     * cloudyw.png both give 26d. An icon missing from this map leaves the backdrop unchanged.
     */
    private static final Map<String, String> CONDITION_MAP = new HashMap<String, String>() {{
        put("am_pcloudyr.png", "40d");
        put("am_showers.png", "40d");
        put("am_snowshowers.png", "46d");
        put("am_tstorm.png", "4d");
        put("blizzard.png", "46d");
        put("blizzardn.png", "46n");
        put("blowingsnow.png", "42d");
        put("blowingsnown.png", "42n");
        put("chancetstorm.png", "38d");
        put("chancetstormn.png", "38n");
        put("clear.png", "32d");
        put("clearn.png", "32n");
        put("clearw.png", "32d");
        put("clearwn.png", "32n");
        put("cloudy.png", "26d");
        put("cloudyn.png", "26n");
        put("cloudyw.png", "26d");
        put("cloudywn.png", "26n");
        put("drizzle.png", "9d");
        put("drizzlef.png", "9d");
        put("drizzlen.png", "9n");
        put("dust.png", "19d");
        put("fair.png", "33d");
        put("fairn.png", "33n");
        put("fairw.png", "33d");
        put("fairwn.png", "33n");
        put("fdrizzle.png", "8d");
        put("fdrizzlen.png", "8n");
        put("flurries.png", "13d");
        put("flurriesn.png", "13n");
        put("flurriesw.png", "13d");
        put("flurrieswn.png", "13n");
        put("fog.png", "20d");
        put("fogn.png", "20n");
        put("freezingrain.png", "10d");
        put("freezingrainn.png", "10n");
        put("hazy.png", "21d");
        put("hazyn.png", "21n");
        put("mcloudy.png", "27d");
        put("mcloudyn.png", "27n");
        put("mcloudyr.png", "27d");
        put("mcloudyrn.png", "27n");
        put("mcloudyrw.png", "27d");
        put("mcloudyrwn.png", "27n");
        put("mcloudys.png", "27d");
        put("mcloudysfn.png", "27n");
        put("mcloudysfw.png", "27d");
        put("mcloudysfwn.png", "27n");
        put("mcloudysn.png", "27n");
        put("mcloudysw.png", "27d");
        put("mcloudyswn.png", "27n");
        put("mcloudyt.png", "27d");
        put("mcloudytn.png", "27n");
        put("mcloudytw.png", "27d");
        put("mcloudytwn.png", "27n");
        put("mcloudyw.png", "27d");
        put("mcloudywn.png", "27n");
        put("na.png", "");
        put("pcloudy.png", "29d");
        put("pcloudyn.png", "29n");
        put("pcloudyr.png", "29d");
        put("pcloudyrn.png", "29n");
        put("pcloudyrw.png", "29d");
        put("pcloudyrwn.png", "29n");
        put("pcloudys.png", "29d");
        put("pcloudysf.png", "29d");
        put("pcloudysfn.png", "29n");
        put("pcloudysfw.png", "29d");
        put("pcloudysfwn.png", "29n");
        put("pcloudysn.png", "29n");
        put("pcloudysw.png", "29d");
        put("pcloudyswn.png", "29n");
        put("pcloudyt.png", "29d");
        put("pcloudytn.png", "29n");
        put("pcloudytw.png", "29d");
        put("pcloudytwn.png", "29n");
        put("pcloudyw.png", "29d");
        put("pcloudywn.png", "29n");
        put("pm_pcloudy.png", "29d");
        put("pm_pcloudyr.png", "29d");
        put("pm_showers.png", "12d");
        put("pm_snowshowers.png", "46d");
        put("pm_tstorm.png", "4d");
        put("rain.png", "11d");
        put("rainandsnow.png", "5d");
        put("rainandsnown.png", "5n");
        put("rainn.png", "11n");
        put("raintosnow.png", "5d");
        put("raintosnown.png", "5n");
        put("rainw.png", "11d");
        put("showers.png", "11d");
        put("showersn.png", "11n");
        put("showersw.png", "11d");
        put("sleet.png", "18d");
        put("sleetn.png", "18n");
        put("sleetsnow.png", "7d");
        put("smoke.png", "22d");
        put("smoken.png", "22n");
        put("snow.png", "16d");
        put("snown.png", "16n");
        put("snowshowers.png", "46d");
        put("snowshowersn.png", "46n");
        put("snowshowersw.png", "46d");
        put("snowshowerswn.png", "46n");
        put("snowtorain.png", "5d");
        put("snowtorainn.png", "5n");
        put("snoww.png", "16d");
        put("snowwn.png", "16n");
        put("sunny.png", "32d");
        put("sunnyn.png", "32n");
        put("sunnyw.png", "32d");
        put("sunnywn.png", "32n");
        put("tstorm.png", "4d");
        put("tstormn.png", "4n");
        put("tstormsw.png", "4d");
        put("tstormswn.png", "4n");
        put("tstormw.png", "4d");
        put("tstormwn.png", "4n");
        put("wind.png", "24d");
        put("wintrymix.png", "7d");
        put("wintrymixn.png", "7n");
    }};

    private com.soldavan.player.json.Module module;
    /**
     * False by default; only `initialize` sets it, and only to true.
     */
    private boolean metric = false;
    /**
     * Passed unchanged to each observation query.
     */
    private String location;
    /**
     * Colour and shadow values are sent URL-encoded to the text renderer without any checking
     * here.
     */
    private String foreColor;
    private String shadow;
    private ImageView bg;
    private ImageView fg;
    /**
     * A no-argument `Handler` binds to the looper of the thread that builds this view, so the
     * periodic query runs on that thread.
     */
    private Handler handler;
    private Runnable runnable;

    public WeatherView(Context context, com.soldavan.player.json.Module module) {
        
        super(context);
        this.module = module;
        
        this.handler = new Handler();
        // Each run starts one observation query and then re-posts itself, so queries keep
        // repeating until `stop` removes the pending post.
        this.runnable = () -> {
            QueryObservationsTask task = new QueryObservationsTask.Builder(getContext())
                    .onCompleted(this)
                    .location(location).build();
            task.execute();
            // The interval is 10*60*1000 = 600000 ms, or ten minutes. The next run is scheduled
            // right after `execute`, whether or not the query succeeds.
            handler.postDelayed(runnable, 10*60*1000);
        };
        
        // Add backdrop
        bg = new ImageView(context);
        bg.setScaleType(ImageView.ScaleType.FIT_XY);
        fg = new ImageView(context);
        fg.setScaleType(ImageView.ScaleType.FIT_XY);
        
        // The backdrop fills the whole module rectangle at its top-left corner.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(module.width, module.height);
        layoutParams.leftMargin = 0;
        layoutParams.topMargin = 0;
        addView(bg, layoutParams);
        
        // The foreground takes 75% of the width and is right-aligned. For a width of 400 it is 300
        // wide at left margin 100. For a width of 401 it is 300.75, truncated to 300, at margin
        // 101.
        double fgw = 0.75d * module.width;
        layoutParams = new RelativeLayout.LayoutParams((int) fgw, module.height);
        layoutParams.leftMargin = module.width - (int) fgw;
        layoutParams.topMargin = 0;
        addView(fg, layoutParams);
    }

    @Override
    public void initialize(com.soldavan.player.api.Module module) {
        
        // The argument is not read; options come from the module given to the constructor. Null
        // options leave every default in place.
        if (this.module.options != null) {
            for (Option option : this.module.options) {
                if ("Location".equals(option.name)) {
                    this.location = option.value;
                } else if ("UnitOfMeasure".equals(option.name)) {
                    // Any unit other than "Metric" leaves `metric` as it was, so Fahrenheit is
                    // used unless Metric is set.
                    if ("Metric".equals(option.value)) {
                        metric = true;
                    }
                } else if ("ForeColor".equals(option.name)) {
                    this.foreColor = option.value;
                } else if ("DropShadowEffect".equals(option.name)) {
                    this.shadow = option.value;
                }
            }
        }
    }

    @Override
    public void start() {
        // The first query fires 30 ms after start, and later ones every ten minutes.
        this.handler.postDelayed(runnable, 30);
    }

    @Override
    public void stop() {
        // Removes only the pending run; it does not undo images that are already loaded.
        this.handler.removeCallbacks(runnable);
    }
    
    @Override
    public void dispose() {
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
        // Reports true whether or not `start` or `stop` has been called.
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

    @Override
    public void onQueryConditionsCompleted(Response response) {

        // A null response or a missing observation changes nothing, and both views keep their
        // previous images.
        if (response != null && response.getOb() != null) {

            // The backdrop is refreshed only for known icons. The temperature below is refreshed
            // either way.
            if (CONDITION_MAP.containsKey(response.getOb().getIcon())) {
                String url = "http://l.yimg.com/a/i/us/nws/weather/gr/" + CONDITION_MAP.get(response.getOb().getIcon()) + ".png";
                new DownloadImageTask2.Builder(getContext()).view(bg).url(url).build().execute();
            }

            String temp;
            if (this.metric) {
                // `Math.round` rounds halves up before the int cast: 21.5 gives 22, and -2.5 gives
                // -2.
                temp = Integer.toString((int) Math.round(response.getOb().getTempC())) + DEGREE;
            }
            else {
                temp = Integer.toString((int) Math.round(response.getOb().getTempF())) + DEGREE;
            }
            // Sends fg's current width and height so the rendered text image matches the view. The
            // background parameter is left empty.
            String url = MainActivity.RevelServiceUrl + "/Render/Text?text=" + Uri.encode(temp) +
                    "&w=" + fg.getWidth() + "&h=" + fg.getHeight() + "&font=" + Uri.encode("Arial") +
                    "&fg=" + Uri.encode(this.foreColor) + "&bg=&shdw=" + Uri.encode(this.shadow);
            new DownloadImageTask2.Builder(getContext()).view(fg).url(url).build().execute();
        }
    }
}
