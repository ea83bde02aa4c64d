/*
 * Asks the server to start verification of a new email address through
 * useraccount/requestEmailVerify, sending the new address and the current user's email. On success
 * it returns the requestEmailVerify boolean. On a non-zero errcode it returns null and sets one of
 * two app codes, depending on whether the first server error contains the already-registered
 * string.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqRequestEmailVerification extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "requestEmailVerify";
    private boolean isNewUser;
    private String mEmail;

    public NetReqRequestEmailVerification(String email, boolean isNUser) {
        isNewUser = isNUser;
        mEmail = email;
    }

    @Override
    public URL makeUrl() throws JSONException {
        putStringData("newEmail", mEmail);
        putStringData("email", STUser.getCurrentUser().getemail());
        return buildRegproUrl(ACTION, SUB_ACTION);
    }

    @Override
    public Object processResponse(String jsonText) {
        Boolean ret = null;
        try {
            JSONObject obj = new JSONObject(jsonText);
            obj = obj.getJSONObject("data");

            int errcode = obj.getInt("errcode");
            if (errcode == 0) {
                setAppErrorCode(0);
                // getBoolean throws if the key is missing, which sends control to the catch block
                // and leaves ret null.
                ret = obj.getBoolean("requestEmailVerify");
            } else {
                ArrayList<String> errors = getErrors(jsonText);
                // getErrors never returns an empty list, so get(0) always has a value. Anything
                // other than the already-registered string, including the bad-response and general
                // markers, maps to UNABLE_TO_VALIDATE_EMAIL.
                setAppErrorCode(errors.get(0).contains(ECOMM_EMAIL_ALREADY_REGISTERED) ? ErrorCode.App.EMAIL_ALREADY_REGISTERED
                        : ErrorCode.App.UNABLE_TO_VALIDATE_EMAIL);
            }
        } catch (JSONException e) {
            EPOCLogger
                    .e("NetReqRequestEmailVerification",
                            "Error while processing response in processResponse()", e);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }
        return ret;

    }

}
