/*
 * Stand-in for the app's backend. The real one is a hosted service that cannot be had, so this
 * small HTTPS server on 127.0.0.1:8443 (certificate for app.example, stubs/server/app.p12) does
 * the work the app's requests ask for, in memory, starting from stubs/server/seed.json. It serves
 * the module paths the app builds (/auth, /colleague, /userprofile, /pushnotification,
 * /securemessaging, /search, /broker, /directory, /longpoll) and /pic/<key> for profile pictures.
 * Start it alone with main(), or in-process with start()/stop().
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    public static final int PORT = 8443;
    private static StandInServer running;

    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private volatile Backend backend;
    private volatile String failingAction;

    /** Starts the server once and returns it; later calls return the running one. */
    public static synchronized StandInServer start() {
        if (running == null) {
            try {
                running = new StandInServer();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return running;
    }

    /** Stops the running server, if any. */
    public static synchronized void stop() {
        if (running != null) {
            running.backend.shutdown();
            running.http.stop(0);
            running.pool.shutdownNow();
            running = null;
        }
    }

    public static void main(String[] args) {
        start();
        System.out.println("Stand-in server listening on https://app.example:" + PORT
                + " (127.0.0.1), seed " + file("stubs/server/seed.json"));
    }

    private StandInServer() throws Exception {
        backend = new Backend(new JSONObject(read(file("stubs/server/seed.json"))));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file("stubs/server/app.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        http = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 50);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---- what tests may look at or change ----

    /** Puts the seed state back. */
    public void reset() throws Exception {
        backend.shutdown();
        backend = new Backend(new JSONObject(read(file("stubs/server/seed.json"))));
        failingAction = null;
    }

    /** The versions getparameters reports as allowed (the app's kill switch compares its own). */
    public void setAllowedVersions(String... versions) {
        backend.setAllowedVersions(versions);
    }

    /** How long a long poll waits for an event before it answers Timeout (default 30 s). */
    public void setPollWaitMillis(long millis) {
        backend.pollWait = millis;
    }

    /** Makes the server answer this action with HTTP 500, as a server in trouble does; null ends it. */
    public void setFailingAction(String action) {
        failingAction = action;
    }

    /** Mails and text messages the server "sent" (codes, temporary passwords, invitations). */
    public List<JSONObject> outbox() {
        return backend.copy(backend.outbox);
    }

    /** The last code or temporary password sent to an e-mail address or phone number. */
    public String lastCode(String to) {
        return backend.lastCode(to);
    }

    /** Push notifications the server handed to registered device tokens. */
    public List<JSONObject> pushes() {
        return backend.copy(backend.pushes);
    }

    /** A copy of a user's stored record (by e-mail), or null. */
    public JSONObject user(String email) {
        return backend.userSnapshot(email);
    }

    // ---- transport ----

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            String module = path.substring(path.lastIndexOf('/') + 1);
            Object out;
            if (path.startsWith("/pic/")) {
                out = backend.picture(module);
            } else {
                Req r = parse(x, module);
                if (r.action.equals(failingAction)) {
                    reply(x, 500, "text/plain", "failing".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                out = module.equals("longpoll") ? backend.poll(r) : backend.handle(r);
            }
            if (out == null) {
                reply(x, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (out instanceof byte[]) {
                reply(x, 200, "image/jpeg", (byte[]) out);
            } else {
                reply(x, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                reply(x, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
            }
        } finally {
            x.close();
        }
    }

    private static void reply(HttpExchange x, int status, String type, byte[] body) throws Exception {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(status, body.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(body);
        }
    }

    /** Query parameters, then a form or multipart body; "data" JSON from both is merged. */
    private static Req parse(HttpExchange x, String module) throws Exception {
        Map<String, String> q = new HashMap<>();
        Req r = new Req();
        form(x.getRequestURI().getRawQuery(), q, r);
        byte[] body = x.getRequestBody().readAllBytes();
        String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
        if (type.contains("multipart/form-data")) {
            multipart(body, type, q, r);
        } else if (body.length > 0) {
            form(new String(body, StandardCharsets.UTF_8), q, r);
        }
        r.q = q;
        r.module = module;
        r.action = q.getOrDefault("action", "");
        r.sub = q.getOrDefault("subaction", "");
        r.base = "https://" + x.getRequestHeaders().getFirst("Host");
        return r;
    }

    private static void form(String s, Map<String, String> q, Req r) throws Exception {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
            put(k, v, q, r);
        }
    }

    private static void put(String k, String v, Map<String, String> q, Req r) throws Exception {
        if (k.equals("data") && v.trim().startsWith("{")) {
            JSONObject d = new JSONObject(v);
            for (String key : d.keySet()) {
                r.d.put(key, d.get(key));
            }
        } else {
            q.put(k, v);
        }
    }

    private static void multipart(byte[] body, String type, Map<String, String> q, Req r) throws Exception {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            if (h < 0) {
                continue;
            }
            String head = part.substring(0, h);
            String value = part.substring(h + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            Matcher m = name.matcher(head);
            if (!m.find()) {
                continue;
            }
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) {
                r.files.put(m.group(1), bytes);
            } else {
                put(m.group(1), new String(bytes, StandardCharsets.UTF_8), q, r);
            }
        }
    }

    /** A path relative to the repository, found from the working directory or a parent of it. */
    static File file(String relative) {
        for (File dir = new File(System.getProperty("user.dir")).getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
            File f = new File(dir, relative);
            if (f.exists()) {
                return f;
            }
        }
        throw new IllegalStateException(relative + " not found above " + System.getProperty("user.dir"));
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** One request: module and action, plain parameters, merged "data" JSON and uploaded files. */
    static class Req {
        String module, action, sub, base;
        Map<String, String> q = new HashMap<>();
        JSONObject d = new JSONObject();
        Map<String, byte[]> files = new HashMap<>();

        /** A value from "data", else from the plain parameters, else "". */
        String s(String k) {
            Object v = d.opt(k);
            return v != null && v != JSONObject.NULL ? v.toString() : q.getOrDefault(k, "");
        }

        int i(String k) {
            String v = s(k).trim();
            return v.matches("-?\\d+") ? Integer.parseInt(v) : -1;
        }
    }
}
