/*
 * Fetches activation data with a GET to the URL passed as the first argument, parses the JSON body
 * into ActivationData with Gson, and hands the result to the listener on the main thread through
 * onPostExecute. Any failure, including a non-success status, is logged and delivered as null, so
 * the listener must handle a null value.
 */
package com.soldavan.player.revel;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.json.ActivationData;

import java.io.IOException;
import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ActivationTask extends AsyncTask<String, Void, ActivationData> {

	private static final String TAG = ActivationTask.class.getSimpleName();
	
	public interface OnCompleted {
		void onActivationCompleted(ActivationData data);
	}

	private final OnCompleted listener;

	@Inject
	@Named("non-cached")
	OkHttpClient httpClient;

	@Inject
	Gson gson;

	public ActivationTask(Context context, OnCompleted listener) {
		this.listener = listener;
		((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
	}
	
	@Override
	protected ActivationData doInBackground(String... params) {
		// Names the pooled worker thread after the task so log output and thread dumps show which
		// task is running.
		Thread.currentThread().setName(TAG);
		try {
			URI uri = new URI(params[0]);
			Request request = new Request.Builder()
								.url(uri.toURL())
								.build();

			Response response = httpClient.newCall(request).execute();
			// On a non-success status the body is closed to free the connection before throwing,
			// and the catch below turns this into a null result.
			if (!response.isSuccessful()){
				response.body().close();
				throw new IOException("Unexpected code " + response);
			}

			// string() reads the whole body into memory and closes it, so no separate close is
			// needed on this path.
			return gson.fromJson(response.body().string(), ActivationData.class);
		} catch(Exception e) {
			Log.w(TAG, e);
		}
		return null;
	}
	
	protected void onPostExecute(ActivationData data) {
		listener.onActivationCompleted(data);
	}	
}
