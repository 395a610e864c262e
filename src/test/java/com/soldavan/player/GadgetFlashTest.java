/*
 * Each test starts the player on one module's XML through WebPlayer.start, finds the module's web
 * view and checks the URL it last loaded. For gadgets, the expected address comes from url(): the
 * Source option becomes the url parameter, size and device key become up_rd parameters, and the
 * other options become up_ parameters. Command placeholders in option values are filled from the
 * static MainActivity.Commands map, which setUp empties before each test. Flash tests write the
 * movie under WebPlayer.root() and check that the container page loads first and then receives a
 * javascript initialize call.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebViewClient;

import com.soldavan.player.view.FlashView;
import com.soldavan.player.view.GadgetView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Gadget modules (options become up_ parameters, with stored commands put in) and Flash modules
 * (the SWF handed to the container page).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class GadgetFlashTest {
    /**
     * Appears only URL-encoded as the url parameter, never as an up_Source parameter.
     */
    private static final String SOURCE = "http://localhost:8080/Web/gadget.xml";

    @Before
    public void setUp() {
        // The map is static, so commands stored by an earlier test would otherwise fill this
        // test's placeholders.
        MainActivity.Commands.clear();
    }

    /**
     * The Size value is escaped XML, so the parsed option is "big & bold"; the greeting is
     * inserted as given, so callers pass a placeholder.
     */
    private static String gadget(String greeting) {
        return "<module id=\"17\" name=\"Greeting\" type=\"Gadget\" left=\"0\" top=\"0\" width=\"640\" height=\"300\" sequence=\"1\">"
                + "<option name=\"Source\" value=\"" + SOURCE + "\"/>"
                + "<option name=\"Greeting\" value=\"" + greeting + "\"/>"
                + "<option name=\"Size\" value=\"big &amp; bold\"/></module>";
    }

    /**
     * Callers pass the greeting already encoded; for example, "big & bold" is expected as
     * big%20%26%20bold, with spaces as %20 and the ampersand as %26.
     */
    private static String url(String greeting) {
        return "https://gadgets.example/gadgets/ifr?url=" + Uri.encode(SOURCE) + "&up_rdW=640&up_rdH=300&up_rdKey="
                + WebPlayer.KEY + "&lang=en&up_Greeting=" + greeting + "&up_Size=big%20%26%20bold";
    }

    @Test
    public void aGadgetLoadsWithItsOptionsAndStoredCommands() throws Exception {
        // The command is stored before start so that the first load already has it, with its space
        // encoded as %20.
        MainActivity.Commands.put("greeting", new com.soldavan.player.json.Command("greeting", "Hello there"));
        MainActivity main = WebPlayer.start(gadget("*|COMMAND[greeting]|*"));
        GadgetView view = WebPlayer.find(main, GadgetView.class).get(0);
        assertEquals(url("Hello%20there"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aFailedGadgetShowsTheErrorPageAndLoadsAgainWithTheLatestCommand() throws Exception {
        MainActivity main = WebPlayer.start(gadget("*|COMMAND[greeting]|*"));
        GadgetView view = WebPlayer.find(main, GadgetView.class).get(0);
        // no such command yet: the value is left empty
        assertEquals(url(""), shadowOf(view).getLastLoadedUrl());

        // The command arrives after the page has loaded, so it only shows up once the view loads
        // again.
        main.handleCommand(new com.soldavan.player.json.Command("greeting", "Hi"));
        shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", url(""));
        assertEquals("file:///android_asset/error.html", shadowOf(view).getLastLoadedUrl());
        // Thirty seconds of looper time gives the view time to retry, and the retry now fills the
        // placeholder with "Hi".
        WebPlayer.idle(Duration.ofSeconds(30));
        assertEquals(url("Hi"), shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aFlashMovieIsHandedToTheContainerPage() throws Exception {
        // The name matches the module's File option.
        File swf = new File(WebPlayer.root(), "Media/5!movie.swf");
        swf.getParentFile().mkdirs();
        // Only the file's presence matters here: aMissingFlashMovieLoadsNothing shows that without
        // it nothing is loaded.
        Files.write(swf.toPath(), "FWS".getBytes(StandardCharsets.US_ASCII));
        MainActivity main = WebPlayer.start("<module id=\"18\" name=\"Movie\" type=\"Flash\" left=\"0\" top=\"0\" width=\"640\" height=\"300\" sequence=\"1\">"
                + "<option name=\"Quality\" value=\"high\"/><option name=\"File\" value=\"5!movie.swf\"/></module>");
        FlashView view = WebPlayer.find(main, FlashView.class).get(0);

        String container = "file:///android_asset/container.html";
        assertEquals(container, shadowOf(view).getLastLoadedUrl());
        String page = new String(RuntimeEnvironment.getApplication().getAssets().open("container.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("function initialize(swfUrl, flashVars, params)"));

        // The initialize call is only sent once the container reports that it has finished
        // loading.
        shadowOf(view).getWebViewClient().onPageFinished(view, container);
        assertEquals("javascript:initialize(\"file://" + swf.getPath() + "\", \"Quality=high&DeviceKey=" + WebPlayer.KEY + "\", \"\");",
                shadowOf(view).getLastLoadedUrl());

        // Removing the template must lead to the view's destruction within one second of looper
        // time.
        main.showTemplate(null);
        WebPlayer.idle(Duration.ofSeconds(1));
        assertTrue(shadowOf(view).wasDestroyCalled());
    }

    @Test
    public void aMissingFlashMovieLoadsNothing() throws Exception {
        MainActivity main = WebPlayer.start("<module id=\"18\" name=\"Movie\" type=\"Flash\" left=\"0\" top=\"0\" width=\"640\" height=\"300\" sequence=\"1\">"
                + "<option name=\"File\" value=\"9!gone.swf\"/></module>");
        // Not even the container page is loaded when the file is absent.
        assertNull(shadowOf(WebPlayer.find(main, FlashView.class).get(0)).getLastLoadedUrl());
    }
}
