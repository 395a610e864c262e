/*
 * Exports the distinct affidavit rows from the local database, in timestamp order, as a
 * gzip-compressed JSON file under the supplied root directory, then posts that file to the device
 * affidavit endpoint for the registration key. The work runs on the IntentService worker thread,
 * one intent at a time. After a successful upload, rows up to the last exported timestamp are
 * deleted. If an export failure stops the run before upload, the outer finally still purges rows
 * older than two weeks of device time.
 */
package com.soldavan.player;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.util.Log;

import androidx.startup.AppInitializer;

import com.google.gson.stream.JsonWriter;
import com.soldavan.player.log.LogUtil;
import com.soldavan.player.sql.DatabaseHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import net.danlew.android.joda.JodaTimeInitializer;

import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class AffidavitService extends IntentService
{
  private final static String TAG = LogUtil.getTag();
  private final static DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss'Z");

  private final Messenger inMessenger = new Messenger(new Handler());
  /**
   * The call below is made synchronously with execute on the worker thread, and the five-minute
   * limits allow for slow uploads of large exports.
   */
  private final OkHttpClient httpClient = new OkHttpClient.Builder()
    .dispatcher(new Dispatcher(Executors.newCachedThreadPool()))
    .connectionSpecs(Utils.getConnectionSpecs())
    .connectTimeout(5L, TimeUnit.MINUTES)
    .writeTimeout(5L, TimeUnit.MINUTES)
    .readTimeout(5L, TimeUnit.MINUTES)
    .build();

  public AffidavitService()
  {
    super(TAG);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    try {
      // Joda time zone data is initialized here before onHandleIntent formats timestamps, and a
      // failure is only logged so the service still starts.
      AppInitializer.getInstance(this).initializeComponent(JodaTimeInitializer.class);
    } catch (Exception ex) {
      Log.w(TAG, ex);
    }
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Log.d(TAG, "Running");
    // If any of these three extras is missing, the method returns before the outer try, so the
    // two-week purge does not run for that intent.
    String registrationKey = intent.getStringExtra("registrationKey");
    if (registrationKey == null)
      return;
    String revelRoot = intent.getStringExtra("revelRoot");
    if (revelRoot == null)
      return;
    String serviceUrl = intent.getStringExtra("serviceUrl");
    if (serviceUrl == null)
      return;
    String playerVersion = intent.getStringExtra("playerVersion");
    try
    {
      // Because rows come back in ascending timestamp order, this ends as the largest exported
      // timestamp: rows at 1000, 2000 and 3000 leave 3000. It stays 0 when the table is empty.
      long lastTimestamp = 0;
      SQLiteDatabase db = null;
      Cursor cursor = null;
      // The export reaches the upload step only when the query and write complete, and the upload
      // then sends this file.
      File file = new File(revelRoot + "/affidavit.json");
      BufferedOutputStream bufferedOutputStream = null;
      JsonWriter jsonWriter = null;
      try {
        db = DatabaseHandler.getInstance(getApplicationContext()).openDatabaseReadOnly();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] projections = new String[] {"timestamp", "file_id", "duration" };
        // Perform query
        qb.setTables("affidavits");
        // Rows that are identical in timestamp, file_id and duration are written only once.
        qb.setDistinct(true);
        cursor = qb.query(db, projections, null, null, null, null, "timestamp");
        // Passing false truncates any earlier export, so the file holds only this run's rows.
        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file, false));
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(bufferedOutputStream);
        jsonWriter = new JsonWriter(new OutputStreamWriter(gzipOutputStream));
        jsonWriter.beginObject();
        jsonWriter.name("Affidavits");
        jsonWriter.beginArray();
        // Write each row as a JSON object
        if (cursor.moveToFirst()) {
          do {
            lastTimestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            jsonWriter.beginObject();
            jsonWriter.name("FileId");
            jsonWriter.value(cursor.getInt(cursor.getColumnIndex("file_id")));
            jsonWriter.name("Timestamp");
            jsonWriter.value(DATE_TIME_FORMATTER.print(lastTimestamp));
            jsonWriter.name("Duration");
            jsonWriter.value(cursor.getInt(cursor.getColumnIndex("duration")));
            jsonWriter.endObject();
          } while (cursor.moveToNext());
        }
        jsonWriter.endArray();
        jsonWriter.endObject();
        // Closing here writes the gzip trailer, so the file is complete before upload. The finally
        // closes cover paths where an exception left the streams open.
        jsonWriter.close();
      } catch (Exception ex) {
        Log.w(TAG, ex);
        // This return skips the upload, but the outer finally still runs the purge.
        return;
      } finally {
        if (jsonWriter != null)
        {
          try { jsonWriter.close(); } catch (Exception ignored) { }
        }
        if (bufferedOutputStream != null)
        {
          try { bufferedOutputStream.close(); } catch (Exception ignored) { }
        }
        if (cursor != null)
        {
          try { cursor.close(); } catch (Exception ignored) { }
        }
        if (db != null)
        {
          // The database is released through the handler that opened it rather than through db
          // directly.
          try { DatabaseHandler.getInstance(getApplicationContext()).closeDatabase(); } catch (Exception ignored) { }
        }
      }
      try {
        HttpUrl url = HttpUrl.parse(serviceUrl + "/Device/Affidavit/Create/" + registrationKey);
        Request request = new Request.Builder()
          .url(url)
          .header("Content-Encoding", "gzip")
          .header("Content-Type", "application/json")
          .header("Cache-Control", "no-cache")
          .header("X-SoldaVan-PlayerVersion", playerVersion)
          .post(RequestBody.create(MediaType.parse("application/json"), file))
          .build();
        Response response = httpClient.newCall(request).execute();
        // Rows are removed only after a successful response, so a failed upload leaves them to be
        // exported again on a later run.
        if (response.isSuccessful()) {
          // Delete the affidavits that were sent
          DatabaseHandler.getInstance(getApplicationContext()).deleteAffidavitsByTimestamp(lastTimestamp);
        } else {
          if (response.body() != null) {
            Log.w(TAG, response.body().string());
          }
        }
        // Closing the body releases the connection, including on the success path where the body
        // was never read.
        if (response.body() != null) {
          response.body().close();
        }
      } catch (Exception ex) {
        Log.w(TAG, ex);
      }
    } finally {
      // The cutoff is device time minus two weeks; a device time on day 20 gives a cutoff on day
      // 6, so rows older than that are removed whether or not the upload succeeded.
      DateTime time = new DateTime(MainActivity.getDeviceTimeInternal(null));
      // Remove old
      DatabaseHandler.getInstance(getApplicationContext()).deleteAffidavitsByTimestamp(time.minusWeeks(2).getMillis());
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // Binding returns a Messenger on a Handler that adds no message handling of its own.
    return inMessenger.getBinder();
  }
}
