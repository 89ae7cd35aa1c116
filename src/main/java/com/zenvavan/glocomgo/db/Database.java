/*
 * Opens the app's SQLite file and owns its schema: onCreate builds six tables from other classes'
 * create statements. onUpgrade meets any version change by dropping those tables, building them
 * again empty and removing the cached extensions checksum from the "profile" preferences. clear()
 * empties the rows but keeps the tables. The public two-thread executor and main-looper handler
 * let callers run database work off the UI thread and post results back.
 */
package com.zenvavan.glocomgo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;

import com.zenvavan.glocomgo.model.CallLogEntry;
import com.zenvavan.glocomgo.model.CallLogEntryExtra;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Database extends SQLiteOpenHelper {

  //database name
  private static final String DB_NAME = "com.zenvavan.glocom_next.db.sqlite";

  //database version
  private static final int DATABASE_VERSION = 37;

  /**
   * Primary-key column name shared by the extensions, favorites and favorite-contacts create
   * statements and by ExtensionsDao.getById.
   */
  public static final String KEY_ID = "_id";

  private static final String TAG = Database.class.getSimpleName();
  Context context;

  /**
   * Thread pool for DB and storage operations.
   */
  public Executor executor;

  /**
   * Use this handlers post method to post actions to the main (UI) thread.
   */
  public Handler mainThread;

  /**
   * SQLiteOpenHelper opens the file lazily, so onCreate or onUpgrade runs on the first
   * getWritableDatabase or getReadableDatabase call, not here.
   */
  public Database(Context context) {
    super(context, DB_NAME, null, DATABASE_VERSION);
    this.context = context;
    Logger.i(TAG, "Database <init>");
    executor = Executors.newFixedThreadPool(2);
    mainThread = new Handler(Looper.getMainLooper());
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    Logger.i(TAG, "onCreate");
    db.execSQL(ExtensionsDao.getCreateStatement());
    db.execSQL(ExtensionsFavoritesDb.getCreateStatement());
    db.execSQL(FavoriteContactDb.getCreateStatement());
    db.execSQL(CallLogEntry.getCreateStatement());
    db.execSQL(CallLogEntryExtra.getCreateStatement());
    db.execSQL(Voicemail.getCreateTableStatemnt());
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Logger.i(TAG, "onUpgrade, old: " + oldVersion + ", new: " + newVersion);

    // Dropping must come first: the shown create statements use plain CREATE TABLE, so running
    // onCreate over existing tables would fail.
    dropAllTables(db);

    onCreate(db);

    //Since all tables are dropped, drop also the extensions PW checksum
    context.getSharedPreferences("profile", Context.MODE_PRIVATE)
        .edit().remove("KEY_EXTENSIONS_PW_CHECKSUM").apply();
  }

  private void dropAllTables(SQLiteDatabase db) {
    db.execSQL("DROP TABLE IF EXISTS " + ExtensionsFavoritesDb.TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + ExtensionsDao.TABLE);
    db.execSQL("DROP TABLE IF EXISTS " + FavoriteContactDb.TABLE);
    //non extension related tables
    db.execSQL("DROP TABLE IF EXISTS call_log");
    db.execSQL("DROP TABLE IF EXISTS call_log_extra");
    db.execSQL("DROP TABLE IF EXISTS voicemail");
  }

  private void clearAllTables(SQLiteDatabase db) {
    db.delete(ExtensionsFavoritesDb.TABLE, null, null);
    db.delete(FavoriteContactDb.TABLE, null, null);
    //non extension related tables, clear those as well
    db.delete("call_log", null, null);
    db.delete("call_log_extra", null, null);
    db.delete("voicemail", null, null);
    //clear extensions as last
    db.delete(ExtensionsDao.TABLE, null, null);
  }

  /**
   * Runs on the calling thread without a transaction, so each delete commits separately;
   * getWritableDatabase may first trigger onCreate or onUpgrade.
   */
  public void clear() {
    Logger.w(TAG, "clearing database...");
    clearAllTables(getWritableDatabase());
  }

}
