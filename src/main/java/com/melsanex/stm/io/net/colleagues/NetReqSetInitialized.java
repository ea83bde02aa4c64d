/*
 * Calls setInitialized with an empty JSON data object and reports that the request can be retried.
 * processResponse returns toAppCode of zero on success and null for any other code.
 */
package com.melsanex.stm.io.net.colleagues;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSetInitialized extends NetReqColleagues {

	private static final String ACTION = "setInitialized";

	@Override
	public URL makeUrl() throws JSONException {
		JSONObject obj = new JSONObject();
		return buildCollUrlWithData(ACTION, obj);
	}

	@Override
	public boolean canRetry() {
		return true;
	}

	@Override
	public Object processResponse(String resultStr) {

		Object result = null;

		int errorCode = getErrorCode(resultStr);

		if (errorCode == 0) {
			result = toAppCode(errorCode);
		}
		return result;
	}

    @Override
	protected boolean persistOnAppExit() {
        return true;
    }
    
}
