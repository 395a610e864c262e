package com.soldavan.player;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.soldavan.player.sql.DatabaseHandler;

import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Uploads the stored analytics events (Controller.track) to {serviceUrl}/Device/Event/Create/{params[0]}
 * as {"Events":[{"timestamp","session_id","event_name","properties"}]} and, on a 2xx answer,
 * deletes the rows it sent. Nothing is sent while the table is empty.
 */
public class EventTask extends AsyncTask<String, Void, Void> {

	private static final String TAG = EventTask.class.getSimpleName();
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z");

	@Inject
	@Named("non-cached")
	OkHttpClient client;

	private final Context context;
	private final String serviceUrl;

	public EventTask(Context context, String url) {
		this.context = context.getApplicationContext();
		this.serviceUrl = url;
		((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);
	}

	@Override
	protected Void doInBackground(String... params) {
		Thread.currentThread().setName(TAG);

		DatabaseHandler handler = DatabaseHandler.getInstance(context);
		JsonArray events = new JsonArray();
		long lastTimestamp = 0;
		Cursor cursor = null;
		try {
			SQLiteDatabase db = handler.openDatabaseReadOnly();
			cursor = db.query(DatabaseHandler.TABLE_EVENTS,
					new String[] { DatabaseHandler.KEY_TIMESTAMP, DatabaseHandler.KEY_SESSION_ID,
							DatabaseHandler.KEY_EVENT_NAME, DatabaseHandler.KEY_PROPERTIES },
					null, null, null, null, DatabaseHandler.KEY_TIMESTAMP);
			while (cursor.moveToNext()) {
				lastTimestamp = cursor.getLong(0);
				JsonObject event = new JsonObject();
				event.addProperty("timestamp", DATE_TIME_FORMATTER.print(lastTimestamp));
				event.addProperty("session_id", cursor.getString(1));
				event.addProperty("event_name", cursor.getString(2));
				String properties = cursor.getString(3);
				event.add("properties", properties != null ? JsonParser.parseString(properties) : new JsonObject());
				events.add(event);
			}
		} catch (Exception e) {
			Log.w(TAG, e);
			return null;
		} finally {
			if (cursor != null) cursor.close();
			handler.closeDatabase();
		}
		if (events.size() == 0) {
			return null;
		}

		JsonObject body = new JsonObject();
		body.add("Events", events);
		Request request = new Request.Builder()
				.url(HttpUrl.parse(serviceUrl + "/Device/Event/Create/" + params[0]))
				.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), body.toString()))
				.build();
		try (Response response = client.newCall(request).execute()) {
			if (response.isSuccessful()) {
				// Events stored while this upload ran are newer, so they stay for the next one.
				handler.deleteEventByTimestamp(lastTimestamp);
			} else {
				Log.w(TAG, "Event upload failed: " + response.code());
			}
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		return null;
	}
}
