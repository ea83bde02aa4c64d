/*
 * Represents one message thread row. It is built either from a database cursor (objectFromCursor)
 * or from a server JSON object (objectFromJSON), and written back through getContentData into the
 * table that getTableName picks by the draft flag. Most query methods look up related data by
 * threadId through the database taken from STAppControl, so threadId must be set before they are
 * called. The self participant, the colleague list and the two parsed dates are cached in fields
 * on first use; only the date setters clear their caches. The delete, unsubscribe and
 * add-participant actions build a network request and send it, returning true when nothing throws.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.messages.NetReqAddParticipantsToThread;
import com.melsanex.stm.io.net.messages.NetReqDeleteThreads;
import com.melsanex.stm.io.net.messages.NetReqUnsubscribe;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class STMessageThread extends STSecureModel {

	/**
	 * Filled lazily by getSelfParticipant and stays null until that lookup returns a participant.
	 */
	STParticipant selfParticipant = null;

	int threadId;
	int referanceUser;
	String subject;
	int lastMessageId;
	String lastMessageDate;
	String lastMessageShortBody;
	int lastNormalMessageId;
	String lastNormalMessageDate;
	String lastNormalMessageShortBody;
	int notificationOn;
	int createdBy;
	int messageCount;
	int normalMessageCount;
	int lastNormalMessageSenderId;
	int threadTypeId;
	String senderName;
	Participant participantSelf;
	/**
	 * In-memory marks only; getContentData does not write either of them.
	 */
	boolean markedForDeletion = false;
	boolean markedForUnsubscribe = false;
	/**
	 * Stays -1 until a constructor or setState sets it; objectFromJSON always passes the synced
	 * state.
	 */
	int state = -1;
	int realThreadId = -1;
	/**
	 * Parse caches for lastMessageDate and lastNormalMessageDate, where null means not parsed yet.
	 */
	Date lastMsgDate = null, lastNormMsgDate = null;
	/**
	 * Set by getColleagues on its first successful load and reused afterwards.
	 */
	ArrayList<STColleague> colleagues = null;
	boolean isDraft;
	public STMessageThread()
	{
		
	}
	
	public STMessageThread(int threadId, int referanceUser, 
			String subject, int lastMessageId, String lastMessageDate, String lastMessageShortBody, 
			int lastNormalMessageId, String lastNormalMessageDate, String lastNormalMessageShortBody,
			int notificationOn, int createdBy, int state, int realThreadId, int isDraft)
	{
		this.threadId = threadId;
		this.referanceUser = referanceUser;
		this.subject = subject;
		this.lastMessageId = lastMessageId;
		this.lastMessageDate = lastMessageDate;
		this.lastMessageShortBody = lastMessageShortBody;
		this.lastNormalMessageId = lastNormalMessageId;
		this.lastNormalMessageDate = lastNormalMessageDate;
		this.lastNormalMessageShortBody = lastNormalMessageShortBody;
		this.notificationOn = notificationOn;
		this.createdBy = createdBy;
		this.state = state;
		this.realThreadId = realThreadId;
		// The draft flag arrives as an int from the database, and any nonzero value counts as
		// true; for example, 1 or 2 gives true and 0 gives false.
		this.isDraft = isDraft != 0;
	}
	
	public static STMessageThread objectFromCursor(Cursor cursor) throws EPOCDBException
	{
		try
		{
			// The column names match the keys getContentData writes, plus IS_DRAFT. Any failure,
			// such as a missing column, is logged and rethrown as EPOCDBException.
			return new STMessageThread(cursor.getInt(cursor.getColumnIndex("_id")),
					cursor.getInt(cursor.getColumnIndex("REF_USER_ID")), 
					cursor.getString(cursor.getColumnIndex("SUBJECT")), 
					cursor.getInt(cursor.getColumnIndex("LAST_MESSAGE_ID")),
					cursor.getString(cursor.getColumnIndex("LAST_MESSAGE_DATE")),
					cursor.getString(cursor.getColumnIndex("LAST_MESSAGE_SHORT_BODY")), 
					cursor.getInt(cursor.getColumnIndex("LAST_NORMAL_MESSAGE_ID")), 
					cursor.getString(cursor.getColumnIndex("LAST_NORMAL_MESSAGE_DATE")),
					cursor.getString(cursor.getColumnIndex("LAST_NORMAL_MESSAGE_SHORT_BODY")),
					cursor.getInt(cursor.getColumnIndex("NOTIFICATIONON")),
					cursor.getInt(cursor.getColumnIndex("CREATED_BY")),
					cursor.getInt(cursor.getColumnIndex("STATE")),
					cursor.getInt(cursor.getColumnIndex("REAL_THREAD_ID")),
					cursor.getInt(cursor.getColumnIndex("IS_DRAFT")));
		}
		catch(Exception e)
		{	
			EPOCLogger.e(e.getMessage(), e);
			throw new EPOCDBException(e, "Error creating object from database", 0, "STMessageThread", "objectFromCursor");
		}
	}
	
	public static STMessageThread objectFromJSON(JSONObject json) throws EPOCJSONException
	{
		STMessageThread returnValue;
		try
		{
			// participantSelf is required: a missing object throws before any field is read, and
			// its userId becomes referanceUser.
			JSONObject jsonSelf = json.getJSONObject("participantSelf");
			
			int itemId = json.getInt("id");
			int userId = jsonSelf.getInt("userId");
			String subject = getJsonString(json, "subject");
			int lastMessageId = json.getInt("lastMessageId");
			String lastMessageDate = json.getString("lastMessageDate");
			String lastMessageShortBody = json.getString("lastMessageShortBody");
			int lastNormalMessageId = json.getInt("lastNormalMessageId");
			String lastNormalMessageDate = json.getString("lastNormalMessageDate");
			String lastNormalMessageShortBody = json.getString("lastNormalMessageShortBody");
			// A boolean is turned into the int the database stores. For example,
			// {"notificationOn": true} gives 1, while false or an absent key gives 0.
			int notificationOn = jsonSelf.has("notificationOn") ? (jsonSelf.getBoolean("notificationOn") ? 1 : 0) : 0;			
			int createdBy = json.getInt("createdBy");
			// A thread that comes from the server is marked synced, has no real-thread mapping
			// (-1) and is never a draft.
			int state = STDataConstants.MessageStates.STATE_SYNCED;
			int realThreadId = -1;
			boolean isDraft = false;
			
			returnValue = new STMessageThread(itemId, userId, subject, lastMessageId, lastMessageDate, lastMessageShortBody, lastNormalMessageId, lastNormalMessageDate, lastNormalMessageShortBody, notificationOn, createdBy, state, realThreadId, isDraft ? 1 : 0);
		}
		catch (JSONException e)
		{
			EPOCLogger.e("Exception: " + e, e);
			// Any missing or mistyped required key, such as lastMessageId, ends up here and no
			// object is returned.
			throw new EPOCJSONException(e, 0, "STMessageThread", "objectFromJSON");
		}
		return returnValue;
	}
	public ArrayList<STParticipant> getParticipants() throws EPOCDBException
	{
		// Participants are selected where MESSAGE_THREAD_ID equals this threadId.
		String whereClause = STDataManager.buildWhereClauseForColumn("MESSAGE_THREAD_ID", String.valueOf(threadId));
		
		return STAppControl.getInstance().getDatabase().getParticipants(whereClause, null);
	}
	
	public String getParticipantNames(boolean isSelfIncluded, boolean withDetails)
	{
		return STAppControl.getInstance().getDatabase().getParticipantNamesForMessageThread(threadId, isDraft, isSelfIncluded, withDetails);
	}
	
	public String getParticipantNamesWhoRead(boolean isSelfIncluded)
	{
		return STAppControl.getInstance().getDatabase().getParticipantNamesWhoReadMessageThread(threadId, isDraft, isSelfIncluded);
	}
	
	public int getParticipantCount()
	{
		STDataManager db = STAppControl.getInstance().getDatabase();
		String clause = STDataManager.buildWhereClauseForColumn("MESSAGE_THREAD_ID", String.valueOf(threadId));
		
		Cursor cursor = null;
		try
		{
			// A failed query is only logged, so the cursor stays null and the count falls back to
			// 0.
			cursor = db.getParticipantCursor(clause, null);
		}
		catch (EPOCDBException e)
		{
			EPOCLogger.e("Exception: " + e, e);
		}
		
		int count = 0;
		
		if (cursor != null)
		{
			count = cursor.getCount();
			// The cursor is closed as soon as its row count has been read.
			cursor.close();
		}
		
		return count;
	}
	
	public String getLastMessageSenderName(boolean withDetails)
	{
		// The sender is looked up with lastNormalMessageId, not lastMessageId.
		return STAppControl.getInstance().getDatabase().getMessageSenderName(threadId, lastNormalMessageId, withDetails);
	}
	
	public int getThreadId() {
		return threadId;
	}

	public int getReferanceUser() {
		return referanceUser;
	}

	public String getSubject() {
		return subject;
	}

	public int getLastMessageId() {
		return lastMessageId;
	}

	public String getLastMessageDate() {
		return lastMessageDate;
	}

	/**
	 * The string is parsed once and cached; setLastMessageDate and setLastMessage clear the cache.
	 */
	public Date getLastMessageDateObject() {
		if (lastMsgDate == null)
		{
			STDataManager database = STAppControl.getInstance().getDatabase();
			lastMsgDate = database.stringDateToDate(lastMessageDate);
		}
		
		return lastMsgDate;
	}
	
	public String getLastMessageShortBody() {
		return lastMessageShortBody;
	}

	public int getLastNormalMessageId() {
		return lastNormalMessageId;
	}

	public String getLastNormalMessageDate() {
		return lastNormalMessageDate;
	}

	/**
	 * The string is parsed once and cached; setLastNormalMessageDate and setLastNormalMessage clear
	 * the cache.
	 */
	public Date getLastNormalMessageDateObject() {
		
		if (lastNormMsgDate == null)
		{
			STDataManager database = STAppControl.getInstance().getDatabase();
			lastNormMsgDate = database.stringDateToDate(lastNormalMessageDate);
		}
		
		return lastNormMsgDate;
	}

	public String getLastNormalMessageShortBody() {
		return lastNormalMessageShortBody;
	}

	public int getCreatedBy() {
		return createdBy;
	}

	public int getNotificationOn() {
		return notificationOn;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public void setReferanceUser(int referanceUser) {
		this.referanceUser = referanceUser;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setLastMessageId(int lastMessageId) {
		this.lastMessageId = lastMessageId;
	}

	public void setLastMessageDate(String lastMessageDate) {
		this.lastMessageDate = lastMessageDate;
		// Clears the parsed cache so the next getLastMessageDateObject call parses the new string.
		this.lastMsgDate = null;
	}

	public void setLastMessageShortBody(String lastMessageShortBody) {
		this.lastMessageShortBody = lastMessageShortBody;
	}

	public void setLastMessage(int lastMessageId, String lastMessageDate, String lastMessageShortBody)
	{
		this.lastMessageId = lastMessageId;
		this.lastMessageDate = lastMessageDate;
		// Resets the cache together with the date string so the two never disagree.
		this.lastMsgDate = null;
		this.lastMessageShortBody = lastMessageShortBody;		
	}
	
	public void setLastNormalMessageId(int lastNormalMessageId) {
		this.lastNormalMessageId = lastNormalMessageId;
	}

	public void setLastNormalMessageDate(String lastNormalMessageDate) {
		this.lastNormalMessageDate = lastNormalMessageDate;
		// Clears the parsed cache so getLastNormalMessageDateObject parses the new string.
		this.lastNormMsgDate = null;
	}

	public void setLastNormalMessageShortBody(String lastNormalMessageShortBody) {
		this.lastNormalMessageShortBody = lastNormalMessageShortBody;
	}

	public void setLastNormalMessage(int lastNormalMessageId, String lastNormalMessageDate, String lastNormalMessageShortBody)
	{
		this.lastNormalMessageId = lastNormalMessageId;
		this.lastNormalMessageDate = lastNormalMessageDate;
		this.lastNormMsgDate = null;
		this.lastNormalMessageShortBody = lastNormalMessageShortBody;		
	}
	
	public void setCreatedBy(int createdBy) {
		this.createdBy = createdBy;
	}

	@Override
	public ContentValues getContentData(boolean hasEncrypt)
	{
		ContentValues cv = new ContentValues();
		
		cv.put("_id", threadId);
		cv.put("REF_USER_ID", referanceUser);
		cv.put("SUBJECT", subject);
		cv.put("LAST_MESSAGE_ID", lastMessageId);
		cv.put("LAST_MESSAGE_DATE", lastMessageDate);
		cv.put("LAST_MESSAGE_SHORT_BODY", lastMessageShortBody);
		cv.put("LAST_NORMAL_MESSAGE_ID", lastNormalMessageId);
		cv.put("LAST_NORMAL_MESSAGE_DATE", lastNormalMessageDate);
		cv.put("LAST_NORMAL_MESSAGE_SHORT_BODY", lastNormalMessageShortBody);
		cv.put("NOTIFICATIONON", notificationOn);
		cv.put("CREATED_BY", createdBy);
		cv.put("STATE", state);
		cv.put("REAL_THREAD_ID", realThreadId);
		return cv;
	}

	@Override
	public String getTableName()
	{
		// Draft threads and other threads go to separate tables, with the same columns written to
		// either one.
		return isDraft ? "draft_message_thread" : "message_thread";
	}

	public boolean isUnread()
	{
		STDataManager database = STAppControl.getInstance().getDatabase();
		
		return database.hasUnreadMessageInThread(threadId);
	}

	public boolean deleteThisThread() throws EPOCException
	{
		// The server request takes a map from thread id to last message id, built here for this
		// single thread.
		int[] itemIds = { threadId };

		STDataManager stDataManager = STAppControl.getInstance().getDatabase();
		HashMap<Integer, Integer> threadIdToLastMessageIdMap = null;
		// A database error propagates from here before any request is sent.
		threadIdToLastMessageIdMap = stDataManager.getLastMsgIdsForThreads(itemIds);
		
		NetReqDeleteThreads deleteThreadsRequest = new NetReqDeleteThreads(threadIdToLastMessageIdMap);
		deleteThreadsRequest.send();
		// Returns true whenever send returns without throwing.
		return true;
	}
	
	public HashMap<Integer, Integer> getThreadAndLastMessageIdMap()
	{
		int[] itemIds = { threadId };

		STDataManager stDataManager = STAppControl.getInstance().getDatabase();
		HashMap<Integer, Integer> threadIdToLastMessageIdMap = new HashMap<Integer, Integer>();
		
		try
		{
			threadIdToLastMessageIdMap = stDataManager.getLastMsgIdsForThreads(itemIds);
		}
		catch (EPOCDBException e) { }
		
		return threadIdToLastMessageIdMap;
	}
	
	public boolean unsubscribeFromThisThread() throws EPOCException
	{
		int[] itemIds = { threadId };

		STDataManager stDataManager = STAppControl.getInstance().getDatabase();
		HashMap<Integer, Integer> threadIdToLastMessageIdMap = null;
		threadIdToLastMessageIdMap = stDataManager.getLastMsgIdsForThreads(itemIds);
		
		NetReqUnsubscribe unsubscribeRequest = new NetReqUnsubscribe(threadIdToLastMessageIdMap);
		unsubscribeRequest.send();
		return true;
	}
	
	public boolean isUnsubscribed()
	{
		STParticipant participant = null;
		try {
			participant = getSelfParticipant();
		} catch (EPOCDBException e) {}
		
		// The thread counts as unsubscribed only when the stored flag is exactly 1.
		return participant != null && participant.getUnsubscribed() == 1; 
	}
	
	public boolean hasSubscribedParticipants()
	{
		STUser currentUser = STUser.getCurrentUser();
		
		try
		{
			ArrayList<STParticipant> threadParticipants = getParticipants();
			
			for (STParticipant aThreadParticipant : threadParticipants)
			{
				// The current user is skipped, and any other participant whose flag isn't 1
				// counts. For example, with participants {self, A=1, B=0} the method returns true
				// because of B.
				if ((aThreadParticipant.getUserId() != Integer.parseInt(currentUser.userID())) && aThreadParticipant.getUnsubscribed() != 1)
				{
					return true;
				}
			}
		}
		catch (EPOCDBException e) {}
		
		return false;
	}
	
	public boolean isSupportThread() throws EPOCException
	{
		boolean returnValue = false;
		// Uses the cached list if there is one; otherwise it loads the list without a server
		// refresh.
		ArrayList<STColleague> colleagues = getColleagues(false);
		
		for (int i = 0; i < colleagues.size(); ++i)
		{
			STColleague colleague = colleagues.get(i);
			// The loop stops at the first colleague that has the CaTS role.
			if (colleague.hasRole("CaTS"))
			{
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}
	
	public STParticipant getSelfParticipant() throws EPOCDBException
	{
		// A null result is not cached, so the next call queries the database again.
		if (selfParticipant == null)
		{
			selfParticipant = STAppControl.getInstance().getDatabase().getSelfParticipant(threadId);
		}
		
		return this.selfParticipant;
	}
	
	public ArrayList<STColleague> getColleagues(boolean refreshFromServer) throws EPOCException
	{
		// Once loaded, the list is kept, so refreshFromServer only has an effect on the first call
		// for this object.
		if (colleagues == null)
		{
			colleagues = STAppControl.getInstance().getDatabase().getColleaguesForMessageThread(threadId, refreshFromServer);
		}
		
		return colleagues;
	}
	
	public boolean addParticipants(ArrayList<STColleague> newParticipants) throws EPOCException
	{
		// The request is sent immediately, and no local thread field changes here.
		NetReqAddParticipantsToThread addParticipantsReq = new NetReqAddParticipantsToThread(threadId, newParticipants);
		addParticipantsReq.send();
		return true;
	}
	
	public STMessage getFirstMessage()
	{
		STMessage firstMessage = null;
		STDataManager database = STAppControl.getInstance().getDatabase();

		Cursor cursor = null;
		
		// Returns null when there is no database or when the query fails.
		if (database != null) 
		{
			try 
			{
				cursor = database.getMessageCursor(threadId, isDraft);
				
				if (cursor != null) 
				{
					// Reads the first row of this thread's message cursor, with the draft flag
					// passed along.
					cursor.moveToFirst();
					firstMessage = STMessage.objectFromCursor(cursor);
				}
			} 
			catch (EPOCDBException e) 
			{
				EPOCLogger.e("STMessageThread ", "There was in getFirstMessage() !!!", e);
			} 
			finally
			{
				// The cursor is closed on every path, including after an exception.
				if (cursor != null) 
				{
					cursor.close();
				}
			}
		}
		
		return firstMessage;
	}

	public boolean isMarkedForDeletion() {
		return markedForDeletion;
	}

	public void setMarkedForDeletion(boolean markedForDeletion) {
		this.markedForDeletion = markedForDeletion;
	}
	
	public boolean isMarkedForUnsubscribe() {
		return markedForUnsubscribe;
	}

	public void setMarkedForUnsubscribe(boolean markedForUnsubscribe) {
		this.markedForUnsubscribe = markedForUnsubscribe;
	}	
	
	public boolean isDraft() {
		return isDraft;
	}

	public void setDraft(boolean isDraft) {
		this.isDraft = isDraft;
	}
	
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
	
	public int getRealThreadId() {
		return realThreadId;
	}

	public void setRealThreadId(int realThreadId) {
		this.realThreadId = realThreadId;
	}
}
