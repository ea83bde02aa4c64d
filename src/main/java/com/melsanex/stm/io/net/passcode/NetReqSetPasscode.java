/*
 * Stores a hashed passcode for this device. makeUrl puts platform and device ID into the URL data
 * for the setPasscode action. getPostData carries the passcode as a JSON body with a single
 * passcode key. processResponse returns the reply's data object or null.
 */
package com.melsanex.stm.io.net.passcode;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSetPasscode  extends NetReqPasscode {
	
	/**
	 * Sent exactly as given; this class applies no hashing of its own.
	 */
	private final String hashedPasscode;
	
	public NetReqSetPasscode(String hashedPasscode){
		this.hashedPasscode = hashedPasscode;
	}

    @Override
    public URL makeUrl() throws JSONException {
    	String platformId = "15";
    	putStringData("platform", platformId);
    	String deviceId = null;
    	try {
			 deviceId = STAppControl.getInstance().getDeviceManager().getDeviceId(STAppControl
	                    .getInstance().getContext());
		} catch (EPOCException e) {
			// Device ID failures are rethrown as JSONException, so no setPasscode URL is built
			// without a deviceId.
			throw new JSONException("NetReqSetPasscode :- No device ID" + e.getMessage());
		}
    	
    	putStringData("deviceId", deviceId);
    	return buildPostPasscodeUrl("setPasscode");
    }
    
    @Override
    public String getPostData() {
        JSONObject request = null;
        String requestString = null;

        try {
            request = new JSONObject();
            request.put("passcode", this.hashedPasscode);

            // requestString stays null if building the JSON fails, so the caller gets a null body
            // rather than an empty object.
            requestString = request.toString();
        } catch (JSONException je) {
            EPOCLogger.e("NetReqSetPasscode",
                    "Error while creating json object in getPostData()", je);
        }

        return requestString;
    }

    @Override
    public Object processResponse(String jsonResponse) {
    	JSONObject data = null;
    	try {
			JSONObject responseJSON =  new JSONObject(jsonResponse);
			data = responseJSON.getJSONObject("data");
		} catch (JSONException e) {
			EPOCLogger.e("NetReqSetPasscode", e);
		}
        return data;
    }

}
