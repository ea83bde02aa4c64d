package com.melsanex.stm.io.net.regpro;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import com.melsanex.stm.ui.error.ErrorCode;

/**
 * Validate First and Last Name as part of REgpro call.
 * 
 */
public class NetReqValidateName extends NetReqRegPro {

	private static final String ACTION = "validation";
	private static final String FNAME_SUBACTION = "validatefirstname";
	private static final String LNAME_SUBACTION = "validatelastname";
	/**
	 * Server error ids treated as name validation failures, matched by exact string equality.
	 */
	private static final String[] ERRORS = { "ASE010001", "ASE020022",
			"ASE030056", "ASE030058", "ASE010002", "ASE020023", "ASE030057",
			"ASE030059" };

	String mName; // The name to verify
	boolean mIsFName; // Boolean switch for first name or last name

	/**
	 * Constructor for the net Request
	 * 
	 * @param name
	 *            The name to verify
	 * @param isFName
	 *            Boolean switch for verifying first name or last name
	 */
	public NetReqValidateName(String name, boolean isFName) {
		mName = name;
		mIsFName = isFName;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.melsanex.stm.io.net.regpro.NetReqRegPro#makeUrl()
	 */
	@Override
	public URL makeUrl() throws JSONException {
		// If first name switch is enabled
		if (mIsFName) {
			// First and last name use different data keys and sub-actions.
			putStringData("firstName", mName);
			return buildRegproUrl(ACTION, FNAME_SUBACTION);
		} else {
			putStringData("lastName", mName);
			return buildRegproUrl(ACTION, LNAME_SUBACTION);
		}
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
			setAppErrorCode(0);
			// Returns Integer 0 on success, null on every error path.
			return 0;
		}

		ArrayList<String> errors = getErrors(content);
		// Default 66 unless any listed error is a validation id; then 11 for first name or 12 for
		// last name. Error order does not matter.
		setAppErrorCode(ErrorCode.App.UNABLE_TO_VALIDATE_NAME);
		for (String error : errors) {
			if (isValidationError(error)) {
				if (mIsFName) {
					setAppErrorCode(ErrorCode.App.INVALID_FIRST_NAME);
				} else {
					setAppErrorCode(ErrorCode.App.INVALID_LAST_NAME);
				}
			}
		}
		return null;
	}

	/**
	 * Check if the error is and Validation error
	 * 
	 * @param error
	 *            Error to check
	 * @return boolean, True for validation error
	 */
	private boolean isValidationError(String error) {
		// Iterate through the list of errors to validate if the error is
		// validation error
		for (int i = 0; i < ERRORS.length; i++) {
			if (error.equals(ERRORS[i]))
				return true;
		}
		return false;
	}
}
