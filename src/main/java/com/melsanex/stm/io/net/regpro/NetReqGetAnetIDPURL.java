/*
 * Requests identity-provider URLs for the current device. makeUrl sends the Android ID and model
 * as device_id and device_model for the getAnetIDPURL sub-action. processResponse collects ssoURL
 * and oktaTokenURL from the reply's getAnetIDPURL object into a map.
 */
package com.melsanex.stm.io.net.regpro;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetAnetIDPURL extends NetReqRegPro {

    private static final String ACTION       = "useraccount";
    private static final String SUB_ACTION   = "getAnetIDPURL";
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

        // The map is returned on every path, so callers tell failure apart by an empty map or by
        // the app error code.
        HashMap<String, String> oktaParams = new HashMap<String, String>();
        int errorCode = 0;
        try {
            JSONObject resultSpace = new JSONObject(jsonResponse);
            resultSpace = resultSpace.getJSONObject("data");
            errorCode = resultSpace.getInt("errcode");
            errorCode = ErrorCode.RegPro.toAppCode(errorCode);
            setAppErrorCode(errorCode);
            // This object is read before the errcode check, so a reply without it throws even on
            // error. The catch only logs, which leaves the code stored from errcode in place and
            // the map empty.
            result = resultSpace.getJSONObject(SUB_ACTION);

            if (errorCode == 0) {
                // Each key is optional; a reply with only ssoURL yields a one-entry map.
                if (result.has("ssoURL")) {
                    oktaParams.put("ssoURL", result.getString("ssoURL"));
                }
                if (result.has("oktaTokenURL")) {
                    oktaParams.put("oktaTokenURL", result.getString("oktaTokenURL"));
                }
            }
        } catch (JSONException je) {
            EPOCLogger.e("NetReqGetANetUrl", "Error while processing response in processResponse()",
                    je);
            
        }

        return oktaParams;
    }

}// class
