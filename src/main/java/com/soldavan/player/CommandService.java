/*
 * Fetches pending device commands from the server and rebroadcasts each one. Each intent carrying
 * registrationKey and serviceUrl extras triggers one blocking GET on the IntentService worker
 * thread; the JSON reply is parsed into CommandData and every command is sent as a
 * MESSAGE_PROCESSED broadcast with type 200. A command named reboot is passed to Utils.reboot
 * before its broadcast is built. Missing extras do nothing, and any failure is logged without
 * retry.
 */
package com.soldavan.player;

import android.app.IntentService;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import com.google.gson.Gson;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.CommandData;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CommandService extends IntentService {

	private static final String TAG = CommandService.class.getSimpleName();
	
	private final Messenger inMessenger = new Messenger(new Handler());
	
	private final Gson gson = new Gson();
	private final OkHttpClient httpClient = new OkHttpClient.Builder()
			.dispatcher(new Dispatcher(Executors.newCachedThreadPool()))
			.readTimeout(30, TimeUnit.SECONDS)
			.writeTimeout(30, TimeUnit.SECONDS)
			.connectTimeout(60, TimeUnit.SECONDS)
	    .build();
	
	public CommandService() {
		super(TAG);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Log.d(TAG, "Running");
		
		// Get the reg key
		String regKey = intent.getStringExtra("registrationKey");
		if (regKey != null) {
			String baseUrl = intent.getStringExtra("serviceUrl");
			if (baseUrl != null) {
				try {
					// Fetch pending commands
					String reqUrl = baseUrl + "/v2/Device/Command/Get/" + regKey + "?format=json";
		      URI uri = new URI(reqUrl);
					Request request = new Request.Builder().url(uri.toURL()).build();
					Response response = httpClient.newCall(request).execute();
					CommandData commands;
					try {
						if (!response.isSuccessful())
							throw new IOException("Unexpected code " + response);
					
						// Process the commands
						commands = gson.fromJson(response.body().charStream(), CommandData.class);
					} finally {
						// Runs on success and failure alike so the connection is released; after a
						// throw, commands stays unset and the outer catch logs the error.
						response.body().close();
					}
					
					for (Command cmd : commands.commands) {
						// Reboot is handled here directly
						if ("reboot".equals(cmd.getName())) {
							Utils.reboot();
						}
						Intent msgIntent = new Intent("com.soldavan.player.intent.action.MESSAGE_PROCESSED");
						msgIntent.putExtra("type", 200);
						msgIntent.putExtra("cmd", cmd);
					  msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  msgIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
					  sendBroadcast(msgIntent);
					}
				} 
				catch (Exception ex) {
					Log.w(TAG, ex);
				}
			}
		}
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return inMessenger.getBinder();
	}
	
}
