/*
 * An EPOCException reporting that no data came back from a URI, with that URI in its message.
 */
package com.melsanex.epocweb;

import com.melsanex.epocexception.EPOCException;

public class EPOCWebExceptionNoData extends EPOCException {

	private static final long serialVersionUID = -5683263452258754685L;

	protected EPOCWebExceptionNoData(int reason, String file, String method, String uri) {
		super(null, "No data retrieved from " + uri, reason, file, method);
	}

}
