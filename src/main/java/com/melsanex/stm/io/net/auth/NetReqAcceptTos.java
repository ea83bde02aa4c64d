/*
 * Sends the user's acceptance of the EULA and disclaimer to the auth service and records the
 * result locally. A constructor fixes the four agreement values, makeUrl puts them plus the
 * username into the request data, and processResponse stores the server's accepted flags on the
 * current user.
 */
package com.melsanex.stm.io.net.auth;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.user.STUser;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqAcceptTos extends NetReqAuth{
	
	private static final String ACTION         ="ecomaccept";
	
	private String mEulaTextVersion;
	private String mDisclaimerTextVersion;
	private String mAcceptEula;
	private String mAcceptDisclaimer;

	/**
	 * Copies the current user's stored versions and accept flags, so a current user must exist
	 * when this runs.
	 */
	public NetReqAcceptTos(){
		mEulaTextVersion		= STUser.getCurrentUser().geteulaTextVersion();
		mDisclaimerTextVersion	= STUser.getCurrentUser().getdisclaimerTextVersion();
		mAcceptEula 			= STUser.getCurrentUser().geteulaAccept();
		mAcceptDisclaimer 		=  STUser.getCurrentUser().getdisclaimerAccept();
	}
	
	/**
	 * Marks both agreements accepted ("y") for the given text versions.
	 */
	public NetReqAcceptTos(String eulaTextVersion, String disclaimerTextVersion){
		mEulaTextVersion		= eulaTextVersion;
		mDisclaimerTextVersion	= disclaimerTextVersion;
		mAcceptEula 			= "y";
		mAcceptDisclaimer 		=  "y";
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		putStringData("disclaimerAccept",mAcceptDisclaimer);
		putStringData("eulaAccept",mAcceptEula);
		putStringData("eulaTextVersion",mEulaTextVersion);
		putStringData("disclaimerTextVersion",mDisclaimerTextVersion);
		putStringData("username",STUser.getCurrentUser().getusername());
		// buildAuthUrl sends all values put above as one JSON "data" parameter under the
		// "ecomaccept" action.
		return buildAuthUrl(ACTION);
	}

	@Override
	public Object processResponse(String responseString) {
		int result=0;
		try {
			JSONObject response = new JSONObject(responseString);
			JSONObject auth_data = response.getJSONObject("data");
			result = auth_data.getInt("errcode");

			// A missing "auth_data", "eulaAccept" or "disclaimerAccept" key throws JSONException
			// and ends as ERROR_CODE_JSON_FORMAT.
			if(result == 0){
				JSONObject data = auth_data.getJSONObject("auth_data");
				if(data != null){
					STUser user = STUser.getCurrentUser();
					if(user != null) {
						user.acceptAgreements(data.getString("eulaAccept"),data.getString("disclaimerAccept"));
						STAppControl.getInstance().getPreferenceManager().setNewEulaAgree(user.userID());
					}
				}else
					result = ERROR_CODE_JSON_FORMAT;

			}
		} catch (JSONException e) {
			EPOCLogger.e("NetReqAcceptTos", "error parsing response JSON", e);
			result = ERROR_CODE_JSON_FORMAT;
		}
		// Success returns the boxed 0; any error code returns null.
		setAppErrorCode(result);
		//TODO: fix this... we should return true or false, enum, something other than null
		return (result==0)? result : null;
	}

}
