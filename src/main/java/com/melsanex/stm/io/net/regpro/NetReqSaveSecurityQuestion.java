package com.melsanex.stm.io.net.regpro;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.ui.fragment.SecurityQuestionFragment;
import com.melsanex.stm.user.STUser;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * call Regpro save security question web service to save the security
 * questions
 * 
 */
public class NetReqSaveSecurityQuestion extends NetReqRegPro {

	/**
	 * Server error id compared exactly against the first listed error; it gets its own app code
	 * (95) instead of the RegPro mapping.
	 */
	private final String ECOMM_SAME_ANSWER_FOR_MULTIPLE_QUESTIONS = "ASE030089";

	private static final String ACTION = "useraccount";
	private static final String SUB_ACTION = "setSecurityQuestions";
	ArrayList<SecurityQuestionFragment.QuestionAnsewer> questions; // An Arraylist
																	// of
																	// questions
																	// and
																	// answers
	String mAthenaPassword = null; // Password of the account
	String mAthenaEmail = null; // User's Email

	/**
	 * Constructor
	 * 
	 * @param theQ
	 *            An ArrayList of questions and Answers
	 * @param password
	 * @param emailAddress
	 */
	public NetReqSaveSecurityQuestion(
			ArrayList<SecurityQuestionFragment.QuestionAnsewer> theQ,
			String password, String emailAddress) {
		questions = theQ;
		mAthenaPassword = password;
		mAthenaEmail = emailAddress;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsanex.stm.io.net.regpro.NetReqRegPro#makeUrl()
	 */
	@Override
	public URL makeUrl() throws JSONException {
		// No URL data is passed; the answers, password and email go only in the body from
		// getPostData.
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
		int errorCode = 0;
		String theResponse = null;
		try {
			// Convert the string response to a JSON Object
			JSONObject jObj = new JSONObject(content);
			// Retireve the JSON object in object data
			JSONObject data = jObj.getJSONObject("data");
			// Get the error code
			errorCode = data.getInt("errcode");

			// Only errcode 0 counts as success, and then the raw response string is returned
			// as-is; every other path returns null.
			if (errorCode == 0) {
				theResponse = content;
			} else {
				ArrayList<String> errors = getErrors(content);
				// The first listed error decides the app code; with no listed errors the numeric
				// errcode is mapped instead.
				if (errors != null && !errors.isEmpty()) {
					if (errors.get(0).equals(
							ECOMM_SAME_ANSWER_FOR_MULTIPLE_QUESTIONS)) {
						setAppErrorCode(ErrorCode.App.SAME_ANSWER_FOR_MULTIPLE_QUESTIONS_ERROR);
					} else
						setAppErrorCode(ErrorCode.RegPro
								.toAppCode(errors.get(0)));

				} else {

					setAppErrorCode(ErrorCode.RegPro.toAppCode(errorCode));
				}
			}

		} catch (JSONException e) {
			EPOCLogger
					.e("NetReqSaveSecurityQuestion",
							"Error while processing response in processResponse()",
							e);
			// A parse failure sets app code 63 and leaves the return value null, even if errcode
			// had already been read.
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}

		return theResponse;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsanex.stm.io.net.regpro.NetReqRegPro#getPostData()
	 */
	@Override
	public String getPostData() {
		// Defining the json Object to be returned
		JSONObject postData = null;
		try {
			postData = new JSONObject();
			// Creating a JSONArray for security answers
			JSONArray jArr = new JSONArray();
			// Each entry becomes {questionId, userAnswer} in list order; an empty list sends an
			// empty array.
			for (int i = 0; i < questions.size(); i++) {
				JSONObject jObj = new JSONObject();
				jObj.put("questionId", questions.get(i).getQ_id());
				jObj.put("userAnswer", questions.get(i).getAnswer());
				jArr.put(jObj);
			}
			postData.put("securityQuestionAnswerList", jArr);
			postData.put("athenaPassword", mAthenaPassword);
			postData.put("email", mAthenaEmail);
			// Needs a current user; the token is read when the body is built, not when the request
			// is created.
			postData.put("token", STUser.getCurrentUser().gettoken());
		} catch (JSONException e) {
			EPOCLogger.e("NetReqSaveSecurityQuestion",
					"Error while creating json object in getPostData()", e);
		}

		return postData.toString();
	}
}
