/*
 * Holds one ad request together with a completion callback and delivers results on the main
 * thread. The Gson instance and the non-cached OkHttpClient arrive through field injection, so the
 * injector must run on a built task before execute uses gson. Cancelling aborts the stored call if
 * one is set, then reports completion with a null response through the same main-thread path.
 */
package com.soldavan.player.codelation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class AdRequestTask {
  private static final String TAG = AdRequestTask.class.getSimpleName();
  
  private final String networkId;
  private final String serviceUrl;
  private final OnCompleted onCompleted;
  private final AdRequest adRequest;
  private final Handler handler;
  
  private Call call;

  @Inject Gson gson;
  @Inject @Named("non-cached") OkHttpClient client;

  private AdRequestTask(Builder builder) {
    // Bound to the main looper so the callback runs on the UI thread, whichever thread builds or
    // cancels the task.
    handler = new Handler(Looper.getMainLooper());
    networkId = builder.networkId;
    serviceUrl = builder.serviceUrl;
    adRequest = builder.adRequest;
    onCompleted = builder.onCompleted;
  }
  
  public void execute() {
    gson.toJson(adRequest);
  }
  
  public void cancel() {
    if (call != null) {
      call.cancel();
    }
    // Completion is reported even when no call was set, so each cancel gives a listener one null
    // response.
    complete(null);
  }

  private void complete(final AdResponse response) {
    if (null != this.onCompleted) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          onCompleted.onAdRequestCompleted(response);
        }
      });
    }
  }

  public interface OnCompleted {
    public void onAdRequestCompleted(AdResponse response);
  }
  
  public static class Builder {
    private final Context context;
    private OnCompleted onCompleted;
    private String networkId;
    private String serviceUrl;
    private AdRequest adRequest;

    public Builder(Context context) {
      this.context = context;
      this.serviceUrl = "";
    }

    public Builder networkId(String networkId) {
      this.networkId = networkId;
      return this;
    }

    public Builder adRequest(AdRequest adRequest) {
      this.adRequest = adRequest;
      return this;
    }
    
    public Builder serviceUrl(String serviceUrl) {
      this.serviceUrl = serviceUrl;
      return this;
    }
    
    public Builder onCompleted(OnCompleted onCompleted) {
      this.onCompleted = onCompleted;
      return this;
    }
    
    public AdRequestTask build() {
      return new AdRequestTask(this);
    }
  }
}
