/*
 * Reports one ad play to the ad exchange's plays endpoint for a single ad unit and tells a
 * listener on the main thread whether the service accepted it. Built through Builder, it reads its
 * base URL from default shared preferences. The constructor then injects Gson and the non-cached
 * OkHttpClient, before execute() may run. execute() serialises the Play and enqueues the POST, and
 * each outcome passes through complete(), which posts the boolean to the main looper. No response
 * body is parsed: any 2xx status counts as success.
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
import com.soldavan.player.placeexchange.play.Play;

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

public class RecordPlayTask {
    public final static MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * The service's own address; the PREF_PLACE_EXCHANGE_URL setting replaces it.
     */
    private final static String SERVICE_URL = "https://api.placeexchange.com";
    private final static String TAG = "RecordPlayTask";

    /**
     * Main-looper handler so onRecordPlayCompleted runs on the main thread, not on OkHttp's
     * callback thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnCompleted listener;

    private final String sourceId;
    private final String id;
    private final String name;
    private final Play play;
    private final String serviceUrl;
    private Call call;

    @Inject
    Gson gson;

    @Inject
    @Named("non-cached")
    OkHttpClient client;

    /**
     * gson and client are only set by the inject call at the end, and the application context must
     * be a PlayerApplication for the cast to succeed.
     */
    private RecordPlayTask(Context context, String sourceId, String id, String name, Play play, OnCompleted listener) {
        this.listener = listener;
        this.sourceId = sourceId;
        this.id = id;
        this.name = name;
        this.play = play;
        // For id "42" and name "lobby" the request goes to serviceUrl +
        // "/v3/orgs/42/adunits/lobby/plays?imp_x=1".
        this.serviceUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(Constants.PREF_PLACE_EXCHANGE_URL, SERVICE_URL);
        ((PlayerApplication)context.getApplicationContext()).getNetComponent().inject(this);
    }

    public void execute() {
        // Gson serialises the Play as the request body.
        String jsonJody = gson.toJson(this.play);

        // https://api.placeexchange.com/v3/orgs/{org_id}/adunits/{adunit_id}/plays?imp_x=1
        Request request = new Request.Builder()
                .url(serviceUrl + "/v3/orgs/" + this.id + "/adunits/" + this.name + "/plays?imp_x=1")
                .post(RequestBody.create(JSON, jsonJody)).addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "")
                .build();

        this.call = client.newCall(request);
        this.call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e);
                // cancel() has already reported false for a cancelled call.
                if (!call.isCanceled()) {
                    complete(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {

                    // A non-2xx status logs its body at debug level and throws, so the catch
                    // reports false through cancel().
                    if (!response.isSuccessful()) {
                        Log.d(TAG, response.body().string());
                        throw new IOException("Unexpected code " + response);
                    } else {
                        complete(true);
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
     * Posts false at once; onFailure then sees the call as cancelled and stays silent, so a cancel
     * before any failure yields a single report.
     */
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
        complete(false);
    }

    /**
     * With no listener the outcome is dropped.
     */
    private void complete(boolean success) {
        if (listener != null) {
            handler.post(() -> listener.onRecordPlayCompleted(success));
        }
    }

    /**
     * Nothing is validated; unset fields reach the task as null.
     */
    public static class Builder {
        final Context context;
        String sourceId;
        String id;
        String name;
        Play play;
        OnCompleted listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder play(Play play) {
            this.play = play;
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

        public RecordPlayTask build() {
            return new RecordPlayTask(context, sourceId, id, name, play, listener);
        }
    }

    /**
     * true only for a 2xx response; false for network errors, HTTP errors or cancellation.
     */
    public interface OnCompleted {
        void onRecordPlayCompleted(boolean result);
    }

}
