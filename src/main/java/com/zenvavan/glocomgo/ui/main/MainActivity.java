/*
 * Hosts the app's main screen: a navigation drawer plus a bottom tab bar, both switching which
 * fragment fills the content area. onCreate sends users with an incomplete or logged-out profile
 * to the login screen. Otherwise it starts the phone service, builds the tabs through
 * handleIntent, and runs one-time tips, key generation and permission checks. The fields
 * bottomTabBar, currentTab, showRecentCalls and vmCountBadge are shared state between
 * prepareBottomTabs, showTab, handleIntent and handleVmBadge. The bar must exist before any of the
 * others runs. onResume refreshes the drawer, connection, tabs, voicemail badge and the
 * active-calls button, and event-bus callbacks keep the badge and button current while the
 * activity is resumed.
 */
package com.zenvavan.glocomgo.ui.main;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.ui.ModuleActivity;
import com.zenvavan.glocomgo.ui.dashboard.DashboardFragment;
import com.zenvavan.glocomgo.ui.phone.ConferencesFragment;
import com.zenvavan.glocomgo.ui.phone.PhoneMainFragment;
import com.zenvavan.glocomgo.ui.phone.call.ActiveCallsFragment;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavMenuItem;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.ui.voicemail.VoicemailMainFragment;
import com.zenvavan.glocomgo.utils.KeysHelper;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.ittianyu.bottomnavigationviewex.BottomNavigationViewEx;

import java.security.PrivateKey;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

import q.rorbin.badgeview.Badge;
import q.rorbin.badgeview.QBadgeView;

/**
 * The primary activity holding the content fragments.
 */

public class MainActivity extends ModuleActivity implements BottomNavigationView.OnNavigationItemSelectedListener {

    public static final String TAG = MainActivity.class.getSimpleName();

    public static final String KEY_MAX_BOTTOM_ITEMS_COUNT = "KEY_MAX_BOTTOM_ITEMS_COUNT";

    /**
     * Set true in onPause and false in onResume; it records whether the activity is currently
     * paused.
     */
    boolean isPaused = false;
    /**
     * Replaced with a freshly inflated bar on every prepareBottomTabs call, so a reference taken
     * earlier can point to a detached view.
     */
    private BottomNavigationViewEx bottomTabBar;
    /**
     * Null whenever no badge is bound to the current bar; handleVmBadge creates it lazily on the
     * first non-zero voicemail count.
     */
    private Badge vmCountBadge;
    private FrameLayout bottomNavWrapper;
    /**
     * One-shot flag: set just before selecting the phone tab so showTab builds the recents
     * variant, then cleared by showTab.
     */
    private boolean showRecentCalls;
    /**
     * Menu item id of the tab whose fragment is shown, or -1 when none is, such as after a drawer
     * selection; showTab compares against it to skip reselection.
     */
    private int currentTab = -1;
    private TextView callsCountTextView;
    private View callsFab;
    private View toggleOverlay;

    private static final String ACTION_SHOW_VOICE_MESSAGES = "ACTION_SHOW_VOICE_MESSAGES";
    private static final String ACTION_SHOW_RECENT_CALLS = "ACTION_SHOW_RECENT_CALLS";

    /**
     * CLEAR_TOP brings an existing instance forward instead of stacking another one.
     */
    public static Intent showVoiceMessages(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_SHOW_VOICE_MESSAGES);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    public static Intent showRecentCalls(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(ACTION_SHOW_RECENT_CALLS);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * REORDER_TO_FRONT moves an existing instance to the top of the task instead of creating a new
     * one.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent launchIntent = new Intent(context, MainActivity.class);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        return launchIntent;
    }

    /**
     * Falls back to 5 only before the bar exists; prepareBottomTabs inflates the bar before
     * asking, so tab building always uses the bar's own limit.
     */
    public int getMaxBottomItemsCount(){
        return bottomTabBar != null ? bottomTabBar.getMaxItemCount() : 5;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d(TAG, "onCreate");

        app = (App) getApplication();
        // Launch counter kept in app prefs: the first launch stores 1, the third stores 3, which
        // makes the callback tip below eligible.
        long numberOfRuns = app.prefs.getLong("NUMBER_OF_RUNS", 0);
        numberOfRuns++;
        app.prefs.edit().putLong("NUMBER_OF_RUNS", numberOfRuns).apply();


        setContentView(R.layout.activity_main);
        mMainDrawer = findViewById(R.id.activity_modules_main_drawer);
        mDrawerList = findViewById(R.id.activity_modules_drawer_menu);
        mDrawerLayout = findViewById(R.id.activity_modules_drawer_layout);

        callsCountTextView = findViewById(R.id.activity_main_calls_count);
        callsFab = findViewById(R.id.activity_main_calls_fab);

        bottomNavWrapper = findViewById(R.id.bottom_nav_wrapper);

        toggleOverlay = findViewById(R.id.activity_main_toggle_overlay);
        // The overlay and the calls button start hidden; handleVmBadge and updateCallsCount decide
        // later whether to show them.
        toggleOverlay.setVisibility(View.GONE);
        callsFab.setVisibility(View.INVISIBLE);

        initDrawer();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().putBoolean("appQuit", false).apply();

        app = (App) getApplicationContext();

        boolean profileComplete = App.app.profile.isCompleted();
        Logger.i(TAG, "profileComplete=" + profileComplete);
        // Every setup step below needs a completed, logged-in profile; otherwise the else branch
        // hands control to the login screen and finishes this activity.
        if (profileComplete && !App.app.profile.isLoggedOut()) {
            // First-run drawer peek: opens the drawer after 1 s and closes it 1 s later. The flag
            // is written immediately, so the peek happens on one launch only even if the activity
            // is closed during the delays.
            if (!prefs.getBoolean("drawerShown", false)) {
                mDrawerLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mDrawerLayout.openDrawer(mMainDrawer);
                        mDrawerLayout.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mDrawerLayout.closeDrawer(mMainDrawer);
                            }
                        }, 1000);
                    }
                }, 1000);
                prefs.edit().putBoolean("drawerShown", true).apply();
            }
            prefs.edit().putBoolean("appQuit", false).apply();
            // A RuntimeException from starting the service is only printed, so the rest of setup
            // still runs.
            try {
                PwService.start(this);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
            // Builds the bottom tabs and applies any voicemail or recent-calls action from the
            // launch intent.
            handleIntent(getIntent());

            // log user
            app.logUser();

            // show the callback tip from the 3rd run on, if no phone number is set
            if (!app.prefs.getBoolean("CALLBACK_TIP_SHOWN", false)) {
                // Needs both an empty phone number and at least three launches. For example, on
                // the second run the counter is 2 and nothing shows.
                if (app.profile.getPhoneNumber().isEmpty() && app.prefs.getLong("NUMBER_OF_RUNS", 0) >= 3) {
                    showCallbackTipDialog();
                }
            }

            generateKeyPairIfNeeded();

            try {
                // With no active calls, leftover call notifications are cleared on start. A
                // PjSipException from the call count is only printed.
                if (App.app.pwService != null) {
                    if (App.app.pwService.getActiveCallsCount() == 0) {
                        CommonNotificationsManager.getInstance(this).cancelCallNotifs();
                    }
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }
            getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    Logger.d(TAG, "onBackStackChanged, count=" + getSupportFragmentManager().getBackStackEntryCount());
                }
            });

            checkAudioPermission();

            checkMIUIPermission();


        } else {
            Intent i = new Intent(this, LoginActivity.class);
            startActivity(i);
            finish();
        }
    }
    
    @Override
    protected void handleSrawerMenuSelection(int itemId) {
        Logger.d(TAG, "handleSrawerMenuSelection itemId=" + itemId);
        Fragment f;
        currentTab = -1;
        switch (itemId) {
            case NavMenuItem.PHONE: {
                f = new PhoneMainFragment();
                break;
            }
            case NavMenuItem.CONFERENCES: {
                f = new ConferencesFragment();
                break;
            }
            case NavMenuItem.VOICEMAIL: {
                f = new VoicemailMainFragment();
                break;
            }
            case NavMenuItem.DASHBOARD: {
                f = new DashboardFragment();
                break;
            }
            case NavMenuItem.HOME: {
                // brings the bottom tabs back instead of replacing the content
                prepareBottomTabs();
                bottomNavWrapper.setVisibility(View.VISIBLE);
                handleVmBadge();
                return;
            }
            default: {
                f = new MainActivityFragment();
                break;
            }
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_content, f).commitAllowingStateLoss();

        // The drawer fragment does not belong to any tab, so every tab's tint is forced to the
        // default color and no tab looks selected. showTab restores the selector tints on the next
        // tab switch.
        Menu menu = bottomTabBar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            bottomTabBar.setIconTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.bottom_nav_icon_default)));
            bottomTabBar.setTextTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.bottom_nav_icon_default)));
        }
    }

    /**
     * Generates keys when the stored public key is empty or the private key is missing. Generation
     * reports back through the listener.
     */
    private void generateKeyPairIfNeeded() {
        Logger.d(TAG, "generateKeyPairIfNeeded");
        if (TextUtils.isEmpty(App.app.profile.getPublicKey()) || App.app.profile.getPrivateKey() == null) {
            // generate keys
            KeysHelper.generateKeys(this, new KeysHelper.GenerateKeysListener() {
                @Override
                public void onKeysGenerated(String publicKey, PrivateKey privateKey) {
                    Logger.d(TAG, "onKeysGenerated");
                    Logger.d(TAG, "publicKey: " + publicKey);
                    // The public key is saved to the profile and then uploaded through the phone
                    // service. The private key is only set on the profile object.
                    App.app.profile.setPublicKey(publicKey).save();
                    App.app.profile.setPrivateKey(privateKey);
                    App.app.pwService.uploadPublicKey();
                }

                @Override
                public void onErrorGeneratingKeys(Throwable e) {
                    Logger.e(TAG, "onErrorGeneratingKeys " + e);
                    // Failure only shows a dialog with the error message; the OK button just
                    // dismisses it.
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(R.string.error_generating_keys)
                            .setMessage(getString(R.string.error_generating_keys_, e.getMessage()))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
        } else {
            Logger.d(TAG, "Keys in place, no-op");
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only logs; intent actions are handled through handleIntent, which onCreate calls with
        // the launch intent.
        Logger.d(TAG, "onNewIntent");
    }

    /**
     * Rebuilds the bottom tabs, then routes the two custom actions. Each action selects its tab
     * when that tab is present in the bar. Otherwise it pushes the matching fragment onto the back
     * stack and paints every tab in the default color.
     */
    private void handleIntent(Intent intent) {
        Logger.d(TAG, "handleIntent");
        String action = intent.getAction();
        Bundle extras = intent.getExtras();

        Logger.i(TAG, "action=" + action);

        if (extras != null) {
            for (String key : extras.keySet()) {
                Logger.d(TAG, "key=" + key + " value=" + extras.get(key));
            }
        }


        // Tab building failures are printed and swallowed, so action handling below still runs.
        try {
            prepareBottomTabs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(action)) {
            if (action.equals(ACTION_SHOW_VOICE_MESSAGES)) {
                int vmPosition = -1;
                // The loop does not break, so the last VOICEMAIL entry in the footer list wins.
                for (int i = 0; i < App.app.navSettings.getFooterNavItems().size(); i++) {
                    if (App.app.navSettings.getFooterNavItems().get(i).itemId == NavMenuItem.VOICEMAIL) {
                        vmPosition = i;
                    }
                }
                // A footer entry can exist yet be cut off by the bar's item limit. For example,
                // with a limit of 5, voicemail at index 6 has no tab, so the fragment is shown
                // directly instead.
                if (vmPosition == -1 || vmPosition >= bottomTabBar.getMenu().size()) {
                    getSupportFragmentManager().beginTransaction().addToBackStack(VoicemailMainFragment.TAG).replace(R.id.activity_main_content, new VoicemailMainFragment()).commitAllowingStateLoss();
                    Menu menu = bottomTabBar.getMenu();
                    for (int i = 0; i < menu.size(); i++) {
                        bottomTabBar.setIconTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.bottom_nav_icon_default)));
                        bottomTabBar.setTextTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.bottom_nav_icon_default)));
                    }
                } else {
                    bottomTabBar.setCurrentItem(vmPosition);
                    handleVmBadge();
                }
            }
        }

        if (!TextUtils.isEmpty(action)) {
            if (action.equals(ACTION_SHOW_RECENT_CALLS)) {
                int tabPosition = -1;
                for (int i = 0; i < App.app.navSettings.getFooterNavItems().size(); i++) {
                    if (App.app.navSettings.getFooterNavItems().get(i).itemId == NavMenuItem.PHONE) {
                        tabPosition = i;
                    }
                }
                if (tabPosition == -1 || tabPosition >= bottomTabBar.getMenu().size()) {
                    getSupportFragmentManager().beginTransaction().addToBackStack(VoicemailMainFragment.TAG).replace(R.id.activity_main_content, PhoneMainFragment.showRecents()).commitAllowingStateLoss();
                    Menu menu = bottomTabBar.getMenu();
                    for (int i = 0; i < menu.size(); i++) {
                        bottomTabBar.setIconTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.bottom_nav_icon_default)));
                        bottomTabBar.setTextTintList(i, ColorStateList.valueOf(getResources().getColor(R.color.bottom_nav_icon_default)));
                    }
                } else {
                    // Set before selecting the tab so that showTab, reached through the selection
                    // listener, builds the recents fragment and bypasses its same-tab early
                    // return.
                    showRecentCalls = true;
                    bottomTabBar.setCurrentItem(tabPosition);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        int id = item.getItemId();

        // The toolbar home button toggles the main drawer according to its current open state.
        if (id == android.R.id.home) {
            Logger.d(TAG, "android.R.id.home clicked");
            Logger.i(TAG, "drawer opened: " + mDrawerLayout.isDrawerOpen(mMainDrawer));
            if (mDrawerLayout.isDrawerOpen(mMainDrawer)) {
                mDrawerLayout.closeDrawer(mMainDrawer);
                Logger.d(TAG, "drawer closed");

            } else {
                mDrawerLayout.openDrawer(mMainDrawer);
                Logger.d(TAG, "drawer opened");
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onResume() {
        super.onResume();
        Logger.d(TAG, "onResume");
        isPaused = false;
        // The registered check avoids registering twice; onPause unregisters, so events arrive
        // only while resumed.
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
        prepareDrawer(0);
        updateConnectionStatusNotification();
        finishIfLoggedOut();

        // ask for the usage report to be sent
        mEventBus.post(new PwEvents.SendUsageReport());

        // Reading the SIM number needs READ_PHONE_NUMBERS on SDK versions above O (API 26) and
        // READ_PHONE_STATE on older ones. The check is skipped entirely without the permission.
        String simPermission = Build.VERSION.SDK_INT > Build.VERSION_CODES.O ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE;

        if (Permissions.isGranted(this, simPermission)) {
            if (app.isSimNumberChanged()) {
                Logger.i(TAG, "sim number has changed to " + app.getSimPhoneNumber());
                showSimChangedDialog();
                // Storing the new SIM number right after showing the dialog means the same change
                // is reported only once.
                App.app.profile.setSimPhoneNumber(App.app.getSimPhoneNumber()).save();
            }
        }

        // While the network is up, a missing service is started, and an existing service without a
        // server connection gets a RetryLogin event.
        if (app.isConnected()) {
            if (App.app.pwService != null) {
                if (!App.app.pwService.isPwConnectionEstablished()) {
                    mEventBus.post(new PwEvents.RetryLogin());
                }
            } else {
                PwService.start(this);
            }
        }

        // Navigation settings changed elsewhere: the tabs are rebuilt and the flag is cleared so
        // the rebuild happens once per change.
        if (App.app.navSettingsChanged) {
            if (vmCountBadge != null) {
                bottomTabBar.removeAllViews();
                vmCountBadge = null;
            }
            prepareBottomTabs();
            App.app.navSettingsChanged = false;
        }
        handleVmBadge();
        updateCallsCount();
    }

    private void showSimChangedDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(R.string.sim_changed)
                .setMessage(R.string.sim_changed_message)
                .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(CountryAndPhoneActivity.getLaunchIntent(MainActivity.this));
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    /**
     * Shows the floating calls button only when the service reports calls. A single call opens its
     * call screen; several calls open the active-calls dialog.
     */
    private void updateCallsCount() {
        if (App.app.pwService != null) {
            try {
                final List<CallInfo> calls = App.app.pwService.getCalls();
                // The label first shows the formatted count, for example 3 for three calls; the
                // single-call branch replaces it with its own string.
                callsFab.setVisibility(!calls.isEmpty() ? View.VISIBLE : View.GONE);
                callsCountTextView.setText(getString(R.string.calls_, calls.size()));
                if (calls.size() == 1) {
                    callsCountTextView.setText(R.string.call);
                    // The click listener captures this snapshot of calls, so it acts on the list
                    // as it was at the last update until the next refresh.
                    callsFab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CallInfo call = calls.get(0);
                            // A call counts as incoming if the calls manager holds its id among
                            // incoming calls. An early call is sent to the incoming screen only
                            // when that is true.
                            boolean incomingCall = App.app.callsManager.getIncomingCallIds().get(call.getCallId()) != null;
                            boolean incomingEarly = call.isEarly() && incomingCall;
                            if (call.isIncoming() || incomingEarly) {
                                startActivity(IncomingCallActivity.showIncomingCall(MainActivity.this, call.getId()));
                            } else {
                                startActivity(OngoingCallActivity.showOngoingCall(MainActivity.this, call.getId()));
                            }
                        }
                    });
                } else if (calls.size() > 1) {
                    callsCountTextView.setVisibility(View.VISIBLE);
                    callsFab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new ActiveCallsFragment().show(getSupportFragmentManager(), ActiveCallsFragment.TAG);
                        }
                    });
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        } else {
            // Without the service there are no calls to show, so the button is hidden.
            callsFab.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Logger.d(TAG, "onPostCreate");
        // Syncing after creation lets the drawer toggle icon match a drawer state restored by the
        // framework.
        mDrawerToggle.syncState();
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause");
        isPaused = true;
        super.onPause();
        mEventBus.unregister(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.d(TAG, "onStart");
        currentNetworkType = app.getCurrentNetworkType();
        // Observer registration is paired with removal in onStop, so connection updates are
        // received only while the activity is started.
        app.connectionStatus.addObserver(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop");
        app.connectionStatus.deleteObserver(this);
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy");
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // Back closes an open end drawer first, then an open start drawer, and only then performs
        // the default back action.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawer(GravityCompat.END);
        } else if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    protected void prepareBottomTabs() {
        // Every call inflates a new bar and drops the old one with its menu, and with it the badge
        // bound to the old bar; handleVmBadge creates a new one on the new bar.
        bottomNavWrapper.removeAllViews();
        vmCountBadge = null;
        bottomTabBar = (BottomNavigationViewEx) LayoutInflater.from(this).inflate(R.layout.view_bottom_nav, bottomNavWrapper, false);
        bottomTabBar.setOnNavigationItemSelectedListener(this);
        bottomNavWrapper.addView(bottomTabBar);

        // With no footer items the bar is hidden and the phone fragment is shown as the default
        // content.
        if (App.app.navSettings.getFooterNavItems().isEmpty()) {
            bottomTabBar.setVisibility(View.GONE);
            showTab(NavMenuItem.PHONE);
        } else {
            int firstItem = App.app.navSettings.getFooterNavItems().get(0).itemId;

            int maxMenuItems = getMaxBottomItemsCount();
            Logger.w(TAG, "prepareBottomTabs: " + "max bottom tab items count:" + maxMenuItems);

            int counter = 0;
            for (NavMenuItem item : App.app.navSettings.getFooterNavItems()) {
                // Uses continue rather than break, so items past the limit are only logged. For
                // example, seven footer items with a limit of 5 add five tabs and log twice.
                if (counter == maxMenuItems) {
                    Logger.w(TAG, "prepareBottomTabs: " + "max bottom tab items count reached. Preventing additional items.");
                    continue;
                }
                MenuItem mi = bottomTabBar.getMenu().add(0, item.itemId, 0, item.getName());
                mi.setIcon(item.getIconResId(this));
                counter++;
            }

            bottomTabBar.setItemHorizontalTranslationEnabled(false);
            bottomTabBar.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
            bottomTabBar.setVisibility(View.VISIBLE);

            bottomTabBar.setSmallTextSize(12);
            bottomTabBar.setLargeTextSize(14);

            // Shows the first footer item's fragment, which is item 0 and is always within the
            // limit.
            showTab(firstItem);
        }
    }

    /**
     * Switches the content fragment to the one for the given tab id.
     */
    private void showTab(int menuItemId) {
        Logger.d(TAG, "showTab showRecents=" + showRecentCalls);
        // Reselecting the GLOCOM tab scrolls its list back to the top instead of rebuilding the
        // fragment.
        if (currentTab == menuItemId && menuItemId == NavMenuItem.GLOCOM) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
            if (fragment instanceof MainActivityFragment) {
                ((MainActivityFragment)fragment).resetRecyclerViewToTop();
            }
            return;
        }

        // Reselecting any other tab does nothing unless a recents request is pending.
        if (currentTab == menuItemId && !showRecentCalls) {
            return;
        }

        // Restores the selector tint lists that drawer selections and intent fallbacks overwrite
        // with a flat default color.
        for (int i = 0; i < bottomTabBar.getItemCount(); i++) {
            bottomTabBar.setIconTintList(i, getResources().getColorStateList(R.color.bottom_nav_icon));
            bottomTabBar.setTextTintList(i, getResources().getColorStateList(R.color.bottom_nav_title));
        }


        // Recorded before the fragment is built, so the reselect checks above compare against this
        // tab from now on.
        currentTab = menuItemId;
        Fragment f = null;
        switch (menuItemId) {
            case NavMenuItem.PHONE: {

                if (showRecentCalls) {
                    f = PhoneMainFragment.showRecents();
                } else {
                    f = new PhoneMainFragment();
                }
                // Cleared here so the recents request applies to one phone tab switch only.
                showRecentCalls = false;
                break;
            }
            case NavMenuItem.GLOCOM: {
                f = new MainActivityFragment();
                break;
            }
            case NavMenuItem.CONFERENCES: {
                f = new ConferencesFragment();
                break;
            }
            case NavMenuItem.VOICEMAIL: {
                f = new VoicemailMainFragment();
                break;
            }
            case NavMenuItem.DASHBOARD: {
                f = new DashboardFragment();
                break;
            }
        }

        Fragment old = getSupportFragmentManager().findFragmentById(R.id.activity_main_content);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The old content fragment is removed explicitly before the replace. The commit allows
        // state loss so the switch also works after the activity state has been saved.
        if (old != null) {
            ft.remove(old);
        }

        if (f != null) {
            ft.replace(R.id.activity_main_content, f).commitAllowingStateLoss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwService.SipCallsUpdated event) {
        Logger.d(TAG, "onEvent " + event);
        callsFab.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateCallsCount();
            }
        }, 500);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        showTab(menuItem.getItemId());
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitDone event) {
        Logger.d(TAG, "onEvent " + event);
        handleVmBadge();
    }

    @Override
    @Subscribe(priority = 0, threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched event) {
        Logger.d(TAG, "onEvent " + event);
        handleVmBadge();
        CommonNotificationsManager.getInstance(this).showNotificationForVoicemail(event.newVoicemailList);
    }

    /**
     * Needs a bar built by prepareBottomTabs. It uses the first VOICEMAIL footer entry, and when
     * that entry has a visible tab, it shows, updates or hides a count badge on it. Otherwise, for
     * example when voicemail is beyond the item limit, the count is surfaced through the toggle
     * overlay and a drawer refresh instead.
     */
    public void handleVmBadge() {
        int vmPosition = -1;
        for (int i = 0; i < App.app.navSettings.getFooterNavItems().size(); i++) {
            if (App.app.navSettings.getFooterNavItems().get(i).itemId == NavMenuItem.VOICEMAIL) {
                vmPosition = i;
                break;
            }
        }

        int count = App.app.profile.getVoicemailCount();
        Logger.d(TAG, "vmPosition=" + vmPosition + " count=" + count);
        if (vmPosition > -1 && vmPosition < bottomTabBar.getMenu().size()) {
            // A zero count hides an existing badge; no badge is created just to be hidden.
            if (count == 0) {
                if (vmCountBadge != null) {
                    vmCountBadge.bindTarget(bottomTabBar.getBottomNavigationItemView(vmPosition)).hide(false);
                }
            } else {
                // The first non-zero count creates the badge; later counts only change its number,
                // so one badge per bar is kept.
                if (vmCountBadge == null) {
                    vmCountBadge = addBadgeAt(vmPosition, count);
                } else {
                    vmCountBadge.setBadgeNumber(count);
                }
            }
        } else {
            // Without a voicemail tab, the overlay is shown for any non-zero count, and the drawer
            // is refreshed.
            toggleOverlay.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
            prepareDrawer(0);
        }
    }

    /**
     * Creates a badge bound to the tab view at the given position, offset from the view's corner
     * and sized in dp.
     */
    private Badge addBadgeAt(int position, int number) {
        // add badge
        return new QBadgeView(this)
                .setBadgeNumber(number)
                .setGravityOffset(12, 2, true)
                .setBadgeTextSize(14, true)
                .bindTarget(bottomTabBar.getBottomNavigationItemView(position));
    }
}
