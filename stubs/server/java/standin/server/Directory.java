/*
 * Stand-in backend, provider directory part (modules "directory", "search", "userprofile"):
 * provider search with the app's filters, public profiles, favourites, the user's own profile
 * (get, save, claim), specialty lists, physician verification and profile pictures. Names shown
 * for the ids a profile stores come from the seed's lookup lists.
 */
package standin.server;

import standin.server.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class Directory {
    private static final String P = "userprofile";
    /** Profile ids whose names the server fills in: id key, name key, lookup list. */
    private static final String[][] NAMES = {
        {"spokenLanguagesIdList", "spokenLanguagesList", "languages"},
        {"acceptedInsuranceIdList", "acceptedInsuranceList", "insurances"},
        {"hospitalAffiliationIdList", "hospitalAffiliationList", "hospitals"},
        {"professionalAssociationIdList", "professionalAssociationList", "associations"},
        {"practiceStateId", "practiceState", "states"},
        {"practiceTypeId", "practiceType", "practiceTypes"},
        {"medicalSchoolId", "medicalSchool", "medSchools"},
    };
    /** Fields kept on the user record itself (the rest of a profile sits in user.profile). */
    private static final String[] CORE = {"firstName", "lastName", "primarySpecialtyId", "practiceZip", "occupationId"};
    private final Backend b;
    final List<JSONObject> providers;

    Directory(Backend b) throws Exception {
        this.b = b;
        providers = Backend.list(b.seed.getJSONArray("providers"));
        b.on("directory", "searchCNDirectory", this::search);
        b.on("search", "searchProvider", this::search);
        b.on("search", "searchFilteredProvider", this::search);
        b.on("directory", "getSpecialtiesInUse", this::specialtiesInUse);
        b.on(P, "lookupspecialties", this::specialties);
        b.on(P, "getprofile", r -> Backend.ok().put("userProfile", profile(b.me(r))));
        b.on(P, "getlightweightprofile", this::lightProfile);
        b.on(P, "saveprofile", r -> save(b.me(r), r.d.optJSONObject("userProfile")));
        b.on(P, "claimprofile", this::claim);
        b.on(P, "getpublicprofile", r -> publicProfile(b.me(r), provider(r.s("keyIdentifier"), r.i("dataSourceId")), true));
        b.on(P, "getunclaimedpublicprofilebynpi", r -> publicProfile(b.me(r), byNpi(r.s("publicProfileNpi"), false), true));
        // The public data linked to the user's own profile, offered for import: without the member's overlay.
        b.on(P, "getassociatedpublicprofilebynpi", r -> publicProfile(b.me(r), byNpi(r.s("publicProfileNpi"), true), false));
        b.on(P, "getfavoritecontacts", r -> favorites(b.me(r)));
        b.on(P, "addfavoritecontact", this::addFavorite);
        b.on(P, "removefavoritecontacts", this::removeFavorites);
        b.on(P, "useraccount/createphysician", this::verifyPhysician);
        b.on(P, "uploadprofileimg", this::uploadPicture);
        b.on(P, "deleteprofileimg", this::deletePicture);
    }

    // ---- providers and search ----

    JSONObject provider(String key, int dataSourceId) throws Exception {
        for (JSONObject p : providers) {
            if (p.getString("keyIdentifier").equals(key) && (dataSourceId <= 0 || p.getInt("dataSourceId") == dataSourceId)) {
                return p;
            }
        }
        return null;
    }

    private JSONObject byNpi(String npi, boolean claimed) throws Exception {
        for (JSONObject p : providers) {
            if (p.optString("npi").equals(npi) && !npi.isEmpty() && p.has("userId") == claimed) {
                return p;
            }
        }
        return null;
    }

    /** True when every word of the query starts a word of the text (an empty query matches). */
    static boolean matches(String text, String query) {
        for (String w : query.toLowerCase().trim().split("\\s+")) {
            if (!w.isEmpty() && !(" " + text.toLowerCase()).contains(" " + w)) {
                return false;
            }
        }
        return true;
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3959 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The search filters the app sends; results sorted by distance when a place is given, else by name. */
    private Object search(Req r) throws Exception {
        b.me(r);
        JSONObject d = r.d, near = d.optJSONObject("nearCoordinates"), zip = d.optJSONObject("nearZip"), city = d.optJSONObject("cityState");
        if (zip != null) {
            JSONObject z = b.seed.getJSONObject("lookups").getJSONObject("zips").optJSONObject(zip.optString("zip"));
            near = z == null ? new JSONObject().put("latitude", 0).put("longitude", 0).put("radius", 0)
                    : new JSONObject().put("latitude", z.getDouble("lat")).put("longitude", z.getDouble("lng")).put("radius", zip.optDouble("radius", 100));
        }
        List<JSONObject> docs = new ArrayList<>();
        for (JSONObject p : providers) {
            String text = p.getString("firstName") + " " + p.getString("lastName") + " " + b.specialty(p.optInt("primarySpecialtyId"))
                    + " " + p.optString("practiceCity");
            boolean keep = matches(text, d.optString("query", d.optString("SearchText")))
                    && p.getString("firstName").toLowerCase().startsWith(d.optString("firstNamePrefix").toLowerCase())
                    && p.getString("lastName").toLowerCase().startsWith(d.optString("lastNamePrefix").toLowerCase())
                    && (d.optString("specialty").isEmpty() || d.optBoolean("noSpecialty") && d.optString("specialtyId").isEmpty()
                        || b.specialty(p.optInt("primarySpecialtyId")).equalsIgnoreCase(d.optString("specialty")))
                    && (d.optString("specialtyId").isEmpty() || d.optString("specialtyId").equals(p.optString("primarySpecialtyId")))
                    && (d.optString("gender").isEmpty() || d.optString("gender").equalsIgnoreCase(p.optString("gender")))
                    && (!d.has("hospitalAffiliationId") || Backend.ints(p.optJSONArray("hospitalAffiliationIdList")).contains(d.optInt("hospitalAffiliationId")))
                    && (city == null || city.optString("city").equalsIgnoreCase(p.optString("practiceCity"))
                        && city.optString("state").equalsIgnoreCase(p.optString("practiceState")));
            JSONObject doc = doc(p);
            double lat = near != null ? near.optDouble("latitude") : d.optDouble("latitude", Double.NaN);
            double lng = near != null ? near.optDouble("longitude") : d.optDouble("longitude", Double.NaN);
            if (!Double.isNaN(lat) && !Double.isNaN(lng)) {
                double dist = miles(lat, lng, p.getDouble("latitude"), p.getDouble("longitude"));
                doc.put("distance", Math.round(dist * 100) / 100.0);
                keep &= near == null || dist <= near.optDouble("radius", 100);
            }
            if (keep && !hidden(p)) {
                docs.add(doc);
            }
        }
        docs.sort((x, y) -> x.has("distance") ? Double.compare(x.optDouble("distance"), y.optDouble("distance"))
                : (x.optString("lastName") + x.optString("firstName")).compareToIgnoreCase(y.optString("lastName") + y.optString("firstName")));
        int size = d.optInt("pageSize", 20), from = Math.max(0, d.optInt("pageNum", 1) - 1) * size;
        JSONArray page = new JSONArray(docs.subList(Math.min(from, docs.size()), Math.min(docs.size(), from + size)));
        return Backend.ok().put("totalRecords", docs.size()).put("providerResponse", new JSONObject().put("response",
                new JSONObject().put("numFound", docs.size()).put("docs", page)));
    }

    /** A provider who opted out of the directory (a member decides in their own profile). */
    private boolean hidden(JSONObject p) throws Exception {
        JSONObject u = b.users.get(p.optInt("userId"));
        JSONObject own = u == null ? null : u.optJSONObject("profile");
        return !(own != null && own.optBoolean("hasProfile") ? own.optBoolean("optedInDirectory") : p.optBoolean("optedInDirectory", true));
    }

    private JSONObject doc(JSONObject p) throws Exception {
        JSONObject u = b.users.get(p.optInt("userId"));
        return new JSONObject().put("firstName", p.getString("firstName")).put("lastName", p.getString("lastName"))
                .put("primarySpecialtyId", p.optInt("primarySpecialtyId")).put("primarySpecialty", b.specialty(p.optInt("primarySpecialtyId")))
                .put("secondarySpecialtyId", p.optInt("secondarySpecialtyId")).put("secondarySpecialty", b.specialty(p.optInt("secondarySpecialtyId")))
                .put("keyIdentifier", p.getString("keyIdentifier")).put("dataSourceId", p.getInt("dataSourceId"))
                .put("stmData", u != null).put("profilePicUrl", u == null ? "" : b.pic(u));
    }

    private Object specialties(Req r) throws Exception {
        b.me(r);
        return Backend.ok().put("specialties", b.seed.getJSONArray("specialties"));
    }

    private Object specialtiesInUse(Req r) throws Exception {
        b.me(r);
        Map<Integer, String> used = new TreeMap<>();
        for (JSONObject p : providers) {
            used.put(p.optInt("primarySpecialtyId"), b.specialty(p.optInt("primarySpecialtyId")));
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, String> e : used.entrySet()) {
            out.put(new JSONObject().put("specialtyId", String.valueOf(e.getKey())).put("specialty", e.getValue()));
        }
        return Backend.ok().put("specialties", out);
    }

    // ---- profiles ----

    private static String lookup(JSONObject list, Object id) {
        return list.optString(String.valueOf(id));
    }

    /** The user's full profile: stored fields with the names for their ids filled in. */
    JSONObject profile(JSONObject u) throws Exception {
        JSONObject p = u.optJSONObject("profile") != null ? new JSONObject(u.getJSONObject("profile").toString()) : new JSONObject();
        JSONObject lookups = b.seed.getJSONObject("lookups");
        for (String[] n : NAMES) {
            Object ids = p.opt(n[0]);
            if (ids instanceof JSONArray) {
                JSONArray names = new JSONArray();
                for (int id : Backend.ints((JSONArray) ids)) {
                    names.put(lookup(lookups.getJSONObject(n[2]), id));
                }
                p.put(n[1], names);
            } else if (ids != null) {
                p.put(n[1], lookup(lookups.getJSONObject(n[2]), ids));
            }
        }
        String pic = b.pic(u);
        return p.put("userId", u.getInt("id")).put("firstName", u.getString("firstName")).put("lastName", u.getString("lastName"))
                .put("email", u.getString("email")).put("mobileNumber", u.optString("phone"))
                .put("occupationId", u.getInt("occupationId")).put("occupation", b.colleagues.occupation(u).optString("occupation"))
                .put("primarySpecialtyId", u.optInt("primarySpecialtyId")).put("primarySpecialty", b.specialty(u.optInt("primarySpecialtyId")))
                .put("secondarySpecialty", b.specialty(p.optInt("secondarySpecialtyId")))
                .put("practiceZip", u.optString("practiceZip"))
                .put("practiceCity", b.place(u)[0]).put("practiceState", p.optString("practiceState", b.place(u)[1]))
                .put("hasProfile", p.optBoolean("hasProfile")).put("verified", u.optBoolean("verified"))
                .put("isIdentityVerified", b.colleagues.authorized(u)).put("profilePicUrl", pic)
                .put("profilePicMimeType", pic.isEmpty() ? "" : "image/jpeg");
    }

    private Object save(JSONObject u, JSONObject changes) throws Exception {
        if (changes == null) {
            return Backend.err(1, "No profile given");
        }
        if (changes.has("firstName") && changes.getString("firstName").trim().isEmpty()
                || changes.has("lastName") && changes.getString("lastName").trim().isEmpty()) {
            return Backend.fail("ASE020002", "First and last name are required");
        }
        JSONObject p = u.optJSONObject("profile") != null ? u.getJSONObject("profile") : new JSONObject();
        for (String k : changes.keySet()) {
            boolean core = false;
            for (String c : CORE) {
                core |= c.equals(k);
            }
            Object v = changes.get(k);
            if (v instanceof String && ((String) v).matches("true|false")) {
                // The app reads acceptingNewPatients back as a Ternary code ("Y", "N" or "").
                v = k.equals("acceptingNewPatients") ? (v.equals("true") ? "Y" : "N") : Boolean.valueOf((String) v);
            }
            (core ? u : p).put(k, k.endsWith("Id") && v.toString().matches("-?\\d+") ? Integer.parseInt(v.toString()) : v);
        }
        if (changes.has("practiceZip") && !changes.has("practiceCity")) {
            p.remove("practiceCity");
            p.remove("practiceState");
        }
        // The user says the public profile of that NPI is theirs.
        if ("Y".equals(changes.optString("wasPublicProfileMe"))) {
            link(u, changes.optString("publicProfileNpi"));
        }
        u.put("profile", p).put("mod", b.tick());
        for (JSONObject c : b.colleagues.colleagues) {
            if (c.optInt("userId") == u.getInt("id")) {
                b.raise(c.getInt("owner"), "ColleagueContentChanged");
            }
        }
        return Backend.ok().put("userProfile", profile(u));
    }

    /**
     * Saves the profile and links the user's unclaimed public profile: the one it names, else the one
     * of the NPI the user was verified with.
     */
    private Object claim(Req r) throws Exception {
        JSONObject u = b.me(r);
        Object out = save(u, r.d.optJSONObject("userProfile"));
        JSONObject own = u.getJSONObject("profile");
        JSONObject p = link(u, own.optString("publicProfileNpi", u.optString("npi")));
        if (p != null) {
            own.put("publicProfileNpi", p.getString("npi")).put("wasPublicProfileMe", "Y");
            out = Backend.ok().put("userProfile", profile(u));
        }
        return out;
    }

    /** Makes the unclaimed public profile of that NPI the user's; returns it, or null when there is none. */
    private JSONObject link(JSONObject u, String npi) throws Exception {
        JSONObject p = byNpi(npi, false);
        if (p != null) {
            p.put("userId", u.getInt("id"));
        }
        return p;
    }

    private Object lightProfile(Req r) throws Exception {
        JSONObject u = b.me(r);
        JSONObject full = profile(u);
        JSONObject unclaimed = byNpi(u.optString("npi"), false);
        JSONObject l = new JSONObject().put("userName", u.getString("email"))
                .put("unclaimedPublicProfileNpi", unclaimed == null ? "" : unclaimed.getString("npi"))
                .put("hasUnclaimedPublicProfile", unclaimed != null);
        for (String k : new String[] {"userId", "firstName", "lastName", "occupation", "occupationId", "primarySpecialty", "primarySpecialtyId",
                "secondarySpecialty", "hasProfile", "verified", "profilePicUrl", "profilePicMimeType"}) {
            l.put(k, full.get(k));
        }
        // The directory knows a physician by the degree (MD or DO), other users by their occupation.
        l.put("occupation", b.colleagues.occupation(u).optBoolean("mddo") ? "MD" : full.get("occupation"));
        l.put("secondarySpecialtyId", full.optInt("secondarySpecialtyId")).put("optedInDirectory", full.optBoolean("optedInDirectory"))
                .put("publicProfileNpi", full.optString("publicProfileNpi")).put("wasPublicProfileMe", full.optString("wasPublicProfileMe"));
        return Backend.ok().put("lightWeightUserProfile", l);
    }

    /** A provider's public profile; with overlay, a member's own profile shows over the public data. */
    private Object publicProfile(JSONObject me, JSONObject p, boolean overlay) throws Exception {
        if (p == null) {
            return Backend.err(1, "No such profile");
        }
        JSONObject v = new JSONObject(p.toString());
        v.remove("email");
        JSONObject u = b.users.get(p.optInt("userId"));
        if (u != null && overlay) {
            JSONObject own = profile(u);
            for (String k : own.keySet()) {
                if (!k.equals("email") && !k.equals("mobileNumber")) {
                    v.put(k, own.get(k));
                }
            }
        } else {
            v.put("primarySpecialty", b.specialty(p.optInt("primarySpecialtyId"))).put("secondarySpecialty", b.specialty(p.optInt("secondarySpecialtyId")));
        }
        return Backend.ok().put("userPublicProfile", v.put("myFavorite", favorite(me, p) >= 0)
                .put("isStmMessageable", u != null).put("isEmailLinked", p.has("email")));
    }

    // ---- favourites (keyIdentifier + dataSourceId) ----

    private int favorite(JSONObject me, JSONObject p) throws Exception {
        JSONArray f = me.optJSONArray("favorites");
        for (int i = 0; f != null && i < f.length(); i++) {
            if (f.getString(i).equals(p.getString("keyIdentifier") + ":" + p.getInt("dataSourceId"))) {
                return i;
            }
        }
        return -1;
    }

    private Object favorites(JSONObject me) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray f = me.optJSONArray("favorites");
        for (int i = 0; f != null && i < f.length(); i++) {
            String[] k = f.getString(i).split(":");
            JSONObject p = provider(k[0], Integer.parseInt(k[1]));
            out.put(doc(p).put("isHidden", hidden(p)));
        }
        return Backend.ok().put("favoriteContacts", out);
    }

    private Object addFavorite(Req r) throws Exception {
        JSONObject me = b.me(r);
        JSONObject p = provider(r.s("keyIdentifier"), r.i("dataSourceId"));
        if (p == null) {
            return Backend.err(1, "No such provider");
        }
        if (favorite(me, p) < 0) {
            me.put("favorites", (me.optJSONArray("favorites") != null ? me.getJSONArray("favorites") : new JSONArray())
                    .put(p.getString("keyIdentifier") + ":" + p.getInt("dataSourceId")));
        }
        return favorites(me);
    }

    private Object removeFavorites(Req r) throws Exception {
        JSONObject me = b.me(r);
        for (JSONObject f : Backend.list(r.d.optJSONArray("favoriteContacts"))) {
            JSONObject p = provider(f.optString("keyIdentifier"), f.optInt("dataSourceId"));
            if (p != null && favorite(me, p) >= 0) {
                me.getJSONArray("favorites").remove(favorite(me, p));
            }
        }
        return favorites(me);
    }

    // ---- physician verification against the registry (last name, school, year, birth date) ----

    private Object verifyPhysician(Req r) throws Exception {
        JSONObject u = b.me(r);
        String dob = r.s("dob"), year = r.s("gradYear");
        if (!dob.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return Backend.fail("ASE020010", "Invalid date of birth");
        }
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        if (thisYear - Integer.parseInt(dob.substring(0, 4)) < 21) {
            return Backend.fail("ASE030026", "User is too young");
        }
        if (!year.matches("\\d{4}")) {
            return Backend.fail("ASE020016", "Invalid graduation year");
        }
        if (Integer.parseInt(year) > thisYear) {
            return Backend.fail("ASE030029", "Graduation year is too high");
        }
        for (JSONObject n : Backend.list(b.seed.getJSONArray("npiRegistry"))) {
            if (n.getString("lastName").equalsIgnoreCase(r.s("medschoolLastName").trim()) && n.optString("dob").equals(dob)
                    && n.optString("medschoolId").equals(r.s("medschoolId")) && n.optString("gradYear").equals(year)) {
                u.put("verified", true).put("npi", n.getString("npi")).put("mod", b.tick());
                return Backend.ok().put("physician", new JSONObject().put("verify", "Y").put("npi", n.getString("npi")));
            }
        }
        return Backend.fail("ASE030019", "We could not verify you as a physician");
    }

    // ---- profile picture (multipart part "photo") ----

    private Object uploadPicture(Req r) throws Exception {
        JSONObject u = b.me(r);
        byte[] photo = r.files.get("photo");
        if (photo == null || photo.length == 0) {
            return Backend.err(1, "No picture uploaded");
        }
        b.pictures.put("u" + u.getInt("id"), photo);
        u.put("mod", b.tick());
        return Backend.ok().put("profile_image_upload", new JSONObject().put("url", b.pic(u)));
    }

    private Object deletePicture(Req r) throws Exception {
        JSONObject u = b.me(r);
        b.pictures.remove("u" + u.getInt("id"));
        u.put("mod", b.tick());
        return Backend.ok();
    }
}
