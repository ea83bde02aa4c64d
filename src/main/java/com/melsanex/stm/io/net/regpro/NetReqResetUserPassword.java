/*
 * Starts a password reset for an email through useraccount/passwordreset, sending the email and a
 * fixed app id in an explicit data object. processResponse returns only the code from
 * getErrorCode, and the request is marked to persist on app exit.
 */
package com.melsanex.stm.io.net.regpro;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqResetUserPassword extends NetReqRegPro {
    private static final String ACTION = "useraccount";
    private static final String SUB_ACTION = "passwordreset";
    private static final String STM_APP_ID = "stm";
    private String mEmail;

    public NetReqResetUserPassword(String email) {
        mEmail = email;
    }

    @Override
    public URL makeUrl() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("email", mEmail);
        data.put("appId", STM_APP_ID);

        return buildRegproUrlWithData(ACTION, SUB_ACTION, data);
    }

    @Override
    public Object processResponse(String jsonText) {
        // The code is returned unmapped, and no app error code is set here.
        return getErrorCode(jsonText);
    }

    @Override
    protected boolean persistOnAppExit() {
        return true;
    }
}
