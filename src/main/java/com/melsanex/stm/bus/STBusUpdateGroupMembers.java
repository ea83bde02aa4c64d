package com.melsanex.stm.bus;

/**
 * BusEvent to reload group members.
 */
public class STBusUpdateGroupMembers {

	/**
	 * Carries no data; the event type alone triggers the reload.
	 */
	public STBusUpdateGroupMembers() {
	}
}
