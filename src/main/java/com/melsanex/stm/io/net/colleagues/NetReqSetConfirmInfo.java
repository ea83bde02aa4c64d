/*
 * Marks the user's information as confirmed through setInformationConfirmed with no URL data. It
 * returns the integer from getErrorCode unmapped.
 */
package com.melsanex.stm.io.net.colleagues;

import java.net.URL;

import org.json.JSONException;

public class NetReqSetConfirmInfo extends NetReqColleagues {

    private static final String ACTION = "setInformationConfirmed";	
	@Override
	public URL makeUrl() throws JSONException {

		return buildCollUrlWithData(ACTION, null);		
	}
	
	@Override
	public Object processResponse(String resultStr) {

		int errorCode = getErrorCode(resultStr);
		
		return errorCode;		
	}

    @Override
	protected boolean persistOnAppExit() {
        return true;
    }
    
}
