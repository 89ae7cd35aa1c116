/*
 * Stand-in for the web hosts the app names (the PBX's password recovery, the feedback service, the branding
 * lookup and the usage-report counter): one handler served over HTTPS (the PBX certificate) and plain HTTP,
 * answering plain JSON computed from the request and pbx.json. Also serves avatars set with cmd_set_avatar
 * under /avatars/<file_name>. The app's JVM reaches it through -Djdk.net.hosts.file=stubs/pbx/hosts and
 * trusts it through -Djavax.net.ssl.trustStore=stubs/pbx/pbx.p12.
 */
package pbx;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

class PbxHttp {

    static AutoCloseable start(PbxServer pbx, InetAddress lo) throws Exception {
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, pbx.data.get("https_port").getAsInt()), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(pbx.ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress(lo, pbx.data.get("http_port").getAsInt()), 0);
        for (HttpServer s : new HttpServer[]{https, http}) {
            s.createContext("/", ex -> handle(pbx, ex));
            Thread t = new Thread(s::start); // the dispatcher thread inherits daemon status from its starter
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException ignored) {
            }
        }
        return () -> {
            https.stop(0);
            http.stop(0);
        };
    }

    static void handle(PbxServer pbx, HttpExchange ex) {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            PbxServer.log("http " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI()
                    + (body.isEmpty() ? "" : " " + body));
            JsonObject out = new JsonObject();
            int code = 404;
            synchronized (pbx) {
                if (path.startsWith("/password-recovery")) {
                    String email = ex.getRequestHeaders().getFirst("email");
                    JsonObject acc = email == null ? null : pbx.accounts.get(email.toLowerCase());
                    code = acc == null ? 404 : acc.has("reset_status") ? acc.get("reset_status").getAsInt() : 200;
                    out.addProperty("message", acc == null ? "Unknown e-mail address" : "A reset link was sent to " + email);
                } else if (path.endsWith("/feedback")) {
                    JsonObject fb = json(body);
                    code = PbxServer.str(fb, "feedback").isEmpty() ? 400 : 200;
                    out.addProperty("received", PbxServer.str(fb, "feedback").length());
                    out.addProperty("from", PbxServer.str(fb, "email"));
                } else if (path.startsWith("/counter/")) {
                    JsonObject report = json(body);
                    code = PbxServer.str(report, "license").isEmpty() ? 400 : 200;
                    out.addProperty("status", code == 200 ? "counted" : "no license");
                    out.addProperty("license", PbxServer.str(report, "license"));
                } else if (path.endsWith("/license_api_calls.php")) {
                    String query = ex.getRequestURI().getRawQuery();
                    for (String pair : query == null ? new String[0] : query.split("&")) {
                        String value = URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8);
                        JsonObject brand = pbx.data.getAsJsonObject("branding").getAsJsonObject(value);
                        if (brand != null) {
                            code = 200;
                            out.add("softbrand", brand);
                            ex.getResponseHeaders().add("Etag", Integer.toHexString(brand.toString().hashCode()));
                            ex.getResponseHeaders().add("Expires", DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now().plusDays(1)));
                        }
                    }
                    if (code != 200) out.addProperty("message", "Unknown license");
                } else if (path.startsWith("/avatars/") && pbx.avatars.containsKey(path.substring(9))) {
                    byte[] img = pbx.avatars.get(path.substring(9));
                    ex.getResponseHeaders().add("Content-Type", "image/jpeg");
                    ex.sendResponseHeaders(200, img.length);
                    ex.getResponseBody().write(img);
                    return;
                }
            }
            out.addProperty("success", code == 200 ? 1 : 0);
            byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        } catch (Exception e) {
            PbxServer.log("http: " + e);
        }
    }

    private static JsonObject json(String body) {
        try {
            return new Gson().fromJson(body, JsonObject.class);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
