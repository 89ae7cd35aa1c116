/*
 * Base activity that builds a navigation drawer from the app's nav settings, draws one connection
 * or service-status banner into a container a subclass supplies, shows the app's login, quit,
 * permission and callback dialogs, and runs the avatar pick, crop, resize and upload chain.
 * EventBus events delivered on the main thread and Observer updates drive redraws of the drawer
 * and banner, and dialog buttons post events back to the service side. The app, mDrawerLayout,
 * mDrawerList and mMainDrawer fields are not assigned here, so a subclass must set them before
 * prepareDrawer, initDrawer, update or the banner code runs.
 */
package com.zenvavan.glocomgo.ui;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.DashboardUpdatedEvent;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.ui.drawer.DrawerMenuAdapter;
import com.zenvavan.glocomgo.ui.drawer.SimpleDrawerItem;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.ui.settings.ProfileActivity;
import com.zenvavan.glocomgo.ui.settings.SettingsActivity;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CountryAndPhoneActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.BottomNavEditActivity;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavMenuItem;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.utils.ImagesUtils;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.Utils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.utils.PjSipException;

/**
 * Intended to be used as base class for activities which use drawer and notifications.
 */
public class ModuleActivity extends AppCompatActivity implements DrawerLayout.DrawerListener,
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        Observer {
    public static final String TAG     = ModuleActivity.class.getSimpleName();
    /**
     * Request codes for the photo results handled in onActivityResult; each is tested there with
     * its own if, next to CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE, so the values must stay
     * distinct from each other and from that code.
     */
    private static final int REQUEST_TAKE_PHOTO = 111;
    private static final int REQUEST_PICK_PHOTO = 112;
    protected App app;
    protected DrawerLayout mDrawerLayout;
    protected  ListView mDrawerList;
    protected FrameLayout mMainDrawer;
    protected SharedPreferences prefs;
    /**
     * Set to true when a CallbackFailed event arrives; nothing in this class sets it back to
     * false.
     */
    protected boolean callbackErrorReceived;
    protected int currentNetworkType = -1;
    protected EventBus mEventBus = EventBus.getDefault();
    /**
     * Reused progress dialog for setting changes and the avatar upload; showProgressDialog creates
     * it lazily, and several event handlers dismiss it when their reply arrives.
     */
    ProgressDialog mProgressDialog;
    /**
     * Replaced by a fresh dialog on each showConnectingProgressDialog call; closed by the
     * LoginResponse handler or, one second later, by update().
     */
    ProgressDialog connectingProgressDialog;
    /**
     * Action chosen in the drawer, held until onDrawerClosed posts it, so the next screen starts
     * only after the drawer has shut.
     */
    Runnable pendingRunnable;
    private View mDrawerHeader;
    /**
     * The same list instance is handed to the drawer adapter; prepareDrawer clears and refills it
     * instead of building a new list.
     */
    private ArrayList<SimpleDrawerItem> menuItems = new ArrayList<>();
    private DrawerMenuAdapter mDrawerAdapter;
    private ImageView avatar;
    /**
     * Remembered so that refreshes triggered by events rebuild the drawer with the same active
     * item; it is -1 until prepareDrawer first runs.
     */
    private int mCurrentActive = -1;
    public FrameLayout mNotifContainer;
    public ActionBarDrawerToggle mDrawerToggle;
    /**
     * File URI the crop screen writes to; read back in onActivityResult when the crop result
     * arrives.
     */
    private Uri mCroppedImageUri;
    private String mCameraPhotoPath;
    /**
     * Non-null while the callback failure dialog is open; its OK button clears it.
     */
    private AlertDialog.Builder callbackErrorDialog;

    /**
     * Rebuilds the drawer items: header first, then one item per configured drawer nav entry, then
     * fixed Edit and Settings entries at the end. It also wires the item click, drawer and quit
     * listeners, so it must run after mDrawerList and mDrawerLayout are set and after the layout
     * holding view_main_drawer_quit is in place.
     */
    protected void prepareDrawer(int currentActive) {
        Logger.d(TAG, "prepareDrawer currentActive=" + currentActive);
        mCurrentActive = currentActive;
        prepareDrawerHeader();
        menuItems.clear();
        // Within this class prefs is only assigned here, so finishIfLoggedOut and the dialogs that
        // read prefs depend on prepareDrawer having run first.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        int drawerNavItemsCount = App.app.navSettings.getDrawerNavItems().size();
        Logger.d(TAG, "drawer nav items count: " + drawerNavItemsCount);

        for (NavMenuItem navMenuItem : App.app.navSettings.getDrawerNavItems()) {
            String itemName = navMenuItem.getName();
            // voicemail item shows the voicemail count
            if (navMenuItem.itemId == NavMenuItem.VOICEMAIL) {
                // Example: with a count of 3 an item named "Voicemail" is labelled "Voicemail
                // (3)"; a count of 0 leaves the name unchanged.
                if (App.app.profile.getVoicemailCount() > 0) {
                    itemName += " (" + App.app.profile.getVoicemailCount() + ")";
                }
            }
            // The icon is looked up by name with a "_blue" suffix, so an entry whose iconResIdStr
            // is "ic_calls" resolves the drawable named "ic_calls_blue".
            menuItems.add(new SimpleDrawerItem(navMenuItem.itemId, itemName, Utils.getDrawableResId(this, navMenuItem.iconResIdStr + "_blue")));
        }
        menuItems.add(new SimpleDrawerItem(NavMenuItem.EDIT_NAV, getString(R.string.edit_bottom_nav), R.drawable.sht_ic_edit_blue));
        menuItems.add(new SimpleDrawerItem(NavMenuItem.SETTINGS, getString(R.string.settings), R.drawable.sht_ic_settings_blue));

        // The adapter is built once with menuItems; later calls only notify it, which works
        // because the list it was given is the one just refilled above.
        if (mDrawerAdapter == null) {
            mDrawerAdapter = new DrawerMenuAdapter(this, menuItems);
            mDrawerList.setAdapter(mDrawerAdapter);
        } else {
            mDrawerAdapter.notifyDataSetChanged();
        }
        mDrawerList.setOnItemClickListener(this);
        // The drawer listener routes open and close callbacks to this activity, which refreshes
        // the header on open and runs pendingRunnable on close.
        mDrawerLayout.addDrawerListener(this);
        findViewById(R.id.view_main_drawer_quit).setOnClickListener(this);
    }

    /**
     * Inflates the header into the list only when the list has no header yet, then on every call
     * reloads the avatar through Glide as a cross-faded circle and refreshes the name, extension
     * and initial from the profile. Tapping the avatar opens the profile screen.
     */
    private void prepareDrawerHeader() {
        Logger.d(TAG, "prepareDrawerHeader");
        if (mDrawerList.getHeaderViewsCount() == 0) {
            mDrawerHeader = LayoutInflater.from(this).inflate(R.layout.view_drawer_header, mDrawerList, false);
            mDrawerList.addHeaderView(mDrawerHeader);
            avatar = mDrawerHeader.findViewById(R.id.view_drawer_header_avatar);
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(ProfileActivity.getLaunchIntent(ModuleActivity.this));
                }
            });
            Logger.i(TAG, "avatar uri: " + app.profile.getAvatarUri());
        }

        // avatar is only assigned in the branch above, so this relies on the header having been
        // created on this call or an earlier one.
        Glide.with(this).load(Utils.getAvatarGlideUrl(app.profile.getAvatarFileName()))
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(new RequestOptions().circleCrop())
                .into(avatar);

        TextView name = mDrawerHeader.findViewById(R.id.view_drawer_header_name);
        TextView letter = mDrawerHeader.findViewById(R.id.view_drawer_header_letter);
        TextView extension = mDrawerHeader.findViewById(R.id.view_drawer_header_ext);

        name.setText(app.profile.getName());
        extension.setText(app.profile.getExtension());
        // The guard keeps substring from failing on an empty name; for "maria" the letter shown is
        // "M". With an empty name the letter keeps whatever text it had before.
        if (!TextUtils.isEmpty(app.profile.getName()))
            letter.setText(name.getText().toString().substring(0, 1).toUpperCase());
    }

    /**
     * Rebuilds the whole drawer with the remembered active item, which also refreshes the
     * voicemail count in its label.
     */
    public void updateDrawerNotifications() {
        Logger.d(TAG, "updateDrawerNotifications");
        prepareDrawer(mCurrentActive);
    }

    /**
     * Closes this screen when the profile is logged out or the appQuit flag was stored by one of
     * the quit or exit dialogs.
     */
    protected void finishIfLoggedOut() {
        if (App.app.profile.isLoggedOut() || (prefs.getBoolean("appQuit", false))) {
            Logger.d(TAG, "finishIfLoggedOut finishing");
            finish();
        }
    }

    /**
     * Creates the action bar toggle and attaches it as a drawer listener alongside the one
     * prepareDrawer adds, so both receive open and close callbacks. The two zeros are the open and
     * close content description string resources.
     */
    protected void initDrawer() {
        // setup drawer layout
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primary));
        mDrawerList.setClipToPadding(false);

        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout, 0, 0) {
            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                Logger.d(TAG, "onDrawerClosed");
                super.onDrawerClosed(view);
                // Rebuilds the options menu so it can follow the drawer's new state.
                supportInvalidateOptionsMenu();
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                Logger.d(TAG, "onDrawerOpened");
                super.onDrawerOpened(drawerView);
                supportInvalidateOptionsMenu();
            }
        };
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    }

    /**
     * Does nothing when no connecting dialog exists or it is already hidden.
     */
    protected void dismissConnectingProgressDialog() {
        if (connectingProgressDialog != null && connectingProgressDialog.isShowing()) {
            connectingProgressDialog.dismiss();
        }
    }

    protected void showConnectingProgressDialog() {
        // Each call makes a new dialog and overwrites the field, so only the latest one can be
        // closed through dismissConnectingProgressDialog.
        connectingProgressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        connectingProgressDialog.setMessage(getString(R.string.connecting));
        connectingProgressDialog.setCancelable(false);
        // The listener is empty; pressing Cancel still closes the dialog, since dialog buttons
        // dismiss it after their listener runs, while setCancelable(false) stops the back key from
        // closing it.
        connectingProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // A finishing activity gets no dialog on screen; the field still holds the new, unshown
        // dialog.
        if (isFinishing()) return;
        connectingProgressDialog.show();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Posts the action picked in onItemClick only after the drawer has closed, and clears it
        // so it runs once. Closing the drawer without a pick leaves nothing to run.
        if (pendingRunnable != null) {
            mDrawerLayout.post(pendingRunnable);
            pendingRunnable = null;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * Offers to open the country and phone screen for callback setup. CALLBACK_TIP_SHOWN is stored
     * as soon as the dialog is shown, whichever button is pressed later.
     */
    protected void showCallbackTipDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.callback_tip)
            .setMessage(R.string.callback_tip_message)
            .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(ModuleActivity.this, CountryAndPhoneActivity.class));
                }

            })
            .setNegativeButton(R.string.later, null)
            .setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // More opens the explanation dialog, whose OK reopens this tip, so the user
                    // can move back and forth between the two; each reopening stores the flag
                    // again.
                    showAboutCallbackDialog();
                }
            })
            .show();
        app.prefs.edit().putBoolean("CALLBACK_TIP_SHOWN", true).apply();
    }

    private void showAboutCallbackDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
                .setTitle(R.string.callback)
                .setMessage(R.string.about_callback)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showCallbackTipDialog();
                    }
                })
                .show();
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Refreshes the header each time the drawer opens, so a changed name or avatar is visible
        // without a full rebuild.
        Logger.d(TAG, "onDrawerOpened");
        prepareDrawerHeader();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
             mDrawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items but returns true, so the menu still exists and the drawer toggle's
        // invalidation has something to rebuild.
        return true;
    }

    /**
     * The handlers below are EventBus subscribers run on the main thread, so they can touch views
     * and dialogs directly. A failed login closes the progress dialog and offers only Exit.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginFailed event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        dismissProgressDialog();
        showLoginFailedDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // A successful login closes the progress dialog and redraws the banner, which moves on
        // from the connecting state to the next check in its chain.
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched voicemailListFetched) {
        Logger.d(TAG, "onEvent " + voicemailListFetched.getClass().getSimpleName());
        Logger.i(TAG, "new vm count: " + App.app.profile.getVoicemailCount());
        // A fetched voicemail list changes the count shown next to the voicemail drawer item, so
        // the drawer is rebuilt.
        prepareDrawer(mCurrentActive);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MaxConnectionsReached event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // event.message is shown as is in the max-connections dialog.
        showMaxConnectionsReachedDialog(this, event.message);
    }

    /**
     * Only failed responses are handled beyond closing the connecting dialog. Codes -13 and 163
     * share the incompatible-versions dialog, 102 quits via the edition dialog, 103 only logs, 115
     * has the max-connections dialog, and anything unlisted shows a generic connection error. Every failure, 103 included, then
     * rebuilds the drawer and the banner.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginResponse event) {
        Logger.d(TAG, "onEvent " + event);
        dismissConnectingProgressDialog();
        if (!event.isSuccessful()) {
            switch (event.getErrorCode()) {
                case -13:
                case 163:
                    showIncompatibleVersionsDialog(this, event.getErrorMessage());
                    break;
                case 102:
                    showEditionNotAllowedDialog(this, event.getErrorMessage());
                    break;
                case 103:
                    Logger.w(TAG, "waiting for login timeout to expire to try again...");
                    break;
                case 110:
                    // 110 opens the dialog offering Change credentials, which logs out and then
                    // opens the login screen, or Quit.
                    showAuthenticationFailedDialog();
                    break;
                case 115:
                    // The MaxConnectionsReached event that PwConnection posts shows this one.
                    break;
                default:
                    showPwConnectionErrorDialog(this, event.getErrorMessage());
                    break;
            }
            prepareDrawer(mCurrentActive);
            updateConnectionStatusNotification();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AvatarChangeResponse event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // On success the header is reloaded so Glide fetches the new avatar; on failure the server
        // message is put into the toast text.
        dismissProgressDialog();
        if (event.success) {
            Toast.makeText(this, R.string.toast_avatar_changed, Toast.LENGTH_SHORT).show();
            prepareDrawerHeader();
        } else {
            Toast.makeText(this, getString(R.string.toast_avatar_change_failed, event.message), Toast.LENGTH_SHORT).show();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopAllServicesEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // Any StopAllServicesEvent, including ones this class posts from its quit and exit
        // dialogs, finishes this activity.
        dismissProgressDialog();
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SipEvents.MissedCall event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        // A missed call rebuilds the drawer through updateDrawerNotifications; the banner is not
        // touched here.
        updateDrawerNotifications();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallbackFailed event) {
        Logger.d(TAG, "[onEvent PwEvents.CallbackFailed: " + event + " ]");
        // Marks that a callback failed, then shows the callback failure dialog or updates the one
        // already open.
        callbackErrorReceived = true;
        showCallbackFailedDialog(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallerIdSettingsUpdated event) {
        Logger.d(TAG, "[onEvent PwEvents.CallerIdSettingsUpdated]");
        // Caller ID and call forwarding replies close the progress dialog that their disable
        // buttons opened, then redraw the banner with the new state.
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CallForwardingSettingsUpdated event) {
        Logger.d(TAG, "[onEvent PwEvents.CallForwardingSettingsUpdated]");
        dismissProgressDialog();
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.EnhancedServicesUpdated event) {
        Logger.d(TAG, "[onEvent PwEvents.EnhancedServicesUpdated]");
        // Redraws the banner without touching any progress dialog.
        updateConnectionStatusNotification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DashboardDataFetched event) {
        Logger.d(TAG, "onEvent " + event);
        // New dashboard data can change the caller ID, forwarding and DND flags the banner reads.
        updateConnectionStatusNotification();
    }

    protected void showCallbackFailedDialog(PwEvents.CallbackFailed event) {
        // The builder is created once and kept until its dialog is closed with OK. Failures while
        // it is open do not show another dialog; they only set a new message on that builder, and
        // a message equal to "failure", in any letter case, is left out.
        if (callbackErrorDialog != null) {
            if (!event.message.equalsIgnoreCase("failure")) {
                callbackErrorDialog.setMessage(event.message);
            }
        } else {
            callbackErrorDialog = new AlertDialog.Builder(this, R.style.AlertDialog);
            callbackErrorDialog.setTitle(getString(R.string.callback_failed));
            callbackErrorDialog.setIcon(R.drawable.ic_report_24dp);
            callbackErrorDialog.setCancelable(false);
            callbackErrorDialog.setMessage(event.message);
            // OK clears the field, so the next failure builds and shows a fresh dialog.
            callbackErrorDialog.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callbackErrorDialog = null;
                }
            });
            callbackErrorDialog.show();
        }

    }

    /**
     * Shown for error code 110. The message comes from the stored connection status, not from the
     * login event.
     */
    public void showAuthenticationFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getString(R.string.couldnt_connect_to_server));
        builder.setCancelable(false);
        builder.setMessage(app.connectionStatus.getPwErrorMessage());
        builder.setPositiveButton(R.string.change_credentials, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.app.logout(ModuleActivity.this);
                // Logs out first, then opens the login screen half a second later on the header
                // view's queue; mDrawerHeader must therefore exist, which prepareDrawerHeader
                // ensures.
                mDrawerHeader.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(ModuleActivity.this, LoginActivity.class);
                        startActivity(intent);
                    }
                }, 500);
            }
        });
        builder.setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // appQuit makes finishIfLoggedOut close other screens, and the posted
                // StopAllServicesEvent also finishes any ModuleActivity subscribed to the bus.
                prefs.edit().putBoolean("appQuit", true).apply();
                mEventBus.post(new StopAllServicesEvent());
                finish();
            }
        });
        builder.show();
    }

    /**
     * Opened from the server-connection banner. Error 110 gets the change-credentials path; any
     * other code gets Retry. Cancel only closes the dialog.
     */
    public void showPwConnectionStatusDetailsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(getString(R.string.couldnt_connect_to_server));
        builder.setCancelable(false);
        builder.setMessage(app.connectionStatus.getPwErrorMessage());
        // 110: wrong username or password
        if (app.connectionStatus.getPwErrorCode() == 110) {
            builder.setPositiveButton(R.string.change_credentials, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    App.app.logout(ModuleActivity.this);
                    mDrawerHeader.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ModuleActivity.this, LoginActivity.class);
                            startActivity(intent);
                        }
                    }, 500);
                }
            });
        } else {
            final Activity activity = this;
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry starts the service when it is not running; a running one is asked to
                    // log in again through a RetryLogin event. Either way the connecting dialog
                    // appears and is closed by the next LoginResponse or by update().
                    if (!Utils.isMyServiceRunning(PwService.class, false)) {
                        PwService.start(activity);
                    } else {
                        mEventBus.post(new PwEvents.RetryLogin());
                    }
                    showConnectingProgressDialog();
                }
            });
        }
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    /**
     * Opened from the softphone banner. When SIP over mobile is off, the dialog swaps the stored
     * SIP error for an explanation and shows an enable checkbox; otherwise it offers Retry and
     * Cancel.
     */
    public void showSipConnectionStatusDetailsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.softphone_not_registered);
        builder.setCancelable(false);
        builder.setMessage(app.connectionStatus.getSipErrorMessage());
        if (!prefs.getBoolean("sipOverMobile", false)) {
            // Replaces the message set just above, so the SIP error text only shows when SIP over
            // mobile is allowed.
            builder.setMessage(R.string.sip_disabled_on_mobile);
            View view = LayoutInflater.from(this).inflate(R.layout.view_sip_status_dialog, null);
            final CheckBox dontShowAgain = view.findViewById(R.id.view_sip_status_dont_show_again);
            dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    prefs.edit().putBoolean("SHOW_SIP_OVER_MOBILE_WARNING", dontShowAgain.isChecked()).apply();
                }
            });
            // The don't-show-again box stays hidden; only the enable box is displayed, which ends
            // up VISIBLE after the two visibility calls below.
            dontShowAgain.setVisibility(View.GONE);
            final CheckBox enable = view.findViewById(R.id.view_sip_status_enable);
            enable.setVisibility(View.GONE);
            enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the box writes sipOverMobile at once, so the OK handler below reads
                    // the new value.
                    prefs.edit().putBoolean("sipOverMobile", enable.isChecked()).apply();
                }
            });
            enable.setVisibility(View.VISIBLE);
            builder.setView(view);
            final Activity activity = this;
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(prefs.getBoolean("sipOverMobile", false)) {
                        // OK only reconnects when the box left SIP over mobile on: it starts the
                        // service if none exists or re-adds the SIP account. A PjSipException is
                        // printed and skips the connecting dialog, since that call comes after the
                        // reconnect inside the try.
                        try {
                            if (App.app.pwService == null) {
                                PwService.start(activity);
                            } else {
                                App.app.pwService.reAddAccount();
                            }
                            showConnectingProgressDialog();
                        } catch (PjSipException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            final Activity activity = this;
            builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Retry does the same reconnect as the OK button above, without checking the
                    // preference first.
                    try {
                        if (App.app.pwService == null) {
                            PwService.start(activity);
                        } else {
                            App.app.pwService.reAddAccount();
                        }
                        showConnectingProgressDialog();
                    } catch (PjSipException e) {
                        e.printStackTrace();
                    }
                }
            });
            builder.setNegativeButton(R.string.cancel, null);
        }
        builder.show();
    }

    private void showCallerIdBlockedDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.caller_id_blocked)
            .setMessage(R.string.caller_id_blocked)
            .setPositiveButton(R.string.disable_caller_id_blocking, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The local dashboard copy is changed at once so the banner can drop the
                    // warning, the server request goes out as a BlockCallerId event, and the
                    // progress dialog waits for CallerIdSettingsUpdated to close it.
                    showProgressDialog(ModuleActivity.this.getString(R.string.updating_caller_id_settings));
                    App.app.dashboardResponse.setCallerIdBlocked(false);
                    EventBus.getDefault().post(new PwEvents.BlockCallerId(false, false));
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Informational only; the combined case has no button that changes settings.
     */
    private void showCallerIdBlockedAndCallForwardingEnabledDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.caller_id_blocked_call_forwarding_enabled)
            .setMessage(R.string.caller_id_blocked_and_call_forwarding_enabled)
            .setNeutralButton(R.string.ok, null)
            .show();
    }

    private void showCallForwardingEnabledDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.call_forwarding_enabled)
            .setMessage(R.string.call_forwarding_enabled)
            .setPositiveButton(R.string.disable_call_forwarding, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Same pattern as caller ID: the local flag flips, SetCallForwardingEnabled
                    // carries the request, and CallForwardingSettingsUpdated closes the progress
                    // dialog.
                    showProgressDialog(ModuleActivity.this.getString(R.string.updating_call_forwarding_settings));
                    App.app.dashboardResponse.setCallForwardingEnabled(false);
                    EventBus.getDefault().post(new PwEvents.SetCallForwardingEnabled(false));
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showDndEnabledDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
            .setTitle(R.string.dnd_enabled)
            .setMessage(R.string.dnd_enabled)
            .setPositiveButton(R.string.disable_dnd, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showProgressDialog(ModuleActivity.this.getString(R.string.updating_dnd_settings));
                    // DND is switched off by calling the service directly, so App.app.pwService
                    // must be non-null when this button is pressed.
                    App.app.pwService.setDndStatus(false);
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Exit marks the profile logged out and stores appQuit before stopping services, so
     * finishIfLoggedOut closes any remaining screens. There is no other button and the dialog
     * cannot be cancelled.
     */
    void showLoginFailedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        builder.setTitle(R.string.login_failed);
        builder.setCancelable(false);
        builder.setIcon(R.drawable.ic_warning_amber_24dp);
        builder.setMessage(R.string.credentials_changed);
        builder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.edit().putBoolean("appQuit", true).apply();
                App.app.profile.setLoggedOut(true).save();
                mEventBus.post(new StopAllServicesEvent());
                finish();
            }
        });
        builder.show();
    }

    /**
     * One dialog object is reused: if it is already up it is dismissed, given the new message and
     * shown again, so a second call replaces the first message instead of stacking dialogs.
     */
    public void showProgressDialog(String message) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        }
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.show();
    }

    /**
     * Does nothing when the dialog was never created or is hidden.
     */
    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Position 0 is the header added with addHeaderView(view), whose item data is null, so
     * getItemAtPosition returns null and that tap is ignored. Other picks are stored as
     * pendingRunnable and run by onDrawerClosed once closeDrawer finishes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        final SimpleDrawerItem item = (SimpleDrawerItem) parent.getItemAtPosition(position);
        if (item == null) {
            return;
        }
        if (item.getId() == NavMenuItem.SETTINGS) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    startActivity(SettingsActivity.getLaunchIntent(ModuleActivity.this));
                }
            };
        } else if (item.getId() == NavMenuItem.EDIT_NAV) {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(ModuleActivity.this, BottomNavEditActivity.class);
                    // Only MainActivity passes how many bottom items it allows; other subclasses
                    // start the editor without that extra.
                    if (ModuleActivity.this instanceof MainActivity) {
                        intent.putExtra("KEY_MAX_BOTTOM_ITEMS_COUNT", ((MainActivity) ModuleActivity.this).getMaxBottomItemsCount());
                    }
                    startActivity(intent);
                }
            };
        } else {
            pendingRunnable = new Runnable() {
                @Override
                public void run() {
                    // Items other than Settings and Edit go to the subclass hook with their
                    // NavMenuItem id.
                    handleSrawerMenuSelection(item.getId());
                }
            };
        }
        mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Hook with an empty body; a subclass that handles drawer entries overrides it, and it runs
     * after the drawer has closed.
     */
    protected void handleSrawerMenuSelection(int itemId) {};

    /**
     * Requests the whole permission set when any of the four checked permissions is missing;
     * READ_PHONE_NUMBERS is only checked above SDK O and counts as granted below that. When all
     * are granted the notification policy check runs instead.
     */
    protected void checkAudioPermission() {
        Logger.d(TAG, "checkAudioPermission");

        boolean readPhoneNumbers = true;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            readPhoneNumbers = Permissions.isGranted(this, "android.permission.READ_PHONE_NUMBERS");
        }

        boolean recordAudio = Permissions.isGranted(this, "android.permission.RECORD_AUDIO");
        boolean readPhone = Permissions.isGranted(this, "android.permission.READ_PHONE_STATE");
        boolean writeContacts = Permissions.isGranted(this, "android.permission.WRITE_CONTACTS");

        Logger.d(TAG, "recordAudio=" + recordAudio + " readPhoneState=" + readPhone);

        if (!recordAudio || !readPhone  || !writeContacts || !readPhoneNumbers) {
            requestPermissions();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkNotifPolicy();
            }
        }
    }

    private void requestPermissions() {
        Logger.d(TAG, "requestPermissions");
        // Order matters: onRequestPermissionsResult reads WRITE_CONTACTS as the second to last
        // result. Request code 99 must match the case in onRequestPermissionsResult.
        String[] PERMISSIONS_ALL = {
                "android.permission.RECORD_AUDIO",
                "android.permission.READ_PHONE_STATE",
                "android.permission.WRITE_CONTACTS",
                "android.permission.READ_CONTACTS"};

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            PERMISSIONS_ALL = new String[]{
                    "android.permission.RECORD_AUDIO",
                    "android.permission.READ_PHONE_STATE",
                    "android.permission.READ_PHONE_NUMBERS",
                    "android.permission.WRITE_CONTACTS",
                    "android.permission.READ_CONTACTS"};
        }

        ActivityCompat.requestPermissions(this, PERMISSIONS_ALL, 99);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.d(TAG, "onRequestPermissionsResult " + requestCode + "perm " + permissions );
        // Only request code 99, the one used by requestPermissions, is handled.
        switch(requestCode) {
            case 99: {
                Logger.d(TAG, "onRequestPermissionsResult REQUEST_INITIAL_PERMISSIONS");
                // the account is added when WRITE_CONTACTS (second to last requested) is granted
                if (grantResults.length > 0 && grantResults[grantResults.length - 2] == PackageManager.PERMISSION_GRANTED) {
                    Logger.d(TAG, "onRequestPermissionsResult addNewAccount");
                    // Adds an account of the type and auth token type given here through
                    // AccountManager. Index length - 2 is WRITE_CONTACTS in both request arrays:
                    // index 2 of four entries, or index 3 of five.
                    addNewAccount("com.zenvavan.glocomgov5play", "Full access");
                }
                // The notification policy check runs whatever the grant results were.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkNotifPolicy();
                }
            }
        }
    }

    /**
     * isNotificationPolicyAccessGranted exists from API 23, which is why both callers check for M
     * first; when access is missing the user is asked to grant it in system settings.
     */
    private void checkNotifPolicy() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isNotifPolicyGranted = notificationManager.isNotificationPolicyAccessGranted();
        Logger.d(TAG, "ACCESS_NOTIFICATION_POLICY: " + isNotifPolicyGranted);

        if (!isNotifPolicyGranted) {
            showNotifAccesDialog();
        }
    }

    private void showNotifAccesDialog() {
        new AlertDialog.Builder(this, R.style.AlertDialog)
            .setCancelable(false)
            .setTitle(R.string.permission_needed)
            .setMessage(Html.fromHtml(this.getString(R.string.notif_access_policy_, (this.getString(R.string.app_name)))))
            .setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Some devices have no screen for this settings action; that case is logged
                    // and the dialog simply closes.
                    Intent intent =  new Intent(android.provider.Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                    try {
                        ModuleActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.w(TAG, "showNotifAccesDialog: No activity found to handle intent ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS");
                    }
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Empty marker event posted when the search key is released; subscribers react to its type
     * only.
     */
    public static class SearchButtonClickedEvent {};

    /**
     * Opens or closes mMainDrawer and always returns true, so the key counts as handled.
     */
    private boolean toogleMenu() {
        if (mDrawerLayout.isDrawerOpen(mMainDrawer)) {
            mDrawerLayout.closeDrawer(mMainDrawer);
        } else {
            mDrawerLayout.openDrawer(mMainDrawer);
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the drawer and the search key broadcasts a search event; both are
        // consumed, and other keys go to the default handling.
        if(keyCode == KeyEvent.KEYCODE_MENU) {
            return toogleMenu();
        } else if(keyCode == KeyEvent.KEYCODE_SEARCH) {
            mEventBus.post(new SearchButtonClickedEvent());
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setNotifContainer(FrameLayout pNotifContainer) {
        // Keeps reference to the outer FrameLayout containing inflated notifications
        mNotifContainer = pNotifContainer;
        // Draws the banner right away; before a container is set,
        // updateConnectionStatusNotification returns without drawing.
        updateConnectionStatusNotification();
    }

    @Override
    public void onClick(View v) {
        // Only the drawer quit row is handled. With no service it starts the service instead of
        // quitting; with calls in progress it refuses through the deferred-quit dialog; otherwise
        // it offers Quit, Sign out or Cancel.
        if (v.getId() == R.id.view_main_drawer_quit) {
            if (App.app.pwService == null) {
                PwService.start(this);
            } else {
                if (App.app.pwService.getCallsCount() == 0) {
                    showQuitDialog(this);
                } else {
                    showQuitDisabledDialog(this);
                }
            }
        }
    }

    @Override
    public void update(Observable observable, Object what) {
        Logger.d(TAG, "update from " + observable.getClass().getSimpleName() + " what=" + what);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mMainDrawer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        dismissConnectingProgressDialog();
                    }
                }, 1000);
                updateConnectionStatusNotification();
            }
        });
    }

    /**
     * Static so any activity can show it; the dialog cannot be dismissed except through its Quit,
     * Sign out and Cancel buttons. Sign out only logs out and leaves the activity open.
     */
    public static void showQuitDialog(final Activity activity) {
        Logger.d(TAG, "showQuitDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_quit);
        builder.setCancelable(false);
        builder.setMessage(R.string.dialog_message_quit);
        builder.setPositiveButton(R.string.dialog_button_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.d(TAG, "*** Quitting application ***");
                // Quit stores appQuit and stops notifications at once, before the delayed service
                // shutdown below.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("appQuit", true).apply();
                EventBus.getDefault().post(new PwEvents.StopNotifications());
                // The delayed step runs on App.app.handler rather than this activity, so it still
                // fires after activity.finish() below; a null service is skipped but the stop
                // event is still posted.
                App.app.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (App.app.pwService != null) {
                            App.app.pwService.stopAll();
                        }
                        EventBus.getDefault().post(new StopAllServicesEvent());
                    }
                }, 1000);
                activity.finish();
            }
        });

        builder.setNeutralButton(R.string.dialog_button_sign_out, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Logger.d(TAG, "*** Signing out ***");
                App.app.logout(activity);
            }
        });

        builder.setNegativeButton(R.string.dialog_button_cancel, null);

        builder.show();
    }

    /**
     * Shown while calls are in progress; it only informs and changes nothing.
     */
    public static void showQuitDisabledDialog(final Context context) {
        Logger.d(TAG, "showQuitDisabledDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_quit);
        builder.setCancelable(false);
        builder.setMessage(R.string.dialog_message_quit_defered);

        builder.setNeutralButton(R.string.dialog_button_ok, null);

        builder.show();
    }

    /**
     * Shows the given message with a single OK that only closes the dialog.
     */
    public static void showMaxConnectionsReachedDialog(Context context, String message) {
        Logger.d(TAG, "showMaxConnectionsReachedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(R.string.login_error);
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Static two-argument form, separate from the instance showLoginFailedDialog() used by the
     * LoginFailed handler; it shows the passed message with OK only.
     */
    public static void showLoginFailedDialog(Context context, String message) {
        Logger.d(TAG, "showLoginFailedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AlertDialog);
        builder.setTitle(R.string.login_error);
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, null);
        builder.show();
    }

    /**
     * OK quits the whole app: it stores appQuit, stops services and finishes the activity, so the
     * user cannot continue past this error.
     */
    public static void showEditionNotAllowedDialog(final Activity activity, String message) {
        Logger.d(TAG, "showEditionNotAllowedDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_login_error);
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("appQuit", true).apply();
                EventBus.getDefault().post(new StopAllServicesEvent());
                activity.finish();
            }
        });
        builder.show();
    }

    /**
     * OK logs out instead of quitting, without finishing the activity here.
     */
    public static void showIncompatibleVersionsDialog(final Activity activity, String message) {
        Logger.d(TAG, "showIncompatibleVersionsDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(R.string.dialog_title_login_error);
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.app.logout(activity);
            }
        });
        builder.show();
    }

    public static void showPwConnectionErrorDialog(Activity activity, String message) {
        Logger.d(TAG, "showPwConnectionErrorDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialog);
        builder.setTitle(activity.getString(R.string.pw_connection_error));
        builder.setIcon(R.drawable.ic_error_24dp);
        builder.setCancelable(false);
        builder.setMessage(message);
        // The listener is empty; the button still closes the dialog.
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.show();
    }

    /**
     * Replaces the action bar background with a single-layer drawable of the given ARGB color;
     * getSupportActionBar must be non-null, so the activity needs an action bar.
     */
    protected void changeActionBarColor(int color) {
        // Find a drawable that we'll use for the action bar background.
        ColorDrawable colorDrawable = new ColorDrawable(color);
        // Set the background of the action bar
        LayerDrawable actionBackground = new LayerDrawable(new Drawable[]{colorDrawable});
        getSupportActionBar().setBackgroundDrawable(actionBackground);
        // The title is switched off and straight back on, so it ends up shown whatever its
        // previous state was.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
    }

    /**
     * Clears the banner container and adds at most one view, chosen by the first true check in a
     * fixed order: app offline, server connecting, server not connected, SIP connecting, SIP not
     * registered with warnings on, custom caller ID number, push disabled, caller ID blocked with
     * forwarding, caller ID blocked, forwarding, DND. When none holds, the container stays empty.
     */
    public void updateConnectionStatusNotification() {
        Logger.d(TAG, "--- updateConnectionStatusNotification ---");

        if (mNotifContainer == null) {
            Logger.w(TAG, "not updating notif area, null");
            return;
        }

        // Removing first keeps repeated redraws from stacking banners.
        mNotifContainer.removeAllViews();

        if (!app.isConnected()) {
            // The offline view keeps its layout's own message, since no text is set on it.
            View view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_waiting, mNotifContainer, false);
            mNotifContainer.addView(view);
            return;
        }

        String callerIdNumberPref = App.app.prefs.getString("CALLER_ID_NUMBER", "");
        // Defaults to true, so SIP warnings show unless the pref was stored as false.
        boolean showSipWarnings = prefs.getBoolean("SHOW_SIP_OVER_MOBILE_WARNING", true);

        boolean callerIdBlockingEnabled;
        // Each service flag counts only when that service is enabled in PbxwareConfig and
        // dashboard data has arrived. Example: call_forward enabled but dashboardResponse still
        // null gives callForwardingEnabled false, so no forwarding banner appears yet.
        if (PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("callerid") && App.app.dashboardResponse != null) {
            callerIdBlockingEnabled = App.app.dashboardResponse.isBlockCallerIdEnabled();
        } else {
            callerIdBlockingEnabled = false;
        }
        boolean callForwardingEnabled;
        if (PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("call_forward") && App.app.dashboardResponse != null) {
            callForwardingEnabled = App.app.dashboardResponse.isCallForwardingEnabled();
        } else {
            callForwardingEnabled = false;
        }
        boolean dndEnabled;
        if (PbxwareConfig.getInstance(this).isEnhancedServiceEnabled("dnd") && App.app.dashboardResponse != null) {
            dndEnabled = App.app.dashboardResponse.isDndEnabled();
        } else {
            dndEnabled = false;
        }

        View view = null;
        Logger.i(TAG, "Connection status: " + app.connectionStatus);
        if (app.connectionStatus.isPwConnecting()) {
            Logger.i(TAG, "Showing pw registering...");
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_waiting, mNotifContainer, false);
            TextView message = view.findViewById(R.id.view_waiting_message);
            message.setText(getString(R.string.pw_registering));

        } else if (!app.connectionStatus.isPwConnected()) {
            Logger.i(TAG, "Showing pw not registered");
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_error_with_message, mNotifContainer, false);
            TextView message = view.findViewById(R.id.view_error_with_message_message);
            View action = view.findViewById(R.id.view_error_with_message_action);
            message.setText(getString(R.string.couldnt_connect_to_server));
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPwConnectionStatusDetailsDialog();
                }
            });

        } else if (app.connectionStatus.isSipConnecting()) {
            Logger.i(TAG, "Showing sip registering...");
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_waiting, mNotifContainer, false);
            TextView message = view.findViewById(R.id.view_waiting_message);
            message.setText(R.string.sip_registering);

        } else if (!app.connectionStatus.isSipConnected() && showSipWarnings) {
            // showSipWarnings only gates this SIP-not-registered case; when it is false, the
            // checks go on to the caller ID and service banners.
            Logger.i(TAG, "Showing sip not registered");
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_error_with_message, mNotifContainer, false);
            TextView message = view.findViewById(R.id.view_error_with_message_message);
            View action = view.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.softphone_not_registered);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSipConnectionStatusDetailsDialog();
                }
            });

        } else if (!TextUtils.isEmpty(callerIdNumberPref) && App.app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            // Shown only when a custom caller ID number is stored and enabled, for example "1234"
            // with CALLER_ID_NUMBER_ENABLED true. Disable clears only the enabled flag, keeps the
            // number, redraws and announces the change with DashboardUpdatedEvent.
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_error_with_message, mNotifContainer, false);
            final TextView message = view.findViewById(R.id.view_error_with_message_message);
            final View action = view.findViewById(R.id.view_error_with_message_action);
            message.setText(getString(R.string.caller_id_changed_to, callerIdNumberPref));
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ModuleActivity.this, R.style.AlertDialog)
                        .setTitle(getString(R.string.caller_id_number_changed))
                        .setMessage(getString(R.string.caller_id_number_set_to, callerIdNumberPref))
                        .setPositiveButton(getString(R.string.disable), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply();
                                updateConnectionStatusNotification();
                                EventBus.getDefault().post(new DashboardUpdatedEvent());
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .show();
                }
            });

        } else if (!App.app.prefs.getBoolean("PUSH_NOTIFICATIONS_ENABLED", true)){
            // Push notifications default to enabled, so only an explicitly stored false shows this
            // banner; its Enable button stores true and redraws.
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_error_with_message, mNotifContainer, false);
            final TextView message = view.findViewById(R.id.view_error_with_message_message);
            final View action = view.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.push_notifications_disabled);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ModuleActivity.this, R.style.AlertDialog)
                            .setTitle(R.string.push_notifications_disabled)
                            .setMessage(R.string.push_notifications_disabled_msg)
                            .setPositiveButton(R.string.enable_notifications, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    App.app.prefs.edit().putBoolean("PUSH_NOTIFICATIONS_ENABLED", true).apply();
                                    updateConnectionStatusNotification();
                                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            });

        } else if (callerIdBlockingEnabled && callForwardingEnabled) {
            // The combined case is checked before the single ones, so with both flags on only this
            // banner appears.
            Logger.i(TAG, "Showing caller ID blocked and call forwarding enabled");
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_error_with_message, mNotifContainer, false);
            final TextView message = view.findViewById(R.id.view_error_with_message_message);
            final View action = view.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.caller_id_blocked_call_forwarding_enabled);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallerIdBlockedAndCallForwardingEnabledDialog();
                }
            });

        } else if (callerIdBlockingEnabled) {
            Logger.i(TAG, "Showing caller ID blocked");
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_error_with_message, mNotifContainer, false);
            final TextView message = view.findViewById(R.id.view_error_with_message_message);
            final View action = view.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.caller_id_blocked);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallerIdBlockedDialog();
                }
            });

        } else if (callForwardingEnabled) {
            Logger.i(TAG, "Showing call forwarding enabled");
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_error_with_message, mNotifContainer, false);
            final TextView message = view.findViewById(R.id.view_error_with_message_message);
            final View action = view.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.call_forwarding_enabled);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCallForwardingEnabledDialog();
                }
            });

        } else if (dndEnabled) {
            Logger.i(TAG, "Showing DND enabled");
            view = LayoutInflater.from(ModuleActivity.this).inflate(
                    R.layout.view_error_with_message, mNotifContainer, false);
            final TextView message = view.findViewById(R.id.view_error_with_message_message);
            final View action = view.findViewById(R.id.view_error_with_message_action);
            message.setText(R.string.dnd_enabled);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDndEnabledDialog();
                }
            });
        }

        // view stays null when no check matched, leaving the container empty.
        if (view != null) {
            mNotifContainer.addView(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.d(TAG, "onOptionsItemSelected");
        // The home button toggles mMainDrawer just like the menu key; other items fall through to
        // the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                Logger.i(TAG, "android.R.id.home");
                if (mDrawerLayout.isDrawerOpen(mMainDrawer)) {
                    mDrawerLayout.closeDrawer(mMainDrawer);
                } else {
                    mDrawerLayout.openDrawer(mMainDrawer);
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only RESULT_OK results are handled, and each request code is tested on its own. The
        // avatar chain runs: picked image copied to a temp dir, then cropped, then the crop result
        // resized, then uploaded by setNewAvatar.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                Logger.i(TAG, "REQUEST_TAKE_PHOTO mCurrentPhotoPath=" + mCameraPhotoPath);
                cropImage(Uri.parse("file://" + mCameraPhotoPath));
            }
            if (requestCode == REQUEST_PICK_PHOTO) {
                // A local dialog covers the copy; both callbacks close it, and the error path
                // toasts through the application context.
                final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.processing_image));
                progressDialog.show();

                ImagesUtils.copyImageToTempDir(this, data.getData(), new ImagesUtils.CopyImageListener() {
                    @Override
                    public void onDone(Uri pathToCopiedImage) {
                        progressDialog.cancel();
                        cropImage(pathToCopiedImage);
                    }

                    @Override
                    public void onError(String errorMsg) {
                        progressDialog.dismiss();
                        Toast.makeText(app, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
                    }
                });
            }
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                // Reads the output URI that cropImage stored before launching the crop screen.
                resizeImage(mCroppedImageUri);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null URI gets a toast instead of a resize. The resized file's URI string is what
     * setNewAvatar sends in the upload event.
     */
    private void resizeImage(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, R.string.cant_use_selected_image, Toast.LENGTH_SHORT).show();
            return;
        }

        Logger.d(TAG, "resizeImage imageUri=" + imageUri.toString());

        final ProgressDialog progressDialog = new ProgressDialog(this, R.style.MyDialogTheme);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getString(R.string.resizing_image));
        progressDialog.show();

        ImagesUtils.resizeImage(this, imageUri, new ImagesUtils.ResizeImageListener() {
            @Override
            public void onDone(Uri pathToResizedImage) {
                progressDialog.dismiss();
                setNewAvatar(pathToResizedImage.toString());
            }

            @Override
            public void onError(String errorMsg) {
                progressDialog.dismiss();
                Toast.makeText(app, R.string.error_processing_image, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setNewAvatar(String avatarPath) {
        // Opens the shared progress dialog, which the AvatarChangeResponse handler closes once the
        // server answers.
        showProgressDialog(getString(R.string.uploading_new_avatar));
        mEventBus.post(new PwEvents.ChangeAvatar(avatarPath));
    }

    /**
     * Creates an empty JPEG in filesDir/my_avatars named from a yyyyMMdd_HHmmss timestamp,
     * "_cropped_" and a random part, and points the crop screen's output at it. The crop is fixed
     * to a 1:1 square with rotation and flipping allowed; its result comes back to
     * onActivityResult under CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void cropImage(Uri imageUri) {
        Logger.d(TAG, "cropImage inputUri=" + imageUri);
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = timestamp + "_cropped_";
        File storageDir = new File(getFilesDir() + "/my_avatars");
        // mkdirs returns false when the folder already exists; its result is not needed because
        // createTempFile throws IOException if the folder cannot be used.
        storageDir.mkdirs();
        File image = null;
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    storageDir      /* directory */
            );
            mCroppedImageUri = Uri.parse("file://" + image.getAbsolutePath());
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)      // square
                    .setFixAspectRatio(true)
                    .setOutputUri(mCroppedImageUri)
                    .setAllowRotation(true)
                    .setAllowCounterRotation(true)
                    .setAllowFlipping(true)
                    .setCropMenuCropButtonTitle(getString(R.string.save))
                    .start(this);
        } catch (IOException ex) { // Error occurred while creating the File
            // If the file cannot be created, no crop screen starts and mCroppedImageUri keeps its
            // previous value.
            ex.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump, so views inflated by this activity pass through
        // its interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.CallsUpdated event) {
        Logger.d(TAG, "onEvent " + event);
        // Call list changes can change the SIP state the banner shows.
        updateConnectionStatusNotification();
    }

    private void addNewAccount(String accountType, String authTokenType) {
        // Passing this activity lets AccountManager launch the authenticator's own screen if it
        // needs one; with a null handler the callback runs on the main thread, and any failure
        // from getResult, such as cancel, authenticator or I/O errors, is only printed.
        AccountManager.get(this).addAccount(accountType, authTokenType, null, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    Bundle bnd = future.getResult();
                    Logger.d(TAG, "addAccount result: " + bnd.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, null);
    }

    /**
     * Reads the system property "ro.miui.ui.version.name" by reflection on the hidden
     * SystemProperties class. A value containing "11" or "12", such as "V12", qualifies while
     * "V10" does not, and the prompt then appears only if checkIfCanShowAlertDialog allows it. Any
     * reflection failure is caught and printed.
     */
    protected void checkMIUIPermission() {
        try {
            Class<?> spClazz = Class
                    .forName("android.os.SystemProperties");
            Method method = spClazz.getMethod("get", String.class);
            String miuiVersion = (String)method.invoke(spClazz, "ro.miui.ui.version.name");
            if (miuiVersion != null && (miuiVersion.contains("11") || miuiVersion.contains("12")) && checkIfCanShowAlertDialog()) {
                showAlertForFullScreenPermission();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when neither Open permissions nor Do not show again was chosen before and at least
     * a day has passed since Remind me later. The timestamp default of 0 means a user who was
     * never reminded passes the time check.
     */
    private boolean checkIfCanShowAlertDialog() {
        boolean miuiPermissionIsDisplayed = App.app.prefs.getBoolean("MIUI_PERMISSION_IS_DISPLAYED", false);
        boolean permissionTimestamp = hasOneDayPassed(App.app.prefs.getLong("MIUI_PERMISSION_TIMESTAMP", 0));

        return !miuiPermissionIsDisplayed && permissionTimestamp;
    }

    /**
     * DAY_IN_MILLIS is 86,400,000. Example: a timestamp stored 90,000,000 ms ago returns true,
     * while one stored 3,600,000 ms ago returns false.
     */
    public static boolean hasOneDayPassed(long timestamp) {
        return System.currentTimeMillis() - timestamp >= DateUtils.DAY_IN_MILLIS;
    }

    private void showAlertForFullScreenPermission() {
        Context appContext = getBaseContext();
        // Strings come from the base context; when it is null nothing is shown.
        if (appContext == null) return;

        final String message = appContext.getString(R.string.miui_permission_message, appContext.getString(R.string.app_name));
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.permission_needed)
                .setMessage(Html.fromHtml(message))
                .setPositiveButton(R.string.open_permissions, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR")
                                    .putExtra("extra_pkgname", getPackageName());
                            startActivity(intent);

                            // The flag is written after startActivity, so if no screen handles
                            // this action the exception skips it and the prompt can come back on a
                            // later check.
                            SharedPreferences.Editor editor = App.app.prefs.edit();
                            editor.putBoolean("MIUI_PERMISSION_IS_DISPLAYED", true);
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNeutralButton(R.string.remind_me_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // Stores the current time, which makes hasOneDayPassed false for the next
                        // 24 hours.
                        long timestamp = System.currentTimeMillis();
                        SharedPreferences.Editor editor = App.app.prefs.edit();
                        editor.putLong("MIUI_PERMISSION_TIMESTAMP", timestamp);
                        editor.apply();
                    }
                })
                .setNegativeButton(R.string.do_not_show_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same flag Open permissions sets; once it is true,
                        // checkIfCanShowAlertDialog returns false.
                        SharedPreferences.Editor editor = App.app.prefs.edit();
                        editor.putBoolean("MIUI_PERMISSION_IS_DISPLAYED", true);
                        editor.apply();
                    }
                })
                .create();
        // Neither the back key nor an outside tap closes it, so one of the three buttons decides
        // what happens next.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

}
