package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.model.CallbackResp;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.service.ConnectivityEvents;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.utils.PjSipException;

/**
 * Central service that owns the pjsua stack and the PW connection, and turns EventBus requests
 * into PW commands. Only one instance is expected, since it publishes itself through
 * App.app.pwService and clears that on destroy.
 */
public class PwService extends Service implements PwConnection.PwEventListener,
        PwConnection.PwConnectionListener, PjsuaListener {
    public static final String TAG = PwService.class.getSimpleName();
    private Pjsua pjsua;
    private MediaManager mediaManager;
    private ConnectivityManager connectivityManager;
    private CustomPhoneStateListener phoneStateListener;
    private PwConnection pwConnection;
    private int networkType = -1;
    private int accountStatusCode = -1;

    private IBinder binder = new PwServiceBinder();
    boolean mAllowRebind;
    int currentNetworkType = -1;
    private SettingsContentObserver mSettingsContentObserver;
    Handler handler;
    SharedPreferences prefs;

    EventBus mEventBus = EventBus.getDefault();

    private TelephonyManager telephonyManager;

    BroadcastReceiver networkBroadcastReceiver;

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        // Reset here because the receiver and other callbacks check this flag to ignore work after
        // onDestroy.
        destroyed = false;
        handler = new Handler();
        App.app.pwService = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        currentNetworkType = getCurrentNetworkType();

        // Registered before any connection attempt so a network change during startup is not
        // missed.
        registerNetworkBroadcastReceiver();
        mEventBus.register(this);
        CommonNotificationsManager.getInstance(this).cancelLoggedOnOtherDevice();
        CommonNotificationsManager.getInstance(this).showServiceRunningNotif(this);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        networkType = getConnectivityType();

        registerConnectivityChangeReceiver();

        mediaManager = MediaManager.getInstance(this);

        // Codec lists are applied before startPjsua so the stack starts with them.
        setAllowedCodecs();
        setDisabledCodecs();

        try {
            startPjsua();
        } catch (PjSipException e) {
            e.printStackTrace();
            Logger.e(TAG, "Error starting pjsua: " + e);
            App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
        }

        // On mobile data no SIP account is added unless "sipOverMobile" is enabled. With no
        // network at all, the account is left for onStartCommand to add once one exists.
        if (!App.app.prefs.getBoolean("sipOverMobile", false) &&
                App.app.isMobileConnected()) {
            Logger.w(TAG, "Not adding account, SIP disabled for mobile");
        } else if (App.app.isConnected()) {
            try {
                addAccount("onCreate");
            } catch (PjSipException e) {
                e.printStackTrace();
                Logger.e(TAG, "Error adding account:" + e);
                App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
            }
        } else {
            Logger.w(TAG, "Not adding account, no network connectivity");
        }

        // The call-state listener is attached only with READ_PHONE_STATE granted; onDestroy checks
        // the same condition before detaching it.
        if (Permissions.isGranted(this, "android.permission.READ_PHONE_STATE") && telephonyManager != null) {
            phoneStateListener = new CustomPhoneStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
    }

    /**
     * Keeps a single PwConnection per service. A later call reuses it and only calls connect()
     * again, so the server address and port are read once, when it is first created.
     */
    private void createAndConnect() {
        // Restores the global reference if it was cleared while this instance is still running.
        if (App.app.pwService == null) {
            App.app.pwService = this;
        }

        if (pwConnection == null) {
            Logger.d(TAG, "Creating new PW connection");
            App.app.connectionStatus.setPwConnecting();
            pwConnection = new PwConnection(
                    App.app.profile.getServerAddress(),
                    App.app.profile.getServerPort(),
                    this,
                    this,
                    handler);
        } else {
            Logger.d(TAG, "Reusing existing PW connection");
        }
        pwConnection.connect();
    }

    /**
     * Null-safe: reports false before the first createAndConnect.
     */
    public boolean isPwConnectionEstablished() {
        return pwConnection != null && pwConnection.isInState(6);
    }

    private boolean mServiceIsStarted;
    private int startId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand startId=" + startId);
        if (!mServiceIsStarted) {
            mServiceIsStarted = true;
        }

        // Keeps the id of the latest start request only.
        this.startId = startId;
        //connect only with internet access.
        if (App.app.isConnected() && !App.app.profile.isLoggedOut()) {
            Logger.d(TAG, "onStartCommand:Create and connect app is connected");
            createAndConnect();
        }

        boolean skipSip = App.app.isMobileConnected() &&
                !App.app.prefs.getBoolean("sipOverMobile", false);

        if (skipSip) {
            Logger.w(TAG, "SIP disabled on mobile data, no-op");
            App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
        } else if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("onStartCommand");
            } catch (PjSipException e) {
                e.printStackTrace();
                Logger.e(TAG, "Error adding account:" + e);
                App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
            }
        }

        // The system does not restart this service after killing it; it runs again only when
        // something starts it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind");
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.d(TAG, "onUnbind");
        // With false, later binds go through onBind again and onRebind is not called.
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d(TAG, "onRebind");
    }

    private boolean destroyed = false;

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        // Set first so a connectivity broadcast that is still queued returns early instead of
        // reconnecting.
        destroyed = true;
        mEventBus.unregister(this);
        App.app.pwService = null;

        MediaManager.getInstance(this).stopRingAndUnfocus();
        MediaManager.getInstance(this).unsetAudioInCall();

        // Disconnect is asynchronous, so the PW status is updated in onDone. That callback may run
        // after teardown, which is why connectionStatus is null-checked.
        if (pwConnection != null) {
            pwConnection.disconnect(new PwConnection.DisconnectListener() {
                @Override
                public void onDone() {
                    if (App.app.connectionStatus != null) {
                        App.app.connectionStatus.setPwStatus(false, -1, "Service destroyed");
                    }
                    Logger.d(TAG, "PwConnection destroyed");
                }
            });
        }

        // unregisterReceiver throws if the receiver was never registered; this is caught so
        // teardown continues.
        try {
            unregisterReceiver(networkBroadcastReceiver);
        } catch (Exception e) {
            Logger.w(TAG, "networkBroadcastReceiver not registered");
        }

        if (Permissions.isGranted(this, "android.permission.READ_PHONE_STATE") && telephonyManager != null
                && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        CommonNotificationsManager.getInstance(this).cancelCallNotifs();

        unregisterConnectivityChangeReceiver();

        EventBus.getDefault().unregister(this);

        pjsua.destroy2(0);

        App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.network_disconnected));

        if (mediaManager != null) {
            mediaManager.stop();
        }

        super.onDestroy();
    }

    /**
     * Returns -1 when there is no active network, the same value the receiver uses for
     * "disconnected".
     */
    int getCurrentNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null ? activeNetwork.getType() : -1;
    }

    void registerNetworkBroadcastReceiver() {
        networkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "onReceive android.net.conn.CONNECTIVITY_CHANGE");
                // Broadcasts can still arrive after onDestroy, until the receiver is unregistered.
                if (destroyed) {
                    Logger.w(TAG, "PwService destroyed, not handling network change");
                    return;
                }
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                ConnectivityEvents.ConnectivityChanged event = new ConnectivityEvents.ConnectivityChanged();
                event.setNotConnected();

                if (null != activeNetwork) {
                    Logger.i(TAG, "currentNetworkType: " + currentNetworkType + "  activeNetwork type: " + activeNetwork.getType());
                    // Acts only when the network type changes. A repeated broadcast for the same
                    // type does not reconnect and posts no event.
                    if (currentNetworkType != activeNetwork.getType()) {
                        currentNetworkType = activeNetwork.getType();

                        // Reconnects only for a completed, logged-in profile.
                        if (App.app.profile.isCompleted() && !App.app.profile.isLoggedOut()) {
                            Logger.d("TAG", "onReceive:Create and connect network changed");
                            createAndConnect();
                        }

                        // Type 0 is ConnectivityManager.TYPE_MOBILE; every other type is reported
                        // as "other".
                        if (activeNetwork.getType() == 0 ) {
                            event.setMobileConnected();

                        } else {
                            event.setOtherConnected();
                        }
                        mEventBus.post(event);
                    }
                } else {
                    // disconnect
                    currentNetworkType = -1;
                    // Resetting to -1 makes the next network that comes up count as a change and
                    // trigger a reconnect.
                    App.app.connectionStatus.setPwStatus(false, 0, "Network not available");
                    if (pwConnection != null) {
                        pwConnection.disconnect(new PwConnection.DisconnectListener() {
                            @Override
                            public void onDone() {
                                Logger.d(TAG, "PwConnection destroyed, no network connectivity");
                            }
                        });
                    }
                }
            }
        };
        registerReceiver(networkBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Asks the PBX to call the user's own phone first and then the given number. Requires
     * pwConnection to exist.
     */
    private void placeCallback(String number) {
        PwCommandBody commandBody = new PwCommandBody("switch_device");
        commandBody.getAction().addProperty("action", "call");
        commandBody.getAction().addProperty("actionid", "ACTION_CALLBACK");
        // The same action id goes both inside the action and on the command body.
        commandBody.setActionId("ACTION_CALLBACK");
        String fromNumber = App.app.profile.getPhoneNumber();
        // Only the user's own number is reformatted; the target number is sent as given.
        if (App.app.prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
            fromNumber = PhoneNumberUtils.formatNumber(
                    fromNumber,
                    App.app.profile.getCountryCode(),
                    App.app.profile.getPbxCountryPrefix());
        }
        commandBody.getAction().addProperty("from_number", fromNumber);
        commandBody.getAction().addProperty("number", number);

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_CALLBACK call.enqueue onCompleted: " + pwResponse);
                pwResponse.isSuccessful();
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_CALLBACK call.enqueue onError " + e);
                CallbackResp callbackResp = new CallbackResp();
                callbackResp.setSuccess(false);
                callbackResp.setMessage(e.getMessage());
                EventBus.getDefault().post(callbackResp);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckVoiceMail event) {
        Logger.d(TAG, "onEvent GetVoiceMailEvent");
        // Voicemail is checked only while PW is connected. The other voicemail events are
        // forwarded without this check.
        if (App.app.connectionStatus.isPwConnected()) {
            checkVoiceMail();
        } else {
            Logger.i(TAG, "pw not registered, not checking voicemail");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetVoicemailList event) {
        Logger.d(TAG, "onEvent GetVoicemailList");
        getVoicemailList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchVoicemailFile event) {
        Logger.d(TAG, "onEvent FetchVoicemailFileEvent");
        fetchVoicemailFile(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ArchiveVoicemail event) {
        Logger.d(TAG, "onEvent ArchiveVoicemailsEvent");
        archiveVoicemails(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteVoicemail event) {
        Logger.d(TAG, "onEvent DeleteVoicemailsEvent");
        deleteVoicemails(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RetryLogin event) {
        Logger.d(TAG, "onEvent PwEvents.RetryLogin createAndConnect");
        createAndConnect();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetEditions event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.InitiateCallback event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
        placeCallback(event.number);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(GetExtensionsEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.VoicemailListFetched event) {
        Logger.d(TAG, "onEvent");
        CommonNotificationsManager.getInstance(this).showNotificationForVoicemail(event.newVoicemailList);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.ChangeAvatar event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        PwCommandBody commandBody = new PwCommandBody("cmd_set_avatar");
        // The image is sent inline as Base64 JPEG, matching the "jpg" format property.
        commandBody.getAction().addProperty("data", encodeAvatarBase64(event.getAvatarUri()));
        commandBody.getAction().addProperty("format", "jpg");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_SET_AVATAR call.enqueue onCompleted: " + pwResponse);
                if (pwResponse.isSuccessful()) {
                    mEventBus.post(new PwEvents.AvatarChangeResponse(true));
                } else {
                    mEventBus.post(new PwEvents.AvatarChangeResponse(false, pwResponse.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_SET_AVATAR call.enqueue onError " + e);
                mEventBus.post(new PwEvents.AvatarChangeResponse(false, e.getMessage()));
            }
        });
    }

    /**
     * avatarUri must parse to the path of a decodable image file; BitmapFactory.decodeFile returns
     * null for anything else.
     */
    private String encodeAvatarBase64(String avatarUri) {
        String data = null;
        Logger.d(TAG, "encodeAvatarBase64 avatarUri=" + avatarUri);

        Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(avatarUri).getPath());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Quality 100 gives the largest JPEG, and it is sent in a single command.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        // Base64.DEFAULT inserts line breaks into the output.
        data = Base64.encodeToString(byteArray, Base64.DEFAULT);

        return data;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.GetMobilePhones event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        PwCommandBody commandBody = new PwCommandBody("cmd_get_mobile_phones");

        PwCommand<MobilePhonesResponse> call = pwConnection.preparePwCommand(commandBody, MobilePhonesResponse.class);
        call.enqueue(new PwCommand.Callback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.d(TAG, "ACTION_GET_MOBILE_PHONES call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    List<PhoneNumber> phoneNumbers = new ArrayList<>();
                    // Each phone map may hold several entries, and every entry becomes one
                    // PhoneNumber, with the key as number and the value as label. For example,
                    // [{"123":"Home","456":"Work"}] yields two numbers.
                    for (int i = 0; i < response.getPhones().size(); i++) {
                        Map<String,String> phoneMap = response.getPhones().get(i);
                        Set<Map.Entry<String,String>> entrySet = phoneMap.entrySet();
                        for (Map.Entry<String,String> entry : entrySet) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            phoneNumbers.add(new PhoneNumber(key, value));
                        }
                    }

                    // Saved before posting, so subscribers see the new list in the profile.
                    App.app.profile.setPhoneNumbers(phoneNumbers).save();
                    mEventBus.post(new PwEvents.GotMobilePhones(phoneNumbers));
                } else {
                    mEventBus.post(new PwEvents.GotMobilePhones(response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_GET_MOBILE_PHONES call.enqueue onError " + e);
                mEventBus.post(new PwEvents.GotMobilePhones(e.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetPhoneNumbers event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        JsonArray jsonArray = new JsonArray();
        // Mirrors the fetch format: each number is its own single-key object of number to label.
        // An empty list sends an empty array.
        for (CallbackPhoneNumber callbackPhoneNumber : event.phoneNumbers) {
            String number = callbackPhoneNumber.getPhoneNumber();
            // Numbers are rewritten relative to the PBX country prefix before sending.
            number = PhoneNumberUtils.formatNumberOutOfCountry(number, App.app.profile.getPbxCountryPrefix());
            JsonObject numberObject = new JsonObject();
            numberObject.addProperty(number, callbackPhoneNumber.getLabel());
            jsonArray.add(numberObject);
        }

        PwCommandBody commandBody = new PwCommandBody("cmd_set_mobile_phones");
        commandBody.getAction().add("phones", jsonArray);

        PwCommand<MobilePhonesResponse> call = pwConnection.preparePwCommand(commandBody, MobilePhonesResponse.class);
        call.enqueue(new PwCommand.Callback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.d(TAG, "ACTION_SET_MOBILE_PHONES call.enqueue onCompleted: " + response);

                if (response.isSuccessful()) {
                    mEventBus.post(new PwEvents.SetPhoneNumbersResponse(true));
                } else {
                    mEventBus.post(new PwEvents.SetPhoneNumbersResponse(response.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_SET_MOBILE_PHONES call.enqueue onError " + e);
                mEventBus.post(new PwEvents.SetPhoneNumbersResponse(e.getMessage()));
            }
        });
    }

    private boolean mNoPwEvents;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartStopPwEvents event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        // Server events are stopped only when no activity is in the foreground and no call is
        // active.
        boolean currentNoEvents = App.app.foregroundActivities.isEmpty() && getCallsCount() == 0;

        // The command is sent only on a transition, so repeated events with an unchanged state
        // cost nothing.
        if (mNoPwEvents == currentNoEvents) {
            return;
        } else {
            // Updated before the server replies, so a failed command is not resent until the state
            // flips again.
            mNoPwEvents = currentNoEvents;
        }

        Logger.i(TAG, "noEvents=" + mNoPwEvents);

        PwCommandBody commandBody = new PwCommandBody("cmd_start_stop_events");
        // "start" is 1 to resume events and 0 to stop them.
        commandBody.getAction().addProperty("start", mNoPwEvents ? 0 : 1);

        PwCommand<MobilePhonesResponse> call = pwConnection.preparePwCommand(commandBody, MobilePhonesResponse.class);
        call.enqueue(new PwCommand.Callback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.d(TAG, "ACTION_START_STOP_EVENTS call.enqueue onCompleted: " + response);

                // After events resume, hints are refreshed, since changes made while events were
                // stopped were not received.
                if (response.isSuccessful() && !mNoPwEvents) {
                    refreshHints();

                    // Both status checks run only when the config allows both caller-ID blocking
                    // and call forwarding.
                    if (PbxwareConfig.getInstance(App.app).canBlockCallerId()
                            && PbxwareConfig.getInstance(App.app).callForwardCall()) {
                        checkCallerIdBlockedStatus();
                        checkCallForwardingStatus();
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                Logger.d(TAG, "ACTION_START_STOP_EVENTS call.enqueue onError " + e);
            }
        });
    }
}
