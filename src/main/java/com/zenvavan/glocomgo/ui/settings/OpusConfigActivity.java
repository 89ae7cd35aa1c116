/*
 * Loads five integer Opus prefs and the VBR flag into the form. On Save, every field is validated
 * before anything is written back. After the prefs are written, the SIP stack is restarted through
 * the service so it reads the new values, and then the screen closes.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.settings.model.Prefs;
import com.zenvavan.glocomgo.utils.Logger;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.pjsip.utils.PjSipException;

/**
 * Edits the Opus encoder prefs. Saving restarts the SIP stack, which reads them at start.
 */
public class OpusConfigActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = OpusConfigActivity.class.getSimpleName();

    /**
     * KEYS, DEFAULTS and fields are parallel arrays in which the same index is the same setting,
     * so reordering one means reordering all three.
     */
    private static final String[] KEYS = {Prefs.OPUS_SAMPLE_RATE, Prefs.OPUS_BITRATE,
            Prefs.OPUS_INITIAL_BITRATE, Prefs.OPUS_COMPLEXITY, Prefs.OPUS_PACKET_LOSS};
    private static final int[] DEFAULTS = {Prefs.OPUS_SAMPLE_RATE_DEFAULT, Prefs.OPUS_BITRATE_DEFAULT,
            Prefs.OPUS_INITIAL_BITRATE_DEFAULT, Prefs.OPUS_COMPLEXITY_DEFAULT, Prefs.OPUS_PACKET_LOSS_DEFAULT};

    private EditText[] fields;
    private CheckBox vbr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opus_config);
        setSupportActionBar(findViewById(R.id.activity_module_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(R.string.opus_config);

        fields = new EditText[]{findViewById(R.id.activity_opus_config_sample_rate),
                findViewById(R.id.activity_opus_config_bitrate),
                findViewById(R.id.activity_opus_config_initial_bitrate),
                findViewById(R.id.activity_opus_config_complexity),
                findViewById(R.id.activity_opus_config_packet_loss)};
        for (int i = 0; i < KEYS.length; i++) {
            // The default is used when the pref has never been saved.
            fields[i].setText(String.valueOf(App.app.prefs.getInt(KEYS[i], DEFAULTS[i])));
        }
        vbr = findViewById(R.id.activity_opus_config_vbr);
        vbr.setChecked(App.app.prefs.getBoolean(Prefs.OPUS_VBR, Prefs.OPUS_VBR_DEFAULT));
        findViewById(R.id.activity_opus_config_save).setOnClickListener(this);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Only digits are accepted; the first field that is empty or not a number keeps the screen open.
     */
    @Override
    public void onClick(View v) {
        // Every field is checked before any write, so one bad field leaves all stored prefs
        // unchanged. Example: "48000" passes, while "" fails the empty check and "-1" fails
        // isDigitsOnly because of the minus sign.
        for (EditText field : fields) {
            String text = field.getText().toString();
            if (TextUtils.isEmpty(text) || !TextUtils.isDigitsOnly(text)) {
                field.setError(getString(R.string.label_field_neccessary));
                return;
            }
        }
        for (int i = 0; i < KEYS.length; i++) {
            // Each value gets its own edit and apply.
            App.app.prefs.edit().putInt(KEYS[i], Integer.parseInt(fields[i].getText().toString())).apply();
        }
        App.app.prefs.edit().putBoolean(Prefs.OPUS_VBR, vbr.isChecked()).apply();

        // Without a running service, the values are still saved and the screen still closes.
        if (App.app.pwService != null) {
            try {
                // A failed restart is only logged, and the screen closes anyway.
                App.app.pwService.restartPjsua(false);
            } catch (PjSipException e) {
                Logger.w(TAG, "restartPjsua failed: " + e.getMessage());
            }
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
