package com.melsanex.stm.bus;

/**
 * Carries no data: receiving it starts saving the confirmed account info.
 */
public class STBusConfAccountInfo {

	public STBusConfAccountInfo() {

	}

}
