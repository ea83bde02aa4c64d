/*
 * Holds a count and two int bit masks, one for visible and one for enabled. Only the count can
 * change after construction, and the no-argument form leaves all three at zero.
 */
package com.melsanex.stm.bus;

public class STBusUpdateInviteMenu {
	
	int mCount = 0;
	private int mVisibleBits;
	private int mEnabledBits;

	public STBusUpdateInviteMenu() {
	}
	
	/**
	 * The arguments go visible, enabled, count, which is not the order the fields are declared in.
	 */
	public STBusUpdateInviteMenu(int visible, int enabled, int count) {
		mCount = count;
		mEnabledBits = enabled;
		mVisibleBits = visible;
	}
	
	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		this.mCount = count;
	}
	
	public int getEnabledBits () {
		return mEnabledBits;
	}
	
	public int getVisibleBits() {
		return mVisibleBits;
	}

}
