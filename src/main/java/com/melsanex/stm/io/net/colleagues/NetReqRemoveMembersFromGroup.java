/*
 * Removes a set of members from a group on the server, then mirrors the removal in the local
 * database. makeUrl puts groupId, and a groupMemberIds array when the id array is non-empty, into
 * the URL data. processResponse delegates to processStandardResponse. postSuccessResponseProcess
 * deletes the same ids from the local group through STAppControl's database.
 */
package com.melsanex.stm.io.net.colleagues;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqRemoveMembersFromGroup extends NetReqGroups {

	private static final String ACTION = "removeMembersFromGroup";
	private int[] newMemberIds;
	private int groupId;
	
	public NetReqRemoveMembersFromGroup(int groupId,int[] newMembersToDelete){
		
		newMemberIds = newMembersToDelete;
		this.groupId=groupId;
	}
	
	@Override
	public URL makeUrl() throws JSONException {
		
		JSONObject obj = new JSONObject();

		obj.put("groupId",groupId);

		
		// An empty id array omits groupMemberIds, so only groupId is sent.
		if (newMemberIds.length > 0) {
			JSONArray array = new JSONArray();
			try {
				for (int id : newMemberIds) {
					array.put(id);
				}
				obj.put("groupMemberIds", array);
			} catch (JSONException e) {
				EPOCLogger.e("GROUPS","Failed to delete members from Group",e);
				showToast(getClass().toString(), e.getMessage(), e);
				return null;
			}
		}
		
		return buildCollUrlWithData(ACTION, obj);		
	}

	
	@Override
	public Object processResponse(String resultStr) {

		return processStandardResponse(resultStr);
	}
	
    @Override
	protected boolean persistOnAppExit() {
        return true;
    }
    
	@Override
	public void postSuccessResponseProcess() {

		// A database failure here is logged and reported to the user.
		ArrayList<Integer> memberIdList = new ArrayList<Integer>(newMemberIds.length);
		
		// The ids are boxed into a list because removeColleaguesFromGroup receives an ArrayList of
		// Integer.
		for (int i : newMemberIds) {
			memberIdList.add(i);
		}
		
		// A local database failure does not undo the server-side removal.
		try {
			STAppControl.getInstance().getDatabase().removeColleaguesFromGroup(memberIdList, groupId);
		} catch (EPOCException e) {
			EPOCLogger.e("GROUPS","Failed to remove members from local Group",e);
			showToast(getClass().toString(), e.getMessage(), e);
		}
	}
	
}
