package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This model used to store data for JSON content, ID and environment type of
 * Store list JSON string.
 */
public class DbStoreList implements DbBaseData {

	public String getEnv() {
		return env;
	}

	public String getId() {
		return id;
	}

	public String getJson() {
		return json;
	}

	/**
	 * Returns json content stored on content label
	 * 
	 * @return the "content" array of the stored json
	 * @throws EPOCException
	 *             Thrown when the json cannot be parsed or has no content array.
	 */
	public JSONArray getJsonContentArray() throws EPOCException {
		// Expects a JSON object with a "content" array. DBState and DBZip instead parse getJson()
		// as a top-level array.
		try {
			JSONObject json_root = new JSONObject(json);
			return json_root.getJSONArray("content");
		} catch (JSONException e) {
			// Parse errors and a missing "content" key both arrive as JSONException and are
			// rethrown wrapped.
			throw new EPOCJSONException(e, 1,
					getClass().getName(), "getJsonContentArray");
		}

	}

	/** Environment type on Client or Server */
	private String env;
	/** ID for json */
	private String id;
	/** JSON string */
	private String json;

	public DbStoreList(String env, String id, String json) {
		super();

		this.id = id;
		this.env = env;
		this.json = json;
	}

	@Override
	public String getTableName() {
		return "store_list_table";
	}

	@Override
	public ContentValues getContentData() {
		// Keys must match the column names of store_list_table.
		ContentValues data = new ContentValues();
		data.put("env", env);
		data.put("id", id);
		data.put("json", json);
		return data;
	}

	public String toString() {
		return "DbStoreList = env: " + env + " id: " + id + " json: " + json;
	}

}
