/*
 * Requests one page of message threads and turns the reply into MessageThread objects for the chat
 * thread list manager. makeUrl sends the page number with a fixed page size of 100.
 * processResponse reads the JSON envelope and calls processThreadList only when the mapped error
 * code is 0. While walking the threads, processThreadList passes each thread's lastMessageDate to
 * setDeltaBasisDate, which keeps the latest date seen in preferences. JSON errors are printed
 * rather than thrown, so callers get an empty or partial list.
 */
package com.melsanex.stm.io.net.messages;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocweb.EPOCURLBuilder;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.MessageThread;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetReqGetThreadList extends NetReqMessages {

	private final String ACTION 			= "getThreadList";
	private final String PAGE_SIZE  		= "pageSize";
	private final String PAGE_NO  			= "pageNumber";
	private final String DELTABASISDATE 	= "deltaBasisDate";
	
	private final int pageNo;
	Date lastMessageDate = null;
	
	public NetReqGetThreadList(int pageNo){
		this.pageNo =pageNo;
	}

	@Override
	public URL makeUrl() throws JSONException {
		URL url = null;
		STPreferences prefs = new STPreferences();
		
		try {
			EPOCURLBuilder builder = URLBuilderWithAction(ACTION);
			builder.setValue(pageNo, PAGE_NO);
			// The page size is always 100. Only the page number varies between requests.
			builder.setValue(100, PAGE_SIZE);
			url = builder.url();
		} catch (EPOCException e1) {
			// A builder failure is only logged, so makeUrl returns null.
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
			// Any nonzero app code leaves the empty list as the result.
			if (errCode == 0) {
				chatThreads = processThreadList(data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return chatThreads;
	}
	
	
	/**
	 * The incoming date is stored when no date is stored yet, or when it is strictly later than
	 * the stored one. Example: stored 2014-03-07 and incoming 2014-03-11 replaces it. An older or
	 * equal date leaves it unchanged.
	 */
	private void setDeltaBasisDate(String lastMsgDate) {
		STPreferences prefs = new STPreferences();
		
		String dbDate = prefs.getLastThreadListSyncDate();
		
		if(null == dbDate) {
			prefs.setLastThreadListSyncDate(lastMsgDate);
		} else {
			Date newDate = STDataManager.stringDateToDate(lastMsgDate);
			Date prevDate = STDataManager.stringDateToDate(dbDate);
			
			if(newDate.compareTo(prevDate) > 0) {
				prefs.setLastThreadListSyncDate(lastMsgDate);
			}
		}
	}
	
	private ArrayList processThreadList(JSONObject data) {
		ArrayList<MessageThread> threadList = new ArrayList<MessageThread>();
		
		STPreferences prefs = new STPreferences();
		
		try {
			// optJSONArray gives null when "threads" is absent or not an array. Then length stays
			// 0, the loop is skipped, and an empty list still reaches the manager.
			JSONArray threads = data.optJSONArray("threads");
			int length = 0;
			if (threads != null) {
				length = threads.length();
			}
			
			for (int i = 0; i < length; i++) {
				JSONObject jMsgThread = threads.getJSONObject(i);
				// getString throws if lastMessageDate is missing. That skips the manager update
				// and returns the threads parsed so far.
				setDeltaBasisDate(jMsgThread.getString("lastMessageDate"));
				
				MessageThread thread = MessageThread.objectFromJSONObject(jMsgThread);
				threadList.add(thread);				
			}
			
			// The list is passed in server order; nothing here sorts it.
			STAppControl.getChatThreadListManagerInstance().setSortedChatThreadListArray(threadList);

		} catch (JSONException je) {
			je.printStackTrace();
		}
		
		return threadList;
		
	}
	
	
}
