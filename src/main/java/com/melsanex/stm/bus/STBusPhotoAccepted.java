/*
 * Bus message carrying one accepted flag, which is false with the no-argument form.
 */
package com.melsanex.stm.bus;

public class STBusPhotoAccepted {

	boolean mAccepted;

	public STBusPhotoAccepted() {

	}

	public STBusPhotoAccepted(boolean accepted) {

		mAccepted = accepted;

	}

	public boolean isAccepted() {

		return mAccepted;

	}

}
