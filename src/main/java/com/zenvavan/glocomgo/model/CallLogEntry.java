/*
 * Maps the call_log table, which holds one row per number, and links it to per-call detail rows
 * that CallLogEntryExtra keeps in call_log_extra. save updates the row that matches the number or
 * inserts a new one, then appends the attached extra record. getById reads a row back, and delete
 * and deleteAll clear both tables. The static query builders return SQL for all, incoming,
 * outgoing or missed rows, newest first.
 */
package com.zenvavan.glocomgo.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenvavan.glocomgo.utils.Logger;

public class CallLogEntry {
    public static final String TAG = CallLogEntry.class.getSimpleName();

    public static final String TABLE = "call_log";
    public static final String NUMBER = "cl_number";
    public static final String NAME = "cl_name";
    public static final String AVATAR = "cl_avatar";
    public static final String TYPE = "cl_type";
    public static final String INCOMING = "cl_incoming";
    public static final String OUTGOING = "cl_outgoing";
    public static final String MISSED = "cl_missed";
    public static final String TIMESTAMP = "cl_timestamp";

    public static final int TYPE_EXTENSION = 0;
    public static final int TYPE_PHONE_NUMBER = 1;
    public static final int TYPE_CONFERENCE = 2;

    /**
     * Only getById sets this; getContentValues never writes _id, so the database assigns it on
     * insert.
     */
    public long id;
    public String number = "";
    public String name = "";
    public String avatarUri = null;
    public int type = TYPE_EXTENSION;       // 0-extension, 1-phone number, 2-conference
    public boolean hasIncoming = false;
    public boolean hasOutgoing = false;
    public boolean hasMissed = false;
    public long timestamp = 0;

    /**
     * save calls this object's save without a null check, so it must be set before save.
     */
    public CallLogEntryExtra callLogEntryExtra;

    /**
     * Package-private no-argument constructor used by getById, which fills the fields from a
     * cursor.
     */
    CallLogEntry() {

    }

    public CallLogEntry(String number, String name, int type, long timestamp, String avatar) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.timestamp = timestamp;
        this.avatarUri = avatar;
    }

    /**
     * The three direction flags are exclusive in the stored row: a later flag overwrites an
     * earlier one, so missed wins over outgoing, and outgoing over incoming. For example,
     * hasIncoming and hasMissed both true store incoming 0 and missed 1. With no flag set, no
     * direction columns are put, so an update keeps the old values and an insert takes the table
     * defaults of 0.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put(NUMBER, this.number);
        cv.put(NAME, this.name);
        cv.put(AVATAR, this.avatarUri);
        cv.put(TYPE, this.type);

        if (this.hasIncoming) {
            cv.put(INCOMING, 1);
            cv.put(OUTGOING, 0);
            cv.put(MISSED, 0);
        }
        if (this.hasOutgoing) {
            cv.put(OUTGOING, 1);
            cv.put(INCOMING, 0);
            cv.put(MISSED, 0);
        }
        if (this.hasMissed) {
            cv.put(MISSED, 1);
            cv.put(INCOMING, 0);
            cv.put(OUTGOING, 0);
        }

        cv.put(TIMESTAMP, this.timestamp);

        return cv;
    }

    public static void save(SQLiteDatabase db, CallLogEntry callLogEntry) {
        Logger.d(TAG, "save callLogEntry=" + callLogEntry);

        // update entry if already exists
        int rows = db.update(TABLE, callLogEntry.getContentValues(), NUMBER + "=?", new String[]{callLogEntry.number});
        // The update matches on the number, so one number keeps a single row and its fields follow
        // the latest save; 0 changed rows means no row had this number yet.
        if (rows == 0) {
            // if not updated insert this entry
            db.insert(TABLE, null, callLogEntry.getContentValues());
        }

        // insert in call_log_extra
        callLogEntry.callLogEntryExtra.save(db);
    }

    /**
     * Returns null when no row has this id. On a found entry callLogEntryExtra stays null. The
     * cursor is closed on both paths.
     */
    public static CallLogEntry getById(SQLiteDatabase db, long id) {
        Cursor cursor = db.query(TABLE,
                null,
                "_id=?", new String[] {String.valueOf(id)},
                null, null, null);

        CallLogEntry callLogEntry = new CallLogEntry();

        if (cursor.moveToFirst()) {
            callLogEntry.id = id;
            callLogEntry.name = cursor.getString(cursor.getColumnIndex(NAME));
            callLogEntry.number = cursor.getString(cursor.getColumnIndex(NUMBER));
            callLogEntry.avatarUri = cursor.getString(cursor.getColumnIndex(AVATAR));
            // Flags are stored as integers, and any value other than 1 reads as false.
            callLogEntry.hasIncoming = cursor.getInt(cursor.getColumnIndex(INCOMING)) == 1;
            callLogEntry.hasOutgoing = cursor.getInt(cursor.getColumnIndex(OUTGOING)) == 1;
            callLogEntry.hasMissed = cursor.getInt(cursor.getColumnIndex(MISSED)) == 1;
            callLogEntry.type = cursor.getInt(cursor.getColumnIndex(TYPE));
            callLogEntry.timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));

            cursor.close();
            return callLogEntry;
        }

        cursor.close();
        return null;
    }

    @Override
    public String toString() {
        return "CallLogEntry [number=" + number + ", name=" + name + ", avatar=" + avatarUri +
                ", type=" + type + ", hasIncoming=" + hasIncoming + ", hasOutgoing=" + hasOutgoing +
                ", hasMissed=" + hasMissed +
                ", timestamp=" + timestamp + ", callLogEntryExtra=" + callLogEntryExtra + "]";
    }

    /**
     * The call_log row is removed by id but the extra rows by number, so the caller passes the id
     * and number of the same entry or the two tables drift apart.
     */
    public static void delete(SQLiteDatabase db, long id, String number) {
        // delete from call_log by id
        db.delete(TABLE, "_id=?", new String[] {String.valueOf(id)});

        // delete data from call_log_extra by number
        CallLogEntryExtra.delete(db, number);
    }

    public static void deleteAll(SQLiteDatabase db) {
        // delete whole call_log table
        db.delete(TABLE, null, null);

        // delete whole call_log_extra table
        db.delete(CallLogEntryExtra.TABLE, null, null);
    }

    /**
     * The direction columns default to 0, so a row inserted without them matches none of the
     * filtered queries below.
     */
    public static String getCreateStatement() {
        return "CREATE TABLE " + TABLE + "(_id INTEGER PRIMARY KEY," +
                NUMBER + " TEXT," +
                NAME + " TEXT," +
                AVATAR + " TEXT NULL," +
                TYPE + " INTEGER," +
                INCOMING + " INTEGER DEFAULT 0," +
                OUTGOING + " INTEGER DEFAULT 0," +
                MISSED + " INTEGER DEFAULT 0," +
                TIMESTAMP + " INTEGER)";
    }

    public static String getAllQuery() {
        return "SELECT * FROM " + TABLE + " ORDER BY " + TIMESTAMP + " DESC";
    }

    /**
     * Same shape as getAllQuery with a filter on one direction flag; sorting by timestamp DESC
     * lists the latest call first.
     */
    public static String getIncomingQuery() {
        return "SELECT * FROM " + TABLE + " WHERE " + INCOMING + "=1 ORDER BY " + TIMESTAMP + " DESC";
    }

    public static String getOutgoingQuery() {
        return "SELECT * FROM " + TABLE + " WHERE " + OUTGOING + "=1 ORDER BY " + TIMESTAMP + " DESC";
    }

    public static String getMissedQuery() {
        return "SELECT * FROM " + TABLE + " WHERE " + MISSED + "=1 ORDER BY " + TIMESTAMP + " DESC";
    }
}
