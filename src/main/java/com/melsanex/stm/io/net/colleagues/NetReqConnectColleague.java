/*
 * Sends a connection request to one user who is not yet a colleague, optionally with a custom
 * message, and returns the new colleague ID from the reply. makeUrl builds the userList payload.
 * processResponse reads data.errcode and the first colleagueCreateResults entry, storing the
 * outcome with setAppErrorCode.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqConnectColleague extends NetReqColleagues {

	private static final String ACTION = "connectFromUserList";
	
	private static final String JSON_CONNECTED_ID = "colleagueId";
	private static final String JSON_CUSTOM_MESSAGE = "customMessage";
	private static final String JSON_USERID_LIST = "userList";
	private static final String JSON_CONNECT_USER_ID = "connectUserId";
	private static final String JSON_RESULT_CODE = "result";
	private static final String JSON_CONNECT_RESULTS = "colleagueCreateResults";
	
	/**
	 * processResponse accepts either of these result values, as long as colleagueId is also
	 * present.
	 */
	private static final int RESULT_SUCCESS = 6;
	private static final int RESULT_ALREADY_COLLEAGUES = 4;
	
	private String mCustomMessage;
	private STColleague mUser;
	
	public NetReqConnectColleague(STColleague user, String message) {
		super();
		
		mUser = user;
		mCustomMessage = message;
	}
	
	/**
	 * Returns a null URL when getIsColleague() is not 0. Otherwise the payload is
	 * {"userList":[{"connectUserId":id}]}, plus customMessage when one was given.
	 */
	@Override
	public URL makeUrl() throws JSONException {
		if (mUser.getIsColleague() == 0) {
			int userId[] = {mUser.getUserId()};
			final JSONObject postData = new JSONObject();
			final JSONArray users = new JSONArray();
			final JSONObject user = new JSONObject();
			
			user.put(JSON_CONNECT_USER_ID, userId[0]);
			if (mCustomMessage != null) {
				user.put(JSON_CUSTOM_MESSAGE, mCustomMessage);
			}
			users.put(user);
			postData.put(JSON_USERID_LIST, users);
			
			return this.buildCollUrlWithData(ACTION, postData);
		} else {
			return null;
		}
	}

	/**
	 * Returns the colleague ID or null. Example: result 4 with colleagueId 17 returns 17 with app
	 * code 0, while result 6 without colleagueId returns null with
	 * ERROR_CONNECTION_REQUEST_FAILED. A non-zero errcode goes to setErrorFromResponse, then the
	 * final setAppErrorCode stores that errcode as it stands.
	 */
	@Override
	public Object processResponse(String response) {
	  int errorCode;
		Integer colleagueId = null;
		try {
			final JSONObject rootResponse = new JSONObject(response);
			final JSONObject data = rootResponse.getJSONObject("data");
			
			errorCode = data.getInt("errcode");
			if (errorCode == 0) {
				JSONArray friendResults = data.getJSONArray(JSON_CONNECT_RESULTS);
				JSONObject friendResult = friendResults.getJSONObject(0);
				int result = friendResult.getInt(JSON_RESULT_CODE);
				if (((result == RESULT_SUCCESS) || (result == RESULT_ALREADY_COLLEAGUES)) && friendResult.has(JSON_CONNECTED_ID)) {
					colleagueId = friendResult.optInt(JSON_CONNECTED_ID);
				} else {
					errorCode = ErrorCode.App.ERROR_CONNECTION_REQUEST_FAILED;
				}
			} else {
				this.setErrorFromResponse(data);
			}
		} catch (JSONException e) {
			errorCode = ERROR_CODE_JSON_FORMAT;
			EPOCLogger.e("NetReqConnectColleague", "Error while processing response in processResponse()", e);
		}
		
		this.setAppErrorCode(errorCode);
		return colleagueId;
	}

	@Override
  protected boolean persistOnAppExit() {
    return true;
  }	
}
