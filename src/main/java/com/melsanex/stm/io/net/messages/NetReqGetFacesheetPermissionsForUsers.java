/*
 * Asks the server which of the given users may view facesheets and returns a map from user id to
 * that flag. A request may carry one id or a list of ids.
 */
package com.melsanex.stm.io.net.messages;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetFacesheetPermissionsForUsers extends NetReqMessages {

    private static String ACTION = "getFacesheetPermissionsForUsers";

    private ArrayList<Integer> mUserIds;

    public NetReqGetFacesheetPermissionsForUsers(ArrayList<Integer> userIds) {
	mUserIds = userIds;
    }

    public NetReqGetFacesheetPermissionsForUsers(int userId) {
	mUserIds = new ArrayList<Integer>();
	mUserIds.add(userId);
    }

    /* (non-Javadoc)
	 * @see com.melsanex.stm.io.net.messages.NetReqMessages#makeUrl()
	 */

    @Override
    public URL makeUrl() throws JSONException {
	// The ids are sent as a JSON array under "participants".
	putObjectData("participants", new JSONArray(mUserIds));
	return buildMsgUrl(ACTION);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.melsanex.stm.io.net.messages.NetReqMessages#processResponse(java.lang.String)
     */

    @Override
    public Object processResponse(String response) {
	// the datastructure is a hashmap of permissions keyed by userId, the
	// boolean value indicates whether the specified user can view
	Object result = null;

	// A null response, a missing data object or a non-zero errcode all return null, and none of
	// these sets an app error code.
	if (response != null) {
	    JSONObject data = getDataObject(response);
	    if (data != null) {

		try {
		    if (data.getInt("errcode") == 0) {
			JSONArray permissions = data.getJSONArray("permissions");

			HashMap<Integer, Boolean> retVals = new HashMap<Integer, Boolean>();
			// The map is assigned before the loop. A JSONException partway through returns the
			// entries read so far, along with the JSON-format error code.
			result = retVals;
			for (int i = 0; i < permissions.length(); ++i) {
			    JSONObject entry = permissions.getJSONObject(i);
			    // optInt yields 0 for a missing userId. A repeated id keeps the last canView
			    // value.
			    retVals.put(entry.optInt("userId"),
					entry.getBoolean("canView"));
			}
		    }
		}
		catch (JSONException e) {
		    setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}
	    }
	}
	return result;
    }

}
