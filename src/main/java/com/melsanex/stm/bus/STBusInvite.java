/*
 * Bus event with no payload, routed by class name alone.
 */
package com.melsanex.stm.bus;

public class STBusInvite {

	public STBusInvite() {
		
		
		
	}
	
}
