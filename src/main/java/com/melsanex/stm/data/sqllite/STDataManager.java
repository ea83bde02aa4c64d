/*
 * Stores and queries the messaging app's encrypted SQLite data: message threads and their local
 * drafts, messages and their fragments, participants, colleagues, colleague requests, suggested
 * colleagues, groups, enterprises and photos. Most read methods build SQL text by concatenation or
 * String.format and run it through the overridden rawQuery, which logs failures and returns null
 * instead of throwing. Cursors are then turned into model objects by each model's
 * objectFromCursor. Server sync responses enter through the process...JSON methods; these parse
 * JSON into models, insert them with statements from a lazily created SqlStatementFactory, drop
 * drafts superseded by real server ids, and apply the server's deletion lists. Changes the UI must
 * see end with a messageThreadDataRefresh or colleagueDataRefresh broadcast, or with a job queued
 * on NotificationIntentService, and the static isNewMessageReceived flag plus the listener list
 * report stored messages from other users.
 */
package com.melsanex.stm.data.sqllite;

import android.content.Context;
import android.content.Intent;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.epocexception.EPOCType;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STColleagueRequest;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STDraftMessageThread;
import com.melsanex.stm.data.model.STEnterprise;
import com.melsanex.stm.data.model.STEnterpriseMembership;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.data.model.STGroupMembership;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.model.STParticipant;
import com.melsanex.stm.data.model.STPhoto;
import com.melsanex.stm.data.model.STSeenByItem;
import com.melsanex.stm.data.model.STSuggestedColleague;
import com.melsanex.stm.data.securedb.DataManager;
import com.melsanex.stm.data.securedb.SqlLiteHelper;
import com.melsanex.stm.io.net.messages.NetReqSyncSingleThread;
import com.melsanex.stm.service.NotificationIntentService;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.NewMessageArrivedListener;
import com.melsanex.stm.util.STMUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STDataManager extends DataManager to provide additional methods 
 * specific to the Secure Text Messaging application.
 */
public class STDataManager extends DataManager
{
	// Max entries to act on per delete call. This is used when cleaning up
	// contacts that we need to remove, so that a large delete is broken
	// into smaller chunks.
	private static final int ENTRIES_PER_DELETE_BATCH = 500;

	/**
	 * Used both to parse server timestamps and to write local ones through getNowString, always in
	 * GMT. The colleague queries compare BUSYUNTILDATE against getNowString as plain text, and
	 * that text ordering only matches time order because both sides share this fixed-width layout
	 * and zone.
	 */
	public static final String SERVER_DATE_EXCHANGE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";	

	/**
	 * Created on first use by getSqlFactory once db is open, then reused for every insert; destroy
	 * cleans it up after the base teardown.
	 */
	private SqlStatementFactory mSqlFactory;
	
	/**
	 * Holds at most one pending delayed check; scheduleNewColleagueNotification cancels the
	 * previous timer before replacing it, so only the latest schedule fires.
	 */
	private Timer mCollNotificationTimer;
	
	/**
	 * Static, so it is shared by every instance. processMessageJSON sets it to true when it stores
	 * a message not sent by the current user. Nothing in this class sets it back to false; other
	 * code does that through setIsNewMessageReceived.
	 */
	public static boolean isNewMessageReceived=false;
	
	/**
	 * Listeners are called in registration order by notifyNewMessageArrived; a listener added
	 * twice is also called twice, and remove takes out only the first match.
	 */
	ArrayList<NewMessageArrivedListener> newMessageListeners=new ArrayList<NewMessageArrivedListener>();
	
	public void addNewMessageArrivedListener(NewMessageArrivedListener listener){
		this.newMessageListeners.add(listener);
	}
	
	public void removeNewMessageArrivedListener(NewMessageArrivedListener listener){
		this.newMessageListeners.remove(listener);
	}
	
	/**
	 * Every listener receives the current value of the static flag, not a value for one particular
	 * message, so all listeners see the same state.
	 */
	public void notifyNewMessageArrived(){
		for (NewMessageArrivedListener listener : newMessageListeners) {
			listener.onNewMessageArrived(isNewMessageReceived) ;
		}
	}
	
	/**
	 * Returns a new formatter on each call because SimpleDateFormat keeps mutable state while
	 * parsing and formatting and cannot be shared between threads. The GMT zone makes the Z field
	 * print as +0000.
	 */
	protected static SimpleDateFormat newServerDateFormatter()
	{
		SimpleDateFormat format = new SimpleDateFormat(SERVER_DATE_EXCHANGE_FORMAT);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format;
	}
	
	/**
	 * Writes the static flag that notifyNewMessageArrived hands to every listener.
	 */
	public static void setIsNewMessageReceived(boolean isReceived){
		isNewMessageReceived=isReceived;
	}
	
	/**
	 * Hands the password to STSqlLiteHelper, which the base DataManager then uses to open the
	 * database instead of a default helper.
	 */
	@Override
	protected SqlLiteHelper createSqlLiteHelper(byte[] password)
	{
		return new STSqlLiteHelper(password);
	}
	
	/**
	 * Returns null until db has been set. Most inserting callers check for null and skip the
	 * insert, so rows sent before the database is open are not written.
	 */
	protected SqlStatementFactory getSqlFactory()
	{
		if(mSqlFactory == null && db != null)
		{
			mSqlFactory = new SqlStatementFactory(db);	
		}
		return mSqlFactory;
	}
	
	/**************************************************************************
	 * 
	 *                    Message Thread CRUD
	 * 
	 **************************************************************************/
	
	public Cursor getMessageThreadCursor() throws EPOCDBException
	{
		// The %s slot receives a second SELECT joined by union, so one cursor holds real threads
		// (IS_DRAFT 0) and draft threads (IS_DRAFT 1). Real threads are kept only when their
		// REF_USER_ID has a participant row in the thread. Drafts sort first, then threads by
		// newest LAST_NORMAL_MESSAGE_DATE.
		String sql = String.format("select _id, REF_USER_ID, STATE, 0 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY from message_thread,message_participant where (message_thread.REF_USER_ID = message_participant.USER_ID and message_thread._id = message_participant.message_thread_id) %s",
			" union SELECT _id, REF_USER_ID, STATE, 1 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY from draft_message_thread order by IS_DRAFT DESC, LAST_NORMAL_MESSAGE_DATE DESC");
		return rawQuery(sql, null);
	}
	
	/**
	 * Counts the threads in which the current user's participant row has UNREAD=1, one row per
	 * thread. It returns 0 when there is no current user, when the user id is null, or when
	 * rawQuery returned null because the query failed.
	 */
	public int getUnreadMessageCount() throws EPOCDBException
	{
		int retval = 0;
		STUser currentUser = STUser.getCurrentUser();
		if(currentUser != null && STUser.getCurrentUser().userID() != null) {
			String sql = String.format(
					"select UNREAD from message_participant where UNREAD=1 and USER_ID=%s",
					STUser.getCurrentUser().userID());
			Cursor cursor = rawQuery(sql, null);
			if (cursor == null) {
				return 0;
			} else {
				retval = cursor.getCount();
				cursor.close();
			}
		} else {
			retval = 0;
		}
		return retval;
	}
	
	/**
	 * Runs the same union as getMessageThreadCursor and builds an STMessageThread for each row, in
	 * the same order: drafts first, then newest normal message.
	 */
	public ArrayList<STMessageThread> getMessageThreads() throws EPOCDBException
	{
		ArrayList<STMessageThread> retval = new ArrayList<STMessageThread>();

		String sql = String.format("select _id, REF_USER_ID, STATE, 0 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY from message_thread,message_participant where (message_thread.REF_USER_ID = message_participant.USER_ID and message_thread._id = message_participant.message_thread_id) %s",
			" union SELECT _id, REF_USER_ID, STATE, 1 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY from draft_message_thread order by IS_DRAFT DESC, LAST_NORMAL_MESSAGE_DATE DESC");

		Cursor cursor = rawQuery(sql, null);

		if(cursor != null)
		{
			cursor.moveToFirst();
			do 
			{					
				retval.add(STMessageThread.objectFromCursor(cursor));
			} while(cursor.moveToNext());
			cursor.close();
		}

		return retval;
	}
	
	public STMessageThread getMessageThread(int id) throws EPOCDBException
	{
		return getMessageThread(id, false);
	}

	/**
	 * Drafts are looked up only in draft_message_thread. Real ids go through the participant join,
	 * so a real thread whose REF_USER_ID has no participant row returns null. Any id with no row,
	 * or a failed query, also returns null.
	 */
	public STMessageThread getMessageThread(int id, boolean isDraft) 
		throws EPOCDBException
	{
		STMessageThread retval = null;

		String sql = "";
		if(isDraft)
		{
			sql = "SELECT _id, REF_USER_ID, STATE, 1 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY from draft_message_thread" + 
				" where _id == " + id;
		}
		else 
		{
			// The id filter goes into the %s slot, so it is ANDed inside the join's where clause.
			sql = String.format("select _id, REF_USER_ID, STATE, 0 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY from message_thread,message_participant where (message_thread.REF_USER_ID = message_participant.USER_ID and message_thread._id = message_participant.message_thread_id) %s",
				" and " +  
				"_id" + " == " + id);
		}

		Cursor cursor = rawQuery(sql, null);

		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			retval = STMessageThread.objectFromCursor(cursor);
			cursor.close();
		}

		return retval;
	}

	/**
	 * Lists the threads in which the given colleague is a participant. Rows where that colleague's
	 * participant row is unread come first, then the caller's orderBy, or newest
	 * LAST_NORMAL_MESSAGE_DATE when orderBy is empty. orderBy is appended verbatim after a comma,
	 * so it must be a valid SQL ordering term.
	 */
	public Cursor getMessageThreadByColleagueCursor(int colleagueId, 
		String orderBy) throws EPOCDBException
	{
		String sql = String.format(
			"select _id, REF_USER_ID, STATE, 0 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY" + 
			" from message_thread join message_participant on " +
			"( message_thread._id = message_participant.message_thread_id" +
				" and " +
				"message_participant.USER_ID" + " = %d ) " +
			" order by message_participant.unread desc",
			colleagueId);

		if(orderBy != null && orderBy.length() > 0)
		{
			sql = sql + ", " + orderBy;
		}
		else
		{
			sql = sql + ", LAST_NORMAL_MESSAGE_DATE DESC";
		}
		
		return rawQuery(sql, null);
	}
	
	public ArrayList<STMessageThread> getMessageThreadsByColleague(
		int colleagueId, String orderBy) throws EPOCDBException
	{
		ArrayList<STMessageThread> retval = new ArrayList<STMessageThread>();
		Cursor cursor = getMessageThreadByColleagueCursor(colleagueId, orderBy);

		if(cursor != null)
		{
			cursor.moveToFirst();
			do 
			{					
				retval.add(STMessageThread.objectFromCursor(cursor));
			} while(cursor.moveToNext());
			cursor.close();
		}

		return retval;
	}
	
	/**
	 * Like getMessageThreadsByColleague, but a thread must also include userId as a participant,
	 * and ordering uses userId's own unread flag instead of the colleague's.
	 */
	public ArrayList<STMessageThread> getMessageThreadsByColleagueAndUser(
		int colleagueId, String userId, String orderBy) throws EPOCDBException
	{
		ArrayList<STMessageThread> retval = new ArrayList<STMessageThread>();
		Cursor cursor = getMessageThreadByColleagueUserCursor(colleagueId, userId,orderBy);

		if(cursor != null)
		{
			cursor.moveToFirst();
			do 
			{					
				retval.add(STMessageThread.objectFromCursor(cursor));
			} while(cursor.moveToNext());
			cursor.close();
		}

		return retval;
	}

	/**
	 * Joins message_participant twice: once for the colleague, and once under the alias
	 * PARTICIPANT_SELF for userId. A thread therefore survives only when both are in it. userId is
	 * placed into the SQL unquoted through %s, so it must be a numeric string.
	 */
	private Cursor getMessageThreadByColleagueUserCursor(
		int colleagueId, String userId, String orderBy) throws EPOCDBException
	{
		String sql = String.format(
			"select _id, REF_USER_ID, STATE, 0 IS_DRAFT, REAL_THREAD_ID, SUBJECT, LAST_MESSAGE_ID, LAST_MESSAGE_DATE, LAST_MESSAGE_SHORT_BODY, LAST_NORMAL_MESSAGE_ID, LAST_NORMAL_MESSAGE_DATE, LAST_NORMAL_MESSAGE_SHORT_BODY, NOTIFICATIONON, CREATED_BY" + 
			" from message_thread JOIN message_participant on " +
			"( message_thread._id = message_participant.message_thread_id" +
				" and " +
				"message_participant.USER_ID" + " = %d ) " +
				" JOIN message_participant as PARTICIPANT_SELF on message_thread._id = PARTICIPANT_SELF.message_thread_id and PARTICIPANT_SELF.user_id = %s" +
			" ORDER BY PARTICIPANT_SELF.unread" +
			" DESC, message_thread.last_normal_message_date DESC",
			colleagueId, userId);

		// The fixed ordering already ends with the thread's last normal message date, so this
		// extra term only breaks ties left after it. With an empty orderBy the same date is simply
		// listed again.
		if(orderBy != null && orderBy.length() > 0)
		{
			sql = sql + ", " + orderBy;
		}
		else
		{
			sql = sql + ", LAST_NORMAL_MESSAGE_DATE DESC";
		}
		
		return rawQuery(sql, null);
	}
	
	/**
	 * whereClause is appended verbatim after SELECT_NON_DRAFT_MESSAGES and must be valid SQL over
	 * that select's columns. An EPOCDBException raised while reading is logged, and the messages
	 * gathered so far are returned instead of being thrown.
	 */
	public ArrayList<STMessage> getMessages(String whereClause) 
	{
		ArrayList<STMessage> retval = new ArrayList<STMessage>();

		String sql = STDataConstants.SELECT_NON_DRAFT_MESSAGES +
			" where " + whereClause;

		try 
		{
			Cursor cursor = rawQuery(sql, null);

			if(cursor != null)
			{
				cursor.moveToFirst();
				do 
				{					
					retval.add(STMessage.objectFromCursor(cursor));
				} while(cursor.moveToNext());
				cursor.close();
			}
		} 
		catch (EPOCDBException e)
		{
			EPOCLogger.e("STDataManager", "Couldn't read messages", e);
		}
		
		return retval;
	}

	/**
	 * For a real thread, the cursor combines the thread's stored messages with drafts queued for
	 * it (IS_DRAFT_THREAD 0). For a draft thread, only that thread's drafts are returned
	 * (IS_DRAFT_THREAD 1). The trailing order by IS_DRAFT ascending applies to the whole union,
	 * not only to the draft select.
	 */
	public Cursor getMessageCursor(int messageThreadId, boolean isDrafts) 
		throws EPOCDBException
	{
		String sql = "";
		
		if(!isDrafts)
		{
			sql = STDataConstants.SELECT_NON_DRAFT_MESSAGES +
				" where " +  
				"MESSAGE_THREAD_ID" + " == " + messageThreadId + " union ";
		}
		
		sql += STDataConstants.SELECT_DRAFT_MESSAGES +
			" where " +
			"MESSAGE_THREAD_ID" + " == " + messageThreadId + " and " +
			"IS_DRAFT_THREAD" + " == " + (isDrafts?"1":"0") + 
			" order by IS_DRAFT ASC";

		return rawQuery(sql, null);
	}

	/**
	 * getMessage returns an STMessage object corresponding to the message id
	 * @param id the message id
	 * @return the STMessage object.
	 * @throws EPOCDBException
	 */
	public STMessage getMessage(int id) throws EPOCDBException
	{
		return getMessage(id, false);
	}
	
	public STMessage getDraftMessage(int id) throws EPOCDBException
	{
		return getMessage(id, true);
	}

	/**
	 * Chooses the draft or stored-message select, then filters on _id. Returns null when nothing
	 * matches or when rawQuery gave null.
	 */
	public STMessage getMessage(int id, boolean isDraft) throws EPOCDBException
	{
		STMessage retval = null;
		
		String sql = isDraft ? STDataConstants.SELECT_DRAFT_MESSAGES :
			STDataConstants.SELECT_NON_DRAFT_MESSAGES;
		
		sql += " where " +  
			"_id" + " == " + id;
		
		Cursor cursor = rawQuery(sql, null);
		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			retval = STMessage.objectFromCursor(cursor);
			cursor.close();
		}
		
		return retval;
	}

	/**
	 * Filters only on MESSAGE_THREAD_ID and not on IS_DRAFT_THREAD. Drafts attached to a real
	 * thread and drafts of a draft thread that share the same number are therefore returned
	 * together.
	 */
	public ArrayList<STMessage> getDraftMessagesFor(int threadId)
	{
		ArrayList<STMessage> retval = new ArrayList<STMessage>();

		String sql = STDataConstants.SELECT_DRAFT_MESSAGES +
			String.format(" WHERE MESSAGE_THREAD_ID == %d",
				threadId);
		
		Cursor cursor = rawQuery(sql, null);			
		if(cursor != null)
		{
			try
			{
				cursor.moveToFirst();
				do 
				{					
					retval.add(STMessage.objectFromCursor(cursor));
				} while(cursor.moveToNext());
				cursor.close();
			}
			catch (EPOCDBException e)
			{						   
			}
		}

		return retval;
	}

	/**
	 * True when any colleague row has BLOCKED=1, whatever its IS_COLLEAGUE, PENDING or INITIALIZED
	 * values.
	 */
	public boolean hasBlockedColleagues() throws EPOCDBException
	{
		boolean retval = false;
		String sql = "select _id from colleague where BLOCKED=1";

		Cursor cursor = rawQuery(sql, null);
		if(cursor != null && cursor.getCount() > 0)
		{
			retval = true;
		}

		if(cursor != null)
		{
			cursor.close();
		}

		return retval;
	}
	
	/**
	 * Looks for a connected colleague whose _id is compared with '>' against 0 and who is not
	 * blocked, not pending and initialized. Rows with an _id of zero or below never count.
	 */
	public boolean hasPersonalColleagues() throws EPOCDBException
	{
		boolean retval = false;
		String tempQuery = buildWhereClauseForColumn("_id", "0", ">");

		Cursor cursor = getConnectedColleaguesCursor(tempQuery, null, null,
			STDataConstants.FILTER_EXCLUDE_BLOCKED | STDataConstants.FILTER_EXCLUDE_PENDING);

		if(cursor != null && cursor.getCount() > 0)
		{
			retval = true;
		}

		if(cursor != null)
		{
			cursor.close();
		}

		return retval;
	}
	
	/**
	 * Matches on USER_ID, not _id, and passes flags 0, so only the IS_COLLEAGUE 1 clause and the
	 * branch conditions of buildColleagueUnionSelect apply. Any failure is logged and treated as
	 * "does not exist".
	 */
	public boolean colleagueExists(int id)	
	{
		boolean retval = false;

		try 
		{
			String sql = buildWhereClauseForColumn("USER_ID", String.valueOf(id));

			Cursor cursor = getConnectedColleaguesCursor(sql, null, null, 0);

			if(cursor != null && cursor.getCount() > 0)
			{
				retval = true;
			}
			if(cursor != null)
			{
				cursor.close();
			}
		} 
		catch (EPOCException e)
		{
			EPOCLogger.e("STDataManager", "Failed to check if colleague exists, " + 
			"assuming no", e);
		}

		return retval;
	}

	/**
	 * Looks up by USER_ID across every colleague row, whatever its state. AVAILABLESTATE is filled
	 * with -1 here instead of the per-state literals used by buildColleagueUnionSelect. Returns
	 * null when no row matches.
	 */
	public STColleague getColleague(int id) throws EPOCDBException
	{
		STColleague retval = null;

		String sql = String.format(
			"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague",
			-1);

		sql = sql + " where " + 
			"USER_ID" + "=" + id;

		Cursor cursor = rawQuery(sql, null);

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				retval = STColleague.objectFromCursor(cursor);
			}
			cursor.close();
		}

		return retval;
	}

	/**
	 * A messageThreadId of -1 queries all colleagues; any other value limits the rows to
	 * participants of that thread.
	 */
	public Cursor getColleagueCursor(String whereClause, 
		String orderBy, int messageThreadId)	throws EPOCDBException
	{
		String sql = buildColleagueUnionSelect(whereClause, orderBy, 
			messageThreadId);
		
		return rawQuery(sql, null);
	}

	/**
	 * Returns the colleagues whose REFIDS column is neither null nor empty, with AVAILABLESTATE
	 * fixed at 0.
	 */
	public ArrayList<STColleague> getColleaguesMatchingAB() throws EPOCDBException
	{
		String sql = String.format(
			"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where REFIDS is not null AND REFIDS != ''",
			0);

		Cursor cursor = rawQuery(sql, null);
		
		return colleagueArrayFromCursor(cursor);
	}

	public ArrayList<STColleague> getNotNotifiedColleagues() 
		throws EPOCDBException
	{
		ArrayList<STColleague> retval = 
			colleagueArrayFromCursor(getNotNotifiedColleaguesCursor());

		return retval;
	}

	/**
	 * Selects rows with NOTIFIED 0, leaving out any row with a negative USER_ID or _id.
	 */
	public Cursor getNotNotifiedColleaguesCursor()
		throws EPOCDBException
	{
		String sql = String.format(
			"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where NOTIFIED == 0 AND USER_ID >= 0 AND _id >= 0",
			0);

		return rawQuery(sql, null);
	}

	public ArrayList<STColleague> getNewColleagues() 
		throws EPOCDBException
	{
		ArrayList<STColleague> retval = 
			colleagueArrayFromCursor(getNewColleaguesCursor());

		return retval;
	}

	/**
	 * Returns null when there is no current user. For an enterprise user, colleagues who belong to
	 * that user's enterprise are left out, so only colleagues from outside it count as new. For
	 * other users every row with IS_NEW 1 is returned.
	 */
	public Cursor getNewColleaguesCursor()	throws EPOCDBException
	{
		if(STUser.getCurrentUser() == null)
			return null;
			
		String sql = "";
		
		if(STUser.getCurrentUser().isEnterprise())
		{
			sql = String.format(
				"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where IS_NEW == 1 AND USER_ID NOT IN (select USER_ID from ENTERPRISE_MEMBERSHIP where ENT_ID = %s)",
				0, STUser.getCurrentUser().getEnterpriseId());
		}
		else
		{
			sql = String.format(
				"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where IS_NEW == 1",
				0);
		}
		return rawQuery(sql, null);
	}
	
	/**
	 * Runs the five-branch colleague union over all colleagues; whereClause is ANDed into each
	 * branch.
	 */
	public ArrayList<STColleague> getColleagues(String whereClause, 
		String orderBy) throws EPOCDBException
	{
		Cursor cursor = getColleagueCursor(whereClause, orderBy, -1);
		return colleagueArrayFromCursor(cursor);
	}

	/**
	 * Closes the cursor it receives, so callers must not use it afterwards. A null or empty cursor
	 * gives an empty list.
	 */
	private ArrayList<STColleague> colleagueArrayFromCursor(Cursor cursor)
		throws EPOCDBException
	{
		ArrayList<STColleague> retval = new ArrayList<STColleague>();

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				do
				{
					retval.add(STColleague.objectFromCursor(cursor));
				} while(cursor.moveToNext());
			}
			cursor.close();
		}
		
		return retval;
	}

	/**
	 * Shorthand that passes entId -1; entId only matters for the enterprise type.
	 */
	public ArrayList<STColleague> getConnectedColleaguesByType(int colleagueTypes) 
		throws EPOCException
	{
		return getConnectedColleaguesByType(colleagueTypes, -1);
	}
	
	/**
	 * The community type keeps rows with _id >= 0 and excludes blocked, blocked-by-colleague and
	 * pending rows. The enterprise type switches to FILTER_ENTERPRISE_ONLY and limits USER_ID to
	 * members of entId. Any other type adds no where clause, so only the default flag filters
	 * apply.
	 */
	public ArrayList<STColleague> getConnectedColleaguesByType(int colleagueTypes, int entId) 
		throws EPOCException
	{
		String tempQuery = "";
		int flags = STDataConstants.FILTER_EXCLUDE_BLOCKED | STDataConstants.FILTER_EXCLUDE_BLOCKED_BY_COLLEAGUE
			| STDataConstants.FILTER_EXCLUDE_PENDING;

		if(colleagueTypes == STDataConstants.COLLEAGUE_TYPE_COMMUNITY)
		{
			tempQuery = buildWhereClauseForColumn("_id", "0", ">=");
		}
		else if(colleagueTypes == STDataConstants.COLLEAGUE_TYPE_ENTERPRISE)
		{
			flags = STDataConstants.FILTER_ENTERPRISE_ONLY | STDataConstants.FILTER_EXCLUDE_BLOCKED
				| STDataConstants.FILTER_EXCLUDE_BLOCKED_BY_COLLEAGUE | STDataConstants.FILTER_EXCLUDE_PENDING;
			tempQuery = String.format("colleague.USER_ID  IN (select USER_ID from ENTERPRISE_MEMBERSHIP where ENT_ID = '%s')", 
				entId);
		}

		return getConnectedColleagues(
			tempQuery, null, null, flags);
	}
	
	public ArrayList<STColleague> getConnectedColleagues(String whereClause, 
		String colleagueType, String orderBy, int flags)
		throws EPOCException
	{
		Cursor cursor = getConnectedColleaguesCursor(whereClause, 
			colleagueType, orderBy, flags);
		return colleagueArrayFromCursor(cursor);
	}
	
	/**
	 * Flag bits: 0x10 blocked only, 0x8 pending only, 0x20 enterprise only,
	 * otherwise 0x2 not blocked by colleague, 0x1 not blocked, 0x4 accepted.
	 */
	public Cursor getConnectedColleaguesCursor(String whereClause, 
		String colleagueType, String orderBy, int flags)
		throws EPOCDBException
	{
		// Builds one AND chain. The three "only" bits are checked in priority order: blocked, then
		// pending, then enterprise, and the first one set wins. The exclude bits combine only when
		// none of them is set. For example, FILTER_EXCLUDE_BLOCKED | FILTER_EXCLUDE_PENDING gives
		// clauses for BLOCKED 0, PENDING 0 and INITIALIZED 1, followed by IS_COLLEAGUE 1.
		StringBuilder tempFlags = new StringBuilder();

		if((flags & STDataConstants.FILTER_BLOCKED_ONLY) != 0)
		{
			tempFlags.append(buildWhereClauseForColumn("BLOCKED", "1"));
		}
		else if((flags & STDataConstants.FILTER_PENDING_ONLY) != 0)
		{
			// Pending-only also takes rows that are not yet initialized. The parentheses keep this
			// OR from absorbing the IS_COLLEAGUE clause that is appended later.
			tempFlags.append("(");
			tempFlags.append(buildWhereClauseForColumn("PENDING", "1"));
			tempFlags.append(" or ");
			tempFlags.append(buildWhereClauseForColumn("INITIALIZED", "0"));
			tempFlags.append(")");
		}	
		else if((flags & STDataConstants.FILTER_ENTERPRISE_ONLY) != 0)
		{
			tempFlags.append(buildWhereClauseForColumn("IS_ENTERPRISE", "1"));
			tempFlags.append(" and ");
			tempFlags.append(buildWhereClauseForColumn("PENDING", "0"));

			tempFlags.append(" and ");
			tempFlags.append(buildWhereClauseForColumn("INITIALIZED", "1"));

			tempFlags.append(" and ");
			tempFlags.append(buildWhereClauseForColumn("BLOCKED", "0"));
			tempFlags.append(" and ");

			tempFlags.append(buildWhereClauseForColumn("BLOCKED_BY_COLLEAGUE", "0"));
		}
		else
		{
			if((flags & STDataConstants.FILTER_EXCLUDE_BLOCKED_BY_COLLEAGUE) != 0)
			{
				tempFlags.append(buildWhereClauseForColumn("BLOCKED_BY_COLLEAGUE", "0"));
			}

			if((flags & STDataConstants.FILTER_EXCLUDE_BLOCKED) != 0)
			{
				// The separator check is needed because the blocked-by-colleague clause may or may
				// not have been written before this one.
				if(tempFlags.length() > 0)
				{
					tempFlags.append(" and ");
				}
				tempFlags.append(buildWhereClauseForColumn("BLOCKED", "0"));
			}

			if((flags & STDataConstants.FILTER_EXCLUDE_PENDING) != 0)
			{
				if(tempFlags.length() > 0)
				{
					tempFlags.append(" and ");
				}

				tempFlags.append(buildWhereClauseForColumn("PENDING", "0"));

				tempFlags.append(" and ");					
				tempFlags.append(buildWhereClauseForColumn("INITIALIZED", "1"));
			}
		}

		// IS_COLLEAGUE 1 is always appended, so rows that deleteColleagues only marked with
		// IS_COLLEAGUE 0 never come back through this method.
		if(tempFlags.length() > 0)
		{
			tempFlags.append(" and ");
		}
		tempFlags.append(buildWhereClauseForColumn("IS_COLLEAGUE", "1"));

		// When colleagueType is given, it is used as the connector before the caller's clause, for
		// example "or"; otherwise the clause is ANDed. Because AND binds tighter than OR, an "or"
		// connector makes the whole flag chain and the caller's clause two alternatives.
		if(whereClause != null && whereClause.length() > 0)
		{
			if(colleagueType != null && colleagueType.length() > 0)
			{
				tempFlags.append(" " + colleagueType + " (" + whereClause + ")");
			}
			else
			{
				tempFlags.append(" and (" + whereClause + ")");
			}
		}
		
		// The built clause is then ANDed into every branch of the colleague union, so each
		// branch's own state conditions still apply on top of these flags.
		return getColleagueCursor(tempFlags.toString(), orderBy, -1);
	}
	
	/**
	 * Returns every suggestion, ordered by RANK ascending, then by last name and first name.
	 */
	public Cursor getSuggestedColleaguesCursor()
	{
		String sql = "SELECT " + 
			"_id" + ", " + 
			"USER_ID" + ", " +
			"FIRST_NAME" + ", " +
			"LAST_NAME" + "," +
			"PRIMARY_SPECIALTY" + ", " + 
			"CITY" + ", " +
			"STATE" + ", " +
			"IS_ATEXT" + ", " +
			"ID_VERIFIED" + ", " +
			"SOURCE_ID" + ", " +
			"KEY_ID" + ", " +
			"HAS_LINKED_EMAIL" + ", " + 
			"PROFILE_PIC_URL" + ", " +
			"PROFILE_PIC_MIME" + ", " +
			"RANK" + " " + 
			" FROM " + 
			"suggested_colleague" + 
			" " + "ORDER BY" + " " + 
			"RANK" + " ASC, " + 
			"LAST_NAME" + " ASC, " +
			"FIRST_NAME" + " ASC";
			
		return rawQuery(sql, null);
	}

	/**
	 * Does nothing when the database is not open yet, because getSqlFactory returns null.
	 */
	public void addSuggestedColleague(STSuggestedColleague colleague) 
		throws EPOCException
	{    
		if(getSqlFactory() != null)
		{
			SQLiteStatement stmt = 
				getSqlFactory().getInsertSuggestedColleagueStatement(colleague);
			insertStatement(stmt);
		}   
	}

	/**
	 * id is appended as-is after "_id ==", so it must already be valid SQL for that comparison.
	 * Returns null when no row matches.
	 */
	public STSuggestedColleague getSuggestedColleague(String id) 
		throws EPOCDBException
	{
		STSuggestedColleague retval = null;

		StringBuilder sql = new StringBuilder();
		
		sql.append("SELECT" + " " + 
			"_id" + ", " + 
			"USER_ID" + ", " +
			"FIRST_NAME" + ", " +
			"LAST_NAME" + "," +
			"PRIMARY_SPECIALTY" + ", " + 
			"CITY" + ", " +
			"STATE" + ", " +
			"IS_ATEXT" + ", " +
			"ID_VERIFIED" + ", " +
			"SOURCE_ID" + ", " +
			"KEY_ID" + ", " +
			"HAS_LINKED_EMAIL" + ", " + 
			"PROFILE_PIC_URL" + ", " +
			"PROFILE_PIC_MIME" + ", " +
			"RANK" + " " + 
			" FROM " + 
			"suggested_colleague" + 
			" " + 
			"WHERE" + " " + 
			"_id" + " == " + id);

		Cursor cursor = rawQuery(sql.toString(), null);

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				retval = STSuggestedColleague.objectFromCursor(cursor);
			}
			cursor.close();
		}
		
		return retval;
	}

	/**
	 * Joins five SELECTs over the same columns with union, one per colleague state, and writes a
	 * literal into AVAILABLESTATE for each: 4 for blocked by the colleague, 3 for blocked by me, 2
	 * for pending or not initialized, and 0 for accepted colleagues, split into busy and not busy.
	 * Any messageThreadId other than -1 adds a join that keeps only that thread's participants.
	 * Rows that fit no branch, such as a blocked row that is still pending, are never returned.
	 */
	private String buildColleagueUnionSelect(String whereClause, 
		String orderBy, int messageThreadId)
	{
		// Read once, so every branch compares BUSYUNTILDATE against the same instant. The
		// comparison is textual and orders correctly only because both values use
		// SERVER_DATE_EXCHANGE_FORMAT in GMT.
		String nowDate = getNowString();
		StringBuilder sql = new StringBuilder();

		// Blocked by the colleague
		sql.append(messageThreadId == -1 ? 
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where (BLOCKED_BY_COLLEAGUE = 1 and BLOCKED = 0 and PENDING = 0 and INITIALIZED = 1)",
				4) :
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, message_participant where (colleague.USER_ID = message_participant.USER_ID and message_participant.MESSAGE_THREAD_ID = %d) and (BLOCKED_BY_COLLEAGUE = 1 and BLOCKED = 0 and PENDING = 0 and INITIALIZED = 1)",
				4, messageThreadId));
				
		// The same caller clause is appended to each of the five branches; a clause left out of
		// one branch would let that branch return rows the others filter out.
		if(whereClause != null && whereClause.length() > 0)
		{
			sql.append(" and (" + whereClause + ")");
		}

		sql.append(" union ");

		// Blocked by me
		sql.append(messageThreadId == -1 ? 
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where (BLOCKED = 1 and PENDING = 0 and INITIALIZED = 1)",
				3) :
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, message_participant where (colleague.USER_ID = message_participant.USER_ID and message_participant.MESSAGE_THREAD_ID = %d) and (BLOCKED = 1 and PENDING = 0 and INITIALIZED = 1)",
				3, messageThreadId));
		
		if(whereClause != null && whereClause.length() > 0)
		{
			sql.append(" and (" + whereClause + ")");
		}

		sql.append(" union ");

		// Pending or not initialized
		sql.append(messageThreadId == -1 ? 
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where ((PENDING = 1 or INITIALIZED = 0 )and BLOCKED_BY_COLLEAGUE = 0 and BLOCKED = 0)",
				2) :
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, message_participant where (colleague.USER_ID = message_participant.USER_ID and message_participant.MESSAGE_THREAD_ID = %d) and ((PENDING = 1 or INITIALIZED = 0) and BLOCKED_BY_COLLEAGUE = 0 and BLOCKED = 0)",
				2, messageThreadId));
		
		if(whereClause != null && whereClause.length() > 0)
		{
			sql.append(" and (" + whereClause + ")");
		}

		sql.append(" union ");

		// Accepted and currently busy
		sql.append(messageThreadId == -1 ? 
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where ((PENDING = 0 and BLOCKED_BY_COLLEAGUE = 0 and BLOCKED = 0  and INITIALIZED = 1) and (BUSYUNTILDATE is not null and BUSYUNTILDATE != '' and BUSYUNTILDATE > '%s'))",
				0, nowDate) :
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, message_participant where (colleague.USER_ID = message_participant.USER_ID and message_participant.MESSAGE_THREAD_ID = %d) and ((PENDING = 0 and BLOCKED_BY_COLLEAGUE = 0 and BLOCKED = 0  and INITIALIZED = 1) and (BUSYUNTILDATE is not null and BUSYUNTILDATE != '' and BUSYUNTILDATE > '%s'))",
				0, messageThreadId, nowDate));

		if(whereClause != null && whereClause.length() > 0)
		{
			sql.append(" and (" + whereClause + ")");
		}

		sql.append(" union ");

		// Accepted and not busy
		sql.append(messageThreadId == -1 ? 
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague where ((PENDING = 0 and BLOCKED_BY_COLLEAGUE = 0 and BLOCKED = 0  and INITIALIZED = 1) and ((BUSYUNTILDATE is null or BUSYUNTILDATE = '') or (BUSYUNTILDATE < '%s' and BUSYUNTILDATE > '')))",
				0, nowDate) :
			String.format("select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague,  message_participant where (colleague.USER_ID = message_participant.USER_ID and message_participant.MESSAGE_THREAD_ID = %d) and ((PENDING = 0 and BLOCKED_BY_COLLEAGUE = 0 and BLOCKED = 0 and INITIALIZED = 1) and ((BUSYUNTILDATE is null or BUSYUNTILDATE = '') or (BUSYUNTILDATE < '%s' and BUSYUNTILDATE > '')))",
				0, messageThreadId, nowDate));

		if(whereClause != null && whereClause.length() > 0)
		{
			sql.append(" and (" + whereClause + ")");
		}

		sql.append(" order by ");

		// Without an orderBy, rows sort by lowercase first name, then lowercase last name. A
		// caller's orderBy applies to the whole union, so it must name result columns such as
		// firstNameLower.
		sql.append(orderBy == null ? "firstNameLower" + ", " +
			"lastNameLower" : orderBy);

		return sql.toString();
	}

	/**
	 * Pairs participant rows with this thread's colleagues (unsubscribed ones included) to build
	 * seen-by items that carry each participant's last read message id. getParticipants is called
	 * with no where clause, so every participant row in the table is compared against the
	 * colleague list.
	 */
	public ArrayList<STSeenByItem> getSeenByForMessageThread(int threadId) 
		throws EPOCException
	{
		ArrayList<STSeenByItem> retval = new ArrayList<STSeenByItem>();
		
		ArrayList<STColleague> colleagues = 
			getColleaguesForMessageThread(threadId, 
			false);
		
		ArrayList<STParticipant> parts = getParticipants(null, null);
		
		for(STParticipant part : parts)
		{
			for(STColleague colleague : colleagues)
			{
				if(colleague.getUserId() == part.getUserId())
				{
					retval.add(new STSeenByItem(
						part.getUserId(), 
						colleague.getFirstName(), 
						colleague.getLastName(),
						part.getLastReadMessageId()));
				}
			}
		}

		return retval;
	}
	
	public ArrayList<STColleague> getColleaguesForMessageThread(int threadId)
		throws EPOCException
	{
		return getColleaguesForMessageThread(threadId, true);
	}
	
	/**
	 * Excludes the current user by USER_ID; when there is no authenticated user the excluded value
	 * is empty. The UNSUBSCRIBED filter names message_participant, which is only in the FROM list
	 * when threadId is not -1, so threadId must be a real thread id when limitToNonUnsubscribed is
	 * true.
	 */
	public ArrayList<STColleague> getColleaguesForMessageThread(
		int threadId, boolean limitToNonUnsubscribed) throws EPOCException
	{
		STUser user = STUser.getCurrentUser();

		String whereClause = buildWhereClauseForColumn(
			"colleague.USER_ID", 				
			user == null || !user.authenticated() ?
				"" : user.userID(), "!=");
		
		if(limitToNonUnsubscribed)
		{
			whereClause += " and " + buildWhereClauseForColumn(
				"message_participant" + 
				"." + "UNSUBSCRIBED",
				"0");
		}
		
		return colleagueArrayFromCursor(
			getColleagueCursor(whereClause, 
			null, threadId));
	}
	
	/**
	 * Builds the same clause and query as getColleaguesForMessageThread(threadId,
	 * limitToNonUnsubscribed): it excludes the current user and optionally keeps only subscribed
	 * participants of threadId.
	 */
	public ArrayList<STColleague> getColleaguesForMessageThreadUserId(int threadId, String userId,
		boolean limitToNonUnsubscribed) throws EPOCException
	{
		STUser user = STUser.getCurrentUser();

		String whereClause = buildWhereClauseForColumn(
			"colleague.USER_ID", 
			user == null || !user.authenticated() ?
				"" : user.userID(), "!=");
		
		if(limitToNonUnsubscribed)
		{
			whereClause += " and " + buildWhereClauseForColumn(
				"message_participant" + 
				"." + "UNSUBSCRIBED",
				"0");
		}
		
		return colleagueArrayFromCursor(
			getColleagueCursor(whereClause, 
			null, threadId));
	}
	
	/**
	 * True when any colleague request has STATUS 2. Failures are logged and reported as false.
	 */
	public boolean hasDismissedRequests()
	{
		boolean retval = false;
		try
		{
			Cursor cursor = getColleagueRequestWithStatusCursor(2);
			if(cursor != null)
			{
				if(cursor.getCount() > 0)
				{
					retval = true;
				}
				cursor.close();
			}
		}
		catch(EPOCException e)
		{
			EPOCLogger.e("STDataManager", "Failed to get dismissed", e);
		}
		
		return retval;
	}
	
	/**
	 * getColleaguesBadgeCount returns the number to show on the badge on 
	 * the contact button.
	 * @return number of active colleague requests + new colleagues
	 */
	public int getColleaguesBadgeCount() throws EPOCDBException
	{
		// Colleague requests with STATUS 1 count toward the badge; a null cursor adds nothing.
		Cursor	cursor = getActiveColleagueRequestCursor();

		int retval = (cursor != null ? cursor.getCount() : 0);
						
		if(cursor != null)
		{
			cursor.close();
		}

		// getNewColleaguesCursor returns null without a current user, which adds nothing. The
		// count is read before colleagueArrayFromCursor walks and closes the cursor, and the
		// resulting list is used only for debug logging.
		cursor = getNewColleaguesCursor();

		if(cursor != null)
		{
			retval += cursor.getCount();
			
			ArrayList<STColleague> newColleagues =  
				colleagueArrayFromCursor(cursor);

			for(STColleague colleague : newColleagues)
			{
				EPOCLogger.d("is_new: " + colleague.isNew() + ", notified:" + 
					colleague.getNotified());
			}
			cursor.close();
		}

		return retval;
	}
	
	public Cursor getActiveColleagueRequestCursor() throws EPOCDBException
	{
		// Same columns and table as getColleagueRequestWithStatusCursor, fixed to STATUS 1.
		String sql = "select " + 
			"_id" + ", " + 
			"REQUEST_USER_ID" + ", " +
			"FIRST_NAME" + ", " +
			"LAST_NAME" + ", " +
			"PRIMARY_SPECIALTY" + ", " +
			"SECONDARY_SPECIALTY" + ", " +
			"STATUS" + ", " + 
			"MESSAGE" + ", " +
			"PROFILE_PIC_URL" + ", " +
			"PROFILE_PIC_MIME" + ", " +
			"LAST_MODIFIED_ON" + " from " + 
			"COLLEAGUE_REQUEST" + " where " + 
			"STATUS" + " == 1";
		
		return rawQuery(sql, null);
	}

	public Cursor getColleagueRequestWithStatusCursor(int status)
		throws EPOCDBException
	{
		String sql = String.format("select " +
			"_id" + ", " + 
			"REQUEST_USER_ID" + ", " +
			"FIRST_NAME" + ", " +
			"LAST_NAME" + ", " +
			"PRIMARY_SPECIALTY" + ", " +
			"SECONDARY_SPECIALTY" + ", " +
			"STATUS" + ", " + 
			"MESSAGE" + ", " +
			"PROFILE_PIC_URL" + ", " +
			"PROFILE_PIC_MIME" + ", " +
			"LAST_MODIFIED_ON" +  
			" from COLLEAGUE_REQUEST" + 
			" where STATUS == %d",
			status);

		return rawQuery(sql, null);
	}

	/**
	 * Broadcasts colleagueDataRefresh after the insert so colleague lists can reload. If the
	 * insert throws, no broadcast is sent.
	 */
	public void saveColleagueRequest(STColleagueRequest request) 
		throws EPOCException
	{
		insertData(request);

		STMUtil.sendBroadcast(new Intent("colleagueDataRefresh"));
	}

	public Cursor getParticipantCursor(String whereClause, 
		String orderBy)	throws EPOCDBException
	{
		Cursor retval = null;

		// Defaults the ordering to USER_ID; whereClause is passed to getTableCursor unchanged,
		// including null.
		if(orderBy == null)
		{
			orderBy = "USER_ID";
		}

		retval = getTableCursor("message_participant",
			whereClause, orderBy);

		return retval;
	}

	public ArrayList<STParticipant> getParticipants(String whereClause, 
		String orderBy)	throws EPOCDBException
	{
		ArrayList<STParticipant> retval = new ArrayList<STParticipant>();
		Cursor cursor = getParticipantCursor(whereClause, orderBy);
		
		if(cursor != null)
		{
			cursor.moveToFirst();
			do
			{
				retval.add(STParticipant.objectFromCursor(cursor));
			} while(cursor.moveToNext());

			cursor.close();
		}
		
		return retval;
	}

	public Cursor getMessageSegmentCursor(String tableName, 
		String whereClause, String orderBy) throws EPOCDBException
	{
		// tableName picks message_fragment or draft_message_fragment. Fragments default to
		// ORDERED_BY order, which is the position written when they were inserted.
		return getTableCursor(tableName, whereClause, 
			orderBy == null ? "ORDERED_BY" : orderBy);
	}

	public ArrayList<STMessageSegment> getMessageSegments(String tableName, 
		String whereClause, String orderBy) throws EPOCDBException
	{
		ArrayList<STMessageSegment> fragments = new ArrayList<STMessageSegment>();

		Cursor cursor = getMessageSegmentCursor(tableName, whereClause, 
			orderBy);

		if(cursor != null)
		{
			cursor.moveToFirst();
			do
			{
				STMessageSegment segment = STMessageSegment.objectFromCursor(cursor);
				// The draft flag comes from the table name, so callers must pass exactly
				// draft_message_fragment for drafts.
				segment.setIsDraft(tableName.equals("draft_message_fragment"));
				fragments.add(segment);
			} while(cursor.moveToNext());

			cursor.close();
		}
		
		return fragments;
	}
	
	public ArrayList<STMessageSegment> getMessageSegmentsForMessage(
		String tableName, int messageId) throws EPOCDBException
	{
		return getMessageSegments(tableName, buildWhereClauseForColumn(
			"MESSAGE_ID", String.valueOf(messageId)), null);
	}
	
	public String getParticipantNamesForMessageThread(int threadId, 
		boolean isDraft,	boolean useInitial, boolean fromAllMessages)
	{
		// Passes senders=false, so every participant is listed; fromAllMessages true drops the
		// leading "me".
		return getParticipantNamesForMessageThread(threadId, isDraft, useInitial, false, fromAllMessages);
	}
	
	/**
	 * Same listing as the public overload, but with senders=true and fromAllMessages=true, so "me"
	 * is never prefixed.
	 */
	public String getParticipantNamesWhoReadMessageThread(int threadId, 
		boolean isDraft,	boolean useInitial)
	{
		// Limits the list to participants who have no unread messages.
		return getParticipantNamesForMessageThread(threadId, isDraft, useInitial, true, true);
	}

	/**
	 * Joins the draft or real thread table (chosen by isDraft) with its participant rows and
	 * colleague rows, and lists names in cursor order without the current user. Roles containing
	 * either of two fixed role markers replace the name with a fixed label; otherwise useInitial
	 * cuts the last name to one letter. Example: the current user plus a colleague named First
	 * Last, with useInitial, gives "me, First L".
	 */
	private String getParticipantNamesForMessageThread(int threadId, 
		boolean isDraft, boolean useInitial, boolean senders, boolean fromAllMessages)
	{
		StringBuilder names = new StringBuilder();
		String separator = ", ";
		boolean foundMe = false;

		String sql = "";

		if(isDraft)
		{
			sql = String.format("select colleague.FIRST_NAME FIRST_NAME, colleague.LAST_NAME LAST_NAME, colleague.USER_ID, colleague.ROLES" +
				" from draft_message_thread, message_participant, colleague where " +
				"draft_message_thread._id = message_participant.MESSAGE_THREAD_ID and " +
				"message_participant.USER_ID = colleague.USER_ID and " +
				"draft_message_thread._id = %d",
				threadId);
		}
		else
		{
			sql = String.format("select colleague.FIRST_NAME FIRST_NAME, colleague.LAST_NAME LAST_NAME, colleague.USER_ID, colleague.ROLES" +
				" from message_thread, message_participant, colleague where " +
				"message_thread._id = message_participant.MESSAGE_THREAD_ID and " +
				"message_participant.USER_ID = colleague.USER_ID and " +
				"message_thread._id = %d",
				threadId);
		}

		if(senders)
		{
			// Only participants who have read the thread
			sql += " and " + "UNREAD" + " = 0";
		}

		Cursor cursor = rawQuery(sql, null);
		
		if(cursor == null || cursor.getCount() == 0)
		{
			if(cursor != null)
			{
				cursor.close();
			}
			return "";
		}

		int firstNameCol = cursor.getColumnIndex("FIRST_NAME");
		int lastNameCol = cursor.getColumnIndex("LAST_NAME");
		int userIdCol = cursor.getColumnIndex("USER_ID");
		int rolesCol = cursor.getColumnIndex("ROLES");
		
		STUser me = STUser.getCurrentUser();

		// A missing or unauthenticated user gives 0, so "me" would only be matched by a colleague
		// row whose USER_ID is 0. A non-numeric userID makes parseInt throw NumberFormatException.
		int myUserId = me != null && me.authenticated() ? 
			Integer.parseInt(me.userID()) : 0;

		cursor.moveToFirst();

		do
		{
			// Skip the current user; "me" is put in front of the list instead.
			if(myUserId == cursor.getInt(userIdCol))
			{
				foundMe = true;
			}
			else 
			{
				String roles = cursor.getString(rolesCol);
				String name = "";

				// The separator goes before every name after the first. The current user's row
				// appends nothing, so skipping it leaves no stray comma.
				if(names.length() > 0)
				{
					names.append(separator);
				}

				if((roles != null) && (roles.contains("aTextTeam")))
				{
					name = "athenaText Team";
					names.append(name);
				} else if((roles != null) && (roles.contains("CaTS")))
				{
					name = "athenaText Support";
					names.append(name);
				} else if(useInitial)
				{
					// substring(0,1) needs a last name of at least one character; an empty one
					// throws StringIndexOutOfBoundsException.
					names.append(cursor.getString(firstNameCol) + " " + 
						cursor.getString(lastNameCol).substring(0,1));
				}
				else
				{
					names.append(cursor.getString(firstNameCol) + " " + 
						cursor.getString(lastNameCol));
				}
			}
		} while(cursor.moveToNext());

		cursor.close();

		// "me" is joined with a separator only when other names exist, so a thread that holds only
		// the current user yields just "me".
		if(foundMe && !fromAllMessages)
		{
			String retval = "me";
			if(names.length() > 0)
			{
				retval += separator;
			}
			
			return retval + names.toString();
		}
		else
		{
			return names.toString();
		}
	}

	/**
	 * Joins the message with its sender's colleague row and applies the same role-label and
	 * initial rules as the participant names. Returns an empty string when the message or the
	 * sender row is missing.
	 */
	public String getMessageSenderName(int threadId, int messageId, boolean useInitial)
	{
		String sql = String.format("select colleague.FIRST_NAME FIRST_NAME, colleague.LAST_NAME LAST_NAME, colleague.ROLES ROLES" +
			" from message, colleague where " +
			"colleague.USER_ID = message.SENDER_ID and " +
			"message.MESSAGE_THREAD_ID = %d and " +
			"message._id = %d",
			threadId, messageId);
			
		Cursor cursor = rawQuery(sql, null);
		
		if(cursor == null || cursor.getCount() == 0)
		{
			if(cursor != null)
			{
				cursor.close();
			}
			return "";
		}

		int firstNameCol = cursor.getColumnIndex("FIRST_NAME");
		
		int lastNameCol = cursor.getColumnIndex("LAST_NAME");
		
		int rolesCol = cursor.getColumnIndex("ROLES");
		
		cursor.moveToFirst();
		
		String name = "";
		String roles = cursor.getString(rolesCol);

		if((roles != null) && (roles.contains("aTextTeam")))
		{
			name = "athenaText Team";
		} else if((roles != null) && (roles.contains("CaTS")))
		{
			name = "athenaText Support";
		}else if(useInitial)
		{
			name = cursor.getString(firstNameCol) + " " + 
				cursor.getString(lastNameCol).substring(0,1);
		} 
		else
		{
			name = cursor.getString(firstNameCol) + " " + 
				cursor.getString(lastNameCol);
		}

		cursor.close();

		return name;
	}
	
	/**
	 * Returns an empty string when no row matches, but null when the row exists and its
	 * PROFILE_PIC_URL is null.
	 */
	public String getMessageSenderProfilePicUrl(int threadId, int messageId)
	{
		String sql = String.format("select colleague.PROFILE_PIC_URL PROFILE_PIC_URL" +
			" from message, colleague where " +
			"colleague.USER_ID = message.SENDER_ID and " +
			"message.MESSAGE_THREAD_ID = %d and " +
			"message._id = %d",
			threadId, messageId);
			
		Cursor cursor = rawQuery(sql, null);
		
		if(cursor == null || cursor.getCount() == 0)
		{
			if(cursor != null)
			{
				cursor.close();
			}
			return "";
		}

		int profilePicUrlCol = cursor.getColumnIndex("PROFILE_PIC_URL");
		
		String profilePicUrl = null;

		if(cursor.moveToFirst())
		{
			profilePicUrl = cursor.getString(profilePicUrlCol);
		}

		cursor.close();

		return profilePicUrl;
	}
	
	/**
	 * Reads through the database instance from STAppControl rather than this object. It takes the
	 * first participant row for the thread and the current user, and returns null without a user
	 * or a matching row.
	 */
	public STParticipant getSelfParticipant(int threadId) throws EPOCDBException
	{
		STParticipant retval = null;
		STUser myUser = STUser.getCurrentUser();

		if(myUser != null)
		{
			String query = buildWhereClauseForColumn(
				"MESSAGE_THREAD_ID", 
				String.valueOf(threadId)) + " and " +
				buildWhereClauseForColumn(
				"USER_ID", myUser.userID());
			
			ArrayList<STParticipant> parts =
				STAppControl.getInstance().getDatabase().getParticipants(query, null);
			
			if(parts != null && !parts.isEmpty())
			{
				retval = parts.get(0);
			}
		}
		
		return retval;
	}
	
	/**
	 * Reads the current user's participant row for the thread and returns true when UNREAD is
	 * positive. userID goes through Integer.parseInt, so a non-numeric id throws.
	 */
	public boolean hasUnreadMessageInThread(int threadId)
	{
		boolean retval = false;
		
		if(STUser.getCurrentUser() == null)
		{
			return retval;
		}

		String userId = STUser.getCurrentUser().userID();

		String sql = String.format(
			"select UNREAD, LAST_MESSAGE_READ_ID" + 
			" from message_participant where " +
			"MESSAGE_THREAD_ID" + 
			" = %d and " + "USER_ID" + 
			" = %d",
			threadId, Integer.parseInt(userId));
			
		Cursor cursor = rawQuery(sql, null);
		
		if(cursor == null || cursor.getCount() == 0)
		{
			if(cursor != null)
			{
				cursor.close();
			}
			return retval;
		}

		int unreadCol = cursor.getColumnIndex("UNREAD");

		cursor.moveToFirst();

		retval = cursor.getInt(unreadCol) > 0;
		cursor.close();
		return retval;
	}
	
	/**
	 * Computes max(_id)+1 over draft_message. On an empty table max is NULL, which an Android
	 * cursor reads as 0 through getInt, so the first id is 1.
	 */
	private int getNextDraftMessageId()
	{
		int retval = 1;

		Cursor cursor = rawQuery("select max(_id) from draft_message", null);

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				retval = cursor.getInt(0) + 1;
			}
			cursor.close();
		}

		return retval;
	}
	
	/**
	 * Same max(_id)+1 rule as getNextDraftMessageId, but over draft_message_thread.
	 */
	private int getNextDraftThreadId()
	{
		Cursor cursor = rawQuery("select max(_id) from draft_message_thread", null);

		int retval = 1;

		if(cursor != null)
		{
			if(cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				retval = cursor.getInt(0) + 1;
			}
			cursor.close();
		}

		return retval;
	}
	
	/**
	 * Creates a local draft thread with one draft message, that message's fragments in list order,
	 * and one participant row per user id, all using ids computed before any insert. Returns the
	 * new draft thread id, or -1 when an insert reports failure. A logged-in user is required,
	 * because the current user id is parsed without a null check.
	 */
	public int createDraftThread(int[] userIds, String subject, 
		ArrayList<STMessageSegment> outFragments, int isNewOrSent) throws EPOCException
	{
		int retval = getNextDraftThreadId();
		int draftMessageId = getNextDraftMessageId();
		boolean success = false;

		int userId = Integer.valueOf(
			STUser.getCurrentUser().userID());
		
		try
		{
			// The draft message id is used as both the last message and the last normal message
			// id, with the current time for both dates.
			STMessageThread thread = new STMessageThread(retval,
				userId, subject, draftMessageId, 
				getNowString(), "", draftMessageId, getNowString(), "", 
				1, 
				userId,
				isNewOrSent,
				-1,
				1);

			STMessage message = new STMessage(draftMessageId,
				retval, userId, getNowString(),
				1, isNewOrSent,
				1, 1,
				-1);

			success = insertStatement(
				getSqlFactory().getInsertThreadStatement(thread)) != -1;

			if(success)
			{
				success = insertStatement(getSqlFactory().getInsertMessageStatement(message)) != -1;

				int orderedBy = 0;
				int lastMessageId = -1;
				// orderedBy counts 0, 1, 2... so the fragments come back in list order when read
				// by ORDERED_BY. lastMessageId stays -1 when the fragment list is empty.
				for(int i = 0; i < outFragments.size(); i++)
				{
					STMessageSegment segment = outFragments.get(i);
					segment.setState(isNewOrSent);
					lastMessageId = message.getMessageId();

					segment.setMessageId(message.getMessageId());
					segment.setOrderedBy(orderedBy++);
					segment.setTableName("draft_message_fragment");

					if(insertStatement(getSqlFactory().getInsertSegmentStatement(segment)) == -1)
					{
						EPOCLogger.e("Failed inserting a draft message");
						success = false;
						break;
					}
				}

				if(success)
				{
					// Runs only when the message and every fragment were written; each participant
					// row points at the new draft thread id.
					for(int i = 0; i < userIds.length; i++)
					{
						STParticipant part = new STParticipant(
							-1, 
							retval, 
							1, 
							userIds[i], 
							lastMessageId, 
							0, 
							0,
							0);
						if(insertData(part) == -1)
						{
							EPOCLogger.e("Failed inserting a draft participant");
							success = false;
							break;
						}
					}
				}
			}
		}
		catch (EPOCException e)
		{
			throw e;
		}

		// Only a full success broadcasts messageThreadDataRefresh.
		if(success)
		{
			sendThreadsBroadcast();
		}
		else
		{
			retval = -1;
		}

		return retval;
	}

	/**
	 * Records the server thread id so that deleteDraftThreadByRealId can remove this draft once
	 * the real thread arrives in a sync.
	 */
	public void updateDraftRealThreadId(int draftLocalThreadId, int realId) 
		throws EPOCException
	{
		rawQueryNoResult(String.format(
			"UPDATE draft_message_thread SET REAL_THREAD_ID = %d WHERE _id == %d", 
			realId,
			draftLocalThreadId), null);
	}
	
	/**
	 * Sets the state on the draft thread and on every draft message with that MESSAGE_THREAD_ID,
	 * then broadcasts. Drafts left with STATE 4 survive cleanupDrafts, which deletes every other
	 * state.
	 */
	public void updateThreadState(int id, int state)
		throws EPOCException
	{
		rawQueryNoResult(String.format(
			"UPDATE draft_message_thread SET STATE = %d WHERE _id == %d", 
			state, id), null);

		rawQueryNoResult(String.format(
			"UPDATE draft_message SET STATE = %d WHERE MESSAGE_THREAD_ID == %d", 
			state, id), null);
		
		sendThreadsBroadcast();
	}
	
	/**
	 * Changes one draft message's state and broadcasts so thread lists refresh.
	 */
	public void updateDraftMessageState(int id, int state)
	{
		rawQueryNoResult(String.format(
			"UPDATE draft_message SET STATE = %d WHERE _id == %d", 
			state, id), null);
		
		sendThreadsBroadcast();
	}

	/**
	 * Links a draft message to its server id; processMessageJSON deletes the draft when a message
	 * with that id is stored.
	 */
	public void updateDraftMessageRealId(int id, int realId)
	{
		rawQueryNoResult(String.format(
			"UPDATE draft_message SET REAL_MESSAGE_ID = %d WHERE _id == %d", 
			realId, id), null);
	}
	
	/**
	 * Adds a draft message to an existing thread. It reuses draftMessageId when given, or takes
	 * the next free id for -1, then writes the fragments in order and marks them as drafts through
	 * setIsDraft. Returns the draft id, or -1 when the message or any fragment insert fails.
	 */
	public int createDraftReply(int messageThreadId, int draftMessageId,
		List<STMessageSegment> replySegments, int isNewOrSent, int needsConfirmation)
		throws EPOCException
	{
		int retval = -1;
		boolean success = false;
		
		if(draftMessageId == -1)
		{
			draftMessageId = getNextDraftMessageId();
		}

		int userId = Integer.valueOf(
			STUser.getCurrentUser().userID());

		STMessage message = new STMessage(draftMessageId, 
			messageThreadId, userId, 
			getNowString(), 
			1, isNewOrSent,
			1, 0, needsConfirmation);

		success = insertStatement(getSqlFactory().getInsertMessageStatement(message)) != -1;

		int orderedBy = 0;
		for(int i = 0; i < replySegments.size(); i++)
		{
			STMessageSegment segment = replySegments.get(i);
			segment.setState(isNewOrSent);
			segment.setMessageId(message.getMessageId());
			segment.setOrderedBy(orderedBy++);
			segment.setIsDraft(true);

			if(insertStatement(getSqlFactory().getInsertSegmentStatement(segment)) == -1)
			{
				success = false;
				break;
			}
		}

		if(success)
		{
			sendThreadsBroadcast();
			retval = draftMessageId;
		}

		return retval;
	}

	/**
	 * Groups the thread's stored messages and takes the highest _id; the group by gives one row
	 * for the thread.
	 */
	public int getLastMessageId(int threadId) throws EPOCException
	{
		int retval = -1;

		Cursor cursor = rawQuery(String.format(
			"select max(_id) _id, MESSAGE_THREAD_ID from message " +
			"where %s group by MESSAGE_THREAD_ID",
			buildWhereClauseForColumn("MESSAGE_THREAD_ID", 
				String.valueOf(threadId))), 
			null);

		if(cursor != null)
		{
			cursor.moveToFirst();
			retval = cursor.getInt(cursor.getColumnIndex("_id"));
			cursor.close();
		}

		return retval;
	}
	
	/**
	 * False when the current user has no participant row in the thread; otherwise true only when
	 * UNSUBSCRIBED is 1.
	 */
	public boolean isUnsubscribed(int threadId) throws EPOCDBException
	{
		STParticipant part = getSelfParticipant(threadId);
		return part == null ? false : part.getUnsubscribed() == 1;
	}

	/**
	 * The outer filter fixes ENT_ID to the current user's enterprise, and the subquery requires
	 * that userId is a member of it, so any returned row means they share that enterprise. A
	 * current user is required.
	 */
	public boolean isInMyEnterprise(int userId)	
	{
		boolean retval = false;

		String sql = String.format("select ENT_ID from ENTERPRISE_MEMBERSHIP where ENT_ID == %s AND ENT_ID IN (" +
			"select ENT_ID from ENTERPRISE_MEMBERSHIP where USER_ID == %d" + 
			")", 
			STUser.getCurrentUser().getEnterpriseId(), userId);

		Cursor cursor = rawQuery(sql, null);
		
		if(cursor != null)
		{
			if(cursor.getCount() > 0) {
				retval = true;
			}
			cursor.close();
		}

		return retval;
	}
	
	/**
	 * True when the real thread has at least one participant, other than the current user, who is
	 * not unsubscribed. A missing thread gives false.
	 */
	public boolean hasSubscribedParticipants(int threadId) throws EPOCDBException
	{
		boolean returnValue = false;
		STMessageThread messageThread = getMessageThread(threadId);
		
		if(messageThread != null){
			STUser cUser = STUser.getCurrentUser();
			for(STParticipant part: messageThread.getParticipants()){
				if((part.getUserId() == Integer.parseInt(cUser.userID())) || (part.getUnsubscribed() == 1) ){
					continue;
				}
				returnValue = true;
				break;
			}
		}
		
		return returnValue;
	}

	/**
	 * One query covers every id: the column is matched against the whole array, and grouping gives
	 * each thread's highest _id. Threads with no stored messages are missing from the map.
	 */
	public HashMap<Integer, Integer> getLastMsgIdsForThreads(int[] threadIds) 
		throws EPOCDBException
	{
		HashMap<Integer, Integer> lastMessages = new HashMap<Integer, Integer>();
		
		String sql = String.format(
			"select max(_id) _id, MESSAGE_THREAD_ID from message " +
			"where %s group by MESSAGE_THREAD_ID",
			buildWhereClauseForColumn("MESSAGE_THREAD_ID", 
				STMUtil.toStringArray(threadIds)));
		
		Cursor cursor = rawQuery(sql, null);

		if(cursor != null)
		{
			cursor.moveToFirst();
			do
			{	
				int threadId = cursor.getInt(
					cursor.getColumnIndex("MESSAGE_THREAD_ID"));
				int lastMessageId = cursor.getInt(
					cursor.getColumnIndex("_id"));
					
				lastMessages.put(threadId, lastMessageId);
			} while(cursor.moveToNext());
			cursor.close();
		}

		return lastMessages;
	}
	
	/**
	 * Wraps the plain text body as a single "text" segment and delegates to the segment overload.
	 */
	public boolean saveDraftMessageThread(int[] userIds, String subject,
		String body) throws EPOCException
	{
		ArrayList<STMessageSegment> segments = new ArrayList<STMessageSegment>();
		STMessageSegment segment = new STMessageSegment();
		segment.setFragmentType("text");
		segment.setFragmentText(body);
		segments.add(segment);

		return saveDraftMessageThread(userIds, subject, segments);
	}
	
	/**
	 * Saves the draft to a file through STDraftMessageThread, not to the database, and returns
	 * what saveToFile reports.
	 */
	public boolean saveDraftMessageThread(int[] userIds, String subject,
		ArrayList<STMessageSegment> bodySegments) 
		throws EPOCException
	{
		STDraftMessageThread draft = new STDraftMessageThread(
			userIds, subject, bodySegments);

		return draft.saveToFile();
	}

	public void clearDraftMessageThread()
	{
		STDraftMessageThread.clearDraftMessageFile();
	}
	
	/**
	 * Inserts each enterpriseDetails entry as an enterprise with its id and name; an entry that
	 * fails to insert is logged and skipped. Returns true when at least one insert succeeded. A
	 * JSON error stops the loop and keeps the result gathered so far.
	 */
	private boolean processEnterpriseDetails(JSONObject response)
	{
		boolean success = false;

		try
		{
			JSONArray json = 
				response.optJSONArray("enterpriseDetails");

			if(json == null || json.length() <= 0)
			{
				return success;
			}

			for(int i = 0; i < json.length(); i++)
			{
				int entId = json.getJSONObject(i).getInt("id");
				String name = json.getJSONObject(i).getString("name");

				try
				{
					addEnterprise(name, entId);
					success = true;
				} 
				catch(EPOCException e)
				{
					EPOCLogger.e("STDataManager", name, e);
				}
			}
		} catch (JSONException e)
		{
			EPOCLogger.e("STDataManager", "Failed to parse enterprise details", e);
		}

		return success;
	}

	/**
	 * With updateEnt, the user's memberships are replaced by the rootEnterprises list (delete all,
	 * then add each). Without it the ids are only added, so earlier memberships remain. Errors are
	 * logged, not thrown.
	 */
	private void processEnterpriseMembership(int userId, JSONObject response, boolean updateEnt)
	{
		try
		{
			JSONArray json = response.optJSONArray("rootEnterprises");

			if(json != null && json.length() > 0)
			{
				if(updateEnt){
					ArrayList<Integer> enterpriseIds = new ArrayList<Integer>();
					for(int i = 0; i < json.length(); i++){
						enterpriseIds.add(json.getInt(i));
					}
					updateUserEnterpriseMembership(userId, enterpriseIds);
				}
				else{
					for(int i = 0; i < json.length(); i++)
					{
						addUserToEnterprise(userId, json.getInt(i));
					}
				}
			}
		}
		catch(JSONException e)
		{
			EPOCLogger.e("STDataManager", "Failed to process enterprise membership data", e);
		}
		catch(EPOCException e)
		{
			EPOCLogger.e("STDataManager", "Failed to process enterprise membership data", e);
		}
	}

	/**
	 * Inserts every connection request. Deleted requests are processed only when no request was
	 * inserted, so they apply only to responses without new requests. The colleague badge is
	 * updated either way, and JSON errors are rethrown as EPOCJSONException.
	 */
	public boolean processColleagueRequestResponseJSON(JSONObject response)
		throws EPOCException
	{
		boolean retval = false;
		
		try
		{
			JSONObject data = response.getJSONObject("data");
			JSONArray requests = 
				data.optJSONArray("connectionRequests");

			if(requests != null)
			{
				int size = requests.length();
				for (int i = 0; i < size; i++)
				{
					STColleagueRequest request = 
						STColleagueRequest.objectFromJSON(
						requests.getJSONObject(i));
					
					insertData(request);
					
					retval = true;
				}
			}
			if(!retval)
			{
				retval = processDeletedColleagueRequests(data);
			}

			STAppControl.getInstance().updateColleagueBadge();
		}
		catch(JSONException e)
		{
			EPOCLogger.e("Exception caught: " + e.getMessage(), e);
			throw new EPOCJSONException(
				e, 
				0, 
				getClass().getName(), 
				"processColleagueRequestResponseJSON");
		}
		
		return retval;
	}

	/**
	 * Queues a notification job with target STM_colleagueRequest and text built from the
	 * requester's first and last name.
	 */
	private void fireColleagueRequestNotification(
		STColleagueRequest colleagueRequest)
	{
		Context context = STAppControl.getInstance().getContext();

		Intent intent = new Intent(context, NotificationIntentService.class);
		NotificationIntentService.NotificationData data = 
			new NotificationIntentService.NotificationData(context);
		data.target = "STM_colleagueRequest";
		data.requestType = 1;
		data.contentText = colleagueRequest.getFirstName() + " " + 
			colleagueRequest.getLastName() + " would like to be " + 
			"colleagues.";

		intent.putExtra("data", data.toBundle());

		NotificationIntentService.enqueueWork(STAppControl.getInstance().getContext(), intent);
	}
	
	/**
	 * Returns false only when the deletion list is missing or empty. Once ids are being read it
	 * reports true, even when parsing or the delete fails, because both failures are only logged.
	 */
	private boolean processDeletedColleagueRequests(JSONObject response)
	{
		boolean retval = true;

		try
		{
			JSONArray array = 
				response.optJSONArray("deletedConnectionRequests");

			if(array == null || array.length() <= 0)
			{
				return false;
			}

			String[] ids = new String[array.length()];
			for(int i = 0; i < array.length(); i++)
			{
				ids[i] = array.getJSONObject(i).getString("id");
			}

			try 
			{
				deleteColleagueRequests(ids);
			} 
			catch (EPOCException e)
			{	
				EPOCLogger.e("STDataManager", "Failed to delete colleague requests", e);
			}
		}
		catch(JSONException e)
		{
			EPOCLogger.e("STDataManager", "Failed to parse deleted colleagues list",
				e);
		}

		return retval;
	}

	public void deleteColleagueRequests(String[] ids) throws EPOCException
	{	
		StringBuilder sql = new StringBuilder();
		sql.append(buildWhereClauseForColumn("_id", ids));

		// Deletes every request whose _id is in ids, using a single where clause.
		deleteRecord("COLLEAGUE_REQUEST", sql.toString());
	}

	public void updateColleagueRequest(STColleagueRequest request) throws EPOCException
	{
		updateData(request);
	}

	public void updateColleagueRequestStatus(int id, int status) throws EPOCException
	{	
		rawQueryNoResult(String.format("UPDATE COLLEAGUE_REQUEST SET STATUS = %d WHERE _id == %d", 
			status, id), null);
	}
	
	/**
	 * Runs executeInsert and narrows the returned row id to int; -1 means no row was inserted.
	 * SQLException is rethrown as EPOCDBException.
	 */
	public int insertStatement(SQLiteStatement statement)
		throws EPOCException
	{
		int retval = -1;
		try
		{
			retval = (int)statement.executeInsert();
		}
		catch(SQLException e)
		{
			throw new EPOCDBException(
				e, 
				EPOCType.ERROR_SQL_DB, 
				0, 
				getClass().getName(), 
				"insertStatement");
		}
		return retval;
	}

	/**
	 * Starts a background thread that stores enterpriseDetails, while the calling thread inserts
	 * every colleague inside one transaction. It then deletes the colleagues listed as deleted and
	 * updates the badge. Returns true when a colleague was inserted or a deletion list was
	 * present.
	 */
	public boolean processColleagueResponseJSON(JSONObject response, boolean updateEnt)
		throws EPOCException
	{
		boolean retval = false;
		
		try
		{
			final JSONObject objData = response.getJSONObject("data");

			EPOCLogger.d("COLLEAGUE_PARSE , started opting array data");

			JSONArray colleagues = 
				objData.optJSONArray("colleagues");

			// Reads the array a second time only to log counts for debugging.
			if(colleagues != null) {
				EPOCLogger.d("COLLEAGUE_PARSE , ended parsing data, count = "+colleagues.length());
				EPOCLogger.d("COLLEAGUE_PARSE , started getting array data");
				JSONArray jsonArray = objData.getJSONArray("colleagues");	                   
				EPOCLogger.d("COLLEAGUE_PARSE , ended getting array data, count = "+jsonArray.length());
			}

			// Enterprise details are written on their own thread, so they may still be in progress
			// when this method returns.
			Thread entDetThread = new Thread( new Runnable() {

				@Override
				public void run() {
					processEnterpriseDetails(objData);
				}
			});
			entDetThread.start();

			if(colleagues != null)
			{ 
				STAppControl.getInstance().logTime("before insert colleagues");
				EPOCLogger.d("COLLEAGUE_PARSE , before insert colleagues ");
				
				String lastColleagueSyncDate = STAppControl.getInstance().getPreferenceManager().getLastColleagueSyncDate();
				
				boolean isFirstSync = false;
				
				if(lastColleagueSyncDate != null) 
				{
					isFirstSync = lastColleagueSyncDate.equals("1970-01-01T00:00:00.000+0000");
				}
				
				// One transaction around the loop avoids a separate commit per row;
				// endTransaction(true) commits all of them together.
				beginTransaction();
				
				for (int i = 0; i < colleagues.length(); i++) 
				{	
					EPOCLogger.d("COLLEAGUE_PARSE , start adding item at = "+i);
					STColleague colleague = STColleague.objectFromJSON(colleagues.getJSONObject(i));

					if(getSqlFactory() != null)
					{
						insertStatement(getSqlFactory().getInsertColleagueStatement(colleague));
						retval = true;
					}

					EPOCLogger.d("COLLEAGUE_PARSE , end adding item at = "+i);
				}
				
				endTransaction(true);
				STAppControl.getInstance().logTime("after insert colleagues");
				EPOCLogger.d("COLLEAGUE_PARSE , after insert colleagues ");
			}

			// Deletions run after the inserts, so a colleague that is both sent and listed as
			// deleted in one response ends up deleted.
			boolean itemsDeleted = processDeletedColleagues(objData);
			
			retval = retval || itemsDeleted;

			STAppControl.getInstance().updateColleagueBadge();
		}
		catch(JSONException e)
		{					
			EPOCLogger.e("GCM", "Exception caught: " + e.getMessage(), e);
			throw new EPOCJSONException(
				e, 
				0, 
				getClass().getName(), 
				"processColleagueResponseJSON");
		} 
		
		return retval;
	}
	
	/**
	 * Starts one new thread per array entry from index 101 onward. An entry is marked not new on a
	 * first sync, when it is pending, or when the user already exists, and then the wipe settings
	 * of any stored row are copied onto it; otherwise it is flagged new. Each thread inserts the
	 * colleague and its enterprise memberships and swallows its own exceptions. The transaction
	 * begins and ends on the calling thread without waiting for these threads.
	 */
	private void processCollegueInsertion(final JSONArray colleagues, final boolean isFirstSync ,final boolean updateEnt) {

		try {

			beginTransaction();
			for (int i = 101; i < colleagues.length(); i++) {
				final JSONObject object = colleagues.getJSONObject(i);
				EPOCLogger.d("COLLEAGUE_PARSE , start adding item at = " + i);
				
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							STColleague colleague = STColleague.objectFromJSON(object);
							if (isFirstSync || colleague.getPending() != 0 || colleagueExists(colleague.getUserId())) {
								STColleague oldColleague = getColleague(colleague.getUserId());
								
								if(oldColleague != null){
									colleague.setWipeEnabled(oldColleague.isWipeEnabled());
									colleague.setRetainDays(oldColleague.getRetainDays());
								}
								
								colleague.setIsNew(false);
							}
							else {
								EPOCLogger.d("New colleague: " + colleague.getUserId());

								colleague.setIsNew(true);
							}
							if (getSqlFactory() != null) {
								insertStatement(getSqlFactory().getInsertColleagueStatement(colleague));
							}	
							processEnterpriseMembership(colleague.getUserId(), object, updateEnt);
						} catch (Exception e) {
						}
					}
				});
				
				thread.start();
				
				EPOCLogger.d("COLLEAGUE_PARSE , end adding item at = " + i);
			}
			
			endTransaction(true);
		}
		catch (EPOCException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**************************************************************************
	 * 
	 * Suggested Colleagues
	 * 
	 **************************************************************************/

	public boolean processSuggestedColleagueResponseJSON(JSONObject response)
		throws EPOCException
	{
		// Inserts each suggestion and collects "first last" display names. Deleted suggestions are
		// processed only when nothing was inserted, and JSON errors are rethrown as
		// EPOCJSONException.
		boolean retval = false;
		
		try
		{
			JSONObject objData = response.getJSONObject("data");
			JSONArray colleagues = 
				objData.optJSONArray("suggestedColleagues");

			ArrayList<String> suggestedColleagueNames = new ArrayList<String>();
			
			if(colleagues != null)
			{
				int size = colleagues.length();
				for (int i = 0; i < size; i++)
				{
					STSuggestedColleague suggestedColleague = STSuggestedColleague.objectFromJSON(colleagues.getJSONObject(i));
					if(getSqlFactory() != null)
					{
						insertStatement(getSqlFactory().getInsertSuggestedColleagueStatement(suggestedColleague));

						// A null first or last name becomes an empty string, so a suggestion with
						// only a last name gives " Last".
						suggestedColleagueNames.add(
							(suggestedColleague.getFirstName() != null ? 
								suggestedColleague.getFirstName() : "") + " " + 
							(suggestedColleague.getLastName() != null ? 
								suggestedColleague.getLastName() : ""));

						retval = true;
					}
				}
			}

			if(!retval)
			{
				retval = processDeletedSuggestedColleagues(objData);
			}
		}
		catch (JSONException e)
		{
			EPOCLogger.e("GCM", "Exception caught: " + e.getMessage(), e);
			throw new EPOCJSONException(
				e, 
				0, 
				getClass().getName(), 
				"processSuggestedColleagueResponseJSON");
		}

		return retval;
	}
	
	/**
	 * Does nothing for a null or empty list; otherwise it queues one STM_suggestion notification
	 * that carries all the names.
	 */
	public void fireSuggestionsNotification(ArrayList<String> suggestionNames)
	{
		if(suggestionNames == null || suggestionNames.isEmpty())
		{
			return;
		}

		Context context = STAppControl.getInstance().getContext();

		Intent intent = new Intent(context, NotificationIntentService.class);
		NotificationIntentService.NotificationData data = 
			new NotificationIntentService.NotificationData(context);
		data.requestType = 1;
		data.target = "STM_suggestion";
		data.stringList = suggestionNames;
		intent.putExtra("data", data.toBundle());

		NotificationIntentService.enqueueWork(context, intent);
	}
	
	/**
	 * Reads ids from suggestedColleagueId rather than id. Like processDeletedColleagueRequests, it
	 * returns false only when the list is missing or empty.
	 */
	private boolean processDeletedSuggestedColleagues(JSONObject response)
	{
		boolean retval = true;
		
		try
		{
			JSONArray array = 
				response.optJSONArray("deletedSuggestedColleagues");

			if(array == null || array.length() <= 0)
			{
				return false;
			}

			String[] ids = new String[array.length()];
			for (int i = 0; i < array.length(); i++){
				ids[i] = array.getJSONObject(i).getString("suggestedColleagueId");
			}

			try 
			{	
				deleteSuggestedColleagues(ids);
			} 
			catch (EPOCException e)
			{	
				EPOCLogger.e("STDataManager", "Failed to delete colleagues", e);
			}
		}
		catch(JSONException e)
		{
			EPOCLogger.e("STDataManager", "Failed to parse deleted colleagues list",
				e);
		}
		
		return retval;
	}

	/**
	 * Each call cancels the pending timer and starts a new one that fires after 10 * 1000 ms, so a
	 * burst of calls leads to a single check. The task runs on the timer's own thread, reads the
	 * new colleagues again, and queues a notification when any exist.
	 */
	private void scheduleNewColleagueNotification()
	{
		if(STUser.getCurrentUser() == null)
		{
			return;
		}
		
		if(mCollNotificationTimer != null) {
			mCollNotificationTimer.cancel();
		}
		mCollNotificationTimer = new Timer();
		
		TimerTask scheduleNotification = new TimerTask() {
			@Override
			public void run() {
				try {
					if(STUser.getCurrentUser() != null){
						ArrayList<STColleague> unseenColleagues = getNewColleagues();

						if(unseenColleagues != null && !unseenColleagues.isEmpty()){
							EPOCLogger.d("New colleagues: " + unseenColleagues.toString());

							fireNewColleagueNotification();
						}
					}
				} catch (EPOCDBException e) {
					EPOCLogger.e("STDataManager", "Failed to schedule notifications for colleagues", e);
				}
			}
		};
		mCollNotificationTimer.schedule(scheduleNotification, 10 * 1000);
	}
	
	/**
	 * Queues an STM_colleague notification with no extra data.
	 */
	private void fireNewColleagueNotification()
	{
		Context context = STAppControl.getInstance().getContext();

		Intent intent = new Intent(context, NotificationIntentService.class);
		NotificationIntentService.NotificationData data = 
			new NotificationIntentService.NotificationData(context);
		data.requestType = 1;
		data.target = "STM_colleague";				
		intent.putExtra("data", data.toBundle());

		NotificationIntentService.enqueueWork(context, intent);
	}
	
	/**
	 * Deletes the listed colleagues in chunks of ENTRIES_PER_DELETE_BATCH. Example: 1201 ids give
	 * ceil(1201/500)=3 batches, at offsets 0, 500 and 1000, with sizes 500, 500 and 201. The catch
	 * sits outside the loop, so a failing batch stops the batches after it.
	 */
	private boolean processDeletedColleagues(JSONObject response)
	{
		boolean retval = true;
		
		try
		{
			JSONArray array = 
				response.optJSONArray("deletedColleagues");

			if(array == null || array.length() <= 0)
			{
				return false;
			}

			String[] ids = new String[array.length()];
			for(int i = 0; i < array.length(); i++)
			{
				ids[i] = array.getJSONObject(i).getString("id");
			}

			try 
			{ 
				// Dividing by a double keeps the fraction so that ceil rounds up; integer division
				// would drop the last partial batch.
				int batches = (int)Math.ceil(ids.length / (double)ENTRIES_PER_DELETE_BATCH);

				for(int i = 0; i < batches; i++)
				{
					int currentOffset = i * ENTRIES_PER_DELETE_BATCH;
					int size = Math.min(ids.length - (currentOffset), ENTRIES_PER_DELETE_BATCH);
					String del[] = new String[size];

					System.arraycopy(ids, currentOffset, del, 0, del.length);

					deleteColleagues(del);
				}
			} 
			catch (EPOCException e)
			{	
				EPOCLogger.e("STDataManager", "Failed to delete colleagues", e);
			}
		}
		catch(JSONException e)
		{
			EPOCLogger.e("STDataManager", "Failed to parse deleted colleagues list",
				e);
		}
		
		return retval;
	}

	/**
	 * Ids present in the participant query below are kept and updated, while the rest are deleted,
	 * so participant rows in old threads still find their colleague row. Matching compares the
	 * given strings with _id values read as strings, so ids must be in the same plain decimal
	 * form. Nothing happens while no statement factory exists.
	 */
	public void deleteColleagues(String[] ids) throws EPOCException
	{
		SqlStatementFactory sql = getSqlFactory();
		if(sql != null)
		{
			// Colleagues that take part in a message thread are only marked as
			// no longer being colleagues; the rest are deleted.
			String subSQL = "SELECT message_participant.user_id FROM message_participant";
			// Reads the _id of every colleague whose user_id appears as a participant anywhere.
			// The extra message_participant in FROM multiplies rows, and GROUP BY collapses them
			// to one per colleague.
			String sql2 = "SELECT colleague._id as _id" + 
				" FROM colleague, message_participant WHERE colleague.user_id "+
				"in (" + subSQL + ") GROUP BY colleague._id"; 
			Cursor c = db.rawQuery(sql2, null);
			
			ArrayList<String> result = new ArrayList<String>();
			if(c != null)
			{
				if(c.getCount() > 0)
				{
					c.moveToFirst();								
					do {
						result.add(c.getString(c.getColumnIndex("_id")));
					} while(c.moveToNext());
				}
				c.close();
			}
			
			ArrayList<String> toDelete = new ArrayList<String>();
			ArrayList<String> toUpdate = new ArrayList<String>();
			
			for(String id: ids)
			{
				if(!result.contains(id))
				{
					toDelete.add(id);
				}				   
				else
				{
					toUpdate.add(id);
				}
			}
			
			if(toDelete.size() > 0)
			{
				int count = toDelete.size();
				String[] idsToDelete = new String[count];
				toDelete.toArray(idsToDelete);
				SQLiteStatement stmt = sql.getDeleteRecordsStatement("colleague", "_id", idsToDelete);
				stmt.executeUpdateDelete();
			}

			if(toUpdate.size() > 0)
			{
				String sqlQuery= "UPDATE colleague SET IS_COLLEAGUE = 0 WHERE _id IN (";
				
				String[] idsToUpdate = new String[toUpdate.size()];
				toUpdate.toArray(idsToUpdate);

				int countTest = 0;
				// Writes one placeholder per id: n ids give n-1 "?," pairs plus a final "?", so 3
				// ids give "IN (?,?,?)". The ids are bound as arguments rather than pasted into
				// the text.
				while(countTest < toUpdate.size()-1)
				{
					sqlQuery += "?";
					sqlQuery += ",";
					countTest++;
				}

				sqlQuery += "?";
				sqlQuery += ")";

				EPOCLogger.d(sqlQuery);
				// The UPDATE is run through db.rawQuery; the returned cursor is only logged and
				// then closed.
				Cursor c2 = db.rawQuery(sqlQuery, idsToUpdate);
				if(c2 != null)
				{
					EPOCLogger.e("res is " + c2.getCount());
				}
				else
				{
					EPOCLogger.e("res is null");
				}
				c2.close();
			}
		}
	}
	
	/**
	 * Clears IS_NEW on every row, so getNewColleaguesCursor then returns no rows and new
	 * colleagues stop counting toward the badge.
	 */
	public void resetNewColleagues() throws EPOCException
	{
		EPOCLogger.d("Resetting new colleagues");
		
		String sql = "UPDATE colleague SET IS_NEW = 0 WHERE IS_NEW == 1";
		rawQueryNoResult(sql, null);
	}

	public void deleteSuggestedColleagues(String[] ids) throws EPOCException
	{
		StringBuilder sql = new StringBuilder();
		// Deletes every suggestion whose _id is in ids, using a single where clause that is also
		// logged.
		sql.append(buildWhereClauseForColumn("_id", ids));

		String delete = sql.toString();
		EPOCLogger.d("deleting suggestions: " + delete);
		deleteRecord("suggested_colleague", delete);
	}

	/**
	 * For each groupList entry, it creates the group when getGroup finds none (a lookup exception
	 * also counts as missing) or renames it, then adds memberList ids and removes
	 * deletedMemberList ids. Groups in deletedGroupList are deleted afterwards, so a group in both
	 * lists ends up deleted. Writes go through the STAppControl database instance, and JSON errors
	 * become EPOCJSONException.
	 */
	public void processGroupResponseJSON(JSONObject response) throws EPOCException
	{    	
		try{
			JSONObject objData = response.getJSONObject("data");
			
			EPOCLogger.e("GROUPS","Before Checking for DELETE GROUP");

			// Add or update the groups in the group list
			if(objData.has("groupList"))
			{
				JSONObject tempJSONObj;
				JSONArray groupList = objData.getJSONArray("groupList");

				if(groupList != null)
				{
					int groupSize = groupList.length();
					for(int count = 0; count < groupSize; count++)
					{
						tempJSONObj = groupList.getJSONObject(count);
						String groupName = tempJSONObj.getString("groupName");
						int id = tempJSONObj.getInt("id");
						STGroup g = null;
						try{
							g= getGroup(id);
						}catch(EPOCException e){EPOCLogger.e("GROUPS", "Exception - the group doesn't exist", e);}
						if(g == null)
						{
							EPOCLogger.e("GROUPS","g was NULL - creating Group");
							STAppControl.getInstance().getDatabase().addGroup(groupName, id);
						}
						else
						{
							g.setName(groupName);
							STAppControl.getInstance().getDatabase().updateGroup(g);
						}

						//memberList -> contains the list of members that need to be added to the group
						if(tempJSONObj.has("memberList"))
						{
							JSONArray memberList = tempJSONObj.getJSONArray("memberList");
							if(memberList != null)
							{
								ArrayList<Integer> memberIdList = new ArrayList<Integer>();
								int memberSize = memberList.length();
								for(int mcount = 0; mcount < memberSize; mcount++ )
								{
									memberIdList.add(memberList.getInt(mcount));
								}
								STAppControl.getInstance().getDatabase().addColleaguesToGroup(memberIdList, id);
							}
						}

						if(tempJSONObj.has("deletedMemberList"))
						{
							JSONArray deletedMembers = tempJSONObj.getJSONArray("deletedMemberList");
							if(deletedMembers != null)
							{
								ArrayList<Integer> deletedMemberList = new ArrayList<Integer>();
								int memberSize = deletedMembers.length();
								for(int dmcount= 0; dmcount < memberSize; dmcount++)
								{
									deletedMemberList.add(deletedMembers.getInt(dmcount));
								}
								STAppControl.getInstance().getDatabase().removeColleaguesFromGroup(deletedMemberList, id);
							}
						}
					}
				}
			}

			if(objData.has("deletedGroupList"))
			{
				EPOCLogger.e("GROUPS","Have a deletedGroupList so will do something");
				JSONArray deletedGroupList = objData.getJSONArray("deletedGroupList");
				if(deletedGroupList != null) 
				{
					int deletedGroupSize = deletedGroupList.length();
					for(int dcount = 0; dcount < deletedGroupSize; dcount++)
					{
						STAppControl.getInstance().getDatabase().deleteGroup(deletedGroupList.getInt(dcount));
					}
				}
			}

		}catch(JSONException e)
		{
			EPOCLogger.e("Exception caught: " + e.getMessage(), e);
			throw new EPOCJSONException(
				e, 
				0, 
				getClass().getName(), 
				"processColleagueResponseJSON");
		}
	}

	/**
	 * Stores one server message. It removes any draft linked to the message's real id, flags and
	 * notifies listeners for other users' messages, and updates photos keyed by the id. It then
	 * inserts the message row while handling the first body segment, followed by every segment in
	 * order. Returns the message id for another user's normal or "added" message, else -1.
	 */
	protected int processMessageJSON(JSONObject message, int messageThreadId)
		throws EPOCException
	{
		int messageReceived = -1;
		try
		{
			STMessage msg = STMessage.objectFromJSON(messageThreadId, message);

			deleteDraftMessageByRealId(msg.getMessageId());

			if(!msg.isMyMessage())
			{
				setIsNewMessageReceived(true);
				notifyNewMessageArrived();
			}
			if(msg.isMyMessage())
			{
				STAppControl.getInstance().getProgressTracker().setMessageDownloaded(
					messageThreadId, msg.getMessageId());
			}
			// Photos whose MESSAGE_ID equals this message's id get their ID set to that same
			// value.
			updatePhotoIdWithRealId(msg.getMessageId());
			
			JSONArray segments = message.getJSONArray("body");
			
			if(segments != null)
			{
				int size = segments.length();
				boolean addedMessage = false;

				for (int j = 0; j < size; j++)
				{
					STMessageSegment segment = STMessageSegment.objectFromJSON(msg.getMessageId(), j, segments.getJSONObject(j));
					if (j == 0)
					{
						// The first segment's type decides whether the message counts as normal:
						// text, drug or attachment. The message row is inserted inside the loop
						// after this flag is set, so a message with an empty body array is not
						// stored.
						msg.setIsNormalMessage(segment.getFragmentType().equals("text") ||
							segment.getFragmentType().equals("drug") ||
							segment.getFragmentType().equals("attachment"));
							
						if(getSqlFactory() != null)
						{
							insertStatement(getSqlFactory().getInsertMessageStatement(msg));						
						}
						
						addedMessage = segment.getFragmentType().equals("added");
					}
					if(getSqlFactory() != null)
					{
						insertStatement(getSqlFactory().getInsertSegmentStatement(segment));
					}
				}

				if(!msg.isMyMessage() && (msg.isNormalMessage() || addedMessage))
				{
					messageReceived = msg.getMessageId();
				}
			}

			// Marks the current user's own message as synced in the progress tracker only after
			// all its segments are written.
			if(msg.isMyMessage())
			{
				STAppControl.getInstance().getProgressTracker().setMessageSynced(
					messageThreadId, msg.getMessageId());
			}
		}
		catch (JSONException e)
		{
			EPOCLogger.e("Exception caught: " + e.getMessage(), e);
			throw new EPOCJSONException(
				e, 
				0, 
				getClass().getName(), 
				"processMessageJSON");
		}
		
		return messageReceived;
	}
	
	/**
	 * Queues an STM_newMessage notification with an empty name list.
	 */
	protected void fireNewMessageNotification()
	{
		NotificationIntentService.NotificationData data = 
			new NotificationIntentService.NotificationData(
			STAppControl.getInstance().getContext());

		data.stringList = new ArrayList<String>();
		data.requestType = 1;
		data.target = "STM_newMessage";

		Intent intent = new Intent(STAppControl.getInstance().getContext(), 
			NotificationIntentService.class);

		intent.putExtra("data", data.toBundle());

		NotificationIntentService.enqueueWork(STAppControl.getInstance().
			getContext(), intent);
	}
	
	/**
	 * Returns how many messages the response carried, not how many were new; each one goes through
	 * processMessageJSON.
	 */
	public int processSingleThreadResponseJSON(JSONObject response, int threadId) 
		throws EPOCException
	{		   
		EPOCLogger.d("STDataManager", "processSingleThreadResponseJSON " + threadId);

		int messageCount = 0;
		
		try
		{
			JSONObject data = response.getJSONObject("data");
			JSONArray messages = 
				data.optJSONArray("messages");

			if(messages != null)
			{
				int size = messages.length();
				messageCount = size;
				
				for(int j = 0; j < size; j++)
				{
					JSONObject message = messages.getJSONObject(j);

					processMessageJSON(message, threadId);
				}
			}
			
			return messageCount;
		}
		catch (JSONException e)
		{
			EPOCLogger.e("Exception caught: " + e.getMessage(), e);
			throw new EPOCJSONException(
				e, 
				0, 
				getClass().getName(), 
				"processSingleThreadResponseJSON");
		}
	}
	
	/**
	 * Counts the thread's stored messages; with isDrafts, the rows of the second select are added
	 * through the union, which removes duplicate rows.
	 */
	public int getMessageThreadSize(int messageThreadId, boolean isDrafts) 
	{
		String sql = STDataConstants.SELECT_NON_DRAFT_MESSAGES +
			" where " +  
			"MESSAGE_THREAD_ID" + " == " + messageThreadId;
			
		if(isDrafts)
		{
			sql += " union " + 
				STDataConstants.SELECT_DRAFT_MESSAGES + 
				" where " + 
				"IS_DRAFT_THREAD" + " == 0";
		}
		
		Cursor cursor = rawQuery(sql, null);

		int retval = 0;
		if(cursor != null)
		{
			retval = cursor.getCount();
			cursor.close();
		}

		return retval;
	}
	
	public int getDraftThreadSize(int messageThreadId)
	{
		// Counts the draft messages that belong to a draft thread (IS_DRAFT_THREAD 1) with this
		// id.
		String sql = STDataConstants.SELECT_DRAFT_MESSAGES +
			" where " +
			"MESSAGE_THREAD_ID" + " == " + messageThreadId + " and " +
			"IS_DRAFT_THREAD" + " == 1";
		
		Cursor cursor = rawQuery(sql, null);

		int retval = 0;
		if(cursor != null)
		{
			retval = cursor.getCount();
			cursor.close();
		}

		return retval;
	}

	/**
	 * Main sync path. For each thread it drops the draft with the matching real id, inserts the
	 * thread, checks whether the whole thread must be fetched again, and then stores the delivered
	 * messages and the participants. After the loop it stores participant details, deletes the
	 * listed threads, requests incomplete threads one by one, and wipes expired messages. Returns
	 * the number of threads received plus the number deleted.
	 */
	public int processMessageThreadResponseJSON(JSONObject response) 
		throws EPOCException
	{		   
		STMessageThread thread = null;
		ArrayList<Integer> incompleteThreads = new ArrayList<Integer>();
		
		int size = 0;
		ArrayList<Integer> lastMessages = new ArrayList<Integer>();
		
		try
		{
			JSONObject objData = response.getJSONObject("data");
			JSONArray messageThreads = 
				objData.optJSONArray("threads");
				
			JSONArray participantDetails =
				objData.optJSONArray("participantUserDetails");
				
			JSONArray deletedThreads = 
				objData.optJSONArray("deletedThreads");

			if(messageThreads != null)
			{
				size = messageThreads.length();
			}

			for(int i = 0; i < size; i++)
			{
				JSONObject messageThread = messageThreads.getJSONObject(i);
				JSONObject self = messageThread.getJSONObject("participantSelf");
				
				thread = STMessageThread.objectFromJSON(messageThread);

				// If this message thread is for a draft, remove the draft.
				deleteDraftThreadByRealId(thread.getThreadId());
				
				if(getSqlFactory() != null)
				{
					insertStatement(getSqlFactory().getInsertThreadStatement(thread));
				}
				
				JSONArray messages = messageThread.optJSONArray("messages");
				int messagesInThreads = (messages == null ? 0 : messages.length());
				int serverMessageCount = messageThread.getInt("messageCount");
				int localMessageCount = getMessageThreadSize(thread.getThreadId(), false);
				
				// Example: a server count of 30, with 20 stored locally and 5 delivered, gives 25
				// < 30, so the thread is queued for a full single-thread sync. The local count is
				// taken before this response's messages are inserted.
				if(localMessageCount + messagesInThreads < serverMessageCount)
				{
					EPOCLogger.d("STDataManager", "This thread contains " + serverMessageCount + 
						" messages on server, " + localMessageCount + " messages on device. " +
						"But only " + messagesInThreads + " being delivered in this response. " +
						"Request the whole thread " + thread.getThreadId());
					incompleteThreads.add(thread.getThreadId());
				}

				if(messages != null)
				{
					for (int j = 0; j < messagesInThreads; j++)
					{
						JSONObject message = messages.getJSONObject(j);
						int lastMessage = processMessageJSON(message, thread.getThreadId());
						
						if (lastMessage != -1)
						{
							// Keeps only the five newest received message ids, dropping the oldest
							// first.
							if (lastMessages.size() >= 5)
								lastMessages.remove(0);
								
							lastMessages.add(lastMessage);
						}
					}
				}
				
				// Now process the participants we were sent
				int myUserId = self.getInt("userId");
				JSONArray participants = messageThread.getJSONArray("participants");
				
				if(participants != null)
				{
					int partSize = participants.length();
					
					for (int k = 0; k < partSize; k++)
					{
						JSONObject participant = participants.getJSONObject(k);
						STParticipant actualParticipant = null;
						
						// The current user's row takes participantSelf's own unread flag. For
						// others, unread is true when the thread's last normal message id is
						// greater than their lastMessageIdRead; for example, 42 > 40 gives unread.
						if (myUserId == participant.getInt("userId"))
						{
							boolean unread = self.getBoolean("unread");
							actualParticipant = STParticipant.objectFromJSON(
								thread.getThreadId(), 
								false,
								unread,
								self);								
						}
						else 
						{
							boolean unread = thread.getLastNormalMessageId() > 
								participant.getInt("lastMessageIdRead");
							actualParticipant = STParticipant.objectFromJSON(
								thread.getThreadId(), 
								false, 
								unread,
								participant);
						}

						insertData(actualParticipant);
					}
				}
			}

			if(participantDetails != null)
			{
				processParticipantDetails(participantDetails);
			}
			
			if(deletedThreads != null)
			{
				int dtSize = deletedThreads.length();
				
				for(int h = 0; h < dtSize; h++)
				{
					JSONObject deletedThread = deletedThreads.getJSONObject(h);
					int deletedThreadId = deletedThread.getInt("id");

					deleteOneThread(deletedThreadId);
					// Deleted threads add to the returned count, so a response with only deletions
					// still reports a change.
					size++;
				}
			}
			refreshIncompleteThreads(incompleteThreads);
			
			wipeMessages();
			
			return size;
		}
		catch (JSONException e)
		{
			EPOCLogger.e("Exception caught: " + e.getMessage(), e);
			throw new EPOCJSONException(
				e, 
				0, 
				getClass().getName(), 
				"processMessageThreadResponseJSON");
		}
	}
	
	/**
	 * Sends one single-thread sync request per id, with a since-date at the Unix epoch, so the
	 * whole thread is fetched again.
	 */
	public void refreshIncompleteThreads(ArrayList<Integer> threads)
	{
		for(Integer thread : threads)
		{
			NetReqSyncSingleThread msg = new NetReqSyncSingleThread(thread,
				"1970-01-01T00:00:00.000+0000");
			msg.send();
		}
	}
	
	/**
	 * Fragments are deleted first, while the subquery can still find the thread's messages; then
	 * the messages, the thread and its participants follow.
	 */
	private void deleteOneThread(int threadId) throws EPOCException
	{
		String inString = "(SELECT _id from message where MESSAGE_THREAD_ID == " + threadId + ")";	
		deleteRecord("message_fragment", 
			"MESSAGE_ID" + " IN " + inString);
		deleteRecord("message", 
			"MESSAGE_THREAD_ID" + " == " + threadId);
		deleteRecord("message_thread", "_id" +
			" == " + threadId);
		deleteRecord("message_participant", 
			"MESSAGE_THREAD_ID" + " == " + threadId);
	}
	
	public void updatePhotoIdWithRealId(int realId){
		rawQueryNoResult(String.format("update photos SET ID = '%d' WHERE MESSAGE_ID ==  '%d'", realId,realId), null);
	}
	
	/**
	 * Links the photo with the given ID to a message id.
	 */
	public void setPhotoRealId(String photoId, int realId){
		rawQueryNoResult(String.format("update photos SET MESSAGE_ID = '%d' WHERE ID ==  '%s'", realId,photoId), null);
	}
	
	/**
	 * Removes the drafts tied to a server message id, together with their fragments. Fragments go
	 * first so the subquery can still see the drafts. A mid of -1 instead removes every draft
	 * whose STATE is not 4.
	 */
	public void deleteDraftMessageByRealId(int mid) throws EPOCException
	{
		String inString = "(SELECT _id from draft_message where REAL_MESSAGE_ID == " + mid + ")";
		
		if(mid == -1)
		{
			inString = "(SELECT _id from draft_message where STATE != 4)";
		}

		deleteRecord("draft_message_fragment", 
			"MESSAGE_ID" + " IN " + inString);

		if(mid != -1)
		{
			deleteRecord("draft_message", 
				"REAL_MESSAGE_ID" + " == " + mid);
		}
		else
		{
			deleteRecord("draft_message", "STATE != 4");
		}
	}

	/**
	 * A draft that belongs to a draft thread removes the whole draft thread; otherwise only that
	 * draft row is deleted. Broadcasts only when the draft existed.
	 */
	public void deleteDraftMessage(int id) throws EPOCException
	{
		STMessage oldMessage = getDraftMessage(id);
		
		if(oldMessage != null)
		{
			if(oldMessage.isDraftThread())
			{
				deleteDraftThread(oldMessage.getMessageThreadId());
			}
			else 
			{
				deleteRecord("draft_message", 
					"_id" + " == " + id);
			}
			STMUtil.sendBroadcast(new Intent("messageThreadDataRefresh"));
		}
	}
	
	/**
	 * Removes the fragments, then the thread's draft messages and participant rows with
	 * IS_DRAFT_THREAD 1, then the draft thread itself. The IS_DRAFT_THREAD filter keeps rows of a
	 * real thread that shares the same number.
	 */
	public void deleteDraftThread(int id) throws EPOCException
	{
		String inString = "(SELECT _id from draft_message where MESSAGE_THREAD_ID == " + id + ")";
		
		deleteRecord("draft_message_fragment", 
			"MESSAGE_ID" + " IN " + inString);
		
		deleteRecord("draft_message", 
			"MESSAGE_THREAD_ID" + " == " + id + " and IS_DRAFT_THREAD == 1");
		deleteRecord("message_participant", 
			"MESSAGE_THREAD_ID" + " == " + id + " and IS_DRAFT_THREAD == 1");					

		deleteRecord("draft_message_thread", 
			"_id" + " == " + id);
	}
	
	/**
	 * Runs the -1 mode of both deleters, threads first, so every draft thread and draft message
	 * whose STATE is not 4 is removed.
	 */
	public void cleanupDrafts() throws EPOCException
	{
		deleteDraftThreadByRealId(-1);
		deleteDraftMessageByRealId(-1);
	}

	/**
	 * Uses the same order as deleteDraftThread, but selects draft threads by REAL_THREAD_ID, or by
	 * STATE != 4 when mid is -1. inString2 resolves to the draft message ids of those threads.
	 */
	public void deleteDraftThreadByRealId(int mid) throws EPOCException
	{
		String inString = "(SELECT _id from draft_message_thread where REAL_THREAD_ID == " + mid + ")";
		if(mid == -1)
		{
			inString = "(SELECT _id from draft_message_thread where STATE != 4)";
		}
			
		String inString2 = "(SELECT _id from draft_message where MESSAGE_THREAD_ID IN " + inString + ")";
			
		deleteRecord("draft_message_fragment", 
			"MESSAGE_ID" + " IN " + inString2);

		deleteRecord("draft_message", 
			"MESSAGE_THREAD_ID" + " IN " + inString + " and IS_DRAFT_THREAD == 1");
					
		deleteRecord("message_participant", 
			"MESSAGE_THREAD_ID" + " IN " + inString + " and IS_DRAFT_THREAD == 1");
			
		if(mid != -1)
		{
			deleteRecord("draft_message_thread", 
				"REAL_THREAD_ID" + " == " + mid);
		}
		else
		{
			deleteRecord("draft_message_thread", "STATE != 4");
		}
	}

	/**
	 * For users already in colleague, only the wipe settings are updated; unknown users are
	 * inserted as colleague rows built from the participant JSON. A JSON error stops the loop with
	 * EPOCJSONException.
	 */
	private void processParticipantDetails(JSONArray sent) throws EPOCException
	{
		int size = sent.length();
		
		for(int i = 0; i < size; i++)
		{
			try
			{
				JSONObject item = sent.getJSONObject(i);
				
				String userId = item.getString("userId");
				boolean wipeEnabled = item.getBoolean("wipeEnabled");
				int retainDays = item.getInt("retainDays");
				
				if(getCount("colleague", buildWhereClauseForColumn("USER_ID", userId)) > 0L)
				{
					int parsedUserId = -1;
					if(userId != null) { parsedUserId = Integer.parseInt(userId);}
					updateWipeEnabledConfigByUserId(wipeEnabled, retainDays, parsedUserId);
				}
				else 
				{
					// Attempt to insert the new participant
					STColleague newColleague = 
						STColleague.objectFromParticipantJSON(item); 
					if(getSqlFactory() != null)
					{					   
						insertStatement(getSqlFactory().getInsertColleagueStatement(newColleague));
					}
				}
			}
			catch(JSONException e)
			{
				EPOCLogger.e("Exception caught: " + e.getMessage(), e);
				throw new EPOCJSONException(
					e, 
					0, 
					getClass().getName(), 
					"processParticipantDetails");
			}	
		}
	}

	/**
	 * Returns null for null input or for text not in SERVER_DATE_EXCHANGE_FORMAT; parse errors are
	 * logged.
	 */
	public static Date stringDateToDate(String stringDate)
	{
		if(stringDate != null)
		{
			try 
			{	
				return STDataManager.newServerDateFormatter().parse(stringDate);  
			} 
			catch(ParseException e) 
			{
				EPOCLogger.e("Exception caught: " + e.getMessage(), e);
			}
		}
		return null;
	}

	/**
	 * The current time in GMT, formatted with SERVER_DATE_EXCHANGE_FORMAT, so it ends in +0000.
	 */
	public static String getNowString()
	{
		return STDataManager.newServerDateFormatter().format(System.currentTimeMillis());
	}

	// photos cursors
	
	public Cursor getAllPhotos()
		throws EPOCDBException
	{
		// Returns every photo row, ordered by its insertion _id.
		String sql = "select _id" + ", " +
			"ID" + ", " +
			"THREAD_ID" + ", " +
			"MESSAGE_ID" + ", " +
			"PREVIEW" + ", " +
			"FULLSIZE" + ", " +
			"SIZE" + ", " +
			"TIMESTAMP" + 
			" from photos order by _id";
				
		return rawQuery(sql, null);
	}

	public Cursor getPhotoById(String id)
		throws EPOCDBException
	{
		// id is quoted in the SQL; grouping by THREAD_ID gives one row per thread that holds a
		// photo with that ID.
		String sql = String.format(
			"select _id" + ", " +
				"ID" + ", " +
				"THREAD_ID" + ", " +
				"MESSAGE_ID" + ", " +
				"PREVIEW" + ", " +
				"FULLSIZE" + ", " +
				"SIZE" + ", " +
				"TIMESTAMP" + 
			" from photos" + 
			" where " + "ID" + " = '%s'" + " group by " + "THREAD_ID", id);

		return rawQuery(sql, null);
	}		
	
	/**
	 * Broadcasts messageThreadDataRefresh after the insert so open threads can show the photo.
	 */
	public void savePhoto(STPhoto photo)
		throws EPOCException
	{
		insertData(photo);
		STMUtil.sendBroadcast(new Intent("messageThreadDataRefresh"));
	}
	
	public void deletePhoto(String id)
		throws EPOCException
	{				
		deleteRecord("photos", "ID" + " = " + id);
	}

	// groups
	
	public void updateGroup(STGroup group) throws EPOCException
	{
		updateData(group);
	}
	
	/**
	 * The server group id becomes the row id of the new group; returns the insert result.
	 */
	public long addGroup(String groupName, int group_id) throws EPOCException
	{
		STGroup g = new STGroup(groupName);
		g.setId(group_id);
		return insertData(g);
	}
	
	public void deleteGroup(int group_id) throws EPOCException
	{
		String whereClause = "_id = " + group_id;
		deleteRecord("GROUPS", whereClause);
	}
	
	/**
	 * Skips a null or empty list and group id -1; otherwise it inserts one membership row per user
	 * id.
	 */
	public void addColleaguesToGroup(ArrayList<Integer> uidList, int group_id) throws EPOCException
	{
		if(uidList != null && !uidList.isEmpty() && group_id != -1)
		{
			for(Integer uid: uidList)
			{
				STGroupMembership ms = new STGroupMembership(group_id, uid);
				insertData(ms);
			}
		}
	}
	
	/**
	 * Loads one group by _id and fills in its member count, which leaves out members the current
	 * user has blocked.
	 */
	public STGroup getGroup(int group_id) throws EPOCException
	{
		String sql = String.format(
			"select _id" + ", " +
				"NAME " +
			" from GROUPS" 
			+ " where "  + "_id" + " = '%d'", group_id );
									
		Cursor cursor = rawQuery(sql, null);
		STGroup g = null;
		if(cursor != null) {
			cursor.moveToFirst();
			g = STGroup.objectFromCursor(cursor);
			cursor.close();
			
			g.setMemberCount(getGroupMemberCount(group_id));
		}
		return g;
	}
			
	public ArrayList<STGroup> getGroups() throws EPOCException
	{
		// Lists every group ordered by name, ignoring case.
		String sql = "select _id" + ", " +
				"NAME " +
			" from GROUPS order by NAME COLLATE NOCASE ASC";
									
		Cursor cursor =  rawQuery(sql, null);

		ArrayList<STGroup> result = new ArrayList<STGroup> ();

		if(cursor != null)
		{
			cursor.moveToFirst();
			
			do {
				result.add(STGroup.objectFromCursor(cursor));
			} while(cursor.moveToNext());	
			cursor.close();
		}
		
		return result;
	}
					
	public ArrayList<STGroup> getGroupsForUser(int uid) throws EPOCException
	{
		// Lists the groups that have a membership row for uid.
		String sql = String.format(
			"select _id" + ", " +
				"NAME" +			
			" from GROUPS, GROUP_MEMBERSHIP" 
			+ " where "  + "GROUP_MEMBERSHIP.USER_ID" + " = '%d' and " + "_id" + " = " + "GROUP_MEMBERSHIP.GROUP_ID", 
			uid );
									
		Cursor cursor = rawQuery(sql, null);

		ArrayList<STGroup> result = new ArrayList<STGroup> ();
		
		if(cursor != null) 
		{
			cursor.moveToFirst();
			do 
			{
				result.add(STGroup.objectFromCursor(cursor));
			} while(cursor.moveToNext());	
			cursor.close();
		}			
		return result;
	}
	
	public int getGroupMemberCount(int groupId) {
		return getGroupMemberCount(groupId, false);
	}
	
	/**
	 * Returns the size of getGroupMemberIds; failures are logged and count as 0.
	 */
	public int getGroupMemberCount(int groupId, boolean includeBlockedByGroup) {
		int retval = 0;
		try {
			ArrayList<Integer> ids = getGroupMemberIds(groupId, includeBlockedByGroup);
			retval = ids.size();
		} catch (EPOCException e) {
			EPOCLogger.e("STDataManager", "Failed to get group member count.", e);
		}
		return retval;
	}
	
	public ArrayList<Integer> getGroupMemberIds(int groupId) throws EPOCException
	{
		return getGroupMemberIds(groupId, false);
	}
	
	/**
	 * Both variants drop members with BLOCKED 1. With includeBlockedByGroup true, members with
	 * BLOCKED_BY_COLLEAGUE 1 are dropped as well; with false they are kept.
	 */
	public ArrayList<Integer> getGroupMemberIds(int groupId, boolean includeBlockedByGroup) throws EPOCException
	{
		String sql = "";
		if(includeBlockedByGroup == false){
			sql = String.format(
				"select colleague.USER_ID, GROUP_MEMBERSHIP.USER_ID, colleague.BLOCKED BLOCKED, colleague.BLOCKED_BY_COLLEAGUE" +
				" from colleague, GROUP_MEMBERSHIP" +
				" where GROUP_MEMBERSHIP.GROUP_ID = '%d'" +
				" and colleague.BLOCKED = 0" +
				" and GROUP_MEMBERSHIP.USER_ID = colleague.USER_ID",
				groupId );
		}else{
			sql = String.format(
				"select colleague.USER_ID, GROUP_MEMBERSHIP.USER_ID, colleague.BLOCKED BLOCKED, colleague.BLOCKED_BY_COLLEAGUE" +
				" from colleague, GROUP_MEMBERSHIP" +
				" where GROUP_MEMBERSHIP.GROUP_ID = '%d'" +
				" and colleague.BLOCKED = 0" +
				" and colleague.BLOCKED_BY_COLLEAGUE = 0" +
				" and GROUP_MEMBERSHIP.USER_ID = colleague.USER_ID",
				groupId );
		}
		
		Cursor cursor = rawQuery(sql, null);
		ArrayList<Integer> result = new ArrayList<Integer> ();
		
		if(cursor != null)
		{
			cursor.moveToFirst();
									
			do 
			{
				// The select has two USER_ID columns; getColumnIndex picks one of them, and the
				// join makes both hold the same value.
				result.add(Integer.valueOf
					(cursor.getInt(cursor.getColumnIndex("USER_ID"))));
			} while(cursor.moveToNext());		
			cursor.close();
		}
		
		return result;
	}

	public ArrayList<STColleague> getGroupMembers(int groupId) throws EPOCException
	{
		EPOCLogger.v("GroupID in getGroupMembers = " + groupId);

		// Returns every member of the group in any state, with AVAILABLESTATE fixed at 4.
		String sql = String.format(
			"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, GROUP_MEMBERSHIP where colleague.USER_ID = GROUP_MEMBERSHIP.USER_ID and GROUP_MEMBERSHIP.GROUP_ID = '%d'",
			4, groupId);

		Cursor cursor = rawQuery(sql, null);
		
		ArrayList<STColleague> result = new ArrayList<STColleague> ();
		
		if (cursor != null && cursor.getCount() != 0) {
			cursor.moveToFirst();

			do 
			{
				result.add(STColleague.objectFromCursor(cursor));
			} while(cursor.moveToNext());		

			cursor.close();
		}
		
		return result;
	}

	public ArrayList<STColleague> getBlockedColleaguesForGroup(int groupId) throws EPOCException
	{
		ArrayList<STColleague> result = new ArrayList<STColleague> ();
		
		// Keeps members who are accepted and initialized, not blocked by me, blocked by the
		// colleague, and not busy. Such members with a future busy date are left out.
		String sql = String.format(
			"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, GROUP_MEMBERSHIP where (colleague.USER_ID = GROUP_MEMBERSHIP.USER_ID and GROUP_MEMBERSHIP.GROUP_ID = '%d') and ((PENDING = 0 and BLOCKED_BY_COLLEAGUE = 1 and BLOCKED = 0 and INITIALIZED = 1) and ((BUSYUNTILDATE is null or BUSYUNTILDATE = '') or (BUSYUNTILDATE < '%s' and BUSYUNTILDATE > '')))",
			4, groupId, getNowString());
		
		Cursor cursor = rawQuery(sql, null);

		if(cursor != null && cursor.getCount() != 0)
		{
			cursor.moveToFirst();
			do 
			{
				result.add(STColleague.objectFromCursor(cursor));
			} while(cursor.moveToNext());	
			cursor.close();
		}	

		return result;
	}
	
	public Cursor getGroupMemberCursor(int groupId) throws EPOCException
	{		
		// Unions three member sets: AVAILABLESTATE 0 for accepted members who are not busy and for
		// those who are busy, and 4 for accepted members blocked by the colleague. Members blocked
		// by me and pending members are left out. The result is sorted by first name.
		String sql = String.format(
			"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, GROUP_MEMBERSHIP where (colleague.USER_ID = GROUP_MEMBERSHIP.USER_ID and GROUP_MEMBERSHIP.GROUP_ID = '%d') and ((PENDING = 0 and BLOCKED_BY_COLLEAGUE = 0 and BLOCKED = 0 and INITIALIZED = 1) and ((BUSYUNTILDATE is null or BUSYUNTILDATE = '') or (BUSYUNTILDATE < '%s' and BUSYUNTILDATE > '')))",
			0, groupId, getNowString())
			.concat(" union ")
			.concat(String.format(
			"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, GROUP_MEMBERSHIP where (colleague.USER_ID = GROUP_MEMBERSHIP.USER_ID and GROUP_MEMBERSHIP.GROUP_ID = '%d') and ((PENDING = 0 and BLOCKED_BY_COLLEAGUE = 0 and BLOCKED = 0  and INITIALIZED = 1) and (BUSYUNTILDATE is not null and BUSYUNTILDATE != '' and BUSYUNTILDATE > '%s'))",
			0, groupId, getNowString()))
			.concat(" union ")
			.concat(String.format(
			"select colleague._id _id, colleague.USER_ID USER_ID, LOWER(FIRST_NAME) firstNameLower, FIRST_NAME, LOWER(LAST_NAME) lastNameLower, LAST_NAME, PRIMARY_SPECIALTY, SECONDARY_SPECIALTY, OCCUPATION_ID, CITY, STATE, PENDING, PROFILE_PIC_URL, PROFILE_PIC_MIME, HIDDEN, BLOCKED, BLOCKED_BY_COLLEAGUE, IS_COLLEAGUE, IS_ENTERPRISE, ESTABLISHED_DATE, MESSAGE, INVITATION_CRITERIA, BUSYUNTILDATE, %d AVAILABLESTATE, ROLES, REFIDS, NOTIFIED, INITIALIZED, IS_NEW,IS_WIPE_ENABLED, RETAIN_DAYS from colleague, GROUP_MEMBERSHIP where (colleague.USER_ID = GROUP_MEMBERSHIP.USER_ID and GROUP_MEMBERSHIP.GROUP_ID = '%d') and ((PENDING = 0 and BLOCKED_BY_COLLEAGUE = 1 and BLOCKED = 0 and INITIALIZED = 1) and ((BUSYUNTILDATE is null or BUSYUNTILDATE = '') or (BUSYUNTILDATE < '%s' and BUSYUNTILDATE > '')))",
			4, groupId, getNowString()))
			.concat(" ORDER BY colleague.FIRST_NAME");
				
		return rawQuery(sql, null);
	}
	
	public void removeColleagueFromAllGroups(int userId) throws EPOCException
	{
		// Deletes every group membership row of the user, whatever the group.
		String sqlQuery = String.format("DELETE from GROUP_MEMBERSHIP where %s", 
			buildWhereClauseForColumn("USER_ID", String.valueOf(userId)));
								
		rawQueryNoResult(sqlQuery, null);
	}
	
	public void removeColleaguesFromGroup(ArrayList<Integer> uidList, int gid)
		throws EPOCException {
		String[] arrayOfVal = new String[uidList.size()];

		int count = 0;

		for (Integer i : uidList) {
			arrayOfVal[count] = String.valueOf(i);
			count++;
		}

		// The user-id clause is wrapped in parentheses so it stays separate from the GROUP_ID
		// condition ANDed after it.
		String whereClause = "(" + buildWhereClauseForColumn("USER_ID",
			arrayOfVal, true) + ") and " + buildWhereClauseForColumn("GROUP_ID", String.valueOf(gid));

		String sqlQuery = String.format("DELETE from GROUP_MEMBERSHIP where %s", whereClause);
		rawQueryNoResult(sqlQuery, null);
	}
	
	public ArrayList<STColleague> getParticipantNamesNeedingBlockedAlert(int messageThreadId)
		throws EPOCException
	{
		String sql = String.format(
			"select " + 
				"colleague." + "USER_ID, " +
				"colleague." + "FIRST_NAME, " + 
				"colleague." + "LAST_NAME" + " from " + 
				"colleague, " + "message_participant" +					
				" WHERE " + 
				"MESSAGE_THREAD_ID" + "=%1$s and " + 
				"colleague." + "USER_ID = " + "message_participant.USER_ID and " + 
				"colleague." + "BLOCKED" + "=1 and " +
				"colleague." + "USER_ID" + " NOT IN (select USER_ID from MESSAGE_THREAD_USER_ALERT WHERE " +
				"THREAD_ID = %1$s)", messageThreadId);

		String firstName;
		String lastName;
		int id = -1;
		Cursor cursor = rawQuery(sql, null);
		ArrayList<STColleague> result = new ArrayList<STColleague> ();

		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do 
			{
				STColleague colleague = new STColleague();
				firstName = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
				lastName = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
				id = cursor.getInt(cursor.getColumnIndex("USER_ID"));
				colleague.setUserId(id);
				colleague.setFirstName(firstName);
				colleague.setLastName(lastName);

				result.add(colleague);
			} while (cursor.moveToNext());

			cursor.close();
		}				 		
		return result;
	}

	public void markChatBlockedAlertShown(int receiver_id) throws EPOCException
	{
		// Inserts one alert row per blocked participant of the thread, so those users no longer
		// appear in getParticipantNamesNeedingBlockedAlert. receiver_id is compared with
		// MESSAGE_THREAD_ID.
		String sql = String.format("INSERT INTO MESSAGE_THREAD_USER_ALERT SELECT MESSAGE_THREAD_ID, " +
			"USER_ID, 1 as " + 
			"BLOCKED_SHOWN from message_participant" + 
			" where MESSAGE_THREAD_ID = %s and USER_ID in (SELECT USER_ID from colleague WHERE BLOCKED = 1)", receiver_id);
		rawQueryNoResult(sql, null);
	}
	
	public long addEnterprise(String entName, int enterId)
		throws EPOCException
	{
		return insertData(new STEnterprise(entName, enterId));
	}

	public long addUserToEnterprise(int userId, int enterpriseId)
		throws EPOCException
	{
		return insertData(new STEnterpriseMembership(enterpriseId, userId));
	}

	public void removeUserFromAllEnterprises(int userId)	throws EPOCException
	{
		// Deletes every enterprise membership row of the user.
		String sqlQuery = String.format("delete from ENTERPRISE_MEMBERSHIP where USER_ID = '%d'",
			userId);

		rawQueryNoResult(sqlQuery, null);
	}

	/**
	 * Replaces the memberships by deleting all of them and then adding each id; a failure is
	 * logged and stops the remaining adds.
	 */
	public void updateUserEnterpriseMembership(int userId, ArrayList<Integer> enterpriseIds)
	{
		try
		{
			removeUserFromAllEnterprises(userId);
			for(int enterpriseId : enterpriseIds)
			{
				addUserToEnterprise(userId, enterpriseId);
			}
		}
		catch(EPOCException e)
		{
			EPOCLogger.e("STDataManager", "Failed to update enterprise membership info for user " + userId, e);
		}
	}
	
	public ArrayList<Integer> getEnterpriseIdsForUserId(int userId) throws EPOCException
	{
		// Only enterprises that also have an ENTERPRISE row are returned, because of the join.
		String sql = String.format("select ENTERPRISE.ENT_ID, ENTERPRISE.NAME" +
			" from ENTERPRISE, ENTERPRISE_MEMBERSHIP" +
			" where ENTERPRISE_MEMBERSHIP.USER_ID = '%d'" + " AND " +
			"ENTERPRISE.ENT_ID = ENTERPRISE_MEMBERSHIP.ENT_ID",
			userId);

		Cursor cursor = rawQuery(sql, null);
		ArrayList<Integer> result = new ArrayList<Integer> ();

		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do 
			{
				result.add(cursor.getInt(
					cursor.getColumnIndex("ENT_ID")));
			} 
			while (cursor.moveToNext());

			cursor.close();
		}

		return result;
	}

	public ArrayList<STEnterprise> getEnterprisesForUserId(int userId) throws EPOCException
	{
		// Uses the same join as getEnterpriseIdsForUserId, but builds a full STEnterprise for each
		// row.
		String sql = String.format("select ENTERPRISE.ENT_ID, ENTERPRISE.NAME" +
			" from ENTERPRISE, ENTERPRISE_MEMBERSHIP" +
			" where ENTERPRISE_MEMBERSHIP.USER_ID = '%d'" + " AND " +
			"ENTERPRISE.ENT_ID = ENTERPRISE_MEMBERSHIP.ENT_ID",
			userId);

		Cursor cursor = rawQuery(sql, null);
		ArrayList<STEnterprise> result = new ArrayList<STEnterprise> ();

		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do 
			{
				result.add(STEnterprise.objectFromCursor(cursor));
			} 
			while (cursor.moveToNext());

			cursor.close();
		}

		return result;
	}

	/**
	 * Checks for Facesheet attachment in a MessageThread
	 * @param messageThreadId
	 * @return boolean
	 */
	public boolean threadHasFacesheet(int messageThreadId) {
		// Looks for a fragment of type facesheet among the thread's stored messages; draft
		// fragments are not checked.
		String sql = String.format("select MESSAGE_ID from message_fragment where MESSAGE_ID IN (select _id from message where MESSAGE_THREAD_ID==%d) AND FRAGMENT_TYPE=='facesheet'",
			messageThreadId);
		Cursor cursor = rawQuery(sql,null);
		boolean retVal = false;
		if(cursor!=null){
			if(cursor.getCount()>0) {
				retVal = true;
			}
			cursor.close();
		}
		return retVal;
	}
	
	/**
	 * Used for UPDATE, INSERT and DELETE text as well as queries. The cursor is closed at once,
	 * and failures are only logged by rawQuery.
	 */
	public void rawQueryNoResult(String sql, String[] args)
	{
		Cursor cursor = rawQuery(sql, args);
		if(cursor != null)
		{
			cursor.close();
		}
	}
	
	/**
	 * Turns an EPOCException into a logged null, so callers here must handle a null cursor and
	 * cannot tell a failed query apart from any other null result.
	 */
	@Override
	public Cursor rawQuery(String sql, String[] args)
	{
		try 
		{
			return super.rawQuery(sql, args);
		} 
		catch (EPOCException e)
		{
			EPOCLogger.e("STDataManager raw query exception", e);
			return null;
		}
	}	

	/**
	 * Broadcasts messageThreadDataRefresh so thread lists reload.
	 */
	protected void sendThreadsBroadcast()
	{
		STMUtil.sendBroadcast(new Intent("messageThreadDataRefresh"));
	}	
	
	/**
	 * Base teardown runs first, then the cached statement factory is cleaned up; the factory field
	 * itself stays set.
	 */
	@Override
	public void destroy()
	{
		super.destroy();

		if(getSqlFactory() != null)
		{
			getSqlFactory().cleanup();
		}
	}
	
	/**
	 * The boolean becomes 1 or 0 in IS_WIPE_ENABLED; wipeMessages reads IS_WIPE_ENABLED and
	 * RETAIN_DAYS.
	 */
	public void updateWipeEnabledConfigByUserId(
		boolean isWPDenable, 
		int retainDays,
		int userId
	) throws EPOCException
	{   
		String sql =String.format(
			"UPDATE colleague SET IS_WIPE_ENABLED = %d, RETAIN_DAYS = %d WHERE USER_ID == %d", 
			isWPDenable? 1: 0, 
			retainDays,
			userId
		);
			
		rawQueryNoResult(sql,null);
	}
	
	/**************************************************************************
	 * 
	 * Message Thread Wipe Cleanup
	 * 
	 **************************************************************************/
	private List<Integer> getMessageThreadIdToWipe()  throws EPOCException{
		
		// Selects the threads that have no stored message left; wipeThreads removes them
		// completely.
		String sql = "select _id _id from message_thread where _id not in (select MESSAGE_THREAD_ID from message)";

		Cursor cursor = rawQuery(sql, null);
		List<Integer> result = new ArrayList<Integer>();

		if(cursor != null && cursor.getCount() > 0)
		{
			cursor.moveToFirst();

			do 
			{
				result.add(cursor.getInt(cursor.getColumnIndex("_id")));
			} 
			while (cursor.moveToNext());

			cursor.close();
		}

		return result;
	}
	
	/**
	 * Deletes each empty thread with deleteOneThread, which also removes its participant rows.
	 */
	private void wipeThreads() throws EPOCException{
		List<Integer> messageThreadId = getMessageThreadIdToWipe();
		if(messageThreadId != null){
			for(Integer id : messageThreadId){
				deleteOneThread(id);
			}
		}
	}
	
	/**
	 * Removes the fragments and messages caught by the subquery below, then deletes the threads
	 * left without messages. Age is julianday('now') minus the julianday of the first ten
	 * characters of sent_date, which are the calendar date. Example: RETAIN_DAYS 7 and a message
	 * sent eight days ago gives a difference above 7, so the message is wiped. The subquery yields
	 * REAL_MESSAGE_ID values, matched against fragment MESSAGE_ID and message _id.
	 */
	public void wipeMessages() throws EPOCException {
		
		EPOCLogger.d("STDataManager", "Wiping the messages in thread :: start");
		
		// Messages older than the retention period of a wipe-enabled participant
		String mid_in_string = "(select message.REAL_MESSAGE_ID from message,message_participant,colleague" +
			" where message.MESSAGE_THREAD_ID=message_participant.MESSAGE_THREAD_ID" +
			" and message_participant.USER_ID=colleague.USER_ID" +
			" and colleague.IS_WIPE_ENABLED = 1" +
			" and julianday('now') - julianday(substr(sent_date,1,10)) > colleague.RETAIN_DAYS)";
		
		// Fragments are removed before messages, in the same order as deleteOneThread.
		deleteRecord(
			"message_fragment", 
			"MESSAGE_ID IN " +  mid_in_string
		);
		
		deleteRecord(
			"message",
			"_id" + " IN " + mid_in_string 
		);
		
		// delete the threads left without messages
		wipeThreads();
		
		EPOCLogger.d("STDataManager", "Wiping the messages in thread :: end");
	}

	protected Cursor getLastMessageIDForThreads(int[] threadIds)
	{
		return null;
	}
	
	/**
	 * Callable that inserts one colleague through the outer instance's statement factory. It
	 * returns true when no exception is thrown, including when no factory exists, and false after
	 * printing the stack trace when the insert throws.
	 */
	class CollegueInsertion implements Callable<Boolean>{
		private STColleague colleague = null;
		
		public CollegueInsertion(STColleague clg) {
			colleague = clg;
		}

		@Override
		public Boolean call() throws Exception {
			try{
				if(getSqlFactory() != null)
				{
					insertStatement(getSqlFactory().getInsertColleagueStatement(colleague));
				}
				return true;
			}
			catch(Exception e){
				e.printStackTrace();
				return false;
			}
		}			
	}
}
