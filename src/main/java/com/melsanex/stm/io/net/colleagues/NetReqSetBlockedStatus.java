/*
 * Blocks or unblocks a colleague through the messages service, sending the colleague id and the
 * flag in the URL data. When the server answers zero and the request was a block, the colleague is
 * also removed from every local group; an unblock changes nothing locally. A non-zero code returns
 * null without setting an app error code here.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.messages.NetReqMessages;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSetBlockedStatus extends NetReqMessages {

	private static final String ACTION = "setBlockedStatusComplete";
	private STColleague mColleague;
	private boolean isBlocked;

	public NetReqSetBlockedStatus(STColleague colleague, boolean blocked) {
		mColleague = colleague;
		isBlocked = blocked;
	}

	@Override
	public URL makeUrl() throws JSONException {

		JSONObject obj = new JSONObject();
		obj.put("colleagueId", mColleague.getId());
		// The flag goes as a string, for example "true", not as a JSON boolean.
		obj.put("blocked", String.valueOf(isBlocked));

		return buildMsgUrlWithData(ACTION, obj);
	}

	@Override
	public Object processResponse(String resultStr) {

		int errorCode = getErrorCode(resultStr);

		if (errorCode == 0) {
			if (isBlocked) {
				removeFromGroups();
			}
			return errorCode;
		} else {
			return null;
		}
	}

	/**
	 * Uses getUserId, not the getId sent to the server. A missing database is skipped, and a
	 * database failure is only logged, so the request still returns zero.
	 */
	private void removeFromGroups() {
		STDataManager db = STAppControl.getInstance().getDatabase();
		if (db != null) {
			try {
				db.removeColleagueFromAllGroups(mColleague.getUserId());
			} catch (EPOCException e) {
				EPOCLogger.e("NetReqSetBlockedStatus", "Failed to remove colleague from groups", e);
			}
		}
	}

    @Override
	protected boolean persistOnAppExit() {
        return true;
    }

}
