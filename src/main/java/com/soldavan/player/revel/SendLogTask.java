/*
 * Uploads the device log. It runs logcat -d, reads its whole output into one string, and posts
 * that string as plain text to serviceUrl/Device/Log/ followed by the first argument. I/O failures
 * are logged, and the child process is always destroyed.
 */
package com.soldavan.player.revel;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.soldavan.player.PlayerApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class SendLogTask extends AsyncTask<String, String, Void> {
	
	private static final String TAG = SendLogTask.class.getSimpleName();

	@Inject
	@Named("non-cached")
	OkHttpClient client;

	private final String serviceUrl;

	public SendLogTask(Context context, String url) {
		this.serviceUrl = url;
		((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
	}

	@Override
	protected Void doInBackground(String... params) {
		Thread.currentThread().setName(TAG);

		String url = serviceUrl + "/Device/Log/" + params[0];
		Process process = null;
		try {
			// -d makes logcat dump the current buffer and exit, so the read loop ends at end of
			// stream instead of waiting for new lines.
			process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedreader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			StringBuilder log=new StringBuilder();
			String line;
			while ((line = bufferedreader.readLine()) != null) {
				// readLine strips line endings, so each line gets a newline back.
				log.append(line + "\n");
			}
			bufferedreader.close();

			Request request = new Request.Builder()
									.url(HttpUrl.parse(url))
									.post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), log.toString()))
									.build();

			client.newCall(request).execute().body().close();
		} catch (IOException e) {
			Log.w(TAG, e);
		} finally {
			// Runs whether reading or the upload failed, so the logcat process does not outlive
			// the task.
			if (process != null) {
				process.destroy();
			}
		}
		return null;
	}
}
