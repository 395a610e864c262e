/*
 * Starts a TextPlayer with Clock modules, each with an id, a type, a size and options, and checks
 * what each kind of clock shows. The digital clock is checked through the text sent in its
 * /Render/Text requests, the real-time clock through its view's text, and the analog clock through
 * the lines it draws on a shadow canvas. Times are compared with ZonedDateTime.now in the zone
 * given to start, allowing the minute before. Each test gets a fresh player, which is closed
 * afterwards.
 */
package com.soldavan.player;

import static com.soldavan.player.TextPlayer.module;
import static com.soldavan.player.TextPlayer.option;
import static com.soldavan.player.TextPlayer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

import com.soldavan.player.view.internal.AnalogClockView;
import com.soldavan.player.view.internal.DigitalClockView;
import com.soldavan.player.view.internal.RealTimeClockView;

import java.time.Duration;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowCanvas;

/**
 * The clock module: digital, analog and real-time clocks in the device's time zone, and the
 * digital clock's formats.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ClockTest {
    /**
     * A fresh TextPlayer per test, closed in tearDown so the next test starts with none running.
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

    /** A zone whose clock differs from this machine's. */
    private static String otherZone() {
        // This machine's current offset from UTC, including any daylight saving.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // A zone on the other side of UTC: Pago_Pago is 11 hours behind and Kiritimati 14 ahead,
        // so a clock that used the machine's zone instead of the device zone would show the wrong
        // time.
        return offset >= 0 ? "Pacific/Pago_Pago" : "Pacific/Kiritimati";
    }

    @Test
    public void digitalAnalogAndRealTimeClocksShowTheDeviceZonesTime() throws Exception {
        String zone = otherZone();
        player.start(zone, module(1, "Clock", 300, 100, option("ClockType", "Digital"))
                + module(2, "Clock", 200, 200, option("ClockType", "Analog"))
                + module(3, "Clock", 400, 100, option("ClockType", "Realtime")));
        // Waits for the first digital render, then runs the looper for a second so the other
        // clocks update.
        waitFor(() -> !player.requests("/Render/Text").isEmpty());
        TextPlayer.idle(Duration.ofSeconds(1));
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(zone));

        // Only module 1 is digital, so the first /Render/Text request carries its text.
        String digital = player.requests("/Render/Text").get(0).getRequestUrl().queryParameter("text");
        assertTrue(digital, near(now, digital, DateTimeFormatter.ofPattern("h:mm a", Locale.US)));

        String realTime = player.find(RealTimeClockView.class).get(0).getText().toString();
        // "yyyy MM dd HH:mm" prints exactly 16 characters, which is why only the first 16 of the
        // real-time text are compared.
        assertTrue(realTime, near(now, realTime.substring(0, 16), DateTimeFormatter.ofPattern("yyyy MM dd HH:mm")));

        // the hour hand is the line drawn after the 60 ticks
        Canvas canvas = new Canvas();
        player.find(AnalogClockView.class).get(0).draw(canvas);
        ShadowCanvas.LinePaintHistoryEvent hand = shadowOf(canvas).getDrawnLine(60);
        // atan2(dx, -dy) gives the angle clockwise from twelve o'clock, with y growing downward on
        // screen; a hand pointing right gives 90 degrees.
        double degrees = Math.toDegrees(Math.atan2(hand.stopX - hand.startX, hand.startY - hand.stopY));
        // 30 degrees per hour: 90 degrees reads as 3.0, and 14:30 is expected as 2 + 30/60 = 2.5.
        double shown = ((degrees + 360) % 360) / 30, expected = (now.getHour() % 12) + now.getMinute() / 60.0;
        double diff = Math.abs(shown - expected);
        // 0.05 hours is 3 minutes; min(diff, 12 - diff) allows for the wrap at twelve, so 11.98
        // against 0.01 counts as a 0.03 difference.
        assertTrue(shown + " hours shown, " + expected + " expected", Math.min(diff, 12 - diff) < 0.05);
    }

    @Test
    public void theDigitalClockPrintsEachFormatAndFallsBackToShortTime() throws Exception {
        String[] codes = {"t", "T", "d", "M", "D", "f", "x"};
        StringBuilder modules = new StringBuilder();
        // Each module gets width 101 + i, so a request's w parameter maps back to its code: w=104
        // gives index 3, "M".
        for (int i = 0; i < codes.length; i++) {
            modules.append(module(i + 1, "Clock", 101 + i, 50, option("ClockType", "Digital") + option("DateTimeFormat", codes[i])));
        }
        player.start("UTC", modules.toString());
        waitFor(() -> player.requests("/Render/Text").size() >= codes.length);
        Map<String, String> printed = new HashMap<>();
        for (RecordedRequest r : player.requests("/Render/Text")) {
            // Keyed by code, so the order in which the renders arrived does not matter.
            printed.put(codes[Integer.parseInt(r.getRequestUrl().queryParameter("w")) - 101], r.getRequestUrl().queryParameter("text"));
        }
        // The separator before AM or PM may be a plain space or U+202F, the narrow no-break space.
        String s = "[\\s\\u202F]", time = "\\d{1,2}:\\d{2}", day = "[A-Z][a-z]+day, [A-Z][a-z]+ \\d{1,2}, \\d{4}";
        assertTrue(printed.get("t"), printed.get("t").matches(time + s + "[AP]M"));
        assertTrue(printed.get("T"), printed.get("T").matches(time + ":\\d{2}" + s + "[AP]M"));
        assertTrue(printed.get("d"), printed.get("d").matches("\\d{1,2}/\\d{1,2}/\\d{2}"));
        assertTrue(printed.get("M"), printed.get("M").matches("[A-Z][a-z]+ \\d{1,2}"));
        assertTrue(printed.get("D"), printed.get("D").matches(day));
        // The full format may or may not include a comma and the word "at" between the date and
        // the time.
        assertTrue(printed.get("f"), printed.get("f").matches(day + ",? (at )?" + time + s + "[AP]M"));
        // "x" is not one of the other codes, and the test expects it to print the same short time
        // as "t".
        assertEquals(printed.get("t"), printed.get("x"));
    }

    @Test
    public void theDigitalClockKeepsItsTimeWhenARenderIsNoImage() throws Exception {
        player.start("UTC", module(1, "Clock", 300, 100, option("ClockType", "Digital")));
        DigitalClockView clock = player.find(DigitalClockView.class).get(0);
        // Waits until the first render has become a bitmap on the view.
        waitFor(() -> clock.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) clock.getDrawable()).getBitmap();
        // the next minute's render answers with no image, which the device's decoder gives no bitmap for
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // An empty MockResponse: a successful answer with no image in its body.
        player.answers.put("/Render/Text", new MockResponse());
        int renders = player.requests("/Render/Text").size();
        // Moving the clock 60 seconds brings the next minute's render, answered by the empty
        // response.
        TextPlayer.idle(Duration.ofSeconds(60));
        waitFor(() -> player.requests("/Render/Text").size() > renders);
        // Gives the response time to be handled off the main thread, then runs whatever that work
        // posted.
        Thread.sleep(300);
        TextPlayer.idle(Duration.ofMillis(100));
        assertFalse(shown.isRecycled());
        // The earlier bitmap must still be shown and must not be recycled.
        assertSame(shown, ((BitmapDrawable) clock.getDrawable()).getBitmap());
    }

    @Test
    public void theRealTimeClockDrawsInItsForeColor() throws Exception {
        player.start("UTC", module(1, "Clock", 400, 100, option("ClockType", "Realtime") + option("ForeColor", "FF0000")));
        // ForeColor is given as six hex digits, RGB, and the test expects it as an opaque colour,
        // 0xFFFF0000.
        assertEquals(0xFFFF0000, player.find(RealTimeClockView.class).get(0).getCurrentTextColor());
    }

    /** Whether the text is the time printed for now or for the minute before. */
    private static boolean near(ZonedDateTime now, String text, DateTimeFormatter format) {
        // U+202F becomes a plain space so it matches the pattern's output, and the minute before
        // is accepted in case the clock printed just before the minute changed.
        return text.replace('\u202F', ' ').equals(format.format(now))
                || text.replace('\u202F', ' ').equals(format.format(now.minusMinutes(1)));
    }
}
