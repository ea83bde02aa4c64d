/*
 * Sends "dismissSuggestedColleagues" with the given user ids under suggestedColleagueIds. The
 * reply is reduced to the result of getErrorCode.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.logger.EPOCLogger;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dismisses the specified suggested colleagues.
 * 
 *         Pass in an Array of STColleague.getUserId();
 */
public class NetReqDismissSuggestedColleague extends NetReqColleagues {

	private static final String ACTION = "dismissSuggestedColleagues";
	private int[] mIds;

	public NetReqDismissSuggestedColleague(int[] ids) {
		super();
		mIds = ids;
	}

	@Override
	public URL makeUrl() throws JSONException {

		JSONObject jObj = new JSONObject();

		// An empty array sends no suggestedColleagueIds key, and a null array fails on .length.
		if (mIds.length > 0) {
			JSONArray jArr = new JSONArray();
			try {
				for (int i = 0; i < mIds.length; i++)
					jArr.put(mIds[i]);
				jObj.put("suggestedColleagueIds", jArr);
			} catch (JSONException e) {
				EPOCLogger
						.e(getClass().getSimpleName(),
								"Failed to dismiss suggested colleague request",
								e);
				// A serialisation failure returns a null URL.
				return null;
			}
		}

		return buildCollUrlWithData(ACTION, jObj);
	}

	@Override
	public Object processResponse(String json) {
		return getErrorCode(json);
	}

}
