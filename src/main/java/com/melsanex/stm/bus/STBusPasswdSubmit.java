/*
 * Bus event carrying a mutable int code, which defaults to 0 through the no-argument constructor.
 */
package com.melsanex.stm.bus;

public class STBusPasswdSubmit {

	private int mCode;
	
	public STBusPasswdSubmit() {
		
		this(0);
		
	}
	
	public STBusPasswdSubmit(int code) {
		
		mCode = code;
		
	}
	
	public int getCode() {
		
		return mCode;
		
	}
	
	public void setCode(int code) {
		
		mCode = code;
		
	}
	
}
