package com.soldavan.player.webview;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import androidx.webkit.WebViewAssetLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Serves the files of a web app unpacked under a folder of the content package (which may sit on
 * external storage) to a WebViewAssetLoader. A path that leaves the folder or names no file gets a
 * 404 answer.
 */
public class WebappStoragePathHandler implements WebViewAssetLoader.PathHandler {
    private static final String TAG = WebappStoragePathHandler.class.getSimpleName();

    private final File root;

    public WebappStoragePathHandler(Context context, File root) {
        this.root = root;
    }

    @Override
    public WebResourceResponse handle(String path) {
        try {
            String base = root.getCanonicalPath() + File.separator;
            File file = new File(root, path).getCanonicalFile();
            if (file.getPath().startsWith(base) && file.isFile()) {
                return new WebResourceResponse(guessMimeType(file.getName()), null, new FileInputStream(file));
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot open " + path + " under " + root, e);
        }
        return new WebResourceResponse("text/plain", null, 404, "Not Found", null, null);
    }

    private static String guessMimeType(String name) {
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        if (mime == null) {
            mime = URLConnection.guessContentTypeFromName(name);
        }
        return mime != null ? mime : "application/octet-stream";
    }
}
