package com.melsanex.stm.io.net;

/**
 * An app error: the code (e.g. 64 network failure, 65 request failure, 73 unauthorised) and the
 * message that came with it, which may be empty.
 */
public class STError {

	private int mCode;
	private String mMessage;

	public STError(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}
}
