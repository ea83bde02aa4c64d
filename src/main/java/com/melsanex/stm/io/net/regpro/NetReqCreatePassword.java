/*
 * Replaces a temporary password with a new one. The URL names the useraccount action and the
 * changeTempPassword sub-action, and getPostData sends email, new password and temporary password
 * as JSON. On success processResponse may store a returned token on the current user and returns
 * the raw response. On failure it records an app error code and returns null.
 */
package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to create Password for temp password
 */
public class NetReqCreatePassword extends NetReqRegPro {

    private static final String TOKEN            = "token";
    private static final String ACTION           = "useraccount";
    private static final String SUB_ACTION       = "changeTempPassword";
	private static final String CHANGE_TEMP_PASSWORD = "changeTempPassword";

	String mEmail;
    String mNewPassword;
    String mTempPassword;


    public  NetReqCreatePassword(String email, String newPassword, String tempPassword){
       mEmail = email;
       mNewPassword = newPassword;
       mTempPassword = tempPassword;
    }
    
    @Override
    public URL makeUrl() throws JSONException {
        return buildRegproUrlWithData(ACTION, SUB_ACTION,  null);
    }


    /*
     {
     "data": {
     "errcode" : 0,
     "errdesc" : "success",
     "changeTempPassword" : {
     }
      */ 
	@Override
	public Object processResponse(String jsonResponse) {
		JSONObject result = null;
		Integer errorCode = 0;

		STUser user = null;
		try {
			result = new JSONObject(jsonResponse);
			result = result.getJSONObject("data");
			errorCode = result.getInt("errcode");
			if (errorCode == 0) {
				// The token is optional. Without the changeTempPassword object, a token key or a
				// current user, the call still counts as a success and the stored token is left as
				// it was.
				if (result.has(CHANGE_TEMP_PASSWORD)) {
					JSONObject jsonToken = result
							.getJSONObject(CHANGE_TEMP_PASSWORD);
					if (jsonToken.has(TOKEN) && STUser.getCurrentUser() != null) {
						user = STUser.getCurrentUser();
						user.setUserToken(jsonToken.getString(TOKEN));
					}
				}

				errorCode = 0;
				return jsonResponse;
			} else {
				// Example: errcode 5 with errors ["E1"] maps "E1" through the string overload of
				// toAppCode. With no errors it maps the number 5 through the integer overload
				// instead.
				ArrayList<String> errors = getErrors(jsonResponse);
				if (errors != null && !errors.isEmpty()) {
					String v2ErrorCode = errors.get(0);
					errorCode = ErrorCode.RegPro.toAppCode(v2ErrorCode);
					setAppErrorCode(errorCode);
				} else {
					errorCode = ErrorCode.RegPro.toAppCode(errorCode);
					setAppErrorCode(errorCode);
				}
			}
		} catch (JSONException je) {
			// A body that is not JSON, or that lacks data or errcode, lands here and also returns
			// null.
			EPOCLogger.e("NetReqCreatePassword",
					"Error while processing response in processResponse()", je);
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}

		return null;
	}


    @Override
    public String getPostData() {
        JSONObject request = null;
        String requestString = null;

        try {
            request = new JSONObject();
            request.put("email", mEmail);
            request.put("newPassword", mNewPassword);
            request.put("tempPassword", mTempPassword);
        } catch (JSONException je) {
            EPOCLogger.e("NetReqCreatePassword",
                    "Error while creating json object in getPostData()", je);
        }

        // If a put throws, the keys added before it are still sent.
        if (request != null) {
            requestString = request.toString();
        }

        return requestString;
    }

}//class
