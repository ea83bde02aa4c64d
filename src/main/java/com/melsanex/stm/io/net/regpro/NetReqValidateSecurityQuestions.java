package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STSecurityQuestion;
import com.melsanex.stm.data.model.STSecurityQuestionByEmail;
import com.melsanex.stm.ui.error.ErrorCode;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * call Regpro validateSecurityQuestions web service to validate the user
 * answered security questions.
 * 
 */
public class NetReqValidateSecurityQuestions extends NetReqRegPro {

	private static final String ACTION = "useraccount";
	private static final String SUB_ACTION = "validateSecurityQuestions";

	// Holds the Email to be validated
	private String mEmail;
	// Holds the unique ID which is returned from a call to validate Email
	private String mPasswordResetId;
	// Holds the list of Questions.
	private List<STSecurityQuestion> mQuestions;

	/**
	 * Constructor for the net request Get
	 * 
	 * @param email
	 *            - The user's email address
	 * @param passwordResetId
	 *            - Unique Id returned as part of Email validation
	 * @param questions
	 *            - List of questions to be validated
	 */
	public NetReqValidateSecurityQuestions(String email,
			String passwordResetId, List<STSecurityQuestion> questions) {
		super();
		this.mEmail = email;
		mPasswordResetId = passwordResetId;
		this.mQuestions = questions;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsanex.stm.io.net.regpro.NetReqRegPro#makeUrl()
	 */
	@Override
	public URL makeUrl() throws JSONException {
		// No URL data; email, reset id and answers go only in the body from getPostData.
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
		// Init a STSecurityQuestionByEmail object
		STSecurityQuestionByEmail response = new STSecurityQuestionByEmail();
		// Stays null unless errcode is 0 and all five fields parse, so a partly filled object is
		// never returned.
		STSecurityQuestionByEmail resposeReturn = null;

		try {
			// Creating a json Object from the response
			JSONObject jObj = new JSONObject(content);
			// Getting the object data
			JSONObject data = jObj.getJSONObject("data");
			// Getting the error code from the response
			int errorCode = data.getInt("errcode");

			// A wrong answer still arrives with errcode 0; the success flag, attemptsRemaining and
			// timeToUnlock carry it. Each of the five fields is required, and a missing one ends
			// as app code 63.
			if (errorCode == 0) {
				// Getting the JSONObject from the data response
				JSONObject jo = data.getJSONObject(SUB_ACTION);
				// Populating the object with the jo
				response.setAttemptsRemaining(jo.getInt("attemptsRemaining"));
				response.setIsAHUser(jo.getBoolean("isAHUser"));
				response.setSuccess(jo.getBoolean("success"));
				response.setTimeToUnlock(jo.getString("timeToUnlock"));
				response.setToken(jo.getString("token"));
				resposeReturn = response;
			} else {
				// The first listed error decides the app code.
				ArrayList<String> errors = getErrors(content);
				setAppErrorCode(ErrorCode.RegPro.toAppCode(errors.get(0)));
			}

		} catch (JSONException e) {
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
			EPOCLogger
					.e("NetReqValidateSecurityQuestions Json format error");
		}

		return resposeReturn;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsanex.stm.io.net.regpro.NetReqRegPro#getPostData()
	 */
	@Override
	public String getPostData() {
		// Init Json Object data
		JSONObject postData = null;
		// Init the json Array for the questions
		JSONArray jArr = null;
		try {
			jArr = new JSONArray();
			// A null question list sends an empty array instead of failing.
			if (mQuestions != null) {
				for (STSecurityQuestion sq : mQuestions) {
					JSONObject jo = new JSONObject();
					// Each entry pairs the question id with the user's answer, in list order.
					jo.put("questionId", sq.getmSecurityQuestionId());
					jo.put("userAnswer", sq.getUserAnswer());
					jo.put("userAnswer", sq.getUserAnswer());
					jArr.put(jo);
				}
			}

			postData = new JSONObject();
			postData.put("email", mEmail);
			postData.put("passwordResetId", mPasswordResetId);
			postData.put("securityQuestionAnswerList", jArr);

		} catch (JSONException e) {
			EPOCLogger.e("NetReqValidateSecurityQuestions",
					"Error while creating json object in getPostData()", e);
		}

		// Null only when building the body threw.
		if (postData != null) {
			return postData.toString();
		}
		return null;
	}

}
