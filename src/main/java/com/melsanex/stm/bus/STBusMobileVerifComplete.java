/*
 * Bus event reporting a result code from the constants below and, optionally, a phone number
 * string.
 */
package com.melsanex.stm.bus;

public class STBusMobileVerifComplete {

	public static final int UPLOAD_SUCCESS = 0;
	public static final int UPLOAD_FAIL = 1;
	public static final int VERIFY_PIN_SUCCESS = 2;
	public static final int VERIFY_PIN_FAIL = 3;
	public static final int RESTART = 4;
	
	int mErr;
	String mPhone;
	
	/**
	 * The default code is UPLOAD_SUCCESS and the phone stays null. Only the two-argument
	 * constructor sets a phone.
	 */
	public STBusMobileVerifComplete() {
		
		mErr = UPLOAD_SUCCESS;
		
	}
	
	public STBusMobileVerifComplete(int err) {
		
		mErr = err;
		mPhone = null;
		
	}
	
	public STBusMobileVerifComplete(int err, String phone) { 
		
		mErr = err;
		mPhone = phone;
		
	}
	
	public int getErrCode() {
		
		return mErr;
		
	}
	
	public String getPhone() {
		
		return mPhone;
		
	}
	
}
