/*
 * Posts a text reply, given as message segments, to an existing thread and updates the local draft
 * that stood in for it. makeUrl serialises the segments into a "body" array and sends threadId as
 * a string. On success processResponse stores the server's newMessageId against the draft, sets it
 * to state 2 and starts a sync. Every failure sets the draft to state 4 instead. Retries are
 * disabled.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.sqllite.STDataManager;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqReply extends NetReqMessages {

	private static final String ACTION = "addMessageToThread";

	/**
	 * Stays -1 until the server returns a message id. Failure paths therefore write -1 as the
	 * draft's real id.
	 */
	int mDraftId = -1;
	int mRealMessageId = -1;

	int mThreadId;
	ArrayList<STMessageSegment> mSegments;

	public NetReqReply(int threadId, ArrayList<STMessageSegment> segments, int draftId) {
		mThreadId = threadId;
		mSegments = segments;
		// Lets processResponse run on a null response so the draft still moves to state 4.
		setCanProcessEmptyResponse(true);

		mDraftId = draftId;
	}

	private void updateDraftReply(int newState) {
		STDataManager db = STAppControl.getInstance().getDatabase();

		// The real id is written before the state, using whatever mRealMessageId holds at that
		// moment.
		db.updateDraftMessageRealId(mDraftId, mRealMessageId);
		db.updateDraftMessageState(mDraftId, newState);
	}

	@Override
	public URL makeUrl() throws JSONException {
		URL url = null;
		JSONObject data = new JSONObject();
		JSONArray segmentsData = new JSONArray();
		for (int i = 0; i < mSegments.size(); ++i) {
			segmentsData.put(mSegments.get(i).getJSONObject());
		}

		data.put("body", segmentsData);
		data.put("threadId", String.valueOf(mThreadId));

		url = buildMsgUrlWithData(ACTION, data);
		return url;
	}

	@Override
	public Object processResponse(String msgResponseString) {
		ReplyResult result = null;
		JSONObject data = null;
		// 65 is the app error used whenever the reply cannot be used.
		int errCode = 65;

		if (null != msgResponseString) {
			try {
				JSONObject json = new JSONObject(msgResponseString);
				data = json.getJSONObject("data");
				errCode = toAppCode(data.getInt("errcode"));
				if (errCode == 0) {

					result = new ReplyResult();
					int msgId = data.getInt("newMessageId");
					// A newMessageId of -1 counts as failure even though errcode was 0.
					if (msgId != -1) {
						mRealMessageId = msgId;
						updateDraftReply(2);

						STAppControl.getInstance().performSync(true, false,
								false);
						result.setMessageId(msgId);
					} else {
						errCode = 65;
						updateDraftReply(4);
					}
					// A result object exists only on the errcode-0 path. All other paths return
					// null and report through the app error code.
					result.setErrorCode(errCode);

				} else {
					updateDraftReply(4);
				}
			} catch (JSONException e) {
				EPOCLogger
						.e("NetReqReply",
								"JSON parsing error while processing response in processResponse()",
								e);
				updateDraftReply(4);
				errCode = 65;
			}
		} else {
			updateDraftReply(4);
			// A null response is reported as ERROR_CODE_NETWORK rather than 65.
			errCode = ERROR_CODE_NETWORK;
		}

		setAppErrorCode(errCode);

		return result;
	}

	@Override
	public boolean canRetry() {
		return false;
	}
	
	static public class ReplyResult {
		int errorCode;
		int messageId;

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getMessageId() {
			return messageId;
		}

		public void setMessageId(int messageId) {
			this.messageId = messageId;
		}
	}

}
