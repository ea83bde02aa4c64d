/*
 * Bus event carrying an int code read through getCode, defaulting to 0.
 */
package com.melsanex.stm.bus;

public class STBusMenuItemSelected {

	private int mCode;
	
	public STBusMenuItemSelected() {
		
		
		
	}
	
	public STBusMenuItemSelected(int code) {
		
		mCode = code;
		
	}
	
	public int getCode() {
		
		return mCode;
		
	}
	
}
