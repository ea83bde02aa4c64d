/*
 * Renames a group by sending its groupId and new name as "editGroup". When processStandardResponse
 * sees a zero code, the hook below writes the rename to the local database. It does this by
 * building an STGroup from the stored name and id and passing it to updateGroup.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STGroup;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates the name of an existing group. A groupId must be passed in.
 */
public class NetReqEditGroup extends NetReqGroups {

	private final static String ACTION = "editGroup";

	private String newGroupName;
	private int groupId;

	public NetReqEditGroup(int gId, String name) {

		super();
		newGroupName = name;
		groupId = gId;
	}

	@Override
	public URL makeUrl() throws JSONException {
		JSONObject jObj = new JSONObject();
		jObj.put("groupId", groupId);
		jObj.put("groupName", newGroupName);
		return buildCollUrlWithData(ACTION, jObj);
	}

	@Override
	public Object processResponse(String json) {
		return processStandardResponse(json);
	}

	@Override
	public void postSuccessResponseProcess() {
		STGroup group;
		// The group passed to updateGroup is built from this request's two fields, not read back
		// from the database.
		group = new STGroup(newGroupName);
		group.setId(groupId);
		try {
			STAppControl.getInstance().getDatabase()
					.updateGroup(group);
		} catch (EPOCException e) {
			// A local update failure is only printed; the server-side rename has already been
			// counted as success.
			e.printStackTrace();
		}
	}

	public String getGroupName() {
		return newGroupName;
	}

	public int getGroupId() {
		return groupId;
	}

	@Override
	protected boolean persistOnAppExit() {
		return true;
	}
}
