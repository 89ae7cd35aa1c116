/*
 * Runs the app's connection to the PW server and its single pjsua SIP stack, and links both to the
 * rest of the app through the default EventBus and shared state on App.app. Request events from
 * the UI reach @Subscribe handlers, which build a PwCommandBody, queue it on pwConnection and
 * report the reply as another posted event. Server pushes enter through onPwEvent, which updates
 * the profile, dashboard, call and conference managers and the extensions table before reposting
 * them. pjsua callbacks drive call notifications, ringing, call logging, statistics and recording,
 * while two broadcast receivers and a phone-state listener re-register, pause or resume SIP when
 * the network or a cellular call changes. onCreate must run first, because most SIP methods use
 * the pjsua it starts; createAndConnect later builds pwConnection, which most PW commands use
 * without a null check.
 */
package com.zenvavan.glocomgo.pw;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.BuildConfig;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.api.Api;
import com.zenvavan.glocomgo.db.ExtensionsDao;
import com.zenvavan.glocomgo.model.CallLogEntryExtra;
import com.zenvavan.glocomgo.model.CallbackResp;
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
import com.zenvavan.glocomgo.pw.model.AddToCallResponse;
import com.zenvavan.glocomgo.pw.model.AsyncRequestStatus;
import com.zenvavan.glocomgo.pw.model.BrandingInfoResponse;
import com.zenvavan.glocomgo.pw.model.Call;
import com.zenvavan.glocomgo.pw.model.CallForwardingStatusResponse;
import com.zenvavan.glocomgo.pw.model.CallerIdNumbersResponse;
import com.zenvavan.glocomgo.pw.model.CallerIdStatusResponse;
import com.zenvavan.glocomgo.pw.model.CallsResponse;
import com.zenvavan.glocomgo.pw.model.Conference;
import com.zenvavan.glocomgo.pw.model.DashboardResponse;
import com.zenvavan.glocomgo.pw.model.EnhancedServicesResponse;
import com.zenvavan.glocomgo.pw.model.Extension;
import com.zenvavan.glocomgo.pw.model.ExtensionsResponse;
import com.zenvavan.glocomgo.pw.model.HintsResponse;
import com.zenvavan.glocomgo.pw.model.MeetmeList;
import com.zenvavan.glocomgo.pw.model.MobilePhonesResponse;
import com.zenvavan.glocomgo.pw.model.PbxwareConfig;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.pw.model.PwResponse;
import com.zenvavan.glocomgo.pw.model.StartConferenceResponse;
import com.zenvavan.glocomgo.pw.model.SysFeaturesResponse;
import com.zenvavan.glocomgo.pw.model.SysInfo;
import com.zenvavan.glocomgo.pw.model.Voicemail;
import com.zenvavan.glocomgo.pw.model.VoicemailFileResponse;
import com.zenvavan.glocomgo.pw.model.VoicemailResponse;
import com.zenvavan.glocomgo.service.CheckUpdateResponse;
import com.zenvavan.glocomgo.service.CommonNotificationsManager;
import com.zenvavan.glocomgo.service.ConnectivityEvents;
import com.zenvavan.glocomgo.sip.events.Events;
import com.zenvavan.glocomgo.sip.events.IpChangeEvent;
import com.zenvavan.glocomgo.sip.events.NetworkConnectivityEvent;
import com.zenvavan.glocomgo.sip.events.SipEvents;
import com.zenvavan.glocomgo.sip.events.StopAllServicesEvent;
import com.zenvavan.glocomgo.sip.models.CallLog;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.phone.call.CallInfoParameter;
import com.zenvavan.glocomgo.ui.phone.call.IncomingCallActivity;
import com.zenvavan.glocomgo.ui.phone.call.OngoingCallActivity;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.ui.settings.PhoneNumber;
import com.zenvavan.glocomgo.ui.settings.countryphonecallback.CallbackPhoneNumber;
import com.zenvavan.glocomgo.ui.settings.model.Prefs;
import com.zenvavan.glocomgo.ui.voicemail.VoicemailFragment;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Permissions;
import com.zenvavan.glocomgo.utils.PhoneNumberUtils;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.Account;
import org.pjsip.AccountInfo;
import org.pjsip.CodecInfo;
import org.pjsip.Credentials;
import org.pjsip.LoggingConfig;
import org.pjsip.Pjsua;
import org.pjsip.PjsuaConfig;
import org.pjsip.PjsuaListener;
import org.pjsip.RegInfo;
import org.pjsip.call.CallInfo;
import org.pjsip.call.CallStats;
import org.pjsip.call.InvState;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.transport.QosParams;
import org.pjsip.transport.QosType;
import org.pjsip.transport.TlsSetting;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

import retrofit2.Callback;
import retrofit2.Response;

/**
 * Android service that receives server connection callbacks, server events (onPwEvent) and pjsua
 * callbacks, and turns them into app state changes and EventBus posts.
 * <p>
 * Central service that owns the pjsua stack and the PW connection, and turns EventBus requests
 * into PW commands. Only one instance is expected, since it publishes itself through
 * App.app.pwService and clears that on destroy.
 * <p>
 * Turns EventBus requests into PW commands sent over pwConnection and reports some results back as
 * EventBus events. Every subscriber runs on the main thread.
 * <p>
 * Android service that sends commands over PwConnection and republishes each result on the default
 * EventBus. Subscribers learn outcomes only from the events posted here.
 * <p>
 * Background service that holds the PwConnection, turns its named events into typed objects and
 * applies the replies to the initial requests to the app profile, the call and conference managers
 * and the extensions table. Parsing work runs on a two-thread executor, so voicemail, extension
 * and hint processing can overlap.
 * <p>
 * Service that runs the single Pjsua stack and receives its callbacks (PjsuaListener) as well as
 * PwConnection events and connection changes.
 */
@SuppressWarnings({"FieldCanBeLocal", "unchecked"})
public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener, PjsuaListener {

    /**
     * Returns the service instance itself, so binding clients get a direct reference. This only
     * works for clients in the same process.
     * Hands bound clients this service instance directly.
     */
    public class PwServiceBinder extends Binder {
        public PwService getService() {
            return PwService.this;
        }
    }

    // Callback for objects that want each pjsua call state change; onCallState hands every change
    // to all listeners added through registerCallStateListener, posting them on the main thread.
    public interface CallStateListener {
        void onCallStateChanged(CallInfo callInfo);
    }

    public static final String TAG = PwService.class.getSimpleName();
    // Searched for as text in the incoming INVITE's header dump. onIncomingCall answers without
    // ringing only when getHeader's result contains this text and the new call is pjsua's only
    // call.
    private static String AUTOANSWER_HEADER = "answer-after=0";
    // Name of the SIP header whose value onIncomingCall reads as the server's call uid; that uid
    // is then mapped to the caller's extension and to the pjsua call id so later server events can
    // find the local call.
    private static String X_GLOCOM_ID_HEADER = "x-glocom-id";
    // Set by startRecording when it tries to record and cleared on any disconnect, so the
    // repeating stats ticks start at most one recorder until a call ends.
    private boolean alreadyRecording;
    // One timer shared by all calls: startCallStatsCollecting returns early while it is non-null,
    // and onCallState cancels and nulls it after a disconnect leaves no confirmed call.
    private Timer callStatsTimer;
    private ConnectivityChangeReceiver connectivityChangeReceiver;
    private ConnectivityManager connectivityManager;
    // Handler for the thread that ran onCreate, which is the main thread for a service. It is
    // passed to PwConnection and used by doResolveDns to deliver results from the background
    // lookup thread.
    Handler handler;
    // Last cmd_hints reply from the init batch. The extensions task applies it again after
    // processExtensionsResponse has rebuilt App.app.extensions, so hints parsed before that
    // rebuild are applied to the new map too.
    private HintsResponse hintsResponse;
    // Last operation type reported by onIpChangeProgress; it is public, so other classes can read
    // the latest step of an IP change.
    public int ipChangeOpType;
    // Returned from onUnbind. This class leaves it at false, so the system calls onBind rather
    // than onRebind when clients bind again.
    boolean mAllowRebind;
    // Whether the server was last asked to stop sending events. The StartStopPwEvents handler
    // sends cmd_start_stop_events only when a newly computed value differs from this one.
    private boolean mNoPwEvents;
    // Set by onStartCommand and cleared just before stopSelf. stopAll and clearAvatarsAndVoicemail
    // check it, so they stop the service only while it counts as started.
    private boolean mServiceIsStarted;
    // Created at the end of onCreate but not registered there. registerVolumeClickListener and
    // unregisterVolumeClickListener skip null, so calls made before onCreate do nothing.
    private SettingsContentObserver mSettingsContentObserver;
    private MediaManager mediaManager;
    BroadcastReceiver networkBroadcastReceiver;
    // PBX settings parsed from the cmd_pbxware_config init reply; SIP proxy, ports, feature codes
    // and the TLS flag come from it.
    private PbxwareConfig pbxwareConfig;
    // Created only when READ_PHONE_STATE is granted; onDestroy detaches it with LISTEN_NONE under
    // the same permission check.
    private CustomPhoneStateListener phoneStateListener;
    // The single SIP stack. startPjsua assigns a new instance before configuring it, and
    // restartPjsua destroys and rebuilds it; most SIP methods use it without a null check, so they
    // depend on onCreate having run.
    private Pjsua pjsua;
    SharedPreferences prefs;
    private PwConnection pwConnection;
    // Id of the most recent start request. stopSelf(startId) stops the service only if no newer
    // start request has arrived since that id.
    private int startId;
    // Parsed from the cmd_sys_features init reply and kept here.
    private SysFeaturesResponse sysFeatures;
    // Parsed from the sys_info init reply. sendUsageReport and fetchBrandingInfo read its license
    // and versions, so both depend on that reply having been handled.
    private SysInfo sysInfo;
    private TelephonyManager telephonyManager;
    // Checked on each stats timer tick: while false, the tick returns without reading stats, so
    // collection pauses without cancelling the timer.
    private boolean watchCallStats;
    private IBinder binder = new PwServiceBinder();
    // Network type last seen by networkBroadcastReceiver, with -1 meaning none. A broadcast with
    // the same type as before is ignored, so only a real switch reconnects PW.
    int currentNetworkType = -1;
    EventBus mEventBus = EventBus.getDefault();
    // Set in onDestroy. The later branches of onPwEvent and the network receiver check it; the
    // typed-event branches at the top of onPwEvent return before that check.
    private boolean destroyed = false;
    /**
     * Fixed pool of two threads; at most two submitted tasks run at once.
     * Two worker threads keep voicemail database writes and file decoding off the callback thread.
     * A list refresh and a file decode can run at the same time.
     * Two threads, so at most two parsing jobs run at once. Jobs queued from handleInitResponses,
     * fetchExtensions and fetchExtensionHints share this pool.
     */
    private Executor executor = Executors.newFixedThreadPool(2);
    // Default codec order, null until setAllowedCodecs fills it in onCreate. updateCodecPriorities
    // uses it when no priorities are saved.
    private List<CodecPriorityActivity.CodecDesc> allowedCodecs = null;
    // Codecs that updateCodecPriorities sets to priority 0 in both of its branches; null until
    // setDisabledCodecs runs in onCreate.
    private List<CodecPriorityActivity.CodecDesc> disabledCodecs = null;
    // Copy-on-write, so listeners can register or unregister while the runnable posted by
    // onCallState iterates over the list.
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();
    // Posts work to the main looper from any calling thread; used to deliver listener callbacks
    // and for the one-second checks after call changes.
    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    // Connectivity type last acted on by ConnectivityChangeReceiver. It is kept apart from
    // currentNetworkType, which only the PW-side receiver updates.
    private int networkType = -1;
    // Sent along with SIP failures from onCreate and onStartCommand; this class never changes it
    // from -1.
    private int accountStatusCode = -1;
    // pjsua call id reported by onCallCompletedElsewhere. When that call disconnects, onCallState
    // skips the missed-call log and notification and resets this to -1.
    private int callIdCompletedElsewhere = -1;
    // Ringer mode saved by disableRinger before it silences the phone, with -1 meaning nothing to
    // restore. The phone-state listener restores it when the cellular call goes idle.
    private int ringerMode = -1;
    // Per-call statistics keyed by SIP call id. The stats timer thread appends an entry on each
    // tick, and getCallStats() hands out this same map.
    private Map<String, SimpleCallStats> callStats = new HashMap<>();
    // Last bitrate from onBitrateChanged. Stats entries store it divided by 1000, so 24000 is
    // stored as 24.0.
    private int opusBitrate = 0;
    // pjsua recorder id for the current recording, or -1 when none exists; onCallState destroys
    // the recorder on any disconnect.
    private int recId = -1;
    // Call the service treats as current. makeCall, reinviteCall and the private answerCall set
    // it; hangupCall and any disconnect reset it to -1; onIpChangeProgress re-invites it.
    private int activeCallId = -1;
    // Created the first time an IP change happens during a call and kept afterwards; hangupCall
    // stops its tone.
    private ToneGenerator toneGenerator = null;

    // Starts the service with the call the platform needs: startService up to Android N and
    // startForegroundService from O, where the system expects the started service to enter the
    // foreground soon after.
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

    // Observes all of Settings.System with descendants, so volume setting changes reach the
    // observer. It is synchronized with unregisterVolumeClickListener and checks isRegistered, so
    // repeated calls register it once.
    public synchronized void registerVolumeClickListener() {
        Context baseContext = getBaseContext();
        if (baseContext != null && mSettingsContentObserver != null && !mSettingsContentObserver.isRegistered()) {
            Logger.d(TAG, "registerVolumeClickListener: registering ...");
            baseContext.getContentResolver()
                    .registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
            mSettingsContentObserver.setRegistered(true);
        }
    }

    // Counterpart of registerVolumeClickListener. The isRegistered flag makes a second call a
    // no-op instead of unregistering twice.
    public synchronized void unregisterVolumeClickListener() {
        Context baseContext = getBaseContext();
        if (baseContext != null && mSettingsContentObserver != null && mSettingsContentObserver.isRegistered()) {
            Logger.d(TAG, "unregisterVolumeClickListener: unregistering ...");
            baseContext.getContentResolver().unregisterContentObserver(mSettingsContentObserver);
            mSettingsContentObserver.setRegistered(false);
        }
    }

    // Dispatches one server packet by its runtime type. The typed classes mapped in
    // registerEventsHandlers are handled first and mostly return. An AsyncRequestStatus with a
    // start_conf action has no return, so it reaches the final else and is reposted there. After
    // the destroyed check come the PwEvents types, and any other packet is reposted unchanged.
    @Override
    public void onPwEvent(Object packet) {
        Logger.d(TAG, "onPwEvent " + packet);
        // Only changes for the logged-in extension update the dashboard, storing the flag as "1"
        // or "0"; events for other extensions are dropped without being reposted.
        if (packet instanceof DndEvent) {
            if (packet != null && ((DndEvent) packet).getExtension() != null) {
                if (((DndEvent) packet).getExtension().equals(App.app.profile.getExtension())) {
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
            if (((VmWaitingEvent) packet).getNewMessages() > 0) {
                getVoicemailList();
            }
            return;
        } else if (packet instanceof ExtensionHintEvent) {
            ExtensionHintEvent extensionHint = (ExtensionHintEvent) packet;
            App.app.setExtHint(extensionHint);
            ContentValues values = new ContentValues();
            values.put("hint", extensionHint.getHint());
            ExtensionsDao.update(App.db.getWritableDatabase(), extensionHint.getExtension(), values);
            mEventBus.post(packet);
            return;
        } else if (packet instanceof AsyncRequestStatus) {
            AsyncRequestStatus asyncRequestStatus = (AsyncRequestStatus) packet;
            Logger.d(TAG, "AsyncRequestStatus=" + asyncRequestStatus.getAction());

            if (asyncRequestStatus.getEvent().equals("event_async_req_status")) {
                // Marks the conference as started by this user and creates a dynamic conference
                // entry when confManager has no conference with this number, so the participant
                // has a place to go.
                if (asyncRequestStatus.getAction().equals("add_into_call")) {
                    App.app.confManager.setStartedByMe(asyncRequestStatus.getConferenceNumber());
                    Conference conf = App.app.confManager.getConferenceByNumber(asyncRequestStatus.getConferenceNumber());
                    Logger.d(TAG, "CONFF conf=" + conf);
                    if (conf == null) {
                        conf = new Conference();
                        conf.setName(getString(R.string.dynamic_conference));
                        conf.setNumber(asyncRequestStatus.getConferenceNumber());
                        App.app.confManager.getDynamicConferences().add(conf);
                    }

                    Conference.Participant participant = conf.getParticipantByNumber(asyncRequestStatus.getNumber());
                    if (participant == null) {
                        participant = new Conference.Participant();
                        conf.getParticipants().add(participant);
                    }
                    // A known extension shows its number and name; any other number fills both
                    // caller-id fields.
                    Extension extension = App.app.getExtension(asyncRequestStatus.getNumber());
                    if (extension != null) {
                        participant.setCid(extension.getExtension());
                        participant.setCidName(extension.getName());
                    } else {
                        participant.setCid(asyncRequestStatus.getNumber());
                        participant.setCidName(asyncRequestStatus.getNumber());
                    }
                    participant.setStatus(asyncRequestStatus.getState());
                    participant.setStatusText(asyncRequestStatus.getStateText());
                    // status 5: the participant could not be added
                    if (participant.getStatus() == 5) {
                        conf.getParticipants().remove(participant);
                        // The error text names the destination as "Name (ext)" when the number is
                        // in the extensions table, otherwise as the raw number.
                        Extension destinationExtension = ExtensionsDao.getByExtension(App.db.getReadableDatabase(), asyncRequestStatus.getNumber());
                        String destinationName = asyncRequestStatus.getNumber();
                        if (destinationExtension != null) {
                            destinationName = destinationExtension.getName() + " (" + destinationExtension.getExtension() + ")";
                        }
                        EventBus.getDefault().post(new PwEvents.ErrorAddingIntoCall(getString(R.string.could_not_add_into_call, destinationName, asyncRequestStatus.getStateText())));
                    }
                    // Posted in both cases, whether the participant was updated or removed, so
                    // conference screens refresh either way.
                    EventBus.getDefault().post(new PwEvents.ConferenceUpdatedByNumber(asyncRequestStatus.getConferenceNumber()));
                    return;

                } else if (asyncRequestStatus.getAction().equals("start_conf")) {
                    asyncRequestStatus.getRequestType();
                    // Only request type 1 updates the participant list here; other types skip this
                    // block.
                    if (asyncRequestStatus.getRequestType() == 1) {
                        Conference conf = App.app.confManager.getConferenceByNumber(asyncRequestStatus.getConferenceNumber());
                        Logger.d(TAG, "CONFF conf=" + conf);
                        if (conf == null) {
                            conf = new Conference();
                            conf.setName(getString(R.string.dynamic_conference));
                            conf.setNumber(asyncRequestStatus.getConferenceNumber());
                            App.app.confManager.getDynamicConferences().add(conf);
                        }

                        Conference.Participant participant = conf.getParticipantByNumber(asyncRequestStatus.getNumber());
                        if (participant == null) {
                            participant = new Conference.Participant();
                            conf.getParticipants().add(participant);
                        }
                        Extension extension = App.app.getExtension(asyncRequestStatus.getNumber());
                        if (extension != null) {
                            participant.setCid(extension.getExtension());
                            participant.setCidName(extension.getName());
                        } else {
                            participant.setCid(asyncRequestStatus.getNumber());
                            participant.setCidName(asyncRequestStatus.getNumber());
                        }
                        participant.setStatus(asyncRequestStatus.getState());
                        participant.setStatusText(asyncRequestStatus.getStateText());
                        EventBus.getDefault().post(new PwEvents.ConferenceUpdatedByNumber(asyncRequestStatus.getConferenceNumber()));
                    }
                }
                // A "call" action is posted here and goes no further.
                if (asyncRequestStatus.getAction().equals("call")) {
                    EventBus.getDefault().post(packet);
                    return;
                }
            }
        } else if (packet instanceof CallStartedEvent) {
            // Looks up the extension that onCallState stored for this SIP call id and maps it to
            // the server uid. A call whose SIP id onCallState never saw has no entry and skips the
            // mapping; the call is added either way.
            CallStartedEvent callStartedEvent = (CallStartedEvent) packet;
            Logger.d(TAG, "-new-onPwEvent event name: " + callStartedEvent.getEventName());
            String extension = App.app.callsManager.getOutgoingCallIds().get(callStartedEvent.getSipCallId());
            Logger.d(TAG, "ext=" + extension);
            // An empty lookup result means no mapping is recorded, so later uid lookups by
            // extension for this call find nothing.
            if (!TextUtils.isEmpty(extension)) {
                App.app.callsManager.getCallIds().put(extension, callStartedEvent.getUid());
            }
            Logger.d(TAG, "callsManager.getCallIds=" + App.app.callsManager.getCallIds());
            // on call started, add call
            Call call = callStartedEvent.getCall();
            App.app.callsManager.addCall(call);

            Logger.d(TAG, "calls ATM: " + App.app.callsManager.getCalls().size());

            EventBus.getDefault().post(packet);
            return;
        } else if (packet instanceof CallUpdatedEvent) {
            // Stores the number-to-uid mapping, updates the call, then refreshes the notification
            // for the matching pjsua call. The match uses the call's SIP call id when known,
            // otherwise the SIP-id-to-uid map that onIncomingCall fills.
            CallUpdatedEvent callUpdatedEvent = (CallUpdatedEvent) packet;
            Logger.d(TAG, "-new-onPwEvent event name: " + callUpdatedEvent.getEventName());
            App.app.callsManager.getCallIds().put(callUpdatedEvent.getNumber(), callUpdatedEvent.getUid());
            App.app.callsManager.updateCall(callUpdatedEvent);
            try {
                Call updatedCall = App.app.callsManager.getCallByUid(callUpdatedEvent.getUid());
                final List<CallInfo> calls = getCalls();
                Logger.w(TAG, "UpdatedCall:: " + updatedCall);
                Logger.w(TAG, "PJSUACALLS:: " + calls);
                Logger.w(TAG, "getSipCallIdsToUid:: " + App.app.callsManager.getSipCallIdsToUid().entrySet());
                if (updatedCall == null || updatedCall.getSipCallId() == null) {
                    // no sip call id on the call yet, look it up by uid
                    for (Map.Entry<String, String> entry : App.app.callsManager.getSipCallIdsToUid().entrySet()) {
                        // Only the first map entry carrying this uid is used; the inner loop stops
                        // at the first pjsua call with that SIP id.
                        if (Objects.equals(entry.getValue(), callUpdatedEvent.getUid())) {
                            for (CallInfo info : calls) {
                                if (Objects.equals(info.getCallId(), entry.getKey())) {
                                    CommonNotificationsManager.getInstance(this).showCallNotif(info);
                                    break;
                                }
                            }
                            break;
                        }
                    }
                } else {
                    // Calls that pjsua no longer has are skipped, so no notification is shown for
                    // them.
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
            return;
        } else if (packet instanceof CallStateEvent) {
            // Only event_call_finished changes state, removing the call from callsManager's list
            // by equals; event_call_connected is only reposted.
            CallStateEvent callStateEvent = (CallStateEvent) packet;
            Logger.d(TAG, "-new-onPwEvent event name: " + callStateEvent.getEventName());
            if (callStateEvent.getEventName().equals("event_call_finished")) {
                // remove finished call
                Call call = callStateEvent.getCall();
                App.app.callsManager.getCalls().remove(call);
                Logger.d(TAG, "calls ATM: " + App.app.callsManager.getCalls().size());
            }
            EventBus.getDefault().post(packet);
            return;
        } else if (packet instanceof ConferenceParticipantEvent) {
            // A participant event for a bridge confManager does not know triggers a full cmd_calls
            // refresh. The join, leave, mute or talking change below is still applied at once; the
            // refresh answer arrives later through fetchCalls.
            ConferenceParticipantEvent conferenceParticipantEvent = (ConferenceParticipantEvent) packet;
            Logger.d(TAG, "-new-onPwEvent: " + conferenceParticipantEvent);
            // getConference looks the bridge up by its uid, not its number.
            if (App.app.confManager.getConference(conferenceParticipantEvent.getUid()) == null) {
                fetchCalls();
            }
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
            return;
        }
        // Packets below are PwEvents types and anything unrecognised; after onDestroy they are
        // dropped, so no command or reconnect starts from a dead service.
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
            // status is compared with "on"; any other value, including "off" or an unexpected one,
            // counts as not blocked.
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
            // Another device took the session. appQuit is written with commit, which waits for the
            // write, so the flag is on disk before StopAllServicesEvent disconnects and stops this
            // service.
            CommonNotificationsManager.getInstance(this).showUserLoggedOnAnotherDeviceNotification();
            prefs.edit().putBoolean("appQuit", true).commit();
            mEventBus.post(new StopAllServicesEvent());
        } else if (packet instanceof PwEvents.VoicemailWaiting) {
            getVoicemailList();

        } else if (packet instanceof PwEvents.PwDisconnected) {
            // Posts a hint event for "all" with -1 first; the reconnect and SIP restart follow
            // only when the device has network and the profile is complete.
            mEventBus.post(new PwEvents.ExtensionHint("all", -1));
            Logger.i(TAG, "connection available: " + App.app.isConnected());
            if (App.app.isConnected() && App.app.profile.isCompleted()) {
                createAndConnect();
                EventBus.getDefault().post(new SipEvents.RestartStack());
            }

        } else if (packet instanceof AvatarChanged) {
            // For the own extension the new file name is saved to the profile and the event
            // reposted. For others the in-memory extension is updated and AvatarsDownloaded is
            // posted instead; an unknown extension only leads to that post.
            AvatarChanged avatarChanged = (AvatarChanged) packet;
            if (Objects.equals(App.app.profile.getExtension(), avatarChanged.getFromExtension())) {
                App.app.profile.setAvatarFileName(avatarChanged.getNewAvatar()).save();
                mEventBus.post(packet);
            } else {
                // Only the in-memory map is changed here; the extensions table keeps its old
                // avatar file name.
                Extension changed = App.app.extensions.get(avatarChanged.getFromExtension());
                if (changed != null) {
                    changed.setAvatarFileName(avatarChanged.getNewAvatar());
                }
                mEventBus.post(new PwEvents.AvatarsDownloaded());
            }
        } else {
            mEventBus.post(packet);
        }
    }

    @Override
    public void onPwConnected() {
        Logger.d(TAG, "onPwConnected");
        if (pwConnection != null) {
            pwConnection.login();
        } else
            createAndConnect();
    }

    @Override
    public void onPwInitComplete(List<JsonObject> initResult) {
        handleInitResponses(initResult);
        App.app.connectionStatus.setPwInitDone();
        registerEventsHandlers();
        checkIn();
        uploadPublicKey();
    }


    @Override
    public void onPwDisconnected(boolean manualDisconnect, Throwable error) {
        Logger.d(TAG, "onPwDisconnected manualDisconnect=" + manualDisconnect + " error=" + error);
    }

    @Override
    public void onPwConnectionError(Throwable error) {
        Logger.d(TAG, "onPwConnectionError error=" + error);
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
        destroyed = false;
        handler = new Handler();
        App.app.pwService = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Baseline for networkBroadcastReceiver, so a broadcast for the network already in use
        // when the receiver registers is ignored.
        currentNetworkType = getCurrentNetworkType();

        registerNetworkBroadcastReceiver();
        mEventBus.register(this);
        CommonNotificationsManager.getInstance(this).cancelLoggedOnOtherDevice();
        CommonNotificationsManager.getInstance(this).showServiceRunningNotif(this);

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Baseline for ConnectivityChangeReceiver, which handles a network change only when the
        // type differs from this value.
        networkType = getConnectivityType();

        registerConnectivityChangeReceiver();

        mediaManager = MediaManager.getInstance(this);

        // The codec defaults must exist before addAccount, which calls updateCodecPriorities and
        // reads both lists.
        setAllowedCodecs();
        setDisabledCodecs();

        try {
            startPjsua();
        } catch (PjSipException e) {
            e.printStackTrace();
            Logger.e(TAG, "Error starting pjsua: " + e);
            App.app.connectionStatus.setSipStatus(false, accountStatusCode, e.getMessage());
        }

        // The account is added only when off mobile data or with sipOverMobile on, and only when a
        // network exists; otherwise onStartCommand or the connectivity receivers add it later.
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

        // Watches cellular calls so SIP calls can be held, resumed and kept quiet around them;
        // without READ_PHONE_STATE there is no listener.
        if (Permissions.isGranted(this, "android.permission.READ_PHONE_STATE") && telephonyManager != null) {
            phoneStateListener = new CustomPhoneStateListener();
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Created here but not registered; registerVolumeClickListener attaches it.
        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
    }

    // Builds the PW connection on first use from the profile's server address and port, then
    // connects. Later calls reuse the same object, so a changed profile address does not reach an
    // existing connection.
    private void createAndConnect() {
        // Publishes the instance again in case App.app.pwService was cleared since onCreate.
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

    public boolean isPwConnectionEstablished() {
        return pwConnection != null && pwConnection.isInState(PwConnection.STATE_READY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d(TAG, "onStartCommand startId=" + startId);
        if (!mServiceIsStarted) {
            mServiceIsStarted = true;
        }

        this.startId = startId;
        //connect only with internet access.
        if (App.app.isConnected() && !App.app.profile.isLoggedOut()) {
            Logger.d(TAG, "onStartCommand:Create and connect app is connected");
            createAndConnect();
        }

        // skipSip is true on mobile data while sipOverMobile is off; then the status shows SIP as
        // disabled on mobile and no account is added.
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
        return mAllowRebind;
    }

    @Override
    public void onRebind(Intent intent) {
        Logger.d(TAG, "onRebind");
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        destroyed = true;
        mEventBus.unregister(this);
        App.app.pwService = null;

        MediaManager.getInstance(this).stopRingAndUnfocus();
        MediaManager.getInstance(this).unsetAudioInCall();

        // The status update runs inside the disconnect callback, so it can happen after onDestroy
        // has returned.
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

        try {
            // Caught because StopAllServicesEvent may already have unregistered this receiver, and
            // unregistering a receiver twice throws.
            unregisterReceiver(networkBroadcastReceiver);
        } catch (Exception e) {
            Logger.w(TAG, "networkBroadcastReceiver not registered");
        }

        // Same permission and null checks as in onCreate, so the listener is detached only when it
        // was attached.
        if (Permissions.isGranted(this, "android.permission.READ_PHONE_STATE") && telephonyManager != null
                && phoneStateListener != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        CommonNotificationsManager.getInstance(this).cancelCallNotifs();

        unregisterConnectivityChangeReceiver();

        EventBus.getDefault().unregister(this);

        // pjsua is used without a null check, so it must have been created in onCreate.
        pjsua.destroy2(0);

        App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.network_disconnected));

        if (mediaManager != null) {
            mediaManager.stop();
        }

        super.onDestroy();
    }

    // Active network type from ConnectivityManager, or -1 when no network is active.
    int getCurrentNetworkType() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null ? activeNetwork.getType() : -1;
    }

    // PW-side connectivity handling. A change of active network type reconnects PW when logged in
    // and posts ConnectivityChanged; losing the network marks PW down and disconnects. For
    // example, switching from Wi-Fi (type 1) to mobile (type 0) reconnects and posts mobile
    // connected, while a repeated type-1 broadcast on Wi-Fi does nothing.
    void registerNetworkBroadcastReceiver() {
        networkBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "onReceive android.net.conn.CONNECTIVITY_CHANGE");
                if (destroyed) {
                    Logger.w(TAG, "PwService destroyed, not handling network change");
                    return;
                }
                ConnectivityManager cm = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

                ConnectivityEvents.ConnectivityChanged event = new ConnectivityEvents.ConnectivityChanged();
                // The event starts as not connected and is posted only on a type change, after
                // being set to mobile or other.
                event.setNotConnected();

                if (null != activeNetwork) {
                    Logger.i(TAG, "currentNetworkType: " + currentNetworkType + "  activeNetwork type: " + activeNetwork.getType());
                    // Comparing against currentNetworkType filters out repeated broadcasts for the
                    // same network.
                    if (currentNetworkType != activeNetwork.getType()) {
                        currentNetworkType = activeNetwork.getType();

                        // Reconnection needs a completed, logged-in profile; otherwise only the
                        // event is posted.
                        if (App.app.profile.isCompleted() && !App.app.profile.isLoggedOut()) {
                            Logger.d("TAG", "onReceive:Create and connect network changed");
                            createAndConnect();
                        }

                        // Every type other than TYPE_MOBILE is reported as "other".
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                            event.setMobileConnected();

                        } else {
                            event.setOtherConnected();
                        }
                        mEventBus.post(event);
                    }
                } else {
                    // disconnect
                    currentNetworkType = -1;
                    // currentNetworkType was reset to -1 just before this line, so the next
                    // available network of any type counts as a change and reconnects.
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
        // This is the same action as ConnectivityManager.CONNECTIVITY_ACTION, so this receiver and
        // ConnectivityChangeReceiver both get each broadcast.
        registerReceiver(networkBroadcastReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /**
     * Asks the PBX to call the user's own phone first and then the given number. Without a
     * pwConnection yet (no network since the service started) the callback fails at once.
     */
    private void placeCallback(String number) {
        if (pwConnection == null) {
            PwEvents.CallbackFailed callbackFailed = new PwEvents.CallbackFailed();
            callbackFailed.message = getString(R.string.network_disconnected);
            EventBus.getDefault().post(callbackFailed);
            return;
        }
        // The action id goes both into the JSON action and into PwCommandBody's own id.
        PwCommandBody commandBody = new PwCommandBody("call");
        commandBody.getAction().addProperty("action", "call");
        commandBody.getAction().addProperty("actionid", "ACTION_CALLBACK");
        commandBody.setActionId("ACTION_CALLBACK");
        String fromNumber = App.app.profile.getPhoneNumber();
        // With AUTO_NUMBER_FORMATTING on, the profile's number is formatted with the profile
        // country code and the PBX country prefix before it is sent as from_number.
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
                // Server failures post CallbackFailed, while a transport error posts a
                // CallbackResp with success false, so callers must listen for both.
                if (!pwResponse.isSuccessful()) {
                    PwEvents.CallbackFailed callbackFailed = new PwEvents.CallbackFailed();
                    callbackFailed.message = pwResponse.getErrorMessage();
                    EventBus.getDefault().post(callbackFailed);
                }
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

    // Decodes the file behind a file URI, re-encodes it as JPEG at quality 100 and then as
    // Base64.DEFAULT text, which inserts line breaks.
    private String encodeAvatarBase64(String avatarUri) {
        Logger.d(TAG, "encodeAvatarBase64 avatarUri=" + avatarUri);

        // Only the URI's path is used, so the URI must point to a local file.
        Bitmap bitmap = BitmapFactory.decodeFile(Uri.parse(avatarUri).getPath());

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();

        return Base64.encodeToString(byteArray, Base64.DEFAULT);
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
                    // Entries are read in list order, with pairs in each map's own iteration
                    // order.
                    for (int i = 0; i < response.getPhones().size(); i++) {
                        Map<String,String> phoneMap = response.getPhones().get(i);
                        Set<Map.Entry<String,String>> entrySet = phoneMap.entrySet();
                        for (Map.Entry<String,String> entry : entrySet) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            phoneNumbers.add(new PhoneNumber(key, value));
                        }
                    }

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
        for (CallbackPhoneNumber callbackPhoneNumber : event.phoneNumbers) {
            String number = callbackPhoneNumber.getPhoneNumber();
            // Formatting uses only the PBX country prefix, not the profile's country code.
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartStopPwEvents event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        // Without a connection there is nothing to stop; a new connection starts with events on.
        if (pwConnection == null) {
            return;
        }
        // Events go off only when no activity is in the foreground and pjsua reports zero calls;
        // one foreground activity or one call keeps them on.
        boolean currentNoEvents = App.app.foregroundActivities.isEmpty() && getCallsCount() == 0;

        if (mNoPwEvents == currentNoEvents) {
            return;
        } else {
            // The flag changes before the reply arrives, so a failed command is not resent while
            // the computed state stays the same.
            mNoPwEvents = currentNoEvents;
        }

        Logger.i(TAG, "noEvents=" + mNoPwEvents);

        PwCommandBody commandBody = new PwCommandBody("cmd_start_stop_events");
        // start is 0 to stop events and 1 to start them.
        commandBody.getAction().addProperty("start", mNoPwEvents ? 0 : 1);

        PwCommand<MobilePhonesResponse> call = pwConnection.preparePwCommand(commandBody, MobilePhonesResponse.class);
        call.enqueue(new PwCommand.Callback<MobilePhonesResponse>() {
            @Override
            public void onCompleted(MobilePhonesResponse response) {
                Logger.d(TAG, "ACTION_START_STOP_EVENTS call.enqueue onCompleted: " + response);

                // The catch-up requests run only after a successful start, never after a stop.
                if (response.isSuccessful() && !mNoPwEvents) {
                    refreshHints();

                    if (PbxwareConfig.getInstance(App.app).canBlockCallerId()
                            && PbxwareConfig.getInstance(App.app).canForwardCall()) {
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

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckForUpdates pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DownloadAvatars pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.RefreshHints pwEvent){
        Logger.d(TAG, "[onEvent " + pwEvent.getClass().getSimpleName()+"]");
        refreshHints();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.BlockCallerId pwEvent){
        // block is 2 for the next call only, otherwise 1 or 0 from blocked. nextCallOnly wins when
        // both flags are set.
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());

        PwCommandBody commandBody = new PwCommandBody("cmd_block_callerid");
        // Success and failure both post CallerIdSettingsUpdated; a failure carries the error text
        // through setError.
        if(pwEvent.nextCallOnly) {
            commandBody.getAction().addProperty("block", 2);
        } else {
            commandBody.getAction().addProperty("block", pwEvent.blocked? 1:0);
        }

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onCompleted: " + pwResponse);
                if(pwResponse.isSuccessful()) {
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
                } else {
                    mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(pwResponse.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_BLOCK_CALLER_ID call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.CallerIdSettingsUpdated().setError(throwable.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SetCallForwardingEnabled pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());

        PwCommandBody commandBody = new PwCommandBody("cmd_call_forwarding");
        commandBody.getAction().addProperty("on", pwEvent.enabled? 1: 0);
        // cf_number is left out for a null or empty number.
        if (!TextUtils.isEmpty(pwEvent.number)) {
            commandBody.getAction().addProperty("cf_number", pwEvent.number);
        }

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse pwResponse) {
                Logger.d(TAG, "ACTION_CALL_FORWARDING call.enqueue onCompleted: " + pwResponse);
                if(pwResponse.isSuccessful()) {
                    mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setSuccessful());
                } else {
                    mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setError(pwResponse.getErrorMessage()));
                }
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_CALL_FORWARDING call.enqueue onError " + throwable);
                mEventBus.post(new PwEvents.CallForwardingSettingsUpdated().setError(throwable.getMessage()));
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.CheckEnhancedServices pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());

        fetchEnabledEnhancedServices();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SipEvents.GetCallInfo event) {
        Logger.d(TAG, "onEvent SipEvents.GetCallInfo callId=" + event.callId);
        try {
            CallInfo info = pjsua.callGetInfo(event.callId);
            CallStats stats = pjsua.getCallStats(event.callId);
            CallStats.RtcpStreamStats tx = stats.getTxRtcpStreamStats();
            CallStats.RtcpStreamStats rx = stats.getRxRtcpStreamStats();
            List<CallInfoParameter> params = new ArrayList<>();
            params.add(new CallInfoParameter("Remote", info.getRemoteInfo()));
            params.add(new CallInfoParameter("State", info.getStateText()));
            params.add(new CallInfoParameter("Duration", info.getConnectDuration() + " s"));
            params.add(new CallInfoParameter("Codec", stats.getCodecName() + "@" + stats.getCodecClockRate() + "kHz"));
            // Average bit rates are divided by 1000.0, so 64000 bps shows as "64.0".
            params.add(new CallInfoParameter("Bit rate tx / rx (kbps)", tx.getAvgBps() / 1000.0f + " / " + rx.getAvgBps() / 1000.0f));
            params.add(new CallInfoParameter("Max jitter tx / rx", tx.getJitterMax() + " / " + rx.getJitterMax()));
            params.add(new CallInfoParameter("Packet loss tx / rx (%)", tx.getPacketLossPercentage() + " / " + rx.getPacketLossPercentage()));
            EventBus.getDefault().post(new SipEvents.CallInfo(params));
        } catch (PjSipException e) {
            Logger.w(TAG, "Error getting call info: " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SipEvents.RestartStack pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());
        start(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchDashboardData pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent.getClass().getSimpleName());
        fetchDashboardData();
    }

    // Error code put on failure events when a command got no reply at all (onError), as opposed to
    // codes taken from server replies.
    private static final int NETWORK_ERROR = -1;

    // Every completed reply replaces App.app.dashboardResponse, which the DND, forwarding and
    // caller-id branches of onPwEvent later change in place.
    private void fetchDashboardData() {
        PwCommandBody commandBody = new PwCommandBody("cmd_get_dashboard_data");

        String actionId = "dashboard_action_id";
        commandBody.getAction().addProperty("actionid", actionId);

        commandBody.setActionId(actionId);
        PwCommand<DashboardResponse> call = pwConnection.preparePwCommand(commandBody, DashboardResponse.class);
        call.enqueue(new PwCommand.Callback<DashboardResponse>() {
            @Override
            public void onCompleted(DashboardResponse dashboardResponse) {
                Logger.d(TAG, " call.enqueue onCompleted");
                // Stored without checking isSuccessful, and the same object is sent in
                // DashboardDataFetched.
                App.app.dashboardResponse = dashboardResponse;
                mEventBus.post(new PwEvents.DashboardDataFetched().setDashboardResponse(dashboardResponse));
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "call.enqueue onError " + throwable);
                PwEvents.DashboardDataFetched dataFetched = new PwEvents.DashboardDataFetched();
                dataFetched.setErrorCode(NETWORK_ERROR);
                dataFetched.setErrorMessage(throwable.getMessage());
                mEventBus.post(dataFetched);
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.JoinConference pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody commandBody = new PwCommandBody("start_conf");
        JsonObject actionRoot = commandBody.getAction();

        actionRoot.addProperty("actionid", "ACTION_JOIN_CONFERENCE");
        actionRoot.addProperty("device", 3);
        actionRoot.addProperty("number", pwEvent.getConferenceNumber());

        // A null dynamic id means a static conference and sends only the number.
        String dynamicId = pwEvent.getDynamicConferenceId();
        if (dynamicId != null) {
            actionRoot.addProperty("dynamic-meetme", 1);
            actionRoot.addProperty("join-dynamic-meetme-id", dynamicId);
            Logger.d(TAG, "JOINING DYNAMIC CONFERENCE: " + dynamicId);
        }

        JsonArray participantsArray = new JsonArray();
        // Unlike AddToCall and StartConference, numbers are not passed through
        // PhoneNumberUtils.normalize here.
        for (String number : pwEvent.getParticipantNumbers()) {
            participantsArray.add(number);
        }
        actionRoot.add("numbers", participantsArray);
        commandBody.setActionId("ACTION_JOIN_CONFERENCE");

        PwCommand<JsonObject> call = pwConnection.preparePwCommand(commandBody, JsonObject.class);

        call.enqueue(new PwCommand.Callback<JsonObject>() {
            @Override
            public void onCompleted(JsonObject response) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_JOIN_CONFERENCE call.enqueue onError " + throwable);
            }
        });
    }

    // Sends dnd as "1" or "0". Success and failure post the same DndSettingsUpdated, so listeners
    // must read the resulting state from dashboardResponse, which DndEvent updates.
    public void setDndStatus(boolean dnd) {
        Logger.d(TAG, "setDndStatus dnd=" + dnd);

        PwCommandBody commandBody = new PwCommandBody("cmd_dnd");
        commandBody.getAction().addProperty("actionid", "ACTION_DND");
        commandBody.getAction().addProperty("dnd", dnd ? "1" : "0");
        commandBody.setActionId("ACTION_DND");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_DND call.enqueue onCompleted: " + response);
                // The response is only logged; no success check decides what is posted.
                EventBus.getDefault().post(new PwEvents.DndSettingsUpdated());
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_DND call.enqueue onError " + throwable);
                EventBus.getDefault().post(new PwEvents.DndSettingsUpdated());
            }
        });
    }

    // Registers this device's push token with the server. The command is built in the success
    // listener, so a failed token lookup sends nothing, and pwConnection is read when the token
    // arrives.
    private void checkIn() {
        Logger.d(TAG, "checkIn");
        // The default FirebaseApp is initialised before the instance id is requested.
        FirebaseApp.initializeApp(this);
        Task task = FirebaseInstanceId.getInstance().getInstanceId();
        //noinspection unchecked
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String deviceToken = instanceIdResult.getToken();

                PwCommandBody commandBody = new PwCommandBody("cmd_pns_checkin");
                commandBody.getAction().addProperty("actionid", "ACTION_CHECK_IN");
                commandBody.getAction().addProperty("token", deviceToken);
                commandBody.getAction().addProperty("version", "5.3.6-stable+build.193");
                commandBody.setActionId("ACTION_CHECK_IN");

                PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);

                call.enqueue(new PwCommand.Callback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse response) {
                        Logger.d(TAG, "ACTION_CHECK_IN call.enqueue onCompleted: " + response);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_CHECK_IN call.enqueue onError " + throwable);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.KickParticipant pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody commandBody = new PwCommandBody("kick");
        commandBody.getAction().addProperty("actionid", "ACTION_KICK_PARTICIPANT");
        commandBody.getAction().addProperty("bridge_uid", pwEvent.getConferenceId());
        commandBody.getAction().addProperty("participant_uid", pwEvent.getParticipantId());
        commandBody.setActionId("ACTION_KICK_PARTICIPANT");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.MuteParticipant pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody commandBody = new PwCommandBody("mute");
        commandBody.getAction().addProperty("actionid", "ACTION_MUTE_PARTICIPANT");
        commandBody.getAction().addProperty("bridge_uid", pwEvent.getConferenceId());
        commandBody.getAction().addProperty("participant_uid", pwEvent.getParticipantId());
        // Like the kick command, confManager is not updated here; only a later event_conf_mute
        // changes the participant's state.
        commandBody.getAction().addProperty("mute", pwEvent.isMuted()? "1" : "0");
        commandBody.setActionId("ACTION_MUTE_PARTICIPANT");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);

        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onCompleted: " + response);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_KICK_PARTICIPANT call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.AddToCall pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody commandBody = new PwCommandBody("add_into_call");
        commandBody.getAction().addProperty("actionid", "ACTION_ADD_TO_CALL");

        commandBody.getAction().addProperty("call_id", pwEvent.getCallUid());

        JsonArray participantsArray = new JsonArray();
        for (String number : pwEvent.getParticipantNumbers()) {
            // Each number is normalised before sending.
            participantsArray.add(PhoneNumberUtils.normalize(number));
        }
        commandBody.getAction().add("numbers", participantsArray);
        commandBody.setActionId("ACTION_ADD_TO_CALL");

        Logger.d(TAG, "ACTION_ADD_TO_CALL pwAction: " + commandBody);

        PwCommand<AddToCallResponse> call = pwConnection.preparePwCommand(commandBody, AddToCallResponse.class);
        call.enqueue(new PwCommand.Callback<AddToCallResponse>() {
            @Override
            public void onCompleted(AddToCallResponse response) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onCompleted: " + response);
                // A new event object is made per reply, with success or the error fields filled.
                PwEvents.AddToCallResponse event = new PwEvents.AddToCallResponse();
                if(response.isSuccessful()) {
                    event.setSuccessful(true);
                    event.setConferenceNumber(response.getConferenceNumber());

                } else {
                    event.setErrorMessage(response.getErrorMessage());
                    event.setErrorCode(response.getErrorCode());
                }
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_ADD_TO_CALL call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StartConference pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
        // useSipMobile is true only on mobile data with sipOverMobile off, that is when SIP must
        // not be used.
        boolean useSipMobile = App.app.isMobileConnected() && !sipOverMobile;

        PwCommandBody commandBody = new PwCommandBody("start_conf");
        commandBody.getAction().addProperty("actionid", "ACTION_START_CONFERENCE");
        if (useSipMobile) {
            // On mobile data without SIP, the conference calls the profile's phone number
            String from = App.app.profile.getPhoneNumber();
            if (App.app.prefs.getBoolean("AUTO_NUMBER_FORMATTING", false)) {
                from = PhoneNumberUtils.formatNumber(from,
                        App.app.profile.getCountryCode(), App.app.profile.getPbxCountryPrefix());
            }
            commandBody.getAction().addProperty("from_number", from);
        } else {
            // Otherwise the conference calls the app's SIP device
            commandBody.getAction().addProperty("device", 3);
        }
        long time = System.currentTimeMillis();
        // A dynamic or numberless conference gets the current time in milliseconds as its number,
        // such as 1234567890123, recorded with setStartedByMe so later status events for that
        // number are known as this user's.
        if(pwEvent.isDynamic() || TextUtils.isEmpty(pwEvent.getNumber())) {
            commandBody.getAction().addProperty("dynamic-meetme", 1);
            commandBody.getAction().addProperty("number", time);
            App.app.confManager.setStartedByMe(String.valueOf(time));
        } else {
            commandBody.getAction().addProperty("number", pwEvent.getNumber());
        }

        JsonArray participantsArray = new JsonArray();
        for (String number : pwEvent.getParticipantNumbers()) {
            participantsArray.add(PhoneNumberUtils.normalize(number));
        }
        commandBody.getAction().add("numbers", participantsArray);
        commandBody.setActionId("ACTION_START_CONFERENCE");

        Logger.d(TAG, "pwAction=" + commandBody);
        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_START_CONFERENCE call.enqueue onCompleted: " + response);
                // Success sets success to 1; other outcomes copy the server error message and
                // code.
                StartConferenceResponse event = new StartConferenceResponse();
                if(response.isSuccessful()) {
                    event.setSuccess(1);
                } else {
                    event.setErrorMessage(response.getErrorMessage());
                    event.setErrorCode(response.getErrorCode());
                }
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_START_CONFERENCE call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.FetchCalls pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);
        fetchCalls();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.SwitchDevice pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);

        PwCommandBody commandBody = new PwCommandBody("switch_device");
        commandBody.getAction().addProperty("call_id", pwEvent.getCallId());
        commandBody.setActionId("ACTION_SWITCH_DEVICE");

        PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);
        call.enqueue(new PwCommand.Callback<PwResponse>() {
            @Override
            public void onCompleted(PwResponse response) {
                Logger.d(TAG, "ACTION_SWITCH_DEVICE call.enqueue onCompleted: " + response);

                response.isSuccessful();
            }

            @Override
            public void onError(Throwable throwable) {
                Logger.d(TAG, "ACTION_SWITCH_DEVICE call.enqueue onError " + throwable);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DeleteToken pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);
        Task task = FirebaseInstanceId.getInstance().getInstanceId();
        //noinspection unchecked
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String deviceToken = instanceIdResult.getToken();

                PwCommandBody commandBody = new PwCommandBody("cmd_pns_delete_token");
                commandBody.getAction().addProperty("token", deviceToken);
                commandBody.setActionId("ACTION_DELETE_TOKEN");

                // A failed token lookup sends nothing.
                PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);

                call.enqueue(new PwCommand.Callback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse response) {
                        Logger.d(TAG, "ACTION_DELETE_TOKEN call.enqueue onCompleted: " + response);
                        response.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_DELETE_TOKEN call.enqueue onError " + throwable);
                    }
                });
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.StopNotifications pwEvent){
        Logger.d(TAG, "onEvent " + pwEvent);
        Task task = FirebaseInstanceId.getInstance().getInstanceId();
        //noinspection unchecked
        task.addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                PwCommandBody commandBody = new PwCommandBody("cmd_stop_notifications");
                String deviceToken = instanceIdResult.getToken();
                commandBody.getAction().addProperty("token", deviceToken);
                commandBody.setActionId("ACTION_STOP_NOTIFICATION");

                PwCommand<PwResponse> call = pwConnection.preparePwCommand(commandBody, PwResponse.class);

                call.enqueue(new PwCommand.Callback<PwResponse>() {
                    @Override
                    public void onCompleted(PwResponse response) {
                        Logger.d(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onCompleted: " + response);
                        response.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Logger.d(TAG, "ACTION_STOP_NOTIFICATION call.enqueue onError " + throwable);
                    }
                });
            }
        });
    }


    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.HangupCall event) {
        Logger.d(TAG, "onEvent " + event);
        final PwCommandBody pwCommandBody = new PwCommandBody("hangup");
        pwCommandBody.getAction().addProperty("call_id", event.getCallId());
        pwCommandBody.setActionId("ACTION_HANGUP_CALL");
        pwConnection.preparePwCommand(pwCommandBody, com.zenvavan.glocomgo.pw.model.PwResponse.class).enqueue(
                new PwCommand.Callback<com.zenvavan.glocomgo.pw.model.PwResponse>() {
                    @Override
                    public void onCompleted(com.zenvavan.glocomgo.pw.model.PwResponse response) {
                        Logger.d(TAG, "ACTION_HANGUP_CALL call.enqueue onCompleted: " + response);
                        response.isSuccessful();
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_HANGUP_CALL call.enqueue onError " + t);
                    }
                });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String actionId) {
        Logger.d(TAG, "onEventad " + actionId);
        if (actionId.equals("ACTION_CHECK_FOR_UPDATES")) {
            checkForUpdates(false);
        }
    }

    // Requests the meet-me list; the reply is only logged. Static conferences are set from the
    // cmd_meetme_list init reply in handleInitResponses.
    private void fetchMeetmeList() {
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_meetme_list");
        pwCommandBody.getAction().addProperty("actionid", "ACTION_MEETME_LIST");
        pwCommandBody.setActionId("ACTION_MEETME_LIST");
        pwConnection.preparePwCommand(pwCommandBody, JsonObject.class).enqueue(
                new PwCommand.Callback<JsonObject>() {
                    @Override
                    public void onCompleted(JsonObject response) {
                        Logger.d(TAG, " call.enqueue onCompleted: " + response);
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "call.enqueue onError " + t);
                    }
                });
    }

    // On success the server's calls replace callsManager's calls and conferences are merged.
    // ActiveCallsFetched carrying the response is posted whether the server succeeded or not.
    // Unlike the init path, dynamic conferences are not cleared first, so known ones are updated
    // in place.
    public void fetchCalls() {
        Logger.d(TAG, "fetchCalls");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_calls");
        pwCommandBody.setActionId("ACTION_CALLS");
        pwConnection.preparePwCommand(pwCommandBody, CallsResponse.class).enqueue(
                new PwCommand.Callback<CallsResponse>() {
                    @Override
                    public void onCompleted(CallsResponse response) {
                        Logger.d(TAG, "ACTION_CALLS call.enqueue onCompleted: " + response);
                        Logger.d(TAG, "ACTION_CALLS success: " + response.isSuccessful());
                        // A server error leaves callsManager and confManager unchanged.
                        if (response.isSuccessful()) {
                            App.app.callsManager.setCalls(response.getCalls());
                            handleConferences(response.getConferences());
                        }
                        Logger.d(TAG, "calls in callsManager: " + App.app.callsManager.getCalls());
                        // Subscribers get the whole response and must check isSuccessful
                        // themselves.
                        mEventBus.post(new PwEvents.ActiveCallsFetched().setCallsResponse(response));
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "call.enqueue onError " + t);
                        // Failure event with error code NETWORK_ERROR and the throwable's message,
                        // which may be null.
                        PwEvents.ActiveCallsFetched event = new PwEvents.ActiveCallsFetched();
                        event.setErrorMessage(t.getMessage());
                        event.setErrorCode(NETWORK_ERROR);
                        mEventBus.post(event);
                    }
                });
    }

    // On success writes the blocked flag into the shared dashboardResponse and posts
    // CallerIdSettingsUpdated; errors are only logged.
    private void checkCallerIdBlockedStatus() {
        Logger.d(TAG, "checkCallerIdBlockedStatus");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_block_callerid_status");
        pwConnection.preparePwCommand(pwCommandBody, CallerIdStatusResponse.class).enqueue(
                new PwCommand.Callback<CallerIdStatusResponse>() {
                    @Override
                    public void onCompleted(CallerIdStatusResponse response) {
                        Logger.d(TAG, "ACTION_BLOCK_CALLER_ID_STATUS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            App.app.dashboardResponse.setCallerIdBlocked(
                                    response.getBlocked());
                            mEventBus.post(new PwEvents.CallerIdSettingsUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_BLOCK_CALLER_ID_STATUS call.enqueue onError " + t);
                    }
                });
    }

    // On success posts CallForwardingSettingsUpdated; errors are only logged.
    private void checkCallForwardingStatus() {
        Logger.d(TAG, "getCallForwardingStatus");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_call_forwarding_status");
        pwConnection.preparePwCommand(pwCommandBody, CallForwardingStatusResponse.class).enqueue(
                new PwCommand.Callback<CallForwardingStatusResponse>() {
                    @Override
                    public void onCompleted(CallForwardingStatusResponse response) {
                        Logger.d(TAG, "ACTION_CALL_FORWARDING_STATUS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            if (response.getNumbers().size() > 0) {
                                String number = response.getNumbers().get(0);
                            }
                            mEventBus.post(new PwEvents.CallForwardingSettingsUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_CALL_FORWARDING_STATUS call.enqueue onError " + t);
                    }
                });
    }

    // On success posts the response object itself; server errors post nothing.
    public void fetchCallerIdNumbers() {
        Logger.d(TAG, "fetchCallerIdNumbers");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_callerid_numbers");
        pwConnection.preparePwCommand(pwCommandBody, CallerIdNumbersResponse.class).enqueue(
                new PwCommand.Callback<CallerIdNumbersResponse>() {
                    @Override
                    public void onCompleted(CallerIdNumbersResponse response) {
                        Logger.d(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(response);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        // A transport error posts EnhancedServicesUpdated rather than a caller-id
                        // event.
                        Logger.d(TAG, "ACTION_CALLER_ID_NUMBERS call.enqueue onError " + t);
                        mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                    }
                });
    }

    // Only a successful reply saves the enabled list to PbxwareConfig, but EnhancedServicesUpdated
    // is posted in every outcome.
    private void fetchEnabledEnhancedServices() {
        Logger.d(TAG, "fetchEnabledEnhancedServices");
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_get_enhanced_services");
        // no other params are needed
        pwConnection.preparePwCommand(pwCommandBody, EnhancedServicesResponse.class).enqueue(
                new PwCommand.Callback<EnhancedServicesResponse>() {
                    @Override
                    public void onCompleted(EnhancedServicesResponse response) {
                        Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            PbxwareConfig.getInstance(App.app)
                                    .setEnabledEnhancedServices(response.getEnabled())
                                    .save();
                            mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                        } else {
                            mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_ENHANCED_SERVICES call.enqueue onError " + t);
                        mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                    }
                });
    }

    // Writes each returned hint into the extensions table on the callback thread, clearing one
    // ContentValues per row, then posts ExtensionsLoaded. Unlike fetchExtensionHints it does not
    // update App.app's in-memory hints or use the executor.
    private void refreshHints() {
        final PwCommandBody pwCommandBody = new PwCommandBody("cmd_hints");
        pwConnection.preparePwCommand(pwCommandBody, HintsResponse.class).enqueue(
                new PwCommand.Callback<HintsResponse>() {
                    @Override
                    public void onCompleted(HintsResponse response) {
                        Logger.d(TAG, "ACTION_HINTS call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            ContentValues cv = new ContentValues();
                            for (HintsResponse.ExtHint hint : response.getHints()) {
                                // Clearing before each put stops one row's values from reaching
                                // the next.
                                cv.clear();
                                cv.put("hint", hint.getHint());
                                ExtensionsDao.update(App.db.getWritableDatabase(), hint.getExtension(), cv);
                            }
                            mEventBus.post(new PwEvents.ExtensionsLoaded());
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "ACTION_HINTS call.enqueue onError " + t);
                    }
                });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(final PwEvents.ResolveDnsEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        doResolveDns(event.emailAddress, new ResolveDnsListener() {
            @Override
            public void onDone(String serverAddress, int serverPort) {
                // The resolved address and port are saved to the profile; createAndConnect reads
                // them when it builds a new connection.
                App.app.profile.setServerAddress(serverAddress)
                        .setServerPort(serverPort)
                        .save();

                mEventBus.post(new PwEvents.DnsResolutionDone());
            }

            @Override
            public void onDnsResolutionFailed() {
                PwEvents.DnsResolutionDone event =  new PwEvents.DnsResolutionDone();
                event.success = false;
                mEventBus.post(event);
            }
        });
    }

    // Only logs; no voicemail command is sent.
    private void checkVoiceMail() {
        Logger.d(TAG, "checkVoiceMail");
    }

    // The reply is handled on the executor because handleVoicemailResponse rewrites the voicemail
    // table.
    private void getVoicemailList() {
        Logger.d(TAG, "getVoicemailList");
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_vm_list");
        pwConnection.preparePwCommand(pwCommandBody, VoicemailResponse.class).enqueue(
                new PwCommand.Callback<VoicemailResponse>() {
                    @Override
                    public void onCompleted(final VoicemailResponse response) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onCompleted: " + response);
                        if (response.isSuccessful()) {
                            // Server errors and transport errors are only logged, so the stored
                            // list stays as it was.
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    handleVoicemailResponse(response);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_LIST call.enqueue onError " + t);
                    }
                });
    }

    // Order matters: the new messages are compared with the saved NEW folder before the table is
    // wiped, otherwise every message would count as unseen. Then the table is replaced, the
    // profile count set, and the unseen list posted for notifications.
    private void handleVoicemailResponse(VoicemailResponse response) {
        // folder 0 holds new voicemails, folder 1 old ones
        for (Voicemail newVM : response.getNewVm()) {
            newVM.setFolder(VoicemailFragment.NEW);
        }
        for (Voicemail oldVM : response.getOld()) {
            oldVM.setFolder(VoicemailFragment.OLD);
        }
        // Must run before deleteAll below, because it reads the rows that deleteAll removes.
        List<Voicemail> newVoicemails = filterNewVoicemailsForNotification(
                response.getNewVm());

        Voicemail.deleteAll(App.db.getWritableDatabase());
        Voicemail.saveAll(App.db.getWritableDatabase(), response.getNewVm());
        Voicemail.saveAll(App.db.getWritableDatabase(), response.getOld());

        // The profile count is the number of new messages in the reply, such as 3, not the number
        // of unseen ones.
        int newVoicemailCount = response.getNewVm().size();
        App.app.profile.setVoicemailCount(newVoicemailCount);
        mEventBus.post(new PwEvents.VoicemailListFetched(newVoicemails));
    }

    /**
     * Checks database if new voicemails from response already exist for not bothering users with
     * notifications about voicemails they already know of
     */
    private List<Voicemail> filterNewVoicemailsForNotification(List<Voicemail> voicemails) {
        List<Voicemail> newVoicemails = new ArrayList<>();
        List<Voicemail> oldSavedVoicemails = Voicemail.retrieveVoicemailsByFolder(
                App.db.getReadableDatabase(), VoicemailFragment.NEW);
        for (Voicemail voicemail : voicemails) {
            // contains uses Voicemail.equals, so what counts as already known depends on that
            // method.
            if (!oldSavedVoicemails.contains(voicemail)) {
                Logger.d(TAG, "New Voicemail Added to notification list");
                newVoicemails.add(voicemail);
            }
        }
        return newVoicemails;
    }


    // Base64 content is decoded and written on the executor, and then VoicemailFile with the file
    // name is posted. Failures post VoicemailFile with the requested name and the error text.
    private void fetchVoicemailFile(final PwEvents.FetchVoicemailFile fetchVoicemailFileEvent) {
        Logger.d(TAG, "fetchVoicemailFile " + fetchVoicemailFileEvent);
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_vm_get_file");
        pwCommandBody.getAction().addProperty("file", fetchVoicemailFileEvent.getFileName());
        pwCommandBody.getAction().addProperty("folder", fetchVoicemailFileEvent.getFolder());
        pwConnection.preparePwCommand(pwCommandBody, VoicemailFileResponse.class).enqueue(
                new PwCommand.Callback<VoicemailFileResponse>() {
                    @Override
                    public void onCompleted(final VoicemailFileResponse response) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onCompleted: "
                                + response);
                        if (response.isSuccessful()) {
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // A folder of "new" goes to voicemail/new; any other folder
                                    // name goes to voicemail/old.
                                    decodeAndSaveVoicemail(response.getContent(), response
                                                    .getFileName(),
                                            response.getFolder().equals("new"));
                                    mEventBus.post(new PwEvents.VoicemailFile(response.getFileName()));
                                }
                            });
                        } else {
                            mEventBus.post(new PwEvents.VoicemailFile(fetchVoicemailFileEvent.getFileName(), response.getErrorMessage()));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_GET_FILE call.enqueue onError "
                                + t);
                        mEventBus.post(new PwEvents.VoicemailFile(fetchVoicemailFileEvent.getFileName(), t.getMessage()));
                    }
                });
    }

    // Deletes the local audio copies, then asks the server to move the files from the original to
    // the destination folder and posts VoicemailArchive with the result.
    private void archiveVoicemails(PwEvents.ArchiveVoicemail voicemailEvent) {
        Logger.d(TAG, "archiveVoicemails " + voicemailEvent);
        for (String fileName : voicemailEvent.getFileNames()) {
            // Local files live at filesDir/voicemail/<folder>/<name>; they are deleted before the
            // request, so they are gone whatever the server answers.
            File audioFile = new File(getFilesDir() + "/voicemail/"
                    + voicemailEvent.getOriginalFolder() + "/" + fileName);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
        // All file names go in one request, so the server result covers the whole batch.
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_vm_move_to_folder");
        pwCommandBody.getAction().addProperty("from_folder", voicemailEvent.getOriginalFolder());
        pwCommandBody.getAction().addProperty("to_folder", voicemailEvent.getDestinationFolder());
        JsonArray files = new JsonArray();
        for (String fileName : voicemailEvent.getFileNames()) {
            files.add(fileName);
        }
        pwCommandBody.getAction().add("files", files);
        pwConnection.preparePwCommand(pwCommandBody, VoicemailFileResponse.class).enqueue(
                new PwCommand.Callback<VoicemailFileResponse>() {
                    @Override
                    public void onCompleted(VoicemailFileResponse response) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onCompleted: "
                                + response);
                        if (response.isSuccessful()) {
                            mEventBus.post(new PwEvents.VoicemailArchive(true));
                        } else {
                            mEventBus.post(new PwEvents.VoicemailArchive(response.getErrorMessage()));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_MOVE call.enqueue onError"
                                + " " + t);
                        mEventBus.post(new PwEvents.VoicemailArchive(t.getMessage()));
                    }
                });
    }

    // Same flow as archiveVoicemails, but sends cmd_vm_delete and posts VoicemailDelete with the
    // result.
    private void deleteVoicemails(PwEvents.DeleteVoicemail voicemailEvent) {
        Logger.d(TAG, "deleteVoicemails " + voicemailEvent);
        for (String fileName : voicemailEvent.getFileNames()) {
            File audioFile = new File(getFilesDir() + "/voicemail/"
                    + voicemailEvent.getOriginalFolder() + "/" + fileName);
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }
        // Only the source folder and names are sent; there is no destination.
        PwCommandBody pwCommandBody = new PwCommandBody("cmd_vm_delete");
        pwCommandBody.getAction().addProperty("from_folder", voicemailEvent.getOriginalFolder());
        JsonArray files = new JsonArray();
        for (String fileName : voicemailEvent.getFileNames()) {
            files.add(fileName);
        }
        pwCommandBody.getAction().add("files", files);
        pwConnection.preparePwCommand(pwCommandBody, VoicemailFileResponse.class).enqueue(
                new PwCommand.Callback<VoicemailFileResponse>() {
                    @Override
                    public void onCompleted(VoicemailFileResponse response) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onCompleted: "
                                + response);
                        if (response.isSuccessful()) {
                            mEventBus.post(new PwEvents.VoicemailDelete(true));
                        } else {
                            mEventBus.post(new PwEvents.VoicemailDelete(response.getErrorMessage()));
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d(TAG, "JSON_FIELD_VOICEMAIL_DELETE call.enqueue onError"
                                + " " + t);
                        mEventBus.post(new PwEvents.VoicemailDelete(t.getMessage()));
                    }
                });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(StopAllServicesEvent event) {
        Logger.d(TAG, "onEvent " + event.getClass().getSimpleName());

        // Cleanup waits for the disconnect to finish, so nothing is unregistered while the
        // connection is closing. Without a connection it runs at once.
        PwConnection.DisconnectListener disconnected = new PwConnection.DisconnectListener() {
            @Override
            public void onDone() {
                Logger.d(TAG, "PwConnection.DestroyListener onDone");
                mEventBus.unregister(PwService.this);
                try {
                    unregisterReceiver(networkBroadcastReceiver);
                } catch (IllegalArgumentException e) {
                    Logger.w(TAG, "couldn't unregister networkBroadcastReceiver, not registered");
                }
                App.app.connectionStatus.setPwStatus(false, 0, "Disconnected");

                // After logout the profile is reset and saved, the database cleared when App
                // allows it, and avatar and voicemail files deleted on a worker thread, which then
                // stops the service if it is still started. Otherwise the service stops itself
                // here.
                if (App.app.profile.isLoggedOut()) {
                    App.app.profile.resetOnLogout().save();

                    App.app.clearDbIfPossible();

                    clearAvatarsAndVoicemail();

                } else {
                    // The flag is cleared before stopSelf so stopAll and the cleanup task do not
                    // stop the service again.
                    mServiceIsStarted = false;
                    stopSelf(startId);
                }
            }
        };
        if (pwConnection != null) {
            pwConnection.disconnect(disconnected);
        } else {
            disconnected.onDone();
        }
    }

    // Deletes the files directly inside avatars, voicemail/new and voicemail/old on a new
    // single-thread executor. Subfolders are not walked and the folders themselves remain.
    private void clearAvatarsAndVoicemail() {
        Logger.d(TAG, "clearAvatars");
        Executors.newSingleThreadExecutor().execute(new Runnable() {
            @Override
            public void run() {
                File avatarFolder = new File(App.app.getFilesDir() + "/avatars");
                if (avatarFolder.exists()) {
                    File[] avatars = avatarFolder.listFiles();
                    // listFiles returns null on an I/O error, and that case is skipped.
                    if (avatars != null) {
                        for (File avatar : avatars) {
                            avatar.delete();
                            Logger.w(TAG, "deleted avatar " + avatar.getName());
                        }
                    }
                }
                File voicemailFolderNew = new File(App.app.getFilesDir() + "/voicemail/new");
                File voicemailFolderOld = new File(App.app.getFilesDir() + "/voicemail/old");
                if (voicemailFolderNew.exists()) {
                    File [] voicemails = voicemailFolderNew.listFiles();
                    if (voicemails != null) {
                        for (File voicemail : voicemails) {
                            voicemail.delete();
                            Logger.w(TAG, "deleted voicemail from new folder: " + voicemail.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/new folder doesn't exist");
                }
                if (voicemailFolderOld.exists()) {
                    File [] voicemails = voicemailFolderOld.listFiles();
                    if (voicemails != null) {
                        for (File voicemail : voicemails) {
                            voicemail.delete();
                            Logger.w(TAG, "deleted voicemail from old folder: " + voicemail.getName());
                        }
                    }
                } else {
                    Logger.w(TAG, "voicemail/old folder doesn't exist");
                }
                // stopSelf(startId) ends the service only if startId is still the latest start
                // request.
                if (mServiceIsStarted) {
                    stopSelf(startId);
                }
            }
        });
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.TokenUpdated event) {
        Logger.d(TAG,
                "onEvent " + event.getClass().getSimpleName());
        // Tokens are sent only when a connection exists and is in STATE_AUTH_SUCCESS. Otherwise
        // this update is dropped and not retried here.
        if (pwConnection != null && pwConnection.isInState(PwConnection.STATE_AUTH_SUCCESS)) {
            // A non-empty old token makes sendToken send cmd_update_token, which carries no public
            // key.
            sendToken(event.getOldToken(), event.getNewToken(), App.app.profile.getPublicKey());
        }
    }

    // Receives doResolveDns results; both methods are posted through handler, so they run on the
    // thread that created it.
    public interface ResolveDnsListener {
        void onDone(String serverAddress, int serverPort);

        void onDnsResolutionFailed();
    }

    // Maps server event names to the classes onPwEvent dispatches on. Several names share a class
    // and are told apart by getEventName. pwConnection must exist; onPwInitComplete calls this
    // after each init.
    private void registerEventsHandlers() {
        pwConnection.registerEventListener("event_call_started", CallStartedEvent.class);
        // event_call_connected and event_call_finished both arrive as CallStateEvent, and only the
        // finished one changes callsManager.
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
        // A logout request from another device arrives as PwEvents.LogoutRequest and leads to
        // StopAllServicesEvent.
        pwConnection.registerEventListener("ue_logout_glocom_dev_req", PwEvents.LogoutRequest.class);
        pwConnection.registerEventListener("reload", PwEvents.Reload.class);
        pwConnection.registerEventListener("event_glocom_originate_hangup", PwEvents.CallbackFailed.class);
    }

    // Applies the batch of replies collected at login, dispatching on each object's action field.
    // Voicemail and extensions are parsed on the executor and the rest on the calling thread, so
    // InitDone can be posted before those two tasks finish.
    private void handleInitResponses(List<JsonObject> initResponses) {
        final Gson gson = new Gson();

        for (final JsonObject object : initResponses) {
            // Objects without an action field are skipped.
            if (object.has("action")) {
                switch (object.get("action").getAsString()) {
                    case "cmd_vm_list":
                        // The parsed voicemail reply goes through the same handler as later list
                        // refreshes.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                VoicemailResponse response = gson.fromJson(object, VoicemailResponse.class);
                                handleVoicemailResponse(response);
                            }
                        });
                        break;
                    case "extensions":
                        // Extensions are parsed on the executor because processExtensionsResponse
                        // reads and writes the extensions table.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                ExtensionsResponse extensionsResponse = gson.fromJson(object, ExtensionsResponse.class);
                                processExtensionsResponse(extensionsResponse);
                                // Reads the field set by the cmd_hints case; it is null if that
                                // case has not run yet.
                                if (hintsResponse != null) {
                                    App.app.updateHints(hintsResponse.getHintsMap());
                                }
                            }
                        });
                        break;
                    // Derives SIP settings. Without a SIP config block, the proxy comes from a
                    // config option and the UDP port from sip_port with 5060 as default. With a
                    // block, server, TCP and TLS ports come from it. If the stored ports differ,
                    // the account is re-added after the profile is saved.
                    case "cmd_pbxware_config": {
                        pbxwareConfig = gson.fromJson(object, PbxwareConfig.class);
                        pbxwareConfig.parseConfigOptions();

                        String sipProxy = pbxwareConfig.getOptionValue("glocom_sip_proxy");
                        // -1 for TCP or TLS means no such port was configured.
                        int port = 5060;
                        int tcpPort = -1;
                        int tlsPort = -1;

                        boolean retryAccount = false;
                        // A non-null SipConfig wins over the plain options; the UDP port then
                        // stays at 5060.
                        PbxwareConfig.SipConfig sipConfig = pbxwareConfig.getSipConfig();

                        if (sipConfig == null) {
                            String portStr = pbxwareConfig.getOptionValue("sip_port");
                            if (portStr != "") {
                                try {
                                    // A non-numeric sip_port is logged and leaves port at 5060.
                                    port = Integer.parseInt(portStr);
                                } catch (NumberFormatException e) {
                                    Logger.w(TAG, "handleInitResponses: failed to parse SIP port:" + portStr);
                                }
                            }
                        } else {
                            sipProxy = sipConfig.getServer();
                            tcpPort = sipConfig.getTcpPort();
                            tlsPort = sipConfig.getTlsPort();
                        }

                        // With TLS on in the stored profile, a stored port of port + 1 counts as
                        // matching, so 5060 expects 5061.
                        int expectedSipPort = App.app.profile.isTlsEnabled() ? port + 1 : port;

                        // Any difference in the UDP, TCP or TLS port marks the account for
                        // re-registration.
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

                        // Empty options fall back to the PbxwareConfig defaults; forwarding codes
                        // have no fallback.
                        if (voicemailNumber.isEmpty()) voicemailNumber = PbxwareConfig.DEFAULT_VOICEMAIL_NUMBER;
                        if (voicemailTransferNumber.isEmpty()) voicemailTransferNumber = PbxwareConfig.DEFAULT_VOICEMAIL_TRANSFER_NUMBER;
                        if (callMonitorNumber.isEmpty()) callMonitorNumber = PbxwareConfig.DEFAULT_CALL_MONITOR_NUMBER;
                        if (callerIdListNumber.isEmpty()) callerIdListNumber = PbxwareConfig.DEFAULT_CALLERID_LIST_NUMBER;

                        // Each feature code gets a leading "*", so an option of "97" is stored as
                        // "*97". TLS is on only for an option value of exactly "1".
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

                        // Runs after the save because addAccount reads the new profile values. SIP
                        // on mobile data without sipOverMobile skips the re-add until another
                        // addAccount.
                        if (retryAccount) {
                            try {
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
                    // sysInfo is stored before the three calls below, which read its license and
                    // versions.
                    case "sys_info":
                        sysInfo = gson.fromJson(object, SysInfo.class);
                        App.app.profile.setPwProxyApiVersion(String.valueOf(sysInfo.getApiVersion()))
                                .setLicense(sysInfo.getLicense())
                                .save();
                        // sendUsageReport sends at most one report per interval, tracked in prefs.
                        sendUsageReport();
                        checkForUpdates(true);
                        fetchBrandingInfo();
                        break;
                    // Stored only; nothing else here reads it.
                    case "cmd_sys_features":
                        sysFeatures = gson.fromJson(object, SysFeaturesResponse.class);
                        break;
                    case "cmd_hints":
                        // Stored in the field as well, so the extensions task can apply the hints
                        // again.
                        hintsResponse = gson.fromJson(object, HintsResponse.class);
                        App.app.updateHints(hintsResponse.getHintsMap());
                        break;
                    case "cmd_get_dashboard_data":
                        Logger.d(TAG, "ACTION_DASHBOARD: " + object.toString());
                        // Replaces the shared dashboard state and posts it straight away.
                        App.app.dashboardResponse = gson.fromJson(object, DashboardResponse.class);
                        mEventBus.post(new PwEvents.DashboardDataFetched()
                                .setDashboardResponse(App.app.dashboardResponse));
                        break;
                    case "cmd_get_enhanced_services": {
                        EnhancedServicesResponse enhancedServicesResponse = gson.fromJson(object, EnhancedServicesResponse.class);

                        // Saves the enabled services without checking a success flag, then posts
                        // EnhancedServicesUpdated.
                        PbxwareConfig.getInstance(App.app).setEnabledEnhancedServices(enhancedServicesResponse.getEnabled()).save();

                        mEventBus.post(new PwEvents.EnhancedServicesUpdated());
                    }
                    break;
                    case "cmd_calls": {
                        CallsResponse response = gson.fromJson(object, CallsResponse.class);
                        Logger.d(TAG, "ACTION_CALLS response: " + object.toString());
                        // Dynamic conferences are cleared first, so the reply's list replaces
                        // them; static ones are only updated when confManager already holds them.
                        App.app.confManager.getDynamicConferences().clear();
                        App.app.callsManager.setCalls(response.getCalls());
                        // Static conferences get uids only if confManager already knows their
                        // numbers.
                        handleConferences(response.getConferences());
                        break;
                    }
                    case "cmd_meetme_list": {
                        MeetmeList meetmeList = gson.fromJson(object, MeetmeList.class);
                        // The last case in the switch, so it needs no break.
                        App.app.confManager.setStaticConferences(meetmeList.getConferences());
                    }
                }
            }
        }
        // Posted after every object has been dispatched, not after the executor tasks finish.
        EventBus.getDefault().post(new PwEvents.InitDone());
    }

    // Merges server conference state. Dynamic conferences get the localised name, and are added or
    // have their participants replaced by uid. Static ones are matched by number and take the
    // server uid and participants; unknown static numbers are ignored.
    private void handleConferences(ArrayList<Conference> conferenceList) {

        for (Conference conf : conferenceList) {

            // CONFERENCE_DYNAMIC picks the dynamic branch; any other value is handled as static.
            if (conf.getDynamicConf() == Conference.CONFERENCE_DYNAMIC) {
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
                // A static conference not yet loaded from the meet-me list is skipped.
                if (stat != null) {
                    stat.setUid(conf.getUid());
                    stat.setParticipants(conf.getParticipants());
                }
            }

        }
    }

    // Builds a usage report from build constants, device data and sysInfo, so sysInfo must already
    // be set. The report is built and logged even when the interval check then skips sending.
    private void sendUsageReport() {
        Logger.d(TAG, "sendUsageReport");

        long lastReportTime = prefs.getLong("LAST_REPORT_TIME", 0);

        JsonObject report = new JsonObject();
        report.addProperty("brand", BuildConfig.BRAND);
        report.addProperty("build", "193");
        report.addProperty("commit", "");
        report.addProperty("edition", 8);
        report.addProperty("hash", App.app.getImeiSha1Hash());
        // Reads sysInfo without a null check, so this runs only after the sys_info reply has been
        // parsed.
        report.addProperty("license", sysInfo.getLicense());
        report.addProperty("os", App.app.getAndroidOsVersion());
        report.addProperty("device", App.app.getDeviceName());
        report.addProperty("pbxware_version", sysInfo.getPbxwareVersion());
        report.addProperty("platform", 3);
        report.addProperty("pwproxy_api", sysInfo.getApiVersion() + "");
        report.addProperty("version", "5.3.6-stable+build.193");
        Logger.i(TAG, "report: " + report.toString());

        // at most one report every 23 hours
        if (System.currentTimeMillis() - lastReportTime < 23 * 60 * 60 * 1000) {
            Logger.w(TAG, "usage report timeout not expired");
            return;
        }

        Map<String, String> headerMap = new HashMap<String, String>();
        headerMap.put("Content-Type", "application/x-www-form-urlencoded");
        Api.getInstance().sendReport("https://cr.vendor.example/counter/v2/glocom.json", headerMap, report).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(retrofit2.Call<JsonObject> call, Response<JsonObject> response) {
                Logger.d(TAG, "sendReport onResponse " + response.body());
                try {
                    // Closes the raw body to free the connection; an error from a body that is
                    // already closed is ignored.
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

        // Stamped when the request is queued, not on success, so a failed send also waits for the
        // next window.
        prefs.edit().putLong("LAST_REPORT_TIME", System.currentTimeMillis()).apply();
    }


    // Only logs; no update request is made.
    private void checkForUpdates(boolean manual) {
        Logger.d(TAG, "checkForUpdates");
        Logger.d(TAG, "BRM updates disabled in config");
    }

    /**
     * @return true if new version available for update
     */
    final boolean handleCheckUpdateResponse(CheckUpdateResponse response) {
        // Uses the default shared preferences file, the same one as the prefs field.
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(this);

        // For code 0 the offered changelog, link and version are saved first; the checks below
        // then read them back.
        if (response.getCode() == 0) {
            sharedPref.edit()
                    .putString("UPDATE_CHANGELOG", response.getChangeLog())
                    .putString("UPDATE_LINK", response.getLink())
                    .putString("UPDATE_VERSION", response.getVersion())
                    .apply();

            String lastVersion = sharedPref.getString("UPDATE_VERSION", "");
            String ignoreVersion = sharedPref.getString("UPDATE_IGNORE_VERSION", "");
            boolean reminderSet = sharedPref.getBoolean("UPDATE_REMINDER_SET", false);

            Logger.d(TAG, "lastVersion=" + lastVersion + " ignoreVersion=" + ignoreVersion + " current versoin: " + response.getVersion());

            // A version the user chose to ignore returns false without touching the reminder
            // flags.
            if (ignoreVersion.equals(response.getVersion())) {
                Logger.w(TAG, "Update: ignoring this version");
                return false;
            }

            // The version was just saved above, so lastVersion equals the offered one and the
            // result depends on UPDATE_REMINDER_SET: when it is false, UPDATE_AVAILABLE is set and
            // true returned.
            if (!reminderSet || !lastVersion.equals(response.getVersion())) {

                sharedPref.edit().putBoolean("UPDATE_REMINDER_SET", false)
                        .putBoolean("UPDATE_AVAILABLE", true).apply();
                return true;
            }
        } else {
            // Any other code clears the changelog and stores "193.0.0" as the version.
            sharedPref.edit()
                    .putString("UPDATE_CHANGELOG", "")
                    .putString("UPDATE_VERSION", "193.0.0")
                    .apply();
        }

        return false;
    }

    // stopSelf() without an id stops the service even if newer start requests arrived; it does
    // nothing unless the service counts as started.
    public void stopAll() {
        Logger.d(TAG, "stopall startid:" + startId);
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

    // Sends the stored checksum so the server can answer with checksumResult 1, which
    // processExtensionsResponse treats as unchanged and then reloads from the database. Parsing
    // runs on the executor.
    public void fetchExtensions() {
        Logger.d(TAG, "fetchExtensions");
        // An empty checksum is sent when there is no profile.
        String checkSum = App.app.profile == null ? "" : App.app.profile.getExtensionsPWChecksum();
        PwCommandBody cmdBody = new PwCommandBody("extensions");
        cmdBody.getAction().addProperty("actionid", "ACTION_EXTENSIONS");
        cmdBody.getAction().addProperty("checksum", checkSum);
        cmdBody.setActionId("ACTION_EXTENSIONS");

        pwConnection.preparePwCommand(cmdBody, ExtensionsResponse.class).enqueue(new PwCommand.Callback<ExtensionsResponse>() {
            @Override
            public void onCompleted(final ExtensionsResponse response) {
                Logger.d(TAG, "ACTION_EXTENSIONS call.enqueue onCompleted: " + response);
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

    // Requests hints only once the connection is ready; from is only logged. A successful reply
    // updates App.app's hints and the table on the executor.
    public void fetchExtensionHints(String from) {
        Logger.d(TAG, "fetchExtensionHints from=" + from);
        // Skips the request unless the connection is in STATE_READY. The log treats that as the user
        // being logged in.
        if (pwConnection == null || !pwConnection.isInState(PwConnection.STATE_READY)) {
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
                    // Memory is updated before the table rows.
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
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

    // Writes each hint into the extensions table and then posts ExtensionsLoaded, even for an
    // empty list.
    private void processExtensionHintsResponse(List<HintsResponse.ExtHint> hints) {
        Logger.d(TAG, "processExtensionHintsResponse, hints count: " + hints.size());
        ContentValues values = new ContentValues();
        for (HintsResponse.ExtHint hint : hints) {
            values.clear();
            values.put("hint", hint.getHint());
            ExtensionsDao.update(App.db.getWritableDatabase(), hint.getExtension(), values);
        }
        EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

    // Builds the department set and App.app.extensions from the database or from the reply. The
    // own extension updates the profile's name, departments and avatar and is then removed; other
    // extensions with showInApp 0 are dropped. Only a fresh reply is written back to the table.
    private void processExtensionsResponse(ExtensionsResponse extensionsResponse) {
        boolean shouldSave = true;
        List<Extension> extensionList;
        int checksumResult = extensionsResponse.getChecksumResult();
        Extension meExt = null;

        // checksumResult 1 means the server found the checksum current, so the database copy is
        // loaded instead.
        if (checksumResult == 1) {
            // checksum verification succeeded, take extensions from db
            Logger.i(TAG, "processExtensionsResponse: Checksum result success. Skipping parsing.");
            shouldSave = false;
            extensionList = ExtensionsDao.loadExtensions(App.db.getReadableDatabase(), ExtensionsDao.getAllQuery(), null);
        } else {
            String checksum = extensionsResponse.getChecksum();
            // A new checksum is saved only when it is non-empty and a profile exists.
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
        Set<String> departments = new HashSet<>();
        // "All" is always in the set; an extension without departments gets "Uncategorized".
        departments.add("All");
        for (Iterator<Extension> iterator = extensionList.iterator(); iterator.hasNext(); ) {
            Extension extension = iterator.next();
            App.app.avatarHashes.setHash(extension.getExtension(), extension.getAvatarFileName());
            // Changes the extension's own department list, so the saved rows include the added
            // "Uncategorized" too.
            if (extension.getDepartments().isEmpty()) {
                extension.getDepartments().add("Uncategorized");
            }
            for (String department : extension.getDepartments()) {
                if (!departments.contains(department)) departments.add(department);
            }
            // The own extension skips the showInApp check through continue, so it is never dropped
            // there; it is removed after the loop.
            if (extension.getExtension().equals(App.app.profile.getExtension())) {
                String avatar = extension.getAvatarFileName();
                String defaultNumber = extension.getDefaultPhoneNumber();
                String myName = extension.getName();
                App.app.profile.setName(myName).setDepartments(extension.getDepartmentsAsString()).save();
                if (!TextUtils.isEmpty(avatar))
                    App.app.profile.setAvatarFileName(avatar).save();
                Logger.d(TAG, "my name: " + myName);
                Logger.d(TAG, "my avatar: " + avatar);
                Logger.d(TAG, "my defaultPhoneNumber: " + defaultNumber);
                meExt = extension;
                continue;
            }
            // Hidden extensions leave the list, so they are neither in App.app.extensions nor
            // saved.
            if (extension.getShowInApp() == 0) {
                iterator.remove();
            }
        }
        // Saved under the prefs key "deparments", spelled as here.
        prefs.edit().putStringSet("deparments", departments).apply();
        // own extension was kept in the list while processing
        if (meExt != null) {
            extensionList.remove(meExt);
        }
        // init extensions list
        App.app.extensions.clear();
        // Keyed by extension number, so for a duplicate number the last entry wins.
        for (Extension extension : extensionList) {
            App.app.extensions.put(extension.getExtension(), extension);
        }
        // Only a fresh reply is saved. The saved list leaves out the own extension and hidden
        // ones.
        if (shouldSave) {
            ExtensionsDao.saveAll(App.db.getWritableDatabase(), extensionList);
        }
        EventBus.getDefault().post(new PwEvents.ExtensionsLoaded());
    }

    // Registers the current push token with the profile's public key by calling sendToken with an
    // empty old token, which sends cmd_register_token.
    public void uploadPublicKey() {
        Logger.d(TAG, "uploadPublicKey");
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                String newToken = instanceIdResult.getToken();
                // An empty token is not sent.
                if (TextUtils.isEmpty(newToken)) {
                    Logger.w(TAG, "Not uploading public key, token invalid");
                    return;
                }
                sendToken("", newToken, App.app.profile.getPublicKey());
            }
        });
    }

    // An empty old token sends a registration with token, app id and public key; otherwise an
    // update from old to new token. Both carry os android, and the reply is only logged.
    private void sendToken(String old, String newToken, String key) {
        PwCommandBody body;
        // TextUtils.isEmpty treats null like an empty string, so a null old token also registers.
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

    // Runs a blocking SRV lookup and reports through listener on handler's thread: the first
    // record's target and port on success, or failure for a bad name or no records. The boolean
    // result is not used by the ResolveDnsEvent handler.
    private boolean doResolveDns(String emailAddress, final ResolveDnsListener listener) {
        Logger.d(TAG, "doResolveDns emailAddress=" + emailAddress);
        Lookup lookup;
        String domain = "_pwproxy._tcp." + emailAddress.split("@")[1];
        Logger.i(TAG, "looking up dns: query=" + domain);
        try {
            lookup = new Lookup(domain, Type.SRV);
        } catch (TextParseException e) {
            e.printStackTrace();
            // Failures are posted to the handler so the listener runs on the same thread as a
            // success would.
            handler.post(new Runnable() {
                public void run() {
                    listener.onDnsResolutionFailed();
                }
            });
            return false;
        }
        Record records[] = lookup.run();
        if (records == null) {
            Logger.w(TAG, "No SRV records found for specified domain");
            handler.post(new Runnable() {
                public void run() {
                    listener.onDnsResolutionFailed();
                }
            });
            return false;
        }
        // The first returned record is used as is.
        SRVRecord srvRecord = (SRVRecord) records[0];
        // Drops the trailing dot of the DNS name, so pw.example.com. becomes pw.example.com.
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

    // Decodes base64 and overwrites voicemail/new/<name> or voicemail/old/<name>, creating the
    // folder if needed. I/O errors are only printed.
    private void decodeAndSaveVoicemail(String encodedVM, String vmFileName, boolean newVM) {
        Logger.d(TAG, "decodeAndSaveVoicemail fileName=" + vmFileName + " newVm=" + newVM);
        // Base64.decode throws IllegalArgumentException for bad input, and that happens before the
        // try block.
        byte[] decodedVm = Base64.decode(encodedVM, Base64.DEFAULT);
        String dirName = newVM ? "new" : "old";
        try {
            File dir = new File(getFilesDir() + "/voicemail/" + dirName + "/");
            dir.mkdirs();
            File file = new File(dir, vmFileName);
            // The canonical path must stay inside the folder, so names such as "../x" or an
            // absolute path are refused and nothing is written.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                Logger.w(TAG, "decodeAndSaveVoicemail: file name outside voicemail directory: " + vmFileName);
                return;
            }
            // false means truncate, so fetching a file again replaces the old copy.
            FileOutputStream outputStream = new FileOutputStream(file, false);
            outputStream.write(decodedVm);
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Requests branding for the license, with the tenant code when the profile has one; both
    // branches handle the reply in the same way. On HTTP 200 the ETag is stored as SOFTBRAND_TS
    // and the soft-brand fields saved to prefs.
    private void fetchBrandingInfo() {
        Map<String, String> headers = new HashMap<>();
        // The stored SOFTBRAND_TS is only logged; the If-None-Match header is sent as "0".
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
                        // isSuccessful covers every 2xx status, but only 200 stores data, so for
                        // example a 204 leaves prefs as they were.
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
                            // Closes the raw body whatever the outcome; errors from closing are
                            // ignored.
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
            // Same handling as the tenant branch, without the tenant code in the request.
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

    
    @Override
    public void onIncomingCall(final int accountId, final int callId, final CallInfo callInfo, final String rxDataInfo) {

        Logger.d(TAG, "onIncomingCall accountId=" + accountId + " callId=" + callId + " callInfo=" + callInfo + " rxDataInfo=" + rxDataInfo);

        // With IGNORE_INCOMING_CALLS set it returns before any mapping, ringing or notification.
        if (App.app.prefs.getBoolean("IGNORE_INCOMING_CALLS", false)) {
            return;
        }
        String ext = Utils.getExtension(callInfo.getRemoteInfo());
        // getHeader returns "" when the header is missing, so no uid mapping is stored.
        String uid = getHeader(rxDataInfo, PwService.X_GLOCOM_ID_HEADER);

        if (!TextUtils.isEmpty(uid)) {
            App.app.callsManager.getCallIds().put(ext, uid);
            if (callInfo != null) {
                App.app.callsManager.getSipCallIdsToUid().put(callInfo.getCallId(), uid);
            }
        }

        // This entry marks the call as ringing for onCallState's ring-stop check; a disconnect
        // removes it.
        App.app.callsManager.getIncomingCallIds().put(callInfo.getCallId(), callInfo.getRemoteInfo());

        // enumCalls already includes the new call, so a length of 1 means no other call exists.
        int[] calls = pjsua.enumCalls();
        Logger.d(TAG, "existing calls count: " + calls.length);
        String header = getHeader(rxDataInfo, AUTOANSWER_HEADER);

        boolean goingFromPushToCall = calls.length == 1;
        // Answering at once needs the header and no other call; with the header but a second call
        // present, the call goes to the ringing path.
        if (header.contains(AUTOANSWER_HEADER) && goingFromPushToCall) {
            Logger.d(TAG, "Answering call automatically...");
            // Wake locks are taken before answering; onCallState releases them once pjsua reports
            // no calls.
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
            // The ringtone plays only for the only call with no cellular call active; otherwise
            // MediaManager plays in-call tone 1.
            if (getCallsCount() == 1 && !hasGsmCallActive()) {
                MediaManager.getInstance(this).startRing("");
            } else {
                MediaManager.getInstance(this).playInCallTone(1);
            }
            // The incoming-call screen opens on the ringing path whether a ringtone or a tone
            // played.
            startActivity(IncomingCallActivity.showIncomingCall(this, callId));
        }
    }

    // Finds the first line of the header dump that contains headerName anywhere and returns the
    // text between its first and second colon, trimmed. "X-Id: abc" gives "abc", while "Call-Info:
    // <sip:a>;x" gives "<sip". Returns "" when no line matches; a matching line must contain a
    // colon.
    private String getHeader(String rxDataInfo, String headerName) {
        String[] headers = rxDataInfo.split("\n");
        for (int i = 0; i < headers.length; i++) {
            if (headers[i].contains(headerName)) {
                String[] split = headers[i].split(":");
                // Anything after a second colon is cut off by the split.
                return split[1].trim();
            }
        }
        return "";
    }

    @Override
    public void onCallState(int callId, final CallInfo callInfo) {

        Logger.w(TAG, "onCallState callId=" + callId + " callInfo=" + callInfo);
        String ext = Utils.getExtension(callInfo.getRemoteInfo());
        if (!TextUtils.isEmpty(ext)) {
            Logger.d(TAG, "callId: " + callInfo.getCallId() + " ext: " + ext);
            // CallStartedEvent later reads this SIP-call-id-to-extension entry to map the server
            // uid.
            App.app.callsManager.getOutgoingCallIds().put(callInfo.getCallId(), ext);
        }

        Logger.d(TAG, "informing " + callStateListeners.size() + " listeners..");
        // Listeners are called on the main thread whatever thread pjsua uses for this callback.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CallStateListener listener : callStateListeners) {
                    listener.onCallStateChanged(callInfo);
                }
            }
        });

        // Calling and connecting only refresh the notification; a confirmed call also starts stats
        // collection and posts CallsUpdated.
        if (callInfo.getInvState() == InvState.CALLING || callInfo.getInvState() == InvState.CONNECTING) {
            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
        } else if (callInfo.getInvState() == InvState.CONFIRMED) {
            // Returns early if a timer already runs, so only the first confirmed call creates it.
            startCallStatsCollecting(callInfo);
            CommonNotificationsManager.getInstance(this).showCallNotif(callInfo);
            EventBus.getDefault().post(new Events.CallsUpdated());
        } else if (callInfo.getInvState() == InvState.DISCONNECTED) {
            // Disconnect clears per-call state: the ringing entry, activeCallId, the recorder and
            // the recording flag; when no confirmed call remains, in-call audio and the stats
            // timer go too.
            App.app.callsManager.getIncomingCallIds().remove(callInfo.getCallId());
            Logger.d(TAG, "call with " + callInfo.getRemoteInfo() + " disconnected, clearing call notification");
            activeCallId = -1;
            // recId is reset after the destroy attempt even if it throws, so the next recording
            // starts clean.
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
                // getActiveCallsCount counts only confirmed calls, so a call still ringing does
                // not keep in-call audio on.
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

            CommonNotificationsManager.getInstance(this).cancelCallNotif(callInfo.getCallId());
            // The speakerphone is turned off on every disconnect, even if other calls remain.
            MediaManager.getInstance(this).setSpeakerphoneOn(false);
            // For incoming calls, "Normal call clearing" logs missed when the connect duration is
            // 0 and incoming otherwise; "Decline" logs nothing; any other status logs a missed
            // call and notifies, unless the call completed elsewhere. Outgoing calls are always
            // logged as outgoing.
            if (callInfo.isRemoteOffer()) {
                if (callInfo.getLastStatusText().equals("Normal call clearing")) {
                    long duration = callInfo.getConnectDuration();
                    int type = (duration == 0) ? CallLogEntryExtra.TYPE_MISSED : CallLogEntryExtra.TYPE_INCOMING;
                    CallLog.getInstance(App.app).logCallEvent(callInfo, type);
                } else if (!callInfo.getLastStatusText().equals("Decline")) {
                    boolean cancel = false;
                    // Only a disconnect of the call reported by onCallCompletedElsewhere
                    // suppresses the missed-call log, and the id is reset so it applies once.
                    if (callId == callIdCompletedElsewhere) {
                        Logger.w(TAG, "Call completed elsewhere");
                        callIdCompletedElsewhere = -1;
                        cancel = true;
                    }
                    if (!cancel) {
                        CallLog.getInstance(App.app).logCallEvent(callInfo, CallLogEntryExtra.TYPE_MISSED);
                        CommonNotificationsManager.getInstance(this).showNotificationForMissedCall(callInfo);
                    }
                }
            } else {
                // Outgoing calls are logged the same way whether they were answered or not.
                CallLog.getInstance(App.app).logCallEvent(callInfo, CallLogEntryExtra.TYPE_OUTGOING);
            }

            // Two events are posted: CallsUpdated, and the SipCallsUpdated marker that is declared
            // in this class.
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

        // A call counts as ringing if it is incoming, or early and still listed in
        // incomingCallIds. An early outgoing call not in that map does not keep the ringtone on.
        boolean hasRingingCall = false;
        try {
            List<CallInfo> calls = getCalls();
            for (CallInfo c : calls) {
                boolean inRingingMap = App.app.callsManager.getIncomingCallIds().get(c.getCallId()) != null;
                // Calls that do not count as ringing are skipped, so hasRingingCall stays false
                // unless at least one call matches.
                if (!c.isIncoming() && (!c.isEarly() || !inRingingMap)) {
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

    // Lets screens pause or resume the stats ticks without cancelling the timer.
    public void setWatchCallStats(boolean watch) {
        watchCallStats = watch;
    }

    @Override
    public void onCallCompletedElsewhere(int callId) {
        Logger.d(TAG, "onCallCompletedElsewhere callId=" + callId);
        callIdCompletedElsewhere = callId;
    }

    // Marker event with no fields, posted after each SIP call disconnect.
    public static class SipCallsUpdated {

    }

    @Override
    public void onDisconnectedCallStats(int callId, CallStats callStats) {
        Logger.d(TAG, "onDisconnectedCallStats callId=" + callId + " callStats=" + callStats);
    }

    @Override
    public void onRegState(int accountId, RegInfo regInfo) {
        Logger.d(TAG, "onRegState accountId=" + accountId + " regInfo=" + regInfo);

        updateProfileSipRegistrationState(regInfo.getCbParam().getCode(), regInfo.getCbParam().getReason(), regInfo.getCbParam().getExpiration());
    }

    // A single timer: the first tick after 500 ms, then every 2000 ms at a fixed rate. While
    // watchCallStats is true, each tick reads the call's RTCP stats, may start recording, appends
    // an entry to callStats and posts the CallInfo. The task keeps the CallInfo it was created
    // with.
    private void startCallStatsCollecting(final CallInfo callInfo) {
        Logger.d(TAG, "startCallStatsCollecting callStatsTimer is null: " + (callStatsTimer == null));
        if (callStatsTimer != null) {
            return;
        }
        // The timer's own thread runs every tick, so callStats and recId are changed off the main
        // thread.
        callStatsTimer = new Timer("stats");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // A paused tick returns before any pjsua call.
                    if (!watchCallStats) {
                        return;
                    }
                    CallStats stats = pjsua.getCallStats(callInfo.getId());

                    Logger.d(TAG, "stats=" + stats);

                    startRecording(callInfo, stats);

                    // The first tick for a call creates its SimpleCallStats with the remote
                    // contact.
                    if (!callStats.containsKey(callInfo.getCallId())) {
                        callStats.put(callInfo.getCallId(), new SimpleCallStats(callInfo.getRemoteContact()));
                    }

                    // The codec is set again on every tick; entries keep growing for the life of
                    // the timer.
                    callStats.get(callInfo.getCallId()).setCodec(stats.getCodecName() + "@" + stats.getCodecClockRate() + "kHz");
                    callStats.get(callInfo.getCallId()).getStatsEntries().add(new SimpleCallStats.SimpleCallStatsEntry(
                                    (float) stats.getTxRtcpStreamStats().getJitterMax(),
                                    (float) stats.getRxRtcpStreamStats().getJitterMax(),
                                    stats.getTxRtcpStreamStats().getAvgBps() / 1000.0f,
                                    stats.getRxRtcpStreamStats().getAvgBps() / 1000.0f,
                                    (float) stats.getTxRtcpStreamStats().getPacketLossPercentage(),
                                    (float) stats.getRxRtcpStreamStats().getPacketLossPercentage(),
                                    opusBitrate / 1000.0f
                            )
                    );

                    // Posts the captured CallInfo object, not fresh info from pjsua.
                    EventBus.getDefault().post(callInfo);
                } catch (PjSipException e) {
                    Logger.w(TAG, "Error getting call stats: " + e.getMessage());
                    e.printStackTrace();
                    // A stats error cancels the timer but leaves the field set, so no new timer
                    // starts until a disconnect with no confirmed calls nulls it.
                    callStatsTimer.cancel();
                }

            }
        };
        // scheduleAtFixedRate catches up after delays, so a stalled tick can be followed by quick
        // repeats.
        callStatsTimer.scheduleAtFixedRate(timerTask, 500, 2000);
    }

    // Starts one WAV recording when RECORD_CALLS is on. The file goes to the external storage
    // root, named <remote>_<dd_MM_HH:mm:ss>_<network>_<codec>.wav, for example with WiFi and
    // opus_48000 as the last two parts.
    private void startRecording(CallInfo callInfo, CallStats stats) {
        Logger.d(TAG, "startRecording alreadyRecording=" + alreadyRecording);

        if (alreadyRecording || !App.app.prefs.getBoolean("RECORD_CALLS", false)) return;

        // Set before the attempt, so a failed recorder setup is not retried until a disconnect
        // clears it.
        alreadyRecording = true;

        // The pattern has no year, and its colons go into the file name as they are.
        SimpleDateFormat df = new SimpleDateFormat("dd'_'MM'_'HH:mm:ss");

        Logger.d(TAG, "startRecording");
        try {
            String formattedDate = df.format(new Date());
            String remote = Utils.getExtension(callInfo.getRemoteInfo()).replace("*", "");
            String networkType = App.app.isMobileConnected() ? App.app.getMobileNetworkType() : "WiFi";

            // "unknown" is used when the stats have no codec name.
            String codec = "unknown";
            if (stats != null && !TextUtils.isEmpty(stats.getCodecName())) {
                codec = stats.getCodecName() + "_" + stats.getCodecClockRate();
            }

            // The "*" characters are removed from the remote number, so feature codes like *97
            // become 97 in the name.
            String fileName = Environment.getExternalStorageDirectory() + "/" + remote + "_" + formattedDate + "_" + networkType + "_" + codec + ".wav";

            Logger.d(TAG, "fileName=" + fileName);
            // The returned id is stored so onCallState can destroy the recorder on disconnect.
            recId = pjsua.recorderCreate(fileName, 0, null, -1, 0);

            Logger.d(TAG, "recId=" + recId);

            // The recorder port is joined to the call's audio port below.
            int recPort = pjsua.recorderGetConfPort(recId);
            int audioConfPort = callInfo.getMedia().get(0).getStream().getAudio().getConfPort();

            Logger.d(TAG, "recPort=" + recPort + " audioConfPort=" + audioConfPort);

            // record both the remote audio stream and the local microphone (port 0)
            pjsua.confConnect(audioConfPort, recPort);
            pjsua.confConnect(0, recPort);

            Logger.d(TAG, "conf connected");
        } catch (PjSipException e) {
            e.printStackTrace();
        }
    }

    // Posted by onBitrateChanged with the new bitrate value.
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

    @Override
    public void onCallMediaState(int callId, CallInfo callInfo) {
        Logger.d(TAG, "onCallMediaState callId=" + callId + " callInfo=" + callInfo);
    }

    @Override
    public void onDtmf(int callId, int keyCode) {
        Logger.d(TAG, "onDtmf callId=" + callId + " dtmf=" + keyCode);
    }

    @Override
    public void onIpChangeProgress(int ipChangeOpType, boolean status, IpChangeOpInfo opInfo) {
        Logger.d(TAG, "onIpChangeProgress ipChangeOpType=" + ipChangeOpType + " status=" + status + " opInfo=" + opInfo);

        this.ipChangeOpType = ipChangeOpType;

        EventBus.getDefault().post(new IpChangeEvent(ipChangeOpType, status, opInfo));

        // getCallsCount counts all pjsua calls, including ringing and held ones.
        if (getCallsCount() > 0 && ipChangeOpType != 0 && ipChangeOpType != 5) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75);
                toneGenerator.startTone(ToneGenerator.TONE_SUP_ERROR, 1000);
            }
        } else if (ipChangeOpType == 5 && activeCallId != -1) {
            // reinvite the active call once the IP change has completed
            mainThreadHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        reinviteCall(activeCallId);
                    } catch (PjSipException e) {
                        Logger.e(TAG, "Error reinviting call " + activeCallId + " after IP change ops");
                        e.printStackTrace();
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onBitrateChanged(int newBitrate) {
        Logger.d(TAG, "onBitrateChanged newBitrate=" + newBitrate);

        opusBitrate = newBitrate;
        EventBus.getDefault().post(new BitrateChangedEvent(newBitrate));
    }

    // Snapshot of all pjsua calls in enumeration order, or an empty list when there are none. A
    // failure on any call aborts the whole list with PjSipException.
    public List<CallInfo> getCalls() throws PjSipException {
        Logger.d(TAG, "getCalls");
        List<CallInfo> calls = new ArrayList<>();
        int[] callIds = pjsua.enumCalls();

        Logger.d(TAG, "callIds=" + Arrays.toString(callIds));

        // A null or empty id array gives an empty list.
        if (callIds != null && callIds.length > 0) {
            for (int i = 0; i < callIds.length; i++) {
                calls.add(pjsua.callGetInfo(callIds[i]));
            }
        }

        return calls;
    }

    // A listener already in the list is not added twice.
    public void registerCallStateListener(CallStateListener callStateListener) {
        Logger.d(TAG, "registerCallStateListener");
        if (callStateListeners.contains(callStateListener)) {
            Logger.w(TAG, "CallStateListener already registered");
        } else {
            callStateListeners.add(callStateListener);
        }
    }

    // Removing an unknown listener only logs a warning.
    public void unregisterCallStateListener(CallStateListener callStateListener) {
        Logger.d(TAG, "unregisterCallStateListener");
        if (!callStateListeners.remove(callStateListener)) {
            Logger.w(TAG, "CallStateListener not found");
        }
    }

    // Builds and starts a fresh pjsua: one worker thread, optional STUN servers, 16 kHz mono
    // media, optional WebRTC echo cancelling, two transports, then Opus settings. The field is set
    // first, so a failure leaves a partly built instance that restartPjsua or onDestroy still
    // destroy.
    private void startPjsua() throws PjSipException {
        Logger.d(TAG, "startPjsua");
        // The new instance replaces the field; the caller must have destroyed any previous one.
        pjsua = new Pjsua();

        pjsua.createPjsua();

        String userAgent = Utils.getUserAgentName();
        Logger.d(TAG, "SIP user agent: " + userAgent);

        PjsuaConfig pjsuaConfig = new PjsuaConfig();
        // One thread means pjsua runs its callbacks on that thread, not on the main thread.
        pjsuaConfig.setThreadCount(1);
        pjsuaConfig.setUserAgent(userAgent);

        // STUN is off by default; with it on, the server list comes from prefs.
        boolean useStun = App.app.prefs.getBoolean("STUN_ENABLED", false);
        Logger.d(TAG, "useStun=" + useStun);
        if (useStun) {
            String stunServers = App.app.prefs.getString("STUN_SERVERS", "stun.l.google.com:19302,stun1.l.google.com:19302");
            Logger.d(TAG, "stunServers=" + stunServers);
            ArrayList<String> stunServersL = new ArrayList<>();
            // The list is split on commas with no trimming, so "a:1,b:2" gives two entries and "a,
            // b" keeps the space; an empty string gives an empty list.
            if (stunServers.contains(",")) {
                stunServersL.addAll(Arrays.asList(stunServers.split(",")));
            } else if (!TextUtils.isEmpty(stunServers)) {
                stunServersL.add(stunServers);
            }

            pjsuaConfig.setStunServers(stunServersL);
        }

        pjsuaConfig.setPjsuaListener(this);

        LoggingConfig loggingConfig = new LoggingConfig();
        // Log level 6 is used for both the log and the console.
        loggingConfig.setLevel(6);
        loggingConfig.setConsoleLevel(6);

        // 16 kHz mono media and a jitter buffer initial value of 120.
        MediaConfig mediaConfig = new MediaConfig();
        mediaConfig.setClockRate(16000);
        mediaConfig.setSndClockRate(16000);
        mediaConfig.setChannelCount(1);
        mediaConfig.setJbInit(120);

        // ptime comes from prefs with Prefs.MEDIA_PTIME_DEFAULT as default.
        int ptime = App.app.prefs.getInt("MEDIA_PTIME", Prefs.MEDIA_PTIME_DEFAULT);
        mediaConfig.setPtime(ptime);

        // Drop percentages default to 0, so no packets are dropped on purpose.
        int txDrop = App.app.prefs.getInt("MEDIA_TX_DROP", 0);
        int rxDrop = App.app.prefs.getInt("MEDIA_RX_DROP", 0);

        mediaConfig.setTxDropPercentage(txDrop);
        mediaConfig.setRxDropPercentage(rxDrop);

        // The echo canceller is set only when WEB_RTC_EC is on; otherwise MediaConfig keeps its
        // own default.
        boolean webRtcEnabled = App.app.prefs.getBoolean("WEB_RTC_EC", false);

        Logger.d(TAG, "webRtcEnabled=" + webRtcEnabled);

        if (webRtcEnabled) {
            mediaConfig.setEcOptions(MediaConfig.PJMEDIA_ECHO_WEBRTC);
            int tail = App.app.prefs.getInt("WEB_RTC_EC_TAIL", Prefs.WEB_RTC_EC_TAIL_DEFAULT);
            Logger.d(TAG, "tail=" + tail);
            mediaConfig.setEcTailLength(tail);
        }

        // initPjsua must come before transports are created.
        pjsua.initPjsua(pjsuaConfig, loggingConfig, mediaConfig);

        TransportConfig transportConfig = new TransportConfig();

        boolean qosVoice = App.app.prefs.getBoolean("QOS_ENABLED", false);

        Logger.d(TAG, "qosVoice=" + qosVoice);

        // With QOS_ENABLED, the transport and its TLS setting are both marked QosType.VOICE.
        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(24);
            transportConfig.setQosType(QosType.VOICE);
            TlsSetting tlsSetting = new TlsSetting();
            tlsSetting.setQosType(QosType.VOICE);
            transportConfig.setTlsSetting(tlsSetting);
        }

        // Both transports share the same TransportConfig.
        pjsua.transportCreate(2, transportConfig);
        pjsua.transportCreate(3, transportConfig);

        int[] transports = pjsua.enumTransports();

        Logger.d(TAG, "transportIds: " + Arrays.toString(transports));

        for (int i = 0; i < transports.length; i++) {
            Logger.d(TAG, "transport info: " + pjsua.transportGetInfo(transports[i]));
        }

        List audioDevices = pjsua.enumAudioDevices();

        Logger.d(TAG, "audio devices: " + audioDevices);

        // Codec information and Opus settings are read and applied after the stack has started.
        pjsua.startPjsua();

        CodecInfo[] codecsInfo = pjsua.getCodecsInfo();

        Logger.d(TAG, "codecsInfo=" + Arrays.toString(codecsInfo));

        codecsInfo = pjsua.getCodecsInfo();

        Logger.d(TAG, "codecsInfo after updating priority: " + Arrays.toString(codecsInfo));

        // Opus values come from prefs, each with its Prefs default.
        int sampleRate = App.app.prefs.getInt("OPUS_SAMPLE_RATE", Prefs.OPUS_SAMPLE_RATE_DEFAULT);
        int bitrate = App.app.prefs.getInt("OPUS_BITRATE", Prefs.OPUS_BITRATE_DEFAULT);
        int complexity = App.app.prefs.getInt("OPUS_COMPLEXITY", Prefs.OPUS_COMPLEXITY_DEFAULT);
        int packetLoss = App.app.prefs.getInt("OPUS_PACKET_LOSS", Prefs.OPUS_PACKET_LOSS_DEFAULT);
        boolean variableBitrate = App.app.prefs.getBoolean("OPUS_VBR", true);
        int initialBitrate = App.app.prefs.getInt("OPUS_INITIAL_BITRATE", Prefs.OPUS_INITIAL_BITRATE_DEFAULT);

        // The bitrate is capped at 500000, so a stored 640000 is used as 500000.
        if (bitrate > 500000) bitrate = 500000;

        Logger.d(TAG, "Opus sampleRate=" + sampleRate + " bitrate=" + bitrate + " complexity=" + complexity + " packetLoss=" + packetLoss);

        OpusCodecConfig opusCodecConfig = new OpusCodecConfig();
        // Constant bitrate is the inverse of OPUS_VBR, so VBR on means CBR off.
        opusCodecConfig.setConstantBitRate(!variableBitrate);
        opusCodecConfig.setChannelCount(1);
        opusCodecConfig.setSampleRate(sampleRate);
        opusCodecConfig.setComplexity(complexity);
        opusCodecConfig.setBitRate(bitrate);
        opusCodecConfig.setPacketLoss(packetLoss);
        opusCodecConfig.setInitialBitrate(initialBitrate);

        Logger.d(TAG, "OpusCodecConfig=" + opusCodecConfig);

        pjsua.setOpusCodecConfig(opusCodecConfig);
    }

    // Sets the level on port 0, the local sound device port that startRecording also connects.
    public void adjustMicLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustMicLevel level=" + level);
        pjsua.adjustMicLevel(0, level);
    }

    // Same port 0 as adjustMicLevel.
    public void adjustSpeakerLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustSpeakerLevel level=" + level);
        pjsua.adjustSpeakerLevel(0, level);
    }

    // Builds the SIP account from the profile, adds it to pjsua, logs its info and applies codec
    // priorities. Each call creates a new contact parameter and a new instance UUID, so a re-added
    // account registers as a new instance.
    private void addAccount(String from) throws PjSipException {
        Logger.d(TAG, "addAccount from=" + from);

        Account profileAccount = new Account();

        Credentials credentials = new Credentials();

        // With TLS on, SRTP is enabled for media as well.
        if (App.app.profile.isTlsEnabled()) {
            profileAccount.setSrtpUse(2);
            profileAccount.setSrtpSecureSignaling(0);
        }

        // The account id is the full SIP domain and the registrar URI also serves as the proxy.
        profileAccount.setId(App.app.profile.getFullSipDomain());
        profileAccount.setRegUri(App.app.profile.getRegUri());

        profileAccount.getProxies().add(App.app.profile.getRegUri());

        // The contact parameter carries the current epoch seconds, such as ";x-...-1234567890".
        String sipInstance = ";x-glocom-android-" + System.currentTimeMillis() / 1000;
        profileAccount.setContactUriParams(sipInstance);

        boolean qosVoice = App.app.prefs.getBoolean("QOS_ENABLED", false);

        Logger.d(TAG, "qosVoice=" + qosVoice);

        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(24);
            profileAccount.setRtpConfig(new TransportConfig());
        }

        // The password comes from the profile secret; realm "*" lets pjsip answer a challenge from
        // any realm.
        credentials.setUsername(App.app.profile.getSipUsername());
        credentials.setData(App.app.profile.getSecret());
        credentials.setRealm("*");
        credentials.setScheme("digest");
        profileAccount.setCredentials(credentials);
        profileAccount.setKeepAliveInterval(90);

        profileAccount.setRegTimeout(60);
        profileAccount.setRegDelayBeforeRefresh(30);
        profileAccount.setRegRetryInterval(10);

        profileAccount.setUseRfc5626(true);
        // A random instance id per call, written as <urn:uuid:...>.
        String uuid = "<urn:uuid:" + UUID.randomUUID().toString() + ">";
        profileAccount.setRfc5626InstanceId(uuid);
        profileAccount.setRfc5626RegId("1");

        profileAccount.setContactUseSrcPort(false);

        // The returned account id is used only to fetch and log the account info.
        int accountId = pjsua.addAccount(profileAccount, true);

        AccountInfo accountInfo = pjsua.accountGetInfo(accountId);

        Logger.d(TAG, "accountInfo=" + accountInfo);

        // Priorities are applied after the account is added, on every call to addAccount.
        updateCodecPriorities();
    }

    // With saved priorities, the saved order decides and the built-in disabled list is forced to 0
    // afterwards; without them, the default lists are applied. Unreadable JSON leaves an empty
    // list, so only the disabled list is applied.
    public void updateCodecPriorities() throws PjSipException {
        Logger.d(TAG, "updateCodecPriorities");
        String savedPriorities = App.app.prefs.getString("CODEC_PRIORITIES", "");

        // An empty CODEC_PRIORITIES means nothing was saved, so the defaults apply.
        if (!TextUtils.isEmpty(savedPriorities)) {
            CodecPriorityActivity.CodecDesc[] descs;
            try {
                // A parse error is caught and treated as an empty list.
                descs = new Gson().fromJson(savedPriorities, CodecPriorityActivity.CodecDesc[].class);
            } catch (Exception e) {
                descs = new CodecPriorityActivity.CodecDesc[0];
            }
            List<CodecPriorityActivity.CodecDesc> descList = Arrays.asList(descs);
            // saved order defines priority; disabled codecs get priority 0
            for (int i = 0; i < descList.size(); i++) {
                descList.get(i).isEnabled();
                // Enabled codecs get 128 minus their index, so the third one (index 2) gets 126;
                // disabled ones get 0.
                pjsua.setCodecPriority(descList.get(i).codecId, descList.get(i).isEnabled() ? 128 - i : 0);
            }
            // Applied after the saved list, so these codecs stay at 0 even if the saved list
            // enabled them.
            if (disabledCodecs != null)
                for (int i = 0; i < disabledCodecs.size(); i++) {
                    pjsua.setCodecPriority(disabledCodecs.get(i).codecId, disabledCodecs.get(i).priority);
                }
            pjsua.getCodecsInfo();
        } else {
            if (allowedCodecs != null)
                for (int i = 0; i < allowedCodecs.size(); i++) {
                    pjsua.setCodecPriority(allowedCodecs.get(i).codecId, allowedCodecs.get(i).priority);
                }
            if (disabledCodecs != null)
                for (int i = 0; i < disabledCodecs.size(); i++) {
                    pjsua.setCodecPriority(disabledCodecs.get(i).codecId, disabledCodecs.get(i).priority);
                }
        }
    }

    // Sends the digits through pjsua's callDialDtmf for the given call.
    public void sendDtmf(int callId, String digits) throws PjSipException {
        Logger.d(TAG, "sendDtmf callId=" + callId + " digits=" + digits);
        pjsua.callDialDtmf(callId, digits);
    }

    // Stops the IP-change tone and leaves in-call audio before hanging up, and clears activeCallId
    // even if the hangup then throws.
    public void hangupCall(int callId) throws PjSipException {
        Logger.d(TAG, "hangupCall callId=" + callId);
        if (toneGenerator != null)
            toneGenerator.stopTone();

        MediaManager.getInstance(this).unsetAudioInCall();

        activeCallId = -1;

        pjsua.hangupCall(callId, 0, null);
    }

    // Returns fresh pjsua info; an ended call id throws PjSipException.
    public CallInfo getCallInfo(int callId) throws PjSipException {
        Logger.d(TAG, "getCallInfo callId=" + callId);
        return pjsua.callGetInfo(callId);
    }

    // Applies the stored mic and speaker levels, holds every other call when a confirmed call
    // exists, answers with 200 and switches to in-call audio. Unlike the private overload, it does
    // not set activeCallId.
    public void answerCall(int activeCallId) throws PjSipException {
        adjustSoundLevels();

        int activeCallsCount = getActiveCallsCount();
        Logger.d(TAG, "answerCall callId=" + activeCallId + " activeCallsCount=" + activeCallsCount);

        // With no confirmed call, nothing is held.
        if (activeCallsCount > 0) {
            holdCallsExcept(activeCallId);
        }

        pjsua.answerCall(activeCallId, 200);

        MediaManager.getInstance(this).setAudioInCall();
    }

    // Answers with the given SIP status code and marks the call as active.
    private void answerCall(int activeCallId, int code) throws PjSipException {
        Logger.d(TAG, "answerCall callId=" + activeCallId + " code=" + code);
        pjsua.answerCall(activeCallId, code);
        this.activeCallId = activeCallId;
    }

    // Holds one call through pjsua's callSetHold.
    public void holdCall(int callId) throws PjSipException {
        Logger.d(TAG, "holdCall callId=" + callId);
        pjsua.callSetHold(callId, null);
    }

    // Re-invites the call and makes it the active one, which onIpChangeProgress relies on.
    public void reinviteCall(int activeCallId) throws PjSipException {
        Logger.d(TAG, "reinviteCall callId=" + activeCallId);
        pjsua.callReinvite(activeCallId);
        this.activeCallId = activeCallId;
    }

    // Dials a number through SIP and returns the pjsua call id. It throws while a cellular call is
    // active, applies sound levels, sets the audio mode, builds the URI, holds existing calls,
    // then dials and takes wake locks.
    public int makeCall(String to) throws PjSipException {
        Logger.d(TAG, "makeCall callee=" + to);

        // The exception carries code -1 and a localised message for the caller to show.
        if (hasGsmCallActive()) {
            throw new PjSipException(-1, getString(R.string.action_unavailable_while_phone_call));
        }

        adjustSoundLevels();

        // Communication mode with the speaker off is set before dialling.
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);

        // The target goes to the SIP domain address, such as sip:201@<domain>.
        String calleeUri = "sip:" + to + "@" + App.app.profile.getSipDomainAddress();

        if (to.startsWith("*")) {
            calleeUri = "sip:" + to + "@" + App.app.profile.getSipDomainAddress();
        }

        // With the override on and a number set, the call goes through the caller-id list code:
        // code *99, number 5551234 and target 201 give sip:*99*5551234*201@<domain>.
        if (App.app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            // one-time override unless it is set to be used always
            if (!App.app.prefs.getBoolean("CALLER_ID_NUMBER_ALWAYS", false)) {
                App.app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply();
            }

            // An empty override number leaves the plain URI, though the one-time flag may already
            // be cleared.
            String callerIdNumberOverride = App.app.prefs.getString("CALLER_ID_NUMBER", "");

            if (!TextUtils.isEmpty(callerIdNumberOverride)) {
                calleeUri = "sip:" + App.app.profile.getCallerIdListNumber() + "*" + callerIdNumberOverride + "*" + to + "@" + App.app.profile.getSipDomainAddress();
            }
        }

        // Every existing call is held before the new one starts.
        holdExistingCalls();

        Logger.d(TAG, "callee uri: " + calleeUri);

        // Account 0 is used for the call.
        int callId = pjsua.makeCall(0, calleeUri);

        // onCallState releases the locks one second after pjsua reports no calls.
        App.app.acquireWakeLocks();

        activeCallId = callId;

        return callId;
    }


    // Applies MIC_LEVEL and SPEAKER_LEVEL, defaulting to 1.0 each; a failure on one does not stop
    // the other.
    private void adjustSoundLevels() {
        float micLevel = App.app.prefs.getFloat("MIC_LEVEL", 1.0f);
        float speakerLevel = App.app.prefs.getFloat("SPEAKER_LEVEL", 1.0f);

        try {
            adjustMicLevel(micLevel);
        } catch (PjSipException e) {
            Logger.w(TAG, "Unable to adjust mic level " + e.getMessage());
            e.printStackTrace();
        }
        try {
            adjustSpeakerLevel(speakerLevel);
        } catch (PjSipException e) {
            Logger.w(TAG, "Unable to adjust speaker level " + e.getMessage());
            e.printStackTrace();
        }
    }

    // Holds every pjsua call, including ones already on hold.
    private void holdExistingCalls() throws PjSipException {
        Logger.d(TAG, "holdExistingCalls");
        int[] callIds = pjsua.enumCalls();
        for (int i = 0; i < callIds.length; i++) {
            pjsua.callSetHold(callIds[i], null);
        }
    }

    // Code 200 marks SIP connected. Any other code, while online with a non-zero expiry, reports
    // either the mobile-data block or pjsua's status text; a zero expiry or no network reports
    // network disconnected.
    public void updateProfileSipRegistrationState(int statusCode, String statusText, int expires) {
        Logger.d(TAG, "updateProfileSipRegistrationState statusCode=" + statusCode + " statusText=" + statusText + " expires=" + expires);

        // The status text comes from pjsua for the code, not from the reason passed in.
        String message = pjsua.getStatusText(statusCode);
        Logger.d(TAG, "message=" + message);
        // Only 200 counts as registered; other 2xx codes go to the failure branch.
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

    // The SIP-side receiver is registered for CONNECTIVITY_ACTION, alongside
    // networkBroadcastReceiver.
    private void registerConnectivityChangeReceiver() {
        Logger.d(TAG, "registerConnectivityChangeReceiver");
        connectivityChangeReceiver = new ConnectivityChangeReceiver();
        registerReceiver(connectivityChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    // Called only from onDestroy; unregistering a receiver twice would throw.
    private void unregisterConnectivityChangeReceiver() {
        Logger.d(TAG, "unregisterConnectivityChangeReceiver");
        unregisterReceiver(connectivityChangeReceiver);
    }

    // On mobile data without sipOverMobile it deletes account 0 and reports SIP disabled.
    // Otherwise it adds an account if none exists, or tells pjsua the IP changed so registration
    // and calls move to the new network.
    private void handleNetworkChange() {
        Logger.d(TAG, "handleNetworkChange");
        boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
        if (!sipOverMobile && App.app.isMobileConnected()) {
            try {
                // Account 0 is deleted without first checking that it exists; the exception is
                // caught.
                pjsua.accountDelete(0);
                App.app.connectionStatus.setSipStatus(false, 0, getString(R.string.sip_disabled_on_mobile));
            } catch (PjSipException e) {
                e.printStackTrace();
            }
            return;
        }
        // With no account there is nothing to move, so a new one is added instead.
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

    // Same as getCurrentNetworkType, but through the connectivityManager field set in onCreate.
    private int getConnectivityType() {
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null) {
            return activeNetwork.getType();
        }
        return -1;
    }

    // SRTP details of the call from pjsua.
    public SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        Logger.d(TAG, "getCallSrtpInfo callId=" + callId);
        return pjsua.getCallSrtpInfo(callId);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Events.TransferActiveCall call) {
        Logger.d(TAG, "onEvent Events.TransferActiveCall");
        int callId = call.getCallId();

        int[] callIds = pjsua.enumCalls();

        // Checks only that some call exists, not that this id is one of them.
        if (callId == -1 || callIds == null || callIds.length <= 0) {
            return;
        }

        try {
            // Uses the PW server address as the SIP host, not the SIP domain that makeCall uses.
            pjsua.transferCall(callId, "sip:" + call.getContact() + "@" + App.app.profile.getServerAddress());
            hangupCall(callId);
        } catch (PjSipException e) {
            Logger.w(TAG, "Couldn't transfer call: " + e);
            e.printStackTrace();
        }
    }

    // Returns 0 when pjsua is null, so it is safe to call before onCreate.
    public int getCallsCount() {
        Logger.d(TAG, "getCallsCount");
        return this.pjsua != null ? this.pjsua.callGetCount() : 0;
    }

    // Holds every call with a different id; an id no call has, like the -2 from the phone
    // listener, holds all calls.
    public void holdCallsExcept(int callId) throws PjSipException {
        Logger.d(TAG, "holdCallsExcept callId=" + callId);
        int[] callIds = pjsua.enumCalls();
        for (int i = 0; i < callIds.length; i++) {
            if (callIds[i] != callId) {
                pjsua.callSetHold(callIds[i], null);
            }
        }
    }

    // Re-invites the chosen call and holds all others in enumeration order.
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

    // First call in enumeration order, or null when there are none.
    public CallInfo getCurrentCall() throws PjSipException {
        int callIds[] = pjsua.enumCalls();
        if (callIds.length > 0)
            return pjsua.callGetInfo(callIds[0]);
        return null;
    }

    // Re-invites the first call in enumeration order, which also makes it activeCallId.
    public void reinviteCurrentCall() throws PjSipException {
        Logger.d(TAG, "reinviteCurrentCall");
        int callIds[] = pjsua.enumCalls();
        if (callIds.length > 0)
            reinviteCall(callIds[0]);
    }

    // Deletes account 0 first if any account exists, so the profile changes apply to a new
    // registration.
    public void reAddAccount() throws PjSipException {
        Logger.d(TAG, "reAddAccount");
        if (pjsua.accountGetCount() == 0) {
            addAccount("reAddAccount");
        } else {
            pjsua.accountDelete(0);
            addAccount("reAddAccount");
        }
    }

    // pjsua's text for an error code.
    public String getErrorDesc(int errorCode) {
        return pjsua.getErrorDesc(errorCode);
    }

    // force destroys and rebuilds pjsua even during calls, cancelling call notifications first;
    // without force it rebuilds only when pjsua has no calls. After a rebuild the account is added
    // only if SIP is allowed on the current network.
    public void restartPjsua(boolean force) throws PjSipException {
        Logger.d(TAG, "restartPjsua force=" + force);
        if (force) {
            CommonNotificationsManager.getInstance(this).cancelCallNotifs();
            pjsua.destroy2(0);
            startPjsua();
            boolean sipOverMobile = prefs.getBoolean("sipOverMobile", false);
            if (sipOverMobile || !App.app.isMobileConnected())
                addAccount("restartPjsua");
            else
                Logger.w(TAG, "Sip over mobile disabled");
            return;
        }

        // Without force, live calls block the restart and only a warning is logged.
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

    // Counts calls whose invite state is CONFIRMED; held calls keep that state and count too.
    public int getActiveCallsCount() throws PjSipException {
        int activeCalls = 0;
        List<CallInfo> calls = getCalls();
        for (CallInfo call : calls) {
            if (call.getInvState() != InvState.NULL && call.getInvState() == InvState.CONFIRMED)
            {
                activeCalls++;
            }
        }
        return activeCalls;
    }

    // Transfers srcId to the party of dstId through pjsua's transferReplaceCall.
    public void transferCall(int srcId, int dstId) throws PjSipException {
        pjsua.transferReplaceCall(srcId, dstId);
    }

    // pjsua's current codec list with priorities.
    public CodecInfo[] getCodecInfos() throws PjSipException {
        return pjsua.getCodecsInfo();
    }

    // Deletes account 0 if pjsua exists and has any account; errors are only printed.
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

    // On mobile data without sipOverMobile it reports SIP disabled and deletes account 0.
    // Otherwise it adds an account when none exists; an existing account is only read and logged.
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
            // Account 0 is the one addAccount created.
            AccountInfo accountInfo = pjsua.accountGetInfo(0);
            Logger.d(TAG, "accountInfo=" + accountInfo);
            if (accountInfo.isOnlineStatus()) {
                accountInfo.getStatusCode();
            }
        }
    }

    // True while a cellular call rings or is off hook; false when there is no TelephonyManager.
    public boolean hasGsmCallActive() {
        return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    // Fits SIP calls around cellular calls. Off hook holds every SIP call; ringing during SIP
    // calls silences the ringer after one second and plays an in-call tone; idle restores the
    // ringer and re-invites a single confirmed call. Each state is also posted as a CALL_STATE_*
    // string.
    private class CustomPhoneStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_IDLE");
                    // Restores the ringer only if disableRinger saved a mode.
                    if (ringerMode > -1)
                        restoreRinger();

                    // A failed count leaves 0, so nothing is re-invited.
                    int activeCalls = 0;
                    try {
                        activeCalls = getActiveCallsCount();
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Couldn't get active calls count");
                        e.printStackTrace();
                    }

                    // Only exactly one confirmed call is resumed; with none or several, nothing is
                    // re-invited.
                    if (activeCalls == 1) {
                        try {
                            reinviteCurrentCall();
                        } catch (PjSipException e) {
                            Logger.w(TAG, "Couldn't reinvite current call");
                            e.printStackTrace();
                        }
                    }
                    // Posted as a plain String, which also reaches this service's String
                    // subscriber.
                    EventBus.getDefault().post("CALL_STATE_IDLE");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_OFFHOOK");
                    EventBus.getDefault().post("CALL_STATE_OFFHOOK");
                    try {
                        // -2 matches no call id, so every SIP call is held.
                        holdCallsExcept(-2);
                    } catch (PjSipException e) {
                        Logger.w(TAG, "Error putting calls on hold in CALL_STATE_OFFHOOK");
                        e.printStackTrace();
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Logger.d(TAG, "PhoneStateListener onCallStateChanged CALL_STATE_RINGING");
                    // With no SIP calls the cellular ringer is left alone.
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

    // From Android M, changing the ringer needs notification policy access. Without it the method
    // returns and ringerMode stays -1, so restoreRinger never runs.
    private void disableRinger() {
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);


        // Below Android M no access check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !notificationManager.isNotificationPolicyAccessGranted()) {
            Logger.w(TAG, "Couldn't disable ringer, ACCESS_NOTIFICATION_POLICY not granted");
            return;
        }

        Logger.d(TAG, "disableRinger");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        ringerMode = am.getRingerMode();
        am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    }


    // Sets the saved mode back and resets ringerMode to -1, so the mode is restored once.
    private void restoreRinger() {
        Logger.d(TAG, "restoreRinger");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setRingerMode(ringerMode);
        ringerMode = -1;
    }

    // SIP-side connectivity handling, apart from networkBroadcastReceiver. With calls up it plays
    // in-call tone 6 on each broadcast. With a network and SIP allowed, it adds a missing account
    // or, on a type change, runs handleNetworkChange, then posts NetworkConnectivityEvent(true);
    // losing the network posts false only while calls exist.
    private class ConnectivityChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "ConnectivityChangeReceiver onReceive");
            debugIntent(intent, TAG + " ConnectivityChangeReceiver");

            // The tone is posted to the main thread.
            if (getCallsCount() > 0) {
                mainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(TAG, "ConnectivityChangeReceiver onReceive has calls play tone");
                        MediaManager.getInstance(App.app).playInCallTone(6);
                    }
                });
            }

            // getConnectivityType returns -1 when no network is active.
            int currentConnectivityType = getConnectivityType();
            if (currentConnectivityType != -1) {
                boolean sipOverMobile = App.app.prefs.getBoolean("sipOverMobile", false);
                // SIP on mobile data without sipOverMobile returns here, before the connectivity
                // event is posted.
                boolean skipRegister = App.app.isMobileConnected() && !sipOverMobile;

                if (skipRegister) {
                    Logger.w(TAG, "SIP disabled on mobile data, no-op");
                    return;
                }

                // networkType is not updated in this branch, so after adding an account the next
                // broadcast of a new type still runs handleNetworkChange.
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
                // Without calls, losing the network posts nothing.
                if (getCallsCount() > 0)
                    EventBus.getDefault().post(new NetworkConnectivityEvent(false));
            }
        }

        /**
         * Logs the intent's action, component and every extra at verbose level.
         */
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

    // Raw pjsua stats for one call.
    public CallStats getCallStats(int callId) throws PjSipException {
        return pjsua.getCallStats(callId);
    }

    // Returns the live map, not a copy; the stats timer thread keeps writing to it.
    public Map<String, SimpleCallStats> getCallStats() {
        return callStats;
    }

    // Replaces the map the stats timer writes into from its next tick.
    public void setCallStats(Map<String, SimpleCallStats> callStats) {
        this.callStats = callStats;
    }


    // Fills the default list once, and later calls return early. Priorities 128 down to 125 put
    // Opus first, then G.722, PCMU and PCMA.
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


    // Codecs that updateCodecPriorities sets to priority 0 in both of its branches.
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

    // Returns a new list, so callers cannot change the defaults' order; the CodecDesc objects
    // themselves are shared.
    public List<CodecPriorityActivity.CodecDesc> getAllowedCodecs() {
        if (allowedCodecs == null)
            setAllowedCodecs();
        return new ArrayList<>(allowedCodecs);
    }

    // Same as getAllowedCodecs for the disabled list.
    public List<CodecPriorityActivity.CodecDesc> getDisabledCodecs() {
        if (disabledCodecs == null)
            setDisabledCodecs();
        return new ArrayList<>(disabledCodecs);
    }
}
