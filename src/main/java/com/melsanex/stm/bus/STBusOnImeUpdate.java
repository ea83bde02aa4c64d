package com.melsanex.stm.bus;

/**
 * The flag is false unless the boolean constructor sets it.
 */
public class STBusOnImeUpdate {

	boolean mIsShown;
	
	public boolean isShown() {
		
		return mIsShown;
		
	}
	
	public STBusOnImeUpdate() {
		
		
		
	}
	
	public STBusOnImeUpdate(boolean isShown) {
		
		mIsShown = isShown;
		
	}
	
}
