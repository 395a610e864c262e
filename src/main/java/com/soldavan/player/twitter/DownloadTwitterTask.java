/*
 * Fetches a user timeline as JSON over OkHttp and hands the parsed StatusData, or null on failure
 * or cancellation, to a callback on the main thread. The Builder collects the id, screen name,
 * service URL and callback, and the constructor fills gson and client by injection. execute()
 * queues the request, and the network callbacks and cancel() all finish through complete(), which
 * posts to the main looper.
 */
package com.soldavan.player.twitter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayerApplication;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads Twitter data.
 */
public class DownloadTwitterTask {

    private static final String TAG = "DownloadTwitterTask";

    @Inject Gson gson;
    @Inject @Named("non-cached") OkHttpClient client;

    /**
     * Bound to the main looper, so every callback runs on the UI thread no matter which thread
     * finished the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnCompleted onCompleted;
    private final String id;

    private final String serviceUrl;
    private final String screenName;

    private Call call;

    private DownloadTwitterTask(Context context,
                                   String id,
                                   String screenName,
                                   String serviceUrl,
                             OnCompleted onCompleted) {
        this.id = id;
        this.screenName = screenName;
        this.serviceUrl = serviceUrl;
        this.onCompleted = onCompleted;
        PlayerApplication application = (PlayerApplication)
                (context.getApplicationContext());
        application.getNetComponent().inject(this);
    }


    public void execute() {
        // The screen name is escaped with Uri.encode (a space becomes %20) but the registration
        // key goes into the path as it is; if HttpUrl.parse cannot read the result it returns
        // null, and the request builder then throws from execute() itself.
        String url = serviceUrl + "/Twitter/Statuses/UserTimeline/" + MainActivity.RegistrationKey + "?screen_name=" + Uri.encode(screenName) + "&format=json";
        Request request = new Request.Builder()
                .url(HttpUrl.parse(url))
                .build();
        call = client.newCall(request);
        // OkHttp runs these callbacks on its own background thread, which is why results go
        // through complete() rather than straight to the listener.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e);
                // cancel() has already posted null for a cancelled call.
                if (!call.isCanceled()) {
                    complete(null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response);
                    }
                    // Gson returns null for an empty body, so setId then throws and the catch
                    // below sends null through cancel().
                    StatusData result = gson.fromJson(response.body().charStream(), StatusData.class);
                    response.body().close();
                    result.setId(id);
                    complete(result);
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                    // Any HTTP or parse error ends here; cancel() stops the call and posts a
                    // single null.
                    cancel();
                } finally {
                    // Covers the error paths, where the close inside the try was never reached.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }


    /**
     * Posts null every time, even if execute() was never called; onFailure checks isCanceled so
     * that a cancelled call does not post a second null.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
        complete(null);
    }


    /**
     * With no listener the result is simply dropped.
     */
    private void complete(final StatusData result) {
        if (onCompleted != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onCompleted.onDownloadTwitterCompleted(result);
                }
            });
        }
    }


    public static class Builder {
        final Context context;
        String id;
        String screenName;
        String serviceUrl;
        OnCompleted onCompleted;

        public Builder(Context context) {
            this.context = context;
            // Default read when the Builder is created; serviceUrl() overrides it, and build()
            // checks no field.
            serviceUrl =  MainActivity.RevelServiceUrl;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder screenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder serviceUrl(String url) {
            this.serviceUrl = url;
            return this;
        }

        public Builder onCompleted(OnCompleted onCompleted) {
            this.onCompleted = onCompleted;
            return this;
        }

        public DownloadTwitterTask build() {
            return new DownloadTwitterTask(context, id, screenName, serviceUrl, onCompleted);
        }
    }

    public interface OnCompleted {
        void onDownloadTwitterCompleted(StatusData result);
    }
}
