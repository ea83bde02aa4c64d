package com.melsanex.stm.bus;

/**
 * The text is null with the no-argument form.
 */
public class STBusOnPostResume {

	String mText;

	public STBusOnPostResume() {

	}

	public STBusOnPostResume(String text) {

		mText = text;

	}

	public String getText() {

		return mText;

	}

}
