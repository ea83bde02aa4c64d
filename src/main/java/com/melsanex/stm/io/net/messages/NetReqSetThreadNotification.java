/*
 * Switches notifications for one thread on or off on the server and returns the raw server error
 * code. threadId and the flag (as the string "true" or "false") are staged through the inherited
 * data helpers. persistOnAppExit is overridden to return true.
 */
package com.melsanex.stm.io.net.messages;

import java.net.URL;

import org.json.JSONException;

public class NetReqSetThreadNotification extends NetReqMessages {

	private static final String ACTION = "setNotificationOnForThread";

	private int mThreadId;
	private String mNotificationOn;

	public NetReqSetThreadNotification(int threadId, boolean isNotificationOn) {
		mThreadId = threadId;
		mNotificationOn = isNotificationOn ? "true" : "false";
	}

	@Override
	public URL makeUrl() throws JSONException {
		URL url = null;

		// Values must be staged before buildMsgUrl, which serialises the staged data into the
		// "data" parameter.
		putIntData("threadId", mThreadId);
		putObjectData("notificationOn", mNotificationOn);
		url = buildMsgUrl(ACTION);

		return url;
	}

	@Override
	public Object processResponse(String msgResponseString) {
		return getErrorCode(msgResponseString);
	}
	
	@Override
	protected boolean persistOnAppExit() {
		return true;
	}

}
