/*
 * On each sync, collects the display names of contacts that have a phone number but no data row of
 * the app's custom MIME type yet, then creates a raw contact carrying that row for each one
 * through ContactsManager.updateMyContact. getNames runs two queries on the Data table: one for
 * names that already have the custom type and one for names with any other type. It then subtracts
 * the first list from the second. Names are compared as strings, so two contacts that share a
 * display name are treated as one.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private static final String TAG = "SyncAdapter";

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        Logger.d(TAG, "Sync adapter created");
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        Logger.d(TAG, "onPerformSync");


        // Each listed name gets one insert batch; once its custom row exists, the name falls into
        // the already-with list and is dropped on later syncs.
        List<String> names = getNames();

        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            ContactsManager.updateMyContact(getContext(), name);
        }
    }

    private ArrayList<String> getNames() {
        // namesAlreadyWith
        ArrayList<String> namesAlreadyWith = new ArrayList<String>();
        String[] projection = {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME
        };

        String[] selectionArgs = new String[]{
                "1",
                "vnd.android.cursor.item/com.zenvavan.glocomgov5play"
        };

        // Matches Data rows of contacts that have a phone number and carry the app's MIME type;
        // these names count as already handled.
        String selection = ContactsContract.Data.HAS_PHONE_NUMBER + " = ? AND " + ContactsContract.Data.MIMETYPE + "=?";
        Cursor cursor = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
        int columnIndex = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        while (cursor.moveToNext()) {
            // The contains check keeps the list free of duplicates, so a contact with several
            // matching data rows adds its name only once.
            if (!namesAlreadyWith.contains(cursor.getString(columnIndex)))
                namesAlreadyWith.add(cursor.getString(columnIndex));
        }
        cursor.close();

        // namesWithout
        ArrayList<String> namesWithOut = new ArrayList<String>();
        String[] projection2 = {
                ContactsContract.Data.MIMETYPE,
                ContactsContract.Data.DISPLAY_NAME
        };

        String[] selectionArgs2 = new String[]{
                "1",
                "vnd.android.cursor.item/com.zenvavan.glocomgov5play"
        };

        // Same filter with != instead, so any other data row of a contact with a phone number,
        // such as its name or phone row, yields that name.
        String selection2 = ContactsContract.Data.HAS_PHONE_NUMBER + " = ? AND " + ContactsContract.Data.MIMETYPE + " != ?";
        Cursor cursor2 = getContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection2, selection2, selectionArgs2, null);
        int columnIndex2 = cursor2.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
        while (cursor2.moveToNext()) {
            if (!namesWithOut.contains(cursor2.getString(columnIndex2)))
                namesWithOut.add(cursor2.getString(columnIndex2));
        }
        cursor2.close();


        Logger.d(TAG, "namesWithout=" + namesWithOut + " namesWith=" + namesAlreadyWith);
        // Removes by name: with namesAlreadyWith [Ann] and namesWithOut [Ann, Bob], only [Bob] is
        // returned.
        namesWithOut.removeAll(namesAlreadyWith);
        Logger.d(TAG, "namesWithout=" + namesWithOut);

        // namesWithout now holds only names that have no app data row yet.

        return namesWithOut;
    }
}
