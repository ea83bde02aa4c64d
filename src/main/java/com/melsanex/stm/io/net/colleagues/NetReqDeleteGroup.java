/*
 * Sends a "deleteGroup" request listing group ids, and parses the reply with
 * processStandardResponse from NetReqGroups. On success, that method calls
 * postSuccessResponseProcess, which this class overrides to delete each listed group from the
 * local database.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deletes a group. An array of groupIds may be passed in to delete the given
 * groups.
 */
public class NetReqDeleteGroup extends NetReqGroups {

	private final static String ACTION = "deleteGroup";
	private int[] groupIds;

	public NetReqDeleteGroup(int[] gIds) {
		super();
		groupIds = gIds;
	}

	@Override
	public URL makeUrl() throws JSONException {
		JSONObject jObj = new JSONObject();

		// An empty array sends an empty JSON object with no groupIds key; a null array fails on
		// .length.
		if (groupIds.length > 0) {
			JSONArray jArr = new JSONArray();
			try {
				for (int i = 0; i < groupIds.length; i++)
					jArr.put(groupIds[i]);
				jObj.put("groupIds", jArr);
			} catch (JSONException e) {
				EPOCLogger.e(getClass().getSimpleName(),
						"Failed to delete members from Group", e);
				return null;
			}
		}

		return buildCollUrlWithData(ACTION, jObj);
	}

	@Override
	public Object processResponse(String json) {
		return processStandardResponse(json);
	}

	@Override
	public void postSuccessResponseProcess() {
		try {
			// Runs only after the server reports success; an EPOCException on one id ends the
			// loop, so later ids stay in the local database.
			for (int i = 0; i < groupIds.length; i++)
				STAppControl.getInstance().getDatabase()
						.deleteGroup(groupIds[i]);
		} catch (EPOCException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected boolean persistOnAppExit() {
		return true;
	}
}
