/*
 * Reports the chosen PIN option to the colleagues service, with the device model and the fixed
 * device type Android, all in the URL data. The constants name the two option values callers pass
 * in. processResponse returns the getErrorCode result after toAppCode mapping.
 */
package com.melsanex.stm.io.net.colleagues;

import android.os.Build;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqReportPinOption extends NetReqColleagues {

	public static final int PIN_OPTION_DEVICE = 1;
	public static final int PIN_OPTION_STM = 2;

    private static final String ACTION = "reportPinOption";	
	private int mPinOption;
	
	public NetReqReportPinOption(final int pinOption){
		mPinOption = pinOption;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("pinOption",mPinOption);
		obj.put("deviceModel", getDeviceName());
		obj.put("deviceType", "Android");
		
		return buildCollUrlWithData(ACTION, obj);		
	}

	/**
	 * Avoids repeating the maker. For example, manufacturer Acme with model "Acme X1" gives "Acme
	 * X1", and model "X1" gives "Acme X1". The prefix check is case-sensitive.
	 */
	public String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	@Override
	public Object processResponse(String resultStr) {

		int errorCode = getErrorCode(resultStr);

		return toAppCode(errorCode);		
	}

    @Override
	protected boolean persistOnAppExit() {
        return true;
    }

}
