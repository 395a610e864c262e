package com.soldavan.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.soldavan.player.json.File;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

/**
 * Downloads one URL into the media file of a File record on an OkHttp worker thread, then reports
 * the record to the listener on the main thread. The outcome is carried only in file.isDownloaded.
 */
public class DownloadFileTask2 {
    private static final String TAG = DownloadFileTask2.class.getSimpleName();

    private final String url;
    private final File file;
    private final OnCompleted listener;
    private final Handler handler;
    /**
     * Package-visible rather than private because the generated members injector assigns it
     * directly. It is null until the inject call in the constructor has run.
     */
    @Inject
    @Named("cached")
    OkHttpClient client;
    private Call call;
    private final HttpMethod method;
    private final RequestBody requestBody;

    private DownloadFileTask2(Context context, String url, File file, OnCompleted listener, HttpMethod method, RequestBody requestBody) {
        this.handler = new Handler(Looper.getMainLooper());
        this.url = url;
        this.file = file;
        // Cleared up front so a true value left over from an earlier run never reaches the
        // listener if this run fails early.
        this.file.isDownloaded = false;
        this.listener = listener;
        this.method = method;
        this.requestBody = requestBody;

        ((PlayerApplication)context.getApplicationContext()).getNetComponent().inject(this);
    }

    /**
     * Downloads the URL asynchronously.
     */
    public void execute() {
        // The method and body are chosen at execute time, so a POST with no body still sends an
        // empty entity instead of failing.
        final Request.Builder requestBuilder = new Request.Builder();

        if (method == HttpMethod.POST) {
            if (this.requestBody == null) {
                // Fall back to an empty body when POST was requested without one.
                requestBuilder.post(RequestBody.create(new byte[0], null));
                Log.w(TAG, "Executing POST request without a request body for URL: " + url);
            } else {
                requestBuilder.post(this.requestBody);
            }
        } else { // Default to GET
            requestBuilder.get();
        }

        final Request request;
        try {
            request = requestBuilder.url(HttpUrl.parse(url)).build();
            this.call = client.newCall(request);
        } catch (Exception e) {
            Log.w(TAG, "Bad url or request setup: " + url, e);
            this.file.isDownloaded = false;
            complete(); // Notify completion on failure
            return;
        }
        // OkHttp also calls onFailure when the call is cancelled, so cancel() still ends in
        // exactly one complete() with isDownloaded false.
        call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "Download failed for URL: " + url, e);
                    file.isDownloaded = false;
                    complete(); // Notify completion on failure
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        if (!response.isSuccessful()) {
                            // A 504 is not treated as a failure if a copy from an earlier download
                            // is already on disk; the result then depends only on that file
                            // existing.
                            if (response.code() == 504) {
                            Log.w(TAG, "Gateway timeout (504) for URL: " + url + ". Checking if file already exists.");
                            file.isDownloaded = file.getMediaFile().exists();
                            complete(); // Notify completion
                            return;
                            }
                            throw new IOException("Unexpected code " + response.code() + " for URL: " + url);
                        }
                        // Set before the early exits below; every failure branch after this point
                        // resets it to false.
                        file.isDownloaded = true; // Mark as downloaded since response is successful

                        // Skip the download if the media file already exists
                        if (file.getMediaFile().exists()) {
                            Log.i(TAG, "File already exists, skipping download: " + file.getMediaFile().getAbsolutePath());
                            complete();
                            return;
                        }

                        // Ensure parent directory exists
                        if (!file.getMediaFile().getParentFile().exists()) {
                            if (!file.getMediaFile().getParentFile().mkdirs()) {
                                Log.e(TAG, "Failed to create parent directories for: " + file.getMediaFile().getAbsolutePath());
                                file.isDownloaded = false;
                                complete();
                                return;
                            }
                        }

                        if (response.body() == null) {
                            Log.e(TAG, "Response body is null for URL: " + url);
                            file.isDownloaded = false;
                            complete();
                            return;
                        }

                        // Write the file
                        try (Sink sink = Okio.sink(file.getMediaFile());
                             BufferedSink bufferedSink = Okio.buffer(sink)) {
                            bufferedSink.writeAll(response.body().source());
                        } catch (IOException e) {
                            Log.e(TAG, "Failed to write downloaded file: " + file.getMediaFile().getAbsolutePath(), e);
                            // Deleting the partly written file keeps the exists() checks above
                            // from later treating a truncated file as complete.
                            file.isDownloaded = false; // Mark as not downloaded on write error
                            if (file.getMediaFile().exists()) {
                                file.getMediaFile().delete(); // Attempt to delete partial file
                            }
                        }
                        complete(); // Notify completion
                    } catch (Exception e) {
                         Log.e(TAG, "Error processing response for URL: " + url, e);
                         file.isDownloaded = false;
                         complete();
                    } finally {
                        if (response.body() != null) {
                        response.body().close();
                    }
                    }
                }
            });
        }

    public void cancel() {
        if (call != null && !call.isCanceled()) {
            call.cancel();
            Log.i(TAG, "Download cancelled for URL: " + url);
        }
    }

    /**
     * Callbacks arrive on an OkHttp thread; posting to the main looper means the listener always
     * runs on the UI thread. A null listener just drops the result.
     */
    private void complete() {
        handler.post(() -> {
            if (listener != null) {
                listener.onDownloadFileCompleted(file);
            }
        });
    }

    public static class Builder {
        final Context context;
        String url;
        File file;
        OnCompleted listener;
        HttpMethod method = HttpMethod.GET; // Default to GET
        RequestBody requestBody = null;

        public Builder(Context context) {
            // Only the application context is kept, so a builder or task held past an Activity's
            // life does not retain that Activity.
            this.context = context.getApplicationContext();
        }
        public Builder file(File file) {
            this.file = file;
            return this;
        }
        public Builder onCompleted(OnCompleted listener) {
            this.listener = listener;
            return this;
        }
        public Builder url(String url) {
            this.url = url;
            return this;
        }
        public Builder url(Uri url) {
            this.url = url.toString();
            return this;
        }

        /**
         * Sets the request method to POST and provides the request body.
         * @param requestBody The body for the POST request.
         * @return The Builder instance.
         */
        public Builder post(RequestBody requestBody) {
            this.method = HttpMethod.POST;
            this.requestBody = requestBody;
            return this;
        }

        /**
         * Sets the request method to POST and provides the request body as a JSON string.
         * Sets the Content-Type header to application/json.
         * @param jsonBody The JSON string to be used as the request body.
         * @return The Builder instance.
         */
        public Builder postJson(String jsonBody) {
            this.method = HttpMethod.POST;
            this.requestBody = RequestBody.create(jsonBody, MediaType.parse("application/json; charset=utf-8"));
            return this;
        }

        /**
         * Sets the request method to POST and provides the request body as a string with a specific media type.
         * @param content The string content for the request body.
         * @param mediaTypeString The media type string (e.g., "text/plain", "application/xml").
         * @return The Builder instance.
         */
        public Builder postString(String content, String mediaTypeString) {
            this.method = HttpMethod.POST;
            MediaType mediaType = MediaType.parse(mediaTypeString);
            if (mediaType == null) {
                throw new IllegalArgumentException("Invalid media type string: " + mediaTypeString);
            }
            this.requestBody = RequestBody.create(content, mediaType);
            return this;
        }

        /**
         * Sets the request method to POST and provides the request body as a string with "text/plain" media type.
         * @param content The string content for the request body.
         * @return The Builder instance.
         */
        public Builder postPlainText(String content) {
            return postString(content, "text/plain; charset=utf-8");
        }

        /**
         * Explicitly sets the request method to GET (this is the default).
         * @return The Builder instance.
         */
        public Builder get() {
            this.method = HttpMethod.GET;
            // Drops any body set by an earlier post call, so switching back to GET sends nothing.
            this.requestBody = null; // GET requests typically don't have a body
            return this;
        }

        /**
         * Only url and file are required; the listener is optional and the method defaults to GET.
         */
        public DownloadFileTask2 build() {
            if (this.url == null || this.url.isEmpty()) {
                throw new IllegalStateException("URL cannot be null or empty");
            }
            if (this.file == null) {
                throw new IllegalStateException("File cannot be null");
            }
            return new DownloadFileTask2(context, url, file, listener, method, requestBody);
        }
    }

    public interface OnCompleted {
        public void onDownloadFileCompleted(File result);
    }

    public enum HttpMethod {
        GET,
        POST
    }
}
