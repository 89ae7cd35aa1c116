/*
 * Keeps contacts in an in-memory SQLite database: a raw_contacts table, a data table and a phones
 * view that joins each phone row to the same raw contact's name row. query picks the table or view
 * by URI prefix, with PhoneLookup answered by an exact number match. insert writes raw contacts or
 * data rows and notifies AUTHORITY_URI, which is also the notification URI of every general query
 * cursor, so open cursors see the change.
 */
package com.zenvavan.glocomgo;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Stands in for the phone's contacts provider (com.android.contacts), which Robolectric does not
 * have: raw contacts and their data rows as the phone stores them, read back through the Phone
 * and PhoneLookup views the app queries. The test registers it as the host does.
 */
public class PhoneBook extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Created with no path, the database lives only in memory and is gone after shutdown
        // closes it.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT)");
        // The LEFT JOIN keeps a phone with no name row, whose display_name is then null; the photo
        // columns are always null so a projection naming them still works.
        db.execSQL("CREATE VIEW phones AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id,"
                + " n.data1 AS display_name, d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4,"
                + " NULL AS photo_thumb_uri, NULL AS photo_uri FROM data d LEFT JOIN data n"
                + " ON n.raw_contact_id = d.raw_contact_id AND n.mimetype = '"
                + ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE + "' WHERE d.mimetype = '"
                + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The number is the URI's last path segment and must equal data1 exactly; the caller's
        // selection, arguments and sort order are ignored here.
        if (uri.toString().startsWith(ContactsContract.PhoneLookup.CONTENT_FILTER_URI.toString())) {
            return db.query("phones", projection, "data1 = ?", new String[]{uri.getLastPathSegment()}, null, null, null);
        }
        // Phone URIs read the phones view and raw contact URIs the raw_contacts table; any other
        // URI reads the data table.
        String table = uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString()) ? "phones"
                : uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString()) ? "raw_contacts" : "data";
        Cursor cursor = db.query(table, projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        boolean raw = uri.toString().startsWith(ContactsContract.RawContacts.CONTENT_URI.toString());
        // Raw contact URIs write raw_contacts and every other URI writes data; if SQLite fails,
        // db.insert returns -1 and that id is appended.
        long id = db.insert(raw ? "raw_contacts" : "data", null, values);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
