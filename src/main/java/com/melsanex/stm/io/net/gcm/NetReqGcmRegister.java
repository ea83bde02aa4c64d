/*
 * Registers a push token with the server and returns the server's registration id. makeUrl puts
 * the token under "deviceToken" before building the URL from getData(), so that order must be
 * kept.
 */
package com.melsanex.stm.io.net.gcm;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import com.melsanex.stm.ui.error.ErrorCode;

public class NetReqGcmRegister extends NetReqGcm {

    private static final String ACTION = "register";
    private String mGcmToken;

    public NetReqGcmRegister(String gcmToken) {
        mGcmToken = gcmToken;
    }

    @Override
    public URL makeUrl() throws JSONException {
        putStringData("deviceToken", mGcmToken);
        return buildGcmUrl(ACTION);
    }

    @Override
    public Object processResponse(String data) {
        try {
            JSONObject json = new JSONObject(data);
            JSONObject dataJson = json.getJSONObject("data");

            // On errcode 0 the numeric registrationId is returned boxed; a non-zero code sets
            // GCM_REGISTRATION_FAILED and returns null.
            int errorCode = dataJson.getInt("errcode");
            if (errorCode == 0) {
                int gcmRegistrationId = dataJson.getInt("registrationId");
                return new Integer(gcmRegistrationId);
            } else {
                setAppErrorCode(ErrorCode.App.GCM_REGISTRATION_FAILED);
            }
        } catch (JSONException e) {
            // Malformed JSON, or a missing data, errcode or registrationId field, ends here and
            // returns null.
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        return null;
    }

}
