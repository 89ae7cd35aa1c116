package org.pjsip.media;

import org.pjsip.IceConfig;
import org.pjsip.transport.TurnTransportType;

/**
 * <pre>
 * Representation of PJMEDIA config and default values.
 * Note that this config is used internally by pjsua_media_config in pjsip lib.
 * </pre>
 */
public class MediaConfig {

    /* Default echo canceller algorithm. */
    public static final int PJMEDIA_ECHO_DEFAULT = 0;

    /* Speex echo cancellation. */
    public static final int PJMEDIA_ECHO_SPEEX = 1;

    /* Simple echo suppressor. */
    public static final int PJMEDIA_ECHO_SIMPLE = 2;

    /* WebRTC echo canceller. */
    public static final int PJMEDIA_ECHO_WEBRTC = 3;

    /* Disable mutex/lock etc in the echo canceller */
    public static final int PJMEDIA_ECHO_NO_LOCK = 16;

    /* Use array FIFO for echo canceller delay line. */
    public static final int PJMEDIA_ECHO_USE_SIMPLE_FIFO = 32;

    /* For devices with native AEC (i.e: iOS/OpenSLES VOICECOMM) use
     * software echo canceller instead */
    public static final int PJMEDIA_ECHO_USE_SW_ECHO = 64;

    /* For WebRTC AECM and IOS VoiceProcessingIO, using noise suppressor. */
    public static final int PJMEDIA_ECHO_USE_NOISE_SUPPRESSOR = 128;

    /* Use conservative settings in the echo canceller.
     * Conservative settings implies less cancellation (resulting in louder echoes),
     * but with more conservative settings we rarely get no-more-audio symptom.
     */
    public static final int PJMEDIA_ECHO_AGGRESSIVENESS_CONSERVATIVE = 256;

    /* Use moderate aggressiveness settings in the echo canceller.
     * Moderate settings implies medium cancellation (resulting in less louder echoes).
     */
    public static final int PJMEDIA_ECHO_AGGRESSIVENESS_MODERATE = 512;

    /* Use aggressive settings in the echo canceller.
     * Aggressive settings implies more cancellation (resulting in very low or sometimes
     * no echo at all), but with more aggressive settings we may experience more chance of
     * no-more-audio symptom.
     */
    public static final int PJMEDIA_ECHO_AGGRESSIVENESS_AGGRESSIVE = 768;

    /**
     * The low four bits of ecOptions carry the algorithm (0 to 3), and the option flags 16, 32, 64
     * and 128 lie above them. For WEBRTC with the noise suppressor, 3 | 128 = 131, and 131 & 0x0F
     * gives back 3.
     */
    private static final int PJMEDIA_ECHO_ALGO_MASK = 0x0F;

    /**
     * Bits 8 to 11 carry the aggressiveness level. The levels are values, not independent flags:
     * AGGRESSIVE (768, 0x300) equals CONSERVATIVE | MODERATE, so OR-ing two levels yields the
     * third. For 3 | 512 = 515, 515 & 0xF00 gives 512, which is moderate.
     */
    private static final int PJMEDIA_ECHO_AGGRESSIVENESS_MASK = 0xF00;

    //
    // [[ Fields
    //

    // Default clock rate for codecs that can use different clock rates.
    // This setting is only used for codecs with variable bitrates (such as Speex). It has no effect on codecs
    // with fixed clock rates (such as G711). Valid values are 8000, 16000 or 32000.
    private int clockRate;

    // This specifies default clock rate to be used by sound device. Internally, the sound device will be
    // opened with this clock rate, thus resampling may be done if this value is different than clock_rate.
    private int sndClockRate;

    // Default number of audio channels.
    private int channelCount;

    // This params indicate the default audio frame ptime for both sending and receiving direction.
    // Note that this setting may be overridden by specific codec setting, e.g: g7221_ptime.
    private int audioFramePtime;

    // Packet time (in msec).
    private int ptime;

    // This params indicate the default codec quality used.
    private int quality;

    // This specifies ptime for iLBC codec mode. Valid values for this are 20 or 30 (ms). Note that mode
    // 20 is to be used with frame_len =
    // 50, while mode 30 is to be used with frame_len = 100.
    private int ilbcMode;

    // This specifies the bitmask of echo cancellation algorithm and options to be used.
    private int ecOptions;

    // This specifies the tail length of the algorithm in milliseconds (ms).
    // Note that an echo suppressor is loosely called an algorithm with zero tail length.
    private int ecTailLength;

    // Specify whether the media transport should enable ICE. The ice_option setting is used to configure
    // the session options.
    private boolean enableIce;

    // Specify whether ICE should use aggressive nomination (where ICE agent will send updated offer or answer
    // triggering new renegotiation after each ICE state change). TRUE means aggressive, FALSE means regular.
    private boolean iceAlwaysUpdate;

    // Maximum number of ICE host candidates. Setting this value to 0 means by default, and setting it
    // to -1 means there is no maximum limit.
    private int iceMaxHostCandidates;

    // Disable RTCP component in ICE. Disabling RTCP component with ice_no_rtcp setting to TRUE is only sane for
    // multiplexed RTP/RTCP session. Disabling RTCP component in ICE means that only the candidates for the RTP
    // component will be included in the SDP.
    private boolean iceNoRtcp;

    // ICE session options.
    private IceConfig.IceSessionOptions iceOptions;

    // Specify whether the media transport should enable TURN as a relay candidate when ICE is enabled.
    private boolean enableTurn;

    // TURN server domain or host and port (optional) in string, e.g: host:port.
    private String turnServer;

    // TURN transport type i.e: PJ_TURN_TP_UDP or PJ_TURN_TP_TCP in integer
    private int turnTransportType;

    // Specify whether the media uses an I/O queue.
    private boolean hasIoQueue;

    // Specify the number of worker threads to be used by PJSUA. Normally one worker thread would be good enough,
    // but in case the application makes extensive use of timers, it may help if we have two or more worker threads.
    private int threadCount;

    // Specify maximum number of media ports to be created in the conference bridge. Since all media terminate in
    // the bridge (calls, file players, file recorders, etc.), the value must be large enough to support the
    // application's need. However, the larger the value, the more memory will be used.
    private int maxMediaPorts;

    // Disable sending RTCP SDES and BYE when the session is closed.
    private boolean noRtcpSdesBye;

    // Disable smart media update in PJSUA-API. In some scenarios the smart media update may cause problem,
    // for example when a media transport factory has newly been added to PJMEDIA (such as new SRTP
    // transport wrapper, etc.)
    private boolean noSmartMediaUpdate;

    // Disable voice activity detection.
    private boolean noVad;

    // Initial jitter buffer prefetch (in msec). Use -1 to use default.
    private int jbInit;

    // Maximum playback jitter buffer size (in msec). Use -1 to use default.
    private int jbMax;

    // Maximum pre-fetch or pre-buffering size (in msec). Use -1 to use default.
    private int jbMaxPre;

    // Minimum pre-fetch or pre-buffering size (in msec). Use -1 to use default.
    private int jbMinPre;

    // Percentage of packet lost. This will trigger the media transport to simulate packet lost for outgoing
    // packets with random algorithm. Note that this may not apply to protocols such as DTLS-SRTP.
    private int txDropPercentage;

    // Percentage of packet lost. This will trigger the media transport to simulate packet lost for incoming
    // packets with random algorithm. Note that this may not apply to protocols such as DTLS-SRTP.
    private int rxDropPercentage;

    // Duration of sound device idle time (in seconds) before it is automatically closed. The sound device will
    // then be reopened when there is audio activity in the bridge.
    private int sndAutoCloseTime;

    // Latency settings. This will affect how sound device buffers are set up. These settings can be used to
    // control overall audio latency in the software and might be useful for some specific applications.
    private int sndRecLatency;

    // Latency settings. This will affect how sound device buffers are set up. These settings can be used to
    // control overall audio latency in the software and might be useful for some specific applications.
    private int sndPlayLatency;

    // Enable/disable preview capture using native window/surface handle
    private boolean videoPreviewEnableNative;

    //
    // ]] Fields
    //

    public int getAudioFramePtime() {
        return audioFramePtime;
    }

    public void setAudioFramePtime(int audioFramePtime) {
        this.audioFramePtime = audioFramePtime;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public int getClockRate() {
        return clockRate;
    }

    /**
     * Stored without checking, so the 8000, 16000 or 32000 rule from the field comment is not
     * enforced here.
     */
    public void setClockRate(int clockRate) {
        this.clockRate = clockRate;
    }

    public int getEcOptions() {
        return ecOptions;
    }

    /**
     * The value is stored as given, with no check that its algorithm or level part is a defined
     * constant. Build it by OR-ing one algorithm, any of the flags and at most one level.
     */
    public void setEcOptions(int ecOptions) {
        this.ecOptions = ecOptions;
    }

    public int getEcTailLength() {
        return ecTailLength;
    }

    public void setEcTailLength(int ecTailLength) {
        this.ecTailLength = ecTailLength;
    }

    public boolean getEnableIce() {
        return enableIce;
    }

    public void setEnableIce(boolean enableIce) {
        this.enableIce = enableIce;
    }

    public boolean getEnableTurn() {
        return enableTurn;
    }

    public void setEnableTurn(boolean enableTurn) {
        this.enableTurn = enableTurn;
    }

    public boolean getHasIoQueue() {
        return hasIoQueue;
    }

    public void setHasIoQueue(boolean hasIoQueue) {
        this.hasIoQueue = hasIoQueue;
    }

    public boolean getIceAlwaysUpdate() {
        return iceAlwaysUpdate;
    }

    public void setIceAlwaysUpdate(boolean iceAlwaysUpdate) {
        this.iceAlwaysUpdate = iceAlwaysUpdate;
    }

    public int getIceMaxHostCandidates() {
        return iceMaxHostCandidates;
    }

    /**
     * 0 selects the default and -1 means no limit. Other negative values are not rejected here.
     */
    public void setIceMaxHostCandidates(int iceMaxHostCandidates) {
        this.iceMaxHostCandidates = iceMaxHostCandidates;
    }

    public boolean getIceNoRtcp() {
        return iceNoRtcp;
    }

    public void setIceNoRtcp(boolean iceNoRtcp) {
        this.iceNoRtcp = iceNoRtcp;
    }

    public IceConfig.IceSessionOptions getIceOptions() {
        return iceOptions;
    }

    /**
     * Keeps the given object itself, so later changes to it show up in this config. Passing null
     * replaces the non-null default.
     */
    public void setIceOptions(IceConfig.IceSessionOptions iceOptions) {
        this.iceOptions = iceOptions;
    }

    public int getJbInit() {
        return jbInit;
    }

    public void setJbInit(int jbInit) {
        this.jbInit = jbInit;
    }

    public int getJbMax() {
        return jbMax;
    }

    public void setJbMax(int jbMax) {
        this.jbMax = jbMax;
    }

    public int getJbMaxPre() {
        return jbMaxPre;
    }

    public void setJbMaxPre(int jbMaxPre) {
        this.jbMaxPre = jbMaxPre;
    }

    public int getJbMinPre() {
        return jbMinPre;
    }

    public void setJbMinPre(int jbMinPre) {
        this.jbMinPre = jbMinPre;
    }

    public int getIlbcMode() {
        return ilbcMode;
    }

    public void setIlbcMode(int ilbcMode) {
        this.ilbcMode = ilbcMode;
    }

    public int getMaxMediaPorts() {
        return maxMediaPorts;
    }

    public void setMaxMediaPorts(int maxMediaPorts) {
        this.maxMediaPorts = maxMediaPorts;
    }

    public boolean getNoRtcpSdesBye() {
        return noRtcpSdesBye;
    }

    public void setNoRtcpSdesBye(boolean noRtcpSdesBye) {
        this.noRtcpSdesBye = noRtcpSdesBye;
    }

    public boolean getNoSmartMediaUpdate() {
        return noSmartMediaUpdate;
    }

    public void setNoSmartMediaUpdate(boolean noSmartMediaUpdate) {
        this.noSmartMediaUpdate = noSmartMediaUpdate;
    }

    public boolean getNoVad() {
        return noVad;
    }

    public void setNoVad(boolean noVad) {
        this.noVad = noVad;
    }

    public int getPtime() {
        return ptime;
    }

    public void setPtime(int ptime) {
        this.ptime = ptime;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getRxDropPercentage() {
        return rxDropPercentage;
    }

    public void setRxDropPercentage(int rxDropPercentage) {
        this.rxDropPercentage = rxDropPercentage;
    }

    public int getSndAutoCloseTime() {
        return sndAutoCloseTime;
    }

    public void setSndAutoCloseTime(int sndAutoCloseTime) {
        this.sndAutoCloseTime = sndAutoCloseTime;
    }

    public int getSndClockRate() {
        return sndClockRate;
    }

    public void setSndClockRate(int sndClockRate) {
        this.sndClockRate = sndClockRate;
    }

    public int getSndPlayLatency() {
        return sndPlayLatency;
    }

    public void setSndPlayLatency(int sndPlayLatency) {
        this.sndPlayLatency = sndPlayLatency;
    }

    public int getSndRecLatency() {
        return sndRecLatency;
    }

    public void setSndRecLatency(int sndRecLatency) {
        this.sndRecLatency = sndRecLatency;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }

    public String getTurnServer() {
        return turnServer;
    }

    /**
     * Null is accepted and replaces the empty-string default.
     */
    public void setTurnServer(String turnServer) {
        this.turnServer = turnServer;
    }

    public int getTurnTransportType() {
        return turnTransportType;
    }

    public void setTurnTransportType(int turnTransportType) {
        this.turnTransportType = turnTransportType;
    }

    public int getTxDropPercentage() {
        return txDropPercentage;
    }

    /**
     * Neither drop percentage is range-checked, so values outside 0 to 100 are stored as given.
     */
    public void setTxDropPercentage(int txDropPercentage) {
        this.txDropPercentage = txDropPercentage;
    }

    public boolean getVideoPreviewEnableNative() {
        return videoPreviewEnableNative;
    }

    public void setVideoPreviewEnableNative(boolean videoPreviewEnableNative) {
        this.videoPreviewEnableNative = videoPreviewEnableNative;
    }

    {
        // defaults
        this.clockRate = 8000;
        // This instance initializer runs before any constructor body, so every instance starts
        // from these values. Fields not set here (ptime, iceMaxHostCandidates, threadCount,
        // maxMediaPorts, ecTailLength and the drop percentages) keep Java's 0 or false. For
        // iceMaxHostCandidates, 0 means the default, and 0 drop percentages mean no simulated
        // loss.
        this.channelCount = 1;
        // At the 8000 Hz default clock rate with one channel, a 20 ms frame is 8000 * 20 / 1000 =
        // 160 samples.
        this.audioFramePtime = 20;
        this.quality = 8;
        // Mode 30 pairs with frame_len 100, per the field comment. Switching to 20 needs frame_len
        // 50.
        this.ilbcMode = 30;
        // 0 keeps the default algorithm with no option flags and no aggressiveness bits set.
        this.ecOptions = PJMEDIA_ECHO_DEFAULT;
        // This matches clockRate, so by default the sound device needs no resampling. Change both
        // together to keep that.
        this.sndClockRate = 8000;
        this.enableIce = false;
        this.enableTurn = false;
        this.sndRecLatency = 100;
        this.sndPlayLatency = 140;
        // -1 leaves each of the four jitter buffer sizes to the native default.
        this.jbInit = -1;
        this.jbMinPre = -1;
        this.jbMaxPre = -1;
        this.jbMax = -1;
        // Created here so that getIceOptions returns a non-null object unless setIceOptions is
        // given null.
        this.iceOptions = new IceConfig.IceSessionOptions();
        this.turnServer = "";
        this.turnTransportType = TurnTransportType.UDP; //UDP is defaults
        // The sound device closes after one idle second.
        this.sndAutoCloseTime = 1;
    }
}
