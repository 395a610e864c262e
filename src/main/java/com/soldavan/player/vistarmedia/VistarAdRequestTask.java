/*
 * Requests an advertisement for one source by POSTing the serialized AdRequest as JSON to the ad
 * server's get-ad path, then hands the parsed AdResponse, tagged with the source id, back to a
 * listener. The server address is read from shared preferences when the task is built. The HTTP
 * client and Gson are injected through the application's network component. execute() enqueues the
 * call, and complete() posts outcomes to the main thread, where null stands for no ad, a failure
 * or a cancellation.
 */
package com.soldavan.player.vistarmedia;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.Constants;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.vistarmedia.api.models.AdRequest;
import com.soldavan.player.vistarmedia.api.models.AdResponse;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class VistarAdRequestTask {
    private static final String TAG = VistarAdRequestTask.class.getSimpleName();

    /**
     * Ads are requested by POSTing the serialized AdRequest to this endpoint, under the address
     * the PREF_VISTAR_MEDIA_URL setting gives (this one when it is unset).
     */
    private static final String SERVICE_URL = "https://api.vistarmedia.com";
    /**
     * Appended directly to the base address, so a base ending in a slash yields a double slash in
     * the path.
     */
    private static final String GET_AD_PATH = "/api/v1/get_ad/json";

    /**
     * Media type for the request body. RequestBody.create takes its charset from here when it
     * encodes the JSON.
     */
    public static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Main-looper handler, so onAdRequestCompleted runs on the UI thread.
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
        AdRequest adRequest;
        OnCompleted listener;
        /**
         * Passed through untouched and returned with the result, so one listener can tell several
         * concurrent requests apart.
         */
        String sourceId;

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder adRequest(final AdRequest adRequest) {
            this.adRequest = adRequest;
            return this;
        }

        public Builder sourceId(final String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder onCompleted(final OnCompleted listener) {
            this.listener = listener;
            return this;
        }

        public VistarAdRequestTask build() {
            return new VistarAdRequestTask(context, adRequest, sourceId, listener);
        }
    }

    public interface OnCompleted {
        void onAdRequestCompleted(final AdResponse adResponse, final String sourceId);
    }

    private AdRequest adRequest;
    private String sourceId;
    private OnCompleted listener;
    private final String serviceUrl;

    /**
     * Private, so tasks are made through the Builder. The preference is read once here, so a
     * changed URL affects only tasks built afterwards.
     */
    private VistarAdRequestTask(final Context context, final AdRequest adRequest, final String sourceId, final OnCompleted listener) {
        this.sourceId = sourceId;
        this.adRequest = adRequest;
        this.listener = listener;
        this.serviceUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.PREF_VISTAR_MEDIA_URL, SERVICE_URL);

        ((PlayerApplication) context.getApplicationContext())
                .getNetComponent()
                .inject(this);
    }

    public void execute() {
        // adRequest must be set before this runs, and gson must already be injected. Gson
        // serializes a null request as the JSON literal null.
        final String json = gson.toJson(adRequest);

        final Request request = new Request.Builder()
                .url(serviceUrl + GET_AD_PATH)
                .post(RequestBody.create(JSON, json))
                .addHeader("Content-Type", "application/json")
                .build();

        call = client.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(final Call call, final IOException e) {
                Log.w(TAG, e);
                // A network failure is reported to the listener as a null response; a cancelled
                // call has already been reported by cancel().
                if (!call.isCanceled()) {
                    complete(null);
                }
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                try {
                    // Status codes outside 200-299 have their body logged and become an
                    // IOException, so the catch reports null through cancel().
                    if (!response.isSuccessful()) {
                        final String body = response.body().string();
                        Log.w(TAG, body);
                        throw new IOException("Unexpected code " + response);
                    } else if (response.code() == 204) {
                        Log.w(TAG, "Vistar Ad did not clear auction: " + sourceId);
                        complete(null);
                    } else {
                        final AdResponse adResponse = gson.fromJson(response.body().charStream(), AdResponse.class);
                        response.body().close();
                        if (adResponse != null) {
                            // Tags the response so later handling knows which source it belongs
                            // to.
                            adResponse.setSourceId(sourceId);
                            complete(adResponse);
                        } else {
                            // A body that parses to null, such as an empty one, is reported as
                            // null through cancel().
                            cancel();
                        }
                    }
                } catch (final Exception e) {
                    Log.w(TAG, e);
                    cancel();
                } finally {
                    // This second close covers the paths that left the body open. Closing twice
                    // has no effect.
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

    private void complete(final AdResponse response) {
        if (listener != null) {
            // Nothing is delivered when no listener was given.
            handler.post(() -> listener.onAdRequestCompleted(response, sourceId));
        }
    }

}
