/*
 * Stand-in for the SIP side of the company PBX (a test server, not a real product): a registrar/proxy
 * over plain TCP on 127.0.0.1 that plays the other phones. The app's extension registers (no digest);
 * an INVITE to a known extension gets 180 Ringing and, after a short delay, 200 OK; an unknown number
 * gets 404 at that time (with autoanswer off on the console, both wait for `answer <number>`).
 * BYE/CANCEL end a call, a re-INVITE (hold/resume) is answered 200, a REFER gets 202 and the
 * call then ends as transferred, an INFO with DTMF gets 200. ring(from, to) sends an INVITE to the app.
 * Every request is printed and kept in log as "<METHOD> <details>". No audio.
 */
package pbx;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Reader threads turn each connection's bytes into Msg objects and pass every one to the single
 * loop thread, where handle, the console methods and the scheduled answers all run. Calls live in
 * calls, keyed by Call-ID, from ring or a new INVITE until end removes them and reports callEnded
 * to PbxServer. Because end may run first, pickUp and the REFER timer look the call up again
 * before acting. A dropped connection loses every registration that points at its Conn.
 */
public class SipServer {
    /** Requests seen, oldest first, e.g. "REGISTER 101 expires=60", "INVITE 101->102", "INFO 101->102 dtmf=5". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** How long the other phone rings before it answers; negative: until answerCall(). */
    public volatile long answerDelayMs = 1000;

    private final PbxServer pbx;
    private final int port;
    private ServerSocket server;
    // all SIP work runs on this one thread, so the maps need no locks
    private final ScheduledExecutorService loop = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "sip-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Conn> registered = new HashMap<>();
    private final Map<String, Call> calls = new HashMap<>();

    private static class Conn {
        Socket socket;
        String contact, domain;

        void send(String text) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                System.out.println("[sip] send failed: " + e);
            }
        }
    }

    /** One call between the app's extension and another phone; local/remote are our From/To values with tags. */
    private static class Call {
        String id, from, to, app, local, remote, target, branch, tag = newId();
        boolean toApp, answered, unknown;
        int cseq = 1;
        Conn conn;
        Msg invite;
        ScheduledFuture<?> answer;
    }

    public SipServer(PbxServer pbx, int port) {
        this.pbx = pbx;
        this.port = port;
    }

    public void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName(System.getProperty("pbx.address", "127.0.0.1")));
        PbxServer.daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    Conn conn = new Conn();
                    conn.socket = socket;
                    PbxServer.daemon(() -> read(conn));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
        loop.shutdownNow();
    }

    /** Console: the phone "from" calls the app registered as extension "to". */
    public void ring(String from, String to) {
        loop.execute(() -> {
            record("ring " + from + "->" + to);
            Conn conn = registered.get(to);
            if (conn == null) {
                System.out.println("[sip] " + to + " is not registered");
                return;
            }
            Call c = new Call();
            c.id = newId();
            c.from = from;
            c.to = to;
            c.app = to;
            c.toApp = true;
            c.conn = conn;
            c.local = "<sip:" + from + "@" + conn.domain + ">;tag=" + c.tag;
            c.remote = "<sip:" + to + "@" + conn.domain + ">";
            c.target = conn.contact;
            c.branch = branch();
            calls.put(c.id, c);
            pbx.callStarted(c.id, from, to);
            conn.send(request(c, "INVITE", c.branch, "Contact: <sip:" + from + "@" + System.getProperty("pbx.address", "127.0.0.1") + ":" + port + ";transport=tcp>\r\n"
                    + "x-glocom-id: " + c.id + "\r\nContent-Type: application/sdp\r\n", sdp("sendrecv", "opus/48000/2", "PCMU/8000/1")));
        });
    }

    /** Console: the phone "number" hangs up (BYE), gives up ringing the app (CANCEL) or declines the app's call (603). */
    public void hangup(String number) {
        loop.execute(() -> {
            for (Call c : new ArrayList<>(calls.values())) {
                if (!(c.toApp ? c.from : c.to).equals(number)) continue;
                if (c.answered) {
                    bye(c);
                } else if (c.toApp) {
                    c.conn.send(request(c, "CANCEL", c.branch, "", ""));
                } else {
                    c.conn.send(response(c.invite, 603, "Decline", c.tag, "", ""));
                    end(c);
                }
            }
        });
    }

    private void read(Conn conn) {
        try {
            InputStream in = new BufferedInputStream(conn.socket.getInputStream());
            Msg m;
            while ((m = Msg.read(in)) != null) {
                Msg msg = m;
                loop.execute(() -> handle(conn, msg));
            }
        } catch (IOException | RuntimeException e) {
            // connection gone
        }
        loop.execute(() -> registered.values().removeIf(c -> c == conn));
    }

    private void handle(Conn conn, Msg m) {
        if (m.isResponse()) {
            response(m);
            return;
        }
        String method = m.method();
        Call c = calls.get(m.h("Call-ID"));
        String who = c == null ? "" : " " + c.from + "->" + c.to;
        switch (method) {
            case "REGISTER": {
                String ext = user(m.h("To"));
                String exp = m.h("Expires");
                int expires = exp.isEmpty() ? 3600 : Integer.parseInt(exp);
                record("REGISTER " + ext + " expires=" + expires);
                if (!pbx.isExtension(ext)) {
                    conn.send(response(m, 404, "Not Found", newId(), "", ""));
                } else if (expires == 0) {
                    registered.remove(ext, conn);
                    conn.send(response(m, 200, "OK", newId(), "Expires: 0\r\n", ""));
                } else {
                    conn.contact = uri(m.h("Contact"));
                    conn.domain = uri(m.h("To")).replaceAll("^sips?:[^@]*@", "").replaceAll("[:;].*$", "");
                    registered.put(ext, conn);
                    conn.send(response(m, 200, "OK", newId(), "Contact: <" + conn.contact + ">;expires=" + expires
                            + "\r\nExpires: " + expires + "\r\n", ""));
                }
                break;
            }
            case "INVITE":
                if (c != null) {
                    record("INVITE " + (m.body.contains("a=sendonly") ? "hold" : "resume") + who);
                    c.remote = m.h("From");
                    conn.send(response(m, 200, "OK", c.tag, contact(c) + "Content-Type: application/sdp\r\n", answer(m.body)));
                } else {
                    invite(conn, m);
                }
                break;
            case "ACK":
                record("ACK" + who);
                break;
            case "BYE":
                record("BYE" + who);
                conn.send(response(m, c == null ? 481 : 200, c == null ? "Call/Transaction Does Not Exist" : "OK", newId(), "", ""));
                if (c != null) end(c);
                break;
            case "CANCEL":
                record("CANCEL" + who);
                conn.send(response(m, c == null ? 481 : 200, c == null ? "Call/Transaction Does Not Exist" : "OK", newId(), "", ""));
                if (c != null && !c.answered) {
                    conn.send(response(c.invite, 487, "Request Terminated", c.tag, "", ""));
                    end(c);
                }
                break;
            case "REFER": {
                String referTo = m.h("Refer-To");
                record("REFER" + who + " to " + uri(referTo));
                conn.send(response(m, c == null ? 481 : 202, c == null ? "Call/Transaction Does Not Exist" : "Accepted", newId(), "", ""));
                if (c == null) break;
                // the transferred call leaves this dialog; an attended transfer also ends the replaced call
                String replaces = decode(between(referTo, "?Replaces=", ">"));
                loop.schedule(() -> {
                    Call replaced = calls.get(replaces.split(";")[0]);
                    if (calls.containsKey(c.id)) bye(c);
                    if (replaced != null) bye(replaced);
                }, 300, TimeUnit.MILLISECONDS);
                break;
            }
            case "INFO":
                record("INFO" + who + " dtmf=" + between(m.body + "\n", "Signal=", "\n").trim());
                conn.send(response(m, c == null ? 481 : 200, c == null ? "Call/Transaction Does Not Exist" : "OK", newId(), "", ""));
                break;
            default:
                record(method + who);
                boolean ok = method.equals("OPTIONS") || method.equals("NOTIFY") && c != null;
                conn.send(response(m, ok ? 200 : 501, ok ? "OK" : "Not Implemented", newId(), "", ""));
        }
    }

    /** A new call from the app: rings, then answers after answerDelayMs; an unknown number then gets 404. */
    private void invite(Conn conn, Msg m) {
        String from = user(m.h("From"));
        String to = user(m.first.split(" ")[1]);
        record("INVITE " + from + "->" + to);
        conn.send(response(m, 100, "Trying", null, "", ""));
        Call c = new Call();
        c.id = m.h("Call-ID");
        c.from = from;
        c.to = to;
        c.app = from;
        c.conn = conn;
        c.invite = m;
        c.local = m.h("To") + ";tag=" + c.tag;
        c.remote = m.h("From");
        c.target = uri(m.h("Contact"));
        c.unknown = !pbx.isExtension(to);
        calls.put(c.id, c);
        if (!c.unknown) {
            pbx.callStarted(c.id, from, to);
            conn.send(response(m, 180, "Ringing", c.tag, contact(c), ""));
        }
        if (answerDelayMs >= 0) c.answer = loop.schedule(() -> pickUp(c), answerDelayMs, TimeUnit.MILLISECONDS);
    }

    /** Console: the phone "number" picks up the app's call that rings it. */
    public void answerCall(String number) {
        loop.execute(() -> {
            for (Call c : new ArrayList<>(calls.values())) {
                if (!c.toApp && c.to.equals(number)) pickUp(c);
            }
        });
    }

    private void pickUp(Call c) {
        if (!calls.containsKey(c.id) || c.answered) return;
        if (c.unknown) {
            c.conn.send(response(c.invite, 404, "Not Found", c.tag, "", ""));
            end(c);
            return;
        }
        c.answered = true;
        c.conn.send(response(c.invite, 200, "OK", c.tag, contact(c) + "Content-Type: application/sdp\r\n", answer(c.invite.body)));
        pbx.callAnswered(c.id);
    }

    /** Answers from the app to the INVITE of ring(). */
    private void response(Msg m) {
        Call c = calls.get(m.h("Call-ID"));
        if (c == null || !c.toApp || !m.h("CSeq").endsWith("INVITE") || m.code() < 200) return;
        c.remote = m.h("To");
        if (m.code() < 300) {
            if (c.answered) return;
            c.answered = true;
            if (!m.h("Contact").isEmpty()) c.target = uri(m.h("Contact"));
            c.conn.send(request(c, "ACK", branch(), "", ""));
            pbx.callAnswered(c.id);
        } else {
            c.conn.send(request(c, "ACK", c.branch, "", ""));
            end(c);
        }
    }

    private void bye(Call c) {
        c.cseq++;
        Conn conn = registered.getOrDefault(c.app, c.conn);
        conn.send(request(c, "BYE", branch(), "", ""));
        end(c);
    }

    private void end(Call c) {
        if (calls.remove(c.id) == null) return;
        if (c.answer != null) c.answer.cancel(false);
        pbx.callEnded(c.id);
    }

    private void record(String line) {
        log.add(line);
        System.out.println("[sip] " + line);
    }

    // ---------------------------------------------------------------- SIP text

    private String contact(Call c) {
        return "Contact: <sip:" + (c.toApp ? c.from : c.to) + "@" + System.getProperty("pbx.address", "127.0.0.1") + ":" + port + ";transport=tcp>\r\n";
    }

    private String request(Call c, String method, String branch, String extra, String body) {
        // a CANCEL repeats the INVITE's To, which had no tag yet
        String to = method.equals("CANCEL") ? c.remote.replaceAll(";tag=[^;]*", "") : c.remote;
        int cseq = method.equals("BYE") ? c.cseq : 1;
        return msg(method + " " + c.target + " SIP/2.0",
                "Via: SIP/2.0/TCP 127.0.0.1:" + port + ";branch=" + branch + "\r\n"
                        + "Max-Forwards: 70\r\n"
                        + "From: " + c.local + "\r\n"
                        + "To: " + to + "\r\n"
                        + "Call-ID: " + c.id + "\r\n"
                        + "CSeq: " + cseq + " " + method + "\r\n" + extra, body);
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

    private static String sdp(String direction, String... codecs) {
        StringBuilder m = new StringBuilder("m=audio 30000 RTP/AVP");
        StringBuilder rtpmap = new StringBuilder();
        for (int i = 0; i < codecs.length; i++) {
            m.append(' ').append(96 + i);
            rtpmap.append("a=rtpmap:").append(96 + i).append(' ').append(codecs[i]).append("\r\n");
        }
        return "v=0\r\no=pbx 1 1 IN IP4 127.0.0.1\r\ns=pbx\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" + m + "\r\n" + rtpmap
                + "a=" + direction + "\r\n";
    }

    /** The answer to an SDP offer: its first codec, the direction mirrored. */
    private static String answer(String offer) {
        String codec = between(offer, "a=rtpmap:", "\r\n").replaceAll("^\\d+ ", "");
        String direction = offer.contains("a=sendonly") ? "recvonly" : offer.contains("a=recvonly") ? "sendonly"
                : offer.contains("a=inactive") ? "inactive" : "sendrecv";
        return sdp(direction, codec.isEmpty() ? "PCMU/8000/1" : codec);
    }

    private static String uri(String value) {
        int start = value.indexOf('<');
        return start < 0 ? value.split(";")[0].trim() : value.substring(start + 1, value.indexOf('>', start));
    }

    /** The user part of a SIP URI or header value: "<sip:101@host>;tag=x" gives "101". */
    private static String user(String value) {
        return uri(value).replaceAll("^sips?:", "").replaceAll("[@;].*$", "");
    }

    private static String between(String s, String from, String to) {
        int start = s.indexOf(from);
        if (start < 0) return "";
        start += from.length();
        int end = s.indexOf(to, start);
        return end < 0 ? s.substring(start) : s.substring(start, end);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 16);
    }

    private static String branch() {
        return "z9hG4bK" + newId();
    }

    /** One SIP message: start line, headers (names lower-cased), body. */
    private static class Msg {
        String first, body = "";
        Map<String, String> headers = new LinkedHashMap<>();

        boolean isResponse() {
            return first.startsWith("SIP/2.0 ");
        }

        int code() {
            return Integer.parseInt(first.split(" ")[1]);
        }

        String method() {
            return first.split(" ")[0];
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
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0) m.headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[m.h("Content-Length").isEmpty() ? 0 : Integer.parseInt(m.h("Content-Length"))];
            for (int n = 0; n < body.length; ) {
                int r = in.read(body, n, body.length - n);
                if (r < 0) throw new IOException("end of stream in body");
                n += r;
            }
            m.body = new String(body, StandardCharsets.UTF_8);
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
