/*
 * Sends the disable-passcode request for this device and unwraps the reply. makeUrl puts the
 * platform and device ID into the request data, then asks the parent to build the URL for the
 * disablePasscode action. processResponse returns the response's data object.
 */
package com.melsanex.stm.io.net.passcode;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqDisablePasscode extends NetReqPasscode {

    @Override
    public URL makeUrl() throws JSONException {
    	String platformId = "15";
    	putStringData("platform", platformId);
    	String deviceId = null;
    	try {
			 deviceId = STAppControl.getInstance().getDeviceManager().getDeviceId(STAppControl
	                    .getInstance().getContext());
		} catch (EPOCException e) {
			// A failed device ID lookup is rethrown as JSONException, the only checked exception
			// makeUrl declares, so no URL is built without a deviceId value.
			throw new JSONException("NetReqDisablePasscode :- No device ID" + e.getMessage());
		}
    	
    	putStringData("deviceId", deviceId);
    	return buildPostPasscodeUrl("disablePasscode");
    }

    @Override
    public Object processResponse(String jsonResponse) {
    	JSONObject data = null;
    	try {
			JSONObject responseJSON =  new JSONObject(jsonResponse);
			data = responseJSON.getJSONObject("data");
		} catch (JSONException e) {
			EPOCLogger.e("NetReqDisablePasscode", e);
		}
        // Null when the body is not JSON or has no data object; no app error code is recorded
        // here.
        return data;
    }

}
