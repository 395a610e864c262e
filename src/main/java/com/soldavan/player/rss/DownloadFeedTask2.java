/*
 * Downloads and parses one feed source asynchronously with an injected OkHttp client, and reports
 * the Feed, or null on any failure, to a listener on the main thread. A Builder collects the
 * context, source and listener. The constructor then injects the client named "cached" through the
 * application's net component. execute enqueues the request, and its callback parses the body with
 * RssReader20 and tags the feed with the source id. Results go through complete, which posts to
 * the main looper. cancel stops the enqueued call, or reports null at once when no call exists.
 */
package com.soldavan.player.rss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.soldavan.player.PlayerApplication;
import com.soldavan.player.json.Source;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadFeedTask2 {

    private static final String TAG = DownloadFeedTask2.class.getSimpleName();
    /**
     * Bound to the main looper so the listener runs on the UI thread, not on the OkHttp dispatcher
     * thread that delivers responses.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by execute. While it is null, cancel has no request to stop and reports null itself.
     */
    private Call call;
    @Inject @Named("cached") OkHttpClient client;

    public interface OnCompleted {
        public void onDownloadFeedCompleted(Feed feed);
    }

    private final Source source;
    private final OnCompleted listener;

    /**
     * The builder's context must reach the PlayerApplication for injection, and client stays null
     * until the inject call returns. A source is needed before execute, which reads it.
     */
    private DownloadFeedTask2(Builder builder) {
        this.source = builder.source;
        this.listener = builder.listener;
        ((PlayerApplication) builder.context.getApplicationContext()).getNetComponent().inject(this);
    }

    public static class Builder {

        final Context context;
        private OnCompleted listener;
        private Source source;
        private String url;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder onCompleted(OnCompleted listener) {
            this.listener = listener;
            return this;
        }

        public Builder source(Source source) {
            this.source = source;
            return this;
        }


        public DownloadFeedTask2 build() {
            return new DownloadFeedTask2(this);
        }
    }

    public void execute() {
        // HttpUrl.parse returns null for strings it cannot read as an http or https URL, so such
        // sources end here with a null result.
        HttpUrl url = HttpUrl.parse(source.getValue());
        if (url == null) {
            Log.w(TAG, "Invalid URL: " + source.getValue());
            cancel();
            return;
        }
        Request.Builder b = new Request.Builder().url(url);
        try {
            call = client.newCall(b.build());
        } catch (Exception e) {
            Log.w(TAG, "Bad url:" + source.getValue());
            complete(null);
        }
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                Log.w(TAG, e);
                complete(null);
            }

              @Override public void onResponse(Call call, Response response) throws IOException {
                  try {
                      // A non-2xx status is thrown into the catch, so it reports null the same way
                      // a parse error does.
                      if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                      RssReader20 reader = new RssReader20();
                      Feed feed = reader.read(response.body().byteStream());
                      feed.setId(source.id);
                      complete(feed);
                  } catch (Exception e) {
                        Log.w(TAG, e);
                        // A null result is posted to the listener.
                        complete(null);
                  } finally {
                      // Closing the body in finally releases the connection on success and failure
                      // alike.
                      if (response.body() != null) response.body().close();
                  }
              }
        });
    }


    public void cancel() {
        if (call != null) {
            // Cancelling an enqueued OkHttp call ends it through onFailure, which then posts null
            // through complete.
            call.cancel();
        } else {
            complete(null);
        }
    }

    private void complete(final Feed feed) {
        // With no listener nothing is posted. Otherwise the feed, possibly null, reaches the
        // listener later on the main thread, not during this call.
        if (listener != null) {
            handler.post(() -> listener.onDownloadFeedCompleted(feed));
        }
    }

}
