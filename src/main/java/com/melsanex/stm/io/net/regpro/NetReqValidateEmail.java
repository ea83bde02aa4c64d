/*
 * Checks an email address with the validation service and maps the reply to a result: 0 (VALID) on
 * success, otherwise null, with the app error code telling why.
 */
package com.melsanex.stm.io.net.regpro;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import com.melsanex.stm.ui.error.ErrorCode;

/**
 * call Regpro validate e-mail web service.
 */
public class NetReqValidateEmail extends NetReqRegPro {

	private static final String ACTION = "validation";
	private static final String SUB_ACTION = "validateemail";

	public static final int VALID = 0;
	public static final int INVALID = 1;
	public static final int ALREADY_IN_USE = 3;
	public static final int CANT_VALIDATE = 4;

	private String mEmail;

	/**
	 * Constructor with the email address to validate.
	 */
	public NetReqValidateEmail(String email) {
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

		JSONObject postData = new JSONObject();
		postData.put("email", mEmail);

		// The email travels as the data object handed to the URL builder, not through
		// putStringData.
		return buildRegproUrlWithData(ACTION, SUB_ACTION, postData);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.melsanex.stm.io.net.regpro.NetReqRegPro#processResponse(java.
	 * lang.String)
	 */
	@Override
	public Object processResponse(String content) {

		if (getErrorCode(content) == 0) {
			setAppErrorCode(VALID);
			return Integer.valueOf(VALID);
		}

		ArrayList<String> errors = getErrors(content);
		// Only the first error is checked, and by substring, so a code inside a longer string
		// still matches; any other first error falls through to UNABLE_TO_VALIDATE_EMAIL.
		if (errors.get(0).contains("ASE020001")) {
			setAppErrorCode(ErrorCode.App.INVALID_EMAIL);
			return null;
		} else if (errors.get(0).contains("ASE030002")) {
			setAppErrorCode(ErrorCode.App.EMAIL_ALREADY_REGISTERED);
			return null;
		} else {
			setAppErrorCode(ErrorCode.App.UNABLE_TO_VALIDATE_EMAIL);
			return null;
		}
	}
}
