package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.api.Api;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.sip.models.CallLog;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import retrofit2.Response;

@SuppressWarnings("unchecked")
public class PwService extends Service implements
        PwConnection.PwEventListener,
        PwConnection.PwConnectionListener,
        PjsuaListener {

    public static final String TAG = PwService.class.getSimpleName();
    private static String AUTOANSWER_HEADER = "answer-after=0";
    private static String X_GLOCOM_ID_HEADER = "x-glocom-id";

    private Timer callStatsTimer;
    Handler handler;
    private MediaManager mediaManager;
    private Pjsua pjsua;
    SharedPreferences prefs;
    private PwConnection pwConnection;
    private SysInfo sysInfo;
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private int recId = -1;
    private int activeCallId = -1;

    public interface ResolveDnsListener {
        void onDone(String serverAddress, int serverPort);
        void onDnsResolutionFailed();
    }

    private void processExtensionsResponse(ExtensionsResponse extensionsResponse) {
        boolean shouldSave = true;
        List<Extension> extensionList;
        int checksumResult = extensionsResponse.getChecksumResult();
        Extension meExt = null;

        if (checksumResult == 1) {
            // checksum verification succeeded, take extensions from db
            Logger.i(TAG, "processExtensionsResponse: Checksum result success. Skipping parsing.");
            shouldSave = false;
            extensionList = ExtensionsDao.loadExtensions(App.db.getReadableDatabase(), ExtensionsDao.getAllQuery(), null);
        } else {
            String checksum = extensionsResponse.getChecksum();
            if (checksum != null && !checksum.equals("") && App.app.profile != null) {
                App.app.profile.setExtensionsPWChecksum(checksum).save();
            }
            // take response extensions for our extension list
            extensionList = extensionsResponse.getExtensions();
        }
        if (extensionList == null) {
            // something went wrong
            Logger.d(TAG, "processExtensionsResponse: Extensions list is null");
            EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
            return;
        }
        Logger.d(TAG, "processExtensionsResponse, extensions count: " + extensionList.size());
        // keep track of departments
        Set<String> deps = new HashSet<>();
        deps.add("All");
        for (Iterator<Extension> iterator = extensionList.iterator(); iterator.hasNext(); ) {
            Extension e = iterator.next();
            App.app.avatarHashes.setHash(e.getExtension(), e.getAvatarFileName());
            if (e.getDepartments().isEmpty()) {
                e.getDepartments().add("Uncategorized");
            }
            for (String s : e.getDepartments()) {
                if (!deps.contains(s)) deps.add(s);
            }
            if (e.getExtension().equals(App.app.profile.getExtension())) {
                String avatar = e.getAvatarFileName();
                String defaultNumber = e.getDefaultPhoneNumber();
                String myName = e.getName();
                App.app.profile.setName(myName).setDepartments(e.getDepartmentsAsString()).save();
                if (!TextUtils.isEmpty(avatar))
                    App.app.profile.setAvatarFileName(avatar).save();
                Logger.d(TAG, "my name: " + myName);
                Logger.d(TAG, "my avatar: " + avatar);
                Logger.d(TAG, "my defaultPhoneNumber: " + defaultNumber);
                meExt = e;
                continue;
            }
            if (e.getShowInApp() == 0) {
                iterator.remove();
            }
        }
        prefs.edit().putStringSet("deparments", deps).apply();
        // own extension was kept in the list while processing
        if (meExt != null) {
            extensionList.remove(meExt);
        }
        // init extensions list
        App.app.extensions.clear();
        for (Extension e : extensionList) {
            App.app.extensions.put(e.getExtension(), e);
        }
        if (shouldSave) {
            ExtensionsDao.saveAll(App.db.getWritableDatabase(), extensionList);
        }
        EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

    public void uploadPublicKey() {
        Logger.d(TAG, "uploadPublicKey");
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                if (TextUtils.isEmpty(newToken)) {
                    Logger.w(TAG, "Not uploading public key, token invalid");
                    return;
                }
                sendToken("", newToken, App.app.profile.getPublicKey());
            }
        });
    }

    private void sendToken(String old, String newToken, String key) {
        PwCommandBody body;
        if (TextUtils.isEmpty(old)) {
            String appId = "com.zenvavan.glocomgov5play";
            Logger.d(TAG, "appId=" + appId);

            body = new PwCommandBody("cmd_register_token");
            body.getAction().addProperty("token", newToken);
            body.getAction().addProperty("app_id", appId);
            body.getAction().addProperty("public_key", key);
        } else {
            body = new PwCommandBody("cmd_update_token");
            body.getAction().addProperty("old_token", old);
            body.getAction().addProperty("new_token", newToken);
        }
        body.getAction().addProperty("os", "android");
        pwConnection.preparePwCommand(body, com.zenvavan.glocomgo.pw.model.PwResponse.class)
                .enqueue(new PwCommand.Callback<com.zenvavan.glocomgo.pw.model.PwResponse>() {
                    @Override
                    public void onCompleted(com.zenvavan.glocomgo.pw.model.PwResponse response) {
                        Logger.i(TAG, "ACTION_TOKEN call.enqueue onCompleted: " + response);
                        response.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.e(TAG, "ACTION_TOKEN call.enqueue onError " + throwable);
                    }
                });
    }

    private boolean doResolveDns(String emailAddress, final ResolveDnsListener listener) {
        Logger.d(TAG, "doResolveDns emailAddress=" + emailAddress);
        Lookup l;
        String domain = "_pwproxy._tcp." + emailAddress.split("@")[1];
        Logger.i(TAG, "looking up dns: query=" + domain);
        try {
            l = new Lookup(domain, Type.SRV);
        } catch (TextParseException e) {
            e.printStackTrace();
            handler.post(new Runnable() {
                public void run() {
                    listener.onDnsResolutionFailed();
                }
            });
            return false;
        }
        Record records[] = l.run();
        if (records == null) {
            Logger.w(TAG, "No SRV records found for specified domain");
            handler.post(new Runnable() {
                public void run() {
                    listener.onDnsResolutionFailed();
                }
            });
            return false;
        }
        SRVRecord srvRecord = (SRVRecord) records[0];
        final String serverAddress = srvRecord.getTarget().toString().replaceFirst("\\.$", "");
        final int serverPort = srvRecord.getPort();
        Logger.i(TAG, "DNS resolved, serverAddress=" + serverAddress + " serverPort=" + serverPort);
        Logger.i(TAG, "serverAddress=" + App.app.profile.getServerAddress());

        handler.post(new Runnable() {
            public void run() {
                listener.onDone(serverAddress, serverPort);
            }
        });
        return true;
    }

    private void decodeAndSaveVoicemail(String encodedVM, String vmFileName, boolean newVM) {
        Logger.d(TAG, "decodeAndSaveVoicemail fileName=" + vmFileName + " newVm=" + newVM);
        byte[] decodedVm = Base64.decode(encodedVM, Base64.DEFAULT);
        String dirName = newVM ? "new" : "old";
        try {
            File dir = new File(getFilesDir() + "/voicemail/" + dirName + "/");
            dir.mkdirs();
            File file = new File(dir, vmFileName);
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                Logger.w(TAG, "decodeAndSaveVoicemail: file name outside voicemail directory: " + vmFileName);
                return;
            }
            FileOutputStream osf = new FileOutputStream(file, false);
            osf.write(decodedVm);
            osf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void fetchBrandingInfo() {
        Map<String, String> headers = new HashMap<>();
        String ts = App.app.prefs.getString("SOFTBRAND_TS", "0");
        Logger.d(TAG, "fetchBrandingInfo ts=" + ts);
        headers.put("User-Agent", "communicatorgo_5.3.6-stable+build.193_android_3x");
        headers.put("If-None-Match", "0");
        String tenantCode = App.app.profile.getTenantCode();
        if (!TextUtils.isEmpty(tenantCode)) {
            Api.getInstance().fetchBrandingInfo(sysInfo.getLicense(), tenantCode, headers).enqueue(new retrofit2.Callback<BrandingInfoResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BrandingInfoResponse> call, Response<BrandingInfoResponse> response) {
                    Logger.d(TAG, "fetchBrandingInfoWithTenantCode onResponse");
                    if (response.isSuccessful()) {
                        BrandingInfoResponse infoResponse = response.body();
                        String etag = response.headers().get("Etag");
                        String exp = response.headers().get("Expires");
                        if (response.code() == 200) {
                            App.app.prefs.edit().putString("SOFTBRAND_TS", etag).apply();
                            if (infoResponse.getSoftBrand() != null) {
                                App.app.prefs.edit()
                                        .putString("SOFTBRAND_COMPANY", infoResponse.getSoftBrand().getCompanyName())
                                        .putString("SOFTBRAND_COMPANY_URL", infoResponse.getSoftBrand().getCompanyPage())
                                        .putString("SOFTBRAND_LOGO", infoResponse.getSoftBrand().getLogo())
                                        .putString("SOFTBRAND_HELP", infoResponse.getSoftBrand().getHelpPage())
                                        .putString("SOFTBRAND_PRODUCT", infoResponse.getSoftBrand().getProductPage())
                                        .putString("SOFTBRAND_CHANGELOG", infoResponse.getSoftBrand().getChangeLogLink())
                                        .apply();
                            }
                        }
                        Logger.d(TAG, "infoResponse=" + infoResponse);
                        Logger.d(TAG, "etag=" + etag + " exp=" + exp);
                    } else {
                        Logger.w(TAG, "fetchBrandingInfoWithTenantCode error " + response.message());
                    }
                    if (response != null) {
                        try {
                            response.raw().body().close();
                        } catch (Throwable t) {
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BrandingInfoResponse> call, Throwable t) {
                    Logger.w(TAG, "fetchBrandingInfoWithTenantCode onFailure");
                }
            });
        } else {
            Api.getInstance().fetchBrandingInfo(sysInfo.getLicense(), headers).enqueue(new retrofit2.Callback<BrandingInfoResponse>() {
                @Override
                public void onResponse(retrofit2.Call<BrandingInfoResponse> call, Response<BrandingInfoResponse> response) {
                    Logger.d(TAG, "fetchBrandingInfo onResponse");
                    if (response.isSuccessful()) {
                        BrandingInfoResponse infoResponse = response.body();
                        String etag = response.headers().get("Etag");
                        String exp = response.headers().get("Expires");
                        if (response.code() == 200) {
                            App.app.prefs.edit().putString("SOFTBRAND_TS", etag).apply();
                            if (infoResponse.getSoftBrand() != null) {
                                App.app.prefs.edit()
                                        .putString("SOFTBRAND_COMPANY", infoResponse.getSoftBrand().getCompanyName())
                                        .putString("SOFTBRAND_COMPANY_URL", infoResponse.getSoftBrand().getCompanyPage())
                                        .putString("SOFTBRAND_LOGO", infoResponse.getSoftBrand().getLogo())
                                        .putString("SOFTBRAND_HELP", infoResponse.getSoftBrand().getHelpPage())
                                        .putString("SOFTBRAND_PRODUCT", infoResponse.getSoftBrand().getProductPage())
                                        .putString("SOFTBRAND_CHANGELOG", infoResponse.getSoftBrand().getChangeLogLink())
                                        .apply();
                            }
                        }
                        Logger.d(TAG, "infoResponse=" + infoResponse);
                        Logger.d(TAG, "etag=" + etag + " exp=" + exp);
                    } else {
                        Logger.w(TAG, "fetchBrandingInfo error " + response.message());
                    }
                    if (response != null) {
                        try {
                            response.raw().body().close();
                        } catch (Throwable t) {
                        }
                    }
                }

                @Override
                public void onFailure(retrofit2.Call<BrandingInfoResponse> call, Throwable t) {
                    Logger.w(TAG, "fetchBrandingInfo onFailure");
                }
            });
        }
    }

    private boolean alreadyRecording;
    
    @Override
    public void onIncomingCall(final int accountId, final int callId, final CallInfo callInfo, final String rxDataInfo) {

        Logger.d(TAG, "onIncomingCall accountId=" + accountId + " callId=" + callId + " callInfo=" + callInfo + " rxDataInfo=" + rxDataInfo);

        if (App.app.prefs.getBoolean("IGNORE_INCOMING_CALLS", false)) {
            return;
        }
        String ext = Utils.getExtension(callInfo.getRemoteInfo());
        String uid = getHeader(rxDataInfo, PwService.X_GLOCOM_ID_HEADER);

        if (!TextUtils.isEmpty(uid)) {
            App.app.callsManager.getCallIds().put(ext, uid);
            if (callInfo != null) {
                App.app.callsManager.getSipCallIdsToUid().put(callInfo.getCallId(), uid);
            }
        }

        App.app.callsManager.getIncomingCallIds().put(callInfo.getCallId(), callInfo.getRemoteInfo());

        int[] calls = pjsua.enumCalls();
        Logger.d(TAG, "existing calls count: " + calls.length);
        String header = getHeader(rxDataInfo, AUTOANSWER_HEADER);

        boolean goingFromPushToCall = calls.length == 1;
        if (header.contains(AUTOANSWER_HEADER) && goingFromPushToCall) {
            Logger.d(TAG, "Answering call automatically...");
            App.app.acquireWakeLocks();
            try {
                // Answer the call immediately
                pjsua.answerCall(callId, 200);
                // Enable audio related settings here
                MediaManager.getInstance(this).setAudioInCall();
                // Auto-answer option should open the call screen
                Intent intent = OngoingCallActivity.showOngoingCall(this, callId);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (PjSipException e) {
                e.printStackTrace();
            }
        } else {
            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
            if (getCallsCount() == 1 && !hasGsmCallActive()) {
                MediaManager.getInstance(this).startRing("");
            } else {
                MediaManager.getInstance(this).playInCallTone(1);
            }
            startActivity(IncomingCallActivity.showIncomingCall(this, callId));
        }
    }

    private String getHeader(String rxDataInfo, String headerName) {
        String hvalue = "";
        String[] headers = rxDataInfo.split("\n");
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].contains(headerName)) {
                String[] split = headers[i].split(":");
                return split[1].trim();
            }
        }
        return hvalue;
    }

    @Override
    public void onCallState(int callId, final CallInfo callInfo) {

        Logger.w(TAG, "onCallState callId=" + callId + " callInfo=" + callInfo);
        String ext = Utils.getExtension(callInfo.getRemoteInfo());
        if (!TextUtils.isEmpty(ext)) {
            Logger.d(TAG, "callId: " + callInfo.getCallId() + " ext: " + ext);
            App.app.callsManager.getOutgoingCallIds().put(callInfo.getCallId(), ext);
        }

        Logger.d(TAG, "informing " + callStateListeners.size() + " listeners..");
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallStateListener l : callStateListeners) {
                    l.onCallStateChanged(callInfo);
                }
            }
        });

        if (callInfo.getInvState() == 1 || callInfo.getInvState() == 4) {
            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
        } else if (callInfo.getInvState() == 5) {
            startCallStatsCollecting(callInfo);
            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
            EventBus.getDefault().post(new Events.CallsUpdated());
        } else if (callInfo.getInvState() == 6) {
            App.app.callsManager.getIncomingCallIds().remove(callInfo.getCallId());
            Logger.d(TAG, "call with " + callInfo.getRemoteInfo() + " disconnected, clearing call notification");
            activeCallId = -1;
            if (recId > -1) {
                try {
                    pjsua.recorderDestroy(recId);
                } catch (PjSipException e) {
                    e.printStackTrace();
                }
                recId = -1;
            }
            alreadyRecording = false;

            try {
                if (getActiveCallsCount() == 0) {
                    MediaManager.getInstance(this).unsetAudioInCall();
                    if (callStatsTimer != null) {
                        callStatsTimer.cancel();
                        callStatsTimer = null;
                    }
                }
            } catch (PjSipException e) {
                e.printStackTrace();
            }

            CommonNotificationsManager.getInstance(this).cancelCallNotif(callInfo.getRemoteInfo());
            MediaManager.getInstance(this).setSpeakerphoneOn(false);
            if (callInfo.isRemoteOffer()) {
                if (callInfo.getLastStatusText().equals("Normal call clearing")) {
                    long duration = callInfo.getConnectDuration();
                    int type = (duration == 0) ? 2 : 0;
                    CallLog.getInstance(App.app).logCallEvent(callInfo, type);
                } else if (!callInfo.getLastStatusText().equals("Decline")) {
                    boolean cancel = false;
                    if (callId == callIdCompletedElsewhere) {
                        Logger.w(TAG, "Call completed elsewhere");
                        callIdCompletedElsewhere = -1;
                        cancel = true;
                    }
                    if (!cancel) {
                        CallLog.getInstance(App.app).logCallEvent(callInfo, 2);
                        CommonNotificationsManager.getInstance(this).showNotificationForMissedCall(callInfo);
                    }
                }
            } else {
                CallLog.getInstance(App.app).logCallEvent(callInfo, 1);
            }

            EventBus.getDefault().post(new Events.CallsUpdated());
            EventBus.getDefault().post(new PwService.SipCallsUpdated());

            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getCallsCount();
                }
            }, 1000);
        }
        // release locks once no calls remain
        mainThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int callsCount = pjsua.callGetCount();
                Logger.d(TAG, "calls count: " + callsCount);
                if (callsCount == 0) {
                    Logger.d(TAG, "No more calls, releasing locks...");
                    App.app.releaseLocks();
                }
            }
        }, 1000);

        boolean hasRingingCall = false;
        try {
            List<CallInfo> calls = getCalls();
            for (CallInfo c : calls) {
                boolean inRingingMap = App.app.callsManager.getIncomingCallIds().get(c.getCallId()) != null;
                if (!callInfo.isIncoming() && (!callInfo.isEarly() || !inRingingMap)) {
                    continue;
                }
                hasRingingCall = true;
            }
            if (!hasRingingCall) {
                mediaManager.stopRingAndUnfocus();
            }
        } catch (PjSipException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onCallTsxState(int callId, CallInfo callInfo) {
        Logger.d(TAG, "onCallTsxState callId=" + callId + " callInfo=" + callInfo);

    }

    private boolean watchCallStats = false;

    public interface CallStateListener {
        void onCallStateChanged(CallInfo info);
    }

    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    public void setWatchCallStats(boolean b) {
        watchCallStats = b;
    }

    private int callIdCompletedElsewhere = -1;

    @Override
    public void onCallCompletedElsewhere(int callId) {
        Logger.d(TAG, "onCallCompletedElsewhere callId=" + callId);
        callIdCompletedElsewhere = callId;
    }

    public static class SipCallsUpdated {

    }
}
