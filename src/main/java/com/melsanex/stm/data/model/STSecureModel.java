/*
 * Adds two JSON string readers for database models; for a missing or JSON-null key, getJsonString
 * returns null and optJsonString returns empty.
 */
package com.melsanex.stm.data.model;

import com.melsanex.stm.data.securedb.DbBaseData;

import org.json.JSONObject;

public abstract class STSecureModel extends DbBaseData
{
	protected static String getJsonString(JSONObject obj, String index) {
		return obj.isNull(index) ? null : obj.optString(index);
	}
	
	protected static String optJsonString(JSONObject obj, String index) {
		return obj.isNull(index) ? "" : obj.optString(index);
	}
}
