/*
 * Asks the colleagues service to nudge one colleague, sending colleagueId in the URL's data
 * object. The response is reduced to the integer from getErrorCode and returned without toAppCode
 * mapping.
 */
package com.melsanex.stm.io.net.colleagues;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NetReqNudge extends NetReqColleagues {

    private static final String ACTION = "nudge";	
	private int mColleagueId;
	
	public NetReqNudge(final int colleagueId){
		mColleagueId = colleagueId;
	}
	
	@Override
	public URL makeUrl() throws JSONException {

		JSONObject obj = new JSONObject();
		obj.put("colleagueId",mColleagueId);
		
		return buildCollUrlWithData(ACTION, obj);	
		
	}

	
	@Override
	public Object processResponse(String resultStr) {

		int errorCode = getErrorCode(resultStr);
		
		return errorCode;		
	}
}
