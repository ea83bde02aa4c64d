/*
 * Sets the user's busy period in minutes through setBusyUntil. The response code is mapped with
 * ErrorCode.Colleague. Zero is returned as is; any other code is stored as the app error and null
 * is returned.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSetBusyStatus extends NetReqColleagues {

	private static final String ACTION = "setBusyUntil";
	private int mMinutes;

	public NetReqSetBusyStatus(int minutes) {
		mMinutes = minutes;
	}

	@Override
	public URL makeUrl() throws JSONException {

		JSONObject obj = new JSONObject();
		// Zero minutes sends the string "null" instead of a number. For example, 0 gives
		// {"busyForMinutes":"null"} and 30 gives {"busyForMinutes":30}.
		if (mMinutes == 0) {
			obj.put("busyForMinutes","null");
		}
		else {
			obj.put("busyForMinutes", mMinutes);
		}
		return buildCollUrlWithData(ACTION, obj);
	}

	@Override
	public Object processResponse(String resultStr) {

		int errorCode = ErrorCode.Colleague.toAppCode(getErrorCode(resultStr));

		if (errorCode == 0) {
			return errorCode;
		}
		else {
			setAppErrorCode(errorCode);
			return null;
		}
	}

    @Override
	protected boolean persistOnAppExit() {
        return true;
    }
}
