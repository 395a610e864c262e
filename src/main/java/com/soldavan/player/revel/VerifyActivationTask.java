/*
 * Checks activation with a GET to the URL given as the first argument and reports the outcome to
 * the listener on the main thread. It reports true only for a successful status; in that case it
 * also tries to delete the Firebase messaging token.
 */
package com.soldavan.player.revel;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.soldavan.player.PlayerApplication;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class VerifyActivationTask extends AsyncTask<String, Void, Boolean> {

	private final static String TAG = VerifyActivationTask.class.getSimpleName();

	public interface OnCompleted {
		void onVerifyActivationCompleted(boolean result);
	}

	private final OnCompleted listener;

	@Inject
	@Named("non-cached")
	OkHttpClient httpClient;

	public VerifyActivationTask(Context context, OnCompleted listener) {
		this.listener = listener;

		((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
	}
	
	@Override
	protected Boolean doInBackground(String ... params) {
		Thread.currentThread().setName(TAG);

		try {
			URI uri = new URI(params[0]);
			Request request = new Request.Builder()
								.url(uri.toURL())
								.build();

			Response response = httpClient.newCall(request).execute();
			// The body is released before the check because isSuccessful uses only the status
			// code, which has already been received.
			response.body().close();
			if (response.isSuccessful()) {
				// Delete any existing device token...
				try {
					// A failed token deletion is logged and does not change the true result.
					FirebaseMessaging.getInstance().deleteToken();
				} catch(Exception e) {
					Log.w(TAG, e);
				}
				return true;
			}
		} catch(URISyntaxException | IOException e) {
			Log.w(TAG, e);
		}
		// Reached on a non-success status or on a URI or I/O error.
		return false;
	}
	
	protected void onPostExecute(Boolean result) {
		listener.onVerifyActivationCompleted(result);
	}	
}
