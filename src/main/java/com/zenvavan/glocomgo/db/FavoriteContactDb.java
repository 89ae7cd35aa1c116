/*
 * Stores favorite contacts as one TEXT contact_id per row: add inserts an instance's values,
 * remove deletes every row with a given id, and getAll reads all ids back as longs.
 */
package com.zenvavan.glocomgo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class FavoriteContactDb {

  public static final String TABLE = "favorite_contacts";
  public static final String CONTACT_ID = "contact_id";
  public String contactId = "";

  public FavoriteContactDb(String contactId) {
    this.contactId = contactId;
  }

  /**
   * Inserts without checking for an existing row, so adding one id twice stores two rows.
   */
  public static void add(FavoriteContactDb favorite, SQLiteDatabase db) {
    db.insert(TABLE, null, favorite.getContentValues());
  }

  public static void remove(String contactId, SQLiteDatabase db) {
    db.delete(TABLE, CONTACT_ID + "=?", new String[]{contactId});
  }

  public static String getCreateStatement() {
    return "CREATE TABLE " + TABLE + "("
        + Database.KEY_ID + " INTEGER PRIMARY KEY,"
        + CONTACT_ID + " TEXT" + ")";
  }

  public ContentValues getContentValues() {
    ContentValues values = new ContentValues();
    values.put(CONTACT_ID, contactId);
    Logger.i("FC", "values=" + values);
    return values;
  }

  /**
   * Ids are stored as TEXT but read with getLong, so each comes back converted to a number.
   */
  public static List<Long> getAll(SQLiteDatabase db) {
    List<Long> contacts = new ArrayList<>();
    Cursor cursor = db.query(TABLE,
        null,
        null, null, null, null, null);
    while (cursor.moveToNext())
      contacts.add(cursor.getLong(cursor.getColumnIndex(CONTACT_ID)));

    cursor.close();
    return contacts;
  }
}
