/*
 * Works as an invisible relay: it takes the number from the intent data, normalizes it, opens the
 * call screen with no name and finishes at once.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;

/**
 * Takes the CALL / DIAL intents of other apps (tel: numbers) and calls the number through the
 * app. Enabled only while the dialer integration setting is on.
 */
public class ExternalCallIntentHandlerActivity extends Activity {

    private static final String TAG = ExternalCallIntentHandlerActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri data = getIntent().getData();
        Logger.d(TAG, "onCreate " + getIntent().getAction() + " " + data);
        if (data != null) {
            // getSchemeSpecificPart drops the scheme and decodes the rest, so "tel:100" gives
            // "100".
            startActivity(OngoingCallActivity.makeCall(this, PhoneNumberUtils.normalize(data.getSchemeSpecificPart()), null));
        }
        // Finishes whether or not there was data, so an intent without a number just closes.
        finish();
    }
}
