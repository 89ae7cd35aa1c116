/*
 * Maps Extension objects to the extensions table and reads favorite flags from
 * extensions_favorites, through static methods that take an open SQLiteDatabase. The query
 * builders return SQL text that callers run through loadExtensions, which turns each row into an
 * Extension with createFromCursor; that step runs one more query per row for the favorite flag.
 * saveAll makes the table match a full list in one transaction. The hint column holds presence,
 * and resetPresence puts every row back to -1.
 */
package com.zenvavan.glocomgo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExtensionsDao {

  public static final String TABLE = "extensions";
  public static final String EXTENSION = "extension";
  public static final String NAME = "name";
  public static final String EMAIL = "email";
  public static final String DEPARTMENTS = "departments";
  public static final String PROTOCOL = "protocol";
  public static final String HINT = "hint";
  public static final String MAIN_IM_PRESENCE = "main_im_presence";
  public static final String EXTENDED_IM_PRESENCE = "extended_im_presence";
  public static final String PERSONAL_MESSAGE = "personal_message";
  public static final String SUBSCRIPTION = "subscription";
  public static final String TITLE = "title";
  public static final String LOCATION = "location";
  public static final String DESCRIPTION = "description";
  public static final String VOICEMAIL = "voicemail";
  public static final String VIDEO_SUPPORT = "videosupport";
  public static final String ONLINE_DURATION = "online_duration";
  public static final String PHONE_NUMBERS = "mobile_phones";
  public static final String AVATAR_FILE_NAME = "avatar";
  public static final String RESOURCE = "resource";
  public static final String DND = "dnd";

  private static final String TAG = ExtensionsDao.class.getSimpleName();

  /**
   * Reads the extension from App.app.profile and writes it into the SQL text, so the query leaves
   * out that extension as of the moment it was built. With no placeholders, loadExtensions gets
   * null args.
   */
  public static String getAllQuery() {
    return "SELECT * FROM " + TABLE + " WHERE " + EXTENSION + " != " + App.app.profile.getExtension() + " ORDER BY " + NAME;
  }

  /**
   * For example, args {"%Sales%", "1"} select, sorted by name, rows whose departments text
   * contains Sales and whose hint is 1; the text "1" still matches because the INTEGER affinity of
   * hint converts it before comparing.
   */
  public static String getAllSortedQuery() {
    // Takes two bound arguments: a LIKE pattern for departments, with the caller adding any %
    // wildcards, then the presence value, which is kept in the hint column.
    return "SELECT * FROM " + TABLE + " WHERE (" + DEPARTMENTS + " LIKE ?) AND (" + HINT + " =?) AND " + EXTENSION + " != "
        + App.app.profile.getExtension()
        + " ORDER BY " + NAME + " ASC ";
  }

  /**
   * Two placeholders, extension pattern then name pattern, joined by OR; unlike the other list
   * queries it keeps the profile's own extension and has no ORDER BY. SQLite's LIKE ignores case
   * only for ASCII letters.
   */
  public static String getSearchQuery() {
    return "SELECT * FROM " + TABLE + " WHERE " + EXTENSION + " LIKE ? OR " + NAME + " LIKE ?";
  }

  /**
   * The join means a lookup returns a row only when the extension is also a favorite; the result
   * carries both tables' columns, including two _id columns.
   */
  public static String getExtensionQuery() {
    return "SELECT * FROM " + TABLE + " e, " + ExtensionsFavoritesDb.TABLE + " ef"
        + " WHERE e." + EXTENSION + "=ef." + ExtensionsFavoritesDb.EXTENSION + " AND e." + EXTENSION + "=?";
  }

  /**
   * The column names differ, so they need no table prefix. A favorite with no extensions row is
   * left out, and a favorite stored twice appears twice.
   */
  public static String getFavoritesQuery() {
    return "SELECT * FROM " + ExtensionsFavoritesDb.TABLE + "," + TABLE
        + " WHERE " + ExtensionsFavoritesDb.EXTENSION + "=" + EXTENSION
        + " ORDER BY " + NAME;
  }

  public static List<String> getFavoriteExtensions(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery(getFavoritesQuery(), null);
    List<String> favorites = new ArrayList<>();
    while (cursor.moveToNext()) {
      favorites.add(cursor.getString(cursor.getColumnIndex(ExtensionsFavoritesDb.EXTENSION)));
    }
    cursor.close();
    return favorites;
  }

  /**
   * Looks up by the row's _id, not the extension number; null when nothing matches.
   */
  public static Extension getById(SQLiteDatabase db, long id) {
    Cursor cursor = db.query(TABLE, null, Database.KEY_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
    Extension result = null;
    if (cursor.moveToFirst()) {
      result = createFromCursor(db, cursor);
    }
    cursor.close();
    return result;
  }

  /**
   * createFromCursor calls this for every row, so loading N extensions costs N extra queries.
   */
  static boolean isFavorite(SQLiteDatabase db, String extension) {
    Cursor cursor = db.query(ExtensionsFavoritesDb.TABLE,
        null,
        ExtensionsFavoritesDb.EXTENSION + "=?",
        new String[]{extension},
        null, null, null);
    boolean result = cursor.moveToFirst();
    cursor.close();
    return result;
  }

  /**
   * Sets hint on every row to -1, the same value the create statement uses as the column default.
   */
  public static void resetPresence(SQLiteDatabase db) {
    ContentValues values = new ContentValues();
    values.put(HINT, -1);
    db.update(TABLE, values, null, null);
  }

  /**
   * getContentValues never writes personal_message, subscription or resource, so inserted rows
   * hold NULL or the default there and saveAll's updates leave them unchanged.
   */
  public static String getCreateStatement() {
    return "CREATE TABLE " + TABLE + "("
        + Database.KEY_ID + " INTEGER PRIMARY KEY,"
        + EXTENSION + " INTEGER,"
        + NAME + " TEXT,"
        + EMAIL + " TEXT,"
        + DEPARTMENTS + " TEXT,"
        + PROTOCOL + " TEXT,"
        + TITLE + " TEXT,"
        + LOCATION + " TEXT,"
        + DESCRIPTION + " TEXT,"
        + VOICEMAIL + " TEXT,"
        + VIDEO_SUPPORT + " TEXT,"
        + HINT + " INTEGER DEFAULT -1,"
        + PERSONAL_MESSAGE + " TEXT,"
        + SUBSCRIPTION + " TEXT DEFAULT unsubscribed, "
        + AVATAR_FILE_NAME + " TEXT,"
        + PHONE_NUMBERS + " TEXT,"
        + RESOURCE + " TEXT,"
        + DND + " INTEGER"
        + ")";
  }

  public static boolean isExtension(SQLiteDatabase db, String extension) {
    Cursor cursor = db.query(TABLE, null, EXTENSION + "=?", new String[]{extension}, null, null, null);
    boolean result = cursor.moveToFirst();
    cursor.close();
    return result;
  }

  public static Extension getByExtension(SQLiteDatabase db, String extension) {
    Logger.d(TAG, "getByExtension extension=" + extension);
    Cursor cursor = db.query(TABLE, null, EXTENSION + "=?", new String[]{extension}, null, null, null);
    Extension result = null;

    if (cursor.moveToFirst()) {
      result = createFromCursor(db, cursor);
    }
    cursor.close();
    return result;
  }

  /**
   * Adding inserts with no check for an existing row, so marking one extension twice stores two
   * rows; removing deletes every row for it, so one call undoes any number of adds.
   */
  public static void setFavorite(SQLiteDatabase db, String extension, boolean favorite) {
    Logger.d(TAG, "setFavorite extension=" + extension + " favorite=" + favorite);

    if (!favorite) {
      db.delete(ExtensionsFavoritesDb.TABLE,
          ExtensionsFavoritesDb.EXTENSION + "=?",
          new String[]{extension});
    } else {
      ContentValues values = new ContentValues();
      values.put(ExtensionsFavoritesDb.EXTENSION, extension);
      db.insert(ExtensionsFavoritesDb.TABLE, null, values);
    }
  }

  /**
   * Example: with 100 and 101 stored and a list of 101 and 102, 101 is updated, 102 inserted, and
   * 100, the only name left in oldExtensions, deleted. The second occurrence of an extension
   * listed twice is always inserted, as it is no longer in oldExtensions. Any exception is printed
   * and swallowed; the transaction rolls back and the caller is not told.
   */
  public static void saveAll(SQLiteDatabase db, List<Extension> extensions) {
    Logger.d(TAG, "saveAll extensions size: " + extensions.size());
    long start = System.currentTimeMillis();
    // Read before the transaction starts; matched extensions are removed from it, so what remains
    // after the loop is the set to delete.
    CopyOnWriteArrayList<String> oldExtensions = getExistingExtensions(db);
    try {
      db.beginTransaction();
      for (Extension e : extensions) {
        if (oldExtensions.contains(e.getExtension())) {
          db.update(TABLE, getContentValues(e), EXTENSION + "=?", new String[]{e.getExtension()});
          oldExtensions.remove(e.getExtension());
        } else {
          db.insert(TABLE, EXTENSION, getContentValues(e));
          Logger.i(TAG, "added new extension " + e.getExtension());
        }
      }

      //clear not updated old extensions by deleting these
      for (String extension : oldExtensions) {
        db.delete(ExtensionsDao.TABLE, ExtensionsDao.EXTENSION + "=?", new String[]{extension});
        Logger.i(TAG, "deleted extension " + extension);
      }

      db.setTransactionSuccessful();
    } catch (Exception ex) {
      ex.printStackTrace();
    } finally {
      db.endTransaction();
    }
    Logger.i(TAG, "saveAll done, took " + (System.currentTimeMillis() - start));
  }

  private static CopyOnWriteArrayList<String> getExistingExtensions(SQLiteDatabase db) {
    Cursor cursor = db.rawQuery("SELECT * FROM " + ExtensionsDao.TABLE, null);
    CopyOnWriteArrayList<String> extensions = new CopyOnWriteArrayList<>();
    while (cursor.moveToNext()) {
      extensions.add(cursor.getString(cursor.getColumnIndex(ExtensionsDao.EXTENSION)));
    }
    cursor.close();
    return extensions;
  }

  private static ContentValues getContentValues(Extension e) {
    ContentValues values = new ContentValues();
    // This packed text is what the departments LIKE pattern of getAllSortedQuery is matched
    // against.
    values.put(DEPARTMENTS, e.packDepartmentsAsString());
    values.put(DESCRIPTION, e.getDescription());
    values.put(EMAIL, e.getEmail());
    values.put(EXTENSION, e.getExtension());
    values.put(LOCATION, e.getLocation());
    values.put(NAME, e.getName());
    values.put(PROTOCOL, e.getProtocol());
    values.put(TITLE, e.getTitle());
    values.put(VIDEO_SUPPORT, e.getVideoSupport());
    values.put(VOICEMAIL, e.getVoiceMail());
    values.put(AVATAR_FILE_NAME, e.getAvatarFileName());
    values.put(PHONE_NUMBERS, Extension.packPhoneNumbers(e.getPhoneNumbers()));
    values.put(HINT, e.getHint());
    values.put(DND, e.getDnd());
    return values;
  }

  /**
   * Clears extensions and their favorites but leaves favorite_contacts and the other tables
   * untouched.
   */
  public static void deleteAll(SQLiteDatabase db) {
    db.delete(TABLE, null, null);
    db.delete(ExtensionsFavoritesDb.TABLE, null, null);
  }

  public static void update(SQLiteDatabase db, String extension, ContentValues values) {
    db.update(TABLE, values, EXTENSION + "=?", new String[]{extension});
  }

  /**
   * Runs SQL from the builders above with args matching its placeholders, null when it has none;
   * returns an empty list when no rows match.
   */
  public static List<Extension> loadExtensions(SQLiteDatabase db, String query, String[] args) {
    List<Extension> contacts = new ArrayList<>();
    Cursor cursor = db.rawQuery(query, args);
    Logger.d(TAG, "cursor rows: " + cursor.getCount());
    while (cursor.moveToNext()) {
      contacts.add(createFromCursor(db, cursor));
    }
    cursor.close();
    return contacts;
  }

  /**
   * Reads columns by name, so it also works on the joined cursors from getExtensionQuery and
   * getFavoritesQuery; moving and closing the cursor stay with the caller. _id, personal_message,
   * subscription and resource are not read.
   */
  public static Extension createFromCursor(SQLiteDatabase db, Cursor cursor) {
    Extension contact = new Extension();
    contact.setDepartmentsFromDb(cursor.getString(cursor.getColumnIndex(DEPARTMENTS)));
    contact.setDescription(cursor.getString(cursor.getColumnIndex(DESCRIPTION)));
    contact.setEmail(cursor.getString(cursor.getColumnIndex(EMAIL)));
    contact.setExtension(cursor.getString(cursor.getColumnIndex(EXTENSION)));
    contact.setLocation(cursor.getString(cursor.getColumnIndex(LOCATION)));
    contact.setName(cursor.getString(cursor.getColumnIndex(NAME)));
    contact.setProtocol(cursor.getString(cursor.getColumnIndex(PROTOCOL)));
    contact.setTitle(cursor.getString(cursor.getColumnIndex(TITLE)));
    contact.setVideoSupport(cursor.getString(cursor.getColumnIndex(VIDEO_SUPPORT)));
    contact.setVoiceMail(cursor.getString(cursor.getColumnIndex(VOICEMAIL)));
    contact.setFavorite(isFavorite(db, contact.getExtension()));
    contact.setAvatarFileName(cursor.getString(cursor.getColumnIndex(ExtensionsDao.AVATAR_FILE_NAME)));
    contact.setPhoneNumbers(Extension.unpackPhoneNumbers(cursor.getString(cursor.getColumnIndex(ExtensionsDao.PHONE_NUMBERS))));
    contact.setHint(cursor.getInt(cursor.getColumnIndex(ExtensionsDao.HINT)));
    contact.setDnd(cursor.getInt(cursor.getColumnIndex(ExtensionsDao.DND)));
    return contact;
  }

  /**
   * Gets list of all existing avatar file names in extensions table.
   */
  public static List<String> getAvatarFileNames(SQLiteDatabase db) {
    List<String> existing = new ArrayList<>();

    Cursor cursor = db.query(TABLE, new String[]{AVATAR_FILE_NAME}, null, null, null, null, null);
    while (cursor.moveToNext()) {
      existing.add(cursor.getString(cursor.getColumnIndex(AVATAR_FILE_NAME)));
    }
    cursor.close();
    return existing;
  }

  /**
   * Returns an empty string when no row matches, but the stored value, possibly null, when one
   * does.
   */
  public static String getAvatarFileName(SQLiteDatabase db, String extension) {
    String fileName = "";

    Cursor cursor = db.query(TABLE,
        new String[]{AVATAR_FILE_NAME},
        EXTENSION + "=?",
        new String[]{extension},
        null, null, null);


    if (cursor.moveToFirst()) {
      fileName = cursor.getString(cursor.getColumnIndex(AVATAR_FILE_NAME));
    }

    cursor.close();
    return fileName;
  }

  /**
   * A later row with the same extension replaces an earlier one. ConcurrentHashMap takes no null
   * keys or values, so a NULL in either column makes put throw NullPointerException.
   */
  public static ConcurrentHashMap<String, String> getExtensionsAvatars(SQLiteDatabase db) {
    ConcurrentHashMap<String, String> result = new ConcurrentHashMap<>();
    Cursor cursor = db.query(TABLE,
        new String[]{EXTENSION, AVATAR_FILE_NAME},
        null, null, null, null, null);
    while (cursor.moveToNext()) {
      result.put(cursor.getString(cursor.getColumnIndex(EXTENSION)),
          cursor.getString(cursor.getColumnIndex(AVATAR_FILE_NAME)));
    }
    cursor.close();
    return result;
  }

  /**
   * For example, three extensions give IN (?,?,?), bound in list order. The cursor is returned
   * open, so the caller must close it.
   */
  public static Cursor getParticipants(SQLiteDatabase db, List<String> extensions) {
    // one bound placeholder per extension
    return db.rawQuery("SELECT * FROM " + ExtensionsDao.TABLE + " WHERE "
        + ExtensionsDao.EXTENSION + " IN ("
        + TextUtils.join(",", Collections.nCopies(extensions.size(), "?")) + ")",
        extensions.toArray(new String[0])
    );
  }

}
