/*
 * Sends a "createGroup" request carrying the group name and, when any are given, the member ids,
 * built into the URL by buildCollUrlWithData. When the server's errcode, run through toAppCode,
 * comes back as 0, the new group and its members are stored in the local database under the
 * server-issued groupId. The caller then gets a NetReqCreateGroupResponse holding the name, id and
 * code. Any other code is recorded through setErrorData as a Bundle from that response, and null
 * is returned.
 */
package com.melsanex.stm.io.net.colleagues;

import android.os.Bundle;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.sqllite.STDataManager;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a group. An array of groupMemberIds may be passed in to create the
 * group with the given members. If no groupMemberIds have been passed in, the
 * group will be empty.
 */
public class NetReqCreateGroup extends NetReqGroups {

	private final static String ACTION = "createGroup";
	/**
	 * makeUrl reads memberIds.length directly, so it needs a non-null array; processResponse also
	 * accepts null.
	 */
	private int[] memberIds;
	private String groupName;

	public NetReqCreateGroup(String name, int[] mIds) {
		super();
		groupName = name;
		memberIds = mIds;
	}

	@Override
	public URL makeUrl() throws JSONException {

		JSONObject jObj = new JSONObject();
		jObj.put("groupName", groupName);
		// An empty array leaves out the groupMemberIds key, so the request carries only groupName.
		if (memberIds.length > 0) {
			JSONArray jArr = new JSONArray();
			try {
				for (int i = 0; i < memberIds.length; i++)

					jArr.put(memberIds[i]);
				jObj.put("groupMemberIds", jArr);
			} catch (JSONException e) {
				EPOCLogger.e(getClass().getSimpleName(),
						"Failed to generate create Group", e);
				// A serialisation failure yields a null URL instead of throwing.
				return null;
			}
		}

		return buildCollUrlWithData(ACTION, jObj);
	}

	@Override
	public Object processResponse(String json) {
		NetReqCreateGroupResponse groupResponse = null;
		JSONObject jObj;
		try {

			// The body must look like {"data": {"errcode": ..., "groupId": ...}}; a missing key
			// throws JSONException, which is handled by the outer catch.
			jObj = new JSONObject(json).getJSONObject("data");
			int errorCode = jObj.getInt("errcode");

			// The server code is converted with the inherited toAppCode before it is stored or
			// compared with 0.
			int appCode = toAppCode(errorCode);
			setAppErrorCode(appCode);

			groupResponse = new NetReqCreateGroupResponse();
			groupResponse.setErrorCode(appCode);
			groupResponse.setName(groupName);

			if (appCode == 0) {

				// groupId is read only on success, so the error Bundle built below always carries
				// id 0.
				int groupId = jObj.getInt("groupId");
				groupResponse.setId(groupId);

				try {
					STDataManager manager = STAppControl.getInstance()
							.getDatabase();
					// The group row is written first, then the colleagues are linked under the
					// same groupId.
					manager.addGroup(groupName, groupId);

					if (memberIds != null) {
						// The int array is boxed one by one because addColleaguesToGroup takes a
						// list of Integer.
						ArrayList<Integer> mIds = new ArrayList<Integer>();
						for (int id : memberIds)
							mIds.add(id);

						manager.addColleaguesToGroup(mIds, groupId);
					}

				} catch (EPOCException e) {
					// A local database failure is only printed, so the caller still receives the
					// success response.
					e.printStackTrace();
				}
				return groupResponse;
			} else {

				setAppErrorCode(appCode);
				setErrorData(appCode, groupResponse.toBundle());
				return null;
			}

		} catch (JSONException e) {
			EPOCLogger.e("GROUPS", "RESPONSE: Exception", e);
			setAppErrorCode(ERROR_CODE_JSON_FORMAT);
		}

		// A response built before the parse failure is still handed back
		return groupResponse;
	}

	public String getGroupName() {
		return groupName;
	}
	@Override
	protected boolean persistOnAppExit() {
		return true;
	}
	
	public class NetReqCreateGroupResponse {

		private String name;
		private int id;
		private int errorCode;

		public NetReqCreateGroupResponse() {

		}

		/**
		 * Reads the three keys written by toBundle; a null bundle leaves name null and id and
		 * errorCode at 0.
		 */
		public NetReqCreateGroupResponse(Bundle bundle) {
			if (bundle != null) {
				name = bundle.getString("name");
				id = bundle.getInt("id");
				errorCode = bundle.getInt("errorCode");

			}

		}

		public Bundle toBundle() {
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			bundle.putInt("id", id);
			bundle.putInt("errorCode", errorCode);
			return bundle;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int erroCode) {
			this.errorCode = erroCode;
		}
	}
}
