/*
 * Bus event carrying a mutable int code; the no-argument constructor delegates with 0.
 */
package com.melsanex.stm.bus;

public class STBusDeleteEnableNotify {
	
	private int mCode;
	
	public STBusDeleteEnableNotify() {
		
		this(0);
		
	}
	
	public STBusDeleteEnableNotify(int code) {
		
		mCode = code;
		
	}
	
	public int getCode() {
		
		return mCode;
		
	}
	
	public void setCode(int code) {
		
		mCode = code;
		
	}

}
