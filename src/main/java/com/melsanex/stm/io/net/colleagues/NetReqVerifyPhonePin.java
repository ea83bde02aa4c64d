/*
 * Submits the PIN for a phone number set earlier through NetReqVerifyMobilePhone. The reply's
 * "data" object is parsed into a VerifyPhonePinResponse that holds an error code and a success
 * flag.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see NetReqVerifyMobilePhone
 */
public class NetReqVerifyPhonePin extends NetReqColleagues {

	private static final String ACTION = "verifyStmPhonePin";

	private static final String SUCCESS = "success";
	
	private String mPin;
	
	public NetReqVerifyPhonePin(String pin) {
		mPin = pin;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("pin", mPin);
		return buildCollUrlWithData(ACTION, data);
	}

	@Override
	public Object processResponse(String responseBody) {
		VerifyPhonePinResponse ret = new VerifyPhonePinResponse();
		try {
			// A reply with no "data" object or no "errcode" field throws here. The catch then sets
			// the JSON format error code.
			JSONObject jo = new JSONObject(responseBody);
			jo = jo.getJSONObject("data");
			
			int errCode = jo.getInt("errcode");
			ret.setErrorCode(errCode);
			
			// "success" is read only when errcode is 0. If it is missing, the exception replaces
			// the 0 with the JSON format code.
			if (errCode == 0) {
				ret.setSuccess(jo.getBoolean(SUCCESS));
			}
		}
		catch (JSONException e) {
			EPOCLogger.e(getClass().getName() + ": error parsing response JSON", e);
			ret.setErrorCode(ERROR_CODE_JSON_FORMAT);
		}
		return ret;
	}

	/**
	 * Holds the parsed result. It starts as error code 1 with success false, so a response that is
	 * never filled in reads as failed.
	 */
	public static class VerifyPhonePinResponse {
		int mErrorCode = 1;
		boolean mSuccess = false;

		public int getErrorCode() {
			return mErrorCode;
		}
	
		public void setErrorCode(int code) {
			mErrorCode = code;
		}
	
		public boolean isSuccess() {
			return mSuccess;
		}
	
		public void setSuccess(boolean success) {
			this.mSuccess = success;
		}
	}
}
