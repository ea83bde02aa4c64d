/*
 * Looks up the security questions for an email address through
 * useraccount/getSecurityQuestionsByEmail. It returns them wrapped in an STSecurityQuestionByEmail
 * along with the reset id, the remaining attempts and the unlock time. The email goes in an
 * explicit data object built in makeUrl. On a non-zero errcode, the first server error string is
 * mapped to an app error code and null is returned.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STSecurityQuestion;
import com.melsanex.stm.data.model.STSecurityQuestionByEmail;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetSecurityQuestionsByEmail extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "getSecurityQuestionsByEmail";
    private String mEmail;

    public NetReqGetSecurityQuestionsByEmail(String email) {
        mEmail = email;
    }

    @Override
    public URL makeUrl() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("email", mEmail);

        return buildRegproUrlWithData(ACTION, SUB_ACTION, data);
    }

    @Override
    public Object processResponse(String jsonText) {
        List<STSecurityQuestion> securityQuestionArrayList = new ArrayList<STSecurityQuestion>();
        // Kept apart from the object being filled below, so a failure partway through filling it
        // still returns null.
        STSecurityQuestionByEmail result = null;
        STSecurityQuestionByEmail securityQuestionByEmail = new STSecurityQuestionByEmail();

        try {
            JSONObject obj = new JSONObject(jsonText);
            obj = obj.getJSONObject("data");
            int errcode = obj.getInt("errcode");

            if (errcode == 0) {
                // obj is reassigned to the nested object, so the attemptsRemaining,
                // passwordResetId and timeToUnlock reads below come from securityQuestionsByEmail,
                // not from data.
                obj = obj.getJSONObject("securityQuestionsByEmail");
                JSONArray securityQuestions = obj.getJSONArray("securityQuestions");

                setAppErrorCode(0);

                for (int i = 0; i < securityQuestions.length(); i++) {
                    STSecurityQuestion question = STSecurityQuestion
                            .fromJSON((JSONObject) securityQuestions.get(i));
                    securityQuestionArrayList.add(question);
                }

                securityQuestionByEmail.setQuestions(securityQuestionArrayList);
                // If any of these keys is missing, JSONException gives null and the JSON-format
                // code, even though the questions were already parsed.
                securityQuestionByEmail.setAttemptsRemaining(obj.getInt("attemptsRemaining"));
                securityQuestionByEmail.setPasswordResetId(obj.getString("passwordResetId"));
                securityQuestionByEmail.setTimeToUnlock(obj.getString("timeToUnlock"));

                result = securityQuestionByEmail;
            } else {
                // getErrors reparses the whole text and adds a marker string when it finds no
                // server error, so a first entry is there to map.
                ArrayList<String> errors = getErrors(jsonText);
                if (errors != null && !errors.isEmpty()) {
                    setAppErrorCode(ErrorCode.RegPro.toAppCode(errors.get(0)));
                }
            }
        } catch (JSONException e) {
            EPOCLogger.e("NetReqGetSecurityQuestionsByEmail",
                    "Error while processing response in processResponse()", e);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        return result;
    }
}
