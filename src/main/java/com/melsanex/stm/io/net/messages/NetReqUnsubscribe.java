/*
 * Sends the server a list of threads to unsubscribe from, each paired with the last message id
 * seen in it.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqUnsubscribe extends NetReqMessages {
	
	private HashMap<Integer,Integer> threadAndLastMessageIds;
	
	private HashMap<Integer,Integer> mIds = new HashMap<Integer,Integer>();
	
	private static final String ACTION = "unsubscribeThreads";

	public NetReqUnsubscribe(HashMap<Integer,Integer> threadAndLastMessageIds) {
		this.threadAndLastMessageIds = threadAndLastMessageIds;
	}
	@Override
	public URL makeUrl() throws JSONException {
		
		URL url = null;
		try {
			JSONObject json = new JSONObject();
			
			JSONArray threads = new JSONArray();
			// Each map entry becomes one object, so {5=120} yields threads
			// [{"threadId":5,"lastMessageId":120}]; an empty map sends an empty array, and entry
			// order follows HashMap iteration.
			for (Map.Entry<Integer, Integer> entry : this.threadAndLastMessageIds.entrySet()) { 
				JSONObject obj = new JSONObject();
				obj.put("threadId", entry.getKey());
				obj.put("lastMessageId", entry.getValue());
				threads.put(obj);
			}
			json.put("threads", threads);
			url = buildMsgUrlWithData(ACTION, json);
		} catch (JSONException e) {
			EPOCLogger.e("Failed to make JSON for unsubscribeThreads", e);
		} 
        return url;
	}

	@Override
	public Object processResponse(String response) {
		
		// The result is the server's error code, not any parsed data.
		return getErrorCode(response);
	}

	@Override
	protected boolean persistOnAppExit() {
		return true;
	}
}
