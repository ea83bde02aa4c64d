/*
 * Wraps one int state; ENABLED (1) and VISIBLE (2) are separate bits, so 3 sets both.
 */
package com.melsanex.stm.bus;

public class STBusUpdateMenu {

	public final static int ENABLED = 1;
	public final static int VISIBLE = 2;
	private int mState;
	
	public STBusUpdateMenu() {
	}
	
	public STBusUpdateMenu(int value) {
		mState = value;
	}
	
	public int getState () {
		return mState;
	}
}
