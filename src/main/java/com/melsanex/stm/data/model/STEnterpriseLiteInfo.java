/*
 * Collects enterprise names keyed by id in a map and serializes them to a JSON array of objects
 * with "id" and "name" keys.
 */
package com.melsanex.stm.data.model;

import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class STEnterpriseLiteInfo {

	public static final String JSON_NAME = "name";
	public static final String JSON_ID = "id";
	private static final String TAG = "STEnterpriseLiteInfo";

	private HashMap<Integer, String> mEnts;

	public STEnterpriseLiteInfo(){
		mEnts  = new HashMap<Integer, String>();
	}

	public HashMap<Integer, String> getEnterprises(){
		return mEnts;
	}

	public void addEnterprise(int id, String name){
		// A repeated id replaces the earlier name, so each id appears once.
		mEnts.put(id, name);
	}
	
	/**
	 * Entry order follows HashMap iteration and is unspecified. On a JSONException the error is
	 * logged and the array holds only the entries added before it.
	 */
	public JSONArray getJSONArray(){
	    JSONArray array = new JSONArray();
	    try {
    	    for(Map.Entry<Integer, String> entry : mEnts.entrySet()) {
    	        JSONObject obj = new JSONObject();
                obj.put(JSON_ID, entry.getKey());
                obj.put(JSON_NAME, entry.getValue());
                array.put(obj);
    	    }
	    }catch(JSONException je) {
	        EPOCLogger.e(TAG, je);
	    }
	    return array;
	}

}
