/*
 * Stand-in backend, secure messaging part (module "securemessaging"): threads, messages with
 * segments, photo attachments (uploaded bytes kept and served by variant), quick texts,
 * facesheets and the delta sync by deltaBasisDate. Each change stamps a modified date and raises
 * MessageContentChanged / QuickTextContentChanged for the users concerned.
 */
package standin.server;

import standin.server.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

class Messages {
    private static final String M = "securemessaging";
    private final Backend b;
    final Map<Integer, JSONObject> threads = new LinkedHashMap<>();
    final Map<Integer, byte[]> photos = new HashMap<>();
    final List<JSONObject> quickTexts = new ArrayList<>();
    private final byte[] patientPhoto;

    Messages(Backend b) throws Exception {
        this.b = b;
        patientPhoto = Backend.jpeg(new Color(90, 160, 90));
        for (JSONObject t : Backend.list(b.seed.getJSONArray("threads"))) {
            JSONObject th = newThread(t.getInt("createdBy"), Backend.ints(t.getJSONArray("participants")), t.optString("subject"));
            for (JSONObject m : Backend.list(t.getJSONArray("messages"))) {
                JSONObject msg = add(th, m.getInt("sender"), m.getJSONArray("body"), m.has("photo") ? Backend.jpeg(new Color(200, 90, 60)) : null);
                if (m.has("facesheet")) {
                    msg.put("facesheet", m.getString("facesheet"));
                }
            }
        }
        for (JSONObject q : Backend.list(b.seed.getJSONArray("quickTexts"))) {
            quickText(q.getInt("owner"), q.getString("text"));
        }
        b.on(M, "getDeltaThreadsAndMessages", this::delta);
        b.on(M, "getDeltaMessagesForThread", this::threadDelta);
        b.on(M, "getThreadList", this::threadList);
        b.on(M, "getMessageListForThread", this::messageList);
        b.on(M, "getThreadsAndMessagesForColleague", this::threadsWithColleague);
        b.on(M, "createThread", r -> create(r, null));
        b.on(M, "createThreadWithAttachment", r -> create(r, r.files.get("photo")));
        b.on(M, "addMessageToThread", r -> reply(r, null));
        b.on(M, "addAttachmentToThread", r -> reply(r, r.files.get("photo")));
        b.on(M, "downloadAttachment", this::download);
        b.on(M, "updateLastMessageRead", this::markRead);
        b.on(M, "addParticipantsToThread", this::addParticipants);
        b.on(M, "changeThreadSubject", this::subject);
        b.on(M, "deleteAndUnsubscribeThreads", r -> leave(r, true));
        b.on(M, "unsubscribeThreads", r -> leave(r, false));
        b.on(M, "setNotificationOnForThread", this::notification);
        b.on(M, "getDeltaQuickText", this::quickTextDelta);
        b.on(M, "addQuickText", r -> { quickText(b.me(r).getInt("id"), r.s("text")); return Backend.ok(); });
        b.on(M, "deleteQuickText", this::deleteQuickText);
        b.on(M, "createQuickTextSeedList", this::seedQuickTexts);
        b.on(M, "getFacesheetDetail", r -> Backend.ok().put("facesheet", facesheet(r)));
        b.on(M, "getFacesheetLink", this::facesheetLink);
        b.on(M, "getFacesheetPermissionsForUsers", this::facesheetPermissions);
        b.on(M, "getFacesheetPhoto", r -> facesheet(r) == null ? null : patientPhoto);
    }

    // ---- threads and messages ----

    private JSONObject newThread(int creator, Set<Integer> userIds, String subject) throws Exception {
        JSONObject th = new JSONObject().put("id", b.nextId()).put("subject", subject).put("createdBy", creator)
                .put("participants", new JSONArray()).put("messages", new JSONArray()).put("mod", b.tick());
        userIds.add(creator);
        for (int u : userIds) {
            th.getJSONArray("participants").put(participant(u));
        }
        threads.put(th.getInt("id"), th);
        return th;
    }

    private JSONObject participant(int userId) throws Exception {
        return new JSONObject().put("id", b.nextId()).put("userId", userId).put("lastMessageIdRead", 0)
                .put("unsubscribed", false).put("notificationOn", true).put("deleted", false).put("mod", b.tick());
    }

    /** Adds a message, stamps it, tells the participants and pushes it to their devices (alert and epocPayload). */
    private JSONObject add(JSONObject th, int sender, JSONArray body, byte[] photo) throws Exception {
        long mod = b.tick();
        JSONObject msg = new JSONObject().put("id", b.nextId()).put("sender", sender).put("sentDate", Backend.date(mod)).put("mod", mod);
        JSONArray segs = new JSONArray();
        for (JSONObject s : Backend.list(body)) {
            JSONObject seg = new JSONObject(s.toString());
            if (seg.optString("type").equals("attachment") || seg.optString("type").equals("facesheet")) {
                seg.put("contentId", String.valueOf(msg.getInt("id")));
            }
            if (seg.optString("type").equals("facesheet") && !seg.has("expirationDate")) {
                seg.put("expirationDate", Backend.date(mod + 7 * 86400000L));
            }
            if (seg.has("userIds") && !(seg.get("userIds") instanceof JSONArray)) {
                seg.put("userIds", new JSONArray(Backend.ints(new JSONArray("[" + seg.getString("userIds") + "]"))));
            }
            seg.remove("contentType");
            segs.put(seg);
        }
        if (photo != null) {
            photos.put(msg.getInt("id"), photo);
            JSONObject seg = null;
            for (JSONObject s : Backend.list(segs)) {
                seg = seg == null && s.getString("type").equals("attachment") ? s : seg;
            }
            if (seg == null) {
                segs.put(seg = new JSONObject().put("type", "attachment").put("contentId", String.valueOf(msg.getInt("id"))));
            }
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(photo));
            seg.put("width", img == null ? 0 : img.getWidth()).put("height", img == null ? 0 : img.getHeight())
                    .put("variants", new JSONArray().put(2).put(3));
        }
        msg.put("body", segs);
        th.getJSONArray("messages").put(msg);
        self(th, sender).put("lastMessageIdRead", msg.getInt("id"));
        th.put("mod", mod);
        changed(th);
        if (normal(msg)) {
            for (JSONObject p : Backend.list(th.getJSONArray("participants"))) {
                if (p.getInt("userId") != sender && !p.getBoolean("unsubscribed") && p.getBoolean("notificationOn")) {
                    JSONObject payload = new JSONObject().put("threadId", th.getInt("id")).put("messageId", msg.getInt("id")).put("target", "STM_message");
                    b.push(p.getInt("userId"), new JSONObject().put("alert", b.name(sender) + ": " + shortBody(msg))
                            .put("epocPayload", payload.toString()).put("badge", String.valueOf(unreadThreads(p.getInt("userId")))));
                }
            }
        }
        return msg;
    }

    private void changed(JSONObject th) throws Exception {
        for (JSONObject p : Backend.list(th.getJSONArray("participants"))) {
            b.raise(p.getInt("userId"), "MessageContentChanged");
        }
    }

    private JSONObject self(JSONObject th, int userId) throws Exception {
        for (JSONObject p : Backend.list(th.getJSONArray("participants"))) {
            if (p.getInt("userId") == userId) {
                return p;
            }
        }
        return null;
    }

    /** The thread, when the user takes part in it (and has not deleted it). */
    private JSONObject thread(JSONObject u, int threadId) throws Exception {
        JSONObject th = threads.get(threadId);
        JSONObject p = th == null ? null : self(th, u.getInt("id"));
        return p == null || p.getBoolean("deleted") ? null : th;
    }

    private static boolean normal(JSONObject msg) throws Exception {
        String type = msg.getJSONArray("body").length() == 0 ? "" : msg.getJSONArray("body").getJSONObject(0).getString("type");
        return type.equals("text") || type.equals("drug") || type.equals("attachment");
    }

    private String shortBody(JSONObject msg) throws Exception {
        JSONObject seg = msg.getJSONArray("body").length() == 0 ? new JSONObject() : msg.getJSONArray("body").getJSONObject(0);
        switch (seg.optString("type")) {
            case "attachment":
                return "Photo";
            case "facesheet":
                return "Facesheet";
            case "text":
            case "drug":
                return seg.optString("text");
            default:
                return seg.optString("defaultText", seg.optString("text"));
        }
    }

    private int unreadThreads(int userId) throws Exception {
        int n = 0;
        for (JSONObject th : threads.values()) {
            JSONObject p = self(th, userId);
            if (p != null && !p.getBoolean("deleted") && unread(th, p)) {
                n++;
            }
        }
        return n;
    }

    private boolean unread(JSONObject th, JSONObject p) throws Exception {
        for (JSONObject m : Backend.list(th.getJSONArray("messages"))) {
            if (normal(m) && m.getInt("sender") != p.getInt("userId") && m.getInt("id") > p.getInt("lastMessageIdRead")) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject messageView(JSONObject m) throws Exception {
        return new JSONObject().put("id", m.getInt("id")).put("sender", m.getInt("sender"))
                .put("sentDate", m.getString("sentDate")).put("body", m.getJSONArray("body"));
    }

    private static JSONObject participantView(JSONObject p) throws Exception {
        return new JSONObject().put("id", p.getInt("id")).put("userId", p.getInt("userId"))
                .put("lastMessageIdRead", p.getInt("lastMessageIdRead")).put("unsubscribed", p.getBoolean("unsubscribed"));
    }

    /** A thread as the user sees it, with its messages changed after the basis. */
    private JSONObject view(JSONObject th, int userId, long basis, boolean withMessages) throws Exception {
        JSONObject last = null, lastNormal = null;
        JSONArray msgs = new JSONArray();
        int normals = 0;
        for (JSONObject m : Backend.list(th.getJSONArray("messages"))) {
            last = m;
            if (normal(m)) {
                lastNormal = m;
                normals++;
            }
            if (m.getLong("mod") > basis) {
                msgs.put(messageView(m));
            }
        }
        JSONObject p = self(th, userId);
        JSONArray parts = new JSONArray();
        for (JSONObject q : Backend.list(th.getJSONArray("participants"))) {
            parts.put(participantView(q));
        }
        JSONObject v = new JSONObject().put("id", th.getInt("id")).put("subject", th.optString("subject"))
                .put("createdBy", th.getInt("createdBy")).put("threadTypeId", 1)
                .put("messageCount", th.getJSONArray("messages").length()).put("normalMessageCount", normals)
                .put("lastMessageId", last == null ? 0 : last.getInt("id"))
                .put("lastMessageDate", last == null ? Backend.date(th.getLong("mod")) : last.getString("sentDate"))
                .put("lastMessageShortBody", last == null ? "" : shortBody(last))
                .put("lastNormalMessageId", lastNormal == null ? 0 : lastNormal.getInt("id"))
                .put("lastNormalMessageDate", lastNormal == null ? Backend.date(th.getLong("mod")) : lastNormal.getString("sentDate"))
                .put("lastNormalMessageShortBody", lastNormal == null ? "" : shortBody(lastNormal))
                .put("lastNormalMessageSenderId", lastNormal == null ? 0 : lastNormal.getInt("sender"))
                .put("participantSelf", participantView(p).put("unread", unread(th, p)).put("notificationOn", p.getBoolean("notificationOn")))
                .put("participants", parts);
        return withMessages ? v.put("messages", msgs) : v;
    }

    private JSONArray details(List<JSONObject> shown) throws Exception {
        Map<Integer, JSONObject> out = new LinkedHashMap<>();
        for (JSONObject th : shown) {
            for (JSONObject p : Backend.list(th.getJSONArray("participants"))) {
                JSONObject u = b.users.get(p.getInt("userId"));
                out.put(u.getInt("id"), new JSONObject().put("id", u.getInt("id")).put("userId", u.getInt("id"))
                        .put("firstName", u.getString("firstName")).put("lastName", u.getString("lastName"))
                        .put("wipeEnabled", false).put("retainDays", 0).put("roles", new JSONArray()));
            }
        }
        return new JSONArray(out.values());
    }

    private Object delta(Req r) throws Exception {
        JSONObject u = b.me(r);
        long basis = Backend.basis(r);
        JSONArray out = new JSONArray(), deleted = new JSONArray();
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject th : threads.values()) {
            JSONObject p = self(th, u.getInt("id"));
            if (p != null && p.getBoolean("deleted") && p.getLong("mod") > basis) {
                deleted.put(new JSONObject().put("id", th.getInt("id")));
            } else if (p != null && !p.getBoolean("deleted") && th.getLong("mod") > basis) {
                out.put(view(th, u.getInt("id"), basis, true));
                shown.add(th);
            }
        }
        return Backend.ok().put("nextDeltaBasisDate", Backend.date(b.now())).put("threads", out)
                .put("deletedThreads", deleted).put("participantUserDetails", details(shown));
    }

    private Object threadDelta(Req r) throws Exception {
        JSONObject th = thread(b.me(r), r.i("threadId"));
        if (th == null) {
            return Backend.err(1, "No such thread");
        }
        JSONArray msgs = new JSONArray();
        for (JSONObject m : Backend.list(th.getJSONArray("messages"))) {
            if (m.getLong("mod") > Backend.basis(r)) {
                msgs.put(messageView(m));
            }
        }
        return Backend.ok().put("messages", msgs).put("nextDeltaBasisDate", Backend.date(b.now()));
    }

    /** Threads newest first, one page (pageNumber from 1). */
    private Object threadList(Req r) throws Exception {
        JSONObject u = b.me(r);
        List<JSONObject> mine = new ArrayList<>();
        for (JSONObject th : threads.values()) {
            if (thread(u, th.getInt("id")) != null) {
                mine.add(view(th, u.getInt("id"), Long.MAX_VALUE, false));
            }
        }
        mine.sort((x, y) -> y.optString("lastMessageDate").compareTo(x.optString("lastMessageDate")));
        return Backend.ok().put("threads", new JSONArray(page(mine, r)));
    }

    private Object messageList(Req r) throws Exception {
        JSONObject th = thread(b.me(r), r.i("threadId"));
        if (th == null) {
            return Backend.err(1, "No such thread");
        }
        List<JSONObject> msgs = new ArrayList<>();
        for (JSONObject m : Backend.list(th.getJSONArray("messages"))) {
            msgs.add(0, messageView(m));
        }
        return Backend.ok().put("messages", new JSONArray(page(msgs, r)));
    }

    private static List<JSONObject> page(List<JSONObject> all, Req r) {
        int size = r.i("pageSize") > 0 ? r.i("pageSize") : 20, from = Math.max(0, (Math.max(1, r.i("pageNumber")) - 1) * size);
        return from >= all.size() ? Collections.emptyList() : all.subList(from, Math.min(all.size(), from + size));
    }

    private Object threadsWithColleague(Req r) throws Exception {
        JSONObject u = b.me(r);
        JSONArray out = new JSONArray();
        List<JSONObject> shown = new ArrayList<>();
        for (JSONObject th : threads.values()) {
            if (thread(u, th.getInt("id")) != null && self(th, r.i("colleagueUserId")) != null) {
                out.put(view(th, u.getInt("id"), Long.MAX_VALUE, !r.s("fetchThreadListOnly").equals("true")));
                shown.add(th);
            }
        }
        return Backend.ok().put("threads", out).put("participantUserDetails", details(shown));
    }

    private Object create(Req r, byte[] photo) throws Exception {
        JSONObject u = b.me(r);
        Set<Integer> ids = Backend.ints(r.d.optJSONArray("participants"));
        for (int id : ids) {
            if (!b.users.containsKey(id)) {
                return Backend.err(1, "Unknown participant " + id);
            }
        }
        JSONObject th = newThread(u.getInt("id"), ids, r.s("subject"));
        JSONObject msg = add(th, u.getInt("id"), r.d.optJSONArray("body") != null ? r.d.getJSONArray("body") : new JSONArray(), photo);
        return Backend.ok().put("newThreadId", th.getInt("id")).put("attachmentMessageId", msg.getInt("id"));
    }

    private Object reply(Req r, byte[] photo) throws Exception {
        JSONObject u = b.me(r);
        JSONObject th = thread(u, r.i("threadId"));
        if (th == null || self(th, u.getInt("id")).getBoolean("unsubscribed")) {
            return Backend.err(1, "Not a participant of this thread").put("newMessageId", -1);
        }
        JSONArray body = r.d.optJSONArray("body") != null ? r.d.getJSONArray("body") : new JSONArray();
        return Backend.ok().put("newMessageId", add(th, u.getInt("id"), body, photo).getInt("id"));
    }

    /** The message's thread, when the user may see it. */
    private JSONObject message(Req r) throws Exception {
        JSONObject u = b.me(r);
        for (JSONObject th : threads.values()) {
            for (JSONObject m : Backend.list(th.getJSONArray("messages"))) {
                if (m.getInt("id") == r.i("messageId") && thread(u, th.getInt("id")) != null) {
                    return m;
                }
            }
        }
        return null;
    }

    /** Raw JPEG bytes; variant 3 (preview) and 2 (full) both serve the uploaded image. */
    private Object download(Req r) throws Exception {
        return message(r) == null || (r.i("variant") != 2 && r.i("variant") != 3) ? null : photos.get(r.i("messageId"));
    }

    private Object markRead(Req r) throws Exception {
        JSONObject u = b.me(r);
        JSONObject th = thread(u, r.i("threadId"));
        if (th == null) {
            return Backend.err(1, "No such thread");
        }
        JSONObject p = self(th, u.getInt("id"));
        p.put("lastMessageIdRead", Math.max(p.getInt("lastMessageIdRead"), r.i("messageId")));
        th.put("mod", b.tick());
        changed(th);
        return Backend.ok();
    }

    private Object addParticipants(Req r) throws Exception {
        JSONObject u = b.me(r);
        JSONObject th = thread(u, r.i("threadId"));
        if (th == null) {
            return Backend.err(1, "No such thread");
        }
        JSONArray added = new JSONArray();
        for (int id : Backend.ints(r.d.optJSONArray("participants"))) {
            JSONObject p = self(th, id);
            if (p != null && !p.getBoolean("unsubscribed")) {
                return Backend.err(520, "Already a participant");
            }
            if (p == null) {
                th.getJSONArray("participants").put(participant(id));
            } else {
                p.put("unsubscribed", false).put("deleted", false).put("mod", b.tick());
            }
            added.put(id);
        }
        add(th, u.getInt("id"), new JSONArray().put(new JSONObject().put("type", "added").put("userIds", added)
                .put("defaultText", b.name(u.getInt("id")) + " added " + names(added))), null);
        return Backend.ok();
    }

    private String names(JSONArray ids) throws Exception {
        List<String> n = new ArrayList<>();
        for (int id : Backend.ints(ids)) {
            n.add(b.name(id));
        }
        return String.join(", ", n);
    }

    private Object subject(Req r) throws Exception {
        JSONObject th = thread(b.me(r), r.i("threadId"));
        if (th == null) {
            return Backend.err(1, "No such thread");
        }
        th.put("subject", r.s("subject")).put("mod", b.tick());
        changed(th);
        return Backend.ok();
    }

    /** Leaves each thread (a "left" message tells the others); delete also hides it. */
    private Object leave(Req r, boolean delete) throws Exception {
        JSONObject u = b.me(r);
        for (JSONObject t : Backend.list(r.d.optJSONArray("threads"))) {
            JSONObject th = thread(u, t.getInt("threadId"));
            if (th == null) {
                continue;
            }
            JSONObject p = self(th, u.getInt("id"));
            if (!p.getBoolean("unsubscribed")) {
                add(th, u.getInt("id"), new JSONArray().put(new JSONObject().put("type", "left")
                        .put("userIds", new JSONArray().put(u.getInt("id"))).put("defaultText", b.name(u.getInt("id")) + " left")), null);
            }
            p.put("unsubscribed", true).put("deleted", delete).put("mod", b.tick());
            th.put("mod", b.tick());
        }
        b.raise(u.getInt("id"), "MessageContentChanged");
        return Backend.ok();
    }

    private Object notification(Req r) throws Exception {
        JSONObject u = b.me(r);
        JSONObject th = thread(u, r.i("threadId"));
        if (th == null) {
            return Backend.err(1, "No such thread");
        }
        self(th, u.getInt("id")).put("notificationOn", r.s("notificationOn").equals("true"));
        th.put("mod", b.tick());
        b.raise(u.getInt("id"), "MessageContentChanged");
        return Backend.ok();
    }

    // ---- quick texts ----

    private void quickText(int owner, String text) throws Exception {
        quickTexts.add(new JSONObject().put("id", b.nextId()).put("owner", owner).put("text", text).put("deleted", false).put("mod", b.tick()));
        b.raise(owner, "QuickTextContentChanged");
    }

    private Object quickTextDelta(Req r) throws Exception {
        JSONObject u = b.me(r);
        JSONArray out = new JSONArray(), deleted = new JSONArray();
        for (JSONObject q : quickTexts) {
            if (q.getInt("owner") == u.getInt("id") && q.getLong("mod") > Backend.basis(r)) {
                (q.getBoolean("deleted") ? deleted : out).put(new JSONObject().put("id", q.getInt("id")).put("text", q.getString("text")));
            }
        }
        return Backend.ok().put("nextDeltaBasisDate", Backend.date(b.now())).put("quickText", out).put("deletedQuickText", deleted);
    }

    private Object deleteQuickText(Req r) throws Exception {
        JSONObject u = b.me(r);
        for (JSONObject q : quickTexts) {
            if (q.getInt("id") == r.i("quickTextId") && q.getInt("owner") == u.getInt("id") && !q.getBoolean("deleted")) {
                q.put("deleted", true).put("mod", b.tick());
                b.raise(u.getInt("id"), "QuickTextContentChanged");
                return Backend.ok();
            }
        }
        return Backend.err(1, "No such quick text");
    }

    /** Gives a user who has no quick texts the default list. */
    private Object seedQuickTexts(Req r) throws Exception {
        JSONObject u = b.me(r);
        for (JSONObject q : quickTexts) {
            if (q.getInt("owner") == u.getInt("id") && !q.getBoolean("deleted")) {
                return Backend.ok();
            }
        }
        JSONArray defaults = b.seed.getJSONArray("quickTextDefaults");
        for (int i = 0; i < defaults.length(); i++) {
            quickText(u.getInt("id"), defaults.getString(i));
        }
        return Backend.ok();
    }

    // ---- facesheets ----

    private JSONObject facesheet(Req r) throws Exception {
        JSONObject m = message(r);
        return m == null || !m.has("facesheet") ? null : b.seed.getJSONObject("facesheets").getJSONObject(m.getString("facesheet"));
    }

    private Object facesheetLink(Req r) throws Exception {
        JSONObject f = facesheet(r);
        if (f == null) {
            return Backend.err(1, "No facesheet for this message");
        }
        JSONObject o = f.getJSONObject("output");
        return Backend.ok().put("facesheet", new JSONObject().put("firstname", o.getString("firstname"))
                .put("lastname", o.getString("lastname")).put("dob", o.getString("dob")).put("sex", o.getString("sex"))
                .put("age", o.getInt("age")).put("ageunits", o.getString("ageunits"))
                .put("patientphoto", o.getBoolean("patientphoto")).put("inputMeta", f.getJSONObject("inputMeta")));
    }

    /** A user may view facesheets when the viewFacesheet authorization is granted to them. */
    private Object facesheetPermissions(Req r) throws Exception {
        b.me(r);
        JSONArray out = new JSONArray();
        for (int id : Backend.ints(r.d.optJSONArray("participants"))) {
            JSONObject u = b.users.get(id);
            out.put(new JSONObject().put("userId", id).put("canView", u != null && b.colleagues.authorized(u)));
        }
        return Backend.ok().put("permissions", out);
    }
}
