package com.melsanex.epocutil;

public class Base64 {

	/**
	 * Standard Base64 of the bytes on one line (no line breaks).
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
