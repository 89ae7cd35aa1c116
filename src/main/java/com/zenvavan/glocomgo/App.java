/*
 * Creates and holds, for the whole process, the shared objects that the rest of the app reaches
 * through the static app and db fields: preferences, database, profile, call and conference
 * managers, avatar hashes, the extension map and the bottom navigation settings. All of them are
 * built in onCreate before any activity starts. Activity start and stop callbacks keep the set of
 * visible activities and post a start/stop event on the EventBus after each change. The extension
 * map is read and patched here by number, for hints and for filtered, name-sorted lists. The
 * remaining methods wrap system services for network state, CPU and Wi-Fi locks, SIM details,
 * device features and a hashed device id.
 */
package com.zenvavan.glocomgo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.zenvavan.glocomgo.db.Database;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.Profile;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.service.ConnectionStatus;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavMenuItem;
import com.zenvavan.glocomgo.ui.settings.editablenav.NavSettings;
import com.zenvavan.glocomgo.ui.setup.LoginActivity;
import com.zenvavan.glocomgo.utils.KeysHelper;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The application: shared state of the whole app (profile, connection status, calls, conferences,
 * extensions, bottom navigation settings) and device helpers.
 */
public class App extends Application {

    private static final String TAG = App.class.getSimpleName();

    /**
     * Assigned at the very start of onCreate, so it is null until Application.onCreate runs;
     * static access to app-wide state goes through it.
     */
    public static App app;
    /**
     * Created in onCreate with this application as context; clearDbIfPossible empties it but never
     * replaces it.
     */
    public static Database db;

    public SharedPreferences prefs;
    public Profile profile;
    /**
     * Set by PwService while it runs.
     */
    public PwService pwService;
    public ConnectionStatus connectionStatus;
    public DashboardResponse dashboardResponse;
    public CallsManager callsManager;
    public ConferencesManager confManager;
    public AvatarHashes avatarHashes;
    /**
     * Extensions of the PBX by number, filled from the extension list.
     */
    public Map<String, Extension> extensions;
    public NavSettings navSettings;
    public boolean navSettingsChanged;
    /**
     * Started (visible) activities; the PBX sends events only while one is visible or a call runs.
     */
    public Set<Activity> foregroundActivities = new HashSet<>();
    /**
     * Bound to the main looper in onCreate, so runnables posted to it run on the UI thread.
     */
    public Handler handler;
    public Typeface openSansRegular;

    /**
     * Created lazily by acquireWakeLocks together with wifiLock, so when one is non-null the other
     * is too.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so any code run from the constructors below that reads App.app sees this
        // instance rather than null.
        app = this;
        handler = new Handler(Looper.getMainLooper());
        // Preferences must exist before loadNavSettings reads them at the end of this sequence.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        db = new Database(this);
        profile = new Profile(this);
        // Loads the stored private key into the new profile once, at startup.
        profile.setPrivateKey(KeysHelper.loadPrivateKey(this));
        connectionStatus = new ConnectionStatus();
        callsManager = new CallsManager();
        confManager = new ConferencesManager();
        avatarHashes = new AvatarHashes();
        // Synchronized so threads can put and get concurrently, and LinkedHashMap keeps insertion
        // order; iterating still needs a lock on the map itself, as filterExtensions does.
        extensions = Collections.synchronizedMap(new LinkedHashMap<String, Extension>());
        navSettings = loadNavSettings();

        openSansRegular = ResourcesCompat.getFont(this, R.font.opensans_regular);

        FirebaseApp.initializeApp(this);

        // Channels are created on every start, because on Android 8 and later a notification
        // cannot be posted without its channel.
        CommonNotificationsManager.getInstance(this).createNotificationChannels();

        // Only start and stop matter: an activity counts as visible from onStart to onStop, so the
        // set is empty once every activity is stopped, as when the app goes to the background.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                foregroundActivities.add(activity);
                // The event is posted after every start and every stop, not only when the set
                // turns empty or non-empty; moving from one screen to another posts twice, once
                // for the new screen's start and once for the old screen's stop.
                sendStartStopEvent();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                foregroundActivities.remove(activity);
                sendStartStopEvent();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Saved by BottomNavEditActivity; by default all five sections are bottom tabs.
     */
    private NavSettings loadNavSettings() {
        // NAV_SETTINGS holds the Gson JSON of a NavSettings, and a stored value always wins over
        // the default list below.
        String json = prefs.getString("NAV_SETTINGS", null);
        if (json != null) {
            return new Gson().fromJson(json, NavSettings.class);
        }
        // With no saved value, the five sections go into the footer list in this order, each with
        // its icon name.
        NavSettings settings = new NavSettings();
        settings.getFooterNavItems().add(new NavMenuItem(NavMenuItem.PHONE, "sht_ic_phone"));
        settings.getFooterNavItems().add(new NavMenuItem(NavMenuItem.GLOCOM, "sht_ic_directory"));
        settings.getFooterNavItems().add(new NavMenuItem(NavMenuItem.CONFERENCES, "sht_ic_conf"));
        settings.getFooterNavItems().add(new NavMenuItem(NavMenuItem.VOICEMAIL, "sht_ic_voicemail"));
        settings.getFooterNavItems().add(new NavMenuItem(NavMenuItem.DASHBOARD, "sht_ic_dashboard"));
        return settings;
    }

    public void sendStartStopEvent() {
        // Posts a StartStopPwEvents that carries no data on the default EventBus; it is public, so
        // it can also be posted outside the two lifecycle callbacks.
        EventBus.getDefault().post(new PwEvents.StartStopPwEvents());
    }

    /**
     * Signs out: the push token is dropped on the PBX, PwService disconnects and, as the profile
     * is marked logged out, clears profile, database and files; then the login screen replaces the
     * app's screens.
     */
    public void logout(Activity activity) {
        Logger.i(TAG, "logout");
        // Saved first, before any event is posted, so a handler that reads the profile already
        // finds it logged out.
        profile.setLoggedOut(true).save();
        EventBus.getDefault().post(new PwEvents.DeleteToken());
        EventBus.getDefault().post(new StopAllServicesEvent());
        CommonNotificationsManager.getInstance(this).cancelCallNotifs();
        CommonNotificationsManager.getInstance(this).clearMissedCallNotifs();
        CommonNotificationsManager.getInstance(this).cancelAll();
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back from the login
        // screen cannot return to a signed-in screen; finish also ends the calling activity.
        activity.startActivity(new Intent(activity, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    /**
     * Crash reports are tied to the user; this build has no crash reporter, so it goes to the log.
     */
    public void logUser() {
        Logger.i(TAG, "user: " + profile.getEmail() + " extension: " + profile.getExtension());
    }

    public void clearDbIfPossible() {
        // A database error is logged and swallowed so the caller can go on; the in-memory
        // extension map is emptied whether or not the database clear worked.
        try {
            db.clear();
        } catch (SQLiteException e) {
            Logger.e(TAG, "clearDbIfPossible: " + e);
        }
        extensions.clear();
    }

    public Extension getExtension(String number) {
        // Exact lookup by number; returns null when the number is not in the map.
        return extensions.get(number);
    }

    /**
     * Only patches extensions already in the map and never adds new ones; for example, {"201": 1,
     * "999": 0} with only 201 known sets 201's hint to 1 and ignores 999.
     */
    public void updateHints(Map<String, Integer> hints) {
        for (Map.Entry<String, Integer> hint : hints.entrySet()) {
            Extension extension = extensions.get(hint.getKey());
            if (extension != null) {
                extension.setHint(hint.getValue());
            }
        }
    }

    /**
     * The same update for one pushed hint event; an unknown number is ignored.
     */
    public void setExtHint(ExtensionHintEvent event) {
        Extension extension = extensions.get(event.getExtension());
        if (extension != null) {
            extension.setHint(event.getHint());
        }
    }

    /**
     * Extensions by name, whose name or number contains the term (null or "" for all), in the
     * department (null or the all-departments label for all); offline ones only when asked for.
     * Extensions carry no presence beyond their hint, so presence "all" is the only filter used.
     */
    public List<Extension> filterExtensions(String term, String presence, String department, boolean includeOffline) {
        // A null term becomes "", which matches every extension.
        String lowerTerm = term == null ? "" : term.toLowerCase(Locale.getDefault());
        // Compared with the localized all_departments string, so the label passed in must come
        // from that same resource.
        boolean allDepartments = department == null || department.equals(getString(R.string.all_departments));
        List<Extension> result = new ArrayList<>();
        // The views of a synchronizedMap are not locked during iteration, so the loop holds the
        // map's own lock to keep a concurrent put from raising ConcurrentModificationException.
        synchronized (extensions) {
            for (Extension extension : extensions.values()) {
                // The name is matched without regard to case in the default locale, and the number
                // is matched as it is against the lowered term; for example, term "Ann" becomes
                // "ann" and matches "Joanna", and term "20" matches extension "1205".
                if ((lowerTerm.isEmpty() || String.valueOf(extension.getName()).toLowerCase(Locale.getDefault()).contains(lowerTerm)
                        || String.valueOf(extension.getExtension()).contains(lowerTerm))
                        && (allDepartments || extension.getDepartments().contains(department))
                        && (includeOffline || !Extension.isOfflineOnPhone(extension.getHint()))) {
                    result.add(extension);
                }
            }
        }
        // Sorting runs on the local list after the lock is released, by name, ignoring case.
        Collections.sort(result, new Comparator<Extension>() {
            @Override
            public int compare(Extension a, Extension b) {
                return String.valueOf(a.getName()).compareToIgnoreCase(String.valueOf(b.getName()));
            }
        });
        return result;
    }

    private NetworkInfo getActiveNetworkInfo() {
        // Uses the NetworkInfo API; a null result means there is no default network, which each
        // caller below turns into false or -1.
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

    public boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isMobileConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        // True only for an active cellular link; Wi-Fi or no network gives false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public int getCurrentNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        // -1 stands for no active network; otherwise the value is a ConnectivityManager TYPE_
        // constant such as TYPE_WIFI.
        return info == null ? -1 : info.getType();
    }

    public String getMobileNetworkType() {
        try {
            // Reading the network type can need the phone-state permission; without it a
            // SecurityException falls through to the generic "Mobile" label.
            switch (((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5G";
                case TelephonyManager.NETWORK_TYPE_LTE:
                    return "LTE";
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    return "2G";
                // Every type not listed above reports "3G", whether it is a UMTS or HSPA variant
                // or unknown.
                default:
                    return "3G";
            }
        } catch (SecurityException e) {
            return "Mobile";
        }
    }

    /**
     * Keeps CPU and Wi-Fi awake during calls; released when the last call ends.
     */
    public void acquireWakeLocks() {
        // Both locks are created once, on the first call, and reused after that.
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.zenvavan.glocomgov5play:calls");
            // Not reference counted: however many acquire calls pile up, one release frees the
            // lock, so three acquires followed by one releaseLocks leave both locks released.
            wakeLock.setReferenceCounted(false);
            wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "com.zenvavan.glocomgov5play:calls");
            wifiLock.setReferenceCounted(false);
        }
        // Acquired with no timeout, so both stay held until releaseLocks runs.
        wakeLock.acquire();
        wifiLock.acquire();
    }

    public void releaseLocks() {
        // There is nothing to release before the first acquire; wifiLock is checked through
        // wakeLock because the two are created together.
        if (wakeLock != null) {
            wakeLock.release();
            wifiLock.release();
        }
    }

    @SuppressWarnings("MissingPermission")
    public String getSimPhoneNumber() {
        // The number can be null or empty when the SIM does not store it; the permission lint is
        // suppressed, so the caller must already hold the phone permission.
        return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
    }

    public String getSimCountryCode() {
        // ISO country code of the SIM provider, as TelephonyManager reports it.
        return ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
    }

    /**
     * True when the SIM's number differs from the one last stored in the profile.
     */
    public boolean isSimNumberChanged() {
        String simPhoneNumber = getSimPhoneNumber();
        // An unknown SIM number never counts as a change; for example, profile "555" with SIM
        // "556" gives true, while a SIM reporting null or "" gives false.
        return !TextUtils.isEmpty(simPhoneNumber) && !simPhoneNumber.equals(profile.getSimPhoneNumber());
    }

    public boolean hasPhoneRadio() {
        // FEATURE_TELEPHONY is absent on devices with no cellular radio, such as Wi-Fi-only
        // tablets.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public boolean deviceHasCamera() {
        // Any camera counts, whether front, back or external.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * SHA-1 (hex) of the device id; the IMEI itself is not readable by apps, so the Android id
     * stands for it.
     */
    public String getImeiSha1Hash() {
        try {
            String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(String.valueOf(deviceId).getBytes("UTF-8"));
            // BigInteger drops leading zero bytes, so %040x pads the result back to the full 40
            // hex digits of a 20-byte SHA-1; a digest that starts with byte 0x0a gives "0a…"
            // rather than "a…".
            return String.format("%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            Logger.e(TAG, "getImeiSha1Hash: " + e);
            // Any failure gives an empty string instead of throwing.
            return "";
        }
    }

    public String getDeviceName() {
        // Manufacturer and model joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getAndroidOsVersion() {
        return Build.VERSION.RELEASE;
    }
}
