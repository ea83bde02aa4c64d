/*
 * Bus event whose public int field is assigned directly; no constructor takes it.
 */
package com.melsanex.stm.bus;

public class STBusHideLoadingIndicator {
	public int notifyingScreen;

}
