/*
 * Sends one request that gives new statuses to one or more pending colleague connection requests.
 * Each constructor fills mData with (user id, status) pairs. makeUrl turns the pairs into a JSON
 * array under "requestUserList". processResponse maps the reply to an app error code.
 */
package com.melsanex.stm.io.net.colleagues;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqUpdateColleagueConnnection extends NetReqColleagues {

	private static final String ACTION = "updateConnectionRequests";
	
	/**
	 * Holds one user id and the status that user's connection request should get. The int[]
	 * constructor gives every id the same status.
	 */
	public class UpdateConnectionData {
		
		public int id;
		public int status;
		
		public UpdateConnectionData(int id, int status) {
			this.id = id;
			this.status = status;
		}
	}
	
	private ArrayList<UpdateConnectionData> mData;
	
	public NetReqUpdateColleagueConnnection(int id, int status) {
		mData = new ArrayList<NetReqUpdateColleagueConnnection.UpdateConnectionData>();
		mData.add(new UpdateConnectionData(id, status));
	}
	
	public NetReqUpdateColleagueConnnection(int[] ids, int status) {
		mData = new ArrayList<NetReqUpdateColleagueConnnection.UpdateConnectionData>();
		for (int id : ids) {
			mData.add(new UpdateConnectionData(id, status));
		}
	}
	
	/**
	 * The caller's list is stored, not copied. Changes made to it before makeUrl runs appear in
	 * the request, and a null list makes makeUrl return null.
	 */
	public NetReqUpdateColleagueConnnection(ArrayList<UpdateConnectionData> data) {
		this.mData = data;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		if (mData != null) {
			JSONArray dataArray = new JSONArray();
			for (UpdateConnectionData item : mData) {
				JSONObject jsonData = new JSONObject();
				jsonData.put("requestUserId", item.id);
				jsonData.put("requestStatus", item.status);
				dataArray.put(jsonData);
			}
			// The array holds one object per entry, in list order. For ids {4, 9} with status 2 it
			// is [{"requestUserId":4,"requestStatus":2},{"requestUserId":9,"requestStatus":2}].
			putObjectData("requestUserList", dataArray);
			return buildCollUrl(ACTION);
		}
		return null;
	}

	@Override
	public Object processResponse(String responseBody) {
		int errorCode = getErrorCode(responseBody);
		errorCode = toAppCode(errorCode);
		// On a non-zero mapped code, the code is recorded and null is returned. On success the
		// result is Integer 0.
		if (errorCode != 0) {
			setAppErrorCode(errorCode);
			return null;
		}
		return errorCode;
	}

	/**
	 * Reports to the base class that this request should be kept when the app exits.
	 */
	@Override
	protected boolean persistOnAppExit() {
		return true;
	}

}
