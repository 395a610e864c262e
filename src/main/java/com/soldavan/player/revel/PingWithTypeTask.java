/*
 * Sends a bare GET ping to a path built from two caller-given segments. It has no body, no metrics
 * and no v2 prefix, unlike PingTask. Errors are logged and ignored.
 */
package com.soldavan.player.revel;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.soldavan.player.PlayerApplication;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Ping with non-regular state value. 
 */
public class PingWithTypeTask extends AsyncTask<String, String, Void> {
	
	private static final String TAG = PingWithTypeTask.class.getSimpleName();

	private final String serviceUrl;

	@Inject
	@Named("non-cached")
	OkHttpClient client;

	public PingWithTypeTask(Context context, String url) {
		((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
		this.serviceUrl = url;
	}

	@Override
	protected Void doInBackground(String... params) {
		Thread.currentThread().setName(TAG);

		// Both arguments are required and become consecutive path segments: K and 8 give
		// serviceUrl/Device/Ping/K/8.
		String url = serviceUrl + "/Device/Ping/" + params[0] + "/" + params[1];
		try {
			URI uri = new URI(url);
			Request request = new Request.Builder()
									.url(uri.toURL())
									.build();

			// The body is closed only to release the connection; the response is not inspected.
			client.newCall(request).execute().body().close();
		} catch(URISyntaxException | IOException e) {
			Log.w(TAG, e);
		}
		return null;
	}
}
