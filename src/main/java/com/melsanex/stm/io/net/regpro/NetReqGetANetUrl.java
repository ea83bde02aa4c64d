/*
 * Fetches a single sign-on URL for the current device. makeUrl adds the Android ID and device
 * model to the request data as device_id and device_model. processResponse returns the anetSSOURL
 * string, or null on failure.
 */
package com.melsanex.stm.io.net.regpro;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetANetUrl extends NetReqRegPro {

    private static final String ACTION       = "useraccount";
    private static final String SUB_ACTION   = "getAnetSSOURL";
    private static final String DEVICE_ID    = "device_id";
    private static final String DEVICE_MODEL = "device_model";

    @Override
    public URL makeUrl() throws JSONException {
        Context context = STAppControl.getInstance().getContext();
        String deviceModel = Build.MODEL;
        String deviceId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        putStringData(DEVICE_ID, deviceId);
        putStringData(DEVICE_MODEL, deviceModel);

        return buildRegproUrl(ACTION, SUB_ACTION);
    }

    @Override
    public Object processResponse(String jsonResponse) {

        JSONObject result = null;
        Integer errorCode = 0;

        String anetUrl = null;
        try {
            result = new JSONObject(jsonResponse);
            result = result.getJSONObject("data");

            errorCode = result.getInt("errcode");
            // The raw errcode is converted and stored before the branch. Success therefore depends
            // on the converted value being 0, and the stored code stays even when the URL is
            // returned.
            errorCode = ErrorCode.RegPro.toAppCode(errorCode);
            setAppErrorCode(errorCode);

            if (errorCode == 0) {
                // A success reply without anetSSOURL throws, which replaces the stored code with
                // ERROR_CODE_JSON_FORMAT and returns null.
                anetUrl = result.getString("anetSSOURL");
            }
        } catch (JSONException je) {
            EPOCLogger.e("NetReqGetANetUrl", "Error while processing response in processResponse()",
                    je);
            setAppErrorCode(ERROR_CODE_JSON_FORMAT);
        }

        return anetUrl;
    }

}// class
