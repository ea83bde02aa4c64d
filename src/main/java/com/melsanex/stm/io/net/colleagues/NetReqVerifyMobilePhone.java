/*
 * Sends a phone number to the colleague service as the "phone" field of the request data. The
 * reply is reduced to a success value. NetReqVerifyPhonePin then submits the PIN for that number.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqVerifyMobilePhone extends NetReqColleagues {

	private static final String ACTION = "setStmPhone";
	
	private String mPhone;
	
	public NetReqVerifyMobilePhone(String phone) {
		mPhone = phone;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("phone", mPhone);
		return buildCollUrlWithData(ACTION, data);
	}

	@Override
	public Object processResponse(String responseBody) {
		int errorCode = getErrorCode(responseBody);
		errorCode = ErrorCode.Colleague.toAppCode(errorCode);
		// A non-zero mapped code returns null and does not record an app error code, so callers
		// see only null. Success returns Integer 0.
		if(errorCode != 0) {
			return null;
		}
		return errorCode;
	}

}
