/*
 * STAND-IN for the native SIP/media stack behind org.pjsip.Pjsua (a JNI library that no package
 * serves). It has exactly the members the app calls. Accounts and calls are kept in memory; plain SIP
 * text goes over TCP to the registrar/proxy the account names (REGISTER, INVITE/ACK/CANCEL/BYE,
 * re-INVITE for hold, REFER for transfer, INFO for DTMF), and states are reported to the
 * PjsuaListener on a thread of its own. No audio: codecs, levels and recorders are only kept.
 */
package org.pjsip;

import org.pjsip.call.CallInfo;
import org.pjsip.call.CallSetting;
import org.pjsip.call.CallStats;
import org.pjsip.call.InvState;
import org.pjsip.media.AudioDeviceInfo;
import org.pjsip.media.MediaConfig;
import org.pjsip.media.OpusCodecConfig;
import org.pjsip.media.SrtpInfo;
import org.pjsip.transport.IpChangeOpInfo;
import org.pjsip.transport.IpChangeParam;
import org.pjsip.transport.TransportConfig;
import org.pjsip.utils.PjSipException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class Pjsua {
    // pjlib / pjsip status codes
    private static final int EINVAL = 70004, ENOTFOUND = 70006, ETOOMANY = 70010;
    private static final int ESESSIONTERMINATED = 171140, ESESSIONSTATE = 171141;
    // expiration reported with a failed registration
    private static final int NOEXP = 0x1FFFFFFF;
    private static final String[] STATES = {"NULL", "CALLING", "INCOMING", "EARLY", "CONNECTING", "CONFIRMED", "DISCONNCTD"};

    private volatile PjsuaListener listener;
    private int maxCalls = 4;
    private String userAgent = "pjsuaJNI";
    private ExecutorService callbacks;
    private ScheduledExecutorService network;
    private final List<Integer> transports = new ArrayList<>();
    private final Map<String, Integer> codecs = new LinkedHashMap<>();
    private final Map<Integer, Acc> accounts = new TreeMap<>();
    private final Map<Integer, SipCall> calls = new TreeMap<>();
    private int recorders;
    private OpusCodecConfig opusConfig;

    private static class Acc {
        int id, regCseq, expires, statusCode = -1;
        Account cfg;
        boolean isDefault, deleted, ipChange;
        String user, host, local, statusText, regCallId = newId(), tag = newId();
        int port;
        Socket socket;
        ScheduledFuture<?> refresh;
    }

    private static class SipCall {
        int id, accId, role, state, lastStatus, mediaStatus, cseq = 1, inviteCseq = 1, sdpVersion;
        String callId, localUri, localTag = newId(), remoteUri, remoteTag = "", target, codec = "", lastStatusText = "";
        String inviteBranch = branch();
        boolean hold, cancelled;
        long createdAt = System.currentTimeMillis(), connectedAt, endedAt;
        Msg invite;
    }

    public synchronized void createPjsua() {
        listener = null;
        transports.clear();
        accounts.clear();
        calls.clear();
        codecs.clear();
        for (String id : new String[]{"opus/48000/2", "G722/16000/1", "PCMU/8000/1", "PCMA/8000/1", "speex/16000/1",
                "speex/8000/1", "speex/32000/1", "iLBC/8000/1", "GSM/8000/1"}) {
            codecs.put(id, 128);
        }
        callbacks = Executors.newSingleThreadExecutor(daemon("pjsua-cb"));
        network = Executors.newSingleThreadScheduledExecutor(daemon("pjsua-net"));
    }

    public synchronized void initPjsua(PjsuaConfig cfg, LoggingConfig logCfg, MediaConfig mediaCfg) {
        // Only the listener, the call limit and the User-Agent are taken from the config. The
        // logging and media settings are ignored, whereas pjsua would apply them.
        listener = cfg.getPjsuaListener();
        maxCalls = cfg.getMaxCalls();
        userAgent = cfg.getUserAgent();
    }

    public synchronized int transportCreate(int type, TransportConfig cfg) {
        // The TransportConfig is ignored, and so is the type apart from being recorded. Every
        // message goes as plain TCP over a per-account socket, so a transport of type 3 (TLS in
        // pjsip) is reported as TLS but nothing is encrypted or listened on.
        transports.add(type);
        return transports.size() - 1;
    }

    public synchronized int[] enumTransports() {
        int[] ids = new int[transports.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = i;
        return ids;
    }

    public synchronized Object transportGetInfo(int id) throws PjSipException {
        if (id < 0 || id >= transports.size()) throw new PjSipException(EINVAL, getErrorDesc(EINVAL));
        return "transport " + id + " " + (transports.get(id) == 3 ? "TLS" : "TCP");
    }

    public List<AudioDeviceInfo> enumAudioDevices() {
        // Always empty in this stub. The native library lists the device's sound devices.
        return new ArrayList<>();
    }

    public void startPjsua() {
        // nothing to start: sockets are opened per account when it first sends
    }

    public synchronized CodecInfo[] getCodecsInfo() {
        List<String> ids = new ArrayList<>(codecs.keySet());
        ids.sort((a, b) -> codecs.get(b) - codecs.get(a));
        CodecInfo[] infos = new CodecInfo[ids.size()];
        for (int i = 0; i < infos.length; i++) {
            infos[i] = new CodecInfo();
            infos[i].setCodecId(ids.get(i));
            infos[i].setCodecPriority(codecs.get(ids.get(i)));
        }
        return infos;
    }

    public synchronized void setCodecPriority(String codecId, int priority) throws PjSipException {
        if (!codecs.containsKey(codecId)) throw new PjSipException(ENOTFOUND, getErrorDesc(ENOTFOUND));
        codecs.put(codecId, priority);
    }

    public synchronized void setOpusCodecConfig(OpusCodecConfig cfg) {
        opusConfig = cfg; // kept only: no audio
    }

    public void adjustMicLevel(int slot, float level) {
        // no audio
    }

    public void adjustSpeakerLevel(int slot, float level) {
        // no audio
    }

    public synchronized int addAccount(Account cfg, boolean isDefault) {
        Acc a = new Acc();
        while (accounts.containsKey(a.id)) a.id++;
        a.cfg = cfg;
        a.isDefault = isDefault;
        a.user = between(cfg.getId(), ":", "@");
        String proxy = cfg.getProxies().isEmpty() ? cfg.getRegUri() : cfg.getProxies().get(0);
        String hostPort = proxy.replaceAll("^<?sips?:", "").replaceAll("[;>].*$", "");
        hostPort = hostPort.substring(hostPort.indexOf('@') + 1);
        int colon = hostPort.lastIndexOf(':');
        a.host = colon < 0 ? hostPort : hostPort.substring(0, colon);
        a.port = colon < 0 ? 5060 : Integer.parseInt(hostPort.substring(colon + 1));
        accounts.put(a.id, a);
        if (cfg.getRegisterOnAccountAdd()) register(a, cfg.getRegTimeout());
        return a.id;
    }

    public synchronized AccountInfo accountGetInfo(int accId) throws PjSipException {
        Acc a = acc(accId);
        AccountInfo info = new AccountInfo();
        info.setId(a.id);
        info.setDefault(a.isDefault);
        info.setAccountUri(a.cfg.getId());
        info.setHasRegistration(!a.cfg.getRegUri().isEmpty());
        info.setExpires(a.expires);
        info.setStatusCode(a.statusCode);
        info.setStatusText(a.statusText);
        info.setOnlineStatus(a.statusCode == 200 && a.expires > 0);
        return info;
    }

    public synchronized int accountGetCount() {
        return accounts.size();
    }

    /**
     * Unregisters, then drops the account's connection; no callback follows for a deleted account.
     */
    public synchronized void accountDelete(int accId) throws PjSipException {
        final Acc a = acc(accId);
        a.deleted = true;
        if (a.refresh != null) a.refresh.cancel(false);
        accounts.remove(accId);
        register(a, 0);
        if (!network.isShutdown()) network.schedule(() -> close(a), 1, TimeUnit.SECONDS);
    }

    /**
     * Opens a new connection for each account and registers again over it; the progress goes to
     * onIpChangeProgress (2 while the contact is updated, 5 when done).
     */
    public synchronized void handleIpChange(IpChangeParam param) throws PjSipException {
        if (accounts.isEmpty()) {
            fire(l -> l.onIpChangeProgress(5, true, new IpChangeOpInfo()));
            return;
        }
        fire(l -> l.onIpChangeProgress(2, true, new IpChangeOpInfo()));
        for (final Acc a : accounts.values()) {
            a.ipChange = true;
            if (a.refresh != null) a.refresh.cancel(false);
            network.execute(() -> close(a));
            register(a, a.cfg.getRegTimeout());
        }
    }

    public synchronized int makeCall(int accId, String uri) throws PjSipException {
        final Acc a = acc(accId);
        final SipCall c = new SipCall();
        c.id = freeCallId();
        c.accId = accId;
        c.state = InvState.CALLING;
        c.callId = newId();
        c.localUri = "<" + a.cfg.getId() + ">";
        c.remoteUri = "<" + uri + ">";
        c.target = uri;
        calls.put(c.id, c);
        send(a, () -> inDialog(a, c, "INVITE", c.inviteCseq, c.inviteBranch,
                "Contact: " + contact(a) + "\r\nContent-Type: application/sdp\r\n", sdp(a, c, enabledCodecs(), "sendrecv")),
                () -> disconnect(c, 503, getStatusText(503)));
        fireState(c);
        return c.id;
    }

    /**
     * 1xx rings, 2xx answers (CONNECTING until the ACK comes, then CONFIRMED), 3xx-6xx rejects.
     */
    public synchronized void answerCall(int callId, int statusCode) throws PjSipException {
        final SipCall c = live(callId);
        final Acc a = acc(c.accId);
        if (c.role != RoleType.UAS || c.state >= InvState.CONNECTING) throw new PjSipException(ESESSIONSTATE, getErrorDesc(ESESSIONSTATE));
        final Msg invite = c.invite;
        final String reason = getStatusText(statusCode);
        c.lastStatus = statusCode;
        c.lastStatusText = reason;
        if (statusCode < 200) {
            c.state = InvState.EARLY;
            send(a, () -> response(invite, statusCode, reason, c.localTag, "", ""), null);
            fireState(c);
        } else if (statusCode < 300) {
            c.state = InvState.CONNECTING;
            send(a, () -> response(invite, statusCode, reason, c.localTag,
                    "Contact: " + contact(a) + "\r\nContent-Type: application/sdp\r\n",
                    sdp(a, c, single(c.codec), answerDirection(invite.body))), null);
            fireState(c);
        } else {
            send(a, () -> response(invite, statusCode, reason, c.localTag, "", ""), null);
            disconnect(c, statusCode, reason);
        }
    }

    /**
     * An unanswered incoming call is rejected (code 0 means 603 Decline), an unanswered outgoing
     * one is cancelled (DISCONNECTED follows the 487), any other gets a BYE.
     */
    public synchronized void hangupCall(int callId, int code, String reason) throws PjSipException {
        final SipCall c = live(callId);
        final Acc a = acc(c.accId);
        if (c.role == RoleType.UAS && c.state < InvState.CONNECTING) {
            final int sc = code == 0 ? 603 : code;
            send(a, () -> response(c.invite, sc, getStatusText(sc), c.localTag, "", ""), null);
            disconnect(c, sc, getStatusText(sc));
        } else if (c.role == RoleType.UAC && c.state < InvState.CONNECTING) {
            // The CANCEL goes out at once, even before any provisional response. pjsip holds a
            // CANCEL back until the first 1xx arrives, as RFC 3261 asks. Only the first hangup
            // sends it, and the call keeps its state until inviteResponse sees the 487 or a late
            // 2xx.
            if (!c.cancelled) send(a, () -> inDialog(a, c, "CANCEL", c.inviteCseq, c.inviteBranch, "", ""), null);
            c.cancelled = true;
        } else {
            final int cseq = ++c.cseq;
            send(a, () -> inDialog(a, c, "BYE", cseq, branch(), "", ""), null);
            disconnect(c, 200, "Normal call clearing");
        }
    }

    public synchronized void callSetHold(int callId, String msgData) throws PjSipException {
        reinvite(confirmed(callId), true);
    }

    public synchronized void callReinvite(int callId) throws PjSipException {
        reinvite(confirmed(callId), false);
    }

    /**
     * One INFO (application/dtmf-relay) per digit.
     */
    public synchronized void callDialDtmf(int callId, String digits) throws PjSipException {
        final SipCall c = confirmed(callId);
        final Acc a = acc(c.accId);
        // pjsua's own digit dialling sends RFC 2833 events inside the RTP stream. With no stream
        // here, every digit goes as its own SIP INFO, each with a fixed Duration of 160 and its
        // own CSeq.
        for (final char digit : digits.toCharArray()) {
            final int cseq = ++c.cseq;
            send(a, () -> inDialog(a, c, "INFO", cseq, branch(), "Content-Type: application/dtmf-relay\r\n",
                    "Signal=" + digit + "\r\nDuration=160\r\n"), null);
        }
    }

    /**
     * Blind transfer: a REFER to destUri.
     */
    public synchronized void transferCall(int callId, String destUri) throws PjSipException {
        refer(confirmed(callId), "<" + destUri + ">");
    }

    /**
     * Attended transfer: a REFER on srcCallId whose target replaces the dialog of dstCallId.
     */
    public synchronized void transferReplaceCall(int srcCallId, int dstCallId) throws PjSipException {
        SipCall src = confirmed(srcCallId);
        SipCall dst = confirmed(dstCallId);
        String replaces = dst.callId + ";to-tag=" + dst.remoteTag + ";from-tag=" + dst.localTag;
        try {
            refer(src, "<" + uri(dst.remoteUri) + "?Replaces=" + URLEncoder.encode(replaces, "UTF-8") + ">");
        } catch (UnsupportedEncodingException e) {
            throw new PjSipException(EINVAL, e.getMessage());
        }
    }

    public synchronized int[] enumCalls() {
        int[] ids = new int[calls.size()];
        int i = 0;
        for (int id : calls.keySet()) ids[i++] = id;
        return ids;
    }

    public synchronized int callGetCount() {
        return calls.size();
    }

    public synchronized CallInfo callGetInfo(int callId) throws PjSipException {
        return info(call(callId));
    }

    public synchronized CallStats getCallStats(int callId) throws PjSipException {
        return stats(call(callId));
    }

    public synchronized SrtpInfo getCallSrtpInfo(int callId) throws PjSipException {
        call(callId);
        return new SrtpInfo();
    }

    /**
     * No file is created or written, and the arguments are ignored. Ids only count up from 0 and
     * are never reused, so recorderGetConfPort maps id n to 100 + n with no such port behind it.
     */
    public synchronized int recorderCreate(String file, int encType, Object encParam, long maxSize, int options) throws PjSipException {
        return recorders++;
    }

    public int recorderGetConfPort(int recId) throws PjSipException {
        return 100 + recId;
    }

    public void confConnect(int srcPort, int sinkPort) throws PjSipException {
        // no audio
    }

    public void recorderDestroy(int recId) throws PjSipException {
        // no audio
    }

    public String getStatusText(int code) {
        switch (code) {
            case 100: return "Trying";
            case 180: return "Ringing";
            case 181: return "Call Is Being Forwarded";
            case 183: return "Session Progress";
            case 200: return "OK";
            case 202: return "Accepted";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            case 407: return "Proxy Authentication Required";
            case 408: return "Request Timeout";
            case 480: return "Temporarily Unavailable";
            case 481: return "Call/Transaction Does Not Exist";
            case 486: return "Busy Here";
            case 487: return "Request Terminated";
            case 488: return "Not Acceptable Here";
            case 500: return "Server Internal Error";
            case 501: return "Not Implemented";
            case 502: return "Bad Gateway";
            case 503: return "Service Unavailable";
            case 504: return "Server Time-out";
            case 600: return "Busy Everywhere";
            case 603: return "Decline";
            default: return "Unknown Status";
        }
    }

    public String getErrorDesc(int status) {
        switch (status) {
            case EINVAL: return "Invalid argument (PJ_EINVAL)";
            case ENOTFOUND: return "Not found (PJ_ENOTFOUND)";
            case ETOOMANY: return "Too many objects of the specified type (PJ_ETOOMANY)";
            case ESESSIONTERMINATED: return "INVITE session already terminated (PJSIP_ESESSIONTERMINATED)";
            case ESESSIONSTATE: return "Invalid INVITE session state (PJSIP_ESESSIONSTATE)";
            default:
                // SIP status codes map to 170000 + code
                return status > 170099 && status < 170700 ? getStatusText(status - 170000) : "Unknown error " + status;
        }
    }

    /**
     * Hangs up every call and unregisters every account without further callbacks, then closes the
     * connections.
     */
    public void destroy2(int flags) {
        // The flags are ignored. Calls are hung up and accounts unregistered over the network even
        // when the flags ask pjsua's destroy to send nothing.
        synchronized (this) {
            listener = null;
            if (network == null || network.isShutdown()) return;
            for (SipCall c : new ArrayList<>(calls.values())) {
                try {
                    hangupCall(c.id, 0, null);
                } catch (PjSipException ignored) {
                }
            }
            for (Acc a : new ArrayList<>(accounts.values())) {
                try {
                    accountDelete(a.id);
                } catch (PjSipException ignored) {
                }
            }
            calls.clear();
        }
        network.schedule(() -> network.shutdownNow(), 1500, TimeUnit.MILLISECONDS);
        callbacks.shutdown();
    }

    // ---------------------------------------------------------------- accounts and calls

    private Acc acc(int accId) throws PjSipException {
        Acc a = accounts.get(accId);
        if (a == null) throw new PjSipException(EINVAL, getErrorDesc(EINVAL));
        return a;
    }

    private SipCall call(int callId) throws PjSipException {
        SipCall c = calls.get(callId);
        if (c == null) throw new PjSipException(ESESSIONTERMINATED, getErrorDesc(ESESSIONTERMINATED));
        return c;
    }

    private SipCall live(int callId) throws PjSipException {
        SipCall c = call(callId);
        if (c.state == InvState.DISCONNECTED) throw new PjSipException(ESESSIONTERMINATED, getErrorDesc(ESESSIONTERMINATED));
        return c;
    }

    private SipCall confirmed(int callId) throws PjSipException {
        SipCall c = live(callId);
        if (c.state != InvState.CONFIRMED) throw new PjSipException(ESESSIONSTATE, getErrorDesc(ESESSIONSTATE));
        return c;
    }

    private int freeCallId() throws PjSipException {
        for (int id = 0; id < maxCalls; id++) {
            if (!calls.containsKey(id)) return id;
        }
        throw new PjSipException(ETOOMANY, getErrorDesc(ETOOMANY));
    }

    private void register(final Acc a, final int expires) {
        send(a, () -> {
            String instance = a.cfg.getUseRfc5626() ? ";reg-id=" + a.cfg.getRfc5626RegId() + ";+sip.instance=\""
                    + a.cfg.getRfc5626InstanceId() + "\"" : "";
            return msg("REGISTER " + a.cfg.getRegUri() + " SIP/2.0",
                    "Via: SIP/2.0/TCP " + a.local + ";rport;branch=" + branch() + "\r\n"
                            + "Max-Forwards: 70\r\n"
                            + "From: <" + a.cfg.getId() + ">;tag=" + a.tag + "\r\n"
                            + "To: <" + a.cfg.getId() + ">\r\n"
                            + "Call-ID: " + a.regCallId + "\r\n"
                            + "CSeq: " + (++a.regCseq) + " REGISTER\r\n"
                            + "Contact: " + contact(a) + instance + "\r\n"
                            + "Expires: " + expires + "\r\n"
                            + "User-Agent: " + userAgent + "\r\n", "");
        }, () -> regFailed(a, 503, getStatusText(503)));
    }

    private synchronized void registered(final Acc a, Msg m) {
        final int code = m.code();
        // There is no digest authentication. A 401 or 407 to REGISTER ends up here as a failed
        // registration, whereas pjsua would resend it with the account's credentials.
        if (code / 100 != 2) {
            regFailed(a, code, m.reason());
            return;
        }
        a.statusCode = code;
        a.statusText = m.reason();
        String contact = m.h("Contact");
        String exp = !m.h("Expires").isEmpty() ? m.h("Expires") : between(contact + ";", ";expires=", ";");
        a.expires = exp.isEmpty() ? a.cfg.getRegTimeout() : Integer.parseInt(exp.trim());
        if (a.deleted) return;
        if (a.expires > 0) {
            a.refresh = network.schedule(() -> register(a, a.cfg.getRegTimeout()),
                    Math.max(1, a.expires - a.cfg.getRegDelayBeforeRefresh()), TimeUnit.SECONDS);
        }
        ArrayList<ContactHeader> contacts = new ArrayList<>();
        if (!contact.isEmpty()) {
            ContactHeader header = new ContactHeader();
            header.setUri(uri(contact));
            header.setExpires(a.expires);
            contacts.add(header);
        }
        final RegInfo regInfo = regInfo(code, a.statusText, a.expires, contacts);
        fire(l -> l.onRegState(a.id, regInfo));
        if (a.ipChange) {
            a.ipChange = false;
            fire(l -> l.onIpChangeProgress(5, true, new IpChangeOpInfo()));
        }
    }

    private synchronized void regFailed(final Acc a, int code, String reason) {
        if (a.deleted) return;
        a.statusCode = code;
        a.statusText = reason;
        a.expires = 0;
        if (a.refresh != null) a.refresh.cancel(false);
        if (a.cfg.getRegRetryInterval() > 0 && !network.isShutdown()) {
            a.refresh = network.schedule(() -> register(a, a.cfg.getRegTimeout()), a.cfg.getRegRetryInterval(), TimeUnit.SECONDS);
        }
        final RegInfo regInfo = regInfo(code, reason, NOEXP, new ArrayList<>());
        fire(l -> l.onRegState(a.id, regInfo));
        if (a.ipChange) {
            a.ipChange = false;
            fire(l -> l.onIpChangeProgress(5, false, new IpChangeOpInfo()));
        }
    }

    private static RegInfo regInfo(int code, String reason, int expiration, ArrayList<ContactHeader> contacts) {
        RegInfo.CbParam cb = new RegInfo.CbParam();
        cb.setCode(code);
        cb.setReason(reason);
        cb.setExpiration(expiration);
        cb.setContactHeaders(contacts);
        cb.setContactCount(contacts.size());
        RegInfo regInfo = new RegInfo();
        regInfo.setCbParam(cb);
        return regInfo;
    }

    private void reinvite(final SipCall c, boolean hold) throws PjSipException {
        final Acc a = acc(c.accId);
        c.hold = hold;
        final int cseq = ++c.cseq;
        final String direction = hold ? "sendonly" : "sendrecv";
        send(a, () -> inDialog(a, c, "INVITE", cseq, branch(),
                "Contact: " + contact(a) + "\r\nContent-Type: application/sdp\r\n", sdp(a, c, single(c.codec), direction)), null);
    }

    private void refer(final SipCall c, final String referTo) throws PjSipException {
        final Acc a = acc(c.accId);
        final int cseq = ++c.cseq;
        send(a, () -> inDialog(a, c, "REFER", cseq, branch(),
                "Contact: " + contact(a) + "\r\nRefer-To: " + referTo + "\r\nReferred-By: " + c.localUri + "\r\n", ""), null);
    }

    private synchronized void disconnect(final SipCall c, int code, String text) {
        if (c.state == InvState.DISCONNECTED) return;
        c.state = InvState.DISCONNECTED;
        c.lastStatus = code;
        c.lastStatusText = text;
        c.endedAt = System.currentTimeMillis();
        final CallInfo info = info(c);
        final CallStats stats = stats(c);
        fire(l -> {
            l.onDisconnectedCallStats(c.id, stats);
            l.onCallState(c.id, info);
        });
        // the call is forgotten once the listener has seen DISCONNECTED
        if (listener == null || callbacks.isShutdown()) {
            calls.remove(c.id);
        } else {
            callbacks.execute(() -> {
                synchronized (Pjsua.this) {
                    calls.remove(c.id, c);
                }
            });
        }
    }

    private void fireState(SipCall c) {
        final int id = c.id;
        final CallInfo info = info(c);
        fire(l -> l.onCallState(id, info));
    }

    private void fireMedia(SipCall c) {
        final int id = c.id;
        final CallInfo info = info(c);
        fire(l -> l.onCallMediaState(id, info));
    }

    private void fire(final Consumer<PjsuaListener> callback) {
        final PjsuaListener l = listener;
        if (l == null || callbacks.isShutdown()) return;
        callbacks.execute(() -> {
            if (listener != null) callback.accept(l);
        });
    }

    private CallInfo info(SipCall c) {
        long now = c.endedAt > 0 ? c.endedAt : System.currentTimeMillis();
        CallInfo info = new CallInfo();
        info.setId(c.id);
        info.setRole(c.role);
        info.setAccountId(c.accId);
        info.setCallId(c.callId);
        info.setLocalInfo(c.localUri);
        info.setRemoteInfo(c.remoteUri);
        info.setRemoteContact("<" + c.target + ">");
        info.setCallSetting(new CallSetting());
        info.setInvState(c.state);
        info.setStateText(STATES[c.state]);
        info.setLastStatus(c.lastStatus);
        info.setLastStatusText(c.lastStatusText);
        info.setCallMediaStatus(c.mediaStatus);
        info.setConfSlot(c.id + 1);
        CallInfo.Stream.Audio audio = new CallInfo.Stream.Audio();
        audio.setConfPort(c.id + 1);
        CallInfo.Stream stream = new CallInfo.Stream();
        stream.setAudio(audio);
        CallInfo.CallMediaInfo media = new CallInfo.CallMediaInfo();
        media.setType(1);
        media.setStatus(c.mediaStatus);
        media.setStream(stream);
        ArrayList<CallInfo.CallMediaInfo> mediaList = new ArrayList<>();
        mediaList.add(media);
        info.setMedia(mediaList);
        info.setConnectDuration(c.connectedAt > 0 ? (now - c.connectedAt + 999) / 1000 : 0);
        info.setTotalDuration((now - c.createdAt + 999) / 1000);
        info.setRemoteOffer(c.role == RoleType.UAS);
        info.setRemoteAudioCount(1);
        return info;
    }

    private CallStats stats(SipCall c) {
        String[] codec = (c.codec.isEmpty() ? "none/0" : c.codec).split("/");
        CallStats stats = new CallStats();
        stats.setCallId(c.id);
        stats.setCodecName(codec[0]);
        stats.setCodecClockRate(Double.parseDouble(codec[1]) / 1000);
        stats.setDuration(c.connectedAt > 0 ? (c.endedAt > 0 ? c.endedAt : System.currentTimeMillis()) - c.connectedAt : 0);
        stats.setTxRtcpStreamStats(new CallStats.RtcpStreamStats());
        stats.setRxRtcpStreamStats(new CallStats.RtcpStreamStats());
        return stats;
    }

    private List<String> enabledCodecs() {
        List<String> ids = new ArrayList<>();
        for (CodecInfo info : getCodecsInfo()) {
            if (info.getCodecPriority() > 0) ids.add(info.getCodecId());
        }
        return ids;
    }

    private static List<String> single(String codec) {
        List<String> ids = new ArrayList<>();
        ids.add(codec);
        return ids;
    }

    // ---------------------------------------------------------------- received messages

    private synchronized void received(final Acc a, final Msg m) {
        final SipCall c = byCallId(m.h("Call-ID"));
        if (m.isResponse()) {
            if (m.cseqMethod().equals("REGISTER")) {
                if (m.code() >= 200 && m.h("Call-ID").equals(a.regCallId)) registered(a, m);
            } else if (c != null && m.cseqMethod().equals("INVITE")) {
                inviteResponse(a, c, m);
            } else if (c != null && m.code() >= 200) {
                final int id = c.id;
                final CallInfo info = info(c);
                fire(l -> l.onCallTsxState(id, info));
            }
            return;
        }
        String method = m.method();
        if (method.equals("ACK")) {
            if (c != null && c.state == InvState.CONNECTING) {
                c.state = InvState.CONFIRMED;
                c.connectedAt = System.currentTimeMillis();
                c.mediaStatus = 1;
                fireState(c);
                fireMedia(c);
            }
        } else if (method.equals("INVITE") && c == null) {
            incoming(a, m);
        } else if (c == null) {
            send(a, () -> response(m, method.equals("OPTIONS") ? 200 : 481, getStatusText(method.equals("OPTIONS") ? 200 : 481), newId(), "", ""), null);
        } else if (method.equals("INVITE")) {
            // re-INVITE from the other side: remote hold when it only sends
            String direction = answerDirection(m.body);
            c.mediaStatus = direction.equals("sendrecv") ? 1 : 3;
            send(a, () -> response(m, 200, "OK", c.localTag, "Contact: " + contact(a) + "\r\nContent-Type: application/sdp\r\n",
                    sdp(a, c, single(c.codec), direction)), null);
            fireMedia(c);
        } else if (method.equals("BYE")) {
            send(a, () -> response(m, 200, "OK", null, "", ""), null);
            disconnect(c, 200, "Normal call clearing");
        } else if (method.equals("CANCEL")) {
            send(a, () -> response(m, 200, "OK", null, "", ""), null);
            if (c.role == RoleType.UAS && c.state < InvState.CONNECTING) {
                final Msg invite = c.invite;
                send(a, () -> response(invite, 487, getStatusText(487), c.localTag, "", ""), null);
                disconnect(c, 487, getStatusText(487));
            }
        } else {
            send(a, () -> response(m, 200, "OK", null, "", ""), null);
            String signal = between(m.body + "\n", "Signal=", "\n").trim();
            if (method.equals("INFO") && !signal.isEmpty()) {
                final int id = c.id;
                fire(l -> l.onDtmf(id, signal.charAt(0)));
            }
        }
    }

    private void incoming(final Acc a, final Msg m) {
        final SipCall c = new SipCall();
        try {
            c.id = freeCallId();
        } catch (PjSipException e) {
            send(a, () -> response(m, 486, getStatusText(486), newId(), "", ""), null);
            return;
        }
        c.accId = a.id;
        c.role = RoleType.UAS;
        c.state = InvState.INCOMING;
        c.invite = m;
        c.callId = m.h("Call-ID");
        c.localUri = noTag(m.h("To"));
        c.remoteUri = noTag(m.h("From"));
        c.remoteTag = between(m.h("From") + ";", ";tag=", ";");
        c.target = uri(m.h("Contact").isEmpty() ? m.h("From") : m.h("Contact"));
        c.codec = answerCodec(m.body);
        calls.put(c.id, c);
        send(a, () -> response(m, 100, "Trying", null, "", ""), null);
        final CallInfo info = info(c);
        final int accId = a.id;
        fire(l -> l.onIncomingCall(accId, c.id, info, m.raw));
    }

    private void inviteResponse(final Acc a, final SipCall c, final Msg m) {
        int code = m.code();
        int cseq = Integer.parseInt(m.h("CSeq").split(" ")[0]);
        if (cseq != c.inviteCseq) {
            // answer to a re-INVITE (hold / resume)
            if (code >= 200) {
                send(a, () -> inDialog(a, c, "ACK", cseq, branch(), "", ""), null);
            }
            if (code / 100 == 2) {
                c.mediaStatus = c.hold ? 2 : 1;
                fireMedia(c);
                final int id = c.id;
                final CallInfo info = info(c);
                fire(l -> l.onCallTsxState(id, info));
            }
            return;
        }
        if (c.state >= InvState.CONFIRMED) return;
        if (code < 200) {
            if (code > 100 && c.state < InvState.EARLY) {
                c.remoteTag = between(m.h("To") + ";", ";tag=", ";");
                c.state = InvState.EARLY;
                c.lastStatus = code;
                c.lastStatusText = m.reason();
                fireState(c);
            }
            return;
        }
        c.remoteTag = between(m.h("To") + ";", ";tag=", ";");
        // Likewise, a 401 or 407 to the INVITE ends the call here, because no authenticated INVITE
        // is retried as pjsip would do.
        if (code >= 300) {
            send(a, () -> inDialog(a, c, "ACK", c.inviteCseq, c.inviteBranch, "", ""), null);
            disconnect(c, code, m.reason());
            return;
        }
        if (!m.h("Contact").isEmpty()) c.target = uri(m.h("Contact"));
        c.codec = answerCodec(m.body);
        send(a, () -> inDialog(a, c, "ACK", c.inviteCseq, branch(), "", ""), null);
        if (c.cancelled) {
            // answered before the CANCEL got there
            final int bye = ++c.cseq;
            send(a, () -> inDialog(a, c, "BYE", bye, branch(), "", ""), null);
            disconnect(c, 487, getStatusText(487));
            return;
        }
        c.state = InvState.CONFIRMED;
        c.lastStatus = code;
        c.lastStatusText = m.reason();
        c.connectedAt = System.currentTimeMillis();
        c.mediaStatus = 1;
        fireState(c);
        fireMedia(c);
    }

    private SipCall byCallId(String callId) {
        for (SipCall c : calls.values()) {
            if (c.callId.equals(callId) && c.state != InvState.DISCONNECTED) return c;
        }
        return null;
    }

    // ---------------------------------------------------------------- transport

    /**
     * Runs on the network thread: connects when needed, builds the text (it needs the local
     * address) and writes it. onFail runs when the connection cannot be had.
     */
    private void send(final Acc a, final Supplier<String> text, final Runnable onFail) {
        if (network == null || network.isShutdown()) return;
        network.execute(() -> {
            try {
                Socket socket;
                synchronized (Pjsua.this) {
                    socket = a.socket;
                }
                if (socket == null) {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(a.host, a.port), 5000);
                    final Socket s = socket;
                    synchronized (Pjsua.this) {
                        a.socket = s;
                        a.local = s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
                    }
                    Thread reader = new Thread(() -> read(a, s), "pjsua-rx");
                    reader.setDaemon(true);
                    reader.start();
                }
                String message;
                synchronized (Pjsua.this) {
                    message = text.get();
                }
                socket.getOutputStream().write(message.getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().flush();
            } catch (IOException e) {
                close(a);
                if (onFail != null) onFail.run();
            }
        });
    }

    private void read(Acc a, Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            Msg m;
            while ((m = Msg.read(in)) != null) {
                received(a, m);
            }
        } catch (IOException | RuntimeException e) {
            // connection gone or unreadable text
        }
        boolean lost;
        synchronized (this) {
            lost = a.socket == s && !a.deleted && !a.ipChange;
            if (a.socket == s) a.socket = null;
        }
        try {
            s.close();
        } catch (IOException ignored) {
        }
        if (lost) regFailed(a, 503, getStatusText(503));
    }

    private void close(Acc a) {
        Socket s;
        synchronized (this) {
            s = a.socket;
            a.socket = null;
        }
        try {
            if (s != null) s.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- SIP text

    private String contact(Acc a) {
        return "<sip:" + a.user + "@" + a.local + ";transport=tcp" + a.cfg.getContactUriParams() + ">";
    }

    private String inDialog(Acc a, SipCall c, String method, int cseq, String branch, String extra, String body) {
        // a CANCEL repeats the INVITE's To, which had no tag yet
        String toTag = c.remoteTag.isEmpty() || method.equals("CANCEL") ? "" : ";tag=" + c.remoteTag;
        String uri = method.equals("CANCEL") || (method.equals("ACK") && branch.equals(c.inviteBranch)) ? c.remoteUri : "<" + c.target + ">";
        return msg(method + " " + uri(uri) + " SIP/2.0",
                "Via: SIP/2.0/TCP " + a.local + ";rport;branch=" + branch + "\r\n"
                        + "Max-Forwards: 70\r\n"
                        + "From: " + c.localUri + ";tag=" + c.localTag + "\r\n"
                        + "To: " + c.remoteUri + toTag + "\r\n"
                        + "Call-ID: " + c.callId + "\r\n"
                        + "CSeq: " + cseq + " " + method + "\r\n"
                        + "User-Agent: " + userAgent + "\r\n" + extra, body);
    }

    private static String response(Msg m, int code, String reason, String toTag, String extra, String body) {
        String to = m.h("To");
        if (toTag != null && !to.contains(";tag=")) to += ";tag=" + toTag;
        return msg("SIP/2.0 " + code + " " + reason,
                "Via: " + m.h("Via") + "\r\n"
                        + "From: " + m.h("From") + "\r\n"
                        + "To: " + to + "\r\n"
                        + "Call-ID: " + m.h("Call-ID") + "\r\n"
                        + "CSeq: " + m.h("CSeq") + "\r\n" + extra, body);
    }

    private static String msg(String firstLine, String headers, String body) {
        return firstLine + "\r\n" + headers + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
    }

    private static String sdp(Acc a, SipCall c, List<String> codecIds, String direction) {
        String ip = a.local.substring(0, a.local.lastIndexOf(':'));
        // The announced RTP port (4000 + 2 × call id, so call 1 gives 4002) has no socket behind
        // it. Payload types are numbered from 96 in priority order even for PCMU and PCMA, which
        // pjmedia would announce under their static types 0 and 8.
        StringBuilder m = new StringBuilder("m=audio " + (4000 + 2 * c.id) + " RTP/AVP");
        StringBuilder rtpmap = new StringBuilder();
        int pt = 96;
        for (String id : codecIds) {
            m.append(' ').append(pt);
            rtpmap.append("a=rtpmap:").append(pt++).append(' ').append(id).append("\r\n");
        }
        return "v=0\r\no=- " + (c.callId.hashCode() & 0x7fffffff) + " " + (++c.sdpVersion) + " IN IP4 " + ip + "\r\n"
                + "s=pjmedia\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n" + m + "\r\n" + rtpmap + "a=" + direction + "\r\n";
    }

    /**
     * The first offered codec that is enabled here, else the first offered one.
     */
    private String answerCodec(String sdp) {
        List<String> enabled = enabledCodecs();
        String first = "";
        for (String line : sdp.split("\r?\n")) {
            // Only rtpmap lines are read. An offer that lists static payload types such as 0 or 8
            // without rtpmap lines therefore gives an empty codec, where pjmedia would know them
            // by number. A line a=rtpmap:0 PCMU/8000 gives PCMU/8000, which matches the enabled
            // PCMU/8000/1 through the added /1.
            if (!line.startsWith("a=rtpmap:")) continue;
            String id = line.substring(line.indexOf(' ') + 1).trim();
            if (first.isEmpty()) first = id;
            for (String e : enabled) {
                if (e.equalsIgnoreCase(id) || e.equalsIgnoreCase(id + "/1")) return e;
            }
        }
        return first;
    }

    private static String answerDirection(String offer) {
        if (offer.contains("a=sendonly")) return "recvonly";
        if (offer.contains("a=recvonly")) return "sendonly";
        if (offer.contains("a=inactive")) return "inactive";
        return "sendrecv";
    }

    private static String uri(String value) {
        int start = value.indexOf('<');
        return start < 0 ? value.split(";")[0].trim() : value.substring(start + 1, value.indexOf('>', start));
    }

    private static String noTag(String value) {
        return value.replaceAll(";tag=[^;]*", "");
    }

    private static String between(String s, String from, String to) {
        int start = s.indexOf(from);
        if (start < 0) return "";
        start += from.length();
        int end = s.indexOf(to, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static String branch() {
        return "z9hG4bK" + newId();
    }

    private static ThreadFactory daemon(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * One SIP message read off the stream: start line, headers (names lower-cased), body.
     */
    private static class Msg {
        String first, body = "", raw;
        Map<String, String> headers = new LinkedHashMap<>();

        boolean isResponse() {
            return first.startsWith("SIP/2.0 ");
        }

        int code() {
            return Integer.parseInt(first.split(" ")[1]);
        }

        String reason() {
            return first.substring(first.indexOf(' ', 8) + 1);
        }

        String method() {
            return first.split(" ")[0];
        }

        String cseqMethod() {
            return h("CSeq").substring(h("CSeq").indexOf(' ') + 1).trim();
        }

        String h(String name) {
            String value = headers.get(name.toLowerCase());
            return value == null ? "" : value;
        }

        static Msg read(InputStream in) throws IOException {
            String line;
            do {
                line = readLine(in);
                if (line == null) return null;
            } while (line.isEmpty());
            Msg m = new Msg();
            m.first = line;
            StringBuilder raw = new StringBuilder(line).append("\r\n");
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                raw.append(line).append("\r\n");
                int colon = line.indexOf(':');
                // Unlike pjsip's parser, this keeps one value per header name. Of several Via
                // lines only the last survives, and response() echoes just that one. Compact names
                // such as i for Call-ID or l for Content-Length stay as read, so h("Call-ID") and
                // the body length find nothing in a message that uses them.
                if (colon > 0) m.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[m.h("Content-Length").isEmpty() ? 0 : Integer.parseInt(m.h("Content-Length"))];
            for (int n = 0; n < body.length; ) {
                int r = in.read(body, n, body.length - n);
                if (r < 0) throw new IOException("end of stream in body");
                n += r;
            }
            m.body = new String(body, StandardCharsets.UTF_8);
            m.raw = raw.append("\r\n").append(m.body).toString();
            return m;
        }

        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != '\n') {
                if (b != '\r') line.write(b);
            }
            if (b == -1 && line.size() == 0) return null;
            return line.toString("UTF-8");
        }
    }
}
