/*
 * Requests the user's enterprises with no data payload. When getErrorCode gives 0, it parses
 * data.enterprises into an STEnterpriseLiteInfo of id and name pairs. Any other code returns null.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.data.model.STEnterpriseLiteInfo;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieves enterprise names with id
 * 
 */
public class NetReqEnterprisesForUserLite extends NetReqColleagues {

	private static final String ACTION = "getLightweightEnterprisesForUser";
	private String mUserId = null;
	private final static String JSON_ENTERPRISES = "enterprises";

	public NetReqEnterprisesForUserLite(String userId) {
		super();
		mUserId = userId;
	}

	@Override
	public URL makeUrl() throws JSONException {

		JSONObject jObj = null;

		return buildCollUrlWithData(ACTION, jObj);

	}

	@Override
	public Object processResponse(String json) {
		STEnterpriseLiteInfo enterpriseInfo = null;
		JSONObject jObj;
		JSONArray jArr = null;
		// getErrorCode parses the body once for the code, and the success branch parses it again
		// for the data.
		int code = getErrorCode(json);

		if (code == 0) {
			try {
				// The result object exists before parsing, so a failure partway returns what was
				// read so far. For example, if the second of three items lacks "name", the object
				// holds only the first enterprise.
				enterpriseInfo = new STEnterpriseLiteInfo();
				jObj = new JSONObject(json).getJSONObject("data");
				jArr = jObj.getJSONArray(JSON_ENTERPRISES);
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jItem = jArr.getJSONObject(i);
					enterpriseInfo.addEnterprise(jItem.getInt("id"),
							jItem.getString("name"));
				}
			} catch (JSONException e) {
				EPOCLogger.e(getClass().getSimpleName(),
						"Failed to parse server's response for enterprise info",
						e);
			}

		}

		return enterpriseInfo;
	}
}
