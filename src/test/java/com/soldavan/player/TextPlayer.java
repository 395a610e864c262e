/*
 * Starts MainActivity under Robolectric on a one-template schedule written to the player's content
 * folder, with the service, weather and weather-icon settings pointed at one MockWebServer. Every
 * request the server gets is recorded in order, then answered from the answers map when its exact
 * path is there, otherwise by answer: PNGs of the requested size, the fixed RSS, timeline and
 * weather bodies, or 404. Tests build schedule XML with module and option, advance the paused main
 * looper with idle or poll with waitFor, and read back views with find and requests with requests.
 * start must run before find, and close shuts the server down.
 */
package com.soldavan.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the player, registered, on one template (960x540) of the given modules, as the program
 * does from its start, with one local server standing for the content service's renderer, a feed
 * host, the timeline and the weather service (reached through their settings). It records the
 * requests and finds the views the player made.
 */
final class TextPlayer implements AutoCloseable {
    /**
     * Two items, one with an escaped HTML description, so tests can check that markup is stripped.
     */
    static final String RSS = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title>"
            + "<item><guid>n1</guid><title>Cafeteria</title><description>&lt;p&gt;Soup &lt;b&gt;today&lt;/b&gt;&lt;/p&gt;</description></item>"
            + "<item><guid>n2</guid><title>Parking</title><description>Level 2 closed</description></item>"
            + "</channel></rss>";
    static final String TIMELINE = "{\"Statuses\":[{\"ScreenName\":\"lobby\",\"Text\":\"Sign in <b>here</b>\"}]}";
    static final String WEATHER = "{\"success\":true,\"error\":null,\"response\":{\"ob\":{\"icon\":\"am_showers.png\",\"tempC\":21.4,\"tempF\":70.5}}}";

    final MockWebServer server = new MockWebServer();
    /**
     * Copy-on-write because the server thread appends while the test thread iterates.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    /** Answers by path that stand in for the usual ones. */
    final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Set by start; find reads it, so find works only after start.
     */
    MainActivity main;

    TextPlayer() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                // An override matches the exact encoded path only; every other request gets the
                // default built by answer.
                return answers.getOrDefault(request.getRequestUrl().encodedPath(), answer(request.getRequestUrl()));
            }
        });
        server.start();
    }

    String base() {
        // Drops the trailing slash so callers can append paths such as /Feed/news.xml.
        return server.url("").toString().replaceAll("/$", "");
    }

    /** The content folder the player uses; Media files put there before start are in the package. */
    static File root() {
        Application app = RuntimeEnvironment.getApplication();
        // The external files folder when storage is mounted and the folder exists, else the
        // internal files folder; Media is created so tests can write into it.
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        new File(root, "Media").mkdirs();
        return root;
    }

    MainActivity start(String zone, String modules) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so registration and the server addresses are stored before
        // the activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isRegistered", true).putString("registrationKey", "DEV-TEXT")
                .putString(Constants.PREF_SERVICE_URL, base())
                .putString(Constants.PREF_WEATHER_URL, base())
                .putString(Constants.PREF_WEATHER_ICON_URL, base()).commit();
        // The template is fixed at 960x540 and the modules are placed inside it as given.
        String xml = "<soldavan version=\"2\" timezone=\"" + zone + "\"><device name=\"Test\" langcode=\"en\"/>"
                + "<schedule name=\"s\"><template id=\"1\" name=\"t\" width=\"960\" height=\"540\">" + modules
                + "</template></schedule></soldavan>";
        Files.write(new File(root(), "soldavan.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // setup takes the activity through create, start, resume and visible.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets start-up work posted to the main looper run.
        idle(Duration.ofMillis(100));
        return main;
    }

    static String module(int id, String type, int width, int height, String inner) {
        // Every module sits at 0,0 and its sequence equals its id.
        return "<module id=\"" + id + "\" name=\"M" + id + "\" type=\"" + type + "\" left=\"0\" top=\"0\" width=\"" + width
                + "\" height=\"" + height + "\" sequence=\"" + id + "\">" + inner + "</module>";
    }

    static String option(String name, String value) {
        // The value goes into the attribute as is, so callers escape quotes and markup themselves.
        return "<option name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    static void idle(Duration duration) {
        // Runs the tasks due on the paused main looper within the duration, moving its clock
        // forward.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets the main thread and the network run until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A wall-clock deadline, since network answers come on real threads; each pass sleeps 20
        // ms, then advances the looper 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
            idle(Duration.ofMillis(20));
        }
    }

    /** The recorded requests whose path starts with the prefix, oldest first. */
    List<RecordedRequest> requests(String pathPrefix) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest r : requests) if (r.getRequestUrl().encodedPath().startsWith(pathPrefix)) found.add(r);
        return found;
    }

    /** The views of the given class on the player's screen, in layout order. */
    <T> List<T> find(Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(main.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        // Depth-first with the parent before its children, so results follow layout order.
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static MockResponse answer(HttpUrl url) {
        String path = url.encodedPath();
        if (path.startsWith("/Render/")) {
            // Missing or non-numeric sizes become 100 and others are clamped to 0..2000; a zero
            // width becomes ten times the height, so w=0, h=60 gives a 600x60 image.
            int w = size(url.queryParameter("w")), h = size(url.queryParameter("h"));
            return png(w == 0 ? 10 * h : w, h);
        }
        if (path.equals("/Feed/news.xml")) return new MockResponse().setBody(RSS);
        if (path.startsWith("/Twitter/Statuses/UserTimeline/")) return new MockResponse().setBody(TIMELINE);
        if (path.startsWith("/observations/")) return new MockResponse().setBody(WEATHER);
        if (path.startsWith("/a/i/us/nws/weather/gr/")) return png(64, 64);
        // Any other path is 404, which the failing-feed test relies on.
        return new MockResponse().setResponseCode(404);
    }

    private static int size(String value) {
        try {
            return Math.max(0, Math.min(2000, Integer.parseInt(value)));
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    private static MockResponse png(int w, int h) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Each side is at least one pixel, since an image of zero size cannot be created.
            ImageIO.write(new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_ARGB), "png", out);
            return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }
}
