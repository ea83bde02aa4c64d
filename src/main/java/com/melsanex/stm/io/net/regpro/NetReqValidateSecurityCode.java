package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * call Regpro validateSecurityCode web service to validate the user entered security
 * code
 * 
 */
public class NetReqValidateSecurityCode extends NetReqRegPro {

	private static final String ACTION = "useraccount";
	private static final String SUB_ACTION = "validateSecurityCode";

	private String mEmail; // User's email to be validated
	private String mPasswordResetId;
	private String mSecurityCode; // Input security code to be verified

	/**
	 * Constructor for the net Request
	 * 
	 * @param securityCode
	 *            - Athena security code as entered by the user
	 * @param email
	 *            - Athena user's email address
	 * @param passwordResetId
	 *            - Unique Id returned as part of Email validation
	 */
	public NetReqValidateSecurityCode(String securityCode, String email,
			String passwordResetId) {
		// Argument order is code, email, reset id, unlike the field order.
		mSecurityCode = securityCode;
		mEmail = email;
		mPasswordResetId = passwordResetId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsanex.stm.io.net.regpro.NetReqRegPro#makeUrl()
	 */
	@Override
	public URL makeUrl() throws JSONException {
		// No URL data; email, reset id and code go only in the body from getPostData.
		return buildRegproUrlWithData(ACTION, SUB_ACTION, null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsanex.stm.io.net.regpro.NetReqRegPro#processResponse(java.
	 * lang.String)
	 */
	@Override
	public Object processResponse(String content) {
		// Tri-state: the server's true or false on errcode 0, null on any error.
		Boolean toReturn = null; // Returning type

		try {
			// Validating the response as a JSONObject
			JSONObject jObj = new JSONObject(content);
			// selecting the JSONObject data
			JSONObject data = jObj.getJSONObject("data");
			// Getting response error Code
			int errorCode = data.getInt("errcode");

			// On errcode 0 the answer is the boolean under the "validateSecurityCode" key; the app
			// error code is not set on this path.
			if (errorCode == 0) {
				// If the error code is 0 the response tells whether the security code is valid
				toReturn = data.getBoolean(SUB_ACTION);
			} else {
				// The first listed error decides the app code.
				ArrayList<String> errors = getErrors(content);
				setAppErrorCode(ErrorCode.RegPro.toAppCode(errors.get(0)));
			}
		} catch (JSONException e) {
			toReturn = null;
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
			EPOCLogger.e("NetReqValidateSecurityCode",
					"json Format error while processing response", e);
		}

		return toReturn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsanex.stm.io.net.regpro.NetReqRegPro#getPostData()
	 */
	@Override
	public String getPostData() {
		String value = null;
		
		JSONObject postData = null;

		try {
			postData = new JSONObject();
			postData.put("email", mEmail);
			postData.put("passwordResetId", mPasswordResetId);
			postData.put("securityCode", mSecurityCode);

		} catch (JSONException e) {
			EPOCLogger
					.e("NetReqValidateSecurityCode",
							"Error while creating json object in getPostData()",
							e);
		}

		// value is null only when building the body threw.
		if (postData != null) {
			value = postData.toString();
		}

		return value;
	}

}
