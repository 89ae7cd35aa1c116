/*
 * Hosts the settings screen. It sets up the toolbar and the navigation-drawer fields inherited
 * from ModuleActivity, with the drawer locked closed, and places a MainSettingsFragment in the
 * content area. That fragment opens general settings directly when the launch action asks for it.
 * While resumed, the screen listens on the event bus, refreshes the connection-status
 * notification, and closes itself if the user is logged out.
 */
package com.zenvavan.glocomgo.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavMenuItem;
import com.zenvavan.glocomgo.utils.Logger;

/**
 * Settings activity
 */

public class SettingsActivity extends ModuleActivity
{
    public static final String TAG = SettingsActivity.class.getSimpleName();

    public static final String ACTION_SHOW_GENERAL_SETTINGS = "ACTION_SHOW_GENERAL_SETTINGS";

    public static Intent getLaunchIntent(Context context)
    {
        Intent i = new Intent(context, SettingsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }

    /**
     * Carries ACTION_SHOW_GENERAL_SETTINGS, which onCreate checks to choose the fragment.
     */
    public static Intent getShowGeneralSettingsIntent(Context context)
    {
        Intent i = new Intent(context, SettingsActivity.class);
        i.setAction(ACTION_SHOW_GENERAL_SETTINGS);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);

        // These fields belong to ModuleActivity and are filled here before prepareDrawer uses them
        // in onResume.
        mNotifContainer = findViewById(R.id.activity_settings_notifContainer);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        app = (App) getApplicationContext();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mMainDrawer = findViewById(R.id.activity_modules_main_drawer);
        mDrawerList = findViewById(R.id.activity_modules_drawer_menu);
        mDrawerLayout = findViewById(R.id.activity_settings_drawer_layout);
        // LOCK_MODE_LOCKED_CLOSED stops the drawer from being swiped open on this screen.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Open the general settings directly when the launch action asks for it
        String action = (getIntent().getAction() != null ? getIntent().getAction() : "");
        MainSettingsFragment fragment;
        if (action.equals(ACTION_SHOW_GENERAL_SETTINGS))
        {
            fragment = MainSettingsFragment.showGeneralSettings();
        }
        else
        {
            fragment = new MainSettingsFragment();
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_settings_content, fragment)
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Logger.d(TAG, "onOptionsItemSelected");
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Logger.d(TAG, "onResume");

        // The drawer is prepared with SETTINGS as the selected item.
        prepareDrawer(NavMenuItem.SETTINGS);

        mEventBus.register(this);

        updateConnectionStatusNotification();

        // This check runs on every resume, so returning to the screen after a logout closes it.
        finishIfLoggedOut();
    }

    @Override
    public void onPause()
    {
        Logger.d(TAG, "onPause");
        // Unregistering pairs with the register call in onResume, so events are delivered only
        // while the screen is in the foreground.
        mEventBus.unregister(this);
        super.onPause();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Logger.i(TAG, "onStop called");
    }
}
