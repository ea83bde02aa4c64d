/*
 * Sends a colleague request that turns notifications about new community enterprise colleagues on
 * or off. makeUrl adds the flag as the string "true" or "false" under "enabled", then builds the
 * URL. processResponse turns the reply's error code into a result.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;

public class NetReqUpdateCEColleagueNotifications extends NetReqColleagues {

	private static final String ACTION = "updateNotificationForNewCommunityEnterpriseColleagues";

	private boolean isEnabled;

	public NetReqUpdateCEColleagueNotifications(boolean isEnabled) {
		this.isEnabled = isEnabled;
	}

	@Override
	public URL makeUrl() throws JSONException {
		String enableStr = isEnabled ? "true" : "false";
		this.putStringData("enabled", enableStr);
		return buildCollUrl(ACTION);
	}

	@Override
	public Object processResponse(String responseBody) {
		int error = getErrorCode(responseBody);
		// Only a zero error code gives a non-null Integer 0; any other code gives null. The mapped
		// app error code is stored in both cases.
		Integer errorInt = error ==  0 ? new Integer(error) : null;
		setAppErrorCode(ErrorCode.Colleague.toAppCode(error));
		return errorInt;
	}
	
	public boolean isEnabled() {
		return isEnabled;
	}
}
