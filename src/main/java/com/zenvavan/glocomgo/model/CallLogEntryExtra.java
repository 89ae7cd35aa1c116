/*
 * Stores one call_log_extra row per individual call, with its number, direction type, timestamp
 * and duration. Rows are only inserted, never updated, so a number gathers one row per call. They
 * link to call_log only by matching number text, not by a key. getForEntryNumber returns a
 * parameterized query listing one number's rows newest first.
 */
package com.zenvavan.glocomgo.model;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.zenvavan.glocomgo.utils.Logger;

public class CallLogEntryExtra {
    private static final String TAG = CallLogEntryExtra.class.getSimpleName();

    public static final String TABLE = "call_log_extra";
    public static final String NUMBER = "cle_number";
    public static final String TYPE = "cle_type";
    public static final String TIMESTAMP = "cle_timestamp";
    public static final String DURATION = "cle_duration";

    /**
     * These codes give the call direction, unlike CallLogEntry's TYPE constants, which give the
     * contact kind.
     */
    public static final int TYPE_INCOMING = 0;
    public static final int TYPE_OUTGOING = 1;
    public static final int TYPE_MISSED = 2;

    public String number = "";
    public int type = TYPE_INCOMING;
    public long timestamp = 0;
    public long duration = 0;

    public CallLogEntryExtra(String number,
                             int type,
                             long timestamp,
                             long duration) {

        this.number = number;
        this.type = type;
        this.timestamp = timestamp;
        this.duration = duration;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(NUMBER, this.number);
        cv.put(TYPE, this.type);
        cv.put(TIMESTAMP, this.timestamp);
        cv.put(DURATION, this.duration);

        return cv;
    }

    /**
     * This runs the same SQL as delete below: both remove every row for the number.
     */
    public static void deleteAll(SQLiteDatabase db, String number) {
        db.delete(TABLE, NUMBER + "=?", new String[] {number});
    }

    public void save(SQLiteDatabase db) {
        Logger.d(TAG, "save");

        db.insert(TABLE, null, getContentValues());
    }

    public static void delete(SQLiteDatabase db, String number) {
        db.delete(TABLE, NUMBER + "=?", new String[] {number});
    }

    public static String getCreateStatement() {
        return "CREATE TABLE " + TABLE + "(_id INTEGER PRIMARY KEY," +
                NUMBER + " TEXT," +
                TYPE + " INTEGER," +
                TIMESTAMP + " INTEGER," +
                DURATION + " INTEGER)";
    }

    /**
     * The caller must bind the "?" placeholder to the number.
     */
    public static String getForEntryNumber() {
        return "SELECT * FROM " + TABLE + " WHERE " + NUMBER + "=? ORDER BY " + TIMESTAMP + " DESC";
    }
}
