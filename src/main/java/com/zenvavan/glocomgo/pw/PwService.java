package com.zenvavan.glocomgo.pw;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.model.DashboardUpdatedEvent;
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
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.HintsResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaListener;
import org.pjsip.call.CallInfo;
import org.pjsip.utils.PjSipException;

/**
 * Android service that receives server connection callbacks, server events (onPwEvent) and pjsua
 * callbacks, and turns them into app state changes and EventBus posts.
 */
public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {

    /**
     * Returns the service instance itself, so binding clients get a direct reference. This only
     * works for clients in the same process.
     */
    public class PwServiceBinder extends Binder {
        public PwService getService() {
            return PwService.this;
        }
    }

    public interface CallStateListener {
        void onCallStateChanged(CallInfo callInfo);
    }

    public static final String TAG = PwService.class.getSimpleName();
    private static String AUTOANSWER_HEADER = "answer-after=0";
    private static String X_GLOCOM_ID_HEADER = "x-glocom-id";
    private boolean alreadyRecording;
    private Timer callStatsTimer;
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    private ConnectivityManager connectivityManager;
    Handler handler;
    private HintsResponse hintsResponse;
    public int ipChangeOpType;
    boolean mAllowRebind;
    private boolean mNoPwEvents;
    private boolean mServiceIsStarted;
    private SettingsContentObserver mSettingsContentObserver;
    private MediaManager mediaManager;
    BroadcastReceiver networkBroadcastReceiver;
    private PbxwareConfig pbxwareConfig;
    private CustomPhoneStateListener phoneStateListener;
    private Pjsua pjsua;
    SharedPreferences prefs;
    private PwConnection pwConnection;
    private int startId;
    private SysFeaturesResponse sysFeatures;
    private SysInfo sysInfo;
    private TelephonyManager telephonyManager;
    private boolean watchCallStats;
    private IBinder binder = new PwServiceBinder();
    /**
     * Starts at -1 until a network type is recorded.
     */
    int currentNetworkType = -1;
    EventBus mEventBus = EventBus.getDefault();
    private boolean destroyed = false;
    /**
     * Fixed pool of two threads; at most two submitted tasks run at once.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    private List<CodecPriorityActivity.CodecDesc> allowedCodecs = null;
    private List<CodecPriorityActivity.CodecDesc> disabledCodecs = null;
    /**
     * Iteration works on a snapshot, so listeners can be added or removed while notifications are
     * running without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();
    /**
     * Posts run on the main thread whatever thread schedules them.
     */
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private int networkType = -1;
    /**
     * The ids and codes below start at -1 until a real value is stored.
     */
    private int accountStatusCode = -1;
    private int callIdCompletedElsewhere = -1;
    private int ringerMode = -1;
    private Map<String, SimpleCallStats> callStats = new HashMap<>();
    private int opusBitrate = 0;
    private int recId = -1;
    private int activeCallId = -1;
    private ToneGenerator toneGenerator = null;

    /**
     * On Android O and later the platform requires a service started this way to call
     * startForeground shortly afterwards, otherwise the app is stopped with an error.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, PwService.class);
        if (Utils.isPreAndroidO()) {
            Logger.d(TAG, "moveToStartedState: Running on Android N or lower - startService(intent)");
            context.startService(intent);
        } else {
            Logger.d(TAG, "moveToStartedState: Running on Android O - startForegroundService(intent)");
            context.startForegroundService(intent);
        }
    }

    /**
     * synchronized and the isRegistered flag keep register and unregister balanced, so the
     * observer is never added twice. Without a base context or observer, the call does nothing.
     */
    public synchronized void registerVolumeClickListener() {
        Context baseContext = getBaseContext();
        if (baseContext != null && mSettingsContentObserver != null && !mSettingsContentObserver.isRegistered()) {
            Logger.d(TAG, "registerVolumeClickListener: registering ...");
            // Watches all of Settings.System, including descendant URIs.
            baseContext.getContentResolver()
                    .registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
            mSettingsContentObserver.setRegistered(true);
        }
    }

    /**
     * Does nothing when the observer is not registered, so repeated calls are harmless.
     */
    public synchronized void unregisterVolumeClickListener() {
        Context baseContext = getBaseContext();
        if (baseContext != null && mSettingsContentObserver != null && mSettingsContentObserver.isRegistered()) {
            Logger.d(TAG, "unregisterVolumeClickListener: unregistering ...");
            baseContext.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver.setRegistered(false);
        }
    }

    /**
     * Events pass through two chains. The first chain handles typed events; only the branches that
     * return stop there. Everything else continues to the destroyed check and the second chain,
     * whose final else posts the packet unchanged. The first chain therefore still runs after the
     * service is destroyed.
     */
    @Override
    public void onPwEvent(Object packet) {
        Logger.d(TAG, "onPwEvent " + packet);
        // DND, call forwarding and caller id changes only apply when they concern the own
        // extension. Events for other extensions are dropped without a post.
        if (packet instanceof DndEvent) {
            if (packet != null && ((DndEvent) packet).getExtension() != null) {
                if (((DndEvent) packet).getExtension().equals(App.app.profile.getExtension())) {
                    // The dashboard keeps DND as the string "1" or "0", not as a boolean.
                    App.app.dashboardResponse.setDndEnabled(((DndEvent) packet).isDndOn() ? "1" : "0");
                    App.app.connectionStatus.setChangedAndNotifyObservers();
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            }
            return;
        } else if (packet instanceof CallForwardingEvent) {
            if (packet != null && ((CallForwardingEvent) packet).getExtension() != null) {
                if (((CallForwardingEvent) packet).getExtension().equals(App.app.profile.getExtension())) {
                    App.app.dashboardResponse.setCallForwardingEnabled(((CallForwardingEvent) packet).isEnabled());
                    App.app.connectionStatus.setChangedAndNotifyObservers();
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            }
            return;
        } else if (packet instanceof ConferenceStartedEvent) {
            ConferenceStartedEvent conferenceStartedEvent = (ConferenceStartedEvent) packet;
            App.app.confManager.startConference(Conference.createFromEvent(conferenceStartedEvent));
            EventBus.getDefault().post(conferenceStartedEvent);
            return;
        } else if (packet instanceof ConferenceFinishedEvent) {
            ConferenceFinishedEvent conferenceFinishedEvent = (ConferenceFinishedEvent) packet;
            App.app.confManager.finishConference(conferenceFinishedEvent.getUid());
            EventBus.getDefault().post(conferenceFinishedEvent);
            return;
        } else if (packet instanceof CallerIdBlockedEvent) {
            if (packet != null && ((CallerIdBlockedEvent) packet).getExtension() != null) {
                if (((CallerIdBlockedEvent) packet).getExtension().equals(App.app.profile.getExtension())) {
                    App.app.dashboardResponse.setCallerIdBlocked(((CallerIdBlockedEvent) packet).isBlocked());
                    App.app.connectionStatus.setChangedAndNotifyObservers();
                    EventBus.getDefault().post(new DashboardUpdatedEvent());
                }
            }
            return;
        } else if (packet instanceof VmWaitingEvent) {
            // A count of zero or less does not refresh the voicemail list.
            if (((VmWaitingEvent) packet).getNewMessages() > 0) {
                getVoicemailList();
            }
            return;
        } else if (packet instanceof ExtensionHintEvent) {
            ExtensionHintEvent extensionHint = (ExtensionHintEvent) packet;
            App.app.setExtHint(extensionHint);
            ContentValues values = new ContentValues();
            // The hint is stored in the extensions table before the event is posted, so listeners
            // that read the database see the new value.
            values.put("hint", Integer.valueOf(extensionHint.getHint()));
            ExtensionsDao.update(App.db.getWritableDatabase(), extensionHint.getExtension(), values);
            mEventBus.post(packet);
            return;
        } else if (packet instanceof AsyncRequestStatus) {
            AsyncRequestStatus asyncRequestStatus = (AsyncRequestStatus) packet;
            Logger.d(TAG, "AsyncRequestStatus=" + asyncRequestStatus.getAction());

            // Only packets whose event name is "event_async_req_status" are acted on. Any other
            // AsyncRequestStatus falls through to the second chain.
            if (((AsyncRequestStatus) packet).getEvent().equals("event_async_req_status")) {
                if (asyncRequestStatus.getAction().equals("add_into_call")) {
                    // The conference is flagged as started by this user before it is looked up, so
                    // the flag is set even when the conference has to be created below.
                    App.app.confManager.setStartedByMe(((AsyncRequestStatus) packet).getConferenceNumber());
                    Conference conf = App.app.confManager.getConferenceByNumber(((AsyncRequestStatus) packet).getConferenceNumber());
                    Logger.d(TAG, "CONFF conf=" + conf);
                    // An unknown conference number gets a new entry named with the dynamic
                    // conference string, added to the dynamic conference list.
                    if (conf == null) {
                        conf = new Conference();
                        conf.setName(getString(R.string.dynamic_conference));
                        conf.setNumber(((AsyncRequestStatus) packet).getConferenceNumber());
                        App.app.confManager.getDynamicConferences().add(conf);
                    }

                    Conference.Participant participant = conf.getParticipantByNumber(((AsyncRequestStatus) packet).getNumber());
                    // The participant is reused when the number is already present, so repeated
                    // status updates for one number change a single entry instead of adding
                    // duplicates.
                    if (participant == null) {
                        participant = new Conference.Participant();
                        conf.getParticipants().add(participant);
                    }
                    Extension extension = App.app.getExtension(((AsyncRequestStatus) packet).getNumber());
                    // A known extension supplies the caller id and name. Otherwise the raw number
                    // is used for both.
                    if (extension != null) {
                        participant.setCid(extension.getExtension());
                        participant.setCidName(extension.getName());
                    } else {
                        participant.setCid(((AsyncRequestStatus) packet).getNumber());
                        participant.setCidName(((AsyncRequestStatus) packet).getNumber());
                    }
                    participant.setStatus(((AsyncRequestStatus) packet).getState());
                    participant.setStatusText(((AsyncRequestStatus) packet).getStateText());
                    // status 5: the participant could not be added
                    if (participant.getStatus() == 5) {
                        conf.getParticipants().remove(participant);
                        // Builds the name shown in the error as "name (extension)", for example
                        // "Sales (201)". If the extension is not in the database, the bare number
                        // is used.
                        Extension data = ExtensionsDao.getByExtension(App.db.getReadableDatabase(), ((AsyncRequestStatus) packet).getNumber());
                        String destinationName = ((AsyncRequestStatus) packet).getNumber();
                        if (data != null) {
                            destinationName = data.getName() + " (" + data.getExtension() + ")";
                        }
                        EventBus.getDefault().post(new PwEvents.ErrorAddingIntoCall(getString(R.string.could_not_add_into_call, destinationName, asyncRequestStatus.getStateText())));
                    }
                    // Posted whether the participant was added or removed, so listeners refresh in
                    // both cases.
                    EventBus.getDefault().post(new PwEvents.ConferenceUpdatedByNumber(((AsyncRequestStatus) packet).getConferenceNumber()));
                    return;

                } else if (((AsyncRequestStatus) packet).getAction().equals("start_conf")) {
                    ((AsyncRequestStatus) packet).getRequestType();
                    // Only request type 1 updates the conference. Other request types for
                    // start_conf leave it unchanged.
                    if (((AsyncRequestStatus) packet).getRequestType() == 1) {
                        Conference conf = App.app.confManager.getConferenceByNumber(((AsyncRequestStatus) packet).getConferenceNumber());
                        Logger.d(TAG, "CONFF conf=" + conf);
                        if (conf == null) {
                            conf = new Conference();
                            conf.setName(getString(R.string.dynamic_conference));
                            conf.setNumber(((AsyncRequestStatus) packet).getConferenceNumber());
                            App.app.confManager.getDynamicConferences().add(conf);
                        }

                        Conference.Participant participant = conf.getParticipantByNumber(((AsyncRequestStatus) packet).getNumber());
                        if (participant == null) {
                            participant = new Conference.Participant();
                            conf.getParticipants().add(participant);
                        }
                        Extension extension = App.app.getExtension(((AsyncRequestStatus) packet).getNumber());
                        if (extension != null) {
                            participant.setCid(extension.getExtension());
                            participant.setCidName(extension.getName());
                        } else {
                            participant.setCid(((AsyncRequestStatus) packet).getNumber());
                            participant.setCidName(((AsyncRequestStatus) packet).getNumber());
                        }
                        participant.setStatus(((AsyncRequestStatus) packet).getState());
                        participant.setStatusText(((AsyncRequestStatus) packet).getStateText());
                        EventBus.getDefault().post(new PwEvents.ConferenceUpdatedByNumber(((AsyncRequestStatus) packet).getConferenceNumber()));
                    }
                }
                // A "call" action is posted here, then it continues into the second chain.
                if (asyncRequestStatus.getAction().equals("call")) {
                    EventBus.getDefault().post(packet);
                }
            }
        } else if (packet instanceof CallStartedEvent) {
            CallStartedEvent callStartedEvent = (CallStartedEvent) packet;
            Logger.d(TAG, "-new-onPwEvent event name: " + callStartedEvent.getEventName());
            // Outgoing calls are keyed by SIP call id. When one matches, its extension is mapped
            // to the server uid so later lookups by extension find the call. An empty or missing
            // extension records nothing.
            String extension = App.app.callsManager.getOutgoingCallIds().get(callStartedEvent.getSipCallId());
            Logger.d(TAG, "ext=" + extension);
            if (!TextUtils.isEmpty(extension)) {
                App.app.callsManager.getCallIds().put(extension, callStartedEvent.getUid());
            }
            Logger.d(TAG, "callsManager.getCallIds=" + App.app.callsManager.getCallIds());
            // on call started, add call
            Call call = callStartedEvent.getCall();
            App.app.callsManager.addCall(call);

            Logger.d(TAG, "calls ATM: " + App.app.callsManager.getCalls().size());

            EventBus.getDefault().post(packet);
        } else if (packet instanceof CallUpdatedEvent) {
            CallUpdatedEvent callUpdatedEvent = (CallUpdatedEvent) packet;
            Logger.d(TAG, "-new-onPwEvent event name: " + callUpdatedEvent.getEventName());
            App.app.callsManager.getCallIds().put(callUpdatedEvent.getNumber(), callUpdatedEvent.getUid());
            App.app.callsManager.updateCall(callUpdatedEvent);
            // getCalls() can throw PjSipException. In that case only the notification is skipped;
            // the event is still posted below.
            try {
                Call updatedCall = App.app.callsManager.getCallByUid(callUpdatedEvent.getUid());
                final List<CallInfo> calls = getCalls();
                Logger.w(TAG, "UpdatedCall:: " + updatedCall);
                Logger.w(TAG, "PJSUACALLS:: " + calls);
                Logger.w(TAG, "getSipCallIdsToUid:: " + App.app.callsManager.getSipCallIdsToUid().entrySet());
                // The call has no SIP call id yet, so the uid is searched in reverse in the
                // SIP-id-to-uid map. Only the first entry with that uid is tried, even if no
                // matching pjsua call is found for it.
                if (updatedCall == null || updatedCall.getSipCallId() == null) {
                    // no sip call id on the call yet, look it up by uid
                    for (Map.Entry<String, String> entry2 : App.app.callsManager.getSipCallIdsToUid().entrySet()) {
                        if (Objects.equals(entry2.getValue(), callUpdatedEvent.getUid())) {
                            for (CallInfo info : calls) {
                                if (Objects.equals(info.getCallId(), entry2.getKey())) {
                                    CommonNotificationsManager.getInstance(this).showCallNotif(info);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else {
                    for (CallInfo callInfo : calls) {
                        if (Objects.equals(callInfo.getCallId(), updatedCall.getSipCallId())) {
                            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
                            break;
                        }
                    }
                }
            } catch (PjSipException e) {
                // no call notification without the sip stack calls
            }
            mEventBus.post(packet);
        } else if (packet instanceof CallStateEvent) {
            CallStateEvent callStateEvent = (CallStateEvent) packet;
            Logger.d(TAG, "-new-onPwEvent event name: " + callStateEvent.getEventName());
            // Only the finished event removes the call. It removes the entry that equals the
            // event's call.
            if (callStateEvent.getEventName().equals("event_call_finished")) {
                // remove finished call
                Call call = callStateEvent.getCall();
                App.app.callsManager.getCalls().remove(call);
                Logger.d(TAG, "calls ATM: " + App.app.callsManager.getCalls().size());
            }
            EventBus.getDefault().post(packet);
        } else if (packet instanceof ConferenceParticipantEvent) {
            ConferenceParticipantEvent conferenceParticipantEvent = (ConferenceParticipantEvent) packet;
            Logger.d(TAG, "-new-onPwEvent: " + conferenceParticipantEvent);
            // An unknown conference uid triggers fetchCalls(). The participant change below is
            // still applied right away, without waiting for that fetch.
            if (App.app.confManager.getConference(conferenceParticipantEvent.getUid()) == null) {
                fetchCalls();
            }
            // Event names are compared one by one. Each name matches at most one branch, and an
            // unknown name only reaches the post below.
            if (conferenceParticipantEvent.getEventName().equals("event_conf_join")) {
                Conference.Participant participant = Conference.Participant.createFromEvent(conferenceParticipantEvent);
                App.app.confManager.joinConference(conferenceParticipantEvent.getUid(), participant);
            }
            if (conferenceParticipantEvent.getEventName().equals("event_conf_leave")) {
                Conference.Participant participant = Conference.Participant.createFromEvent(conferenceParticipantEvent);
                App.app.confManager.leaveConference(conferenceParticipantEvent.getUid(), participant);
            }
            if (conferenceParticipantEvent.getEventName().equals("event_conf_mute")) {
                App.app.confManager.setParticipantMuted(conferenceParticipantEvent.getUid(), conferenceParticipantEvent.getParticipantUid(), conferenceParticipantEvent.isMuted());
            }
            if (conferenceParticipantEvent.getEventName().equals("event_conf_talking")) {
                App.app.confManager.setParticipantTalking(conferenceParticipantEvent.getUid(), conferenceParticipantEvent.getParticipantUid(), conferenceParticipantEvent.isTalking());
            }
            EventBus.getDefault().post(packet);
        }
        // This guard only covers the second chain; the typed events above have already been
        // applied by the time it runs.
        if (destroyed) {
            Logger.w(TAG, "PwService destroyed, not handling event");
            return;
        }
        if (packet instanceof PwEvents.CallbackFailed) {
            mEventBus.post(packet);
        } else if (packet instanceof PwEvents.Reload) {
            fetchEnabledEnhancedServices();
        } else if (packet instanceof PwEvents.BlockCallerIdEvent) {
            PwEvents.BlockCallerIdEvent blockCallerIdEvent = (PwEvents.BlockCallerIdEvent) packet;
            if (blockCallerIdEvent.extension.equals(App.app.profile.getExtension())) {
                App.app.dashboardResponse.setCallerIdBlocked(blockCallerIdEvent.status.equals("on"));
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
            }
        } else if (packet instanceof PwEvents.CallForwardingEvent) {
            PwEvents.CallForwardingEvent callForwardingEvent = (PwEvents.CallForwardingEvent) packet;
            if (callForwardingEvent.extension.equals(App.app.profile.getExtension())) {
                App.app.dashboardResponse.setCallForwardingEnabled(callForwardingEvent.status.equals("on"));
                mEventBus.post(new PwEvents.CallForwardingSettingsUpdated());
            }
        } else if (packet instanceof PwEvents.LogoutRequest) {
            CommonNotificationsManager.getInstance(this).showUserLoggedOnAnotherDeviceNotification();
            // commit() writes synchronously, so the quit flag is stored before
            // StopAllServicesEvent is posted.
            prefs.edit().putBoolean("appQuit", true).commit();
            mEventBus.post(new StopAllServicesEvent());
        } else if (packet instanceof PwEvents.VoicemailWaiting) {
            getVoicemailList();

        } else if (packet instanceof PwEvents.PwDisconnected) {
            // Posted on every disconnect, whether or not a reconnect follows.
            mEventBus.post(new PwEvents.ExtensionHint("all", -1));
            Logger.i(TAG, "connection available: " + App.app.isConnected());
            // Reconnects only when the network is up and the profile is complete. The SIP stack is
            // restarted together with the server connection.
            if (App.app.isConnected() && App.app.profile.isCompleted()) {
                createAndConnect();
                EventBus.getDefault().post(new SipEvents.RestartStack());
            }

        } else if (packet instanceof AvatarChanged) {
            AvatarChanged avatarChanged = (AvatarChanged) packet;
            // Objects.equals tolerates a null extension on either side. A change for the own
            // extension is saved to the profile; any other change updates the cached extension.
            if (Objects.equals(App.app.profile.getExtension(), avatarChanged.getFromExtension())) {
                App.app.profile.setAvatarFileName(avatarChanged.getNewAvatar()).save();
                mEventBus.post(packet);
            } else {
                App.app.extensions.get(avatarChanged.getFromExtension()).setAvatarFileName(avatarChanged.getNewAvatar());
                mEventBus.post(new PwEvents.AvatarsDownloaded());
            }
        } else {
            mEventBus.post(packet);
        }
    }

    /**
     * Logs in over an existing connection. Without one, a new connection is built instead.
     */
    @Override
    public void onPwConnected() {
        Logger.d(TAG, "onPwConnected");
        if (pwConnection != null) {
            pwConnection.login();
        } else
            createAndConnect();
    }

    /**
     * Init responses are applied before the status is marked done. Event handlers are registered
     * only after that, followed by check-in and the public key upload.
     */
    @Override
    public void onPwInitComplete(List<JsonObject> initResult) {
        handleInitResponses(initResult);
        App.app.connectionStatus.setPwInitDone();
        registerEventsHandlers();
        checkIn();
        uploadPublicKey();
    }


    /**
     * Only logs. Reconnecting happens when a PwEvents.PwDisconnected packet reaches onPwEvent.
     */
    @Override
    public void onPwDisconnected(boolean manualDisconnect, Throwable error) {
        Logger.d(TAG, "onPwDisconnected manualDisconnect=" + manualDisconnect + " error=" + error);
    }

    /**
     * Only logs; no retry is started here.
     */
    @Override
    public void onPwConnectionError(Throwable error) {
        Logger.d(TAG, "onPwConnectionError error=" + error);
    }
}
