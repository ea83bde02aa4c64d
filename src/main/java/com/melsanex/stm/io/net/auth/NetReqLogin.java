/*
 * Builds and handles the login request. makeUrl adds fixed request parameters and the device ID
 * and builds the "ecomauthenticate" URL, getPostData puts the credentials in a JSON body, and
 * processResponse reads data.errcode and data.auth_data from the reply. On an accepted login the
 * auth data is saved as an STUserAuthorization and attached to mUser, which also receives
 * extUserId. processResponse reports the outcome through setAppErrorCode and returns a
 * LoginResponse only for an accepted login, otherwise null.
 */
package com.melsanex.stm.io.net.auth;

import android.content.Context;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocuser.EPOCUserAuthorization;
import com.melsanex.epocutil.EPOCCryptoUtils;
import com.melsanex.epocutil.EPOCJSONUtils;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.user.STUserAuthorization;
import com.melsanex.stm.util.STMUtil;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the name indicates, this class serves the network request for user login.
 * It makes a URL, fills the post body with the login data and processes
 * the response.
 */
public class NetReqLogin extends NetReqAuth {

	private LoginResponse mResponse;
	private String mUsername;
	private String mPassword;
	private STUser mUser;
	
	private final String ATHENA_TEMP_PASSWORD = "aNetTempPwd";
	private final String ATHENA_PASSWORD_EXPIRED = "aNetPwdExpired";
	
	public NetReqLogin(STUser user, String password) {
		mUser = user;
		mUsername = user.getusername();
		mPassword = password;
	}
	
	/**
	 * Creates a bare STUser holding only the username; processResponse later fills in its
	 * extUserId and authorization.
	 */
	public NetReqLogin(String username, String password) {
		mUsername = username;
		mPassword = password;
		mUser = new STUser();
		mUser.setusername(username);
	}
	
	public LoginResponse getResponse() {
		return mResponse;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		putStringData("datatype", "json");
		putStringData("platform", "15");
		putStringData("campaignId", "1");
		putStringData("athenaEnv", STMUtil.getAthenaNetUrl());
		
		String androidid = "";
        // A failure to read the device ID is rethrown as JSONException, the checked exception
        // makeUrl declares, so no URL is built without a deviceId.
        try {
        	androidid = STAppControl.getInstance().getDeviceManager().getDeviceId(STAppControl.getInstance().getContext());
        } catch (EPOCException e) {
        	throw new JSONException("NetReqLogin :- No device ID" + e.getMessage());
        }
        putStringData("deviceId", androidid);
		
		return buildPostAuthUrl("ecomauthenticate");
	}
	
	/**
	 * The body carries the username, the password passed through EPOCCryptoUtils.computeOneValue,
	 * and the password as given; null is returned only if building the object throws.
	 */
	@Override
	public String getPostData() {
		String encPassword = EPOCCryptoUtils.computeOneValue(mPassword);
		JSONObject requestObject = null;
		
		try {
		    requestObject = new JSONObject();
		    requestObject.put("username", mUsername);
		    requestObject.put("password", encPassword);
		    requestObject.put("plainPassword", mPassword);
		} catch (JSONException e) {
			EPOCLogger.e("NetReqLogin", "Error while creating json object in getPostData()", e);
		}
	    
	    if (requestObject != null) {
	    	return requestObject.toString();
	    } else {
	    	return null;
	    }
	}
	
	/**
	 * App error codes are 0 for the three accepting branches and 90 when isUserAthenticate returns
	 * false. A non-zero errcode gives INVALID_USER_CREDENTIALS. ERROR_CODE_JSON_FORMAT is set when
	 * the reply is not JSON or lacks data, errcode or, on errcode 0, auth_data.
	 */
	@Override
	public Object processResponse(String response) {
		LoginResponse loginResponse = new LoginResponse();
		JSONObject jsonResponse = null;
		LoginResponse res = null;
		
		try {
            jsonResponse = new JSONObject(response);
			JSONObject data = jsonResponse.getJSONObject("data");
			int errorCode = data.getInt("errcode");
			
			if(errorCode == 0 ){
				// auth_data is needed only on success; a refusal may come without it.
				JSONObject authdata = data.getJSONObject("auth_data");
				this.setAppErrorCode(0);
				
				// The temporary-password check runs first, so auth data with both flags set to "1"
				// gives userType "athenaNet" and leaves isPasswordExpired false. These two
				// branches save the authorization without the token and email checks.
				if(this.isAthenaNetTempPassword(authdata)){					
					loginResponse.userType = "athenaNet";
					setAuthorisation(authdata);
					res = loginResponse;
				} else if (this.isAthenaNetPasswordExpired(authdata)) {
					loginResponse.isPasswordExpired = true;
					setAuthorisation(authdata);
					res = loginResponse;
				} else if (this.isUserAthenticate(authdata, errorCode, loginResponse)){
					HashMap<String, Object> auth = EPOCJSONUtils.mapFromJSON(authdata);
					STUserAuthorization userAuthorization = new STUserAuthorization(auth);
					userAuthorization.save();
					mUser.setAuthorization(userAuthorization);
					STAppControl.getInstance().getPreferenceManager().setUserName(mUser.getusername());
					res = loginResponse;
				} else {
					this.setAppErrorCode(90);
				}

				// refresh the CL user ID after a successful login
				if (res != null) {
					STAppControl.getInstance().refreshCLUserId();
				}
				
			} else {
				this.setAppErrorCode(ErrorCode.App.INVALID_USER_CREDENTIALS);
			}
	    } catch (JSONException e) {
	    	this.setAppErrorCode(ERROR_CODE_JSON_FORMAT);
	    	EPOCLogger.e("NetReqLogin", "Error while processing response in processResponse()", e);
	    }
	    
	    return res;
	}
	
	/**
	 * Reads versionName from the package manager; any exception, not only a missing package, falls
	 * back to "1".
	 */
	@Override
	protected String getAppVersion() {
		Context applicationContext = STAppControl.getInstance().getContext();
		String appVersion = null;
		try {
			appVersion = applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
		} catch (Exception nameNotFoundException) {
			EPOCLogger.e("NetReqLogin", "App version name is not found", nameNotFoundException);
			appVersion = "1";
		}
		return appVersion;
	}
	
	/**
	 * True only when the key exists and its value reads as "1" ignoring case; a missing key or a
	 * read error gives false.
	 */
	private boolean isAthenaNetTempPassword(JSONObject response) {
		try {
			if (response.has(ATHENA_TEMP_PASSWORD)) {
				String tmpPwd = response.getString(ATHENA_TEMP_PASSWORD);
				return tmpPwd.equalsIgnoreCase("1");
			}
		} catch (JSONException e) {
			EPOCLogger.e("NetReqLogin", "Error while checking athenaNet temp password in isAthenaNetTempPassword() ", e);
		}
		return false;
	}
	
	/**
	 * Rejects a deactivated account, a missing or empty token, a missing extUserId, or a missing
	 * email unless isAhUser is true. Example: token "t", extUserId present, no email and isAhUser
	 * true passes; the same data with isAhUser false fails.
	 */
	private boolean isUserAthenticate(JSONObject response, int errorCode, LoginResponse loginResponse){
		// Check that the auth data holds a valid, active user
        try {
        	String token = null;
        	String email = null;
        	String extUserId = null;
        	boolean isDeactivated = false;        	
        	
            if (response.has("token")) {            	
            	token = response.getString("token");
            }
            if(response.has("email")) {
            	email = response.getString("email");
            }
            if(response.has("isDeactivated")) {
            	isDeactivated = response.getBoolean("isDeactivated");
            }
            
			// extUserId is written to mUser before the checks, so it stays set even when the
			// method returns false.
			if(response.has("extUserId")) {
            	mUser.setextUserId(response.getString("extUserId"));
            	extUserId = mUser.getextUserId();
            }
			
			boolean isAthenaUser = false;
			if (response.has("isAhUser")) {
				isAthenaUser = response.optBoolean("isAhUser");
			}
			
			if (isDeactivated==true) {
				this.setAppErrorCode(ErrorCode.App.ERROR_UNAUTH);
			} else if(token == null || token.length() == 0  || extUserId == null || (!isAthenaUser && email == null)){
				// On rejection the cached authorizations are cleared; an IOException there is only
				// logged and the rejection still proceeds.
				try {
					EPOCUserAuthorization.clearCachedAuthorizations();
				} catch (IOException e) {
					EPOCLogger.e("NetReqLogin", "File not found in directory for clearing authorization in unauthenticateUser() !!!", e);
				}
				String athenaNetError = null;
				// aNetErrorMsg takes precedence over errorMsg; with neither key athenaNetError is
				// set to null.
				if (response.has("aNetErrorMsg")){            	
					athenaNetError = response.getString("aNetErrorMsg");
				}else if (response.has("errorMsg")){            	
					athenaNetError = response.getString("errorMsg");
				}
				
				loginResponse.athenaNetError = athenaNetError;
				return false;
			} else {
				return true;
			}
		} catch (JSONException e) {
			EPOCLogger.e("NetReqLogin", "Error while checking user authentication in isUserAthenticate() ", e);
		}
		// A JSONException, for example an isDeactivated value that is not a boolean, is logged and
		// treated as a rejection.
		return false;
	}
	
	private boolean isAthenaNetPasswordExpired(JSONObject response) {
	    try {
	    	if (response.has(ATHENA_PASSWORD_EXPIRED)) {
	    		String pwdExpired = response.getString(ATHENA_PASSWORD_EXPIRED);
	    		
	    		return pwdExpired.equalsIgnoreCase("1");
	    	}
		} catch (JSONException e) {
			EPOCLogger.e("NetReqLogin", "Error while checking athenaNet password expiration in isAthenaNetPasswordExpired() ", e);
		}
		return false;
	}
	
	/**
	 * Converts the whole auth data object to a map, saves it as an STUserAuthorization and
	 * attaches it to mUser.
	 */
	private void setAuthorisation(JSONObject response) {
		HashMap<String, Object> auth = EPOCJSONUtils.mapFromJSON(response);
		STUserAuthorization userAuthorization = new STUserAuthorization(auth);
		userAuthorization.save();
		mUser.setAuthorization(userAuthorization);
	}
	
	/**
	 * Returned by processResponse; userType is set only on the temporary-password path and
	 * isPasswordExpired only on the expiry path.
	 */
	public class LoginResponse {
		public String userType;
		public String athenaNetError;
		public boolean isPasswordExpired;
	}
}
