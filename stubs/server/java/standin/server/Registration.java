/*
 * Stand-in backend, registration and account part (module "userprofile", actions "useraccount",
 * "validation", "userCredential", "searchProviderDirectory"): occupations, specialties, field
 * validation, account creation, e-mail verification, NPI search and claim, the identity quiz,
 * security questions, password reset and change, and e-mail change. Codes and temporary
 * passwords the server "sends" go to the outbox. Failures carry errors[{errcode, errmsg}].
 */
package standin.server;

import standin.server.StandInServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Registers account handlers under the "userprofile" module with the Backend, each of which checks
 * request fields, reads seed lists (occupations, specialties, the NPI registry, quiz decoys,
 * security questions) and reads or changes the user records held in the Backend's users map.
 * Errors go back through Backend.fail with a code and message. Mailed codes and temporary
 * passwords go out through Backend.send, and identity quiz answers wait in the quizzes map until
 * quizResult removes them, so a transaction id can be scored only once. A password reset needs its
 * calls in order: securityQuestionsByEmail sets passwordResetId and three attempts,
 * validateSecurityQuestions stores a resetToken on right answers, and changePassword needs both
 * values to match before it sets the new password and clears them.
 */
class Registration {
    private static final String P = "userprofile";
    private static final String NAME = "[A-Za-z][A-Za-z .'-]*";
    private final Backend b;
    private final Random random = new Random();
    /** Identity quiz transactions: id -> {userId, answers{questionId: answerId}}. */
    private final Map<String, JSONObject> quizzes = new HashMap<>();

    Registration(Backend b) {
        this.b = b;
        b.on(P, "useraccount/occupations", r -> Backend.ok().put("occupations", b.seed.getJSONArray("occupations")));
        b.on(P, "useraccount/specialties", this::specialties);
        b.on(P, "validation/validateemail", r -> check(emailError(r.s("email"))));
        b.on(P, "validation/validatefirstname", r -> check(nameError(r.s("firstName"), "ASE020022", "ASE020002")));
        b.on(P, "validation/validatelastname", r -> check(nameError(r.s("lastName"), "ASE020023", "ASE020003")));
        b.on(P, "useraccount/createuser", this::createUser);
        b.on(P, "useraccount/requestEmailVerify", this::requestEmailVerify);
        b.on(P, "useraccount/validateEmailVerifyCode", this::validateEmailVerifyCode);
        b.on(P, "useraccount/changeEmail", this::changeEmail);
        b.on(P, "searchProviderDirectory", this::searchRegistry);
        b.on(P, "useraccount/searchPhysicianNpi", this::npiSearch);
        b.on(P, "useraccount/searchPhysicianInfo", this::npiSearch);
        b.on(P, "useraccount/verifyPhysicianNpi", this::npiClaim);
        b.on(P, "userCredential/getIDQuiz", r -> quiz(r, "idQuiz"));
        b.on(P, "userCredential/getIDQuizDOB", r -> quiz(r, "idQuizDOB"));
        b.on(P, "userCredential/getIDQuizResult", this::quizResult);
        b.on(P, "useraccount/getAllSecurityQuestions", r -> Backend.ok().put("getAllSecurityQuestions", b.seed.getJSONArray("securityQuestions")));
        b.on(P, "useraccount/setSecurityQuestions", this::setSecurityQuestions);
        b.on(P, "useraccount/getSecurityQuestionsByEmail", this::securityQuestionsByEmail);
        b.on(P, "useraccount/validateSecurityQuestions", this::validateSecurityQuestions);
        b.on(P, "useraccount/validateSecurityCode", this::validateSecurityCode);
        b.on(P, "useraccount/changePassword", this::changePassword);
        b.on(P, "useraccount/passwordreset", this::passwordReset);
        b.on(P, "useraccount/changeTempPassword", this::changeTempPassword);
    }

    private static Object check(String[] error) throws Exception {
        return error == null ? Backend.ok() : Backend.fail(error[0], error[1]);
    }

    // ---- registration ----

    private Object specialties(Req r) throws Exception {
        for (JSONObject o : Backend.list(b.seed.getJSONArray("occupations"))) {
            if (o.getInt("occupationId") == r.i("occupationId") && o.getBoolean("hasSpecialty")) {
                return Backend.ok().put("specialties", b.seed.getJSONArray("specialties"));
            }
        }
        return Backend.ok().put("specialties", new JSONArray());
    }

    private String[] emailError(String email) throws Exception {
        if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}")) {
            return new String[] {"ASE020001", "Invalid e-mail address"};
        }
        return b.userByEmail(email) != null ? new String[] {"ASE030002", "This e-mail address is already registered"} : null;
    }

    private static String[] nameError(String name, String format, String length) {
        if (name.trim().isEmpty() || name.trim().length() > 35) {
            return new String[] {length, "Name must be 1 to 35 characters"};
        }
        return name.trim().matches(NAME) ? null : new String[] {format, "Name has characters that are not allowed"};
    }

    private static String[] passwordError(String password, String confirm) {
        if (password.length() < 8 || password.length() > 40) {
            return new String[] {"ASE020011", "Password must be 8 to 40 characters"};
        }
        if (!password.equals(confirm)) {
            return new String[] {"ASE020004", "Passwords do not match"};
        }
        return password.matches(".*[A-Za-z].*") && password.matches(".*\\d.*") ? null
                : new String[] {"ASE030004", "Password needs letters and numbers"};
    }

    /** A new account: terms not yet accepted, e-mail not verified, not initialized. */
    private Object createUser(Req r) throws Exception {
        String[] e = emailError(r.s("email"));
        e = e != null ? e : nameError(r.s("firstName"), "ASE020022", "ASE020002");
        e = e != null ? e : nameError(r.s("lastName"), "ASE020023", "ASE020003");
        e = e != null ? e : passwordError(r.s("password"), r.s("confirmPassword"));
        e = e != null || r.s("practiceZip").matches("\\d{5}") ? e : new String[] {"ASE030006", "Invalid ZIP code"};
        if (e != null) {
            return Backend.fail(e[0], e[1]);
        }
        JSONObject u = new JSONObject().put("id", b.nextId()).put("email", r.s("email").trim()).put("password", r.s("password"))
                .put("firstName", r.s("firstName").trim()).put("lastName", r.s("lastName").trim()).put("occupationId", r.i("occupationId"))
                .put("primarySpecialtyId", Math.max(0, r.i("primarySpecialtyId"))).put("practiceZip", r.s("practiceZip"))
                .put("countryId", r.i("countryId")).put("eulaAccept", "0").put("emailVerified", false).put("initialized", false)
                .put("mod", b.tick());
        b.users.put(u.getInt("id"), u);
        sendEmailCode(u, u.getString("email"));
        return Backend.ok();
    }

    private void sendEmailCode(JSONObject u, String to) throws Exception {
        u.put("emailCode", String.format("%04d", random.nextInt(10000))).put("newEmail", to);
        b.send(to, "Verify your e-mail address", u.getString("emailCode"));
    }

    private Object requestEmailVerify(Req r) throws Exception {
        JSONObject u = b.me(r);
        String to = r.s("newEmail").isEmpty() ? u.getString("email") : r.s("newEmail").trim();
        String[] e = to.equalsIgnoreCase(u.getString("email")) ? null : emailError(to);
        if (e != null) {
            return Backend.fail(e[0], e[1]);
        }
        sendEmailCode(u, to);
        return Backend.ok().put("requestEmailVerify", true);
    }

    /** The mailed code verifies the address (and makes a new one the account's e-mail). */
    private Object validateEmailVerifyCode(Req r) throws Exception {
        JSONObject u = b.userByEmail(r.s("email"));
        if (u == null || !r.s("verificationCode").matches("\\d{4}")) {
            return Backend.fail("ASE020044", "Invalid code format");
        }
        if (!r.s("verificationCode").equals(u.optString("emailCode"))) {
            return Backend.fail("ASE030098", "Invalid code");
        }
        u.put("email", u.getString("newEmail")).put("emailVerified", true).put("mod", b.tick());
        u.remove("emailCode");
        if (r.s("sendWelcomeEmail").equals("true")) {
            b.send(u.getString("email"), "Welcome", "");
        }
        return Backend.ok().put("validateEmailVerifyCode", new JSONObject().put("email", u.getString("email")).put("token", b.newToken(u)));
    }

    private Object changeEmail(Req r) throws Exception {
        JSONObject u = b.me(r);
        if (!r.s("athenaPassword").equals(u.getString("password"))) {
            return Backend.fail("ASE010043", "Password is incorrect");
        }
        String[] e = emailError(r.s("newEmail"));
        if (e != null) {
            return Backend.fail(e[0], e[1]);
        }
        u.put("email", r.s("newEmail").trim()).put("emailVerified", false).put("mod", b.tick());
        sendEmailCode(u, u.getString("email"));
        return Backend.ok();
    }

    // ---- NPI registry ----

    private JSONObject npiView(JSONObject n) throws Exception {
        boolean claimed = false;
        for (JSONObject u : b.users.values()) {
            claimed |= n.getString("npi").equals(u.optString("npi")) && u.optBoolean("verified");
        }
        JSONObject v = new JSONObject();
        for (String k : new String[] {"npi", "firstName", "lastName", "taxonomy", "address", "city", "state", "zip", "lastModDate"}) {
            v.put(k, n.optString(k));
        }
        return v.put("claimed", claimed);
    }

    private Object npiSearch(Req r) throws Exception {
        b.me(r);
        JSONArray found = new JSONArray();
        for (JSONObject n : Backend.list(b.seed.getJSONArray("npiRegistry"))) {
            if (r.sub.equals("searchPhysicianNpi") ? n.getString("npi").equals(r.s("npi").trim())
                    : n.getString("lastName").equalsIgnoreCase(r.s("lastName").trim())
                    && (r.s("firstName").isEmpty() || n.getString("firstName").equalsIgnoreCase(r.s("firstName").trim()))
                    && (r.s("zip").isEmpty() || n.getString("zip").equals(r.s("zip").trim()))) {
                found.put(npiView(n));
            }
        }
        if (r.sub.equals("searchPhysicianNpi")) {
            return found.length() == 0 ? Backend.fail("ASE030065", "No information found for this NPI")
                    : Backend.ok().put("response", found.getJSONObject(0));
        }
        return Backend.ok().put("response", found);
    }

    /** Claims an NPI whose holder has the user's name; verifies the user as a physician. */
    private Object npiClaim(Req r) throws Exception {
        JSONObject u = b.me(r);
        for (JSONObject n : Backend.list(b.seed.getJSONArray("npiRegistry"))) {
            if (n.getString("npi").equals(r.s("npi"))) {
                if (npiView(n).getBoolean("claimed") && !n.getString("npi").equals(u.optString("npi"))) {
                    return Backend.fail("ASE030064", "This NPI has already been claimed");
                }
                if (!n.getString("lastName").equalsIgnoreCase(u.getString("lastName"))) {
                    return Backend.fail("ASE030019", "The NPI holder's name does not match yours");
                }
                u.put("npi", n.getString("npi")).put("verified", true).put("mod", b.tick());
                return Backend.ok();
            }
        }
        return Backend.fail("ASE030065", "No information found for this NPI");
    }

    private Object searchRegistry(Req r) throws Exception {
        b.me(r);
        JSONArray matches = new JSONArray();
        for (JSONObject n : Backend.list(b.seed.getJSONArray("npiRegistry"))) {
            if (n.getString("lastName").equalsIgnoreCase(r.s("lastname").trim())
                    && (r.s("firstname").isEmpty() || n.getString("firstName").equalsIgnoreCase(r.s("firstname").trim()))) {
                matches.put(new JSONObject().put("rank", String.valueOf(matches.length() + 1)).put("npi", n.getString("npi"))
                        .put("firstName", n.getString("firstName")).put("lastName", n.getString("lastName"))
                        .put("specialties", new JSONArray().put(new JSONObject().put("name", n.optString("taxonomy"))))
                        .put("addresses", new JSONArray().put(new JSONObject().put("address1", n.optString("address"))
                                .put("city", n.optString("city")).put("state", n.optString("state")))));
            }
        }
        return Backend.ok().put("searchProviderDirectory", new JSONObject().put("providerMatches", matches));
    }

    // ---- identity quiz: questions about the identity on record ----

    /** The quiz requests carry the token in upper case (the app's STLnProfileData); tokens are hex. */
    private JSONObject quizUser(Req r) throws Exception {
        r.d.put("token", r.s("token").toLowerCase());
        return b.me(r);
    }

    private Object quiz(Req r, String key) throws Exception {
        JSONObject u = quizUser(r);
        JSONObject id = u.optJSONObject("identity");
        if (id == null || !id.getString("zip").equals(r.s("zip").trim()) || !u.getString("lastName").equalsIgnoreCase(r.s("lastName").trim())) {
            return Backend.fail("ASE030045", "The information entered could not be matched");
        }
        if (u.optInt("quizFailures") >= 3) {
            return Backend.fail("ASE030034", "Too many attempts");
        }
        JSONObject answers = new JSONObject();
        JSONArray questions = new JSONArray();
        String[][] asked = {{"Which of these streets have you lived on?", "street"}, {"Which of these counties have you lived in?", "county"},
            {"Which of these employers have you worked for?", "employer"}};
        for (String[] q : asked) {
            JSONArray choices = new JSONArray();
            JSONArray decoys = b.seed.getJSONObject("quizDecoys").getJSONArray(q[1]);
            int right = random.nextInt(decoys.length() + 1);
            for (int i = 0, d = 0; i <= decoys.length(); i++) {
                String text = i == right ? id.getString(q[1]) : decoys.getString(d++);
                choices.put(new JSONObject().put("id", "A" + b.nextId()).put("sequence", i + 1).put("text", text));
            }
            JSONObject question = new JSONObject().put("id", "Q" + b.nextId()).put("sequence", questions.length() + 1).put("text", q[0]).put("answers", choices);
            answers.put(question.getString("id"), choices.getJSONObject(right).getString("id"));
            questions.put(question);
        }
        String tx = UUID.randomUUID().toString();
        quizzes.put(tx, new JSONObject().put("userId", u.getInt("id")).put("answers", answers));
        return Backend.ok().put(key, new JSONObject().put("transactionId", tx).put("questions", questions));
    }

    private Object quizResult(Req r) throws Exception {
        JSONObject u = quizUser(r);
        JSONObject q = quizzes.remove(r.s("transactionId"));
        if (q == null || q.getInt("userId") != u.getInt("id")) {
            return Backend.fail("ASE030034", "Unknown quiz");
        }
        int right = 0;
        for (JSONObject a : Backend.list(r.d.optJSONArray("answers"))) {
            right += q.getJSONObject("answers").optString(a.optString("questionId")).equals(a.optString("answerId")) ? 1 : 0;
        }
        boolean passed = right == q.getJSONObject("answers").length();
        u.put("quizFailures", u.optInt("quizFailures") + (passed ? 0 : 1)).put("mod", b.tick());
        if (passed) {
            u.put("idVerificationStatus", 2);
        }
        return Backend.ok().put("idQuizResult", new JSONObject().put("verified", passed)
                .put("numOfFailedAttempts", u.getInt("quizFailures")).put("maxNumOfAttempts", 3));
    }

    // ---- security questions and passwords ----

    private Object setSecurityQuestions(Req r) throws Exception {
        JSONObject u = b.me(r);
        if (!r.s("athenaPassword").equals(u.getString("password"))) {
            return Backend.fail("ASE010043", "Password is incorrect");
        }
        JSONObject answers = new JSONObject();
        for (JSONObject a : Backend.list(r.d.optJSONArray("securityQuestionAnswerList"))) {
            String answer = a.optString("userAnswer").trim().toLowerCase();
            if (answer.length() < 3) {
                return Backend.fail("ASE030090", "Answer is not secure enough");
            }
            if (answers.toString().contains("\"" + answer + "\"")) {
                return Backend.fail("ASE030089", "The same answer cannot be used for several questions");
            }
            answers.put(a.optString("questionId"), answer);
        }
        u.put("securityAnswers", answers);
        return Backend.ok();
    }

    private Object securityQuestionsByEmail(Req r) throws Exception {
        JSONObject u = b.userByEmail(r.s("email"));
        if (u == null) {
            return Backend.fail("ASE020001", "Unknown e-mail address");
        }
        JSONObject answers = u.optJSONObject("securityAnswers");
        if (answers == null || answers.length() == 0) {
            return Backend.fail("ASE030067", "No security questions are set");
        }
        JSONArray questions = new JSONArray();
        for (JSONObject q : Backend.list(b.seed.getJSONArray("securityQuestions"))) {
            if (answers.has(q.getString("securityQuestionId"))) {
                questions.put(q);
            }
        }
        u.put("passwordResetId", UUID.randomUUID().toString()).put("resetAttempts", 3);
        return Backend.ok().put("securityQuestionsByEmail", new JSONObject().put("securityQuestions", questions)
                .put("attemptsRemaining", 3).put("passwordResetId", u.getString("passwordResetId")).put("timeToUnlock", ""));
    }

    /** Right answers give a reset token; a user flagged "ahUser" also gets a mailed security code. */
    private Object validateSecurityQuestions(Req r) throws Exception {
        JSONObject u = b.userByEmail(r.s("email"));
        if (u == null || !r.s("passwordResetId").equals(u.optString("passwordResetId"))) {
            return Backend.fail("ASE030082", "The password reset has timed out");
        }
        if (u.optInt("resetAttempts") <= 0) {
            return Backend.fail("ASE030066", "Too many attempts");
        }
        boolean ok = true;
        for (JSONObject a : Backend.list(r.d.optJSONArray("securityQuestionAnswerList"))) {
            ok &= u.getJSONObject("securityAnswers").optString(a.optString("questionId")).equals(a.optString("userAnswer").trim().toLowerCase());
        }
        u.put("resetAttempts", ok ? 3 : u.getInt("resetAttempts") - 1);
        String token = ok ? UUID.randomUUID().toString() : "";
        u.put("resetToken", token);
        if (ok && u.optBoolean("ahUser")) {
            u.put("securityCode", String.format("%06d", random.nextInt(1000000)));
            b.send(u.getString("email"), "Your security code", u.getString("securityCode"));
        }
        return Backend.ok().put("validateSecurityQuestions", new JSONObject().put("attemptsRemaining", u.getInt("resetAttempts"))
                .put("isAHUser", u.optBoolean("ahUser")).put("success", ok).put("timeToUnlock", "").put("token", token));
    }

    private Object validateSecurityCode(Req r) throws Exception {
        JSONObject u = b.userByEmail(r.s("email"));
        if (u == null || !r.s("passwordResetId").equals(u.optString("passwordResetId")) || !u.has("securityCode")) {
            return Backend.fail("ASE030086", "The security code has expired");
        }
        return Backend.ok().put("validateSecurityCode", r.s("securityCode").equals(u.getString("securityCode")));
    }

    private Object changePassword(Req r) throws Exception {
        JSONObject u = b.userByEmail(r.s("email"));
        if (u == null || u.optString("resetToken").isEmpty() || !r.s("token").equals(u.getString("resetToken"))
                || !r.s("passwordResetId").equals(u.optString("passwordResetId"))) {
            return Backend.fail("ASE030082", "The password reset has timed out");
        }
        String[] e = passwordError(r.s("newPassword"), r.s("newPassword"));
        if (e != null) {
            return Backend.fail("ASE020040", e[1]);
        }
        u.put("password", r.s("newPassword"));
        for (String k : new String[] {"resetToken", "passwordResetId", "securityCode", "tempPassword"}) {
            u.remove(k);
        }
        return Backend.ok();
    }

    /** Mails a temporary password; logging in with it asks for a new one (changeTempPassword). */
    private Object passwordReset(Req r) throws Exception {
        JSONObject u = b.userByEmail(r.s("email"));
        if (u == null) {
            return Backend.fail("ASE020001", "Unknown e-mail address");
        }
        u.put("tempPassword", "T" + Long.toString(Math.abs(random.nextLong()), 36).substring(0, 7) + "1");
        b.send(u.getString("email"), "Your temporary password", u.getString("tempPassword"));
        return Backend.ok();
    }

    private Object changeTempPassword(Req r) throws Exception {
        JSONObject u = b.userByEmail(r.s("email"));
        if (u == null || !r.s("tempPassword").equals(u.optString("tempPassword"))) {
            return Backend.fail("ASE010043", "The temporary password is not valid");
        }
        String[] e = passwordError(r.s("newPassword"), r.s("newPassword"));
        if (e != null) {
            return Backend.fail("ASE020040", e[1]);
        }
        u.put("password", r.s("newPassword")).remove("tempPassword");
        return Backend.ok().put("changeTempPassword", new JSONObject().put("token", b.newToken(u)));
    }
}
