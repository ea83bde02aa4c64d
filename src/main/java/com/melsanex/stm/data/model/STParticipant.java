/*
 * Maps one participant of a message thread between a database cursor, a JSON object and
 * ContentValues for the message_participant table. The draft, unread, deleted and unsubscribed
 * flags are kept as int 0/1 so they can be written to columns unchanged. Both factories use the
 * eight-argument constructor, so their results have no names and a null notificationOn; only the
 * full constructor sets those. getColleagueObject copies the identity fields into an STColleague.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class STParticipant extends STSecureModel {
	
	protected int Id;
	protected int userId;
	protected int messageThreadId;
	protected int unread;
	protected int lastReadMessageId;
	protected int isDraftThread;
	protected int deletedObsolete;
	protected int unsubscribed;
	/**
	 * Nullable: null unless the full constructor supplied a value. getContentData never writes it.
	 */
	protected Boolean notificationOn;
	
	//only set through the full constructor
	protected String firstName;
	protected String lastName;
	
	/**
	 * Builds a new STColleague from id, userId and the two names; the names are null unless this
	 * object came from the full constructor.
	 */
	public STColleague getColleagueObject() {
		STColleague col = new STColleague();
		
		col.setId(this.Id);
		col.setUserId(this.userId);
		col.setFirstName(this.firstName);
		col.setLastName(this.lastName);
		
		return col;
	}
	
	//from db object
	public static STParticipant objectFromCursor(Cursor c) throws EPOCDBException {
		// Any exception while reading the eight columns is logged and rethrown wrapped in an
		// EPOCDBException, so callers see one exception type.
		try	{
			return new STParticipant(
					c.getInt(c.getColumnIndex("ID")),
					c.getInt(c.getColumnIndex("MESSAGE_THREAD_ID")),
					c.getInt(c.getColumnIndex("IS_DRAFT_THREAD")),
					c.getInt(c.getColumnIndex("USER_ID")),
					c.getInt(c.getColumnIndex("LAST_MESSAGE_READ_ID")),
					c.getInt(c.getColumnIndex("UNREAD")),
					c.getInt(c.getColumnIndex("DELETE_OBSOLETE")),
					c.getInt(c.getColumnIndex("UNSUBSCRIBED"))
					);
		}
		catch (Exception ex) {
			EPOCLogger.e(ex.getMessage(), ex);
			throw new EPOCDBException(ex, "Error creating object from database", 0, "STParticipant", "objectFromCursor");
		}
	}
	
	//from JSON object
	public static STParticipant objectFromJSON(int msgThreadId, boolean draftThread, boolean isUnread, JSONObject json) throws EPOCJSONException {
		STParticipant part = null;
		
		try	{
			// The thread id and the draft and unread flags come from the caller, not the JSON. id,
			// userId, lastMessageIdRead and unsubscribed are required and throw if missing.
			// deleted-obsolete is optional and becomes 0 when absent.
			part = new STParticipant(json.getInt("id"), 
									   msgThreadId, 
									   draftThread ? 1 : 0, 
									   json.getInt("userId"),
									   json.getInt("lastMessageIdRead"), 
									   isUnread ? 1 : 0,
									   json.optBoolean("deleted-obsolete") ? 1 : 0,
									   json.getBoolean("unsubscribed") ? 1 : 0);
		
		}
		catch (JSONException ex) {
			EPOCLogger.e("Exception: " + ex, ex);
			throw new EPOCJSONException(ex, 0, "STParticipant", "objectFromJSON");
		}

		
		return part;
	}
	
	
	public STParticipant() {}
	
	/**
	 * Parameter order differs from the full constructor: here isDraft comes third, there it comes
	 * eighth, after unsubscribed.
	 */
	public STParticipant(int id, int msgThreadId, int isDraft, int userId, int lastRead, int isUnread, int deletedDel, int unsubscribed) {
		this.Id = id;
		this.messageThreadId = msgThreadId;
		this.userId = userId;
		this.lastReadMessageId = lastRead;
		this.unread = isUnread;
		this.deletedObsolete = deletedDel;
		this.unsubscribed = unsubscribed;
		this.isDraftThread = isDraft;
	}
	
	public STParticipant(int id, int msgThreadId, int userId, int lastRead, int isUnread, int deletedDel, int unsubscribed, int isDraft, Boolean notification, String firstName, String lastName) {
		this.Id = id;
		this.messageThreadId = msgThreadId;
		this.userId = userId;
		this.lastReadMessageId = lastRead;
		this.unread = isUnread;
		this.deletedObsolete = deletedDel;
		this.unsubscribed = unsubscribed;
		this.notificationOn = notification;
		this.isDraftThread = isDraft;
		this.firstName = firstName;
		this.lastName = lastName;
	}
	
	public int getId() {
		return this.Id;
	}
	
	public int getMessageThreadId() {
		return this.messageThreadId;
	}
	
	public int getUserId() {
		return this.userId;
	}
	
	public int getLastReadMessageId() {
		return this.lastReadMessageId;
	}
	
	public int getUnread() {
		return this.unread;
	}
	
	public int getDeletedObsolete() {
		return this.deletedObsolete;
	}
	
	public int getUnsubscribed() {
		return this.unsubscribed;
	}
	
	public void setId(int itemId) {
		this.Id = itemId;
	}
	
	public void setMessageThreadId(int msgThreadId) {
		this.messageThreadId = msgThreadId;
	}
	
	public void setUserId(int userId) {
		this.userId = userId;
	}
	
	public void setLastReadMessageId(int lastReadMsgId) {
		this.lastReadMessageId = lastReadMsgId;
	}
	
	public void setUnread(int isUnread) {
		this.unread = isUnread;
	}
	
	public void setDeletedObsolete(int deletedDel) {
		this.deletedObsolete = deletedDel;
	}
	
	public void setUnsubscribed(int unsubscribed) {
		this.unsubscribed = unsubscribed;
	}

	public boolean isDraftThread() {
		// Any nonzero stored value counts as a draft, so 2 from setIsDraftThread(int) also reads
		// as true.
		return this.isDraftThread != 0;
	}
	
	public void setIsDraftThread(boolean isDraft){
		this.isDraftThread = isDraft ? 1 : 0;
	}
	
	public void setIsDraftThread(int isDraft){
		this.isDraftThread = isDraft;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	
	@Override
	public ContentValues getContentData(boolean isSingleValueUpdate) {
		ContentValues values = new ContentValues();
		
		// An Id of -1 leaves the ID key out, so only the other seven columns are written.
		if (Id != -1){
			values.put("ID", Integer.valueOf(Id));
		}
		values.put("MESSAGE_THREAD_ID", Integer.valueOf(messageThreadId));
		values.put("IS_DRAFT_THREAD", Integer.valueOf(isDraftThread));
		values.put("USER_ID", userId);
		values.put("LAST_MESSAGE_READ_ID", Integer.valueOf(lastReadMessageId));
		values.put("UNREAD", unread);
		values.put("DELETE_OBSOLETE", Integer.valueOf(deletedObsolete));
		values.put("UNSUBSCRIBED", Integer.valueOf(unsubscribed));
		
		return values;
	}

	@Override
	public String getTableName() {
		return "message_participant";
	}

}
