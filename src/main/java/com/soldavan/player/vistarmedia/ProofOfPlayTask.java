/*
 * Reports to the ad server that an advertisement was shown, by sending a GET to the ad's
 * proof-of-play URL with the display time appended. A Builder collects the context, ad, display
 * time and listener. The constructor pulls in the HTTP client and Gson through the application's
 * network component, and execute() enqueues the call on the client's threads. Results reach the
 * listener through complete(), which posts to the main thread: a parsed response on success, and
 * null after a failure, an error status, an unparsable body or cancel().
 */
package com.soldavan.player.vistarmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.vistarmedia.api.models.Advertisement;
import com.soldavan.player.vistarmedia.api.models.ProofOfPlayResponse;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProofOfPlayTask {
    private static final String TAG = ProofOfPlayTask.class.getSimpleName();

    /**
     * Bound to the main looper, so listener callbacks run on the UI thread rather than on the HTTP
     * client's callback thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Call call;

    @Inject
    @Named("non-cached")
    OkHttpClient client;

    @Inject
    Gson gson;

    public static class Builder {
        final Context context;
        OnCompleted listener;

        Advertisement ad;
        /**
         * Appended to the URL as given. No unit conversion happens here.
         */
        long displayTime;

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder advertisement(final Advertisement ad) {
            this.ad = ad;
            return this;
        }

        public Builder onCompleted(final OnCompleted listener) {
            this.listener = listener;
            return this;
        }

        public Builder displayTime(final long displayTime) {
            this.displayTime = displayTime;
            return this;
        }

        public ProofOfPlayTask build() {
            return new ProofOfPlayTask(context, ad, displayTime, listener);
        }
    }

    public interface OnCompleted {
        void onProofOfPlayCompleted(final ProofOfPlayResponse adResponse, final Advertisement ad);
    }

    private Advertisement ad;
    private OnCompleted listener;
    long displayTime;

    /**
     * The context's application object must be a PlayerApplication, or the cast throws. The ad
     * must be set before execute() runs.
     */
    public ProofOfPlayTask(final Context context, final Advertisement ad, final long displayTime, final OnCompleted listener) {
        this.ad = ad;
        this.displayTime = displayTime;
        this.listener = listener;

        ((PlayerApplication) context.getApplicationContext())
                .getNetComponent()
                .inject(this);
    }

    public void execute() {
        final Request request = new Request.Builder()
                .url(ad.getProofOfPlayUrl() + "&display_time=" + displayTime)
                .get()
                .build();

        call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                Log.w(TAG, e);
                // A network failure is reported to the listener as a null response; a cancelled
                // call was already reported by cancel().
                if (!call.isCanceled()) {
                    complete(null);
                }
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // An error status is logged with its body and turned into an IOException,
                        // so the catch below reports null through cancel().
                        final String body = response.body().string();
                        Log.d(TAG, body);
                        throw new IOException("Unexpected code " + response);
                    } else {
                        final ProofOfPlayResponse pop = gson.fromJson(response.body().charStream(), ProofOfPlayResponse.class);
                        response.body().close();
                        if (pop != null) {
                            complete(pop);
                        } else {
                            // A body that parses to null, such as an empty one, is treated as a
                            // failure and reported as null.
                            cancel();
                        }
                    }
                } catch (final Exception e) {
                    Log.w(TAG, e);
                    cancel();
                } finally {
                    // Closing again in finally covers the error and exception paths. Closing a
                    // body that is already closed has no effect.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }

        });
    }

    /**
     * Can be called before execute(). With no call yet, it only posts a null result.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
        complete(null);
    }

    private void complete(final ProofOfPlayResponse response) {
        if (listener != null) {
            // Nothing is posted when no listener was set.
            handler.post(() -> listener.onProofOfPlayCompleted(response, ad));
        }
    }

}
