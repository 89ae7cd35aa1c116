/*
 * Defines the favorites table: one row per favorited extension, linked to extensions only by
 * matching fav_extension to extension.
 */
package com.zenvavan.glocomgo.db;

public class ExtensionsFavoritesDb {

  public static final String TABLE = "extensions_favorites";

  public static final String EXTENSION = "fav_extension";

  public static String getCreateStatement() {
    return "CREATE TABLE " + TABLE + "("
        + Database.KEY_ID + " INTEGER PRIMARY KEY,"
        + EXTENSION + " INTEGER"
        + ")";
  }
}
