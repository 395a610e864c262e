/*
 * Downloads one URL, passed as the first execute() argument, into the media file of a File record
 * using OkHttp, and reports the outcome through that record's isDownloaded flag and an optional
 * OnCompleted listener. doInBackground skips the work when the file already exists, creates
 * missing parent folders, and streams the response body to disk, deleting a partial file if
 * writing fails. Any failure cancels the task, so AsyncTask calls onCancelled instead of
 * onPostExecute, and on either path the listener is called once.
 */
package com.soldavan.player;

import android.os.AsyncTask;
import android.util.Log;

import com.soldavan.player.json.File;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

public class DownloadFileTask extends AsyncTask<String, Void, Void> {
    private static final String TAG = DownloadFileTask.class.getSimpleName();

    private final File file;
    private final OkHttpClient client;
    private OnCompleted listener = null;

    private ConnectionPool pool;

    public DownloadFileTask(File file) {
        this.file = file;
        // The file is marked not downloaded from construction until onPostExecute runs without
        // cancellation.
        this.file.isDownloaded = false;

        // Each task builds its own client, with a pool that holds up to 5 idle connections, each
        // kept alive for 30 seconds.
        pool = new ConnectionPool(5, 30, TimeUnit.SECONDS);
        client = new OkHttpClient.Builder().connectionPool(pool).build();
    }

    public DownloadFileTask(File file, OnCompleted listener) {
        this(file);
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... params) {
        String uriString = params[0];

        Thread.currentThread().setName(TAG);
        try {
            URI uri = new URI(uriString);

            // An existing file counts as done: returning without cancelling leads onPostExecute to
            // mark it downloaded, with no size or content check.
            if (this.file.getMediaFile().exists()) {
                return null;
            }

            if (!this.file.getMediaFile().getParentFile().exists()) {
                this.file.getMediaFile().getParentFile().mkdirs();
            }

            Request request = new Request.Builder().url(uri.toURL()).build();
            Response response = client.newCall(request).execute();
            // A non-2xx status closes the response and reaches the catch below as an IOException.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Download failed: " + response);
            }

            Sink sink = Okio.sink(this.file.getMediaFile());
            BufferedSink buffer = Okio.buffer(sink);
            try {
                buffer.writeAll(response.body().source());
                buffer.close();
            } catch (IOException e) {
                sink.close();
                // The partial file is deleted so that a later run does not take it for a finished
                // download through the exists() check above.
                this.file.getMediaFile().delete();
                throw e;
            }
            sink.close();
        } catch (URISyntaxException | IOException e) {
            Log.w(TAG, e);
            // Calling cancel(true) here makes AsyncTask run onCancelled rather than onPostExecute
            // once this method returns.
            cancel(true);
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        this.file.isDownloaded = false;
        if (this.listener != null)
            this.listener.onDownloadFileCompleted(this.file);
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!isCancelled())
            this.file.isDownloaded = true;

        if (this.listener != null)
            this.listener.onDownloadFileCompleted(this.file);
    }

    public interface OnCompleted {
        void onDownloadFileCompleted(File file);
    }
}
