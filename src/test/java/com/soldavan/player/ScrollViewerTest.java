/*
 * Checks that a ScrollViewer module gathers the modules whose top lies inside its area into one
 * scrolling column, and that its carets move that column. page builds Web modules 400 by 150;
 * three of them start inside the 200-high viewer, and one at top 300 stays on the main layout.
 * frames draws the window repeatedly while advancing the looper, because the scroll moves as the
 * screen is drawn.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.soldavan.player.api.RevelControl;
import com.soldavan.player.view.ComboView;
import com.soldavan.player.view.WebView;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Scroll viewer modules: the modules that start inside one play in its column, and its carets
 * scroll the column.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class ScrollViewerTest {

    private static String page(int id, int top, String text) {
        // The id doubles as the sequence, so the pages play in id order.
        return "<module id=\"" + id + "\" name=\"P" + id + "\" type=\"Web\" left=\"0\" top=\"" + top
                + "\" width=\"400\" height=\"150\" sequence=\"" + id + "\"><option name=\"Html\" value=\"" + text + "\"/></module>";
    }

    @Test
    public void theScrollViewerPlaysAndScrollsTheModulesInsideIt() throws Exception {
        MainActivity main = WebPlayer.start(
                "<module id=\"1\" name=\"More\" type=\"ScrollViewer\" left=\"0\" top=\"0\" width=\"400\" height=\"200\" sequence=\"1\"/>"
                + page(2, 0, "one") + page(3, 50, "two") + page(4, 100, "three")
                + page(5, 300, "outside"));
        ComboView combo = WebPlayer.find(main, ComboView.class).get(0);
        List<RevelControl> column = combo.getControls();
        assertEquals(3, column.size());
        assertEquals("one", shadowOf((WebView) column.get(0)).getLastLoadData().data);
        assertEquals("three", shadowOf((WebView) column.get(2)).getLastLoadData().data);

        int onScreen = 0;
        for (Iterator<? extends RevelControl> it = WebPlayer.find(main, MainLayout.class).get(0).getModules(); it.hasNext(); it.next()) onScreen++;
        assertEquals(2, onScreen);   // the scroll viewer and the page outside it

        View top = combo.findViewById(R.id.top_caret), bottom = combo.findViewById(R.id.bottom_caret);
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // The bottom caret scrolls to the end of the column, and the carets swap visibility.
        bottom.performClick();
        frames(main);
        assertEquals(250, combo.getScrollView().getScrollY());   // 3 x 150 in a column 200 high
        assertEquals(View.VISIBLE, top.getVisibility());
        assertEquals(View.GONE, bottom.getVisibility());

        top.performClick();
        frames(main);
        assertEquals(0, combo.getScrollView().getScrollY());
        assertEquals(View.GONE, top.getVisibility());
        assertEquals(View.VISIBLE, bottom.getVisibility());

        // With the carets hidden, the bottom caret is gone even though the column still holds
        // more.
        combo.setShowCarets(false);
        assertEquals(View.GONE, bottom.getVisibility());
    }

    /** One second of screen frames: the scroller moves as the screen is drawn. */
    private static void frames(MainActivity main) {
        View screen = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms make 960 ms of looper time, with the scroll advanced at each draw.
        for (int i = 0; i < 60; i++) {
            WebPlayer.idle(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }
}
