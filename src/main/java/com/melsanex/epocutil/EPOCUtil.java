/*
 * Holds one application-wide Context in a static field; getContext returns null until setContext
 * is called.
 */
package com.melsanex.epocutil;

import android.content.Context;

public class EPOCUtil {
	/**
	 * Application context
	 */
	private static Context context;

	
	public static void setContext(Context context) {
		EPOCUtil.context = context;
	}

	
	public static Context getContext() {
		return context;
	}
}
