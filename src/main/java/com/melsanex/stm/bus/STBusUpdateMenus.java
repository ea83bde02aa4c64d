/*
 * Holds a visible and an enabled bit mask, both zero by default and fixed once constructed.
 */
package com.melsanex.stm.bus;

public class STBusUpdateMenus {

	private int mEnabledBits;
	private int mVisibleBits;
	
	public STBusUpdateMenus() {
		mEnabledBits = 0;
		mVisibleBits = 0;
	}
		
	/**
	 * Visible comes first and enabled second, the reverse of the field order.
	 */
	public STBusUpdateMenus(int visibleBits,int enabledBits) {
		mEnabledBits = enabledBits;
		mVisibleBits = visibleBits;
	}
	
	public int getEnabledBits () {
		return mEnabledBits;
	}
	
	public int getVisibleBits() {
		return mVisibleBits;
	}
}
