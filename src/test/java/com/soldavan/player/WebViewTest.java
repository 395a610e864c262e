package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.soldavan.player.view.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * Web modules: a page, a web app from the package, inline HTML, refresh, basic auth, cache modes,
 * the user agent, the error page and its retry, and the page's bridge to the player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class WebViewTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        MainActivity.Commands.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static String module(int id, String options) {
        return "<module id=\"" + id + "\" name=\"Web" + id + "\" type=\"Web\" left=\"0\" top=\"0\" width=\"480\" height=\"270\" sequence=\"1\">"
                + options + "</module>";
    }

    private static String option(String name, String value) {
        return "<option name=\"" + name + "\" value=\"" + value + "\"/>";
    }

    private static WebView web(MainActivity main) {
        return WebPlayer.find(main, WebView.class).get(0);
    }

    private static String body(WebResourceResponse response) throws Exception {
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void aPageLoadsFromTheServer() throws Exception {
        server.enqueue(new MockResponse().setBody("<h1>Hello</h1>").setHeader("Content-Type", "text/html; charset=utf-8"));
        String url = server.url("/page.html").toString();
        // no scheme in the option: http:// is put in front
        WebView web = web(WebPlayer.start(module(1, option("Uri", url.substring("http://".length())) + option("CacheMode", "Custom Cache"))));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        WebResourceResponse page = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, WebPlayer.get(url));
        assertEquals("text/html", page.getMimeType());
        assertEquals("<h1>Hello</h1>", body(page));
        assertEquals("/page.html", server.takeRequest().getPath());
    }

    @Test
    public void customCacheAnswersFromItsCopyWhenTheServerIsGone() throws Exception {
        server.enqueue(new MockResponse().setBody("kept").setHeader("Content-Type", "text/css"));
        String url = server.url("/offline.css").toString();
        WebView web = web(WebPlayer.start(module(2, option("Uri", url) + option("CacheMode", "Custom Cache"))));
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertEquals("kept", body(client.shouldInterceptRequest(web, WebPlayer.get(url))));

        server.shutdown();
        WebResourceResponse copy = client.shouldInterceptRequest(web, WebPlayer.get(url));
        assertEquals("text/css", copy.getMimeType());
        assertEquals("kept", body(copy));
        // nothing kept for this one: the WebView is left to fail on its own
        assertNull(client.shouldInterceptRequest(web, WebPlayer.get(server.url("/never.css").toString())));
    }

    @Test
    public void aWebAppIsServedFromThePackage() throws Exception {
        File app = new File(WebPlayer.root(), "Media/webapp/7");
        app.mkdirs();
        Files.write(new File(app, "index.html").toPath(), "<p>app</p>".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(WebPlayer.root(), "soldavan-secret.txt").toPath(), "secret".getBytes(StandardCharsets.UTF_8));
        WebView web = web(WebPlayer.start(module(7, option("WebApp", "webapp"))));

        String index = "https://appassets.androidplatform.net/index.html";
        assertEquals(index, shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(web, WebPlayer.get(index));
        assertEquals("text/html", page.getMimeType());
        assertEquals("<p>app</p>", body(page));
        assertEquals(404, client.shouldInterceptRequest(web, WebPlayer.get("https://appassets.androidplatform.net/missing.js")).getStatusCode());
        // a path that climbs out of the app's folder finds nothing
        assertEquals(404, client.shouldInterceptRequest(web,
                WebPlayer.get("https://appassets.androidplatform.net/../../../soldavan-secret.txt")).getStatusCode());
    }

    @Test
    public void aPageGetsNoCameraOrMicrophone() throws Exception {
        WebView web = web(WebPlayer.start(module(8, option("Html", "&lt;b&gt;Hi&lt;/b&gt;"))));
        boolean[] denied = {false};
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://video.example"); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE}; }
            @Override public void grant(String[] resources) { }
            @Override public void deny() { denied[0] = true; }
        });
        assertTrue(denied[0]);
    }

    @Test
    public void inlineHtmlIsShownAndRefreshReloadsIt() throws Exception {
        WebView web = web(WebPlayer.start(module(3, option("Html", "&lt;b&gt;Hi&lt;/b&gt;") + option("Refresh", "10"))));
        ShadowWebView shadow = shadowOf(web);
        assertEquals("<b>Hi</b>", shadow.getLastLoadData().data);
        assertEquals(0, shadow.getReloadInvocations());
        WebPlayer.idle(Duration.ofSeconds(10));
        assertEquals(1, shadow.getReloadInvocations());
        WebPlayer.idle(Duration.ofSeconds(20));
        assertEquals(3, shadow.getReloadInvocations());
    }

    @Test
    public void basicAuthAnswersWithTheCredentials() throws Exception {
        WebView web = web(WebPlayer.start(module(4, option("Uri", "http://localhost:1/") + option("BasicAuthCredentials", "ann;s3cret"))));
        List<String> answered = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answered.add(user + "/" + password);
            }
        };
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "localhost", "test");
        assertEquals("[ann/s3cret]", answered.toString());
    }

    @Test
    public void cacheModeHoldsOnlineAndTurnsCacheOnlyOffline() throws Exception {
        MainActivity main = WebPlayer.start(module(5, option("Uri", "http://localhost:1/") + option("CacheMode", "Cache First")));
        WebView web = web(main);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback network = shadowOf(cm).getNetworkCallbacks().iterator().next();

        network.onAvailable(null);
        WebPlayer.idle(Duration.ofMillis(100));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
        network.onLost(null);
        WebPlayer.idle(Duration.ofMillis(100));
        assertEquals(WebSettings.LOAD_CACHE_ONLY, web.getSettings().getCacheMode());
        network.onAvailable(null);
        WebPlayer.idle(Duration.ofMillis(100));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, web.getSettings().getCacheMode());
    }

    @Test
    public void theUserAgentOptionReplacesThePlayersOwn() throws Exception {
        MainActivity main = WebPlayer.start(module(8, option("Uri", "http://localhost:1/"))
                + module(9, option("Uri", "http://localhost:1/") + option("UserAgent", "TestAgent/1.0")));
        List<WebView> webs = WebPlayer.find(main, WebView.class);
        assertEquals(main.getString(R.string.custom_user_agent), webs.get(0).getSettings().getUserAgentString());
        assertEquals("TestAgent/1.0", webs.get(1).getSettings().getUserAgentString());
    }

    @Test
    public void aFailedPageShowsTheErrorPageThenLoadsAgain() throws Exception {
        String url = server.url("/down.html").toString();
        WebView web = web(WebPlayer.start(module(6, option("Uri", url))));
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
        assertNotNull(RuntimeEnvironment.getApplication().getAssets().open("error.html"));

        WebPlayer.idle(Duration.ofSeconds(29));
        assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
        WebPlayer.idle(Duration.ofSeconds(1));
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void aFailedPageIsNotLoadedAgainOnceItsTemplateIsGone() throws Exception {
        String url = server.url("/down.html").toString();
        MainActivity main = WebPlayer.start(module(12, option("Uri", url)));
        WebView web = web(main);
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", url);
        // the schedule moves on to no template before the retry is due
        main.showTemplate(null);
        WebPlayer.idle(Duration.ofSeconds(31));
        assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void thePageTalksToThePlayerThroughTheBridge() throws Exception {
        MainActivity main = WebPlayer.start(module(10, option("Uri", "http://localhost:1/")));
        WebView web = web(main);
        JavascriptInterfaceObject client = (JavascriptInterfaceObject) shadowOf(web).getJavascriptInterface("Client");

        assertEquals(WebPlayer.KEY, client.getDeviceKey());
        assertEquals("en", client.getLanguageCode());
        assertEquals("UTC", client.getDeviceTimeZoneID());
        assertTrue(client.getDeviceTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertEquals(480, client.getWidth());
        assertEquals(android.os.Build.MODEL, client.getDevice());

        List<String> commands = new ArrayList<>();
        main.addOnCommandListener((name, arg) -> commands.add(name + "=" + arg));
        client.sendCommand("door", "open");
        assertEquals("[door=open]", commands.toString());

        main.handleCommand(new com.soldavan.player.json.Command("greeting", "it's me"));
        assertTrue(client.getCommandMap().contains("\"Arg\":\"it\\u0027s me\""));

        List<String> callbacks = new ArrayList<>();
        web.addOnCallbackListener(vars -> callbacks.add(String.join(",", vars)));
        client.callback("a", "b");
        WebPlayer.idle(Duration.ofMillis(10));
        assertEquals("[a,b]", callbacks.toString());
    }

    @Test
    public void aCommandToThePlayerReachesThePage() throws Exception {
        MainActivity main = WebPlayer.start(module(11, option("Uri", "http://localhost:1/")));
        WebView web = web(main);
        main.handleCommand(new com.soldavan.player.json.Command("greeting", "it's me"));
        WebPlayer.idle(Duration.ofMillis(10));
        assertEquals("document.dispatchEvent(new CustomEvent('SoldaVan.Command', { detail: "
                        + "'{\"name\":\"greeting\",\"arg\":\"it\\'s me\"}' }));",
                shadowOf(web).getLastEvaluatedJavascript());
    }
}
