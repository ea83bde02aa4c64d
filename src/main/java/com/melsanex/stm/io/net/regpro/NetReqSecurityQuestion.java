package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STSecurityQuestion;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * call Regpro get security question web service to get the list security
 * question. Expected Response is list of security questions along with security
 * question id.
 * 
 */
public class NetReqSecurityQuestion extends NetReqRegPro {

	private static final String ACTION = "useraccount";
	private static final String SUB_ACTION = "getAllSecurityQuestions";

	String mEmail;

	/**
	 * Constructor with the user's email address.
	 */
	public NetReqSecurityQuestion(String email) {
		mEmail = email;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsanex.stm.io.net.regpro.NetReqRegPro#makeUrl()
	 */
	@Override
	public URL makeUrl() throws JSONException {
		// No URL data; the email goes only in the body from getPostData.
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

		// Init variables for the function
		ArrayList<STSecurityQuestion> response = new ArrayList<STSecurityQuestion>();
		// Stays null unless errcode is 0 and every element parses, so callers never get a partial
		// list.
		ArrayList<STSecurityQuestion> returnResponse = null;
		// getAllSecurityQuestions is read before errcode is checked, so an error response lacking
		// that array ends as app code 63 rather than 65.
		try {
			// creating JSON object for the response
			JSONObject jObj = new JSONObject(content);
			// Retrieving the JSON object in object data
			JSONObject data = jObj.getJSONObject("data");
			// After selecting data will have the JSONARRAY for the responses
			JSONArray securityArray = data.getJSONArray("getAllSecurityQuestions");
			// Getting the error code from the response
			int errorCode = data.getInt("errcode");
			// Verifying the response
			if (errorCode == 0) {
				setAppErrorCode(0);
				for (int i = 0; i < securityArray.length(); i++) {
					// Elements must be JSON objects; the server's order is kept.
					STSecurityQuestion secQuestion = STSecurityQuestion.fromJSON((JSONObject) securityArray
							.get(i));
					response.add(secQuestion);
				}
				returnResponse = response;
			} else {
				// Any nonzero errcode maps to 65 regardless of the listed errors.
				setAppErrorCode(ErrorCode.App.ERROR_CODE_GENERAL_SERVER);
			}
		} catch (JSONException e) {
			// Log error
			EPOCLogger
					.e("NetReqSecurityQuestion",
							"Error while processing response in processResponse()",
							e);
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}

		return returnResponse;
	}

	/**
	 * Responsible to build or return the postdata for service call.
	 */
	@Override
	public String getPostData() {
		String value = null;
		// Init Json Object data
		JSONObject postData = null;
		try {
			postData = new JSONObject();
			postData.put("email", mEmail);
		} catch (JSONException e) {
			EPOCLogger.e("NetReqSecurityQuestion",
					"Error while creating json object in getPostData()", e);
		}
		// value is null only when building the body threw.
		if (postData != null) {
			value = postData.toString();
		}

		return value;
	}
}
