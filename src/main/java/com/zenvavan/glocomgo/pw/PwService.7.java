package com.zenvavan.glocomgo.pw;

import android.app.Service;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.sip.events.IpChangeEvent;
import com.zenvavan.glocomgo.sip.models.SimpleCallStats;
import com.zenvavan.glocomgo.sip.service.MediaManager;
import com.zenvavan.glocomgo.ui.settings.CodecPriorityActivity;
import com.zenvavan.glocomgo.utils.Logger;
import com.zenvavan.glocomgo.utils.Utils;
import com.google.gson.Gson;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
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
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.transport.QosParams;
import org.pjsip.transport.TlsSetting;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;

/**
 * Service that runs the single Pjsua stack and receives its callbacks (PjsuaListener) as well as
 * PwConnection events and connection changes.
 */
public class PwService extends Service implements PwConnection.PwEventListener, PwConnection.PwConnectionListener,
        PjsuaListener {

    public static final String TAG = PwService.class.getSimpleName();
    private CopyOnWriteArrayList<CallStateListener> callStateListeners = new CopyOnWriteArrayList<>();

    private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private Pjsua pjsua;
    private Map<String, SimpleCallStats> callStats = new HashMap<>();
    private Timer callStatsTimer;
    private boolean watchCallStats;
    private int opusBitrate = 0;
    /**
     * Set by startRecording from recorderCreate; stays -1 until a recording has been created.
     */
    private int recId = -1;
    private boolean alreadyRecording;
    public int ipChangeOpType;
    /**
     * Id of the call treated as active; -1 means none. makeCall, reinviteCall and the private
     * answerCall set it, and hangupCall clears it.
     */
    private int activeCallId = -1;

    @Override
    public void onDisconnectedCallStats(int callId, CallStats callStats) {
        Logger.d(TAG, "onDisconnectedCallStats callId=" + callId + " callStats=" + callStats);
    }

    @Override
    public void onRegState(int accountId, RegInfo regInfo) {
        Logger.d(TAG, "onRegState accountId=" + accountId + " regInfo=" + regInfo);

        updateProfileSipRegistrationState(regInfo.getCbParam().getCode(), regInfo.getCbParam().getReason(), regInfo.getCbParam().getExpiration());
    }

    private void startCallStatsCollecting(final CallInfo callInfo) {
        Logger.d(TAG, "startCallStatsCollecting callStatsTimer is null: " + (callStatsTimer == null));
        // Only one stats timer per service; later calls return here while the field is set.
        if (callStatsTimer != null) {
            return;
        }
        callStatsTimer = new Timer("stats");
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    // The timer keeps firing while this flag is false; each tick simply returns
                    // without sampling.
                    if (!watchCallStats) {
                        return;
                    }
                    // Runs on the "stats" timer thread, not the main thread, so the EventBus post
                    // below is also made from that thread.
                    CallStats stats = pjsua.getCallStats(callInfo.getId());

                    Logger.d(TAG, "stats=" + stats);

                    // Called on every tick; the alreadyRecording guard inside makes only the first
                    // tick with recording enabled do any work.
                    startRecording(callInfo, stats);

                    // Entries are keyed by the call's getCallId() string, while pjsua is queried
                    // by its numeric getId().
                    if (!callStats.containsKey(callInfo.getCallId())) {
                        callStats.put(callInfo.getCallId(), new SimpleCallStats(callInfo.getRemoteContact()));
                    }

                    callStats.get(callInfo.getCallId()).setCodec(stats.getCodecName() + "@" + stats.getCodecClockRate() + "kHz");
                    // Bit rates are divided by 1000, so an average of 32000 bps is stored as 32.0.
                    // opusBitrate is the last value seen by onBitrateChanged.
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

                    EventBus.getDefault().post(callInfo);
                } catch (PjSipException e) {
                    Logger.w(TAG, "Error getting call stats: " + e.getMessage());
                    e.printStackTrace();
                    // Cancelling stops every later tick. The field stays set, so
                    // startCallStatsCollecting keeps returning at its null check.
                    callStatsTimer.cancel();
                }

            }
        };
        // First sample after 500 ms, then every 2000 ms at a fixed rate.
        callStatsTimer.scheduleAtFixedRate(timerTask, 500, 2000);
    }

    private void startRecording(CallInfo callInfo, CallStats stats) {
        Logger.d(TAG, "startRecording alreadyRecording=" + alreadyRecording);

        if (alreadyRecording || !App.app.prefs.getBoolean("RECORD_CALLS", false)) return;

        // Set before the attempt, so a recorder that fails to start is not tried again on later
        // ticks.
        alreadyRecording = true;

        SimpleDateFormat df = new SimpleDateFormat("dd'_'MM'_'HH:mm:ss");

        Logger.d(TAG, "startRecording");
        try {
            String formattedDate = df.format(new Date());
            String remote = Utils.getExtension(callInfo.getRemoteInfo()).replace("*", "");
            String networkType = App.app.isMobileConnected() ? App.app.getMobileNetworkType() : "WiFi";

            String codec = "unknown";
            if (stats != null && !TextUtils.isEmpty(stats.getCodecName())) {
                codec = stats.getCodecName() + "_" + stats.getCodecClockRate();
            }

            // For a remote "*100" at 14:07:09 on 5 March over Wi-Fi with a 16000 Hz opus codec,
            // this gives "100_05_03_14:07:09_WiFi_opus_16000.wav" under external storage.
            String fileName = Environment.getExternalStorageDirectory() + "/" + remote + "_" + formattedDate + "_" + networkType + "_" + codec + ".wav";

            Logger.d(TAG, "fileName=" + fileName);
            recId = pjsua.recorderCreate(fileName, 0, null, -1, 0);

            Logger.d(TAG, "recId=" + recId);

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

        // The tone starts only when a new generator is created. While the field is non-null, later
        // IP changes play nothing. The 75 is the volume in percent and 1000 is the duration in ms.
        if (getCallsCount() > 0 && ipChangeOpType != 0 && ipChangeOpType != 5) {
            if (toneGenerator == null) {
                toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 75);
                toneGenerator.startTone(21, 1000);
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

        // Stored so the next stats sample records the current Opus bitrate.
        opusBitrate = newBitrate;
        EventBus.getDefault().post(new BitrateChangedEvent(newBitrate));
    }

    public List<CallInfo> getCalls() throws PjSipException {
        Logger.d(TAG, "getCalls");
        List<CallInfo> calls = new ArrayList<>();
        int[] callIds = pjsua.enumCalls();

        Logger.d(TAG, "callIds=" + Arrays.toString(callIds));

        if (callIds != null && callIds.length > 0) {
            for (int i = 0; i < callIds.length; i++) {
                // If any single callGetInfo throws, the whole call throws and no partial list is
                // returned.
                calls.add(pjsua.callGetInfo(callIds[i]));
            }
        }

        return calls;
    }

    public void registerCallStateListener(CallStateListener callStateListener) {
        Logger.d(TAG, "registerCallStateListener");
        // The contains check keeps a listener from being registered twice. The copy-on-write list
        // lets listeners be added or removed while others iterate it.
        if (callStateListeners.contains(callStateListener)) {
            Logger.w(TAG, "CallStateListener already registered");
        } else {
            callStateListeners.add(callStateListener);
        }
    }

    public void unregisterCallStateListener(CallStateListener callStateListener) {
        Logger.d(TAG, "unregisterCallStateListener");
        if (!callStateListeners.remove(callStateListener)) {
            Logger.w(TAG, "CallStateListener not found");
        }
    }

    /**
     * Order matters: create, init with configs, create transports, start, and only then apply the
     * Opus codec config.
     */
    private void startPjsua() throws PjSipException {
        Logger.d(TAG, "startPjsua");
        pjsua = new Pjsua();

        pjsua.createPjsua();

        String userAgent = Utils.getUserAgentName();
        Logger.d(TAG, "SIP user agent: " + userAgent);

        PjsuaConfig pjsuaConfig = new PjsuaConfig();
        pjsuaConfig.setThreadCount(1);
        pjsuaConfig.setUserAgent(userAgent);

        boolean useStun = App.app.prefs.getBoolean("STUN_ENABLED", false);
        Logger.d(TAG, "useStun=" + useStun);
        if (useStun) {
            String stunServers = App.app.prefs.getString("STUN_SERVERS", "stun.l.google.com:19302,stun1.l.google.com:19302");
            Logger.d(TAG, "stunServers=" + stunServers);
            ArrayList<String> stunServersL = new ArrayList<>();
            // Entries are split on commas and not trimmed, so "a, b" yields "a" and " b". An empty
            // setting leaves the list empty.
            if (stunServers.contains(",")) {
                stunServersL.addAll(Arrays.asList(stunServers.split(",")));
            } else if (!TextUtils.isEmpty(stunServers)) {
                stunServersL.add(stunServers);
            }

            pjsuaConfig.setStunServers(stunServersL);
        }

        pjsuaConfig.setPjsuaListener(this);

        LoggingConfig loggingConfig = new LoggingConfig();
        loggingConfig.setLevel(6);
        loggingConfig.setConsoleLevel(6);

        MediaConfig mediaConfig = new MediaConfig();
        // With the default 20 ms ptime at 16 kHz mono, each frame holds 16000 × 0.020 = 320
        // samples.
        mediaConfig.setClockRate(16000);
        mediaConfig.setSndClockRate(16000);
        mediaConfig.setChannelCount(1);
        mediaConfig.setJbInit(120);

        int ptime = App.app.prefs.getInt("MEDIA_PTIME", 20);
        mediaConfig.setPtime(ptime);

        int txDrop = App.app.prefs.getInt("MEDIA_TX_DROP", 0);
        int rxDrop = App.app.prefs.getInt("MEDIA_RX_DROP", 0);

        mediaConfig.setTxDropPercentage(txDrop);
        mediaConfig.setRxDropPercentage(rxDrop);

        boolean webRtcEnabled = App.app.prefs.getBoolean("WEB_RTC_EC", false);

        Logger.d(TAG, "webRtcEnabled=" + webRtcEnabled);

        if (webRtcEnabled) {
            mediaConfig.setEcOptions(3);
            int tail = App.app.prefs.getInt("WEB_RTC_EC_TAIL", 30);
            Logger.d(TAG, "tail=" + tail);
            mediaConfig.setEcTailLength(tail);
        }

        pjsua.initPjsua(pjsuaConfig, loggingConfig, mediaConfig);

        TransportConfig transportConfig = new TransportConfig();

        boolean qosVoice = App.app.prefs.getBoolean("QOS_ENABLED", false);

        Logger.d(TAG, "qosVoice=" + qosVoice);

        if (qosVoice) {
            QosParams qosParams = new QosParams();
            qosParams.setFlags(1);
            qosParams.setDscpVal(24);
            transportConfig.setQosType(3);
            TlsSetting tlsSetting = new TlsSetting();
            tlsSetting.setQosType(3);
            transportConfig.setTlsSetting(tlsSetting);
        }

        pjsua.transportCreate(2, transportConfig);
        pjsua.transportCreate(3, transportConfig);

        int[] transports = pjsua.enumTransports();

        Logger.d(TAG, "transportIds: " + Arrays.toString(transports));

        for (int i = 0; i < transports.length; i++) {
            Logger.d(TAG, "transport info: " + pjsua.transportGetInfo(transports[i]));
        }

        List audioDevices = pjsua.enumAudioDevices();

        Logger.d(TAG, "audio devices: " + audioDevices);

        pjsua.startPjsua();

        CodecInfo[] codecsInfo = pjsua.getCodecsInfo();

        Logger.d(TAG, "codecsInfo=" + Arrays.toString(codecsInfo));

        codecsInfo = pjsua.getCodecsInfo();

        Logger.d(TAG, "codecsInfo after updating priority: " + Arrays.toString(codecsInfo));

        int sampleRate = App.app.prefs.getInt("OPUS_SAMPLE_RATE", 16000);
        int bitrate = App.app.prefs.getInt("OPUS_BITRATE", 48000);
        int complexity = App.app.prefs.getInt("OPUS_COMPLEXITY", 10);
        int packetLoss = App.app.prefs.getInt("OPUS_PACKET_LOSS", 1);
        boolean variableBitrate = App.app.prefs.getBoolean("OPUS_VBR", true);
        int initialBitrate = App.app.prefs.getInt("OPUS_INITIAL_BITRATE", 8000);

        // Only an upper bound is applied: 600000 becomes 500000, and low or negative values pass
        // through unchanged.
        if (bitrate > 500000) bitrate = 500000;

        Logger.d(TAG, "Opus sampleRate=" + sampleRate + " bitrate=" + bitrate + " complexity=" + complexity + " packetLoss=" + packetLoss);

        OpusCodecConfig opusCodecConfig = new OpusCodecConfig();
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

    public void adjustMicLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustMicLevel level=" + level);
        pjsua.adjustMicLevel(0, level);
    }

    public void adjustSpeakerLevel(float level) throws PjSipException {
        Logger.d(TAG, "adjustSpeakerLevel level=" + level);
        pjsua.adjustSpeakerLevel(0, level);
    }

    private void addAccount(String regUri) throws PjSipException {
        Logger.d(TAG, "addAccount from=" + regUri);

        Account profileAccount = new Account();

        Credentials credentials = new Credentials();

        if (App.app.profile.isTlsEnabled()) {
            profileAccount.setSrtpUse(2);
            profileAccount.setSrtpSecureSignaling(0);
        }

        profileAccount.setId(App.app.profile.getFullSipDomain());
        profileAccount.setRegUri(App.app.profile.getRegUri());

        profileAccount.getProxies().add(App.app.profile.getRegUri());

        // Seconds since the epoch, so 1234567890123 ms becomes the suffix 1234567890.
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
        // A new random instance id is made on every addAccount, so each added account registers
        // with a different id.
        String uuid = "<urn:uuid:" + UUID.randomUUID().toString() + ">";
        profileAccount.setRfc5626InstanceId(uuid);
        profileAccount.setRfc5626RegId("1");

        profileAccount.setContactUseSrcPort(false);

        // Codec priorities are applied only after the account has been added.
        int accountId = pjsua.addAccount(profileAccount, true);

        AccountInfo accountInfo = pjsua.accountGetInfo(accountId);

        Logger.d(TAG, "accountInfo=" + accountInfo);

        updateCodecPriorities();
    }

    private List<CodecPriorityActivity.CodecDesc> allowedCodecs = null;
    private List<CodecPriorityActivity.CodecDesc> disabledCodecs = null;

    public void updateCodecPriorities() throws PjSipException {
        Logger.d(TAG, "updateCodecPriorities");
        String savedPriorities = App.app.prefs.getString("CODEC_PRIORITIES", "");

        if (!TextUtils.isEmpty(savedPriorities)) {
            CodecPriorityActivity.CodecDesc[] descs;
            try {
                descs = new Gson().fromJson(savedPriorities, CodecPriorityActivity.CodecDesc[].class);
            } catch (Exception e) {
                // Unparseable JSON is treated as an empty list, so no saved priorities are
                // applied.
                descs = new CodecPriorityActivity.CodecDesc[0];
            }
            List<CodecPriorityActivity.CodecDesc> descList = Arrays.asList(descs);
            // saved order defines priority; disabled codecs get priority 0
            for (int i = 0; i < descList.size(); i++) {
                descList.get(i).isEnabled();
                pjsua.setCodecPriority(descList.get(i).codecId, descList.get(i).isEnabled() ? 128 - i : 0);
            }
            // Applied after the saved list, so these stored priorities override the ones just set.
            // Nothing is done while the list is null.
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

    public void sendDtmf(int callId, String digits) throws PjSipException {
        Logger.d(TAG, "sendDtmf callId=" + callId + " digits=" + digits);
        pjsua.callDialDtmf(callId, digits);
    }

    public void hangupCall(int callId) throws PjSipException {
        Logger.d(TAG, "hangupCall callId=" + callId);
        if (toneGenerator != null)
            toneGenerator.stopTone();

        MediaManager.getInstance(this).unsetAudioInCall();

        // Cleared before the pjsua hangup, so it is reset even if that call throws.
        activeCallId = -1;

        pjsua.hangupCall(callId, 0, null);
    }

    private ToneGenerator toneGenerator = null;

    public CallInfo getCallInfo(int callId) throws PjSipException {
        Logger.d(TAG, "getCallInfo callId=" + callId);
        return pjsua.callGetInfo(callId);
    }

    /**
     * The parameter shadows the field; this.activeCallId is not updated here, unlike the private
     * overload.
     */
    public void answerCall(int activeCallId) throws PjSipException {
        adjustSoundLevels();

        int activeCallsCount = getActiveCallsCount();
        Logger.d(TAG, "answerCall callId=" + activeCallId + " activeCallsCount=" + activeCallsCount);

        // Other calls are put on hold before this one is answered with 200, and the audio is
        // switched to in-call afterwards.
        if (activeCallsCount > 0) {
            holdCallsExcept(activeCallId);
        }

        pjsua.answerCall(activeCallId, 200);

        MediaManager.getInstance(this).setAudioInCall();
    }

    private void answerCall(int activeCallId, int code) throws PjSipException {
        Logger.d(TAG, "answerCall callId=" + activeCallId + " code=" + code);
        pjsua.answerCall(activeCallId, code);
        this.activeCallId = activeCallId;
    }

    public void holdCall(int activeCallId) throws PjSipException {
        Logger.d(TAG, "holdCall callId=" + activeCallId);
        pjsua.callSetHold(activeCallId, null);
    }

    public void reinviteCall(int activeCallId) throws PjSipException {
        Logger.d(TAG, "reinviteCall callId=" + activeCallId);
        pjsua.callReinvite(activeCallId);
        this.activeCallId = activeCallId;
    }

    public int makeCall(String to) throws PjSipException {
        Logger.d(TAG, "makeCall callee=" + to);

        if (hasGsmCallActive()) {
            // Thrown before any audio mode or hold change, so a refused call leaves the current
            // calls and audio untouched.
            throw new PjSipException(-1, getString(R.string.action_unavailable_while_phone_call));
        }

        adjustSoundLevels();

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);

        String calleeUri = "sip:" + to + "@" + App.app.profile.getSipDomainAddress();

        if (to.startsWith("*")) {
            calleeUri = "sip:" + to + "@" + App.app.profile.getSipDomainAddress();
        }

        if (App.app.prefs.getBoolean("CALLER_ID_NUMBER_ENABLED", false)) {
            // one-time override unless it is set to be used always
            if (!App.app.prefs.getBoolean("CALLER_ID_NUMBER_ALWAYS", false)) {
                // The flag is cleared before the number is read, so the one-time override is used
                // up even when the number turns out empty.
                App.app.prefs.edit().putBoolean("CALLER_ID_NUMBER_ENABLED", false).apply();
            }

            String callerIdNumberOverride = App.app.prefs.getString("CALLER_ID_NUMBER", "");

            if (!TextUtils.isEmpty(callerIdNumberOverride)) {
                // Produces "sip:<list number>*<override>*<to>@<domain>" in place of the plain
                // "sip:<to>@<domain>".
                calleeUri = "sip:" + App.app.profile.getCallerIdListNumber() + "*" + callerIdNumberOverride + "*" + to + "@" + App.app.profile.getSipDomainAddress();
            }
        }

        // Existing calls are held before dialing.
        holdExistingCalls();

        Logger.d(TAG, "callee uri: " + calleeUri);

        int callId = pjsua.makeCall(0, calleeUri);

        // Reached only if makeCall succeeds. On failure no wake locks are taken and activeCallId
        // keeps its old value.
        App.app.acquireWakeLocks();

        activeCallId = callId;

        return callId;
    }

    public interface CallStateListener {
        void onCallStateChanged(CallInfo callInfo);
    }
}
