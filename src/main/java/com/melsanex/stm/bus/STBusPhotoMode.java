/*
 * Bus event carrying one int photo mode, read back through getMode.
 */
package com.melsanex.stm.bus;

/**
 * The mode defaults to 0.
 */
public class STBusPhotoMode {

	int mMode;

	public STBusPhotoMode() {

	}

	public STBusPhotoMode(int mode) {

		mMode = mode;

	}

	public int getMode() {

		return mMode;

	}

}
