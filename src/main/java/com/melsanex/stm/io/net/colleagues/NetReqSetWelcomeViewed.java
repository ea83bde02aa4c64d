/*
 * Sends the plain "setWelcomeViewed" colleague action with no extra parameters, and returns
 * Integer 0 on success or null on failure.
 */
package com.melsanex.stm.io.net.colleagues;

import java.net.URL;

import org.json.JSONException;

public class NetReqSetWelcomeViewed extends NetReqColleagues {

	/**
	 * Action, "setWelcomeViewed".
	 */
	private final static String ACTION = "setWelcomeViewed";

	@Override
	public URL makeUrl() throws JSONException {
		return buildCollUrl(ACTION);
	}

	@Override
	public Object processResponse(String responseString) {
		// The raw server code is mapped to an app code before it is recorded, so the zero test
		// below checks the mapped value.
		int errorCode = toAppCode(getErrorCode(responseString));
		setAppErrorCode(errorCode);

		return (errorCode == 0) ? new Integer(errorCode)
				: null;
	}

}
