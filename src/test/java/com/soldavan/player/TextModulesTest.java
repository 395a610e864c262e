/*
 * Drives the player through TextPlayer, one template per test, and checks what each text-like
 * module asks of the local server and what its view ends up showing. Each test writes a schedule
 * and starts the activity with player.start, looks up the module's view with find, then polls with
 * waitFor or advances the main looper with idle, because renders, feeds and timelines arrive over
 * the network on other threads. The requests TextPlayer records are read back to check paths,
 * query parameters and bodies. The dispatcher's default answers (sized PNGs, the RSS, timeline and
 * weather bodies) supply the content the assertions expect. setUp and tearDown give each test a
 * fresh server that is shut down afterwards.
 */
package com.soldavan.player;

import static com.soldavan.player.TextPlayer.module;
import static com.soldavan.player.TextPlayer.option;
import static com.soldavan.player.TextPlayer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.soldavan.player.json.Condition;
import com.soldavan.player.json.Source;
import com.soldavan.player.view.MarqueeView;
import com.soldavan.player.view.QRCodeView;
import com.soldavan.player.view.RichTextView;
import com.soldavan.player.view.ShapeView;
import com.soldavan.player.view.StaticImageView;
import com.soldavan.player.view.TextView;
import com.soldavan.player.view.WeatherView;
import com.soldavan.player.view.internal.AlertView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The text-like modules as the player shows them from its start: rendered text, rich text, QR
 * code and shape images; the ticker; weather; static image; hot spot; alert.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class TextModulesTest {
    /**
     * Fresh for each test; it owns the mock server, so tearDown must close it.
     */
    private TextPlayer player;

    @Before
    public void setUp() throws Exception {
        player = new TextPlayer();
    }

    @After
    public void tearDown() throws Exception {
        player.close();
    }

    @Test
    public void textShowsTheImageRenderedFromItsText() throws Exception {
        // The module is 400 wide and 100 high; the assertions below expect those numbers to reach
        // the renderer as w and h, the colour as fg and the text as the POST body.
        player.start("UTC", module(1, "Text", 400, 100, option("Text", "Welcome") + option("ForeColor", "FF0000")));
        TextView text = player.find(TextView.class).get(0);
        // Polled rather than checked once, since the render request and its PNG answer complete on
        // another thread.
        waitFor(text::isStarted);
        RecordedRequest render = player.requests("/Render/Text").get(0);
        assertEquals("POST", render.getMethod());
        // The body is read as UTF-8, so the text must arrive unchanged.
        assertEquals("Welcome", render.getBody().readString(StandardCharsets.UTF_8));
        assertEquals("100", render.getRequestUrl().queryParameter("h"));
        assertEquals("400", render.getRequestUrl().queryParameter("w"));
        assertEquals("FF0000", render.getRequestUrl().queryParameter("fg"));
    }

    @Test
    public void richTextShowsTheImageRenderedFromItsHtml() throws Exception {
        // The option value is escaped so the schedule XML parses; the player is expected to post
        // the unescaped HTML, as checked below.
        player.start("UTC", module(1, "RichText", 400, 100, option("Html", "&lt;b&gt;Open&lt;/b&gt; daily")));
        RichTextView rich = player.find(RichTextView.class).get(0);
        // A non-null drawable shows the rendered PNG was decoded and set on the view.
        waitFor(() -> rich.getDrawable() != null);
        RecordedRequest render = player.requests("/Render/Html").get(0);
        assertEquals("POST", render.getMethod());
        assertEquals("<b>Open</b> daily", render.getBody().readString(StandardCharsets.UTF_8));
    }

    @Test
    public void qrCodeShowsTheImageRenderedFromItsText() throws Exception {
        // Only BackColor is given; the fg assertion below expects the player to fill in white as
        // the foreground.
        player.start("UTC", module(1, "QRCode", 200, 200, option("Text", "https://example.com/lobby") + option("BackColor", "000000")));
        QRCodeView qr = player.find(QRCodeView.class).get(0);
        waitFor(qr::isStarted);
        RecordedRequest render = player.requests("/Render/QRCode").get(0);
        assertEquals("https://example.com/lobby", render.getRequestUrl().queryParameter("text"));
        assertEquals("FFFFFF", render.getRequestUrl().queryParameter("fg"));
        assertEquals("000000", render.getRequestUrl().queryParameter("bg"));
    }

    @Test
    public void shapeShowsTheImageRenderedForItsShape() throws Exception {
        // The gradient options are expected to travel as one comma-joined parameter in the order
        // foreground, secondary colour, angle, giving F9A825,000000,45.
        player.start("UTC", module(1, "Shape", 300, 100, option("ShapeType", "Ellipse") + option("ForeColor", "F9A825")
                + option("BackgroundType", "Gradient") + option("SecondaryColor", "000000") + option("GradientAngle", "45")));
        ShapeView shape = player.find(ShapeView.class).get(0);
        waitFor(() -> shape.getDrawable() != null);
        RecordedRequest render = player.requests("/Render/Shape").get(0);
        assertEquals("Ellipse", render.getRequestUrl().queryParameter("type"));
        assertEquals("F9A825,000000,45", render.getRequestUrl().queryParameter("gradient"));
    }

    @Test
    public void aTweetWhoseUserStatusHoldsALongIdIsShown() throws Exception {
        // Replaces the default timeline answer for this path with a status whose IDs lie above the
        // 32-bit range (1204598837362757632 needs a long), so the timeline must still parse and
        // yield the status.
        player.answers.put("/Twitter/Statuses/UserTimeline/DEV-TEXT", new MockResponse().setBody("{\"Statuses\":[{\"ScreenName\":\"lobby\","
                + "\"Text\":\"Hi\",\"User\":{\"Status\":{\"SinceID\":1204598837362757632,\"MaxID\":1204598837362757633}}}]}"));
        player.start("UTC", module(1, "Ticker", 900, 60, "<playlist id=\"1\" type=\"Ticker\" name=\"p\" interval=\"10\">"
                + "<source id=\"w1\" name=\"c\" type=\"Twitter\" interval=\"10\"><value>lobby</value></source></playlist>"));
        MarqueeView ticker = player.find(MarqueeView.class).get(0);
        // Items are counted through the ticker's playlist; the status is expected as one text
        // item: the screen name with an @, a colon and the text.
        waitFor(() -> texts(ticker).size() == 1);
        assertEquals(List.of("@lobby: Hi"), texts(ticker));
    }

    @Test
    public void tickerScrollsItemsFromTextAFeedAndATimeline() throws Exception {
        // One ticker with three sources: fixed text, the RSS served at /Feed/news.xml and the
        // timeline; the feed's two items and the single status give four text items.
        player.start("UTC", module(1, "Ticker", 900, 60, option("ForeColor", "FFFFFF")
                + "<playlist id=\"1\" type=\"Ticker\" name=\"p\" interval=\"10\">"
                + "<source id=\"t1\" name=\"a\" type=\"Text\" interval=\"10\"><value>Hello</value></source>"
                + "<source id=\"u1\" name=\"b\" type=\"Url\" interval=\"10\"><value>" + player.base() + "/Feed/news.xml</value></source>"
                + "<source id=\"w1\" name=\"c\" type=\"Twitter\" interval=\"10\"><value>lobby</value></source>"
                + "</playlist>"));
        MarqueeView ticker = player.find(MarqueeView.class).get(0);
        waitFor(() -> texts(ticker).size() == 4 && ticker.isStarted());
        // Markup is stripped: the RSS description with its escaped p and b tags becomes Soup
        // today, and the status loses its b tags.
        assertEquals(List.of("Hello", "Soup today", "Level 2 closed", "@lobby: Sign in here"), texts(ticker));
        assertEquals("lobby", player.requests("/Twitter/Statuses/UserTimeline/DEV-TEXT").get(0).getRequestUrl().queryParameter("screen_name"));
        waitFor(() -> player.requests("/Render/Text").size() >= 4);
        // A w of 0 in the first render request leaves the width to the renderer; TextPlayer
        // answers such a request with an image ten times its height wide.
        assertEquals("0", player.requests("/Render/Text").get(0).getRequestUrl().queryParameter("w"));

        // Scrolling is shown by comparing two canvas descriptions taken after 300 ms of both
        // looper time and wall time; if no bitmap moved the two strings would be equal.
        String before = drawn(ticker);
        TextPlayer.idle(Duration.ofMillis(300));
        Thread.sleep(300);
        assertTrue(ticker.isStarted());
        assertTrue(!before.equals(drawn(ticker)));
    }

    @Test
    public void aFeedThatFailsLeavesTheTickerRunning() throws Exception {
        // TextPlayer has no answer for gone.xml, so the dispatcher's fallback returns 404.
        player.start("UTC", module(1, "Ticker", 900, 60, option("ForeColor", "FFFFFF")
                + "<playlist id=\"1\" type=\"Ticker\" name=\"p\" interval=\"10\">"
                + "<source id=\"t1\" name=\"a\" type=\"Text\" interval=\"10\"><value>Hello</value></source>"
                + "<source id=\"u1\" name=\"b\" type=\"Url\" interval=\"10\"><value>" + player.base() + "/Feed/gone.xml</value></source>"
                + "</playlist>"));
        MarqueeView ticker = player.find(MarqueeView.class).get(0);
        // Waits until the failing request has been made; the extra second of looper time then lets
        // the failure be handled before the checks.
        waitFor(() -> !player.requests("/Feed/gone.xml").isEmpty() && ticker.isStarted());
        TextPlayer.idle(Duration.ofSeconds(1));
        assertTrue(ticker.isStarted());
        // Only the fixed text remains: the 404 feed adds no items and does not stop the ticker.
        assertEquals(List.of("Hello"), texts(ticker));
    }

    @Test
    public void aFeedWithNoItemsLeavesTheTickerRunning() throws Exception {
        // A separate server whose first request waits in its queue until a response is enqueued,
        // so the empty feed arrives only after the ticker has started.
        try (MockWebServer feed = new MockWebServer()) {
            feed.start();
            player.start("UTC", module(1, "Ticker", 900, 60, option("ForeColor", "FFFFFF")
                    + "<playlist id=\"1\" type=\"Ticker\" name=\"p\" interval=\"10\">"
                    + "<source id=\"t1\" name=\"a\" type=\"Text\" interval=\"10\"><value>Hello</value></source>"
                    + "<source id=\"u1\" name=\"b\" type=\"Url\" interval=\"10\"><value>" + feed.url("/empty.xml") + "</value></source>"
                    + "</playlist>"));
            MarqueeView ticker = player.find(MarqueeView.class).get(0);
            waitFor(() -> feed.getRequestCount() == 1 && ticker.isStarted());
            // the feed answers, without items, while the text scrolls
            feed.enqueue(new MockResponse().setBody("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>News</title></channel></rss>"));
            // About a second in 20 ms steps, letting the network thread deliver the empty feed and
            // the main looper handle it.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(20);
                TextPlayer.idle(Duration.ofMillis(20));
            }
            assertTrue(ticker.isStarted());
            // The empty channel adds no items, leaving the one fixed text.
            assertEquals(List.of("Hello"), texts(ticker));
        }
    }

    @Test
    public void weatherShowsTheTemperatureForItsLocation() throws Exception {
        // The comma in the location must be percent-encoded in the observation path, as
        // springfield%2Cil shows.
        player.start("UTC", module(1, "Weather", 400, 100, option("Location", "springfield,il") + option("UnitOfMeasure", "Metric")));
        WeatherView weather = player.find(WeatherView.class).get(0);
        // Both the temperature render and the icon download must happen; the default weather
        // answer supplies tempC 21.4 and the icon am_showers.png.
        waitFor(() -> player.requests("/Render/Text").size() == 1 && player.requests("/a/i/").size() == 1);
        assertEquals("/observations/springfield%2Cil", player.requests("/observations/").get(0).getRequestUrl().encodedPath());
        // Metric takes tempC, and 21.4 is shown as 21 followed by a degree sign.
        assertEquals("21\u00B0", player.requests("/Render/Text").get(0).getRequestUrl().queryParameter("text"));
        // The observation's icon name is expected to be turned into this icon file path on the
        // icon host.
        assertEquals("/a/i/us/nws/weather/gr/40d.png", player.requests("/a/i/").get(0).getRequestUrl().encodedPath());
        // The view counts as started only once both the text image and the icon are in.
        waitFor(weather::isStarted);
    }

    @Test
    public void staticImageShowsAMediaFile() throws Exception {
        // Files written to Media before start are part of the content; the File option names them
        // exactly, prefix and exclamation mark included.
        Files.write(new File(TextPlayer.root(), "Media/3!logo.svg").toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"200\" height=\"100\">"
                + "<rect width=\"200\" height=\"100\" fill=\"#2E7D32\"/></svg>").getBytes(StandardCharsets.UTF_8));
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(TextPlayer.root(), "Media/4!photo.png"));
        player.start("UTC", module(1, "StaticImage", 320, 150, option("File", "3!logo.svg"))
                + module(2, "StaticImage", 320, 150, option("File", "4!photo.png")));
        List<StaticImageView> images = player.find(StaticImageView.class);
        // the SVG is drawn at the module size, keeping its 2:1 shape
        assertEquals(300, images.get(0).getDrawable().getIntrinsicWidth());
        assertEquals(150, images.get(0).getDrawable().getIntrinsicHeight());
        assertEquals(ImageView.ScaleType.FIT_CENTER, images.get(0).getScaleType());
        // The 40x20 PNG is shown unscaled in its drawable, keeping 40 as its intrinsic width.
        assertTrue(images.get(1).isStarted());
        assertEquals(40, images.get(1).getDrawable().getIntrinsicWidth());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void anImageUrlThatIsNoImageLeavesTheViewDrawable() throws Exception {
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(TextPlayer.root(), "Media/4!photo.png"));
        // the address answers with a feed, not an image
        player.start("UTC", module(1, "StaticImage", 320, 150, option("File", "4!photo.png") + option("Url", player.base() + "/Feed/news.xml")));
        StaticImageView image = player.find(StaticImageView.class).get(0);
        // After the non-image answer the view either drops its drawable or holds a recycled
        // bitmap; the draw that follows checks that neither case throws in native graphics mode.
        waitFor(() -> image.getDrawable() == null || ((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
        image.draw(new Canvas(Bitmap.createBitmap(320, 150, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aTouchInsideAHotSpotReachesTheTouchEventCondition() throws Exception {
        // the hot spot is a plain touch area: a playlist given to it plays no part
        MainActivity main = player.start("UTC", module(1, "Text", 960, 540, option("Text", "Welcome"))
                + module(2, "HotSpot", 200, 100, "<playlist id=\"1\" type=\"HotSpot\" name=\"p\">"
                + "<source id=\"h1\" name=\"g\" type=\"Command\"><value>{\"Name\":\"greeting\"}</value></source></playlist>"));
        // Clears any earlier touch so the conditions below see only this one.
        MainActivity.Globals.remove("lastTouchEvent");
        // Down and up at (150, 50), inside the 200x100 hot spot at the origin.
        main.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 50, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 150, 50, 0));
        TextPlayer.idle(Duration.ofMillis(100));
        // A TouchEvent condition holds when the last touch falls in its rectangle: (150, 50) lies
        // in 0,0 to 200,100 but is left of x 200, so only the first holds.
        assertTrue(ConditionEvaluator.eval(List.of(touchEvent(0, 0, 200, 100))));
        assertFalse(ConditionEvaluator.eval(List.of(touchEvent(200, 0, 960, 540))));
        // No command ran, so the Command source in the hot spot's playlist was not acted on.
        assertNull(main.getLastCommand());
    }

    /**
     * Builds a TouchEvent condition for a rectangle, value1 to value4 holding left, top, right and
     * bottom as strings.
     */
    private static Condition touchEvent(int left, int top, int right, int bottom) {
        Condition condition = new Condition();
        condition.type = "TouchEvent";
        condition.value1 = String.valueOf(left);
        condition.value2 = String.valueOf(top);
        condition.value3 = String.valueOf(right);
        condition.value4 = String.valueOf(bottom);
        return condition;
    }

    @Test
    public void anAlertShowsItsTextAndBlinksRedAndBlack() throws Exception {
        // the host (here Robolectric) plays any media it is given, the tone included
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        // The media info above gives every media source a 400 ms duration and no preparation
        // delay, so the tone can be prepared and played.
        player.start("UTC", module(1, "Alert", 300, 100, option("Text", "Drill at 10:00") + option("Volume", "50")));
        AlertView alert = player.find(AlertView.class).get(0);
        // The alert's text is read from its inner text view by layout id.
        assertEquals("Drill at 10:00", ((android.widget.TextView) alert.findViewById(R.id.fontFitTextView1)).getText().toString());
        // Each two seconds of looper time the background is expected to switch: black after the
        // first step, red after the second.
        TextPlayer.idle(Duration.ofSeconds(2));
        assertEquals(Color.BLACK, ((ColorDrawable) alert.findViewById(R.id.layout1).getBackground()).getColor());
        TextPlayer.idle(Duration.ofSeconds(2));
        assertEquals(Color.RED, ((ColorDrawable) alert.findViewById(R.id.layout1).getBackground()).getColor());
    }

    @Test
    public void anAlertReleasesItsTonePlayerWhenItsTemplateGoes() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        MainActivity main = player.start("UTC", module(1, "Alert", 300, 100, option("Text", "Drill at 10:00")));
        AlertView alert = player.find(AlertView.class).get(0);
        // Passing null takes the current template away, which should tear down the alert view.
        main.showTemplate(null);
        TextPlayer.idle(Duration.ofSeconds(1));
        // The tone player is private, so it is read by reflection; END is the shadow's state once
        // the player is released.
        java.lang.reflect.Field tone = AlertView.class.getDeclaredField("mediaPlayer");
        tone.setAccessible(true);
        // The END state shows release was called on the tone player.
        assertEquals(ShadowMediaPlayer.State.END, org.robolectric.Shadows.shadowOf((android.media.MediaPlayer) tone.get(alert)).getState());
    }

    /** The ticker's text items, in playlist order. */
    private static List<String> texts(MarqueeView ticker) {
        List<String> texts = new ArrayList<>();
        // The playlist is cast to its JSON type to reach its sources; only Text-type sources are
        // counted.
        for (Source source : ((com.soldavan.player.json.Playlist) ticker.getPlaylist()).sources) {
            if ("Text".equals(source.type)) texts.add(source.value);
        }
        return texts;
    }

    /** What the ticker draws now: the bitmaps and their positions, as the canvas records them. */
    private static String drawn(MarqueeView ticker) {
        android.graphics.Canvas canvas = new android.graphics.Canvas();
        ticker.draw(canvas);
        // The shadow canvas records draw calls as text, so two snapshots can be compared as
        // strings.
        return org.robolectric.Shadows.shadowOf(canvas).getDescription();
    }
}
