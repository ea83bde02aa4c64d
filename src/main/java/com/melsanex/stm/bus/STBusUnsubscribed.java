/*
 * Carries one unsubscribed flag, fixed at construction and false by default.
 */
package com.melsanex.stm.bus;

public class STBusUnsubscribed {
	
	private boolean mIsUnsubscribed;
	
	public STBusUnsubscribed() {
	}
	
	public STBusUnsubscribed (boolean unsubscribed) {
		mIsUnsubscribed = unsubscribed;
	}
	
	public boolean getIsUnsubscribed() {
		return mIsUnsubscribed;
	}

}
