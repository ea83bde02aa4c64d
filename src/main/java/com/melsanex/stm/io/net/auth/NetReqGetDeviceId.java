package com.melsanex.stm.io.net.auth;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a request for getting a deviceId from the server to identify
 * a device/tablet uniquely
 */

public class NetReqGetDeviceId extends NetReqAuth {

	private static final String ACTION_VALUE = "getdeviceidentityid";
	private static final String SERIAL_NUMBER= "serial_number";					//name that device server used to identify serial number
	private static final String DEVICE_MODEL = "device_model";					//name that device server used to identify device_model
	private static final String DEVICE_ID    = "device_id";							//name that device server used to identify device id
	private static final String MAC_ADDRESS  = "mac_address";						//name that device server used to identify mac address

	@Override
	public URL makeUrl() throws JSONException {

		
		Context context = STAppControl.getInstance().getContext();
		
		String deviceName = Build.MODEL;												//Gets the end user-visible name for the end product.
		// ANDROID_ID, read from the platform settings.
		String deviceId   = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 													// to get the unique id for the device

		// A new random value is generated on every call, so each request sends a different serial
		// number.
		String serialNumber = UUID.randomUUID().toString(); 							//to create a random serial number

		// This stays null when there is no WifiManager or no connection info, and null is then
		// passed to putStringData.
		String macAddress = null;
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(wifiManager != null){
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			
			if(wifiInfo != null)
				macAddress = wifiInfo.getMacAddress();										//gets the MAC address of the Wi-Fi device
		}

		//Feeding the above values to the service
		putStringData(DEVICE_MODEL, deviceName);										//put it to device name before making an authorization
		putStringData(DEVICE_ID, deviceId);												//put it to device id before making an authorization
		putStringData(SERIAL_NUMBER, serialNumber);										//pur serial number
		putStringData(MAC_ADDRESS, macAddress);

		//http://XXX/auth/getdeviceidentityid
		return buildAuthUrl(ACTION_VALUE);
	}

	/**
	 * Process the response that came from the server
	 * 
	 */
	@Override
	public Object processResponse(String responseString) {
		String deviceId = null;
		int result;

		try {
			JSONObject response = new JSONObject(responseString);
			JSONObject data = response.getJSONObject("data");
			result = data.getInt("errcode");
			// Code 65 is set in advance, so a non-zero errcode or an empty GUID leaves 65; only a
			// non-empty GUID sets 0.
			setAppErrorCode(ErrorCode.App.ERROR_CODE_GENERAL_SERVER);
			if (result == 0) {
				String guid = data.getString("GUID");
				if (guid != null && guid.length() > 0) {
					setAppErrorCode(0);
					deviceId = guid;
				} 
			}
		} catch (JSONException e) {
			// A parse failure sets 63 and returns null.
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
			EPOCLogger.e("NetReqGetDeviceId", "Error while processing response in processResponse()", e);
		}
		// Returns the GUID, or null on any failure.
		return deviceId;
	}
}
