/*
 * Fetches current weather conditions for a location string over HTTP and delivers the parsed
 * CurrentObservation to a listener on the main thread. A Builder collects the context, location
 * and listener, and the private constructor pulls Gson and the non-cached OkHttpClient from the
 * application's net component. execute() queues the request asynchronously, and the OkHttp
 * callback either completes with the parsed observation or falls back to cancel(). Every outcome,
 * whether success, failure or cancellation, reaches the listener through complete(), which posts
 * to a main-looper Handler; failures arrive as null.
 */
package com.soldavan.player.wunderground;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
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

public class QueryConditionsTask {

  private static final String TAG = "QueryConditionsTask";

  /**
   * The %s is filled by execute() with the URI-encoded location.
   */
  private static final String URL = "https://api.wunderground.com/api/YOUR_WUNDERGROUND_API_KEY/conditions/q/%s.json";

  @Inject
  Gson gson;

  @Inject
  @Named("non-cached")
  OkHttpClient client;

  /**
   * Bound to the main looper, so listener callbacks run on the UI thread even though OkHttp calls
   * back on its own threads.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final OnCompleted listener;
  private final String location;
  /**
   * Stays null until execute() runs, which is why cancel() checks it before cancelling.
   */
  private Call call;

  /**
   * The context's application must be a PlayerApplication; gson and client stay null until the
   * inject call on the next line has run.
   */
  private QueryConditionsTask(Context context, String location, OnCompleted listener) {
    this.listener = listener;
    this.location = location;
    ((PlayerApplication)context.getApplicationContext()).getNetComponent().inject(this);
  }

  public void execute() {
    // Uri.encode escapes spaces and commas, so "San Francisco, CA" becomes
    // "San%20Francisco%2C%20CA" before it is inserted into the path.
    String reqUrl = String.format(URL, Uri.encode(location));
    Request request = new Request.Builder().url(HttpUrl.parse(reqUrl)).build();
    call = client.newCall(request);
    call.enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        Log.w(TAG, e);
        // A failed or cancelled request gives the listener null, the same as a failed parse.
        // cancel() has already posted that null for a cancelled call.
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
          // The body is streamed straight into Gson rather than read into a string first.
          Conditions cond = gson.fromJson(response.body().charStream(), Conditions.class);
          response.body().close();
          complete(cond.getCurrentObservation());
        }
        catch (Exception e) {
          Log.w(TAG, e);
          // Any non-2xx code, parse error or exception from getCurrentObservation goes through
          // cancel(), which cancels the call and posts null to the listener.
          cancel();
        }
        finally {
          // Closes the body on the exception path, where the close inside the try was skipped.
          if (response.body() != null) {
            response.body().close();
          }
        }
      }
    });
  }

  /**
   * Posts null even when execute() was never called, so a caller can rely on getting one
   * completion from a cancel.
   */
  public void cancel() {
    if (call != null) {
      call.cancel();
    }
    complete(null);
  }

  /**
   * With no listener, the result is silently dropped; otherwise values, which may be null, are
   * passed on the main thread.
   */
  private void complete(final CurrentObservation values) {
    if (listener != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          listener.onQueryConditionsCompleted(values);
        }
      });
    }
  }

  public static interface OnCompleted {
    void onQueryConditionsCompleted(CurrentObservation cond);
  }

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

    public QueryConditionsTask build() {
      return new QueryConditionsTask(context, location, listener);
    }

  }

}
