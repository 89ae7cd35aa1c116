package com.zenvavan.glocomgo.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.ui.settings.model.SettingsItem;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

/**
 * Hosts one SettingsFragment screen. It binds to a running PwService, without starting it, so
 * the screen can restart the SIP stack.
 */
public class SubSettingsActivity extends AppCompatActivity {

    private static final String EXTRA_SETTINGS_ITEM = "EXTRA_SETTINGS_ITEM";

    private PwService pwService;

    private ServiceConnection pwServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            pwService = ((PwService.PwServiceBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            pwService = null;
        }
    };

    public static Intent getLaunchIntent(Context context, SettingsItem settingsItem) {
        Intent intent = new Intent(context, SubSettingsActivity.class);
        intent.putExtra(EXTRA_SETTINGS_ITEM, settingsItem);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_settings);
        setSupportActionBar(findViewById(R.id.activity_module_toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        if (savedInstanceState == null) {
            SettingsItem settingsItem = getIntent().getParcelableExtra(EXTRA_SETTINGS_ITEM);
            getFragmentManager().beginTransaction()
                    .replace(R.id.activity_sub_settings_content, SettingsFragment.newInstance(settingsItem))
                    .commit();
        }
        bindService(new Intent(this, PwService.class), pwServiceConnection, 0);
    }

    @Override
    protected void onDestroy() {
        unbindService(pwServiceConnection);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Null while no service is bound.
     */
    public PwService getPwService() {
        return pwService;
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
