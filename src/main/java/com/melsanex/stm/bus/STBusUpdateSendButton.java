/*
 * Holds one mutable send-possible flag, false by default; setSendAllowed writes the same field
 * that isSendPossible reads.
 */
package com.melsanex.stm.bus;

public class STBusUpdateSendButton {

	private boolean 	mSendPossible;
	
	public STBusUpdateSendButton() {
		
	}
	
	public STBusUpdateSendButton(boolean possible) {
		mSendPossible = possible;
	}
	
	public boolean isSendPossible() {
		return mSendPossible;
	}
	
	public void setSendAllowed(boolean possible) {
		mSendPossible = possible;
	}
}
