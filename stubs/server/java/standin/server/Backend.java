/*
 * Stand-in for the app's backend service (see StandInServer): the in-memory state and the
 * dispatch of each request by module, action and subaction. This file holds users, log in,
 * tokens, device ids, terms, passcodes, version parameters, rollout toggles, push registration,
 * long poll events and the broker. Messages, Colleagues, Registration and Directory add the
 * routes of their own parts. Every reply is computed from the requests and the seed.
 */
package standin.server;

import standin.server.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Routes each request through handle, which holds this object's monitor and looks up a handler by
 * module, action and optional subaction joined into one key. A missing route or an
 * IllegalArgumentException becomes errcode 1, a Denied from me becomes errcode 3, and a JSONObject
 * result is wrapped under data. The broker module runs each sub-request back through handle,
 * starting from the outer query and letting the sub-request's own fields except data override it.
 * Modified dates come from tick and now, which share one clock that never moves backwards. A poll
 * waits on the same monitor, so handlers run meanwhile and raise or shutdown wake it; copy and
 * userSnapshot return parsed copies.
 */
public class Backend {
    static final String FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /** A handler: returns the "data" object of the reply, a JSONArray, raw bytes, or null. */
    interface H {
        Object on(Req r) throws Exception;
    }

    /** Thrown by me() when the request carries no valid token. */
    static class Denied extends Exception {
    }

    final JSONObject seed;
    final Map<String, H> routes = new HashMap<>();
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, JSONObject> devices = new HashMap<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    final List<JSONObject> pushRegs = new ArrayList<>();
    final List<JSONObject> outbox = new ArrayList<>();
    final List<JSONObject> pushes = new ArrayList<>();
    final Map<String, Map<String, String>> pending = new HashMap<>();
    final Messages messages;
    final Colleagues colleagues;
    final Registration registration;
    final Directory directory;
    volatile long pollWait = 30000;
    String base = "https://app.example:" + StandInServer.PORT;
    private String[] allowedVersions;
    private long clock;
    private int ids = 1000;
    private boolean stopped;

    public Backend(JSONObject seed) throws Exception {
        this.seed = seed;
        allowedVersions = seed.getString("allowedVersions").split(",");
        for (JSONObject u : list(seed.getJSONArray("users"))) {
            u.put("mod", tick());
            users.put(u.getInt("id"), u);
            if (u.optBoolean("picture")) {
                pictures.put("u" + u.getInt("id"), jpeg(new Color(u.getInt("id") * 40 % 255, 120, 160)));
            }
        }
        ids = Math.max(ids, users.keySet().stream().mapToInt(i -> i).max().orElse(0) + 1);
        messages = new Messages(this);
        colleagues = new Colleagues(this);
        registration = new Registration(this);
        directory = new Directory(this);

        on("auth", "ecomauthenticate", this::login);
        on("auth", "getdeviceidentityid", this::deviceId);
        on("auth", "ecomaccept", this::acceptTerms);
        on("userprofile", "useraccount/getInternalRolloutToggles", this::toggles);
        on("userprofile", "useraccount/getRollOutToggleForUser", this::rolloutToggles);
        on("userprofile", "getparameters", this::parameters);
        on("userprofile", "getPasscode", this::getPasscode);
        on("userprofile", "setPasscode", this::setPasscode);
        on("userprofile", "disablePasscode", this::disablePasscode);
        on("pushnotification", "register", this::pushRegister);
        on("pushnotification", "unregister", this::pushUnregister);
    }

    // ---- dispatch ----

    void on(String module, String action, H h) {
        routes.put(module + " " + action, h);
    }

    public synchronized Object handle(Req r) throws Exception {
        base = r.base;
        if (r.module.equals("broker")) {
            return broker(r);
        }
        H h = routes.get(r.module + " " + r.action + (r.sub.isEmpty() ? "" : "/" + r.sub));
        Object out;
        try {
            out = h == null ? err(1, "Unknown request " + r.module + " " + r.action + " " + r.sub) : h.on(r);
        } catch (Denied e) {
            out = err(3, "Authentication failed");
        } catch (IllegalArgumentException e) {
            out = err(1, e.getMessage());
        }
        return out instanceof JSONObject ? new JSONObject().put("data", out) : out;
    }

    /** Runs each sub-request through the same handler and answers them in order. */
    private Object broker(Req r) throws Exception {
        JSONArray responses = new JSONArray();
        for (JSONObject sub : list(r.d.optJSONArray("requests"))) {
            Req s = new Req();
            s.q.putAll(r.q);
            for (String k : sub.keySet()) {
                if (!k.equals("data")) {
                    s.q.put(k, sub.get(k).toString());
                }
            }
            s.module = sub.optString("service");
            s.action = sub.optString("action");
            s.sub = sub.optString("subaction");
            s.base = r.base;
            s.d = sub.optJSONObject("data") != null ? sub.getJSONObject("data") : new JSONObject();
            responses.put(handle(s));
        }
        return new JSONObject().put("data", ok().put("responses", responses));
    }

    public void shutdown() {
        synchronized (this) {
            stopped = true;
            notifyAll();
        }
    }

    // ---- helpers the parts share ----

    static JSONObject ok() throws Exception {
        return new JSONObject().put("errcode", 0);
    }

    static JSONObject err(int code, String msg) throws Exception {
        return new JSONObject().put("errcode", code).put("errmsg", msg);
    }

    /** A registration style failure: errcode 6 with errors[{errcode, errmsg}]. */
    static JSONObject fail(String code, String msg) throws Exception {
        JSONObject e = new JSONObject().put("errcode", code).put("errmsg", msg);
        return err(6, msg).put("errors", new JSONArray().put(e));
    }

    static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    /** The signed in user of a request (token, or user and token inside a broker's data). */
    JSONObject me(Req r) throws Denied {
        Integer id = tokens.get(r.s("token"));
        if (id == null) {
            throw new Denied();
        }
        return users.get(id);
    }

    JSONObject userByEmail(String email) throws Exception {
        for (JSONObject u : users.values()) {
            if (u.getString("email").equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    int nextId() throws Exception {
        return ids++;
    }

    /** A strictly rising clock, so each change has its own modified date. */
    long tick() throws Exception {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    /** Moves the clock up to now, so a change after this moment ticks past a delta basis handed out now. */
    long now() throws Exception {
        clock = Math.max(clock, System.currentTimeMillis());
        return clock;
    }

    static String date(long ms) throws Exception {
        return new SimpleDateFormat(FORMAT).format(ms);
    }

    /** The request's deltaBasisDate in milliseconds; a delta without one is refused. */
    static long basis(Req r) {
        try {
            return new SimpleDateFormat(FORMAT).parse(r.s("deltaBasisDate")).getTime();
        } catch (Exception e) {
            throw new IllegalArgumentException("deltaBasisDate is missing or invalid");
        }
    }

    String specialty(int id) throws Exception {
        for (JSONObject s : list(seed.getJSONArray("specialties"))) {
            if (s.getInt("specialtyId") == id) {
                return s.getString("specialty");
            }
        }
        return "";
    }

    /** The user's practice city and state: as saved in the profile, else from the ZIP code. */
    String[] place(JSONObject u) throws Exception {
        JSONObject p = u.optJSONObject("profile") != null ? u.getJSONObject("profile") : new JSONObject();
        JSONObject z = seed.getJSONObject("lookups").getJSONObject("zips").optJSONObject(u.optString("practiceZip"));
        return new String[] {p.optString("practiceCity", z == null ? "" : z.getString("city")),
            p.optString("practiceState", z == null ? "" : z.getString("state"))};
    }

    String pic(JSONObject u) throws Exception {
        String key = "u" + u.getInt("id");
        return pictures.containsKey(key) ? base + "/pic/" + key : "";
    }

    public byte[] picture(String key) {
        synchronized (this) {
            return pictures.get(key);
        }
    }

    static String hash(String algorithm, String text) throws Exception {
        byte[] d = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
        return String.format("%0" + d.length * 2 + "x", new BigInteger(1, d));
    }

    static byte[] jpeg(Color c) throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, c.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Records a mail or text message the server sends. */
    void send(String to, String subject, String code) throws Exception {
        outbox.add(new JSONObject().put("to", to).put("subject", subject).put("code", code).put("date", date(now())));
    }

    String newToken(JSONObject u) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.getInt("id"));
        return token;
    }

    // ---- long poll ----

    /** Queues an event for every device of the user that polls. */
    synchronized void raise(int userId, String event) throws Exception {
        for (Map.Entry<String, Map<String, String>> e : pending.entrySet()) {
            if (e.getKey().startsWith(userId + "|")) {
                e.getValue().put(event, date(now()));
            }
        }
        notifyAll();
    }

    /** Answers at once with pending events, else waits up to pollWait and answers Timeout. */
    public synchronized Object poll(Req r) throws Exception {
        if (!users.containsKey(r.i("userId"))) {
            return new JSONObject().put("data", err(3, "Unknown user"));
        }
        Map<String, String> events = pending.computeIfAbsent(r.s("userId") + "|" + r.s("guid"), k -> new LinkedHashMap<>());
        long end = System.currentTimeMillis() + pollWait;
        while (events.isEmpty() && !stopped && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, String> e : events.entrySet()) {
            out.put(new JSONObject().put("event", e.getKey()).put("timestamp", e.getValue()));
        }
        events.clear();
        return out.length() > 0 ? out : new JSONArray().put(new JSONObject().put("event", "Timeout"));
    }

    // ---- auth ----

    private Object login(Req r) throws Exception {
        JSONObject u = userByEmail(r.s("username"));
        boolean temp = u != null && u.has("tempPassword") && r.s("plainPassword").equals(u.optString("tempPassword"));
        if (u == null || !(temp || r.s("plainPassword").equals(u.getString("password"))
                || r.s("password").equalsIgnoreCase(hash("MD5", u.getString("password"))))) {
            return err(3, "The email or password you entered is incorrect.");
        }
        JSONObject terms = seed.getJSONObject("terms");
        JSONObject a = new JSONObject()
                .put("token", newToken(u))
                .put("extUserId", Integer.toHexString(u.getInt("id")))
                .put("email", u.getString("email"))
                .put("username", u.getString("email"))
                .put("isDeactivated", String.valueOf(u.optBoolean("deactivated")))
                .put("fname", u.getString("firstName"))
                .put("lname", u.getString("lastName"))
                .put("eulaAccept", u.getString("eulaAccept"))
                .put("disclaimerAccept", u.getString("eulaAccept"))
                .put("lastDisclaimerAccept", u.optString("acceptedOn"))
                .put("verification", u.optBoolean("verified") ? "1" : "0")
                .put("occId", String.valueOf(u.getInt("occupationId")))
                .put("profileURL", pic(u))
                .put("atextMyAccountReactNative", u.optBoolean("myAccountReactNative", true));
        for (String k : terms.keySet()) {
            a.put(k, terms.getString(k));
        }
        if (temp) {
            a.put("aNetTempPwd", "1");
        }
        return ok().put("auth_data", a);
    }

    /** The same device (by its own id) keeps its identity id. */
    private Object deviceId(Req r) throws Exception {
        String key = r.s("device_id").isEmpty() ? r.s("serial_number") : r.s("device_id");
        JSONObject dev = devices.get(key);
        if (dev == null) {
            devices.put(key, dev = new JSONObject().put("GUID", UUID.randomUUID().toString()));
        }
        dev.put("device_model", r.s("device_model")).put("serial_number", r.s("serial_number"));
        return ok().put("GUID", dev.getString("GUID"));
    }

    private Object acceptTerms(Req r) throws Exception {
        JSONObject u = me(r);
        boolean yes = r.s("eulaAccept").equalsIgnoreCase("y") || r.s("eulaAccept").equals("1");
        u.put("eulaAccept", yes ? "1" : "0").put("acceptedOn", date(tick()));
        return ok().put("auth_data", new JSONObject().put("eulaAccept", u.getString("eulaAccept"))
                .put("disclaimerAccept", u.getString("eulaAccept")));
    }

    /** Internal toggles are asked for before log in too, so no token is needed. */
    private Object toggles(Req r) throws Exception {
        JSONObject on = seed.optJSONObject("toggles");
        JSONObject t = new JSONObject();
        for (int i = 0; i < r.d.optJSONArray("internalRolloutToggleList").length(); i++) {
            String name = r.d.getJSONArray("internalRolloutToggleList").getString(i);
            t.put(name, on != null && on.has(name) ? on.getString(name) : "false");
        }
        return ok().put("getInternalRolloutToggles", t);
    }

    /** Per practice context of the user: each asked toggle (keyed in lower case) as the seed sets it, else DEFAULT. */
    private Object rolloutToggles(Req r) throws Exception {
        JSONObject u = me(r);
        JSONObject set = seed.optJSONObject("rolloutToggles") != null ? seed.getJSONObject("rolloutToggles") : new JSONObject();
        JSONObject out = new JSONObject();
        for (Integer context : ints(u.optJSONArray("contextIdList"))) {
            JSONObject on = set.optJSONObject(String.valueOf(context)) != null ? set.getJSONObject(String.valueOf(context)) : new JSONObject();
            JSONObject t = new JSONObject();
            for (int i = 0; r.d.optJSONArray("rolloutToggleList") != null && i < r.d.getJSONArray("rolloutToggleList").length(); i++) {
                String name = r.d.getJSONArray("rolloutToggleList").getString(i);
                t.put(name.toLowerCase(), on.optString(name, "DEFAULT"));
            }
            out.put(String.valueOf(context), t);
        }
        return ok().put("getRollOutToggleForUser", out);
    }

    // ---- version parameters (the app's kill switch compares its own version) ----

    public synchronized void setAllowedVersions(String... versions) {
        allowedVersions = versions;
    }

    private Object parameters(Req r) throws Exception {
        JSONObject v = new JSONObject()
                .put("allowedVersions", String.join(",", allowedVersions))
                .put("softUpdateVersions", "")
                .put("intervalHrs", "24")
                .put("upgradeUrl", base + "/upgrade")
                .put("releaseNotes", "")
                .put("optimizeLongPolling", true);
        return ok().put("getVersionDetails", v);
    }

    // ---- passcode (the PIN as SHA-256 hex); a passcode used before is refused ----

    private Object getPasscode(Req r) throws Exception {
        JSONObject p = me(r).optJSONObject("passcode");
        JSONObject out = new JSONObject().put("noOfDays", "0").put("isActive", "0").put("passcode", "").put("createDt", "");
        if (p != null) {
            out.put("noOfDays", String.valueOf((now() - p.getLong("created")) / 86400000L))
                    .put("isActive", p.getBoolean("active") ? "1" : "0")
                    .put("passcode", p.getString("hash"))
                    .put("createDt", date(p.getLong("created")));
        }
        return ok().put("getPasscode", out);
    }

    private Object setPasscode(Req r) throws Exception {
        JSONObject u = me(r);
        JSONArray used = u.optJSONArray("usedPasscodes") != null ? u.getJSONArray("usedPasscodes") : new JSONArray();
        String hash = r.s("passcode");
        boolean fresh = !hash.isEmpty() && !used.toString().contains("\"" + hash + "\"");
        if (fresh) {
            u.put("passcode", new JSONObject().put("hash", hash).put("created", tick()).put("active", true));
            u.put("usedPasscodes", used.put(hash));
        }
        return ok().put("setPasscode", new JSONObject().put("status", String.valueOf(fresh)));
    }

    private Object disablePasscode(Req r) throws Exception {
        JSONObject p = me(r).optJSONObject("passcode");
        if (p != null) {
            p.put("active", false);
        }
        return ok().put("disablePasscode", new JSONObject().put("status", "true"));
    }

    // ---- push notifications ----

    private Object pushRegister(Req r) throws Exception {
        JSONObject u = me(r);
        pushRegs.removeIf(p -> p.optString("deviceToken").equals(r.s("deviceToken")));
        JSONObject reg = new JSONObject().put("registrationId", nextId()).put("userId", u.getInt("id"))
                .put("deviceToken", r.s("deviceToken")).put("deviceId", r.s("deviceId"));
        pushRegs.add(reg);
        return ok().put("registrationId", reg.getInt("registrationId"));
    }

    private Object pushUnregister(Req r) throws Exception {
        JSONObject u = me(r);
        pushRegs.removeIf(p -> p.optInt("userId") == u.optInt("id")
                && (r.s("deviceId").isEmpty() || p.optString("deviceId").equals(r.s("deviceId"))));
        return ok();
    }

    /** Hands a notification to each device token the user registered. */
    void push(int userId, JSONObject payload) throws Exception {
        for (JSONObject p : pushRegs) {
            if (p.getInt("userId") == userId) {
                pushes.add(new JSONObject(payload.toString()).put("deviceToken", p.getString("deviceToken")).put("userId", userId));
            }
        }
    }

    // ---- what the test API reads ----

    synchronized List<JSONObject> copy(List<JSONObject> items) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : items) {
            out.add(parse(o.toString()));
        }
        return out;
    }

    synchronized String lastCode(String to) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            if (outbox.get(i).optString("to").equalsIgnoreCase(to)) {
                return outbox.get(i).optString("code");
            }
        }
        return null;
    }

    /** The user's record, with the device tokens registered for their push notifications. */
    synchronized JSONObject userSnapshot(String email) {
        for (JSONObject u : users.values()) {
            if (u.optString("email").equalsIgnoreCase(email)) {
                JSONArray tokens = new JSONArray();
                for (JSONObject p : pushRegs) {
                    if (p.optInt("userId") == u.optInt("id")) {
                        tokens.put(p.optString("deviceToken"));
                    }
                }
                JSONObject out = parse(u.toString());
                try {
                    return out.put("pushTokens", tokens);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return null;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Names of the users, for messages and notifications. */
    String name(int userId) throws Exception {
        JSONObject u = users.get(userId);
        return u == null ? "" : u.getString("firstName") + " " + u.getString("lastName");
    }

    static Set<Integer> ints(JSONArray a) throws Exception {
        Set<Integer> out = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            out.add(Integer.parseInt(a.get(i).toString().trim()));
        }
        return out;
    }
}
