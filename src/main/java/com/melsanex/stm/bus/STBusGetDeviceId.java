/*
 * Bus event carrying a response string; the no-argument constructor leaves it non-null instead of
 * null.
 */
package com.melsanex.stm.bus;

public class STBusGetDeviceId {

	private String response = "";
	
	public STBusGetDeviceId() {
		
		
		
	}
	
	public STBusGetDeviceId(String response) {
		
		this.response = response;
		
	}
	
	public String getResponse() {
		
		return response;
		
	}
	
	
}
