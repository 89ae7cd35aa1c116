/*
 * Opens a screen that hosts CallKeypadFragment for a given call. The call id from the launch
 * intent goes into the fragment's arguments under the same key. The up button closes the screen.
 */
package com.zenvavan.glocomgo.ui.phone.call;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import com.zenvavan.glocomgo.R;

/**
 * Holds CallKeypadFragment, the DTMF keypad of one call.
 */
public class CallKeypadActivity extends AppCompatActivity {

    private static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    public static void show(Context context, int callId) {
        Intent intent = new Intent(context, CallKeypadActivity.class);
        intent.putExtra(EXTRA_CALL_ID, callId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_keypad);
        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation. After a recreation the fragment manager restores the
        // fragment with its arguments, and adding another would stack two keypads.
        if (savedInstanceState == null) {
            CallKeypadFragment fragment = new CallKeypadFragment();
            Bundle args = new Bundle();
            // -1 when the launch intent carries no call id.
            args.putInt(EXTRA_CALL_ID, getIntent().getIntExtra(EXTRA_CALL_ID, -1));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(R.id.activity_call_keypad_content, fragment).commit();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets ViewPump intercept view inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this screen instead of going to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
