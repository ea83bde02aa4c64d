/*
 * Fetches the threads shared with one colleague, asking for the thread list only. It fills in
 * participant names from a separate participantUserDetails array, sorts the threads and hands them
 * to the chat thread list manager. processResponse reads the envelope and continues only when the
 * mapped error code is 0. processThreadList then builds each MessageThread and passes it to
 * updateParticipantNames before adding it. JSON or database errors are printed, and the list built
 * up to that point is returned.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.MessageThread;
import com.melsanex.stm.data.model.Participant;
import com.melsanex.stm.data.prefs.STPreferences;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetThreadListForUser extends NetReqMessages {

	private final String ACTION 					= "getThreadsAndMessagesForColleague";
	private final String COLLEAGUE_USERID  			= "colleagueUserId";
	private final String FETCH_THREAD_LIST_ONLY  	= "fetchThreadListOnly";
	
	private final int colleagueUserId;
	
	public NetReqGetThreadListForUser(int colleagueUID){
		this.colleagueUserId =colleagueUID;
	}

	@Override
	public URL makeUrl() throws JSONException {
		URL url = null;
		
		try {
			EPOCURLBuilder builder = URLBuilderWithAction(ACTION);
			builder.setValue(colleagueUserId, COLLEAGUE_USERID);
			// The flag goes out as the string "true", not as a boolean.
			builder.setValue("true", FETCH_THREAD_LIST_ONLY);
			url = builder.url();
		} catch (EPOCException e1) {
			EPOCLogger.e(this.getClass().getName() + ": Cannot build url");
		}
		return url;
	}
	
	
	@Override
	public Object processResponse(String msgResponseString) {
		ArrayList<MessageThread> chatThreads = new ArrayList<MessageThread>();
		JSONObject data = null;
		try {
			JSONObject json = new JSONObject(msgResponseString);
			data = json.getJSONObject("data");
			int errCode = toAppCode(data.getInt("errcode"));
			if (errCode == 0) {
				// A nonzero app code returns an empty list and leaves the manager unchanged.
				chatThreads = processThreadList(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chatThreads;
	}
	
	
	private ArrayList processThreadList(JSONObject data) {
		ArrayList<MessageThread> threadList = new ArrayList<MessageThread>();
		
		STPreferences prefs = new STPreferences();
		
		try {
			JSONArray threads = data.optJSONArray("threads");
			// optJSONArray may return null here. updateParticipantNames treats that as "no names
			// to apply".
			JSONArray participantUserDetails = data.optJSONArray("participantUserDetails");
			int length = 0;
			if (threads != null) {
				length = threads.length();
			}
			
			for (int i = 0; i < length; i++) {
				JSONObject jMsgThread = threads.getJSONObject(i);		
					
				MessageThread thread = MessageThread.objectFromJSONObject(jMsgThread);			
				updateParticipantNames(thread, participantUserDetails);			
				threadList.add(thread);				
			}
			
			// The sort uses MessageThread's natural ordering. It runs only after every thread has
			// had its names filled in.
			Collections.sort(threadList);			
			
			// This is reached only when every thread parsed. An exception in the loop skips it and
			// returns the partial list.
			STAppControl.getChatThreadListManagerInstance().setSortedChatThreadListForUser(threadList);

		} catch (JSONException je) {
			je.printStackTrace();
		} catch (EPOCDBException e) {
			e.printStackTrace();
		}
		
		return threadList;
		
	}
	
	/**
	 * Each participant is matched against the details by a linear scan on userId, and the first
	 * match overwrites both names. Participants with no match keep their existing names. optString
	 * gives an empty string when a name key is absent, so a matched entry can blank a name.
	 */
	private void updateParticipantNames(MessageThread thread, JSONArray participantUserDetails) throws EPOCDBException, JSONException {
		int len = participantUserDetails != null ? participantUserDetails.length() : 0;
		// A null or empty details array returns at once, so no names change.
		if(null == participantUserDetails || participantUserDetails.length() == 0){
			return;
		}
		for(int cr=0; cr< thread.getParticipants().size(); cr++){
			Participant currPart = (Participant) thread.getParticipantsArrayList().get(cr);
			
			for(int i=0; i< len; i++) {
				JSONObject pInfo = participantUserDetails.getJSONObject(i);
				// optInt reads a missing userId as 0.
				if(currPart.getUserId() == pInfo.optInt("userId")){
					currPart.setFirstName(pInfo.optString("firstName"));
					currPart.setLastName(pInfo.optString("lastName"));
					break;
				}
			}
		}
	}
	
}
