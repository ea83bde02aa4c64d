/*
 * Base for group requests that share the standard reply handling. processStandardResponse reads
 * data.errcode and converts it. On 0 it calls the postSuccessResponseProcess hook, which
 * subclasses override for local database work, and returns 0. In any other case it shows a toast
 * with the raw body and returns null.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for group requests that share the standard error-code response
 * handling.
 */
public abstract class NetReqGroups extends NetReqColleagues{
	
	public Object processStandardResponse(String json) {
		int errorCode;
		Integer returnInt = null;
		try {
			errorCode = new JSONObject(json).getJSONObject("data").getInt("errcode");
			int appErrorCode = toAppCode(errorCode);
			// The code is converted twice before storage: first by toAppCode, then by
			// ErrorCode.Colleague.toAppCode. The zero check uses only the first conversion.
			setAppErrorCode(ErrorCode.Colleague.toAppCode(appErrorCode));

			if (appErrorCode == 0) {
				returnInt = appErrorCode;
				// The hook runs before this method returns, on the same thread.
				postSuccessResponseProcess();
			}
		} catch (JSONException e) {
			EPOCLogger.e("GROUPS", "RESPONSE: Exception", e);
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}

		if ((returnInt == null)) {
			// The toast is shown both for server error codes and for parse failures.
			showToast(this.getClass().toString(), json, null);
		}
		return returnInt;
	}

	/**
	 * No-op by default, for requests that need no local follow-up.
	 */
	public void postSuccessResponseProcess() {

	}

}
