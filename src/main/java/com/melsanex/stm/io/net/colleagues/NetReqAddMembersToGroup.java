/*
 * Sends a request adding the given member IDs to a group and, after a successful reply, mirrors
 * the change in the local database through addColleaguesToGroup. makeUrl puts the group ID and
 * member list into the URL data, processStandardResponse handles the reply, and the request is
 * marked to persist on app exit.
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

public class NetReqAddMembersToGroup extends NetReqGroups {
	private int groupId;
	private int[] newMemberIds;
	private static final String ACTION = "addMembersToGroup";

	public NetReqAddMembersToGroup(int groupId, int[] newMemberIds) {
		super();
		this.newMemberIds = newMemberIds;
		this.groupId = groupId;
	}
	

	/**
	 * With an empty ID array only groupId is sent. A JSONException while adding the list is
	 * logged, shown as a toast and turns into a null URL.
	 */
	@Override
	public URL makeUrl() throws JSONException {
        JSONObject postDataObj = new JSONObject();
        postDataObj.put("groupId", groupId);
        if(newMemberIds.length>0){
            JSONArray userIds = new JSONArray();
            
            try {
                for (int userId=0; userId < newMemberIds.length; userId++){
                    userIds.put(newMemberIds[userId]);
                }
                postDataObj.put("groupMemberIds", userIds);
            } catch (JSONException e) {
            	EPOCLogger.e("GROUPS", "Failed to add members to Group", e);
            	showToast(this.getClass().toString(), e.getMessage(), e);
             return null;
            }
        }
		return buildCollUrlWithData(ACTION, postDataObj);
	}

	@Override
	public Object processResponse(String response) {
		return processStandardResponse(response);
	}

	/**
	 * Boxes the ints into a list for the database call; a database failure only has its stack
	 * trace printed.
	 */
	@Override
	public void postSuccessResponseProcess() {		
		// copy newMembers  to member List
		ArrayList<Integer> newMemberList = new ArrayList<Integer>(newMemberIds.length);
		for (int member:newMemberIds) {
			newMemberList.add(member);
		}
		try {
			STAppControl.getInstance().getDatabase().addColleaguesToGroup(newMemberList, groupId);
		} catch (EPOCException e) {			
			e.printStackTrace();
		}
		
	}
	
	
	@Override
  protected boolean persistOnAppExit() {
    return true;
  }
}
