/*
 * Fetches the passcode state for this device. makeUrl fills platform and device ID into the
 * request data before building the getPasscode URL, and processResponse returns the reply's data
 * object.
 */
package com.melsanex.stm.io.net.passcode;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetPasscode  extends NetReqPasscode {

    @Override
    public URL makeUrl() throws JSONException {
    	String platformId = "15";
    	putStringData("platform", platformId);
    	String deviceId = null;
    	try {
			 deviceId = STAppControl.getInstance().getDeviceManager().getDeviceId(STAppControl
	                    .getInstance().getContext());
		} catch (EPOCException e) {
			// Device ID failures surface to the caller as JSONException, so makeUrl never returns
			// a URL without the deviceId value.
			throw new JSONException("NetReqGetPasscode :- No device ID" + e.getMessage());
		}
    	
    	putStringData("deviceId", deviceId);
    	return buildPostPasscodeUrl("getPasscode");
    }

    @Override
    public Object processResponse(String jsonResponse) {
    	JSONObject data = null;
    	try {
			JSONObject responseJSON =  new JSONObject(jsonResponse);
			data = responseJSON.getJSONObject("data");
		} catch (JSONException e) {
			EPOCLogger.e("NetReqGetPasscode", e);
		}
        // Stays null if the reply cannot be parsed or lacks data, and only a log entry is written.
        return data;
    }

}
