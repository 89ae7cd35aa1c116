/*
 * Inserts one raw contact under the app's sync account as a single ContentProvider batch; it
 * carries a display name and a custom data row that offers calling through the app. Operation 0
 * creates the raw contact, and the two data rows take its new id by back reference to index 0, so
 * the list order must stay as built.
 */
package com.zenvavan.glocomgo.ui.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.Context;
import android.provider.ContactsContract;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;

public class ContactsManager {

    /**
     * MIME type of the app's custom data row. SyncAdapter's queries use the same literal and must
     * match it to find these rows.
     */
    private static String MIMETYPE = "vnd.android.cursor.item/com.zenvavan.glocomgov5play";
    private static final String TAG = "ContactsManager";

    public static void updateMyContact(Context context, String name) {

        String contactId = "";
        Logger.d(TAG, "updateMyContact name=" + name + " contactId=" + contactId);


        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        // Must stay first in the list, because both data rows below back-reference index 0 for
        // their RAW_CONTACT_ID.
        operations.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, AccountGeneral.ACCOUNT_NAME)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, "com.zenvavan.glocomgov5play")
                .withValue(ContactsContract.RawContacts.SYNC1, 1234567890)
                .build());

        ContentProviderOperation.Builder builder;


        builder = ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI);
        builder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, 0);
        builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        operations.add(builder.build());

        String appName = context.getString(R.string.app_name);
        // Custom row with the shared MIME type; DATA2 and DATA3 both get the localized
        // call-with-app label built from the app name.
        operations.add(ContentProviderOperation
                .newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, MIMETYPE)
                .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, 12345)
                .withValue(ContactsContract.Data.DATA2, context.getString(R.string.call_with_app, appName))
                .withValue(ContactsContract.Data.DATA3, context.getString(R.string.call_with_app, appName))
                .build());


        try {
            ContentProviderResult[] results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            // results[0] belongs to the raw contact insert, so its URI ends with the new raw
            // contact id.
            long simpleContactId = ContentUris.parseId(results[0].uri);
            Logger.d(TAG, "results=" + Arrays.asList(results));
            Logger.d(TAG, "contactId=" + simpleContactId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
