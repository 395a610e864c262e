/*
 * Sends one ad request for a single ad unit to the ad exchange service and hands the parsed
 * auction response, or null, to a listener on the main thread. The constructor, reached through
 * Builder.build(), reads the base URL from default shared preferences and then injects Gson and
 * the non-cached OkHttpClient, so both exist before execute(). execute() serialises the request
 * and enqueues the POST. Every outcome on OkHttp's callback thread goes through complete(), which
 * posts to the main looper.
 */
package com.soldavan.player.placeexchange;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.Constants;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.placeexchange.adrequest.AdRequest;
import com.soldavan.player.placeexchange.adrequest.response.AdRequestResponse;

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

public class PlaceExchangeAdRequestTask {
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The service's own address; the PREF_PLACE_EXCHANGE_URL setting replaces it.
     */
    private final static String SERVICE_URL = "https://api.placeexchange.com";
    private final static String TAG = "PlaceExchangeAdRequestTask";

    /**
     * Bound to the main looper so the listener runs on the main thread, not on OkHttp's worker
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnCompleted listener;

    /**
     * Not sent to the service; it is stamped onto a parsed response and named in the no-fill log
     * line.
     */
    private final String sourceId;
    private final String id;
    private final String name;
    private final AdRequest adRequest;
    private final String serviceUrl;
    /**
     * Null until execute() runs, so calling cancel() before execute() only reports null.
     */
    private Call call;

    @Inject
    Gson gson;

    @Inject
    @Named("non-cached")
    OkHttpClient client;

    /**
     * gson and client stay null until the inject call that ends this constructor, and the
     * application context must be a PlayerApplication or the cast throws.
     */
    private PlaceExchangeAdRequestTask(Context context, String sourceId, String id, String name, AdRequest adRequest, OnCompleted listener) {
        this.listener = listener;
        this.sourceId = sourceId;
        this.id = id;
        this.name = name;
        this.adRequest = adRequest;
        // Without the preference, id "42" and name "lobby" give SERVICE_URL +
        // "/v3/orgs/42/adunits/lobby/adrequests?format=json".
        this.serviceUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.PREF_PLACE_EXCHANGE_URL, SERVICE_URL);
        ((PlayerApplication)context.getApplicationContext()).getNetComponent().inject(this);
    }

    public void execute() {
        String jsonJody = gson.toJson(adRequest);

        // https://api.placeexchange.com/v3/orgs/{org_id}/adunits/{adunit_id}/adrequests?format=json
        Request request = new Request.Builder()
                .url(serviceUrl + "/v3/orgs/" + this.id + "/adunits/" + this.name + "/adrequests?format=json")
                .post(RequestBody.create(JSON, jsonJody)).addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "")
                .build();

        this.call = client.newCall(request);
        this.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e);
                // A cancelled call has already been reported as null by cancel().
                if (!call.isCanceled()) {
                    complete(null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    // A non-2xx status logs its body and throws, so the catch calls cancel() and
                    // the listener gets null.
                    if (!response.isSuccessful()) {
                        String body = response.body().string();
                        Log.w(TAG, body);
                        throw new IOException("Unexpected code " + response);
                    } else {
                        // 204 is a success without content, meaning no ad cleared the auction; it
                        // is reported as null with no parsing.
                        if (response.code() == 204) {
                            Log.w(TAG, "PlaceExchange Ad did not clear auction: " + sourceId);
                            complete(null);
                        } else {
                            // Gson gives null for an empty body, which leads to the null report
                            // below.
                            AdRequestResponse adResponse = gson.fromJson(response.body().charStream(), AdRequestResponse.class);
                            response.body().close();

                            if (adResponse != null) {
                                adResponse.setSourceId(sourceId);
                                complete(adResponse);
                            } else {
                                cancel();
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, e);
                    cancel();
                } finally {
                    // Runs on every path so the body and its connection are released.
                    if (response.body() != null) {
                        response.body().close();
                    }
                }

            }
        });
    }

    /**
     * Reports null at once instead of waiting for onFailure, which is why that callback skips
     * cancelled calls.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
        complete(null);
    }

    /**
     * With no listener the result is dropped.
     */
    private void complete(AdRequestResponse response) {
        if (listener != null) {
            handler.post(() -> listener.onQueryAdRequestCompleted(response));
        }
    }

    /**
     * No field is checked: unset values reach the task as null, and a null id or name shows up as
     * "null" in the URL.
     */
    public static class Builder {
        final Context context;
        String sourceId;
        String id;
        String name;
        AdRequest adRequest;
        OnCompleted listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder adRequest(AdRequest adRequest) {
            this.adRequest = adRequest;
            return this;
        }

        public Builder sourceId(String sourceId) {
            this.sourceId = sourceId;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder onCompleted(OnCompleted listener) {
            this.listener = listener;
            return this;
        }

        public PlaceExchangeAdRequestTask build() {
            return new PlaceExchangeAdRequestTask(context, sourceId, id, name, adRequest, listener);
        }
    }

    public interface OnCompleted {
        void onQueryAdRequestCompleted(AdRequestResponse response);
    }

}
