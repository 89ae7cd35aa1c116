/*
 * Has no layout of its own. On first creation it shows CallInfoDialogFragment for the call id from
 * the intent. It listens to the back stack of the framework fragment manager and finishes once
 * that stack is empty again.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Shows the statistics of one call in CallInfoDialogFragment over the call screen, and closes
 * together with the dialog.
 */
public class CallStatsActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    public static void show(Activity activity, int callId) {
        Intent intent = new Intent(activity, CallStatsActivity.class);
        intent.putExtra(EXTRA_CALL_ID, callId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added before the dialog is shown, so the pop that empties the stack is always seen.
        getFragmentManager().addOnBackStackChangedListener(this);
        // The dialog goes on the back stack, so closing it empties the stack and ends the activity.
        if (savedInstanceState == null) {
            // Skipped after recreation, when the restored fragment manager already holds the
            // dialog. The call id is -1 when the intent has none.
            CallInfoDialogFragment.newInstance(getIntent().getIntExtra(EXTRA_CALL_ID, -1))
                    .show(getFragmentManager().beginTransaction().addToBackStack(null), CallInfoDialogFragment.TAG);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackStackChanged() {
        // Zero entries means the dialog's transaction has been popped.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }
}
