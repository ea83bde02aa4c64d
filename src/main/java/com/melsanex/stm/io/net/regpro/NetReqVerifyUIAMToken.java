/*
 * Verifies a UIAM token with the regpro useraccount/verifyUIAMToken action and, when the server
 * accepts it, saves the user authorization it returns. makeUrl sends the token together with a
 * fixed creator value. processResponse checks the base error code, then reads
 * data.verifyUIAMToken.reply, and isUserAthenticated decides from that reply whether to grant
 * access, storing the external user id in mUser along the way. Success returns a non-null Response
 * with app error code 0; every failure returns null with an app error code set.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.epocuser.EPOCUserAuthorization;
import com.melsanex.epocutil.EPOCJSONUtils;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.user.STUserAuthorization;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *This object sends the UIAM token and verifies the same at server
 */
public class NetReqVerifyUIAMToken extends NetReqRegPro {

	private static final String ACTION = "useraccount";
	private static final String SUB_ACTION = "verifyUIAMToken";
		
	private String uiamToken;
	private STUser mUser;

	/**
	 * Built by processResponse with the no-argument constructor and left unfilled, so a success
	 * returns errorCode 0 and refId null.
	 */
	public class Response
	{
		public int errorCode;
		public String refId;
		
		public Response()
		{
			
		}
		
		public Response(int errorCode, String refId)
		{
			this.errorCode = errorCode;
			this.refId = refId;
		}
	}
	
	public NetReqVerifyUIAMToken(String uiamToken)
	{
		this.uiamToken = uiamToken;
		mUser = new STUser();
	}
	
	@Override
	public URL makeUrl() throws JSONException 
	{
		URL theUrl = null;
		
		super.putStringData("uiamToken",  uiamToken);
		// The creator value is the same fixed string on every request.
		super.putStringData("creator", "nc-2");
		theUrl = buildRegproUrl(ACTION, SUB_ACTION);

		return theUrl;
	}
	
	@Override
	public Object processResponse(String response) 
	{
		Integer errorCode = super.getErrorCode(response);
		Response result = new Response();
		
		// Any non-zero code maps to INVALID_USER_CREDENTIALS, whatever errors the reply lists.
		if (errorCode != 0)
		{
			setAppErrorCode(ErrorCode.App.INVALID_USER_CREDENTIALS);
		
			result = null;
			
		}
		else
		{
			setAppErrorCode(0);
		
			try
			{
				JSONObject jsonObject = new JSONObject(response);
				JSONObject data = jsonObject.getJSONObject("data");
				int errcode = data.getInt("errcode");
	
				// Here the user fields sit one level deeper, under reply; a missing
				// verifyUIAMToken or reply object throws and ends in the JSON format error.
				JSONObject verifyRefIdObj = data.getJSONObject("verifyUIAMToken");
				JSONObject replyObject = verifyRefIdObj.getJSONObject("reply");
				if (isUserAthenticated(replyObject, errcode, result))
				{
					HashMap<String, Object> elements = EPOCJSONUtils.mapFromJSON(replyObject);	
					// Both acceptance flags are forced to "1" before the authorization is built,
					// replacing any values the reply carried under those keys.
					elements.put("eulaAccept", "1");
					elements.put("disclaimerAccept", "1");
					
					EPOCUserAuthorization authResp = new STUserAuthorization(elements);
					authResp.save();
					mUser.setAuthorization(authResp);
					STAppControl.getInstance().getPreferenceManager().setUserName(mUser.getusername());
	
				}
				else
				{
					// user could not be authenticated
					setAppErrorCode(ErrorCode.App.ERROR_UNAUTH);
					result = null;
				}
	
			}
			catch (JSONException e)
			{
				EPOCLogger.e("NetReqVerifyRefId", "Json format error while processing response in processResponse()", e);
				setAppErrorCode(ERROR_CODE_JSON_FORMAT);
				result = null;
			}

		}
		
		return result; 
	}
	
	/**
	 * True only when errcode is 0, the user is not deactivated, token is present and non-empty,
	 * and extUserId is present; a JSON type error is logged and gives false.
	 */
	private boolean isUserAthenticated(JSONObject verifyRefIdObj, int errcode, Response result)
	{
		
		boolean isAuthenticated = false;
		String token = null;
		String userId = null;
		boolean isDeactivated = false;


		try
		{
			if (errcode == 0)
			{
				if(verifyRefIdObj.has("token")){
					token = verifyRefIdObj.getString("token");
				}
				if(verifyRefIdObj.has("email")){
					verifyRefIdObj.getString("email");
				}
			
				// optDouble yields NaN for a missing or non-numeric value, so only a value that
				// reads as 1, such as 1 or "1", marks the user deactivated; 0 or a boolean leaves
				// the user active.
				if(verifyRefIdObj.has("isDeactivated")){
					// Read as a number; the user counts as deactivated when the value is 1
					if( verifyRefIdObj.optDouble("isDeactivated") == 1 ) {
						isDeactivated = true;
					}
									
				}
				if(verifyRefIdObj.has("extUserId")){
					mUser.setextUserId(verifyRefIdObj.getString("extUserId"));
					userId = mUser.getextUserId();	
				}
				// if user is deactivated
				if(isDeactivated){
					setAppErrorCode(ErrorCode.App.ERROR_UNAUTH);
				}
				if(!isDeactivated && token != null && token.length() != 0 && userId != null){
					isAuthenticated = true;
				}
			}
			else
			{
				// A non-zero errcode clears the cached authorizations; a failure to clear is only
				// logged before the credentials error is set.
				try {
					EPOCUserAuthorization.clearCachedAuthorizations();
				} catch (IOException e) {
					EPOCLogger.e("NetReqVerifyRefId", "File not found in directory for clearing authorization in isUserAthenticated()", e);
				}
				setAppErrorCode(ErrorCode.App.INVALID_USER_CREDENTIALS);
			}
		}
		catch (JSONException e)
		{
			EPOCLogger.e("NetReqVerifyRefId", "Error while authenticating user in isUserAthenticated()", e);
		}

		return isAuthenticated;
	}
	
	
}
