/*
 * Stand-in for the company PBX that the app logs in to (a test server, not a real product). It plays the JSON
 * link (plain TCP, STARTTLS, then TLS 1.2, one JSON object per line) with its events, and starts the other
 * sides: PbxDns (SRV records), PbxHttp (password recovery, feedback, branding, usage report) and SipServer
 * (the other phones). Its state comes from a data file (pbx.json) and lives in memory; nothing is written back.
 * Run: stubs/pbx/run.sh [data file] (or java pbx.PbxServer [stubs/pbx/pbx.json]); console commands on stdin (help).
 */
package pbx;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class PbxServer {

    final JsonObject data;
    final File dir;
    final SSLContext ssl;
    final Map<String, JsonObject> accounts = new LinkedHashMap<>();
    final Map<String, JsonObject> extensions = new LinkedHashMap<>();
    final Map<String, JsonObject> settings = new LinkedHashMap<>();
    final Map<String, JsonObject> voicemail = new LinkedHashMap<>();
    final Map<String, JsonObject> conferences = new LinkedHashMap<>();
    final Map<String, JsonObject> calls = new LinkedHashMap<>();
    final Map<String, Integer> hintsBeforeCall = new LinkedHashMap<>();
    final Map<String, byte[]> avatars = new LinkedHashMap<>();
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ThreadLocal<List<Runnable>> deferred = new ThreadLocal<>();
    private final List<AutoCloseable> closeables = new ArrayList<>();
    private int counter = 100;
    SipServer sip;

    PbxServer(String dataFile) throws Exception {
        File file = new File(dataFile);
        dir = file.getAbsoluteFile().getParentFile();
        try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(r, JsonObject.class);
        }
        for (JsonElement e : data.getAsJsonArray("accounts")) {
            accounts.put(str(e.getAsJsonObject(), "email").toLowerCase(), e.getAsJsonObject());
        }
        for (JsonElement e : data.getAsJsonArray("extensions")) {
            JsonObject x = e.getAsJsonObject();
            extensions.put(str(x, "extension"), x);
            x.addProperty("dnd", 0);
            JsonObject s = new JsonObject();
            s.addProperty("cf", 0);
            s.addProperty("cf_number", "");
            s.addProperty("block", 0);
            s.addProperty("next", 0);
            settings.put(str(x, "extension"), s);
            JsonObject vm = data.getAsJsonObject("voicemail").getAsJsonObject(str(x, "extension"));
            if (vm == null) {
                vm = new JsonObject();
                vm.add("new", new JsonArray());
                vm.add("old", new JsonArray());
            }
            voicemail.put(str(x, "extension"), vm);
        }
        for (JsonElement e : data.getAsJsonArray("conferences")) {
            JsonObject c = e.getAsJsonObject();
            c.addProperty("uid", "conf-" + str(c, "number"));
            c.addProperty("dynamic_conf", 0);
            for (JsonElement p : c.getAsJsonArray("participants")) {
                p.getAsJsonObject().addProperty("uid", "p-" + (++counter));
                p.getAsJsonObject().addProperty("muted", 0);
                p.getAsJsonObject().addProperty("talking", "off");
            }
            conferences.put(str(c, "uid"), c);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = str(data, "keystore_password").toCharArray();
        try (InputStream in = new FileInputStream(new File(dir, str(data, "keystore")))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
    }

    public static PbxServer start(String dataFile) throws Exception {
        PbxServer pbx = new PbxServer(dataFile);
        InetAddress lo = InetAddress.getByName(System.getProperty("pbx.address", "127.0.0.1"));
        ServerSocket server = new ServerSocket(pbx.data.get("json_port").getAsInt(), 50, lo);
        pbx.closeables.add(server);
        pbx.closeables.add(PbxDns.start(pbx, lo));
        pbx.closeables.add(PbxHttp.start(pbx, lo));
        daemon(() -> {
            while (!server.isClosed()) {
                try {
                    Session s = pbx.new Session(server.accept());
                    pbx.sessions.add(s);
                    daemon(s);
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        pbx.sip = new SipServer(pbx, pbx.sipPort());
        pbx.sip.start();
        log("listening: json " + server.getLocalPort() + ", sip " + pbx.sipPort() + ", dns "
                + pbx.data.get("dns_port") + ", https " + pbx.data.get("https_port") + ", http " + pbx.data.get("http_port"));
        return pbx;
    }

    public void stop() {
        for (AutoCloseable c : closeables) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        for (Session s : sessions) {
            s.close();
        }
        sip.stop();
    }

    public static void main(String[] args) throws Exception {
        PbxServer pbx = start(args.length > 0 ? args[0] : "stubs/pbx/pbx.json");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().equals("quit")) {
                break;
            }
            if (!line.trim().isEmpty()) {
                System.out.println(pbx.command(line.trim()));
            }
        }
        if (line == null) {
            Thread.sleep(Long.MAX_VALUE); // no console: keep serving
        }
        pbx.stop();
    }

    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void log(String s) {
        System.out.println("[pbx] " + s);
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /** Console commands; also callable from tests. */
    public synchronized String command(String line) {
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "ring":
                if (a.length < 3) break;
                sip.ring(a[1], a[2]);
                return "ringing " + a[2] + " from " + a[1];
            case "hint":
                if (a.length < 3 || !isExtension(a[1])) break;
                setHint(a[1], Integer.parseInt(a[2]));
                return "hint " + a[1] + " = " + a[2];
            case "vm": {
                if (a.length < 2 || !isExtension(a[1])) break;
                String from = a.length > 2 ? a[2] : "";
                JsonObject m = new JsonObject();
                m.addProperty("from_name", isExtension(from) ? str(extensions.get(from), "name") : from);
                m.addProperty("from_extension", from);
                m.addProperty("duration", 1);
                m.addProperty("timestamp", System.currentTimeMillis() / 1000);
                m.addProperty("file_name", "msg" + (++counter) + ".wav");
                m.addProperty("audio", "msg0001.wav");
                voicemail.get(a[1]).getAsJsonArray("new").add(m);
                vmWaiting(a[1]);
                return "new voicemail for " + a[1] + ": " + str(m, "file_name");
            }
            case "dnd":
                if (a.length < 3 || !isExtension(a[1])) break;
                setDnd(a[1], a[2].equals("1"));
                return "dnd " + a[1] + " = " + a[2];
            case "logout": {
                if (a.length < 2) break;
                JsonObject ev = event("ue_logout_glocom_dev_req");
                ev.addProperty("from", "another device");
                ev.addProperty("to", a[1]);
                int n = 0;
                for (Session s : sessions) {
                    if (a[1].equals(s.ext)) {
                        s.send(ev);
                        s.close();
                        n++;
                    }
                }
                return "logged out " + n + " session(s) of " + a[1];
            }
            case "passwd": {
                if (a.length < 3 || !accounts.containsKey(a[1].toLowerCase())) break;
                JsonObject acc = accounts.get(a[1].toLowerCase());
                acc.addProperty("password", a[2]);
                for (Session s : sessions) {
                    if (str(acc, "extension").equals(s.ext)) {
                        s.close();
                    }
                }
                return "password of " + a[1] + " changed";
            }
            case "conf": {
                if (a.length < 3 || conferences.containsKey("conf-" + a[1])) break;
                JsonObject conf = newConference(a[1], "Conference " + a[1]);
                for (int i = 2; i < a.length; i++) join(conf, a[i]);
                return "conference " + a[1] + " started by " + a[2];
            }
            case "answer":
                if (a.length < 2) break;
                sip.answerCall(a[1]);
                return "answering " + a[1];
            case "autoanswer":
                if (a.length < 2) break;
                sip.answerDelayMs = a[1].equals("off") ? -1 : Long.parseLong(a[1]);
                return "autoanswer " + a[1];
            case "hangup":
                if (a.length < 2) break;
                sip.hangup(a[1]);
                return "hanging up " + a[1];
            case "calls":
                return calls.values().toString();
            default:
        }
        return "commands: ring <from> <to> | answer <number> | autoanswer <ms|off> | hangup <number> | conf <number> <ext>..."
                + " | hint <ext> <n> | vm <ext> [from] | dnd <ext> <0|1> | logout <ext>"
                + " | passwd <email> <password> | calls | quit";
    }

    // ---- contract for the SIP side ----

    public int sipPort() {
        return data.get("sip_port").getAsInt();
    }

    public boolean isExtension(String number) {
        return extensions.containsKey(number);
    }

    /** A call from one number to another starts ringing; callUid is the SIP Call-ID (also sent as x-glocom-id). */
    public synchronized void callStarted(String callUid, String from, String to) {
        JsonObject c = new JsonObject();
        c.addProperty("uid", callUid);
        c.addProperty("from", from);
        c.addProperty("to", to);
        c.addProperty("answered", 0);
        c.addProperty("time", System.currentTimeMillis() / 1000);
        calls.put(callUid, c);
        callHint(from, 1);
        callHint(to, 8);
        callEvent("event_call_started", c);
    }

    public synchronized void callAnswered(String callUid) {
        JsonObject c = calls.get(callUid);
        if (c == null) return;
        c.addProperty("answered", 1);
        callHint(str(c, "to"), 1);
        callEvent("event_call_connected", c);
        callEvent("event_call_updated", c);
    }

    public synchronized void callEnded(String callUid) {
        JsonObject c = calls.remove(callUid);
        if (c == null) return;
        for (String n : new String[]{str(c, "from"), str(c, "to")}) {
            Integer before = hintsBeforeCall.remove(n);
            if (before != null) setHint(n, before);
        }
        callEvent("event_call_finished", c);
    }

    private void callHint(String number, int hint) {
        if (!isExtension(number)) return;
        hintsBeforeCall.putIfAbsent(number, extensions.get(number).get("hint").getAsInt());
        setHint(number, hint);
    }

    /** The call as the given extension sees it. */
    private JsonObject callJson(JsonObject c, String viewer) {
        boolean in = viewer.equals(str(c, "to"));
        String other = in ? str(c, "from") : str(c, "to");
        JsonObject j = new JsonObject();
        j.addProperty("uid", str(c, "uid"));
        j.addProperty("cdr_uid", "cdr-" + str(c, "uid"));
        j.addProperty("sip_call_id", str(c, "uid"));
        j.addProperty("number", other);
        j.addProperty("connectedNum", other);
        j.addProperty("connectedName", isExtension(other) ? str(extensions.get(other), "name") : other);
        j.addProperty("ctype", str(c, "confid").isEmpty() ? 1 : 2);
        j.addProperty("pbx_user", isExtension(other) ? 0 : 1);
        j.addProperty("state", c.get("answered").getAsInt() == 1 ? 3 : in ? 1 : 2);
        j.addProperty("incoming", in ? 1 : 0);
        j.addProperty("time", c.get("time").getAsLong());
        j.addProperty("callrecord", 0);
        j.addProperty("confid", str(c, "confid"));
        return j;
    }

    private void callEvent(String name, JsonObject c) {
        for (String viewer : new String[]{str(c, "from"), str(c, "to")}) {
            JsonObject ev = callJson(c, viewer);
            ev.addProperty("type", "event");
            ev.addProperty("event", name);
            push(ev, s -> viewer.equals(s.ext));
        }
    }

    // ---- state changes that push events ----

    void setHint(String ext, int hint) {
        extensions.get(ext).addProperty("hint", hint);
        JsonObject ev = event("extension_hint");
        ev.addProperty("extension", ext);
        ev.addProperty("hint", hint);
        push(ev, s -> true);
    }

    void setDnd(String ext, boolean on) {
        extensions.get(ext).addProperty("dnd", on ? 1 : 0);
        JsonObject ev = event("event_dnd");
        ev.addProperty("extension", ext);
        ev.addProperty("status", on ? "on" : "off");
        ev.addProperty("dnd", on ? 1 : 0);
        push(ev, s -> true);
    }

    void vmWaiting(String ext) {
        JsonObject ev = event("event_voicemail_message_waiting");
        ev.addProperty("ext", ext);
        ev.addProperty("new", voicemail.get(ext).getAsJsonArray("new").size());
        ev.addProperty("old", voicemail.get(ext).getAsJsonArray("old").size());
        push(ev, s -> ext.equals(s.ext));
    }

    static JsonObject event(String name) {
        JsonObject ev = new JsonObject();
        ev.addProperty("type", "event");
        ev.addProperty("event", name);
        return ev;
    }

    /** Sends an event to every session past init that wants events; while a request is handled, after its reply. */
    void push(JsonObject ev, Predicate<Session> to) {
        Runnable r = () -> {
            for (Session s : sessions) {
                if (s.ready && s.events && to.test(s)) {
                    s.send(ev);
                }
            }
        };
        if (deferred.get() != null) {
            deferred.get().add(r);
        } else {
            r.run();
        }
    }

    // ---- the JSON link ----

    class Session implements Runnable {
        final Socket plain;
        SSLSocket socket;
        OutputStream out;
        String ext;
        volatile boolean ready;
        volatile boolean events = true;

        Session(Socket plain) {
            this.plain = plain;
        }

        public void run() {
            try {
                InputStream raw = plain.getInputStream();
                StringBuilder first = new StringBuilder();
                for (int c = raw.read(); c != -1 && c != '\n'; c = raw.read()) {
                    first.append((char) c);
                }
                if (!first.toString().trim().equalsIgnoreCase("STARTTLS")) {
                    plain.close();
                    return;
                }
                plain.getOutputStream().write("ok\n".getBytes(StandardCharsets.UTF_8));
                plain.getOutputStream().flush();
                socket = (SSLSocket) ssl.getSocketFactory().createSocket(plain, plain.getInetAddress().getHostAddress(), plain.getPort(), true);
                socket.setUseClientMode(false);
                socket.startHandshake();
                log("TLS " + socket.getSession().getProtocol() + " " + socket.getSession().getCipherSuite());
                out = socket.getOutputStream();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String line;
                while ((line = in.readLine()) != null) {
                    JsonObject req;
                    try {
                        req = new Gson().fromJson(line, JsonObject.class);
                    } catch (RuntimeException e) {
                        log("bad line: " + line);
                        continue;
                    }
                    if (req == null || str(req, "action").equals("ping")) continue;
                    log(ext + " -> " + (line.length() > 300 ? line.substring(0, 300) + "..." : line));
                    List<Runnable> after = new ArrayList<>();
                    JsonObject reply;
                    synchronized (PbxServer.this) {
                        deferred.set(after);
                        try {
                            reply = handle(req, this);
                        } finally {
                            deferred.remove();
                        }
                        send(reply);
                        if (str(req, "action").equals("init") && reply.get("success").getAsInt() == 1) {
                            ready = true;
                        }
                        for (Runnable r : after) r.run();
                    }
                }
            } catch (IOException e) {
                log("session closed: " + e);
            } finally {
                close();
            }
        }

        synchronized void send(JsonObject o) {
            if (out == null) return;
            try {
                String s = o.toString();
                log(ext + " <- " + (s.length() > 300 ? s.substring(0, 300) + "..." : s));
                out.write((s + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            sessions.remove(this);
            ready = false;
            try {
                plain.close();
            } catch (IOException ignored) {
            }
        }
    }

    JsonObject handle(JsonObject req, Session s) {
        String action = str(req, "action");
        JsonObject r = new JsonObject();
        r.addProperty("type", "response");
        r.addProperty("action", action);
        if (req.has("actionid")) {
            r.add("actionid", req.get("actionid"));
        }
        r.addProperty("success", 1);
        r.addProperty("error_code", 0);
        r.addProperty("message", "");
        if (!action.equals("auth") && s.ext == null) {
            return fail(r, 110, "Not authenticated");
        }
        String ext = s.ext;
        JsonObject x = extensions.get(ext);
        JsonObject set = settings.get(ext);
        try {
            return handle(action, req, s, r, ext, x, set);
        } catch (RuntimeException e) {
            return fail(r, 0, "Bad request: " + e);
        }
    }

    private JsonObject handle(String action, JsonObject req, Session s, JsonObject r, String ext, JsonObject x, JsonObject set) {
        switch (action) {
            case "auth": {
                JsonObject acc = accounts.get(str(req, "email").toLowerCase());
                if (acc == null || !str(acc, "password").equals(str(req, "password"))) {
                    return fail(r, 110, "Authentication failed");
                }
                if (acc.has("error_code")) {
                    return fail(r, acc.get("error_code").getAsInt(), str(acc, "message"));
                }
                if (req.has("new_password")) {
                    acc.addProperty("password", str(req, "new_password"));
                    acc.addProperty("first_login", false);
                } else if (acc.has("first_login") && acc.get("first_login").getAsBoolean()) {
                    return fail(r, 104, "First login");
                }
                s.ext = str(acc, "extension");
                r.addProperty("extension", s.ext);
                r.addProperty("secret", str(acc, "secret"));
                r.addProperty("pbxware_version", str(data, "pbxware_version"));
                r.add("protocol_version", data.get("protocol_version"));
                r.addProperty("tenant_code", str(data, "tenant_code"));
                r.addProperty("license", str(data, "license"));
                r.addProperty("editions", str(data, "editions"));
                r.addProperty("pin", "");
                return r;
            }
            case "init": {
                JsonArray responses = new JsonArray();
                for (JsonElement sub : req.getAsJsonArray("actions")) {
                    responses.add(handle(sub.getAsJsonObject(), s));
                }
                r.add("responses", responses);
                return r;
            }
            case "extensions": {
                JsonArray list = new JsonArray();
                for (JsonObject e : extensions.values()) {
                    JsonObject c = e.deepCopy();
                    c.addProperty("protocol", "SIP");
                    c.addProperty("voicemail", "1");
                    list.add(c);
                }
                String checksum = Integer.toHexString(list.toString().hashCode());
                r.addProperty("checksum", checksum);
                boolean same = checksum.equals(str(req, "checksum"));
                r.addProperty("checksum_result", same ? 1 : 0);
                r.add("extensions", same ? new JsonArray() : list);
                return r;
            }
            case "cmd_hints": {
                JsonObject hints = new JsonObject();
                for (JsonObject e : extensions.values()) {
                    hints.add(str(e, "extension"), e.get("hint"));
                }
                r.add("hints", hints);
                return r;
            }
            case "cmd_vm_list":
                for (String folder : new String[]{"new", "old"}) {
                    JsonArray list = new JsonArray();
                    for (JsonElement m : voicemail.get(ext).getAsJsonArray(folder)) {
                        JsonObject c = m.getAsJsonObject().deepCopy();
                        c.remove("audio");
                        c.addProperty("folder", folder.equals("new") ? 0 : 1);
                        list.add(c);
                    }
                    r.add(folder, list);
                }
                return r;
            case "cmd_vm_get_file": {
                JsonObject m = findVm(ext, str(req, "folder"), str(req, "file"));
                if (m == null) return fail(r, 0, "No such voicemail");
                File f = new File(dir, "vm/" + (m.has("audio") ? str(m, "audio") : str(m, "file_name")));
                try {
                    r.addProperty("content", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
                } catch (IOException e) {
                    return fail(r, 0, "Cannot read " + f.getName());
                }
                r.addProperty("file_name", str(req, "file"));
                r.addProperty("file", str(req, "file"));
                r.addProperty("folder", str(req, "folder"));
                return r;
            }
            case "cmd_vm_move_to_folder":
            case "cmd_vm_delete": {
                String from = str(req, "from_folder");
                for (JsonElement name : req.getAsJsonArray("files")) {
                    JsonObject m = findVm(ext, from, name.getAsString());
                    if (m == null) return fail(r, 0, "No such voicemail: " + name.getAsString());
                    voicemail.get(ext).getAsJsonArray(from).remove(m);
                    if (action.equals("cmd_vm_move_to_folder")) {
                        voicemail.get(ext).getAsJsonArray(str(req, "to_folder")).add(m);
                    }
                }
                vmWaiting(ext);
                return r;
            }
            case "sys_info":
                r.addProperty("license", str(data, "license"));
                r.addProperty("pbxware_version", str(data, "pbxware_version"));
                r.add("api_version", data.get("api_version"));
                return r;
            case "cmd_sys_features":
                r.add("features", data.get("features"));
                return r;
            case "cmd_pbxware_config": {
                JsonArray fields = new JsonArray();
                JsonObject cfg = data.getAsJsonObject("config").deepCopy();
                cfg.addProperty("glocom_sip_proxy", str(data, "host"));
                cfg.addProperty("sip_port", String.valueOf(sipPort()));
                for (String name : cfg.keySet()) {
                    JsonObject f = new JsonObject();
                    f.addProperty("name", name);
                    f.addProperty("value", str(cfg, name));
                    fields.add(f);
                }
                r.add("fields", fields);
                JsonObject sipConfig = new JsonObject();
                sipConfig.addProperty("external", false);
                sipConfig.addProperty("server", str(data, "host"));
                sipConfig.addProperty("tcp_port", sipPort());
                sipConfig.addProperty("tls_port", -1);
                sipConfig.addProperty("udp_port", sipPort());
                r.add("sip_config", sipConfig);
                return r;
            }
            case "cmd_get_dashboard_data": {
                JsonObject acc = accountOf(ext);
                for (Map.Entry<String, JsonElement> e : acc.getAsJsonObject("dashboard").entrySet()) {
                    r.add(e.getKey(), e.getValue());
                }
                r.addProperty("voicemail", String.valueOf(voicemail.get(ext).getAsJsonArray("new").size()));
                r.addProperty("dnd", str(x, "dnd"));
                r.addProperty("call_forwarding", str(set, "cf"));
                r.addProperty("call_forwarding_number", str(set, "cf_number"));
                r.addProperty("caller_id_blocked", str(set, "block"));
                JsonObject info = new JsonObject();
                int hint = x.get("hint").getAsInt();
                info.addProperty("online", hint != -1 && hint != 4);
                info.addProperty("protocol", "SIP");
                info.add("contacts", acc.get("devices"));
                r.add("ext_info", info);
                return r;
            }
            case "cmd_get_enhanced_services":
                r.add("enabled", data.get("enhanced_services"));
                return r;
            case "cmd_calls": {
                JsonArray list = new JsonArray();
                for (JsonObject c : calls.values()) {
                    if (ext.equals(str(c, "from")) || ext.equals(str(c, "to"))) list.add(callJson(c, ext));
                }
                r.add("calls", list);
                JsonArray dynamic = new JsonArray();
                for (JsonObject c : conferences.values()) {
                    if (c.get("dynamic_conf").getAsInt() == 1) dynamic.add(c);
                }
                r.add("conferences", dynamic);
                r.add("parked_calls", data.get("parked_calls"));
                return r;
            }
            case "cmd_meetme_list": {
                JsonArray list = new JsonArray();
                for (JsonObject c : conferences.values()) {
                    if (c.get("dynamic_conf").getAsInt() == 0) list.add(c);
                }
                r.add("conferences", list);
                return r;
            }
            case "cmd_get_block_callerid_status":
                r.add("block", set.get("block"));
                r.add("next", set.get("next"));
                return r;
            case "cmd_get_call_forwarding_status": {
                JsonArray numbers = new JsonArray();
                if (!str(set, "cf_number").isEmpty()) numbers.add(str(set, "cf_number"));
                r.add("numbers", numbers);
                return r;
            }
            case "cmd_get_callerid_numbers":
                r.add("numbers", data.get("callerid_numbers"));
                return r;
            case "cmd_block_callerid": {
                int block = req.get("block").getAsInt();
                set.addProperty("block", block == 1 ? 1 : 0);
                set.addProperty("next", block == 2 ? 1 : 0);
                JsonObject ev = event("event_block_callerid");
                ev.addProperty("extension", ext);
                ev.addProperty("status", block == 1 ? "on" : "off");
                push(ev, t -> true);
                return r;
            }
            case "cmd_call_forwarding": {
                boolean on = req.get("on").getAsInt() == 1;
                String number = req.has("cf_number") ? str(req, "cf_number") : str(set, "cf_number");
                if (on && number.isEmpty()) return fail(r, 0, "No forwarding number");
                set.addProperty("cf", on ? 1 : 0);
                set.addProperty("cf_number", number);
                JsonObject ev = event("event_call_forwarding");
                ev.addProperty("extension", ext);
                ev.addProperty("status", on ? "on" : "off");
                ev.addProperty("number", number);
                push(ev, t -> true);
                return r;
            }
            case "cmd_dnd":
                setDnd(ext, str(req, "dnd").equals("1"));
                return r;
            case "cmd_set_avatar": {
                byte[] img;
                try {
                    img = Base64.getMimeDecoder().decode(str(req, "data"));
                } catch (IllegalArgumentException e) {
                    return fail(r, 0, "Bad image data");
                }
                if (img.length == 0) return fail(r, 0, "Empty image");
                String name = ext + "_" + (++counter) + "." + (str(req, "format").isEmpty() ? "jpg" : str(req, "format"));
                avatars.put(name, img);
                x.addProperty("avatar", name);
                JsonObject ev = event("event_avatar_changed");
                ev.addProperty("from", ext);
                ev.addProperty("file_name", name);
                push(ev, t -> true);
                r.addProperty("file_name", name);
                return r;
            }
            case "cmd_get_mobile_phones":
                r.add("phones", x.get("mobile_phones"));
                return r;
            case "cmd_set_mobile_phones":
                x.add("mobile_phones", req.getAsJsonArray("phones"));
                r.add("phones", x.get("mobile_phones"));
                return r;
            case "cmd_start_stop_events":
                s.events = req.get("start").getAsInt() == 1;
                return r;
            case "cmd_pns_checkin":
            case "cmd_register_token":
            case "cmd_update_token":
            case "cmd_pns_delete_token":
            case "cmd_stop_notifications":
                String token = req.has("new_token") ? str(req, "new_token") : str(req, "token");
                set.addProperty("token", action.equals("cmd_pns_delete_token") ? "" : token);
                return r;
            case "add_into_call": {
                JsonObject call = calls.get(str(req, "call_id"));
                if (call == null) return fail(r, 0, "No such call");
                JsonObject conf = newConference(String.valueOf(8000 + (++counter)), "Conference");
                join(conf, str(call, "from"));
                join(conf, str(call, "to"));
                dial(conf, req.getAsJsonArray("numbers"), "add_into_call");
                // the call now goes through the conference bridge
                call.addProperty("confid", str(conf, "uid"));
                callEvent("event_call_updated", call);
                r.addProperty("conf_number", str(conf, "number"));
                return r;
            }
            case "start_conf": {
                String number = str(req, "number");
                JsonObject conf = conferences.get("conf-" + number);
                if (conf == null) {
                    if (!req.has("dynamic-meetme")) return fail(r, 0, "No such conference");
                    conf = newConference(number, "Conference " + number);
                }
                join(conf, req.has("from_number") ? str(req, "from_number") : ext);
                dial(conf, req.getAsJsonArray("numbers"), "start_conf");
                r.addProperty("conf_number", number);
                return r;
            }
            case "kick":
            case "mute": {
                JsonObject conf = conferences.get(str(req, "bridge_uid"));
                JsonObject p = conf == null ? null : participant(conf, str(req, "participant_uid"));
                if (p == null) return fail(r, 0, "No such participant");
                if (action.equals("mute")) {
                    p.addProperty("muted", str(req, "mute").equals("1") ? 1 : 0);
                    confEvent("event_conf_mute", conf, p);
                } else {
                    leave(conf, p);
                }
                return r;
            }
            case "hangup":
            case "switch_device": {
                if (!calls.containsKey(str(req, "call_id"))) return fail(r, 0, "No such call");
                if (action.equals("hangup")) callEnded(str(req, "call_id"));
                return r;
            }
            case "call": {
                String number = str(req, "number");
                boolean answers = answers(number);
                log("callback " + str(req, "from_number") + " -> " + number);
                JsonObject ev = event("event_async_req_status");
                ev.addProperty("action", "call");
                ev.addProperty("number", number);
                ev.addProperty("state", answers ? 4 : 5);
                ev.addProperty("state_text", answers ? "Answered" : "Unavailable");
                ev.addProperty("request_type", 1);
                push(ev, t -> t == s);
                return r;
            }
            default:
                return fail(r, 0, "Unknown action " + action);
        }
    }

    private JsonObject accountOf(String ext) {
        for (JsonObject a : accounts.values()) {
            if (ext.equals(str(a, "extension"))) return a;
        }
        return null;
    }

    private JsonObject findVm(String ext, String folder, String file) {
        JsonArray list = voicemail.get(ext).getAsJsonArray(folder);
        if (list == null) return null;
        for (JsonElement m : list) {
            if (str(m.getAsJsonObject(), "file_name").equals(file)) return m.getAsJsonObject();
        }
        return null;
    }

    private boolean answers(String number) {
        if (!isExtension(number)) return false;
        JsonObject e = extensions.get(number);
        int hint = e.get("hint").getAsInt();
        return hint != -1 && hint != 4 && e.get("dnd").getAsInt() == 0;
    }

    // ---- conferences ----

    private JsonObject newConference(String number, String name) {
        JsonObject c = new JsonObject();
        c.addProperty("uid", "conf-" + number);
        c.addProperty("number", number);
        c.addProperty("name", name);
        c.addProperty("dynamic_conf", 1);
        c.add("participants", new JsonArray());
        conferences.put(str(c, "uid"), c);
        JsonObject ev = event("event_conf_started");
        ev.addProperty("uid", str(c, "uid"));
        ev.addProperty("dynamic_conf", 1);
        ev.addProperty("name", name);
        ev.addProperty("number", number);
        push(ev, t -> true);
        return c;
    }

    private void dial(JsonObject conf, JsonArray numbers, String action) {
        if (numbers == null) return;
        for (JsonElement n : numbers) {
            String number = n.getAsString();
            boolean answers = answers(number);
            JsonObject ev = event("event_async_req_status");
            ev.addProperty("action", action);
            ev.addProperty("conf_number", str(conf, "number"));
            ev.addProperty("number", number);
            ev.addProperty("state", answers ? 4 : 5);
            ev.addProperty("state_text", answers ? "Answered" : "Unavailable");
            ev.addProperty("request_type", 1);
            push(ev, t -> true);
            if (answers) join(conf, number);
        }
    }

    private void join(JsonObject conf, String number) {
        for (JsonElement p : conf.getAsJsonArray("participants")) {
            if (str(p.getAsJsonObject(), "cid").equals(number)) return;
        }
        JsonObject p = new JsonObject();
        p.addProperty("cid", number);
        p.addProperty("cid_name", isExtension(number) ? str(extensions.get(number), "name") : number);
        p.addProperty("muted", 0);
        p.addProperty("uid", "p-" + (++counter));
        p.addProperty("talking", "off");
        conf.getAsJsonArray("participants").add(p);
        confEvent("event_conf_join", conf, p);
    }

    private void leave(JsonObject conf, JsonObject p) {
        conf.getAsJsonArray("participants").remove(p);
        confEvent("event_conf_leave", conf, p);
        if (conf.get("dynamic_conf").getAsInt() == 1 && conf.getAsJsonArray("participants").size() == 0) {
            conferences.remove(str(conf, "uid"));
            JsonObject ev = event("event_conf_finished");
            ev.addProperty("uid", str(conf, "uid"));
            push(ev, t -> true);
        }
    }

    private static JsonObject participant(JsonObject conf, String uid) {
        for (JsonElement p : conf.getAsJsonArray("participants")) {
            if (str(p.getAsJsonObject(), "uid").equals(uid)) return p.getAsJsonObject();
        }
        return null;
    }

    private void confEvent(String name, JsonObject conf, JsonObject p) {
        JsonObject ev = event(name);
        ev.addProperty("uid", str(conf, "uid"));
        ev.addProperty("participant_uid", str(p, "uid"));
        ev.addProperty("name", str(p, "cid_name"));
        ev.addProperty("num", str(p, "cid"));
        ev.addProperty("mute", p.get("muted").getAsInt());
        ev.addProperty("talking", str(p, "talking"));
        push(ev, t -> true);
    }

    private static JsonObject fail(JsonObject r, int code, String message) {
        r.addProperty("success", 0);
        r.addProperty("error_code", code);
        r.addProperty("message", message);
        return r;
    }
}
