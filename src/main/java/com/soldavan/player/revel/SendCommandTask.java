/*
 * Posts a DeviceCommandData to the server as a JSON body and discards the response. Any exception
 * is logged rather than rethrown.
 */
package com.soldavan.player.revel;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.PlayerApplication;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SendCommandTask extends AsyncTask<DeviceCommandData, Void, Void> {
	
	private static final String TAG = SendCommandTask.class.getSimpleName();

	/**
	 * Parsed once in the static initializer and shared by every task.
	 */
	private static final MediaType JSON;
	static {
		JSON = MediaType.parse("application/json; charset=utf-8");
	}

	@Inject
	@Named("non-cached")
	OkHttpClient httpClient;

	@Inject
	Gson gson;

	public SendCommandTask(Context context) {
		((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
	}
	
	@Override
	protected Void doInBackground(DeviceCommandData... params) {
		Thread.currentThread().setName(TAG);

		try {
		    // Gson skips the transient serviceUrl and registrationKey, so the body holds only
		    // registrationKeys and commands. Those two fields build the URL instead, for example
		    // /device/command/K for key K.
		    RequestBody body = RequestBody.create(JSON, gson.toJson(params[0]));

		    Request request = new Request.Builder()
		    						.url(params[0].serviceUrl + "/device/command/" + params[0].registrationKey)
		    						.post(body)
		    						.build();

		    Response response = httpClient.newCall(request).execute();
			// The body is closed only to free the connection; the status is ignored.
			if (response.body() != null)
				response.body().close();
		} catch(Exception e) {
			// Catching Exception means a missing argument or a bad URL is logged instead of
			// failing the background thread.
			Log.w(TAG, e);
		}
		return null;
	}
}
