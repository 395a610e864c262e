/*
 * Before each test, setUp marks the device as registered, copies the sample folder stubs/content
 * into WebPlayer.root() and empties the static command map. Each test then starts MainActivity
 * directly, using either the sample soldavan.xml or one it writes from the template, module and
 * source builders. A listener appends the id of every played source to played. waitUntil moves the
 * player's clock on in steps until a condition holds, and playedInOrder asks whether given ids
 * appear in that order within played.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.soldavan.player.view.GalleryView;
import com.soldavan.player.view.SlideshowView2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist modules (Gallery and Image) as the player runs them from its start.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * The value pairs the file id and file name with '!', matching the file element; the sources
     * that use it do play, so this file exists in the copied content.
     */
    private static final String IMAGE = "<value>2!orange.png</value><file id=\"2\" filename=\"orange.png\"/>";
    /**
     * Copy-on-write, so the copy that playedInOrder takes stays consistent even if a play is
     * recorded while it runs.
     */
    private final List<String> played = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Written with commit before any activity is built, so the player sees a registered device
        // from its start.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isRegistered", true).putString("registrationKey", "DEV-GALLERY").commit();
        // the sample content folder, as the content package unpacks it
        Path content = new File("stubs/content").toPath();
        Path root = WebPlayer.root().toPath();
        // Files.walk lists each directory before its contents, so the directories exist before
        // files are copied into them; REPLACE_EXISTING overwrites whatever an earlier test left in
        // the root.
        try (Stream<Path> files = Files.walk(content)) {
            for (Path path : (Iterable<Path>) files::iterator) {
                // The walk's first path is the content folder itself, which relativizes to an
                // empty path and so maps to the root.
                Path target = root.resolve(content.relativize(path).toString());
                if (Files.isDirectory(path)) Files.createDirectories(target);
                else Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MainActivity.Commands.clear();
    }

    /** Starts the player on the content folder's soldavan.xml (replaced first when xml is given). */
    private MainActivity start(String xml) throws Exception {
        // With null, the sample soldavan.xml copied in setUp is used; otherwise it is overwritten
        // before the activity is built.
        if (xml != null) {
            Files.write(new File(WebPlayer.root(), "soldavan.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only plays reported after setup() returns are recorded.
        main.addOnPlayedListener(source -> played.add(source.getId()));
        return main;
    }

    private static String template(String modules) {
        return "<soldavan version=\"2\" timezone=\"UTC\"><device name=\"Test\" langcode=\"en\"/><schedule name=\"s\">"
                + "<template id=\"1\" name=\"t\" width=\"960\" height=\"540\">" + modules + "</template></schedule></soldavan>";
    }

    /**
     * The id serves as the module's id, its name and its playlist id; every module is 480 by 540
     * at the origin, with a one-second interval.
     */
    private static String module(String type, String id, String options, String sources) {
        return "<module id=\"" + id + "\" name=\"" + id + "\" type=\"" + type + "\" left=\"0\" top=\"0\" width=\"480\" height=\"540\">"
                + options + "<playlist id=\"" + id + "\" type=\"" + type + "\" name=\"" + id + "\" interval=\"1\">" + sources
                + "</playlist></module>";
    }

    /**
     * Attributes are placed into the tag as raw text, as the date tests do.
     */
    private static String source(String id, String type, String attributes, String body) {
        return "<source id=\"" + id + "\" name=\"" + id + "\" type=\"" + type + "\" interval=\"1\" " + attributes + ">" + body + "</source>";
    }

    /** Lets the player's clock run (250 ms a step) and its background work finish, for at most 60 s of play. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 240 steps of 250 ms cover 60 s of player time; the short real sleep gives background
        // threads time to finish, and the loop ends as soon as the condition holds.
        for (int step = 0; step < 240 && !condition.getAsBoolean(); step++) {
            Thread.sleep(25);
            WebPlayer.idle(Duration.ofMillis(250));
        }
        assertTrue("condition not met; played so far", condition.getAsBoolean());
    }

    /**
     * Checks for a subsequence, where a repeated id needs a later occurrence of its own; for
     * example, with played [s1, s2, s3, s1, s2] and ids s2, s3, s1, s2, the matches are at 1, then
     * 2, 3 and 4, so the result is true.
     */
    private boolean playedInOrder(String... ids) {
        List<String> rest = new ArrayList<>(played);
        for (String id : ids) {
            int at = rest.indexOf(id);
            if (at < 0) return false;
            rest = rest.subList(at + 1, rest.size());
        }
        return true;
    }

    @Test
    public void sampleGalleryPlaysImagesAndTheVideoInTurn() throws Exception {
        MainActivity main = start(null);
        GalleryView gallery = WebPlayer.find(main, GalleryView.class).get(0);
        View video = gallery.findViewById(R.id.videoViewContainer);
        // The visibility is checked at every step because the video may already be hidden by the
        // time the whole order has played.
        boolean[] videoShown = {false};
        waitUntil(() -> {
            if (video.getVisibility() == View.VISIBLE && "s3".equals(gallery.getSource().getId())) videoShown[0] = true;
            // Ending on s2 again shows that the gallery wrapped around after s1.
            return playedInOrder("s2", "s3", "s1", "s2");
        });
        assertTrue(videoShown[0]);
    }

    @Test
    public void sampleSlideshowCrossFadesFromOneImageToTheNext() throws Exception {
        MainActivity main = start(null);
        SlideshowView2 slideshow = WebPlayer.find(main, SlideshowView2.class).get(0);
        // Either order is accepted, since the test only needs both images to have been played.
        waitUntil(() -> playedInOrder("p1", "p2") || playedInOrder("p2", "p1"));
        // Waits until a fade is set up and its starting layer holds a loaded bitmap.
        waitUntil(() -> slideshow.getDrawable() instanceof TransitionDrawable
                && ((BitmapDrawable) ((TransitionDrawable) slideshow.getDrawable()).getDrawable(0)).getBitmap() != null);
        TransitionDrawable fade = (TransitionDrawable) slideshow.getDrawable();
        assertTrue(fade.isCrossFadeEnabled());
        Drawable from = fade.getDrawable(0), to = fade.getDrawable(1);
        // Distinct bitmaps show that the fade runs between two different images.
        assertNotSame(((BitmapDrawable) from).getBitmap(), ((BitmapDrawable) to).getBitmap());
    }

    @Test
    public void slideshowWithoutTransitionCuts() throws Exception {
        MainActivity main = start(template(module("Image", "31", "<option name=\"TransitionType\" value=\"None\"/>",
                source("a", "Image", "", IMAGE) + source("b", "Image", "", IMAGE))));
        SlideshowView2 slideshow = WebPlayer.find(main, SlideshowView2.class).get(0);
        // Seeing b and then a proves the slideshow came back around; it still uses a
        // TransitionDrawable, but with cross-fading turned off.
        waitUntil(() -> slideshow.getDrawable() instanceof TransitionDrawable && playedInOrder("b", "a"));
        assertFalse(((TransitionDrawable) slideshow.getDrawable()).isCrossFadeEnabled());
    }

    @Test
    public void galleryWithAVastTagPlaysItsVideoOn() throws Exception {
        // the IMA stand-in loads no ad, so the video plays without one
        start(template(module("Gallery", "35", "<option name=\"VastTag\" value=\"https://ads.example/vast.xml\"/>",
                source("v", "Video", "", "<value>3!gradient.mp4</value><file id=\"3\" filename=\"gradient.mp4\"/>")
                        + source("i", "Image", "", IMAGE))));
        // The video must play, then the image, and then the video again.
        waitUntil(() -> playedInOrder("v", "i", "v"));
    }

    @Test
    public void sourcesOutOfDateFailingTheirConditionsOrWithoutTheirFileAreSkipped() throws Exception {
        // Four ways to be skipped: an end date in the past, a start date in the future, a Never
        // condition and a file that does not exist.
        String skipped = source("old", "Image", "enddate=\"01/01/2020\"", IMAGE)
                + source("later", "Image", "startdate=\"01/01/2099\"", IMAGE)
                + source("never", "Image", "", "<conditions type=\"Never\"/>" + IMAGE)
                + source("missing", "Image", "", "<value>9!missing.png</value><file id=\"9\" filename=\"missing.png\"/>");
        // The replace adds a g- or i- prefix to the skipped ids so the two modules' plays can be
        // told apart; each module also gets one playable source.
        start(template(module("Gallery", "41", "", skipped.replace("<source id=\"", "<source id=\"g-") + source("g-ok", "Image", "", IMAGE))
                + module("Image", "42", "", skipped.replace("<source id=\"", "<source id=\"i-") + source("i-ok", "Image", "", IMAGE))));
        // Each playable source must be played twice, so each module has gone around its playlist
        // past the skipped sources.
        waitUntil(() -> playedInOrder("g-ok", "g-ok") && playedInOrder("i-ok", "i-ok"));
        // Any recorded id without the -ok ending means a source that should have been skipped was
        // played.
        for (String id : played) assertTrue(id, id.endsWith("-ok"));
    }

    @Test
    public void aWebPageInTheGalleryGetsNoCameraOrMicrophone() throws Exception {
        GalleryView gallery = WebPlayer.find(start(null), GalleryView.class).get(0);
        boolean[] denied = {false};
        // The request records only deny; grant does nothing, so the test passes only if the page
        // is refused.
        shadowOf((WebView) gallery.findViewById(R.id.webView1)).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://video.example"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void commandSourceSendsItsCommand() throws Exception {
        // The source's value is JSON with the command's Name and Arg, and the test expects it
        // stored in Commands under that name.
        MainActivity main = start(template(module("Gallery", "51", "",
                source("c", "Command", "", "<value>{\"Name\":\"lights\",\"Arg\":\"on\"}</value>") + source("ok", "Image", "", IMAGE))));
        waitUntil(() -> MainActivity.Commands.containsKey("lights"));
        assertEquals("on", MainActivity.Commands.get("lights").arg);
    }

    @Test
    public void aGalleryDestroysItsWebViewWhenItsTemplateGoes() throws Exception {
        MainActivity main = start(template(module("Gallery", "71", "", source("ok", "Image", "", IMAGE))));
        // The WebView is taken before the template is removed, so it can still be checked
        // afterwards.
        android.webkit.WebView web = WebPlayer.find(main, GalleryView.class).get(0).findViewById(R.id.webView1);
        main.showTemplate(null);
        waitUntil(() -> org.robolectric.Shadows.shadowOf(web).wasDestroyCalled());
    }

    @Test
    public void templateSourceSwitchesTheTemplate() throws Exception {
        // The Template source follows the image, so once the image has played the gallery moves to
        // the next template.
        String first = "<template id=\"1\" name=\"first\" width=\"960\" height=\"540\">"
                + module("Gallery", "61", "", source("ok", "Image", "", IMAGE) + source("next", "Template", "", "")) + "</template>";
        String second = "<template id=\"2\" name=\"second\" width=\"960\" height=\"540\"></template>";
        // The schedule carries a template playlist with both templates and also shows the first
        // template directly.
        MainActivity main = start("<soldavan version=\"2\" timezone=\"UTC\"><device name=\"Test\" langcode=\"en\"/><schedule name=\"s\">"
                + "<playlist id=\"9\" type=\"Template\" name=\"templates\">"
                + "<source id=\"t1\" type=\"Template\">" + first + "</source>"
                + "<source id=\"t2\" type=\"Template\">" + second + "</source></playlist>"
                + first + "</schedule></soldavan>");
        // Each MainLayout takes its template's id, so 1 means the first template is showing.
        assertEquals(1, WebPlayer.find(main, MainLayout.class).get(0).getId());
        waitUntil(() -> {
            List<MainLayout> layouts = WebPlayer.find(main, MainLayout.class);
            // The last MainLayout found is taken as the newest one; the test waits until it
            // belongs to the second template.
            return layouts.get(layouts.size() - 1).getId() == 2;
        });
    }
}
