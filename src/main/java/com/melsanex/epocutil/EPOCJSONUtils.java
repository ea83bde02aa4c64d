/*
 * Converts one level deep between HashMap<String, Object> and org.json JSONObject.
 * JSONRepresentation copies a map into a new object, JSONRepresentationAsString serializes that
 * object, and mapFromJSON copies an object's top-level members into a new map.
 */
package com.melsanex.epocutil;

import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EPOCJSONUtils {

	/**
	 * 
	 * method used to generate JSON object from HashMap<String, Object>
	 * 
	 * @param searchRequest
	 * @return the JSON object, or null if the map is null or a value is rejected
	 */
	public static JSONObject JSONRepresentation(HashMap<String, Object> searchRequest){
		if(searchRequest==null){
			return null;
		}
		try {
		JSONObject itemJSON = null;
		itemJSON = new JSONObject();
		Iterator<Map.Entry<String, Object>> ite = searchRequest.entrySet().iterator();
		while (ite.hasNext()) {
			Map.Entry<String, Object> entry = ite.next();
			Object value = entry.getValue();
			String name = entry.getKey();

			// Only strings, numbers, booleans, JSONObject and JSONArray are copied. Null values
			// and other types, such as a nested HashMap or List, are skipped without error.
			if (value instanceof String) {
				itemJSON.put(name, (String) value);
			} else if (value instanceof Integer) {
				itemJSON.put(name, ((Integer) value).intValue());
			} else if (value instanceof Double) {
				// put(double) throws JSONException for NaN or infinite values, so the whole method
				// returns null instead of skipping that entry.
				itemJSON.put(name, ((Double) value).doubleValue());
			} else if (value instanceof Number) {
				itemJSON.put(name, (Number) value);
			} else if (value instanceof JSONObject) {
				itemJSON.put(name, (JSONObject) value);
			} else if (value instanceof JSONArray) {
				itemJSON.put(name, (JSONArray) value);
			} else if (value instanceof Boolean) {
				itemJSON.put(name, value);
			}

		}
		
		
		return itemJSON;
		}
		catch (JSONException e) {
			EPOCLogger.e(e);
			return null;
		}
	}
	/**
	 * The JSONRepresentation in String
	 * @param searchRequest
	 * @return
	 */
	public static String JSONRepresentationAsString(HashMap<String, Object> searchRequest){
		JSONObject jsonObj = JSONRepresentation(searchRequest);
		if(jsonObj!=null){
			return jsonObj.toString();
		}else{
			return null;
		}
	}
	/**
	 * Values are stored as org.json returns them, so nested objects and arrays stay JSONObject and
	 * JSONArray and pass back through JSONRepresentation. JSONObject.NULL is not one of the types
	 * JSONRepresentation copies, so it is dropped when the map is written back.
	 */
	public static HashMap<String, Object> mapFromJSON(JSONObject json) {
		Iterator<String> keys = json.keys();
		HashMap<String, Object> dict = new HashMap<String, Object>();

		while (keys.hasNext()) {
			String key = keys.next();
			if (key != null) {
				try {
					dict.put(key, json.get(key));
				} catch (JSONException e) {
					EPOCLogger.e(e);
				}
			}

		}

		return dict;
	}
}
