/*
 * Reports which colleagues have been notified by posting their getId values as a colleagueIds
 * array, with no URL data. The integer from getErrorCode is returned unmapped.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STColleague;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqSetNotifiedStatus extends NetReqColleagues {

    private static final String ACTION = "setNotifiedColleagueIds";

	private ArrayList<STColleague> mCollList;
	
	public NetReqSetNotifiedStatus(final ArrayList<STColleague> list){
		mCollList = list;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
	
		return buildCollUrlWithData(ACTION, null);		
	}
	
	@Override
	public String getPostData() {
		
		// An empty list still posts {"colleagueIds":[]}. If the put fails, the error is logged and
		// an object without that key is sent.
		JSONObject obj = new JSONObject();
		JSONArray array = new JSONArray();
		for(STColleague c : mCollList){
			array.put(c.getId());
		}
		try {
			obj.put("colleagueIds",array);
		}
		catch (JSONException ex) {
			EPOCLogger.e("NetReqSetNotifiedStatus", "Failed to generate colleague list", ex);
		}
		return obj.toString();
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
