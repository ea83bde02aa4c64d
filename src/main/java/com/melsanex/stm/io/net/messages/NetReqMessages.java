/*
 * Base class for messaging requests. Every subclass gets its base URL from STMUtil.getUrl(2). It
 * offers helpers that build an action URL with an optional JSON "data" parameter, and it converts
 * server message error codes to app codes through ErrorCode.Message. Subclasses either pass their
 * own JSONObject to buildMsgUrlWithData, or stage values with the inherited data helpers and then
 * call buildMsgUrl.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.util.STMUtil;

import java.net.URL;

import org.json.JSONObject;

public abstract class NetReqMessages extends NetworkRequest {


	@Override
	protected String getBaseUrlString() {
		return STMUtil.getUrl(2); 
	}
	

	protected URL buildMsgUrlWithData(String action, JSONObject msgData) {
		URL url = null;
		try {
			EPOCURLBuilder builder = URLBuilderWithAction(action);
			// A null msgData leaves out the "data" parameter entirely rather than sending an empty
			// object.
			if (msgData != null) {
				builder.setValue(msgData.toString(), "data");
			}
			url = builder.url();
		} catch (EPOCException e) {
			// On builder failure the error is logged and null is returned, so callers must handle
			// a null URL.
			EPOCLogger.e(this.getClass().getName() + ": Cannot build url", e);
		}
		return url;
	}
	
	
	
	

	/**
	 * Builds the url for the given action, adding the request data as json.
	 */
	protected URL buildMsgUrl(String action) {
		return buildMsgUrlWithData(action, getData());
	}


	public int toAppCode(int msgCode) {
		return (ErrorCode.Message.toAppCode(msgCode));
	}

	@Override
	public int getErrorCode(String msgResponseString) {
		int errCode = super.getErrorCode(msgResponseString);
		// The converted app code is stored with setAppErrorCode, but the raw server code is what
		// gets returned. processResponse overrides that return this value therefore hand back raw
		// codes.
		setAppErrorCode(toAppCode(errCode));
		return errCode; // raw errCode
	}
	
	
	/**
	 * This behaves the same as buildMsgUrl, serialising whatever data has been staged on the
	 * request.
	 */
	protected URL buildGetThreadUrl(String action) {
		return buildMsgUrlWithData(action, getData());
	};
	
	
}
