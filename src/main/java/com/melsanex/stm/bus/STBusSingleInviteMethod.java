package com.melsanex.stm.bus;

/**
 * Every field is null with the no-argument form. The method is the chosen email address or
 * phone number.
 */
public class STBusSingleInviteMethod {

	String mDisplayName;
	String mFirstName;
	String mLastName;
	String mMethod;

	public STBusSingleInviteMethod() {

	}

	public STBusSingleInviteMethod(String displayName, String firstName, String lastName, String method) {

		mDisplayName = displayName;
		mFirstName = firstName;
		mLastName = lastName;
		mMethod = method;

	}

	public String getDisplayName() {

		return mDisplayName;

	}

	public String getFirstName() {

		return mFirstName;

	}

	public String getLastName() {

		return mLastName;

	}

	public String getMethod() {

		return mMethod;

	}

}
