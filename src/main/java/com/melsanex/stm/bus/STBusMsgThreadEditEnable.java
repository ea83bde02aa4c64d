/*
 * Bus event carrying a mutable int code, which is 0 unless passed in or set later.
 */
package com.melsanex.stm.bus;

public class STBusMsgThreadEditEnable {

	private int mCode;
	
	public STBusMsgThreadEditEnable() {
		
		this(0);
		
	}
	
	public STBusMsgThreadEditEnable(int code) {
		
		mCode = code;
		
	}
	
	public int getCode() {
		
		return mCode;
		
	}
	
	public void setCode(int code) {
		
		mCode = code;
		
	}
	
}
