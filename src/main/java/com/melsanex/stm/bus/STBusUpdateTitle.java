package com.melsanex.stm.bus;

/**
 * The text is null with the no-argument form.
 */
public class STBusUpdateTitle {

	String mText;

	public STBusUpdateTitle() {

	}

	public STBusUpdateTitle(String text) {

		mText = text;

	}

	public String getText() {

		return mText;

	}

}
