/*
 * Verifies a reference id with the regpro useraccount action and, when the server accepts it,
 * saves the user authorization it returns. makeUrl sends the id to verifyANetRefId for SSO users
 * and to verifyRefId otherwise. processResponse first checks the base error code, then reads
 * data.verifyRefId, and isUserAthenticated decides from it whether to grant access, storing the
 * external user id in mUser along the way. Success returns a non-null Response with app error code
 * 0. Every failure returns null, and an app error code is recorded unless an SSO failure lists no
 * errors.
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
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *This object send the encoded string received from URL and verifies the same at server
 */
public class NetReqVerifyRefId extends NetReqRegPro {

	private static final String ACTION = "useraccount";
	private static final String SUB_ACTION = "verifyRefId";
	private static final String SUB_ACTION_ATHENA_NET_SSO = "verifyANetRefId";
	
	private String mRefId;
	private STUser mUser;
	private boolean mIsAthenaNetSSOUser;
	
	/**
	 * processResponse builds this with the no-argument constructor and does not fill it, so on
	 * success errorCode is 0 and refId is null.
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
	
	public NetReqVerifyRefId(String refId, boolean isAtheNetSSOUser)
	{
		mRefId = refId;
		mIsAthenaNetSSOUser = isAtheNetSSOUser;

		// Fresh user object: isUserAthenticated fills in its external user id, and processResponse
		// then gives it the saved authorization.
		mUser = new STUser();
	}
	
	@Override
	public URL makeUrl() throws JSONException 
	{
		URL theUrl = null;
		
		// Adds the id to the request data before the URL is built.
		super.putStringData("refId",  mRefId);
	
		theUrl = buildRegproUrl(ACTION, mIsAthenaNetSSOUser ? SUB_ACTION_ATHENA_NET_SSO : SUB_ACTION);

		return theUrl;
	}
	
	@Override
	public Object processResponse(String response) 
	{
		// Any non-zero value from the base check fails the request without parsing the verifyRefId
		// object.
		Integer errorCode = super.getErrorCode(response);
		Response result = new Response();
		
		if (errorCode != 0)
		{
			if(mIsAthenaNetSSOUser){
				ArrayList<String> errorModuleList = getErrors(response);	
				// If the error list is null or empty, no app error code is set on this path.
				if(errorModuleList!=null && !errorModuleList.isEmpty()){
					// Only the first error is mapped to an app error code
					setAppErrorCode(ErrorCode.RegPro.toAppCode(errorModuleList.get(0)));
				}
			}
			else{
				setAppErrorCode(ErrorCode.App.INVALID_USER_CREDENTIALS);
			}

			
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
	
				JSONObject verifyRefIdObj = data.getJSONObject("verifyRefId");
	
	
				// This check has to run before the authorization is built, because it is what
				// stores extUserId in mUser.
				if (isUserAthenticated(verifyRefIdObj, errcode, result))
				{
					// Every field of verifyRefId becomes an authorization element. The
					// authorization is saved before it is attached to mUser and before the user
					// name is written to the preferences.
					HashMap<String, Object> elements = EPOCJSONUtils.mapFromJSON(verifyRefIdObj);				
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
	 * Returns true only when errcode is 0, isDeactivated is absent or false, token is present and
	 * non-empty, and extUserId is present. A value of the wrong type, such as an isDeactivated
	 * that is neither a boolean nor "true"/"false", throws inside the try, is logged, and gives
	 * false.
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
				if(verifyRefIdObj.has("isDeactivated")){
					isDeactivated = verifyRefIdObj.getBoolean("isDeactivated");	
				}
				if(verifyRefIdObj.has("extUserId")){
					mUser.setextUserId(verifyRefIdObj.getString("extUserId"));
					userId = mUser.getextUserId();	
				}
				// if user is deactivated
				if(isDeactivated){
					// A deactivated user is not authenticated, even when a token and a user id are present.
					setAppErrorCode(ErrorCode.App.ERROR_UNAUTH);
				}
				if(!isDeactivated && token != null && token.length() != 0 && userId != null){
					isAuthenticated = true;
				}
			}
			else
			{
				// A non-zero errcode clears the cached authorizations first; a failure to clear is
				// only logged, and the credentials error is still set.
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
