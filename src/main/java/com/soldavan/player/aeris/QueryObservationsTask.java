/*
 * Fetches the current observations for one location over HTTP and hands the parsed Response to a
 * listener on the main thread. A Builder collects the context, location and listener. The
 * constructor reads the service URL from the default shared preferences and has the application's
 * network component inject gson and client, so both are set before execute can run. execute
 * enqueues one OkHttp call whose callback parses the body with Gson into an AerisCall. A
 * successful result goes to complete, and a failure ends in complete(null), either directly or
 * through cancel.
 */
package com.soldavan.player.aeris;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.Constants;
import com.soldavan.player.PlayerApplication;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class QueryObservationsTask {
    private static final String TAG = QueryObservationsTask.class.getSimpleName();
    /**
     * The service's own address; the PREF_WEATHER_URL setting replaces it.
     */
    private static final String SERVICE_URL = "https://api.aerisapi.com";

    public interface OnCompleted {
        void onQueryConditionsCompleted(Response response);
    }

    /**
     * A listener left unset is allowed: complete then posts nothing.
     */
    public static class Builder {
        final Context context;
        String location;
        OnCompleted listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder location(String location) {
            this.location = location;
            return this;
        }

        public Builder onCompleted(OnCompleted listener) {
            this.listener = listener;
            return this;
        }

        public QueryObservationsTask build() {
            return new QueryObservationsTask(context, location, listener);
        }
    }

    @Inject
    Gson gson;

    @Inject
    @Named("non-cached")
    OkHttpClient client;

    private Call call;
    private final OnCompleted listener;
    private final String location;
    private final String serviceUrl;
    /**
     * Bound to the main looper so the listener runs on the main thread, whichever OkHttp thread
     * finished the call.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private QueryObservationsTask(Context context, String location, OnCompleted listener) {
        this.listener = listener;
        this.location = location;
        // Read once here, so changing the preference later does not affect a task that is already
        // built.
        this.serviceUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.PREF_WEATHER_URL, SERVICE_URL);

        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
    }

    /**
     * Asynchronously query Aeris for the current observations at the location.
     */
    public void execute() {
        // Uri.encode keeps the location a single path segment, for example "a b,c" becomes
        // "a%20b%2Cc".
        String url = serviceUrl + "/observations/" + Uri.encode(location) +
                "?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";

        Request request = new Request.Builder()
                .url(HttpUrl.parse(url))
                .build();

        // Kept so that cancel can stop it; calling execute twice replaces it, and cancel then
        // reaches only the newer call.
        call = client.newCall(request);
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
            public void onResponse(Call call, okhttp3.Response response) throws IOException {
                try {
                    if (!response.isSuccessful()) {
                        // only the status code, the URL carries the client secret
                        throw new IOException("Unexpected code " + response.code());
                    }

                    // An empty body makes fromJson return null, and the getSuccess call below then
                    // throws. The catch turns that into cancel, so the listener still gets null.
                    AerisCall aerisCall = gson.fromJson(
                            response.body().charStream(),
                            AerisCall.class);

                    // Closed here on the success path; the finally block also covers exceptions
                    // thrown before this line.
                    response.body().close();

                    if (aerisCall.getSuccess()) {
                        complete(aerisCall.getResponse());
                    } else {
                        // A reply whose success flag is false is handled like a failure: cancel
                        // posts null.
                        cancel();
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                    cancel();
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    /**
     * Every call posts another null, even after a result was delivered.
     */
    public void cancel() {
        // call is still null before execute, yet the listener is told null all the same.
        if (call != null) {
            call.cancel();
        }

        // notify listener
        complete(null);
    }

    private void complete(final Response response) {
        if (listener != null) {
            handler.post(() -> {
                listener.onQueryConditionsCompleted(response);
            });
        }
    }
}
