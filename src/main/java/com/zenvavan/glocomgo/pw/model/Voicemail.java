/*
 * Gson fills each message from the list reply. The folder is transient and not part of the reply,
 * so setFolder has to run before saveAll writes the batch into the table that
 * getCreateTableStatemnt defines. retrieveVoicemailsByFolder reads one folder back into objects,
 * and the query strings serve callers that run their own raw selections. The schema, the inserts
 * and the reads all use the same column constants, so they only stay in step while every path goes
 * through those constants.
 */
package com.zenvavan.glocomgo.pw.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One voicemail message of the "cmd_vm_list" reply, and its row in the voicemail table. Folder 0
 * holds new messages, 1 old ones; it is set locally, not read from the reply.
 */
public class Voicemail {

    /**
     * The schema, the insert values and the cursor reads all use these names. Renaming one changes
     * all three at once, but it does not change a table already created on the device.
     */
    public static final String TABLE = "voicemail";
    public static final String ID = "_id";
    public static final String FROM_NAME = "vm_from_name";
    public static final String FROM_EXTENSION = "vm_from_extension";
    public static final String DURATION = "vm_duration";
    public static final String TIMESTAMP = "vm_timestamp";
    public static final String FILE_NAME = "vm_file_name";
    public static final String FOLDER = "vm_folder";

    @SerializedName("from_name")
    private String fromName;

    @SerializedName("from_extension")
    private String fromExtension;

    /**
     * Length in seconds.
     */
    @SerializedName("duration")
    private int duration;

    /**
     * Seconds since the epoch.
     */
    @SerializedName("timestamp")
    private long timestamp;

    @SerializedName("file_name")
    private String fileName;

    /**
     * Because the field is transient, Gson neither reads nor writes it. After parsing it holds 0
     * until setFolder runs, and saveAll stores whatever value it holds at that point.
     */
    private transient int folder;

    public static String getCreateTableStatemnt() {
        // ID is INTEGER PRIMARY KEY, so SQLite assigns it as the rowid. saveAll never supplies it,
        // and Voicemail objects never carry it.
        return "CREATE TABLE " + TABLE + "(" + ID + " INTEGER PRIMARY KEY," +
                FROM_NAME + " TEXT," +
                FROM_EXTENSION + " TEXT," +
                DURATION + " INTEGER," +
                TIMESTAMP + " INTEGER," +
                FILE_NAME + " TEXT," +
                FOLDER + " INTEGER)";
    }

    /**
     * Newest first; the folder is the one selection argument.
     */
    public static String getAllQuery() {
        return "SELECT * FROM " + TABLE + " WHERE " + FOLDER + "=? ORDER BY " + TIMESTAMP + " DESC";
    }

    public static String getSingleVmQuery() {
        // Its one selection argument is a row id. That id exists only in the table, because
        // Voicemail objects do not hold it.
        return "SELECT * FROM " + TABLE + " WHERE " + ID + "=?";
    }

    public static void deleteAll(SQLiteDatabase db) {
        // With a null where clause, every row of both folders is deleted.
        db.delete(TABLE, null, null);
    }

    /**
     * Each message becomes a new row with a new id. Nothing here consults equals, so a message
     * with a file name already in the table is inserted again.
     */
    public static void saveAll(SQLiteDatabase db, List<Voicemail> voicemails) {
        for (Voicemail voicemail : voicemails) {
            ContentValues values = new ContentValues();
            values.put(FROM_NAME, voicemail.fromName);
            values.put(FROM_EXTENSION, voicemail.fromExtension);
            values.put(DURATION, voicemail.duration);
            values.put(TIMESTAMP, voicemail.timestamp);
            values.put(FILE_NAME, voicemail.fileName);
            values.put(FOLDER, voicemail.folder);
            db.insert(TABLE, null, values);
        }
    }

    public static List<Voicemail> retrieveVoicemailsByFolder(SQLiteDatabase db, int folder) {
        List<Voicemail> voicemails = new ArrayList<>();
        // Null columns selects every column. No order is given, so rows come back in SQLite's
        // order, not newest first as getAllQuery returns them.
        Cursor cursor = db.query(TABLE, null, FOLDER + "=?", new String[]{String.valueOf(folder)},
                null, null, null);
        while (cursor.moveToNext()) {
            Voicemail voicemail = new Voicemail();
            // Each column index is looked up by name, so the reads do not depend on the column
            // order of the table.
            voicemail.fromName = cursor.getString(cursor.getColumnIndex(FROM_NAME));
            voicemail.fromExtension = cursor.getString(cursor.getColumnIndex(FROM_EXTENSION));
            voicemail.duration = cursor.getInt(cursor.getColumnIndex(DURATION));
            voicemail.timestamp = cursor.getLong(cursor.getColumnIndex(TIMESTAMP));
            voicemail.fileName = cursor.getString(cursor.getColumnIndex(FILE_NAME));
            // The folder is copied from the argument, because the WHERE clause lets through only
            // rows with that folder.
            voicemail.folder = folder;
            voicemails.add(voicemail);
        }
        // The cursor is closed here because only the list leaves the method.
        cursor.close();
        return voicemails;
    }

    public void setFolder(int folder) {
        this.folder = folder;
    }

    /**
     * The caller's name, or the extension when the name is empty.
     */
    public String getFrom() {
        // For example, an empty name with extension "201" gives "201". When both are empty, the
        // extension is returned as it is, which may be empty or null.
        return TextUtils.isEmpty(fromName) ? fromExtension : fromName;
    }

    /**
     * A message is identified by its file name.
     */
    @Override
    public boolean equals(Object o) {
        // TextUtils.equals treats two null file names as equal, so two messages that both lack a
        // file name count as the same message.
        return o instanceof Voicemail && TextUtils.equals(fileName, ((Voicemail) o).fileName);
    }

    @Override
    public int hashCode() {
        // This keeps hashing consistent with equals: a null file name hashes to 0, the same as any
        // other message without a file name.
        return fileName == null ? 0 : fileName.hashCode();
    }

    @Override
    public String toString() {
        return "Voicemail{fromName='" + fromName + "', fromExtension='" + fromExtension
                + "', duration=" + duration + ", timestamp=" + timestamp + ", fileName='" + fileName
                + "', folder=" + folder + "}";
    }
}
