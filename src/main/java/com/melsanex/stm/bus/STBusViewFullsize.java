package com.melsanex.stm.bus;

/**
 * The id is the photo id, null with the no-argument form.
 */
public class STBusViewFullsize {

	String mId;

	public STBusViewFullsize() {

	}

	public STBusViewFullsize(String id) {

		mId = id;

	}

	public String getId() {

		return mId;

	}

}
