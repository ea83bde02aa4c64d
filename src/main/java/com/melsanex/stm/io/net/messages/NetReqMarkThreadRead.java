/*
 * Tells the server which message was last read in a thread and returns the raw server error code
 * from the reply. threadId and messageId are sent as one JSON "data" parameter. persistOnAppExit
 * is overridden to return true.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqMarkThreadRead extends NetReqMessages {

	private static final String ACTION = "updateLastMessageRead";
	private int mThreadId;
	private int mLastMessageId;

	public NetReqMarkThreadRead(int threadId, int msgId) {
		mThreadId = threadId;
		mLastMessageId = msgId;
	}

	@Override
	public URL makeUrl() {
		URL url = null;

		try {
			JSONObject data = new JSONObject();
			data.put("threadId", mThreadId);
			data.put("messageId", mLastMessageId);
			url = buildMsgUrlWithData(ACTION, data);
		} catch (JSONException je) {
			// A JSON failure is logged and makeUrl returns null.
			EPOCLogger.e(this.getClass().getName() + ": Cannot build url", je);
		}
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
