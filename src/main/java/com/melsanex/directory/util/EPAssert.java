package com.melsanex.directory.util;

import com.melsanex.logger.EPOCLogger;

/**
 * Soft assertions: a failed check is logged as an error and the caller carries on with its own
 * handling.
 */
public class EPAssert {

	public static void assertNotNull(String message, Object object) {
		if (object == null) {
			EPOCLogger.e("Assertion failed: " + message);
		}
	}

	public static void assertTrue(String message, boolean condition) {
		if (!condition) {
			EPOCLogger.e("Assertion failed: " + message);
		}
	}
}
