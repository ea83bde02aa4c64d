package com.melsanex.stm.io.net.colleagues;

import com.melsanex.stm.data.model.STColleague;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calling this URL sends an invitation to the given user to be your colleague.
 * Pass in a {@link STColleague} to the constructor.
 * 
 */
public class NetReqInviteColleague extends NetReqColleagues {

	private static final String ACTION = "createColleaguesAndInvitationsFromUserList";

	private STColleague mUser;

	public NetReqInviteColleague(STColleague user) {
		super();
		mUser = user;
	}

	@Override
	public URL makeUrl() throws JSONException {
		URL url = null;
		// Only users who are not already colleagues are invited. Otherwise makeUrl returns null.
		boolean attemptInvitation = mUser.getIsColleague() == 0;

		if (attemptInvitation) {
			int[] iArry = new int[1];
			iArry[0] = mUser.getUserId();
			JSONObject jObj = new JSONObject();
			JSONArray ids = new JSONArray();
			// The server takes a list, so the single id is sent as a one-element array.
			ids.put(iArry[0]);
			jObj.put("userIdList", ids);
			url = buildCollUrlWithData(ACTION, jObj);
		}

		return url;
	}

	@Override
	public Object processResponse(String json) {
		return getErrorCode(json);
	}

}
