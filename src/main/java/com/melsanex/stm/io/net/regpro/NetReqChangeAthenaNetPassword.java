/*
 * Submits a password change for an account using a reset ID and token. The URL carries only the
 * useraccount action and the changePassword sub-action. The email, new password, reset ID and
 * token travel in the JSON from getPostData. processResponse checks errcode in the data object and
 * maps the first v2 error to an app error code.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqChangeAthenaNetPassword extends NetReqRegPro {

    private static final String ACTION     = "useraccount";
    private static final String SUB_ACTION = "changePassword";

    /**
     * These four values are set once in the constructor and read only by getPostData.
     */
    private String              mEmail;
    private String              mNewPassword;
    private String              mPasswordResetId;
    private String              mToken;

    public NetReqChangeAthenaNetPassword(String email, String newPassword, String passwordResetId, String token) {
        mEmail = email;
        mNewPassword = newPassword;
        mPasswordResetId = passwordResetId;
        mToken = token;
    }

    @Override
    public URL makeUrl() throws JSONException {
        // Null data keeps the credentials out of the URL; they go through getPostData instead.
        return buildRegproUrlWithData(ACTION, SUB_ACTION, null);
    }

    @Override
    public Object processResponse(String jsonResponse) {
        // On success the raw response is returned; on failure only the app error code is set.
        String result = null;

        try {
            JSONObject data = new JSONObject(jsonResponse).getJSONObject("data");

            // A reply missing the data object or the errcode key throws and ends in
            // ERROR_CODE_JSON_FORMAT.
            int errorCode = data.getInt("errcode");

            if (errorCode == 0) {
                result = jsonResponse;
            } else {
                // Only the first entry is mapped. When errcode is nonzero but getErrors gives null
                // or an empty list, no app error code is set and null is still returned.
                ArrayList<String> errors = getErrors(jsonResponse);
                
                if (errors != null && !errors.isEmpty()){
                	String v2errorCode = errors.get(0);
                	int appErrorCode = ErrorCode.RegPro.toAppCode(v2errorCode);
                	setAppErrorCode(appErrorCode);
                }
            }
        } catch (JSONException jsonException) {
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
            EPOCLogger.e("NetReqChangeAthenaNetPassword",
                    "json format error while processing response", jsonException);
        }

        return result;
    }

    @Override
    public String getPostData() {
        JSONObject request = null;
        String requestString = null;

        try {
            request = new JSONObject();
            request.put("email", mEmail);
            request.put("newPassword", mNewPassword);
            request.put("passwordResetId", mPasswordResetId);
            request.put("token", mToken);
        } catch (JSONException jsonException) {
            EPOCLogger.e("NetReqChangeAthenaNetPassword",
                    "Error while creating json object in getPostData()", jsonException);
        }

        // request is created before any put. If a put throws, the keys added before it are still
        // sent.
        if (request != null) {
            requestString = request.toString();
        }

        return requestString;
    }
}
