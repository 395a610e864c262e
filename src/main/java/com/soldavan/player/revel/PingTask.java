/*
 * Sends one status ping per run. It reads CPU, memory and disk usage, turns the device byte
 * counters into a delta since the previous ping, compresses an optional snapshot to JPEG, and
 * posts everything as a single BSON object. The first PingData argument supplies identity and
 * state. MainActivity.Globals is shared state: it is read for traffic, transfer and location
 * figures and written with the latest byte totals. The body is written in writeTo only when OkHttp
 * sends the request, so the values it needs are captured first. An IOException is logged and the
 * task returns null.
 */
package com.soldavan.player.revel;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.soldavan.player.MainActivity;
import com.soldavan.player.PlayerApplication;
import com.soldavan.player.Utils;

import de.undercouch.bson4jackson.BsonFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public class PingTask extends AsyncTask<PingData, Void, Void> {

	private static final String TAG = PingTask.class.getSimpleName();

	/**
	 * The constructor replaces this with a copy that adds the compression interceptor; the
	 * injected client itself is left unchanged.
	 */
	@Inject
	@Named("non-cached")
	OkHttpClient client;

	@Inject
	SharedPreferences prefs;

	/**
	 * Injection must come before the rebuild below, because client is still null until inject
	 * assigns it.
	 */
	public PingTask(Context context) {
		((PlayerApplication) context.getApplicationContext()).getNetComponent().inject(this);

		// Enable gzip compression for ping requests...
		client = client.newBuilder()
						.addInterceptor(new GzipRequestInterceptor())
						.build();
	}
	
	@Override
	protected Void doInBackground(final PingData... params) {
		Thread.currentThread().setName(TAG);
		try {
			// Each reading is taken once here and later multiplied by 100, so a reading of 0.25 is
			// sent as 25.0.
			final float cpu = Utils.readCpuUsage();
			final float mem = Utils.readMemUsage();
			final float disk = Utils.readDiskUsage();

			// Copied into final locals because the anonymous RequestBody reads them later, when
			// OkHttp writes the body.
			final String macAddress = params[0].macAddress;
			final String version = params[0].version;
			final String ipAddress = params[0].ipAddress;
			final String osVersion = params[0].osVersion;
			final String currentSchedule = params[0].currentSchedule;
			final long uptime = params[0].uptime;
			final long deviceTime = params[0].deviceTime;
			Map<String, Object> meta = params[0].meta;

			// Totals stored by the previous ping; 0 means none has been stored yet.
			long tx = 0;
			if (MainActivity.Globals.containsKey("TotalTx"))
				tx = (Long)MainActivity.Globals.get("TotalTx");

			long rx = 0;
			if (MainActivity.Globals.containsKey("TotalRx"))
				rx = (Long)MainActivity.Globals.get("TotalRx");

			// These device-wide totals are stored back before the deltas are computed, so the next
			// ping measures from this point.
			long totalTx = TrafficStats.getTotalTxBytes();
			long totalRx = TrafficStats.getTotalRxBytes();

			MainActivity.Globals.put("TotalTx", totalTx);
			MainActivity.Globals.put("TotalRx", totalRx);
			// Delta since the last ping, or 0 on the first ping: with a stored 1000 and a current
			// 1500, TxBytes is 500. Both entries go into the caller's own meta map.
			meta.put("TxBytes", tx == 0 ? 0 : totalTx - tx);
			meta.put("RxBytes", rx == 0 ? 0 : totalRx - rx);

			// Produce bson with binary...
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// The snapshot is compressed at the pref_snap_quality setting, or 60 when it is unset,
			// then recycled and set to null to release its pixel memory, so the caller must not
			// use the bitmap afterwards. With no snapshot, bos stays empty and no Snap field is
			// written.
			if (params[0].snap != null) {
				params[0].snap.compress(Bitmap.CompressFormat.JPEG,
										Integer.parseInt(prefs.getString("pref_snap_quality", "60")),
										bos);

				params[0].snap.recycle();
				params[0].snap = null;
			}

			// For registration key K and state 1, the path after serviceUrl is
			// /v2/Device/Ping/K/1?format=json.
			final Request request = new Request.Builder()
					.url(params[0].serviceUrl
							+ "/v2/Device/Ping/"
							+ params[0].registrationKey + "/" + params[0].state + "?format=json")
					.post(new RequestBody() {
						@Override
						public MediaType contentType() {
							return MediaType.parse("application/bson");
						}

						@Override
						public void writeTo(BufferedSink sink) throws IOException {
							// Each writeTo call creates a new generator that writes UTF-8 BSON
							// into the request sink.
							final JsonFactory jsonGeneratorFactory = new BsonFactory();
							final JsonGenerator jsonGenerator =
									jsonGeneratorFactory.createGenerator(sink.outputStream(), JsonEncoding.UTF8);

							jsonGenerator.writeStartObject();
							jsonGenerator.writeFieldName("CpuUsage");
							jsonGenerator.writeNumber(cpu * 100.0f);
							jsonGenerator.writeFieldName("DiskUsage");
							jsonGenerator.writeNumber(disk * 100.0f);
							jsonGenerator.writeFieldName("MacAddress");
							// A null string is sent as an empty string so every text field is
							// always present; the numeric fields need no such check.
							jsonGenerator.writeString(macAddress != null ? macAddress : "");
							jsonGenerator.writeFieldName("IpAddress");
							jsonGenerator.writeString(ipAddress != null ? ipAddress : "");
							jsonGenerator.writeFieldName("MemoryUsage");
							jsonGenerator.writeNumber(mem * 100.0f);
							jsonGenerator.writeFieldName("PlayerVersion");
							jsonGenerator.writeString(version != null ? version : "");
							jsonGenerator.writeFieldName("OSVersion");
							jsonGenerator.writeString(osVersion != null ? osVersion : "");
							jsonGenerator.writeFieldName("CurrentSchedule");
							jsonGenerator.writeString(currentSchedule != null ? currentSchedule : "");
							jsonGenerator.writeFieldName("Uptime");
							jsonGenerator.writeNumber(uptime);
							jsonGenerator.writeFieldName("DeviceTime");
							jsonGenerator.writeNumber(deviceTime);

							// Optional fields are written only when their Globals key exists. The
							// values are cast to Long and Location, so storing a different type
							// under these keys makes the write throw.
							if (MainActivity.Globals.containsKey("bytesReceived")) {
								jsonGenerator.writeFieldName("BytesReceived");
								jsonGenerator.writeNumber((Long)MainActivity.Globals.get("bytesReceived"));
							}
							if (MainActivity.Globals.containsKey("transferRate")) {
								jsonGenerator.writeFieldName("TransferRate");
								jsonGenerator.writeNumber((Long)MainActivity.Globals.get("transferRate"));
							}

							if (MainActivity.Globals.containsKey("lastLocation")) {
								Location lastLocation = (Location)MainActivity.Globals.get("lastLocation");
								jsonGenerator.writeFieldName("Latitude");
								jsonGenerator.writeNumber(lastLocation.getLatitude());
								jsonGenerator.writeFieldName("Longitude");
								jsonGenerator.writeNumber(lastLocation.getLongitude());
							}

							// Snap carries the JPEG bytes as BSON binary.
							if (bos.size() > 0) {
								jsonGenerator.writeFieldName("Snap");
								jsonGenerator.writeBinary(bos.toByteArray());
							}

							// Meta becomes a nested object, and an empty map leaves the field out.
							if (meta.size() > 0) {
								jsonGenerator.writeFieldName("Meta");
								jsonGenerator.writeStartObject();
								for(String key : meta.keySet()) {
									jsonGenerator.writeObjectField(key, meta.get(key));
								}
								jsonGenerator.writeEndObject();
							}

							// Flushing and closing completes the document before writeTo returns.
							jsonGenerator.flush();
							jsonGenerator.close();
						}
					}).build();

			// Execute the request and discard the response body
			Response response = client.newCall(request).execute();

			// The body is closed unread only to release the connection; the response status is not
			// checked.
			if (response.body() != null)
				response.body().close();
		} catch(IOException e) {
			Log.w(TAG, e);
		}

		return null;
	}
}
