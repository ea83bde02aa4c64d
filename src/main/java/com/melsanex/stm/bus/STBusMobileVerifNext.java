/*
 * Bus event with no data; the bus routes it by class only.
 */
package com.melsanex.stm.bus;

public class STBusMobileVerifNext {

	public STBusMobileVerifNext() {
		
		
		
	}
	
}
