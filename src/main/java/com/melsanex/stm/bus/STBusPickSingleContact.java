package com.melsanex.stm.bus;

/**
 * Name and email of the picked contact, stored as passed.
 */
public class STBusPickSingleContact {

	String mName;
	String mEmail;

	public STBusPickSingleContact(String name, String email) {

		mName = name;
		mEmail = email;

	}

}
