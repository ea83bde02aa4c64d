package com.melsanex.directory.net;

import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class DirectoryResponse
 * 
 * 				Handles JSON Response from the server and update the response error constants
 * 
 */
public class DirectoryResponse extends Response {
	private JSONObject mResponseJSON;
	private HashMap<String, String> mResponseErrors;

	public DirectoryResponse(WebServiceInvocationListener listener, int requestType) {
		super(listener, requestType);
		mResponseErrors = new HashMap<String, String>();
	}

	public JSONObject getResponseObj() {
		return mResponseJSON;
	}

	/**
	 * There are three outcomes. A non-empty top-level errcode gives a general error. A data
	 * errcode of "0" is success and stores the data object. Any other errcode is an error. On
	 * JSONException, such as a missing "data" or "errcode" or a non-object entry in "errors", the
	 * code is EpocGeneralError and getResponseObj stays null.
	 */
	@Override
	public NetError processResponse() {
		NetError.NetErrorCode errorCode = NetError.NetErrorCode.EpocEssNoError;
		JSONObject jsDataPayload;

		if (mResponseJsonString != null) {
			try {
				JSONObject jsResponseObject = new JSONObject(mResponseJsonString);
				String errcodeTopLevel = jsResponseObject.optString("errcode");
				String errmsgTopLevel = jsResponseObject.optString("errmsg");

				// CDS server level error
				if (errcodeTopLevel.length() > 0) {
					EPOCLogger.e("DirectoryResponse - CDS SERVER ERROR  - Log as EpocGeneralerror" + " - "
							+ errcodeTopLevel + ":" + errmsgTopLevel);
					errorCode = NetError.NetErrorCode.EpocGeneralError;
				}
				// data payload error
				else {
					jsDataPayload = jsResponseObject.getJSONObject("data");
					String errcodeDataPayload = jsDataPayload.getString("errcode");

					if (errcodeDataPayload.equals("0")) {
						mResponseJSON = jsDataPayload;
					}
					else {
						// A repeated errcode keeps the last message. When detailed errors are
						// listed, errorCode stays EpocEssNoError, so callers must check
						// getResponseErrors.
						if (jsDataPayload.has("errors")) {
							JSONArray ErrorsJsonArray = jsDataPayload.getJSONArray("errors");
							for (int i = 0; i < ErrorsJsonArray.length(); i++) {
								JSONObject obj = (JSONObject) ErrorsJsonArray.get(i);
								String errcode = obj.getString("errcode");
								String errMsg = obj.getString("errmsg");
								mResponseErrors.put(errcode, errMsg);

								EPOCLogger.e("DirectoryResponse - INTERNAL BUSINESS LOGIC ERROR - " + errcode + ":"
										+ errMsg);
							}
						}
						// no detailed errors: map the payload errcode to a general error
						if (mResponseErrors.size() == 0) {
							EPOCLogger.e("DirectoryResponse - DATA PAYLOAD ERROR"
									+ " -  Log as EpocGeneralerror - " + errcodeDataPayload + ":"
									+ jsDataPayload.getString("errmsg"));
							// A payload errcode of "3" is the one value mapped to an auth failure.
							if (errcodeDataPayload.equals("3")) {
								errorCode = NetError.NetErrorCode.EpocAuthFailedError;
							}
							else {
								errorCode = NetError.NetErrorCode.EpocDataPayloadError;
							}
						}
					}
				}

			} catch (JSONException e) {
				EPOCLogger.e("Error trying to create JSON object: " + e.getMessage());
				e.printStackTrace();
				errorCode = NetError.NetErrorCode.EpocGeneralError;
			}
		}
		else {
			EPOCLogger.e("DirectoryResponse - EMPTY DATA PAYLOAD ERROR  - Log as EpocGeneralerror");
			errorCode = NetError.NetErrorCode.EpocGeneralError;
		}

		return new NetError(errorCode);
	}

	public HashMap<String, String> getResponseErrors() {
		return mResponseErrors;
	}

}
