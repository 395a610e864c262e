/*
 * Checks that a TV module streams the URL in its Url option and asks again for a stream that
 * fails. The dispatcher serves a stub HLS playlist and its segment from stubs/web. It answers 200
 * with a body that isn't a playlist for the broken stream, and 404 for any other path. next hands
 * the player's requests to the test one at a time while advancing the main looper, so retry timing
 * is measured in looper time.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.soldavan.player.view.TVView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * TV modules: the stream of the Url option is played, and a stream that fails is asked for again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class TVViewTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // Paths are matched exactly, query included, so any other path gets 404.
                    switch (request.getPath()) {
                        case "/live/stream.m3u8":
                            return file("stubs/web/stream.m3u8", "application/vnd.apple.mpegurl");
                        case "/live/stream0.ts":
                            return file("stubs/web/stream0.ts", "video/mp2t");
                        case "/live/broken.m3u8":
                            return new MockResponse().setBody("not a playlist");
                        default:
                            return new MockResponse().setResponseCode(404);
                    }
                } catch (Exception e) {
                    // A stub file that can't be read turns into 500.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static MockResponse file(String path, String type) throws Exception {
        // The file's bytes are sent as they are, with the given content type.
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(Files.readAllBytes(Paths.get(path))));
    }

    private static String tv(String url) {
        // Module id 19 fills 640 by 360 at the origin, with the volume option set to 0.5.
        return "<module id=\"19\" name=\"Channel\" type=\"TV\" left=\"0\" top=\"0\" width=\"640\" height=\"360\" sequence=\"1\">"
                + "<option name=\"Url\" value=\"" + url + "\"/><option name=\"Volume\" value=\"0.5\"/></module>";
    }

    /** The next request the server gets while the player's main thread runs; null after the given time. */
    private RecordedRequest next(Duration within) throws Exception {
        // Each turn waits up to 20 ms of real time for a request, then advances the looper 20 ms;
        // only the 20 ms steps count against within, so it is looper time.
        for (long waited = 0; waited < within.toMillis(); waited += 20) {
            RecordedRequest request = server.takeRequest(20, TimeUnit.MILLISECONDS);
            if (request != null) return request;
            WebPlayer.idle(Duration.ofMillis(20));
        }
        return null;
    }

    private RecordedRequest next() throws Exception {
        RecordedRequest request = next(Duration.ofSeconds(10));
        if (request == null) throw new AssertionError("no request in time");
        return request;
    }

    @Test
    public void aTVModulePlaysItsStream() throws Exception {
        MainActivity main = WebPlayer.start(tv(server.url("/live/stream.m3u8").toString()));
        TVView tv = WebPlayer.find(main, TVView.class).get(0);
        assertTrue(tv.isStarted());
        assertEquals("/live/stream.m3u8", next().getPath());
        // The playlist is fetched first, then its first segment.
        assertEquals("/live/stream0.ts", next().getPath());
    }

    @Test
    public void aStreamThatFailsIsAskedForAgainTenSecondsLater() throws Exception {
        WebPlayer.start(tv(server.url("/live/broken.m3u8").toString()));
        assertEquals("/live/broken.m3u8", next().getPath());
        // No request in the 9 s after the failure, then one within the next 2 s, so the retry
        // comes between 9 and 11 s later.
        assertNull(next(Duration.ofSeconds(9)));
        assertEquals("/live/broken.m3u8", next(Duration.ofSeconds(2)).getPath());
    }
}
