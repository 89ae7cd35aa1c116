package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.api.Api;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.pw.events.AvatarChanged;
import com.zenvavan.glocomgo.pw.events.CallForwardingEvent;
import com.zenvavan.glocomgo.pw.events.CallStartedEvent;
import com.zenvavan.glocomgo.pw.events.CallStateEvent;
import com.zenvavan.glocomgo.pw.events.CallUpdatedEvent;
import com.zenvavan.glocomgo.pw.events.CallerIdBlockedEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceFinishedEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceParticipantEvent;
import com.zenvavan.glocomgo.pw.events.ConferenceStartedEvent;
import com.zenvavan.glocomgo.pw.events.DndEvent;
import com.zenvavan.glocomgo.pw.events.ExtensionHintEvent;
import com.zenvavan.glocomgo.pw.events.VmWaitingEvent;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.HintsResponse;
import com.zenvavan.glocomgo.pw.model.MeetmeList;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.PjsuaListener;
import org.pjsip.utils.PjSipException;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Background service that holds the PwConnection, turns its named events into typed objects and
 * applies the replies to the initial requests to the app profile, the call and conference managers
 * and the extensions table. Parsing work runs on a two-thread executor, so voicemail, extension
 * and hint processing can overlap.
 */
public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener,
        PjsuaListener {

    public final static String TAG = PwService.class.getSimpleName();
    private int startId;
    private boolean mServiceIsStarted;
    private PwConnection pwConnection;
    EventBus mEventBus = EventBus.getDefault();
    SharedPreferences prefs;

    private SysInfo sysInfo;
    private SysFeaturesResponse sysFeatures;
    private PbxwareConfig pbxwareConfig;
    private HintsResponse hintsResponse;
    /**
     * Two threads, so at most two parsing jobs run at once. Jobs queued from handleInitResponses,
     * fetchExtensions and fetchExtensionHints share this pool.
     */
    private Executor executor = Executors.newFixedThreadPool(2);

    /**
     * Maps each server event name to the class its payload is parsed into. Several names share one
     * class: connected and finished both become CallStateEvent, and the four conference
     * participant events become ConferenceParticipantEvent.
     */
    private void registerEventsHandlers() {
        pwConnection.registerEventListener("event_call_started", CallStartedEvent.class);
        pwConnection.registerEventListener("event_call_connected", CallStateEvent.class);
        pwConnection.registerEventListener("event_call_finished", CallStateEvent.class);
        pwConnection.registerEventListener("event_call_updated", CallUpdatedEvent.class);
        pwConnection.registerEventListener("event_conf_started", ConferenceStartedEvent.class);
        pwConnection.registerEventListener("event_conf_finished", ConferenceFinishedEvent.class);
        pwConnection.registerEventListener("event_conf_join", ConferenceParticipantEvent.class);
        pwConnection.registerEventListener("event_conf_talking", ConferenceParticipantEvent.class);
        pwConnection.registerEventListener("event_conf_mute", ConferenceParticipantEvent.class);
        pwConnection.registerEventListener("event_conf_leave", ConferenceParticipantEvent.class);
        pwConnection.registerEventListener("event_async_req_status", AsyncRequestStatus.class);
        pwConnection.registerEventListener("extension_hint", ExtensionHintEvent.class);
        pwConnection.registerEventListener("event_voicemail_message_waiting", VmWaitingEvent.class);
        pwConnection.registerEventListener("event_block_callerid", CallerIdBlockedEvent.class);
        pwConnection.registerEventListener("event_call_forwarding", CallForwardingEvent.class);
        pwConnection.registerEventListener("event_dnd", DndEvent.class);
        pwConnection.registerEventListener("event_avatar_changed", AvatarChanged.class);
    }

    /**
     * Applies the batch of replies to the initial requests, dispatching on each object's "action".
     * Objects without "action", or with an unknown one, are skipped. Voicemail and extensions are
     * parsed on the executor; every other action runs on the calling thread in list order.
     * InitDone is posted once the loop ends, so it can arrive before the queued voicemail and
     * extensions jobs finish.
     */
    private void handleInitResponses(List<JsonObject> hist) {
        final Gson gson = new Gson();

        for (final JsonObject object : hist) {
            if (object.has("action")) {
                switch (object.get("action").getAsString()) {
                    case "cmd_vm_list":
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                VoicemailResponse response = gson.fromJson(object, VoicemailResponse.class);
                                handleVoicemailResponse(response);
                            }
                        });
                        break;
                    case "extensions":
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                ExtensionsResponse extensionsResponse = gson.fromJson(object, ExtensionsResponse.class);
                                processExtensionsResponse(extensionsResponse);
                                // Hints are reapplied only if a cmd_hints reply has already been
                                // parsed when this job runs. That depends on both its order in the
                                // list and executor timing.
                                if (hintsResponse != null) {
                                    App.app.updateHints(hintsResponse.getHintsMap());
                                }
                            }
                        });
                        break;
                    case "cmd_pbxware_config": {
                        pbxwareConfig = gson.fromJson(object, PbxwareConfig.class);
                        pbxwareConfig.parseConfigOptions();

                        String sipProxy = pbxwareConfig.getOptionValue("glocom_sip_proxy");
                        // 5060 is the standard SIP port. It stays in use when the config has no
                        // SipConfig and "sip_port" is missing or not a number. The TCP and TLS
                        // ports stay -1 unless a SipConfig supplies them.
                        int port = 5060;
                        int tcpPort = -1;
                        int tlsPort = -1;

                        boolean retryAccount = false;
                        PbxwareConfig.SipConfig sipConfig = pbxwareConfig.getSipConfig();

                        if (sipConfig == null) {
                            String portStr = pbxwareConfig.getOptionValue("sip_port");
                            if (portStr != "") {
                                try {
                                    port = Integer.parseInt(portStr);
                                } catch (NumberFormatException e) {
                                    Logger.w(TAG, "handleInitResponses: failed to parse SIP port:" + portStr);
                                }
                            }
                        } else {
                            // A SipConfig overrides the "glocom_sip_proxy" option and leaves the
                            // UDP port at its default.
                            sipProxy = sipConfig.getServer();
                            tcpPort = sipConfig.getTcpPort();
                            tlsPort = sipConfig.getTlsPort();
                        }

                        // The comparison uses the TLS flag stored before this update. With TLS on,
                        // the stored SIP port is expected to be one above the config port, e.g.
                        // 5060 gives 5061.
                        int expectedSipPort = App.app.profile.isTlsEnabled() ? port + 1 : port;

                        if (App.app.profile.getSipPort() != expectedSipPort
                                || App.app.profile.getTcpPort() != tcpPort
                                || App.app.profile.getTlsPort() != tlsPort) {
                            Logger.d(TAG,
                                    "CUSTOM SIP PORT, retry register: " + App.app.profile.getSipPort() + " == " + port +
                                            "     " +
                                            App.app.profile.getTcpPort() + " == " + tcpPort +
                                            "     " +
                                            App.app.profile.getTlsPort() + " == " + tlsPort);
                            retryAccount = true;
                        }

                        String voicemailNumber = pbxwareConfig.getOptionValue("cmd_voicemail");
                        String voicemailTransferNumber = pbxwareConfig.getOptionValue("cmd_vm_transfer");
                        String callMonitorNumber = pbxwareConfig.getOptionValue("cmd_monitoring");
                        String callerIdListNumber = pbxwareConfig.getOptionValue("cmd_cidlist");

                        // Fallback codes for options the server left empty. The forwarding codes
                        // below have no fallback, so an empty option stores a bare "*".
                        if (voicemailNumber.isEmpty()) voicemailNumber = "123";
                        if (voicemailTransferNumber.isEmpty()) voicemailTransferNumber = "125";
                        if (callMonitorNumber.isEmpty()) callMonitorNumber = "199";
                        if (callerIdListNumber.isEmpty()) callerIdListNumber = "65";

                        // Saved before reAddAccount runs, so a re-added account picks up the new
                        // proxy and ports.
                        App.app.profile.setVoicemailNumber("*" + voicemailNumber)
                                .setVoicemailTransferNumber("*" + voicemailTransferNumber)
                                .setCallerIdListNumber("*" + callerIdListNumber)
                                .setCallMonitorNumber("*" + callMonitorNumber)
                                .setCallForwardingOnNumber("*" + pbxwareConfig.getOptionValue("cmd_cf"))
                                .setCallForwardingOffNumber("*" + pbxwareConfig.getOptionValue("cmd_cf_off"))
                                .setJabberId(pbxwareConfig.getOptionValue("jabberid"))
                                .setInternational(pbxwareConfig.getOptionValue("international"))
                                .setTlsEnabled(pbxwareConfig.getOptionValue("glocom_sip_tls").equals("1"))
                                .setSipProxy(sipProxy)
                                .setSipPort(port)
                                .setPbxCountryPrefix(pbxwareConfig.getCountryPrefix())
                                .setTcpPort(tcpPort)
                                .setTlsPort(tlsPort)
                                .save();

                        if (retryAccount) {
                            try {
                                // Re-registers only when SIP over mobile data is allowed or the
                                // device is not on mobile data. Otherwise the new ports are saved
                                // but the account is left as is.
                                if (App.app.prefs.getBoolean("sipOverMobile", false) || !App.app.isMobileConnected()) {
                                    reAddAccount();
                                } else {
                                    Logger.w(TAG, "Sip over mobile disabled");
                                }
                            } catch (PjSipException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                    case "sys_info":
                        // sendUsageReport reads sysInfo, so this assignment has to come before
                        // that call.
                        sysInfo = gson.fromJson(object, SysInfo.class);
                        App.app.profile.setPwProxyApiVersion(String.valueOf(sysInfo.getApiVersion()))
                                .setLicense(sysInfo.getLicense())
                                .save();
                        sendUsageReport();
                        checkForUpdates(true);
                        fetchBrandingInfo();
                        break;
                    case "cmd_sys_features":
                        sysFeatures = gson.fromJson(object, SysFeaturesResponse.class);
                        break;
                    case "cmd_hints":
                        hintsResponse = gson.fromJson(object, HintsResponse.class);
                        App.app.updateHints(hintsResponse.getHintsMap());
                        break;
                    case "cmd_get_dashboard_data":
                        Logger.d(TAG, "ACTION_DASHBOARD: " + object.toString());
                        App.app.dashboardResponse = gson.fromJson(object, DashboardResponse.class);
                        mEventBus.post(new PwEvents.DashboardDataFetched()
                                .setDashboardResponse(App.app.dashboardResponse));
                        break;
                    case "cmd_get_enhanced_services": {
                        EnhancedServicesResponse enhancedServicesResponse = gson.fromJson(object, EnhancedServicesResponse.class);

                        PbxwareConfig.getInstance(App.app).setEnabledEnhancedServices(enhancedServicesResponse.getEnabled()).save();

                        mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                    }
                    break;
                    case "cmd_calls": {
                        CallsResponse response = gson.fromJson(object, CallsResponse.class);
                        Logger.d(TAG, "ACTION_CALLS response: " + object.toString());
                        // Dynamic conferences are cleared first, so handleConferences rebuilds
                        // them entirely from this reply.
                        App.app.confManager.getDynamicConferences().clear();
                        App.app.callsManager.setCalls(response.getCalls());
                        handleConferences(response.getConferences());
                        break;
                    }
                    case "cmd_meetme_list": {
                        MeetmeList meetmeList = gson.fromJson(object, MeetmeList.class);
                        App.app.confManager.setStaticConferences(meetmeList.getConferences());
                    }
                }
            }
        }
        EventBus.getDefault().post(new PwEvents.InitDone());
    }

    /**
     * Merges live conferences into the conference manager. Dynamic ones (getDynamicConf() == 1)
     * are renamed, then added or have their participants replaced, matched by uid. Static ones
     * only update an entry already known by number, so a static conference missing from the meetme
     * list is dropped.
     */
    private void handleConferences(ArrayList<Conference> conferenceList) {

        for (Conference conf : conferenceList) {

            if (conf.getDynamicConf() == 1) {
                Logger.d(TAG, "dynamic conf: " + conf);
                // dynamic conferences
                conf.setName(getString(R.string.dynamic_conference));

                Conference dyn = App.app.confManager.getDynamicConference(conf.getUid());
                if (dyn == null) {
                    App.app.confManager.getDynamicConferences().add(conf);
                } else {
                    dyn.setParticipants(conf.getParticipants());
                }
            } else {
                // static conferences
                Conference stat = App.app.confManager.getConferenceByNumber(conf.getNumber());
                Logger.d(TAG, "static conf: " + stat);
                if (stat != null) {
                    stat.setUid(conf.getUid());
                    stat.setParticipants(conf.getParticipants());
                }
            }

        }
    }

    /**
     * Builds the usage report from sysInfo, so it must only run after sys_info has been parsed.
     * The report is sent at most once per 23 hours.
     */
    private void sendUsageReport() {
        Logger.d(TAG, "sendUsageReport");

        long lastReportTime = prefs.getLong("LAST_REPORT_TIME", 0);

        JsonObject j = new JsonObject();
        j.addProperty("brand", BuildConfig.BRAND);
        j.addProperty("build", "193");
        j.addProperty("commit", "");
        j.addProperty("edition", Integer.valueOf(8));
        j.addProperty("hash", App.app.getImeiSha1Hash());
        j.addProperty("license", sysInfo.getLicense());
        j.addProperty("os", App.app.getAndroidOsVersion());
        j.addProperty("device", App.app.getDeviceName());
        j.addProperty("pbxware_version", sysInfo.getPbxwareVersion());
        j.addProperty("platform", Integer.valueOf(3));
        j.addProperty("pwproxy_api", sysInfo.getApiVersion() + "");
        j.addProperty("version", "5.3.6-stable+build.193");
        Logger.i(TAG, "report: " + j.toString());

        // at most one report every 23 hours
        if (System.currentTimeMillis() - lastReportTime < 23 * 60 * 60 * 1000) {
            Logger.w(TAG, "usage report timeout not expired");
            return;
        }

        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        Api.getInstance().sendReport("https://cr.vendor.example/counter/v2/glocom.json", headerMap, j).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                Logger.d(TAG, "sendReport onResponse " + response.body());
                try {
                    // Closes the raw response body explicitly. Any error from closing is ignored.
                    response.raw().body().close();
                } catch (Exception ex) {
                    // ignore
                }
            }

            @Override
            public void onFailure(retrofit2.Call<JsonObject> call, Throwable t) {
                Logger.d(TAG, "sendReport onFailure " + t);
            }
        });

        // The time is recorded as soon as the request is queued. A failed send still starts a new
        // 23-hour window.
        prefs.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis()).apply();
    }


    private void checkForUpdates(boolean manual) {
        Logger.d(TAG, "checkForUpdates");
        Logger.d(TAG, "BRM updates disabled in config");
    }

    /**
     * @return true if new version available for update
     */
    final boolean handleCheckUpdateResponse(CheckUpdateResponse response) {
        // Stores what the update check returned and decides whether to offer the update. A nonzero
        // code resets the changelog and stored version instead.
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        if (response.getCode() == 0) {
            sharedPref.edit()
                    .putString("UPDATE_CHANGELOG", response.getChangeLog())
                    .putString("UPDATE_LINK", response.getLink())
                    .putString("UPDATE_VERSION", response.getVersion())
                    .apply();

            // apply() updates the in-memory preferences at once, so this reads the version just
            // written above.
            String lastVersion = sharedPref.getString("UPDATE_VERSION", "");
            String ignoreVersion = sharedPref.getString("UPDATE_IGNORE_VERSION", "");
            boolean reminderSet = sharedPref.getBoolean("UPDATE_REMINDER_SET", false);

            Logger.d(TAG, "lastVersion=" + lastVersion + " ignoreVersion=" + ignoreVersion + " current versoin: " + response.getVersion());

            // A version the user chose to ignore is never offered, even if no reminder is set.
            if (ignoreVersion.equals(response.getVersion())) {
                Logger.w(TAG, "Update: ignoring this version");
                return false;
            }

            if (!reminderSet || !lastVersion.equals(response.getVersion())) {

                // Clears the reminder flag and marks an update available, so the next matching
                // check returns false only after a reminder is set again.
                sharedPref.edit().putBoolean("UPDATE_REMINDER_SET", false)
                        .putBoolean("UPDATE_AVAILABLE", true).apply();
                return true;
            }
        } else {
            sharedPref.edit()
                    .putString("UPDATE_CHANGELOG", "")
                    .putString("UPDATE_VERSION", "193.0.0")
                    .apply();
        }

        return false;
    }

    public void stopAll() {
        Logger.d(TAG, "stopall startid:" + startId);
        // The flag ensures stopSelf is called at most once per start. Further calls only log.
        if (mServiceIsStarted) {
            mServiceIsStarted = false;
            stopSelf();
        }
    }

    /**
     * Takes the service out of the foreground and removes its notification.
     */
    public void stopForeground() {
        stopForeground(true);
    }

    public void fetchExtensions() {
        Logger.d(TAG, "fetchExtensions");
        // Sends the stored checksum, or an empty one when there is no profile yet, so the server
        // can compare it with its current extensions list.
        String checkSum = App.app.profile == null ? "" : App.app.profile.getExtensionsPWChecksum();
        PwCommandBody cmdBody = new PwCommandBody("extensions");
        cmdBody.getAction().addProperty("actionid", "ACTION_EXTENSIONS");
        cmdBody.getAction().addProperty("checksum", checkSum);
        cmdBody.setActionId("ACTION_EXTENSIONS");

        pwConnection.preparePwCommand(cmdBody, ExtensionsResponse.class).enqueue(new PwCommand.Callback<ExtensionsResponse>() {
            @Override
            public void onCompleted(final ExtensionsResponse response) {
                Logger.d(TAG, "ACTION_EXTENSIONS call.enqueue onCompleted: " + response);
                // Unsuccessful replies are only logged. The local extensions stay as they were.
                if (response.isSuccessful()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            processExtensionsResponse(response);
                        }
                    });
                } else {
                    Logger.w(TAG, "Error fetching extensions: " + response.getErrorMessage() +
                            " (" + response.getErrorCode() + ")");
                }
            }

            @Override
            public void onError(Throwable t) {
                Logger.e(TAG, "ACTION_EXTENSIONS call.enqueue onError " + t);
            }
        });
    }

    public void fetchExtensionHints(String from) {
        Logger.d(TAG, "fetchExtensionHints from=" + from);
        // Skips the request unless the connection is in state 6. The log treats that as the user
        // being logged in.
        if (pwConnection == null || !pwConnection.isInState(6)) {
            Logger.w(TAG, "Not fetchExtensionHints, user not yet logged in");
            return;
        }

        PwCommandBody cmdBody = new PwCommandBody("cmd_hints");
        cmdBody.getAction().addProperty("actionid", "ACTION_HINTS");
        cmdBody.setActionId("ACTION_HINTS");

        pwConnection.preparePwCommand(cmdBody, HintsResponse.class).enqueue(new PwCommand.Callback<HintsResponse>() {
            @Override
            public void onCompleted(final HintsResponse response) {
                Logger.d(TAG, "ACTION_HINTS call.enqueue onCompleted: " + response);
                if (response.isSuccessful()) {
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            // The in-memory hints are updated before the database rows, and
                            // ExtensionsLoaded is posted only after all rows are written.
                            App.app.updateHints(response.getHintsMap());
                            processExtensionHintsResponse(response.getHints());
                        }
                    });
                } else {
                    Logger.w(TAG, "Error fetching extensions: " + response.getErrorMessage() +
                            " (" + response.getErrorCode() + ")");
                }
            }

            @Override
            public void onError(Throwable t) {
                Logger.e(TAG, "ACTION_EXTENSIONS call.enqueue onError " + t);
            }
        });
    }

    /**
     * Runs on an executor thread. Writes each hint into its extension's row, reusing one
     * ContentValues that is cleared per hint so only "hint" is updated. An empty list writes
     * nothing but still posts ExtensionsLoaded.
     */
    private void processExtensionHintsResponse(List<HintsResponse.ExtHint> hints) {
        Logger.d(TAG, "processExtensionHintsResponse, hints count: " + hints.size());
        ContentValues values = new ContentValues();
        for (HintsResponse.ExtHint hint : hints) {
            values.clear();
            values.put("hint", Integer.valueOf(hint.getHint()));
            ExtensionsDao.update(App.db.getWritableDatabase(), hint.getExtension(), values);
        }
        EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

}
