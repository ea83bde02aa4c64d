/*
 * Asks the colleagues service to resend the phone verification with no URL data. It returns the
 * integer from getErrorCode without mapping.
 */
package com.melsanex.stm.io.net.colleagues;

import java.net.URL;

import org.json.JSONException;

public class NetReqResendPhonePin extends NetReqColleagues {

    private static final String ACTION = "resendStmPhoneVerification";	
	@Override
	public URL makeUrl() throws JSONException {
	
		return buildCollUrlWithData(ACTION, null);		
	}
	
	@Override
	public Object processResponse(String resultStr) {

		int errorCode = getErrorCode(resultStr);
		
		return errorCode;		
	}

}
