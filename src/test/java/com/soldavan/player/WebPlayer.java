package com.soldavan.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the player, registered as DEV-WEB, on one template (960x540, the test screen's size) of
 * the given modules, as the program does from its start, and finds the views it made.
 */
final class WebPlayer {
    static final String KEY = "DEV-WEB";

    private WebPlayer() {
    }

    /** The content folder the player will use; files put there before start are in the package. */
    static File root() {
        Application app = RuntimeEnvironment.getApplication();
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        root.mkdirs();
        return root;
    }

    static MainActivity start(String modules) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isRegistered", true).putString("registrationKey", KEY).commit();
        String xml = "<soldavan version=\"2\" timezone=\"UTC\"><device name=\"Test\" langcode=\"en\"/>"
                + "<schedule name=\"s\"><template id=\"1\" name=\"t\" width=\"960\" height=\"540\">" + modules
                + "</template></schedule></soldavan>";
        Files.write(new File(root(), "soldavan.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(Duration.ofMillis(500));
        return main;
    }

    static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** The views of the given class on the activity's screen, in layout order. */
    static <T> List<T> find(MainActivity main, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(main.getWindow().getDecorView(), type, found);
        return found;
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** A main-frame GET request for the URL, as a WebView hands it to its client. */
    static WebResourceRequest get(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
