package com.zenvavan.glocomgo.pw;

import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.sip.events.NetworkConnectivityEvent;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.AccountInfo;
import org.pjsip.CodecInfo;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.utils.PjSipException;

public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {
    public static final String TAG = PwService.class.getSimpleName();

    SharedPreferences prefs;

    private Pjsua pjsua;

    private List<CodecPriorityActivity.CodecDesc> allowedCodecs = null;
    private List<CodecPriorityActivity.CodecDesc> disabledCodecs = null;

    private ConnectivityChangeReceiver connectivityChangeReceiver;
    private ConnectivityManager connectivityManager;
    private TelephonyManager telephonyManager;

    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts at -1, the same value getConnectivityType returns with no active network. The first
     * connected broadcast that finds an existing account therefore counts as a type change.
     */
    private int networkType = -1;
    /**
     * -1 means no ringer mode has been saved. Only disableRinger stores a value, and the idle
     * handler restores only when one is stored.
     */
    private int ringerMode = -1;

    public static class SipCallsUpdated {
    }

    private Map<String, SimpleCallStats> callStats = new HashMap<>();


    public static class BitrateChangedEvent {
        private int bitrate;

        public BitrateChangedEvent(int bitrate) {
            this.bitrate = bitrate;
        }

        public int getBitrate() {
            return bitrate;
        }

        public void setBitrate(int bitrate) {
            this.bitrate = bitrate;
        }
    }


    /**
     * Both levels default to 1.0 when unset. Each is adjusted in its own try block, so a mic
     * failure does not skip the speaker.
     */
    private void adjustSoundLevels() {
        float mLevel = App.app.prefs.getFloat("MIC_LEVEL", 1.0f);
        float sLevel = App.app.prefs.getFloat("SPEAKER_LEVEL", 1.0f);

        try {
            adjustMicLevel(mLevel);
        } catch (PjSipException e) {
            Logger.w(TAG, "Unable to adjust mic level " + e.getMessage());
            e.printStackTrace();
        }
        try {
            adjustSpeakerLevel(sLevel);
        } catch (PjSipException e) {
            Logger.w(TAG, "Unable to adjust speaker level " + e.getMessage());
            e.printStackTrace();
        }
    }

    private void holdExistingCalls() throws PjSipException {
        Logger.d(TAG, "holdExistingCalls");
        int[] callIds = pjsua.enumCalls();
        for (int i = 0; i < callIds.length; i++) {
            pjsua.callSetHold(callIds[i], null);
        }
    }

    /**
     * A 200 status marks SIP connected. For any other status, a missing network or expires of 0 is
     * reported as network disconnected. On mobile data without sipOverMobile, the reason shown is
     * that SIP is disabled on mobile, with code 0.
     */
    public void updateProfileSipRegistrationState(int statusCode, String statusText, int expires) {
        Logger.d(TAG, "updateProfileSipRegistrationState statusCode=" + statusCode + " statusText=" + statusText + " expires=" + expires);

        String message = pjsua.getStatusText(statusCode);
        Logger.d(TAG, "message=" + message);
        if (statusCode != 200) {
            if (App.app.isConnected() && expires != 0) {
                if (App.app.isMobileConnected() && !App.app.prefs.getBoolean("sipOverMobile", false)) {
                    App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
                } else
                    App.app.connectionStatus.setSipStatus(false, statusCode, message);
            } else {
                App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.network_disconnected));
            }
        } else
            App.app.connectionStatus.setSipConnected();
    }

    private void registerConnectivityChangeReceiver() {
        Logger.d(TAG, "registerConnectivityChangeReceiver");
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void unregisterConnectivityChangeReceiver() {
        Logger.d(TAG, "unregisterConnectivityChangeReceiver");
        unregisterReceiver(connectivityChangeReceiver);
    }

    /**
     * On mobile data without sipOverMobile, account 0 is deleted and nothing else runs. Otherwise
     * an account is added if none exists. If one does exist, pjsua is told the IP address changed.
     */
    private void handleNetworkChange() {
        Logger.d(TAG, "handleNetworkChange");
        boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
        if (!sipOverMobile && App.app.isMobileConnected()) {
            try {
                pjsua.accountDelete(0);
                App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
            } catch (PjSipException e) {
                e.printStackTrace();
            }
            return;
        }
        if (pjsua.accountGetCount() == 0) {
            try {
                addAccount("handleNetworkChange");
            } catch (PjSipException e) {
                Logger.w(TAG, "Couldn't add account " + e);
                e.printStackTrace();
            }
        } else {
            try {
                pjsua.handleIpChange(new IpChangeParam());
            } catch (PjSipException e) {
                Logger.w(TAG, "Couldn't handle IP change " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * -1 stands for no active network. The receiver treats it as disconnected.
     */
    private int getConnectivityType() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        }
        return -1;
    }

    public SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Logger.d(TAG, "getCallSrtpInfo callId=" + callId);
        return pjsua.getCallSrtpInfo(callId);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.TransferActiveCall call) {
        Logger.d(TAG, "onEvent Events.TransferActiveCall");
        int callId = call.getCallId();

        int[] callIds = pjsua.enumCalls();

        // Nothing is transferred for id -1 or when pjsua reports no calls.
        if (callId == -1 || callIds == null || callIds.length <= 0) {
            return;
        }

        try {
            pjsua.transferCall(callId, "sip:" + call.getContact() + "@" + App.app.profile.getServerAddress());
            // After the transfer request, the local leg is hung up right away.
            hangupCall(callId);
        } catch (PjSipException e) {
            Logger.w(TAG, "Couldn't transfer call: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 while pjsua is null, so it can be called before pjsua exists.
     */
    public int getCallsCount() {
        Logger.d(TAG, "getCallsCount");
        return this.pjsua != null ? this.pjsua.callGetCount() : 0;
    }

    /**
     * Every enumerated call except callId is put on hold. An id matching no call holds them all.
     */
    public void holdCallsExcept(int callId) throws PjSipException {
        Logger.d(TAG, "holdCallsExcept callId=" + callId);
        int[] callIds = pjsua.enumCalls();
        for (int i = 0; i < callIds.length; i++) {
            if (callIds[i] != callId) {
                pjsua.callSetHold(callIds[i], null);
            }
        }
    }

    /**
     * The chosen call is reinvited and all others are held, so at most one call is left unheld by
     * this loop.
     */
    public void focusCall(int callId) throws PjSipException {
        Logger.d(TAG, "focusCall callId=" + callId);
        int[] callIds = pjsua.enumCalls();
        for (int i = 0; i < callIds.length; i++) {
            if (callIds[i] == callId) {
                pjsua.callReinvite(callIds[i]);
            } else {
                pjsua.callSetHold(callIds[i], null);
            }
        }
    }

    /**
     * The first enumerated call is treated as current. Returns null when there are no calls.
     */
    public CallInfo getCurrentCall() throws PjSipException {
        int callIds[] = pjsua.enumCalls();
        if (callIds.length > 0)
            return pjsua.callGetInfo(callIds[0]);
        return null;
    }

    public void reinviteCurrentCall() throws PjSipException {
        Logger.d(TAG, "reinviteCurrentCall");
        int callIds[] = pjsua.enumCalls();
        if (callIds.length > 0)
            reinviteCall(callIds[0]);
    }

    /**
     * Account 0 is deleted first when any account exists, so addAccount runs on an empty account
     * list in both branches.
     */
    public void reAddAccount() throws PjSipException {
        Logger.d(TAG, "reAddAccount");
        if (pjsua.accountGetCount() == 0) {
            addAccount("reAddAccount");
        } else {
            pjsua.accountDelete(0);
            addAccount("reAddAccount");
        }
    }

    public String getErrorDesc(int errorCode) {
        return pjsua.getErrorDesc(errorCode);
    }

    /**
     * With force, call notifications are cancelled before pjsua is destroyed, even while calls
     * exist. Without force, the restart is refused whenever any call exists. In both cases the
     * account is added again only if SIP is allowed on the current network.
     */
    public void restartPjsua(boolean force) throws PjSipException {
        Logger.d(TAG, "restartPjsua force=" + force);
        if (force) {
            CommonNotificationsManager.getInstance(this).cancelCalls();
            pjsua.destroy2(0);
            startPjsua();
            boolean sipOverMobile = prefs.getBoolean("sipOverMobile", false);
            if (sipOverMobile || !App.app.isMobileConnected())
                addAccount("restartPjsua");
            else
                Logger.w(TAG, "Sip over mobile disabled");
            return;
        }

        if (pjsua.callGetCount() == 0) {
            pjsua.destroy2(0);
            startPjsua();
            boolean sipOverMobile = prefs.getBoolean("sipOverMobile", false);
            if (sipOverMobile || !App.app.isMobileConnected())
                addAccount("restartPjsua");
            else
                Logger.w(TAG, "Sip over mobile disabled");
        } else {
            Logger.w(TAG, "Not restarting pjsua, there are active calls");
        }
    }

    public int getActiveCallsCount() throws PjSipException {
        int activeCalls = 0;
        List<CallInfo> calls = getCalls();
        for (CallInfo call : calls) {
            if (call.getInvState() != 0 && call.getInvState() == 5) // CONFIRMED
            {
                activeCalls++;
            }
        }
        return activeCalls;
    }

    public void transferCall(int srcId, int dstId) throws PjSipException {
        pjsua.transferReplaceCall(srcId, dstId);
    }

    public CodecInfo[] getCodecInfos() throws PjSipException {
        return pjsua.getCodecsInfo();
    }

    /**
     * Does nothing when pjsua is null or no account exists. A delete failure is only printed.
     */
    public void deleteAccount() {
        if (pjsua == null)
            return;

        if (pjsua.accountGetCount() > 0)
            try {
                pjsua.accountDelete(0);
            } catch (PjSipException e) {
                e.printStackTrace();
            }
    }

    /**
     * On mobile data without sipOverMobile, the status is set and any account 0 is deleted, so
     * registration stops on mobile. An account is added only when none exists. An existing account
     * is only read and logged.
     */
    public void retryRegisterIfNeeded(String from) throws PjSipException {
        boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);

        Logger.d(TAG, "retryRegisterIfNeeded from=" + from + " sipovermobile:" + sipOverMobile + " isMobile:" + App.app.isMobileConnected());

        if (!sipOverMobile && App.app.isMobileConnected()) {
            Logger.w(TAG, "Not adding account, SIP over mobile is disabled");

            App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
            if(pjsua.accountGetCount() > 0)
                pjsua.accountDelete(0);
            return;
        }

        if (pjsua.accountGetCount() == 0) {
            addAccount("retryRegisterIfNeeded");
        } else {
            AccountInfo accountInfo = pjsua.accountGetInfo(0);
            Logger.d(TAG, "accountInfo=" + accountInfo);
            if (accountInfo.isOnlineStatus()) {
                accountInfo.getStatusCode();
            }
        }
    }

    public boolean hasGsmCallActive() {
        return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * On idle, restores a saved ringer and reinvites the current call, but only when exactly one
     * call is confirmed. On off-hook, holds every SIP call whose id is not -2. On ringing with SIP
     * calls present, silences the ringer and plays an in-call tone one second later on the main
     * thread.
     */
    private class CustomPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_IDLE");
                    if (ringerMode > -1)
                        restoreRinger();

                    int activeCalls = 0;
                    try {
                        activeCalls = getActiveCallsCount();
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Couldn't get active calls count");
                        e.printStackTrace();
                    }

                    if (activeCalls == 1) {
                        try {
                            reinviteCurrentCall();
                        } catch (PjSipException e) {
                            Logger.w(TAG, "Couldn't reinvite current call");
                            e.printStackTrace();
                        }
                    }
                    EventBus.getDefault().post("CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_OFFHOOK");
                    EventBus.getDefault().post("CALL_STATE_OFFHOOK");
                    try {
                        holdCallsExcept(-2);
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Error putting calls on hold in CALL_STATE_OFFHOOK");
                        e.printStackTrace();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_RINGING");
                    if (getCallsCount() > 0) {
                        mainThreadHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                disableRinger();
                                MediaManager.getInstance(App.app).playInCallTone(1);
                            }
                        }, 1000L);
                    }
                    break;
            }
        }
    }

    private void disableRinger() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);


        // From Android M the ringer can only be set to silent with notification policy access.
        // Without it this returns before ringerMode is saved, so the idle handler finds -1 and
        // restores nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            Logger.w(TAG, "Couldn't disable ringer, ACCESS_NOTIFICATION_POLICY not granted");
            return;
        }

        Logger.d(TAG, "disableRinger");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The current mode is saved before silencing so that restoreRinger can put it back once
        // the GSM call ends.
        ringerMode = am.getRingerMode();
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }


    private void restoreRinger() {
        Logger.d(TAG, "restoreRinger");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(ringerMode);
    }

    /**
     * Plays a tone whenever calls exist. With a network present, posts a connected event unless
     * SIP is skipped on mobile data. With no network, posts a disconnected event only while calls
     * exist.
     */
    private class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "ConnectivityChangeReceiver onReceive");
            debugIntent(intent, TAG + " ConnectivityChangeReceiver");

            if (getCallsCount() > 0) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "ConnectivityChangeReceiver onReceive has calls play tone");
                        MediaManager.getInstance(App.app).playInCallTone(6);
                    }
                });
            }

            int currentConnectivityType = getConnectivityType();
            if (currentConnectivityType != -1) {
                boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
                boolean skipRegister = App.app.isMobileConnected() && !sipOverMobile;

                if (skipRegister) {
                    Logger.w(TAG, "SIP disabled on mobile data, no-op");
                    return;
                }

                if (pjsua.accountGetCount() == 0) {
                    try {
                        addAccount("ConnectivityChangeReceiver onReceive");
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Couldn't add account " + e);
                        e.printStackTrace();
                    }
                } else if (currentConnectivityType != networkType) {
                    networkType = currentConnectivityType;
                    handleNetworkChange();
                }
                EventBus.getDefault().post(new NetworkConnectivityEvent(true));
            } else {
                if (getCallsCount() > 0)
                    EventBus.getDefault().post(new NetworkConnectivityEvent(false));
            }
        }

        private void debugIntent(Intent intent, String tag) {
            Logger.v(tag, "action: " + intent.getAction());
            Logger.v(tag, "component: " + intent.getComponent());
            Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    Logger.v(tag, "key [" + key + "]: " +
                            extras.get(key));
                }
            } else {
                Logger.v(tag, "no extras");
            }
        }
    }

    public interface CallStateListener {
        void onCallStateChanged(CallInfo call);
    }

    /**
     * Hands bound clients this service instance directly.
     */
    public class PwServiceBinder extends Binder {
        public PwService getService() {
            return PwService.this;
        }
    }

    public CallStats getCallStats(int callId) throws PjSipException {
        return pjsua.getCallStats(callId);
    }

    /**
     * Returns the live map rather than a copy, so changes made by callers show up in the service.
     */
    public Map<String, SimpleCallStats> getCallStats() {
        return callStats;
    }

    /**
     * Replaces the map reference. Earlier holders of the old map no longer see updates.
     */
    public void setCallStats(Map<String, SimpleCallStats> callStats) {
        this.callStats = callStats;
    }


    /**
     * Built once. A later call returns early, so entries are never added twice. Priorities run
     * from 128 down to 125 in list order, which gives Opus the highest priority.
     */
    private void setAllowedCodecs() {
        if (allowedCodecs == null)
            allowedCodecs = new ArrayList<>();
        else
            return;

        allowedCodecs.add(new CodecPriorityActivity.CodecDesc("Opus", "opus/48000/2", 128));
        allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.722", "G722/16000/1", 127));
        allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.711 ulaw", "PCMU/8000/1", 126));
        allowedCodecs.add(new CodecPriorityActivity.CodecDesc("G.711 alaw", "PCMA/8000/1", 125));
    }


    /**
     * Built once, like the allowed list. Every entry carries priority 0.
     */
    private void setDisabledCodecs() {
        if (disabledCodecs == null)
            disabledCodecs = new ArrayList<>();
        else
            return;

        disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@16000", "speex/16000/1", 0));
        disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@8000", "speex/8000/1", 0));
        disabledCodecs.add(new CodecPriorityActivity.CodecDesc("speex@32000", "speex/32000/1", 0));
        disabledCodecs.add(new CodecPriorityActivity.CodecDesc("iLBCx@8000", "iLBC/8000/1", 0));
        disabledCodecs.add(new CodecPriorityActivity.CodecDesc("GSM@8000", "GSM/8000/1", 0));
    }

    /**
     * Callers get a new list they can reorder without touching the service's list. The CodecDesc
     * objects inside are shared.
     */
    public List<CodecPriorityActivity.CodecDesc> getAllowedCodecs() {
        if (allowedCodecs == null)
            setAllowedCodecs();
        List<CodecPriorityActivity.CodecDesc> allowedCodecsCopy = new ArrayList<>(allowedCodecs);
        return allowedCodecsCopy;
    }

    public List<CodecPriorityActivity.CodecDesc> getDisabledCodecs() {
        if (disabledCodecs == null)
            setDisabledCodecs();
        List<CodecPriorityActivity.CodecDesc> disabledCodecsCopy = new ArrayList<>(disabledCodecs);
        return disabledCodecsCopy;
    }

    public interface ResolveDnsListener {
        void onDone(String server, int port);

        void onDnsResolutionFailed();
    }
}
