/*
 * Keeps the player's affidavits, audience records and events in a local SQLite database, with one
 * table for each and one shared helper from getInstance. Each write calls openDatabase, runs its
 * work inside a transaction, then ends the transaction and calls closeDatabase in a finally block.
 * The Async variants hand the same calls to the AsyncTask thread pool, so several writes can run
 * at once on the one helper. Errors are mostly caught and dropped, so a caller gets no signal when
 * a row was not written, and a failed read returns an empty list.
 */
package com.soldavan.player.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseHandler extends SQLiteOpenHelper {

  /**
   * Created lazily by getInstance and shared by all callers, so every thread goes through one
   * SQLiteOpenHelper.
   */
  private static DatabaseHandler mInstance = null;

  /**
   * openDatabase and openDatabaseReadOnly increment this only from 0, and closeDatabase decrements
   * it only from 1, so it only ever holds 0 or 1.
   */
  private AtomicInteger          mOpenCounter = new AtomicInteger();

  private static final String    TAG     = "DatabaseHandler";

  /**
   * 1024 * 1024 * 100 = 104,857,600 bytes, passed to setMaximumSize each time the writable
   * database is opened.
   */
  private static long            MAX_DB_SIZE = 1024 * 1024 * 100; // 100 Mb

  /**
   * Any change to this number makes onUpgrade or onDowngrade drop and rebuild every table, which
   * discards all stored rows.
   */
  private static final int       DATABASE_VERSION = 9;

  private static final String    DATABASE_NAME = "soldaVan";

  public static final String     TABLE_AFFIDAVITS = "affidavits";

  public static final String     TABLE_AUDIENCE = "audience";

  public static final String     TABLE_EVENTS = "events";

  // Affidavit Table Columns names
  public static final String     KEY_FILE_ID    = "file_id";
  
  public static final String     KEY_SESSION_ID = "session_id";
  
  // Audience Table Columns names
  public static final String     KEY_AGE       = "age";

  public static final String     KEY_GENDER    = "gender";

  public static final String     KEY_DWELL     = "dwell";

  public static final String     KEY_SMILE     = "smile";
  
  /**
   * Used as the match key in updateAudience, so every row sharing a tracking id is updated
   * together.
   */
  public static final String     KEY_TRACKING_ID = "tracking_id";
  
  public static final String     KEY_EVENT_TYPE = "event_type";
  
  public static final String     KEY_NAME = "name";
  
  public static final String     KEY_RSSI = "rssi";
  
  // Events Table Columns names
  public static final String     KEY_EVENT_NAME = "event_name";
  
  public static final String     KEY_PROPERTIES = "properties";

  // Affidavit/Audience/Events Table Columns common
  public static final String     KEY_ID        = "id";

  public static final String     KEY_TIMESTAMP = "timestamp";

  public static final String     KEY_DURATION  = "duration";

  /**
   * Synchronized so that two threads calling this at the same moment cannot each build their own
   * helper.
   */
  public static synchronized DatabaseHandler getInstance(Context context) {

      if (mInstance == null) {
          // Keeps only the application context, so the singleton does not hold on to the
          // shorter-lived context it was called with.
          mInstance = new DatabaseHandler(context.getApplicationContext());
      }
      return mInstance;
  }

  protected DatabaseHandler(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Builds the three tables. getAllAffidavits reads columns by position, so the affidavits order
   * id, timestamp, file_id, duration must stay as written here.
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
    String CREATE_AFFIDAVIT_TABLE = "CREATE TABLE " + TABLE_AFFIDAVITS + "("
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TIMESTAMP
        + " INTEGER," + KEY_FILE_ID + " INTEGER," + KEY_DURATION + " INTEGER" + ")";
    db.execSQL(CREATE_AFFIDAVIT_TABLE);
    String CREATE_AUDIENCE_TABLE = "CREATE TABLE " + TABLE_AUDIENCE + "("
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TIMESTAMP
        + " INTEGER," + KEY_AGE + " INTEGER," + KEY_GENDER + " INTEGER," 
        + KEY_DWELL + " INTEGER," + KEY_SMILE + " INTEGER," + KEY_TRACKING_ID
        + " TEXT," + KEY_EVENT_TYPE + " INTEGER," + KEY_NAME + " TEXT," 
        + KEY_RSSI + " INTEGER" + ")";
    db.execSQL(CREATE_AUDIENCE_TABLE);
    String CREATE_EVENTS_TABLE = "CREATE TABLE " + TABLE_EVENTS + "("
        + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + KEY_TIMESTAMP
        + " INTEGER," + KEY_SESSION_ID + " TEXT,"
        + KEY_EVENT_NAME + " TEXT," + KEY_PROPERTIES + " TEXT" + ")";
    db.execSQL(CREATE_EVENTS_TABLE);
  }

  /**
   * Does not migrate data: it drops all three tables and calls onCreate, so stored rows are lost
   * whenever the version rises.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop older table if existed
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_AFFIDAVITS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIENCE);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
    // Create tables again
    onCreate(db);
  }

  /**
   * Same drop-and-recreate as onUpgrade, which lets an older build open a database file written by
   * a newer schema instead of failing.
   */
  @Override
  public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop older table if existed
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_AFFIDAVITS);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_AUDIENCE);
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_EVENTS);
    // Create tables again
    onCreate(db);
  }

  /**
   * Returns the helper's readable database. The counter step has no effect on what is returned.
   */
  public synchronized SQLiteDatabase openDatabaseReadOnly() {
      if (mOpenCounter.get() == 0)
      {
          // Opening new database
          mOpenCounter.incrementAndGet();
      }
      return this.getReadableDatabase();
  }

  /**
   * Returns the helper's writable database. If setting the size limit throws a RuntimeException, a
   * warning is logged and the database is still returned.
   */
  public synchronized SQLiteDatabase openDatabase() {
      if(mOpenCounter.get() == 0)
      {
          // Opening new database
          mOpenCounter.incrementAndGet();
      }
      SQLiteDatabase database = this.getWritableDatabase();
      // Set max DB size
      try {
          database.setMaximumSize(MAX_DB_SIZE);
      }
      catch (RuntimeException e)
      {
          Log.w(TAG, "Unable to set maximum DB size", e);
      }

      return database;
  }

  /**
   * Only moves the counter back to 0 and never calls close on the helper, so the connection stays
   * open between calls.
   */
  public synchronized void closeDatabase() {
      if(mOpenCounter.get() == 1)
      {
          // Closing database
          mOpenCounter.decrementAndGet();

      }
  }

  /**
   * Inserts one audience row inside a transaction. Any exception is swallowed, so on failure the
   * row is simply not written and the caller is not told.
   */
  public void insertAudience(Audience audience) {
    SQLiteDatabase db = null;
    try {
      db = this.openDatabase();
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put(KEY_TIMESTAMP, audience.getTimestamp());
      values.put(KEY_AGE, audience.getAge());
      values.put(KEY_GENDER, audience.getGender());
      values.put(KEY_DWELL, audience.getDwell());
      values.put(KEY_SMILE, audience.getSmile());
      values.put(KEY_TRACKING_ID, audience.getId());
      values.put(KEY_EVENT_TYPE, audience.getEventType());
      // putNull writes an explicit SQL NULL into the name column when the record has no name.
      if (audience.getName() == null) {
        values.putNull(KEY_NAME);
      }
      else {
        values.put(KEY_NAME, audience.getName());
      }
      values.put(KEY_RSSI, audience.getRssi());
      // Inserting Row
      db.insert(TABLE_AUDIENCE, null, values);
      // db.insert reports failure by returning -1 rather than throwing, so this line still runs
      // and commits even when the insert did not happen.
      db.setTransactionSuccessful();
    }
    catch (Exception e) {
      // Ignore
    }
    finally {
      try {
        if (db != null) {
          // inTransaction is false if beginTransaction never ran, and that case skips straight to
          // closeDatabase.
          if (db.inTransaction()) {
            try {
              db.endTransaction();
            }
            catch (Exception e1) {
              Log.w(TAG, e1);
              // If ending the transaction throws, the warning is logged and every row in the
              // audience table is deleted, not only the row just written.
              db.execSQL("DELETE FROM " + TABLE_AUDIENCE);
            }
          }
          this.closeDatabase();
        }
      }
      catch (Exception e2) {
        // Ignore
      }
    }
  }

  /**
   * Runs insertAudience on the thread pool, so the call returns before the row is written and
   * results from parallel calls can arrive in any order.
   */
  public void insertAudienceAsync(Audience audience) {
    // Execute insert on separate thread
    new AsyncTask<Audience, Void, Void>() {

      @Override
      protected Void doInBackground(Audience... params) {
        // Renames the pool thread to the tag so the work can be spotted in thread dumps. The name
        // stays on the pool thread after the task ends.
        Thread.currentThread().setName(TAG);
        insertAudience(params[0]);
        return null;
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, audience);
  }
  
  /**
   * Overwrites age, gender, smile, name and rssi on rows matched by tracking id, all in one
   * transaction. If any row throws, the rest are skipped and nothing is committed.
   */
  public void updateAudience(List<Audience> audience) {
    SQLiteDatabase db = null;
    SQLiteStatement stmt = null;
    // Returns at once for a null or empty list, so no database is opened.
    if (audience == null || audience.size() == 0)
      return;
    try {
      db = this.openDatabase();
      db.beginTransaction();
      stmt = db
          .compileStatement("UPDATE " + TABLE_AUDIENCE 
              + " SET " + KEY_AGE + "=?, " 
              + KEY_GENDER + "=?, "
              + KEY_SMILE + "=?, "
              + KEY_NAME + "=?, "
              + KEY_RSSI + "=?" 
              + " WHERE " + KEY_TRACKING_ID + "=?");
      for (Audience ent : audience) {
        stmt.bindLong(1, ent.getAge());
        stmt.bindLong(2, ent.getGender());
        stmt.bindLong(3, ent.getSmile());
        // When the name is null, slot 4 stays unbound and SQLite stores NULL there.
        if (ent.getName() != null)
          stmt.bindString(4, ent.getName());
        stmt.bindLong(5, ent.getRssi());
        stmt.bindString(6, ent.getId());
        stmt.executeUpdateDelete();
        // Clearing after each row stops a name from one record being written into the next record
        // that has no name.
        stmt.clearBindings();
      }
      db.setTransactionSuccessful();
    }
    catch (Exception e) {
      // Ignore
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
        if (db != null) {
          if (db.inTransaction()) {
            try {
              db.endTransaction();
            }
            catch (Exception e1) {
              Log.w(TAG, e1);
              db.execSQL("DELETE FROM " + TABLE_AUDIENCE);
            }
          }
          this.closeDatabase();
        }
      }
      catch (Exception e2) {
        // Ignore
      }
    }
  }

  /**
   * Copies the list into a new ArrayList before handing it off, so later changes to the caller's
   * list do not affect the background update. The Audience objects themselves are shared, not
   * copied.
   */
  public void updateAudienceAsync(List<Audience> audience) {
    // The new list has the same size as the source, which Collections.copy on the next line
    // requires, or it would throw.
    List<Audience> list = new ArrayList<Audience>(audience);
    Collections.copy(list, audience);
    // Execute update on separate thread
    new AsyncTask<List<Audience>, Void, Void>() {

      @Override
      protected Void doInBackground(List<Audience>... params) {
        Thread.currentThread().setName(TAG);
        updateAudience(params[0]);
        return null;
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
  }
  
  /**
   * Bulk insert with one compiled statement reused for every row and a single commit. An exception
   * on any row drops the whole batch.
   */
  public void insertAudience(List<Audience> audience) {
    SQLiteDatabase db = null;
    SQLiteStatement stmt = null;
    if (audience == null || audience.size() == 0)
      return;
    try {
      db = this.openDatabase();
      db.beginTransaction();
      stmt = db
          .compileStatement("INSERT INTO "
              + TABLE_AUDIENCE
              + " ("
              + KEY_TIMESTAMP + ","
              + KEY_AGE + ","
              + KEY_GENDER + ","
              + KEY_DWELL + ","
              + KEY_SMILE + ","
              + KEY_TRACKING_ID + ","
              + KEY_EVENT_TYPE + ","
              + KEY_NAME + ","
              + KEY_RSSI
              + ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?);");
      // Each bind index matches the position of its column in the INSERT list. For example, slot 6
      // is tracking_id and slot 9 is rssi.
      for (Audience ent : audience) {
        stmt.bindLong(1, ent.getTimestamp());
        stmt.bindLong(2, ent.getAge());
        stmt.bindLong(3, ent.getGender());
        stmt.bindLong(4, ent.getDwell());
        stmt.bindLong(5, ent.getSmile());
        stmt.bindString(6, ent.getId());
        stmt.bindLong(7, ent.getEventType());
        if (ent.getName() != null)
          stmt.bindString(8, ent.getName());
        stmt.bindLong(9, ent.getRssi());
        // Unlike db.insert, executeInsert throws on a constraint error, and the catch below then
        // drops the whole batch.
        stmt.executeInsert();
        stmt.clearBindings();
      }
      db.setTransactionSuccessful();
    }
    catch (Exception e) {
      // Ignore
    }
    finally {
      try {
        if (stmt != null)
          stmt.close();
        if (db != null) {
          if (db.inTransaction()) {
            try {
              db.endTransaction();
            }
            catch (Exception e1) {
              Log.w(TAG, e1);
              db.execSQL("DELETE FROM " + TABLE_AUDIENCE);
            }
          }
          this.closeDatabase();
        }
      }
      catch (Exception e2) {
        // Ignore
      }
    }
  }

  /**
   * Same snapshot and hand-off as updateAudienceAsync, but it calls the list version of
   * insertAudience.
   */
  public void insertAudienceAsync(List<Audience> audience) {
    List<Audience> list = new ArrayList<Audience>(audience);
    Collections.copy(list, audience);
    // Execute insert on separate thread
    new AsyncTask<List<Audience>, Void, Void>() {

      @Override
      protected Void doInBackground(List<Audience>... params) {
        Thread.currentThread().setName(TAG);
        insertAudience(params[0]);
        return null;
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
  }

  /**
   * Writes one affidavit row with file id, timestamp and duration. Errors and the end-transaction
   * cleanup follow the same pattern as insertAudience, but on the affidavits table.
   */
  public void insertAffidavit(Affidavit affidavit) {
    SQLiteDatabase db = null;
    try {
      db = this.openDatabase();
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put(KEY_FILE_ID, affidavit.getFileId());
      values.put(KEY_TIMESTAMP, affidavit.getTimestamp());
      values.put(KEY_DURATION, affidavit.getDuration());
      // Inserting Row
      db.insert(TABLE_AFFIDAVITS, null, values);
      db.setTransactionSuccessful();
    }
    catch (Exception e) {
      // Ignore
    }
    finally {
      try {
        if (db != null) {
          if (db.inTransaction()) {
            try {
              db.endTransaction();
            }
            catch (Exception e1) {
              Log.w(TAG, e1);
              db.execSQL("DELETE FROM " + TABLE_AFFIDAVITS);
            }
          }
          this.closeDatabase();
        }
      }
      catch (Exception e2) {
        // Ignore
      }
    }
  }

  public void insertAffidavitAsync(Affidavit affidavit) {
    // Execute insert on separate thread
    new AsyncTask<Affidavit, Void, Void>() {

      @Override
      protected Void doInBackground(Affidavit... params) {
        Thread.currentThread().setName(TAG);
        insertAffidavit(params[0]);
        return null;
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, affidavit);
  }

  /**
   * Reads every affidavit row with no filter or limit, so the size of the result grows with the
   * table.
   */
  public List<Affidavit> getAllAffidavits() {
    List<Affidavit> affidavitList = new ArrayList<Affidavit>();
    SQLiteDatabase db = null;
    Cursor cursor = null;
    try {
      db = this.openDatabaseReadOnly();
      String selectQuery = "SELECT * FROM " + TABLE_AFFIDAVITS;
      cursor = db.rawQuery(selectQuery, null);
      // moveToFirst is false for an empty table, and the list is then returned empty.
      if (cursor.moveToFirst()) {
        do {
          // Indexes 0 to 3 are the column order from onCreate: id, timestamp, file_id and
          // duration.
          affidavitList.add(new Affidavit().setId(cursor.getInt(0)).setTimestamp(cursor.getLong(1))
              .setFileId(cursor.getInt(2)).setDuration(cursor.getInt(3)));
        } while (cursor.moveToNext());
      }
    }
    catch (SQLiteException e) {
    }
    finally {
      if (cursor != null) {
        try {
          cursor.close();
        }
        catch (Exception e1) {
          // Ignore
        }
      }
      if (db != null) {
        try {
          this.closeDatabase();
        }
        catch (Exception e1) {
          // Ignore
        }
      }
    }
    // Also returned when a SQLiteException was caught, holding any rows read before the error.
    return affidavitList;
  }

  /**
   * Stores one event. session_id, event_name and properties are all TEXT columns, and a null value
   * from the getters is stored as NULL.
   */
  public void insertEvent(Event event) {
    SQLiteDatabase db = null;
    try {
      db = this.openDatabase();
      db.beginTransaction();
      ContentValues values = new ContentValues();
      values.put(KEY_TIMESTAMP, event.getTimestamp());
      values.put(KEY_SESSION_ID, event.getSessionId());
      values.put(KEY_EVENT_NAME, event.getEventName());
      values.put(KEY_PROPERTIES, event.getProperties());
      // Inserting Row
      db.insert(TABLE_EVENTS, null, values);
      db.setTransactionSuccessful();
    }
    catch (Exception e) {
      // Ignore
    }
    finally {
      try {
        if (db != null) {
          if (db.inTransaction()) {
            try {
              db.endTransaction();
            }
            catch (Exception e1) {
              Log.w(TAG, e1);
              db.execSQL("DELETE FROM " + TABLE_EVENTS);
            }
          }
          this.closeDatabase();
        }
      }
      catch (Exception e2) {
        // Ignore
      }
    }
  }

  public void insertEventAsync(Event event) {
    // Execute insert on separate thread
    new AsyncTask<Event, Void, Void>() {

      @Override
      protected Void doInBackground(Event... params) {
        Thread.currentThread().setName(TAG);
        insertEvent(params[0]);
        return null;
      }

    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, event);
  }

  /**
   * Removes affidavits whose timestamp is less than or equal to the argument. For example, 1000
   * removes rows stamped 999 and 1000 and keeps 1001.
   */
  public void deleteAffidavitsByTimestamp(long timestamp) {
    SQLiteDatabase db = null;
    try {
      db = this.openDatabase();
      db.beginTransaction();
      // The timestamp is passed as a bound string argument rather than placed in the SQL text.
      int del = db.delete(TABLE_AFFIDAVITS, KEY_TIMESTAMP + " <= ?", 
          new String[]{ String.valueOf(timestamp) });
      Log.d(TAG, "Deleted " + del + " affidavit rows");
      db.setTransactionSuccessful();
    }
    catch (SQLiteException e) {
    }
    finally {
      try {
        if (db != null) {
          // Runs even when a non-SQLite exception escapes the try. Without a prior
          // setTransactionSuccessful, this rolls the delete back.
          db.endTransaction();
          this.closeDatabase();
        }
      }
      catch (Exception e1) {
        // Ignore
      }
    }
  }

  /**
   * Same inclusive cutoff and rollback behaviour as deleteAffidavitsByTimestamp, applied to the
   * audience table.
   */
  public void deleteAudienceByTimestamp(long timestamp) {
    SQLiteDatabase db = null;
    try {
      db = this.openDatabase();
      db.beginTransaction();
      int del = db.delete(TABLE_AUDIENCE, KEY_TIMESTAMP + " <= ?",
          new String[] { String.valueOf(timestamp) });
      Log.d(TAG, "Deleted " + del + " audience rows");
      db.setTransactionSuccessful();
    }
    catch (SQLiteException e) {
    }
    finally {
      try {
        if (db != null) {
          db.endTransaction();
          this.closeDatabase();
        }
      }
      catch (Exception e1) {
        // Ignore
      }
    }
  }

  /**
   * Same inclusive cutoff and rollback behaviour as deleteAffidavitsByTimestamp, applied to the
   * events table.
   */
  public void deleteEventByTimestamp(long timestamp) {
    SQLiteDatabase db = null;
    try {
      db = this.openDatabase();
      db.beginTransaction();
      int del = db.delete(TABLE_EVENTS, KEY_TIMESTAMP + " <= ?",
          new String[] { String.valueOf(timestamp) });
      Log.d(TAG, "Deleted " + del + " event rows");
      db.setTransactionSuccessful();
    }
    catch (SQLiteException e) {
    }
    finally {
      try {
        if (db != null) {
          db.endTransaction();
          this.closeDatabase();
        }
      }
      catch (Exception e1) {
        // Ignore
      }
    }
  }

}
