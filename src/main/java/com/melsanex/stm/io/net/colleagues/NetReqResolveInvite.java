/*
 * Resolves an invitation through the resolveInvitation action, sending invitationCriteriaId in the
 * URL data. A non-zero code is stored as the mapped app error and null is returned, while zero is
 * returned as is. canRetry returns false for this request.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqResolveInvite extends NetReqColleagues {

	private String mCriteriaId = null;

	public NetReqResolveInvite() {
	}

	public NetReqResolveInvite(String criteria) {
		mCriteriaId = criteria;
	}

    private static final String ACTION = "resolveInvitation";
	@Override
	public URL makeUrl() throws JSONException {

		JSONObject obj = new JSONObject();
		// With the no-argument constructor the id is null, and org.json's put with a null value
		// removes the key, so the data object is then empty.
		obj.put("invitationCriteriaId",mCriteriaId);

		return buildCollUrlWithData(ACTION, obj);		
	}
	
	@Override
	public Object processResponse(String resultStr) {

		int errorCode = getErrorCode(resultStr);
		if (errorCode != 0) {
			setAppErrorCode(ErrorCode.Colleague.toAppCode(errorCode));
			return null;
		}
		return errorCode;
	}
	
	@Override
	public boolean canRetry() {
		return false;
	}

    @Override
	protected boolean persistOnAppExit() {
        return true;
    }

}
