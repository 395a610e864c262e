/*
 * Starts MainActivity under Robolectric on a generated soldavan.xml whose one module plays an
 * image source and an ad source. The player's preferences point at a local VistarService and
 * PlaceExchangeService, which are started for each test. Each test waits for the received lines in
 * a service's log, moving the main looper along with real time. It then checks the request or play
 * the service logged and the ad source the player added to the playlist. setUp must run before
 * start, because the activity reads the registration and the service URLs when it starts.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.soldavan.player.json.Source;
import com.soldavan.player.view.SlideshowView2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.PlaceExchangeService;
import standin.VistarService;

/**
 * Ad sources in playlists, against the stand-in ad services: the player is started on a package
 * whose playlist holds an ad source, as the program does from its start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AdSourcesTest {
    /**
     * The registration key. It comes back as the device id of VistarService ad requests and inside
     * PlaceExchangeService play paths.
     */
    private static final String KEY = "DEV-ADS";
    private final VistarService vistar = new VistarService(null);
    private final PlaceExchangeService placeExchange = new PlaceExchangeService(null);

    @Before
    public void setUp() throws Exception {
        // Clears values that an earlier test in the same JVM left in the player's globals.
        MainActivity.Globals.clear();
        // start(0) lets each service take a free port; its return value becomes the port in the
        // URL. commit writes synchronously, so the activity sees these values when it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isRegistered", true).putString("registrationKey", KEY)
                .putString(Constants.PREF_VISTAR_MEDIA_URL, "http://127.0.0.1:" + vistar.start(0))
                .putString(Constants.PREF_PLACE_EXCHANGE_URL, "http://127.0.0.1:" + placeExchange.start(0))
                .commit();
    }

    @After
    public void tearDown() {
        // Both services are stopped after every test, so no listener carries over into the next
        // one.
        vistar.stop();
        placeExchange.stop();
    }

    @Test
    public void aVistarSourcePlaysTheAdAndConfirmsThePlay() throws Exception {
        // The ad source follows the image, and both have interval 1, so the player soon reaches
        // the ad.
        MainActivity main = start("<vistarmedia apikey=\"key-1\" networkid=\"net-1\"/>",
                module("Gallery", image(1) + "<source id=\"v1\" name=\"Ads\" type=\"VistarMedia\" interval=\"1\"><value>venue-9</value></source>"));

        // One proof of play answered with 200 means the ad was fetched, shown and confirmed.
        waitFor(() -> count(vistar.received(), "-> 200 | proof of play") == 1);

        // The account values come from the vistarmedia element, the device id from KEY and the
        // venue from the source value. The display is named after the module "Pictures" and sized
        // as the module, 640 by 360.
        String request = find(vistar.received(), "POST /api/v1/get_ad/json -> 200");
        assertTrue(request, request.contains("\"api_key\":\"key-1\"") && request.contains("\"network_id\":\"net-1\"")
                && request.contains("\"device_id\":\"" + KEY + "\"") && request.contains("\"venue_id\":\"venue-9\""));
        assertTrue(request, request.contains("\"id\":\"Pictures\"") && request.contains("\"width\":640") && request.contains("\"height\":360"));
        // The fetched ad is added as a new source whose parentId is the ad source's id. It is an
        // Image with a downloaded, non-empty media file.
        Source ad = child(sources(main), "v1");
        assertEquals("Image", ad.type);
        assertTrue(ad.getMediaFile().length() > 0);
    }

    @Test
    public void aVistarMediaExSourceWithoutSettingsPlaysTheAd() throws Exception {
        // The source value is empty, yet an ad is still played, confirmed and added as an Image
        // child.
        MainActivity main = start("<vistarmedia apikey=\"key-1\" networkid=\"net-1\"/>",
                module("Gallery", image(1) + "<source id=\"v1\" name=\"Ads\" type=\"VistarMediaEx\" interval=\"1\"><value></value></source>"));

        waitFor(() -> count(vistar.received(), "-> 200 | proof of play") == 1);

        assertEquals("Image", child(sources(main), "v1").type);
    }

    @Test
    public void aPlaceExchangeSourcePlaysTheAdAndRecordsThePlay() throws Exception {
        // The integrations element gives the organisation. Its orgid and the adUnitId in the
        // source's JSON value form the request path.
        MainActivity main = start("<integrations servicetype=\"PlaceExchange\" name=\"PX\"><properties orgid=\"org-7\"/></integrations>",
                module("Gallery", image(1) + "<source id=\"p1\" name=\"Ads\" type=\"PlaceExchange\" interval=\"3\">"
                        + "<value>{\"adUnitId\":\"unit-3\",\"allowVideo\":false}</value></source>"));

        // The service answers a recorded play with 201.
        waitFor(() -> count(placeExchange.received(), "-> 201 | play recorded") == 1);

        String request = find(placeExchange.received(), "POST /v3/orgs/org-7/adunits/unit-3/adrequests?format=json -> 200");
        // The slot takes the module's height and width, and max_duration is the source interval 3.
        // lat and lon come from the device location element in start.
        assertTrue(request, request.contains("\"slot\":{\"h\":360,\"w\":640,\"min_duration\":1,\"max_duration\":3}")
                && request.contains("\"lat\":39.78,\"lon\":-89.65"));
        // the play names the context of an answer the service gave
        String play = find(placeExchange.received(), "play recorded");
        // The regex takes the context value out of the logged play line. The play must go to the
        // adunits path with KEY and carry a duration of 3. The service must have logged exactly
        // one creative with that same context for org-7.
        String context = play.replaceAll(".*\"context\":\"([^\"]+)\".*", "$1");
        assertTrue(play, play.contains("/v3/orgs/org-7/adunits/" + KEY + "/plays") && play.contains("\"duration\":3"));
        assertEquals(1, count(placeExchange.received(), "creative pxc-640x360 context " + context + " for org org-7"));
        Source ad = child(sources(main), "p1");
        // The child source takes the creative's id as its own.
        assertEquals("pxc-640x360", ad.id);
        assertTrue(ad.getMediaFile().length() > 0);
    }

    @Test
    public void aPlaceExchangeSourceInASlideshowAsksForItsAdUnitAndShowsTheAd() throws Exception {
        // A module of type Image is shown by a SlideshowView2, which is looked up in the
        // activity's view tree.
        MainActivity main = start("<integrations servicetype=\"PlaceExchange\" name=\"PX\"><properties orgid=\"org-7\"/></integrations>",
                module("Image", image(1) + "<source id=\"p1\" name=\"Ads\" type=\"PlaceExchange\" interval=\"3\">"
                        + "<value>{\"adUnitId\":\"hall-screen\",\"allowVideo\":false}</value></source>"));
        SlideshowView2 slideshow = find(main, SlideshowView2.class);

        waitFor(() -> count(placeExchange.received(), "-> 201 | play recorded") == 1);

        // find throws when no line matches, so this line alone checks that the ad unit
        // "hall-screen" was asked for.
        find(placeExchange.received(), "POST /v3/orgs/org-7/adunits/hall-screen/adrequests?format=json -> 200");
        // Once the play is recorded, the slideshow's current source is the ad creative.
        assertEquals("pxc-640x360", slideshow.getSource().id);
    }

    @Test
    public void aFailedAdRequestMovesOnToTheNextSource() throws Exception {
        // The package names no Vistar account, so the service refuses the request.
        MainActivity main = start("", module("Image",
                "<source id=\"v1\" name=\"Ads\" type=\"VistarMedia\" interval=\"1\"><value>venue-9</value></source>" + image(60)));
        // The ad comes first and the image has interval 60, so after the refusal the slideshow
        // stays on s1 while it is checked.
        SlideshowView2 slideshow = find(main, SlideshowView2.class);

        // The refusal is logged with 400. The slideshow reaching s1 shows that the player skipped
        // the ad.
        waitFor(() -> count(vistar.received(), "-> 400") == 1 && "s1".equals(slideshow.getSource().id));

        // Waits until the image has loaded, not just been chosen.
        waitFor(() -> slideshow.getDrawable() != null);
        assertEquals("s1", slideshow.getSource().id);
        // There are still two sources: the failed request added no child.
        assertEquals(2, sources(main).size());
    }

    /**
     * The value "1!blue.png" joins the file id and the filename. It names the file that start
     * copies into Media.
     */
    private static String image(int interval) {
        return "<source id=\"s1\" name=\"Blue\" type=\"Image\" interval=\"" + interval + "\"><value>1!blue.png</value>"
                + "<file id=\"1\" filename=\"blue.png\" name=\"Blue\" mimetype=\"image/png\"/></source>";
    }

    /**
     * The playlist type repeats the module type. The module covers 640 by 360 at the top left of
     * the 960 by 540 template.
     */
    private static String module(String type, String sources) {
        return "<module id=\"10\" name=\"Pictures\" type=\"" + type + "\" left=\"0\" top=\"0\" width=\"640\" height=\"360\" sequence=\"1\">"
                + "<playlist id=\"100\" type=\"" + type + "\" name=\"Pictures\" interval=\"1\">" + sources + "</playlist></module>";
    }

    /** Starts the player, registered, on a package of one template with the module, and the picture it names. */
    private static MainActivity start(String accounts, String module) throws Exception {
        // The package goes to the external files dir when storage is mounted and that dir exists,
        // and to the internal files dir otherwise.
        Application app = RuntimeEnvironment.getApplication();
        File root = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && app.getExternalFilesDir(null) != null ? app.getExternalFilesDir(null) : app.getFilesDir();
        new File(root, "Media").mkdirs();
        // REPLACE_EXISTING lets each test copy over the picture an earlier test left.
        Files.copy(Path.of("stubs/content/Media/1!blue.png"), new File(root, "Media/1!blue.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The template's 960 by 540 size matches the @Config qualifiers. The device location
        // supplies the coordinates checked in the PlaceExchangeService request.
        String xml = "<soldavan version=\"2\" timezone=\"UTC\"><device name=\"Test\" langcode=\"en\">"
                + "<location latitude=\"39.78\" longitude=\"-89.65\"/></device>" + accounts
                + "<schedule name=\"s\"><template id=\"1\" name=\"t\" width=\"960\" height=\"540\">" + module
                + "</template></schedule></soldavan>";
        Files.write(new File(root, "soldavan.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // setup() runs create, start and resume, so the player loads the package just written.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the main looper run in step with real time (the ad services answer on other threads). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each wait gets a real-time deadline of 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            // Each pass sleeps 50 ms of real time and then moves the main looper's clock on by 50
            // ms. Delayed posts therefore fire while the services answer on their own threads.
            idle(Duration.ofMillis(50));
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static long count(List<String> lines, String text) {
        return lines.stream().filter(line -> line.contains(text)).count();
    }

    private static String find(List<String> lines, String text) {
        // The AssertionError lists every received line, to show what arrived instead.
        return lines.stream().filter(line -> line.contains(text)).findFirst().orElseThrow(() -> new AssertionError(text + " in " + lines));
    }

    /** The playlist of the module on screen. */
    private static List<Source> sources(MainActivity main) {
        // Takes the first module's playlist of the current schedule, which is the list the player
        // adds ad children to.
        return ((com.soldavan.player.json.Schedule) main.getSchedule()).template.modules.get(0).playlist.sources;
    }

    private static Source child(List<Source> sources, String parentId) {
        // orElseThrow without an argument throws NoSuchElementException when no child has that
        // parentId.
        return sources.stream().filter(source -> parentId.equals(source.parentId)).findFirst().orElseThrow();
    }

    private static <T> T find(MainActivity main, Class<T> type) {
        return find(main.getWindow().getDecorView(), type);
    }

    /**
     * Searches depth first in child order and returns the first view of the type, or null if there
     * is none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
