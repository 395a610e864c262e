/*
 * Sends an AdRequest to the ad service as an HTTP GET and notifies a listener on the main thread.
 * A Builder collects the context, request and listener, and the private constructor injects the
 * Gson instance and the HTTP client. execute builds the query by reflecting over the request's
 * getters and then enqueues the call. The response callback and cancel both end in complete, which
 * posts to the main looper, and every notification carries null.
 */
package com.soldavan.player.taivx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.PlayerApplication;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings({"WeakerAccess"})
public class TaivAdRequestTask {

    private static final String TAG = TaivAdRequestTask.class.getSimpleName();

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final AdRequest adRequest;
    private final OnCompleted listener;
    // Set by execute and read by cancel. Before execute it is null, and cancel then only notifies
    // the listener.
    private Call call;

    @Inject Gson gson;
    @Inject
    @Named("non-cached")
    OkHttpClient client;

    // Bound to the main looper, so listener callbacks run on the main thread whichever thread
    // finishes the call.
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static class Builder {

        final Context context;
        OnCompleted listener;
        AdRequest adRequest;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder adRequest(AdRequest adRequest) {
            this.adRequest = adRequest;
            return this;
        }

        public Builder onCompleted(OnCompleted listener) {
            this.listener = listener;
            return this;
        }

        public TaivAdRequestTask build() {
            return new TaivAdRequestTask(context, adRequest, listener);
        }
    }

    public interface OnCompleted {
        void onQueryAdRequestCompleted(AdRequestResponse response);
    }

    // The application context must be a PlayerApplication or the cast throws. Injection here fills
    // gson and client before execute can use them.
    private TaivAdRequestTask(Context context, AdRequest adRequest, OnCompleted listener) {
        this.listener = listener;
        this.adRequest = adRequest;
        ((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
    }

    public void execute() {

        // getTest is unboxed here, so a null test value throws NullPointerException. A value of
        // true selects the sandbox endpoint.
        String baseUrl = adRequest.getTest() ? "https://sandbox.api.taivx.com/v0/get_ad" : "https://api.taivx.com/v0/get_ad";

        HttpUrl.Builder queryBuilder = HttpUrl.parse(baseUrl).newBuilder();

        // Every no-arg getter except getClass becomes a query parameter named after the getter without its "get" prefix
        for (Method method : adRequest.getClass().getMethods()) {
            if (method.getName().startsWith("get") && method.getParameterTypes().length == 0
                    && method.getDeclaringClass() != Object.class) {
                try {

                    Object ret = method.invoke(adRequest);
                    if (ret != null) {
                        // Drops the three-letter get prefix and keeps the capital letter, so
                        // getPublisherId yields PublisherId.
                        String name = method.getName().substring(3);
                        queryBuilder.addQueryParameter(name, ret.toString());
                    }
                } catch (Exception ex) {
                    // Reflection failures are rethrown unchecked on the caller's thread, before
                    // any network call is made.
                    throw new RuntimeException(ex);
                }
            }
        }

        Request request = new Request.Builder()
                .url(queryBuilder.build())
                .build();

        call = client.newCall(request);
        // enqueue runs the request on the client's thread pool, so execute returns at once and the
        // callbacks below run off the main thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w(TAG, e);
                // cancel() has already reported null for a cancelled call.
                if (!call.isCanceled()) {
                    complete(null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Both the success path and the error path end in cancel, which cancels the
                // finished call and reports null. Nothing is parsed from the body.
                try {
                    // Ensure response
                    if (!response.isSuccessful()) {
                        // Get response as string
                        String msg = response.body().string();
                        Log.w(TAG, msg);
                        throw new IOException("Unexpected code " + response);
                    }
                    // Close response
                    response.body().close();
                    // Mark complete
                    cancel();
                } catch (Exception ex) {
                    Log.w(TAG, ex);
                    cancel();
                }
                finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    // Can be called before execute; it always reports null through complete, even when no call
    // exists yet.
    public void cancel() {
        if (call != null) {
            call.cancel();
        }
        complete(null);
    }

    // With no listener nothing is posted; otherwise the value is captured and delivered later on
    // the main thread.
    private void complete(final AdRequestResponse adRequestResponse) {
        if (listener != null) {
            handler.post(() -> listener.onQueryAdRequestCompleted(adRequestResponse));
        }
    }
}
