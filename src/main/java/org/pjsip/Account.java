package org.pjsip;

import java.util.ArrayList;

import org.pjsip.transport.IpChangeConfiguration;
import org.pjsip.transport.TransportConfig;
import org.pjsip.transport.TurnConfig;

/**
 * Plain settings holder. Setters store what they are given without range checks, null checks or
 * copies, and getters return the stored reference. Changing a returned list or config object
 * therefore changes this account's settings too.
 */
public class Account {

    /**
     * Null until set. No default object is created for it, unlike the empty strings used for
     * several text fields.
     */
    private IpChangeConfiguration ipChangeConfiguration;

    private boolean allowContactRewrite = true;
    private boolean allowSdpNatRewrite = false;
    private boolean allowViaRewrite = true;
    /**
     * The int codes here and below are stored as raw numbers. No setter checks them, so an
     * unsupported value is kept as is.
     */
    private int callHoldType = 0;
    private String contactParams = "";
    private int contactRewriteMethod = 6;
    private String contactUriParams = "";
    private boolean contactUseSrcPort = true;
    /**
     * Null until setCredentials is called.
     */
    private Credentials credentials;
    private boolean dropCallsOnRegistrationFailure = false;
    // There are scenarios where an application might prefer to specify custom
    // Contact header, instead of letting pjsua lib set it automatically. For
    // example, when REGISTER request is sent through a proxy, the pjsua lib
    // doesn't have control on what host/port use in Contact, unless SIP ALG
    // functionality is used (READ: SIP ALG is evil). Another scenario would be
    // where the application wants to put different transport type than what
    // is used by pjsua lib, for example.
    // The format of this field is similar to Contact/m header in SIP REGISTER
    // message. Note that you must also specify parameters in Contact header
    // as they won't appended to existing Contact header.
    // Note: Any "expires" param in the custom contact is overridden by
    //       account's expires value
    private String forceContact = "";
    /**
     * Null until set. iceConfig and iceConfigUse are separate fields, and setting one leaves the
     * other unchanged.
     */
    private IceConfig iceConfig;
    private int iceConfigUse = 0;
    /**
     * Starts as an empty string, not null, as do the other String fields initialised to "" here.
     */
    private String id = ""; // [sip:]user@host[;param] or display names <user@host[;param]>
    private int ipv6Media = 0;
    // Specify how the client should send keep-alive packets for this account.
    // Disable keepalive by setting both "keepAliveInterval" and "keepAliveData"
    // to zero or empty.
    private String keepAliveData = "\r\n";
    // When TCP/TLS transport is used for the account, specifies the interval
    // to send application-defined keep-alive data over the TCP/TLS connection
    // to keep the connection alive in the presence of NAT routers, proxies or
    // routers.
    // This setting is used by the library to periodically send application-
    // defined data on the TCP/TLS transport. The data and its interval are
    // spesified by "keepAliveInterval" and "keepAliveData" fields.
    // The valid range values of this field are zero or greater bytes, in
    // seconds. Specify zero to disable sending keep-alive data.
    // Default value: 15 seconds.
    private int keepAliveInterval = 15;
    private boolean lockCodec = true;
    // STUN usage for media transports.
    private int mediaStun = 2;
    private boolean mwiEnabled = false;
    private int mwiExpires = 3600;
    private boolean publishEnabled = false;
    // Maximum time wait for unpublication, in milliseconds.
    private int unpublishMaxWaitTimeMilliSec = 2000;
    private String pidfTupleId = "";
    /**
     * No initializer, so it starts at 0.
     */
    private int priority;
    /**
     * Starts as an empty list so entries can be added without a null check. setProxies can still
     * replace it with null.
     */
    private ArrayList<String> proxies = new ArrayList<>();
    private int regDelayBeforeRefresh = 5;
    private int regFirstRetryInterval = 0;
    private boolean registerOnAccountAdd = true;
    private int regRetryInterval = 300;
    /**
     * No initializer, so it starts at 0, while regRetryInterval starts at 300.
     */
    private int regRetryRandomInterval;
    private int regTimeout = 300;
    private String regUri = "";
    /**
     * No initializer, so it starts at 0.
     */
    private int require100rel;
    /**
     * Both RFC 5626 ids start empty, not null, even though useRfc5626 defaults to true.
     */
    private String rfc5626InstanceId = "";
    private String rfc5626RegId = "";
    private int sipStun = 1;
    private int srtpSecureSignaling = 1;
    // Specify how RTP media session for this account should be secured with
    // SRTP. This applies to both incoming and outgoing calls, and it specifies
    // the initial value of call's secure media usage policy before any SDP
    // negotiation is done.
    private int srtpUse = 0;
    /**
     * Null until set, like the other config objects in this class.
     */
    private TimerSetting timerSetting;
    // Optional RTP socket configuration.
    // If this object is NULL (the default), then the RTP socket
    // configuration in rtp_cfg will be used.
    private TransportConfig rtpConfig;
    // Id of SIP transport to be used to send SIP messages for this account.
    // Set to -1 to let the library use the default transport.
    // Please note that transport IDs are different between IPv4 and IPv6, so
    // if "ipv6Media" is configured on this account, then this transport ID
    // must also match with the SIP address family! If this setting is left
    // to -1 (automatic), pjsua will automatically select the transport instance
    // with matching address family.
    // Default: -1 (automatic)
    private int transportId = -1;
    // Optional TURN to be used by media transports.
    // If this object is NULL (the default), then the TURN specification
    // in turn_cfg will be used. Otherwise, if the turn_cfg is not
    // specified in this object, the TURN is disabled for the account.
    // Default: NULL
    private TurnConfig turnConfig;
    /**
     * turnConfigUse and turnConfig are separate fields; changing one does not change the other.
     */
    private int turnConfigUse = 0;
    private int unregTimeout = 4000;
    private int useProxy = 3;
    private boolean useRfc5626 = true;
    /**
     * No initializer, so it starts false. It is not linked to keepAliveInterval or keepAliveData.
     */
    private boolean useStreamKeepAlive;
    private int useTimer = 1;

    private boolean videoInAutoShow = false;

    private boolean videoOutAutoTransmit = false;

    private int videoWndFlags = 0;

    public IpChangeConfiguration getIpChangeConfiguration() {
        return ipChangeConfiguration;
    }

    public void setIpChangeConfiguration(IpChangeConfiguration ipChangeConfiguration) {
        this.ipChangeConfiguration = ipChangeConfiguration;
    }

    public boolean getAllowContactRewrite() {
        return allowContactRewrite;
    }

    public void setAllowContactRewrite(boolean allowContactRewrite) {
        this.allowContactRewrite = allowContactRewrite;
    }

    public boolean getAllowSdpNatRewrite() {
        return allowSdpNatRewrite;
    }

    public void setAllowSdpNatRewrite(boolean allowSdpNatRewrite) {
        this.allowSdpNatRewrite = allowSdpNatRewrite;
    }

    public boolean getAllowViaRewrite() {
        return allowViaRewrite;
    }

    public void setAllowViaRewrite(boolean allowViaRewrite) {
        this.allowViaRewrite = allowViaRewrite;
    }

    public int getCallHoldType() {
        return callHoldType;
    }

    public void setCallHoldType(int callHoldType) {
        this.callHoldType = callHoldType;
    }

    public String getContactParams() {
        return contactParams;
    }

    public void setContactParams(String contactParams) {
        this.contactParams = contactParams;
    }

    public int getContactRewriteMethod() {
        return contactRewriteMethod;
    }

    public void setContactRewriteMethod(int contactRewriteMethod) {
        this.contactRewriteMethod = contactRewriteMethod;
    }

    public String getContactUriParams() {
        return contactUriParams;
    }

    public void setContactUriParams(String contactUriParams) {
        this.contactUriParams = contactUriParams;
    }

    public boolean getContactUseSrcPort() {
        return contactUseSrcPort;
    }

    public void setContactUseSrcPort(boolean contactUseSrcPort) {
        this.contactUseSrcPort = contactUseSrcPort;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public boolean getDropCallsOnRegistrationFailure() {
        return dropCallsOnRegistrationFailure;
    }

    public void setDropCallsOnRegistrationFailure(boolean dropCallsOnRegistrationFailure) {
        this.dropCallsOnRegistrationFailure = dropCallsOnRegistrationFailure;
    }

    public String getForceContact() {
        return forceContact;
    }

    public void setForceContact(String forceContact) {
        this.forceContact = forceContact;
    }

    public IceConfig getIceConfig() {
        return iceConfig;
    }

    public void setIceConfig(IceConfig iceConfig) {
        this.iceConfig = iceConfig;
    }

    public int getIceConfigUse() {
        return iceConfigUse;
    }

    public void setIceConfigUse(int iceConfigUse) {
        this.iceConfigUse = iceConfigUse;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIpv6Media() {
        return ipv6Media;
    }

    public void setIpv6Media(int ipv6Media) {
        this.ipv6Media = ipv6Media;
    }

    public String getKeepAliveData() {
        return keepAliveData;
    }

    public void setKeepAliveData(String keepAliveData) {
        this.keepAliveData = keepAliveData;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public boolean getLockCodec() {
        return lockCodec;
    }

    public void setLockCodec(boolean lockCodec) {
        this.lockCodec = lockCodec;
    }

    public int getMediaStun() {
        return mediaStun;
    }

    public void setMediaStun(int mediaStun) {
        this.mediaStun = mediaStun;
    }

    public boolean getMwiEnabled() {
        return mwiEnabled;
    }

    public void setMwiEnabled(boolean mwiEnabled) {
        this.mwiEnabled = mwiEnabled;
    }

    public int getMwiExpires() {
        return mwiExpires;
    }

    public void setMwiExpires(int mwiExpires) {
        this.mwiExpires = mwiExpires;
    }

    public String getPidfTupleId() {
        return pidfTupleId;
    }

    public void setPidfTupleId(String pidfTupleId) {
        this.pidfTupleId = pidfTupleId;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the stored list itself, not a copy; edits through it change this account.
     */
    public ArrayList<String> getProxies() {
        return proxies;
    }

    /**
     * Stores the given list by reference, so later changes by the caller show up here. null is
     * accepted.
     */
    public void setProxies(ArrayList<String> proxies) {
        this.proxies = proxies;
    }

    public boolean getPublishEnabled() {
        return publishEnabled;
    }

    public void setPublishEnabled(boolean publishEnabled) {
        this.publishEnabled = publishEnabled;
    }

    public int getRegDelayBeforeRefresh() {
        return regDelayBeforeRefresh;
    }

    public void setRegDelayBeforeRefresh(int regDelayBeforeRefresh) {
        this.regDelayBeforeRefresh = regDelayBeforeRefresh;
    }

    public int getRegFirstRetryInterval() {
        return regFirstRetryInterval;
    }

    public void setRegFirstRetryInterval(int regFirstRetryInterval) {
        this.regFirstRetryInterval = regFirstRetryInterval;
    }

    public boolean getRegisterOnAccountAdd() {
        return registerOnAccountAdd;
    }

    public void setRegisterOnAccountAdd(boolean registerOnAccountAdd) {
        this.registerOnAccountAdd = registerOnAccountAdd;
    }

    public int getRegRetryInterval() {
        return regRetryInterval;
    }

    public void setRegRetryInterval(int regRetryInterval) {
        this.regRetryInterval = regRetryInterval;
    }

    public int getRegRetryRandomInterval() {
        return regRetryRandomInterval;
    }

    public void setRegRetryRandomInterval(int regRetryRandomInterval) {
        this.regRetryRandomInterval = regRetryRandomInterval;
    }

    public int getRegTimeout() {
        return regTimeout;
    }

    public void setRegTimeout(int regTimeout) {
        this.regTimeout = regTimeout;
    }

    public String getRegUri() {
        return regUri;
    }

    public void setRegUri(String regUri) {
        this.regUri = regUri;
    }

    public int getRequire100rel() {
        return require100rel;
    }

    public void setRequire100rel(int require100rel) {
        this.require100rel = require100rel;
    }

    public String getRfc5626RegId() {
        return rfc5626RegId;
    }

    public void setRfc5626RegId(String rfc5626RegId) {
        this.rfc5626RegId = rfc5626RegId;
    }

    public String getRfc5626InstanceId() {
        return rfc5626InstanceId;
    }

    public void setRfc5626InstanceId(String rfc5626InstanceId) {
        this.rfc5626InstanceId = rfc5626InstanceId;
    }

    public int getSipStun() {
        return sipStun;
    }

    public void setSipStun(int sipStun) {
        this.sipStun = sipStun;
    }

    public int getSrtpSecureSignaling() {
        return srtpSecureSignaling;
    }

    public void setSrtpSecureSignaling(int srtpSecureSignaling) {
        this.srtpSecureSignaling = srtpSecureSignaling;
    }

    public int getSrtpUse() {
        return srtpUse;
    }

    public void setSrtpUse(int srtpUse) {
        this.srtpUse = srtpUse;
    }

    public TimerSetting getTimerSetting() {
        return timerSetting;
    }

    public void setTimerSetting(TimerSetting timerSetting) {
        this.timerSetting = timerSetting;
    }

    public TransportConfig getRtpConfig() {
        return rtpConfig;
    }

    public void setRtpConfig(TransportConfig rtpConfig) {
        this.rtpConfig = rtpConfig;
    }

    public int getTransportId() {
        return transportId;
    }

    public void setTransportId(int transportId) {
        this.transportId = transportId;
    }

    public TurnConfig getTurnConfig() {
        return turnConfig;
    }

    public void setTurnConfig(TurnConfig turnConfig) {
        this.turnConfig = turnConfig;
    }

    public int getTurnConfigUse() {
        return turnConfigUse;
    }

    public void setTurnConfigUse(int turnConfigUse) {
        this.turnConfigUse = turnConfigUse;
    }

    public int getUnpublishMaxWaitTimeMilliSec() {
        return unpublishMaxWaitTimeMilliSec;
    }

    public void setUnpublishMaxWaitTimeMilliSec(int unpublishMaxWaitTimeMilliSec) {
        this.unpublishMaxWaitTimeMilliSec = unpublishMaxWaitTimeMilliSec;
    }

    public int getUnregTimeout() {
        return unregTimeout;
    }

    public void setUnregTimeout(int unregTimeout) {
        this.unregTimeout = unregTimeout;
    }

    public int getUseProxy() {
        return useProxy;
    }

    public void setUseProxy(int useProxy) {
        this.useProxy = useProxy;
    }

    public boolean getUseRfc5626() {
        return useRfc5626;
    }

    public void setUseRfc5626(boolean useRfc5626) {
        this.useRfc5626 = useRfc5626;
    }

    public boolean getUseStreamKeepAlive() {
        return useStreamKeepAlive;
    }

    public void setUseStreamKeepAlive(boolean useStreamKeepAlive) {
        this.useStreamKeepAlive = useStreamKeepAlive;
    }

    public int getUseTimer() {
        return useTimer;
    }

    public void setUseTimer(int useTimer) {
        this.useTimer = useTimer;
    }

    public boolean getVideoInAutoShow() {
        return videoInAutoShow;
    }

    public void setVideoInAutoShow(boolean videoInAutoShow) {
        this.videoInAutoShow = videoInAutoShow;
    }

    public boolean getVideoOutAutoTransmit() {
        return videoOutAutoTransmit;
    }

    public void setVideoOutAutoTransmit(boolean videoOutAutoTransmit) {
        this.videoOutAutoTransmit = videoOutAutoTransmit;
    }

    public int getVideoWndFlags() {
        return videoWndFlags;
    }

    public void setVideoWndFlags(int videoWndFlags) {
        this.videoWndFlags = videoWndFlags;
    }
}
