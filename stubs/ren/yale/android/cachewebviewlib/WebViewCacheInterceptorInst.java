/*
 * Stand-in for the WebView cache interceptor of cachewebviewlib (ren.yale.android.cachewebviewlib,
 * not served on Maven Central), with the members the player calls. It fetches each GET request of a
 * page with OkHttp, keeps a copy of every successful answer on disk (under java.io.tmpdir, which is
 * the app's cache folder on Android) and answers from that copy when the network fails.
 */
package ren.yale.android.cachewebviewlib;

import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class WebViewCacheInterceptorInst {
    private static final String TAG = "WebViewCacheInterceptor";
    private static final WebViewCacheInterceptorInst INSTANCE = new WebViewCacheInterceptorInst();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build();
    private final File dir = new File(System.getProperty("java.io.tmpdir"), "webview-cache");

    /**
     * The library expects init(new WebViewCacheInterceptor.Builder(context)) on this instance
     * before use, and that builder sets the cache folder, size and timeouts. This stub has no init
     * and fixes them instead: 15 s to connect, 30 s to read, and a folder under java.io.tmpdir
     * that is never trimmed.
     */
    public static WebViewCacheInterceptorInst getInstance() {
        return INSTANCE;
    }

    public WebResourceResponse interceptRequest(WebResourceRequest request) {
        if (request == null || !"GET".equalsIgnoreCase(request.getMethod())) return null;
        return intercept(request.getUrl().toString(), request.getRequestHeaders());
    }

    public WebResourceResponse interceptRequest(String url) {
        return intercept(url, Collections.emptyMap());
    }

    private WebResourceResponse intercept(String url, Map<String, String> headers) {
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return null;
        File body = new File(dir, key(url));
        File type = new File(dir, key(url) + ".type");
        Request.Builder builder = new Request.Builder().url(url);
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) builder.header(h.getKey(), h.getValue());
        }
        try (Response response = client.newCall(builder.build()).execute()) {
            ResponseBody rb = response.body();
            byte[] data = rb != null ? rb.bytes() : new byte[0];
            String contentType = response.header("Content-Type", "application/octet-stream");
            if (response.isSuccessful()) {
                dir.mkdirs();
                Files.write(body.toPath(), data);
                Files.write(type.toPath(), contentType.getBytes(StandardCharsets.UTF_8));
            } else if (body.isFile()) {
                return fromCache(body, type);
            } else if (response.code() >= 300 && response.code() < 400) {
                return null; // a WebResourceResponse cannot carry a redirect: the WebView loads it itself
            }
            String reason = response.message().isEmpty() ? "OK" : response.message();
            return response(contentType, response.code(), reason, data);
        } catch (IOException e) {
            Log.d(TAG, "Network failed for " + url + ": " + e.getMessage());
            return body.isFile() ? fromCache(body, type) : null;
        }
    }

    private WebResourceResponse fromCache(File body, File type) {
        try {
            String contentType = type.isFile()
                    ? new String(Files.readAllBytes(type.toPath()), StandardCharsets.UTF_8) : "application/octet-stream";
            return response(contentType, 200, "OK", Files.readAllBytes(body.toPath()));
        } catch (IOException e) {
            Log.w(TAG, "Cannot read cached " + body, e);
            return null;
        }
    }

    private static WebResourceResponse response(String contentType, int code, String reason, byte[] data) {
        MediaType mt = MediaType.parse(contentType);
        String mime = mt != null ? mt.type() + "/" + mt.subtype() : "application/octet-stream";
        String encoding = mt != null && mt.charset() != null ? mt.charset().name() : null;
        return new WebResourceResponse(mime, encoding, code, reason,
                Collections.singletonMap("Content-Type", contentType), new ByteArrayInputStream(data));
    }

    private static String key(String url) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
