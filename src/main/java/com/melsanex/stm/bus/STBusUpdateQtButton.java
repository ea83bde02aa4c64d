/*
 * Holds one mutable flag for whether the Qt button is enabled, which stays false until it is set.
 */
package com.melsanex.stm.bus;

public class STBusUpdateQtButton {

	private boolean mQtBtnEnabled;
	
	public STBusUpdateQtButton() {
	}
	
	public STBusUpdateQtButton(boolean enabled) {
		mQtBtnEnabled = enabled;
	}
	
	public boolean isQtButtonEnabled() {
		return mQtBtnEnabled;
	}
	
	public void setQtButtonEnabled(boolean enabled) {
		mQtBtnEnabled = enabled;
	}
}
