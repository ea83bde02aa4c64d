/*
 * Stand-in backend, colleagues part (module "colleague", colleague search in "search", blocking
 * in "securemessaging"): colleagues, connection requests, suggestions, invitations, address book,
 * groups, STM user attributes and status flags, busy status and phone verification. Changes
 * stamp a modified date for the delta syncs and raise the long poll events the app listens for.
 */
package standin.server;

import standin.server.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Keeps colleagues, connection requests, suggestions and groups as records owned by a user id, and
 * none are ever taken out of their lists: a change stamps mod from the backend's clock and a
 * deletion also sets deleted. The delta routes return the caller's records stamped after
 * deltaBasisDate, with deleted ones reduced to their id, plus a nextDeltaBasisDate taken from now;
 * colleague records also come back when the listed user's own mod is later. A colleague record
 * points one way, from owner to user: establish writes both directions, while connect adds a
 * pending one and a request owned by the target, which updateRequests with status 3 turns into
 * establish. A contact whose address matches no member gets an owner-only record without userId
 * and a mail in the backend's outbox.
 */
class Colleagues {
    private static final String C = "colleague";
    private final Backend b;
    /** Relationships: owner sees userId (or an invited contact) as a colleague. */
    final List<JSONObject> colleagues = new ArrayList<>();
    final List<JSONObject> requests = new ArrayList<>();
    final List<JSONObject> suggestions = new ArrayList<>();
    final List<JSONObject> groups = new ArrayList<>();
    private final Random random = new Random();

    Colleagues(Backend b) throws Exception {
        this.b = b;
        JSONArray pairs = b.seed.getJSONArray("colleagues");
        for (int i = 0; i < pairs.length(); i++) {
            establish(pairs.getJSONArray(i).getInt(0), pairs.getJSONArray(i).getInt(1));
        }
        for (JSONObject q : Backend.list(b.seed.getJSONArray("requests"))) {
            connect(q.getInt("from"), q.getInt("to"), q.optString("message"));
        }
        for (JSONObject s : Backend.list(b.seed.getJSONArray("suggestions"))) {
            suggest(s.getInt("owner"), s);
        }
        for (JSONObject g : Backend.list(b.seed.getJSONArray("groups"))) {
            groups.add(new JSONObject().put("id", b.nextId()).put("owner", g.getInt("owner")).put("groupName", g.getString("groupName"))
                    .put("members", g.getJSONArray("members")).put("removed", new JSONArray()).put("deleted", false).put("mod", b.tick()));
        }
        b.on(C, "getDeltaColleagues", this::delta);
        b.on(C, "getDeltaConnectionRequests", this::requestDelta);
        b.on(C, "getDeltaSuggestedColleagues", this::suggestionDelta);
        b.on(C, "getDeltaGroupsAndMembers", this::groupDelta);
        b.on(C, "getUserStmAttributes", this::attributes);
        b.on(C, "getLightweightEnterprisesForUser", r -> Backend.ok().put("enterprises", b.me(r) == null ? null : new JSONArray()));
        b.on(C, "connectFromUserList", r -> connectUsers(r, "userList", "connectUserId"));
        b.on(C, "createColleaguesAndInvitationsFromUserList", r -> connectUsers(r, "userIdList", null));
        b.on(C, "connectFromContactList", this::connectContacts);
        b.on(C, "createColleaguesAndInvitationsFromContactList", this::connectContacts);
        b.on(C, "connectFromPDLinkedEmailContactList", this::connectProviders);
        b.on(C, "updateConnectionRequests", this::updateRequests);
        b.on(C, "syncAddressBook", this::syncAddressBook);
        b.on(C, "syncAddressBookForSuggestedColleagues", this::syncAddressBook);
        b.on(C, "unsyncAddressBook", this::unsyncAddressBook);
        b.on(C, "dismissSuggestedColleagues", this::dismissSuggestions);
        b.on(C, "resolveConnectionInvitation", this::resolveInvitation);
        b.on(C, "resolveInvitation", this::resolveInvitation);
        b.on(C, "nudge", this::nudge);
        b.on(C, "setNotifiedColleagueIds", this::notified);
        b.on(C, "createGroup", this::createGroup);
        b.on(C, "editGroup", this::editGroup);
        b.on(C, "deleteGroup", this::deleteGroups);
        b.on(C, "addMembersToGroup", r -> members(r, true));
        b.on(C, "removeMembersFromGroup", r -> members(r, false));
        b.on(C, "getBusyUntil", r -> Backend.ok().put("busyUntil", busyUntil(b.me(r))));
        b.on(C, "setBusyUntil", this::setBusyUntil);
        b.on(C, "setInformationConfirmed", r -> flag(r, "informationConfirmed", true));
        b.on(C, "setInitialized", r -> flag(r, "initialized", true));
        b.on(C, "setWelcomeViewed", r -> flag(r, "welcomeViewed", true));
        b.on(C, "updateNotificationForNewCommunityEnterpriseColleagues", r -> flag(r, "ceColleagueNotification", r.s("enabled").equals("true")));
        b.on(C, "reportPinOption", r -> flag(r, "pinOption", r.i("pinOption")));
        b.on(C, "setStmPhone", this::setPhone);
        b.on(C, "resendStmPhoneVerification", this::sendPhonePin);
        b.on(C, "verifyStmPhonePin", this::verifyPhonePin);
        b.on("securemessaging", "setBlockedStatusComplete", this::block);
        b.on("search", "searchAllSTMColleagues", this::search);
        b.on("search", "searchCommunityColleagues", this::search);
        b.on("search", "searchEnterpriseColleagues", this::search);
        b.on("search", "reportSelected", r -> Backend.ok());
    }

    // ---- relationships ----

    private JSONObject relation(int owner, int userId) throws Exception {
        for (JSONObject c : colleagues) {
            if (c.getInt("owner") == owner && c.optInt("userId") == userId && !c.getBoolean("deleted")) {
                return c;
            }
        }
        return null;
    }

    private JSONObject newRelation(int owner, int userId, boolean pending) throws Exception {
        JSONObject c = new JSONObject().put("id", b.nextId()).put("owner", owner).put("pending", pending).put("hidden", false)
                .put("blocked", false).put("notified", false).put("deleted", false).put("mod", b.tick())
                .put("establishedDate", pending ? "" : Backend.date(b.now()));
        if (userId > 0) {
            c.put("userId", userId).put("invitationCriteria", new JSONArray().put(new JSONObject().put("id", b.nextId()).put("type", 3).put("criteria", userId)));
        }
        colleagues.add(c);
        b.raise(owner, "ColleagueContentChanged");
        return c;
    }

    /** Makes both users colleagues of each other. */
    private void establish(int a, int c) throws Exception {
        for (int[] p : new int[][] {{a, c}, {c, a}}) {
            JSONObject rel = relation(p[0], p[1]);
            if (rel == null) {
                newRelation(p[0], p[1], false);
            } else if (rel.getBoolean("pending")) {
                rel.put("pending", false).put("establishedDate", Backend.date(b.now())).put("mod", b.tick());
                b.raise(p[0], "ColleagueContentChanged");
            }
        }
    }

    /** A connection request from one user to another; returns the requester's colleague record. */
    private JSONObject connect(int from, int to, String message) throws Exception {
        JSONObject rel = relation(from, to);
        if (rel != null && !rel.getBoolean("pending")) {
            return rel;
        }
        if (rel == null) {
            rel = newRelation(from, to, true).put("customInviteMessage", message);
        }
        JSONObject back = openRequest(from, to);
        if (back == null) {
            requests.add(new JSONObject().put("id", b.nextId()).put("owner", to).put("requestUserId", from).put("message", message)
                    .put("requestStatus", 1).put("deleted", false).put("mod", b.tick()));
        }
        b.raise(to, "ConnectionRequestListChanged");
        return rel;
    }

    private JSONObject openRequest(int from, int to) throws Exception {
        for (JSONObject q : requests) {
            if (q.getInt("owner") == to && q.getInt("requestUserId") == from && !q.getBoolean("deleted")) {
                return q;
            }
        }
        return null;
    }

    private JSONObject view(JSONObject c) throws Exception {
        JSONObject u = b.users.get(c.optInt("userId"));
        JSONObject v = new JSONObject().put("id", c.getInt("id")).put("pending", c.getBoolean("pending"))
                .put("hidden", c.getBoolean("hidden")).put("blocked", c.getBoolean("blocked")).put("notified", c.getBoolean("notified"))
                .put("enterpriseUser", false).put("roles", new JSONArray()).put("externalRefIds", new JSONArray())
                .put("establishedDate", c.getString("establishedDate")).put("customInviteMessage", c.optString("customInviteMessage"))
                .put("firstName", c.optString("firstName")).put("lastName", c.optString("lastName"));
        if (c.getBoolean("pending") && c.has("invitationCriteria")) {
            v.put("invitationCriteria", c.getJSONArray("invitationCriteria"));
        }
        if (u != null) {
            JSONObject back = relation(u.getInt("id"), c.getInt("owner"));
            fill(v, u).put("blockedByColleague", back != null && back.getBoolean("blocked"));
        }
        return v;
    }

    /** The user's public fields, as colleague lists and searches show them. */
    JSONObject fill(JSONObject v, JSONObject u) throws Exception {
        String pic = b.pic(u);
        return v.put("userId", u.getInt("id")).put("firstName", u.getString("firstName")).put("lastName", u.getString("lastName"))
                .put("primarySpecialty", b.specialty(u.optInt("primarySpecialtyId"))).put("secondarySpecialty", "")
                .put("primarySpecialtyId", u.optInt("primarySpecialtyId")).put("occupationId", u.getInt("occupationId"))
                .put("city", b.place(u)[0]).put("state", b.place(u)[1])
                .put("initialized", u.optBoolean("initialized")).put("busyUntilDate", busyUntil(u))
                .put("profilePicUrl", pic).put("profilePicMimeType", pic.isEmpty() ? "" : "image/jpeg");
    }

    private Object delta(Req r) throws Exception {
        JSONObject me = b.me(r);
        long basis = Backend.basis(r);
        JSONArray out = new JSONArray(), deleted = new JSONArray();
        for (JSONObject c : colleagues) {
            JSONObject u = b.users.get(c.optInt("userId"));
            if (c.getInt("owner") == me.getInt("id") && (c.getLong("mod") > basis || (u != null && u.getLong("mod") > basis))) {
                if (c.getBoolean("deleted")) {
                    deleted.put(new JSONObject().put("id", c.getInt("id")));
                } else {
                    out.put(view(c));
                }
            }
        }
        return Backend.ok().put("nextDeltaBasisDate", Backend.date(b.now())).put("colleagues", out)
                .put("deletedColleagues", deleted).put("enterpriseDetails", new JSONArray());
    }

    private Object requestDelta(Req r) throws Exception {
        JSONObject me = b.me(r);
        JSONArray out = new JSONArray(), deleted = new JSONArray();
        for (JSONObject q : requests) {
            if (q.getInt("owner") == me.getInt("id") && q.getLong("mod") > Backend.basis(r)) {
                if (q.getBoolean("deleted")) {
                    deleted.put(new JSONObject().put("id", q.getInt("id")));
                    continue;
                }
                JSONObject u = b.users.get(q.getInt("requestUserId"));
                out.put(new JSONObject().put("id", q.getInt("id")).put("requestUserId", u.getInt("id"))
                        .put("firstName", u.getString("firstName")).put("lastName", u.getString("lastName"))
                        .put("primarySpecialty", b.specialty(u.optInt("primarySpecialtyId"))).put("secondarySpecialty", "")
                        .put("requestStatus", q.getInt("requestStatus")).put("message", q.optString("message"))
                        .put("profilePicUrl", b.pic(u)).put("profilePicMimeType", b.pic(u).isEmpty() ? "" : "image/jpeg")
                        .put("lastModifiedOn", Backend.date(q.getLong("mod"))));
            }
        }
        return Backend.ok().put("nextDeltaBasisDate", Backend.date(b.now())).put("connectionRequests", out)
                .put("deletedConnectionRequests", deleted);
    }

    /** 3 accepts a request (both become colleagues), 2 dismisses it. */
    private Object updateRequests(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (JSONObject item : Backend.list(r.d.optJSONArray("requestUserList"))) {
            JSONObject q = openRequest(item.getInt("requestUserId"), me.getInt("id"));
            if (q == null) {
                continue;
            }
            if (item.getInt("requestStatus") == 3) {
                establish(me.getInt("id"), q.getInt("requestUserId"));
                q.put("deleted", true);
            } else {
                q.put("requestStatus", item.getInt("requestStatus"));
            }
            q.put("mod", b.tick());
            b.raise(me.getInt("id"), "ConnectionRequestListChanged");
        }
        return Backend.ok();
    }

    private Object connectUsers(Req r, String listKey, String idKey) throws Exception {
        JSONObject me = b.me(r);
        JSONArray results = new JSONArray();
        JSONArray list = r.d.optJSONArray(listKey) != null ? r.d.getJSONArray(listKey) : new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = idKey == null ? new JSONObject().put("id", list.get(i)) : list.getJSONObject(i);
            int to = Integer.parseInt(item.get(idKey == null ? "id" : idKey).toString());
            results.put(connectResult(me, to, item.optString("customMessage")));
        }
        return Backend.ok().put("colleagueCreateResults", results);
    }

    /** result 6: request sent, 4: already colleagues. */
    private JSONObject connectResult(JSONObject me, int to, String message) throws Exception {
        if (!b.users.containsKey(to) || to == me.getInt("id")) {
            return new JSONObject().put("errcode", 1).put("result", 0).put("colleagueId", JSONObject.NULL);
        }
        JSONObject rel = relation(me.getInt("id"), to);
        boolean already = rel != null && !rel.getBoolean("pending");
        rel = connect(me.getInt("id"), to, message);
        return new JSONObject().put("errcode", 0).put("result", already ? 4 : 6).put("colleagueId", rel.getInt("id"));
    }

    /** Contacts found among the users get a request; others get an invitation mail. */
    private Object connectContacts(Req r) throws Exception {
        JSONObject me = b.me(r);
        JSONArray results = new JSONArray();
        for (JSONObject c : Backend.list(r.d.optJSONArray("contactInfoList"))) {
            results.put(invite(me, c, address(c)));
        }
        return Backend.ok().put("colleagueCreateResults", results);
    }

    /** A phone contact's address: its first e-mail, else its first phone number, else its reference id. */
    private static String address(JSONObject c) throws Exception {
        for (String k : new String[] {"emailAddresses", "phoneNumbers"}) {
            if (c.optJSONArray(k) != null && c.getJSONArray(k).length() > 0) {
                return c.getJSONArray(k).getString(0);
            }
        }
        return c.optString("externalRefId");
    }

    private JSONObject invite(JSONObject me, JSONObject contact, String address) throws Exception {
        JSONObject u = address.isEmpty() ? null : b.userByEmail(address);
        if (u != null) {
            return connectResult(me, u.getInt("id"), contact.optString("customMessage"));
        }
        if (address.isEmpty()) {
            return new JSONObject().put("errcode", 1).put("result", 0).put("colleagueId", JSONObject.NULL);
        }
        JSONObject rel = newRelation(me.getInt("id"), 0, true).put("firstName", contact.optString("firstName"))
                .put("lastName", contact.optString("lastName")).put("customInviteMessage", contact.optString("customMessage"))
                .put("invitationCriteria", new JSONArray().put(new JSONObject().put("id", b.nextId())
                        .put("type", address.contains("@") ? 1 : 2).put("criteria", address)));
        b.send(address, "Invitation from " + b.name(me.getInt("id")), contact.optString("customMessage"));
        return new JSONObject().put("errcode", 0).put("result", 6).put("colleagueId", rel.getInt("id"));
    }

    /** Directory providers: a member gets a request, others an invitation at their listed e-mail. */
    private Object connectProviders(Req r) throws Exception {
        JSONObject me = b.me(r);
        JSONArray results = new JSONArray();
        for (JSONObject c : Backend.list(r.d.optJSONArray("contactInfoList"))) {
            String key = c.optString("keyIdentifier");
            JSONObject p = b.directory.provider(key, c.optInt("dataSourceId"));
            int member = p != null ? p.optInt("userId") : key.matches("U\\d+") ? Integer.parseInt(key.substring(1)) : 0;
            if (member > 0) {
                results.put(connectResult(me, member, c.optString("customMessage")));
            } else {
                String email = p == null ? c.optString("externalRefId") : p.optString("email", c.optString("externalRefId"));
                results.put(invite(me, c, email));
            }
            for (JSONObject s : suggestions) {
                if (s.getInt("owner") == me.getInt("id") && s.optString("keyIdentifier").equals(c.optString("keyIdentifier"))) {
                    s.put("deleted", true).put("mod", b.tick());
                    b.raise(me.getInt("id"), "SuggestedColleagueChanged");
                }
            }
        }
        return Backend.ok().put("colleagueCreateResults", results);
    }

    private Object resolveInvitation(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (JSONObject c : colleagues) {
            for (JSONObject k : Backend.list(c.optJSONArray("invitationCriteria"))) {
                if (c.getInt("owner") == me.getInt("id") && String.valueOf(k.getInt("id")).equals(r.s("invitationCriteriaId"))) {
                    c.put("deleted", true).put("mod", b.tick());
                    b.raise(me.getInt("id"), "ColleagueContentChanged");
                    return Backend.ok();
                }
            }
        }
        return Backend.err(1, "No such invitation");
    }

    /** Reminds a colleague: a pending invitation is sent again, a member gets a notification. */
    private Object nudge(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (JSONObject c : colleagues) {
            if (c.getInt("id") == r.i("colleagueId") && c.getInt("owner") == me.getInt("id")) {
                JSONObject u = b.users.get(c.optInt("userId"));
                if (u != null) {
                    b.push(u.getInt("id"), new JSONObject().put("alert", b.name(me.getInt("id")) + " would like to connect"));
                } else {
                    b.send(c.getJSONArray("invitationCriteria").getJSONObject(0).getString("criteria"), "Reminder from " + b.name(me.getInt("id")), "");
                }
                return Backend.ok();
            }
        }
        return Backend.err(1, "No such colleague");
    }

    private Object notified(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (int id : Backend.ints(r.d.optJSONArray("colleagueIds"))) {
            for (JSONObject c : colleagues) {
                if (c.getInt("id") == id && c.getInt("owner") == me.getInt("id")) {
                    c.put("notified", true).put("mod", b.tick());
                }
            }
        }
        return Backend.ok();
    }

    private Object block(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (JSONObject c : colleagues) {
            if (c.getInt("id") == r.i("colleagueId") && c.getInt("owner") == me.getInt("id")) {
                c.put("blocked", r.s("blocked").equals("true")).put("mod", b.tick());
                JSONObject back = relation(c.optInt("userId"), me.getInt("id"));
                if (back != null) {
                    back.put("mod", b.tick());
                    b.raise(c.getInt("userId"), "ColleagueContentChanged");
                }
                b.raise(me.getInt("id"), "ColleagueContentChanged");
                return Backend.ok();
            }
        }
        return Backend.err(1, "No such colleague");
    }

    // ---- suggestions and address book ----

    private void suggest(int owner, JSONObject s) throws Exception {
        JSONObject n = new JSONObject(s.toString()).put("suggestedColleagueId", b.nextId()).put("owner", owner)
                .put("deleted", false).put("mod", b.tick());
        suggestions.add(n);
        b.raise(owner, "SuggestedColleagueChanged");
    }

    private Object suggestionDelta(Req r) throws Exception {
        JSONObject me = b.me(r);
        JSONArray out = new JSONArray(), deleted = new JSONArray();
        for (JSONObject s : suggestions) {
            if (s.getInt("owner") == me.getInt("id") && s.getLong("mod") > Backend.basis(r)) {
                if (s.getBoolean("deleted")) {
                    deleted.put(new JSONObject().put("suggestedColleagueId", s.getInt("suggestedColleagueId")));
                } else {
                    JSONObject v = new JSONObject(s.toString());
                    for (String k : new String[] {"owner", "deleted", "mod", "addressBook", "email"}) {
                        v.remove(k);
                    }
                    out.put(v);
                }
            }
        }
        return Backend.ok().put("nextDeltaBasisDate", Backend.date(b.now())).put("suggestedColleagues", out)
                .put("deletedSuggestedColleagues", deleted);
    }

    private Object dismissSuggestions(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (int id : Backend.ints(r.d.optJSONArray("suggestedColleagueIds"))) {
            for (JSONObject s : suggestions) {
                if (s.getInt("suggestedColleagueId") == id && s.getInt("owner") == me.getInt("id")) {
                    s.put("deleted", true).put("mod", b.tick());
                }
            }
        }
        b.raise(me.getInt("id"), "SuggestedColleagueChanged");
        return Backend.ok();
    }

    /** Contacts who are members and not yet colleagues become suggestions. */
    private Object syncAddressBook(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (JSONObject c : Backend.list(r.d.optJSONArray("contactInfoList"))) {
            JSONObject u = b.userByEmail(address(c));
            if (u == null || u == me || relation(me.getInt("id"), u.getInt("id")) != null || suggested(me, u.getString("email"))) {
                continue;
            }
            suggest(me.getInt("id"), new JSONObject().put("firstName", u.getString("firstName")).put("lastName", u.getString("lastName"))
                    .put("primarySpecialty", b.specialty(u.optInt("primarySpecialtyId"))).put("city", b.place(u)[0])
                    .put("state", b.place(u)[1]).put("idVerified", authorized(u)).put("isATextUser", true)
                    .put("hasLinkedEmail", true).put("keyIdentifier", "U" + u.getInt("id")).put("dataSourceId", 1)
                    .put("profilePicUrl", b.pic(u)).put("rank", 1).put("addressBook", true).put("email", u.getString("email")));
        }
        me.put("addressBookSynced", true);
        return Backend.ok();
    }

    private boolean suggested(JSONObject me, String email) throws Exception {
        for (JSONObject s : suggestions) {
            if (s.getInt("owner") == me.getInt("id") && !s.getBoolean("deleted") && email.equalsIgnoreCase(s.optString("email"))) {
                return true;
            }
        }
        return false;
    }

    private Object unsyncAddressBook(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (JSONObject s : suggestions) {
            if (s.getInt("owner") == me.getInt("id") && s.optBoolean("addressBook") && !s.getBoolean("deleted")) {
                s.put("deleted", true).put("mod", b.tick());
            }
        }
        me.put("addressBookSynced", false);
        b.raise(me.getInt("id"), "SuggestedColleagueChanged");
        return Backend.ok();
    }

    // ---- groups (members are user ids) ----

    private JSONObject group(JSONObject me, int id) throws Exception {
        for (JSONObject g : groups) {
            if (g.getInt("id") == id && g.getInt("owner") == me.getInt("id") && !g.getBoolean("deleted")) {
                return g;
            }
        }
        return null;
    }

    private Object groupDelta(Req r) throws Exception {
        JSONObject me = b.me(r);
        JSONArray out = new JSONArray(), deleted = new JSONArray();
        for (JSONObject g : groups) {
            if (g.getInt("owner") == me.getInt("id") && g.getLong("mod") > Backend.basis(r)) {
                if (g.getBoolean("deleted")) {
                    deleted.put(g.getInt("id"));
                } else {
                    out.put(new JSONObject().put("id", g.getInt("id")).put("groupName", g.getString("groupName"))
                            .put("memberList", g.getJSONArray("members")).put("deletedMemberList", g.getJSONArray("removed")));
                }
            }
        }
        return Backend.ok().put("nextDeltaBasisDate", Backend.date(b.now())).put("groupList", out).put("deletedGroupList", deleted);
    }

    private Object createGroup(Req r) throws Exception {
        JSONObject me = b.me(r);
        if (r.s("groupName").trim().isEmpty()) {
            return Backend.err(1, "A group needs a name");
        }
        JSONObject g = new JSONObject().put("id", b.nextId()).put("owner", me.getInt("id")).put("groupName", r.s("groupName"))
                .put("members", new JSONArray(Backend.ints(r.d.optJSONArray("groupMemberIds")))).put("removed", new JSONArray())
                .put("deleted", false).put("mod", b.tick());
        groups.add(g);
        b.raise(me.getInt("id"), "GroupContentChanged");
        return Backend.ok().put("groupId", g.getInt("id"));
    }

    private Object editGroup(Req r) throws Exception {
        JSONObject me = b.me(r);
        JSONObject g = group(me, r.i("groupId"));
        if (g == null) {
            return Backend.err(1, "No such group");
        }
        g.put("groupName", r.s("groupName")).put("mod", b.tick());
        b.raise(me.getInt("id"), "GroupContentChanged");
        return Backend.ok();
    }

    private Object deleteGroups(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (int id : Backend.ints(r.d.optJSONArray("groupIds"))) {
            JSONObject g = group(me, id);
            if (g != null) {
                g.put("deleted", true).put("mod", b.tick());
            }
        }
        b.raise(me.getInt("id"), "GroupContentChanged");
        return Backend.ok();
    }

    private Object members(Req r, boolean add) throws Exception {
        JSONObject me = b.me(r);
        JSONObject g = group(me, r.i("groupId"));
        if (g == null) {
            return Backend.err(1, "No such group");
        }
        Set<Integer> members = Backend.ints(g.getJSONArray("members")), removed = Backend.ints(g.getJSONArray("removed"));
        for (int id : Backend.ints(r.d.optJSONArray("groupMemberIds"))) {
            if (add) {
                members.add(id);
                removed.remove(id);
            } else if (members.remove(id)) {
                removed.add(id);
            }
        }
        g.put("members", new JSONArray(members)).put("removed", new JSONArray(removed)).put("mod", b.tick());
        b.raise(me.getInt("id"), "GroupContentChanged");
        return Backend.ok();
    }

    // ---- the user's own attributes and status ----

    /** The permissions need a verified physician (NPI) or a verified identity. */
    boolean authorized(JSONObject u) throws Exception {
        return u.optBoolean("verified") || u.optInt("idVerificationStatus") == 2;
    }

    JSONObject occupation(JSONObject u) throws Exception {
        for (JSONObject o : Backend.list(b.seed.getJSONArray("occupations"))) {
            if (o.getInt("occupationId") == u.getInt("occupationId")) {
                return o;
            }
        }
        return new JSONObject();
    }

    private Object attributes(Req r) throws Exception {
        JSONObject u = b.me(r);
        JSONObject occ = occupation(u);
        JSONObject steps = new JSONObject().put("mdDoRequired", false).put("occupationVerificationRequired", occ.optBoolean("npiHolder"));
        JSONArray auth = new JSONArray();
        for (String type : new String[] {"initiateConnection", "viewFacesheet"}) {
            auth.put(new JSONObject().put("type", type).put("authorized", authorized(u)).put("stepsRequired", authorized(u) ? new JSONObject() : steps));
        }
        return Backend.ok().put("id", u.getInt("id")).put("stmUser", true).put("mdDo", occ.optBoolean("mddo"))
                .put("enterpriseUser", false).put("verified", u.optBoolean("verified")).put("mobilePinRequired", false)
                .put("phone", u.optString("phone")).put("phoneVerified", u.optBoolean("phoneVerified"))
                .put("idVerificationStatus", u.optInt("idVerificationStatus")).put("informationConfirmed", u.optBoolean("informationConfirmed"))
                .put("initialized", u.optBoolean("initialized")).put("authorizations", auth).put("npiHolder", occ.optBoolean("npiHolder"))
                .put("emailVerified", u.optBoolean("emailVerified")).put("communityEnterpriseUser", u.optBoolean("communityEnterpriseUser"))
                .put("notifNewCommunityEnterpriseColleagueEnabled", u.optBoolean("ceColleagueNotification", true))
                .put("welcomeViewed", u.optBoolean("welcomeViewed")).put("contextIdList", u.optJSONArray("contextIdList"))
                .put("occupationid", u.getInt("occupationId")).put("newProxyGatewayURL", r.base)
                .put("initializationStepsRequired", new JSONObject().put("regInfoConfirmationRequired", false)
                        .put("mdDoRequired", false).put("idVerificationRequired", true).put("stmPhoneRequired", false)
                        .put("mdDoVerificationRequired", false));
    }

    private Object flag(Req r, String key, Object value) throws Exception {
        JSONObject u = b.me(r);
        u.put(key, value).put("mod", b.tick());
        colleaguesChanged(u);
        return Backend.ok();
    }

    /** Everyone who lists the user sees the change in the next colleague sync. */
    private void colleaguesChanged(JSONObject u) throws Exception {
        for (JSONObject c : colleagues) {
            if (c.optInt("userId") == u.getInt("id") && !c.getBoolean("deleted")) {
                b.raise(c.getInt("owner"), "ColleagueContentChanged");
            }
        }
    }

    private String busyUntil(JSONObject u) throws Exception {
        return u.optLong("busyUntil") > b.now() ? Backend.date(u.getLong("busyUntil")) : "";
    }

    private Object setBusyUntil(Req r) throws Exception {
        JSONObject u = b.me(r);
        long minutes = r.s("busyForMinutes").matches("\\d+") ? Long.parseLong(r.s("busyForMinutes")) : 0;
        u.put("busyUntil", minutes > 0 ? b.now() + minutes * 60000 : 0).put("mod", b.tick());
        b.raise(u.getInt("id"), "BusyUntilValueChanged");
        colleaguesChanged(u);
        return Backend.ok().put("busyUntil", busyUntil(u));
    }

    private Object setPhone(Req r) throws Exception {
        JSONObject u = b.me(r);
        if (!r.s("phone").replaceAll("\\D", "").matches("\\d{10,11}")) {
            return Backend.err(1, "Invalid phone number");
        }
        u.put("phone", r.s("phone").replaceAll("\\D", "")).put("phoneVerified", false);
        return sendPhonePin(r);
    }

    private Object sendPhonePin(Req r) throws Exception {
        JSONObject u = b.me(r);
        if (u.optString("phone").isEmpty()) {
            return Backend.err(1, "No phone number");
        }
        u.put("phonePin", String.format("%04d", random.nextInt(10000)));
        b.send(u.getString("phone"), "Verification code", u.getString("phonePin"));
        return Backend.ok();
    }

    private Object verifyPhonePin(Req r) throws Exception {
        JSONObject u = b.me(r);
        boolean match = !u.optString("phonePin").isEmpty() && u.getString("phonePin").equals(r.s("pin"));
        if (match) {
            u.put("phoneVerified", true).remove("phonePin");
        }
        return Backend.ok().put("success", match);
    }

    // ---- colleague search: members matching every word of the query ----

    private Object search(Req r) throws Exception {
        JSONObject me = b.me(r);
        List<JSONObject> docs = new ArrayList<>();
        for (JSONObject u : b.users.values()) {
            String text = (u.getString("firstName") + " " + u.getString("lastName") + " " + b.specialty(u.optInt("primarySpecialtyId"))).toLowerCase();
            if (u != me && u.optBoolean("initialized") && Directory.matches(text, r.s("query"))) {
                JSONObject rel = relation(me.getInt("id"), u.getInt("id"));
                docs.add(fill(new JSONObject().put("id", rel == null ? "" : String.valueOf(rel.getInt("id")))
                        .put("pending", rel != null && rel.getBoolean("pending")), u));
            }
        }
        int size = r.i("pageSize") > 0 ? r.i("pageSize") : 20, from = Math.max(0, r.i("pageNum") - 1) * size;
        JSONArray page = new JSONArray(docs.subList(Math.min(from, docs.size()), Math.min(docs.size(), from + size)));
        return Backend.ok().put("stmColleagues", new JSONObject().put("response",
                new JSONObject().put("numFound", docs.size()).put("docs", page)));
    }
}
