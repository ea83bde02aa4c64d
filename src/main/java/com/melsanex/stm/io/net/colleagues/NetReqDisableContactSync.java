package com.melsanex.stm.io.net.colleagues;

import java.net.URL;

import org.json.JSONException;

/**
 * Calling this URL unsyncs the user's address book. Returns the error code
 * for this operation.
 */
public class NetReqDisableContactSync extends NetReqColleagues {

	private static final String ACTION = "unsyncAddressBook";

	@Override
	public URL makeUrl() throws JSONException {
		// This action takes no data parameter.
		return buildCollUrlWithData(ACTION, null);
	}

	@Override
	public Object processResponse(String json) {
		// Returns the server's error code as the result.
		return getErrorCode(json);
	}

}
