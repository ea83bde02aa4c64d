/*
 * Represents a stored reply text that serves as a suggestion, readable from a database row or a
 * JSON object and writable to the reply table. The deleted and markedDeleted flags become 0/1
 * columns. Both the display text and the character sequence return the raw text.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class STReply extends STSuggestion {
	private String text;
	private boolean deleted;
	private boolean markedDeleted;
	private int id;
	
	/**
	 * Gives id 0, null text and both flags false, the same state objectFromJSON would give for id
	 * 0.
	 */
	public STReply() {
		id = 0;
		text = null;
		deleted = false;
		markedDeleted = false;
	}
	
	public STReply(int id, String text, boolean deleted, boolean markedDeleted) {
		this.text = text;
		this.id = id;
		this.deleted = deleted;
		this.markedDeleted = markedDeleted;
	}
	
	public String getText() {
		return this.text;
	}
	
	public boolean getDeleted() {
		return this.deleted;
	}
	
	public boolean getMarkedDeleted() {
		return this.markedDeleted;
	}
    
	@Override
    public CharSequence getCharSequence() {
    	return text;
    }
    
    public static STReply objectFromCursor(Cursor c) throws EPOCDBException {
		try	{
			return new STReply(
					c.getInt(c.getColumnIndex("ID")),
					c.getString(c.getColumnIndex("REPLY_TEXT")),
					c.getInt(c.getColumnIndex("DELETED")) != 0,
					c.getInt(c.getColumnIndex("MARKED_DELETED")) != 0
					);
		}
		catch (Exception ex) {
			EPOCLogger.e(ex.getMessage(), ex);
			throw new EPOCDBException(ex, "Error creating object from database", 0, "STReply", "objectFromCursor");
		}
	}

	@Override
	public String getDisplayText() {
		return text;
	}

	@Override
	public String getContentIdText() {
		// The id is rendered as decimal, so id 42 gives "42".
		return String.valueOf(id);
	}

	public static STReply objectFromJSON(JSONObject json) throws EPOCJSONException {
		STReply reply = null;
		
		try	{
			// Both flags start false because the JSON carries only id and text. A missing id or
			// text throws, which is wrapped as an EPOCJSONException.
			reply = new STReply(json.getInt("id"), 
								json.getString("text"),
								false,
								false);
		}
		catch (JSONException ex) {
			EPOCLogger.e("Exception: " + ex, ex);
			throw new EPOCJSONException(ex, 0, "STReply", "objectFromJSON");
		}

		return reply;
	}

	@Override
	public ContentValues getContentData(boolean isSingleValueUpdate) {
		ContentValues values = new ContentValues();
		values.put("ID", id);
		values.put("REPLY_TEXT", text);
		values.put("DELETED", deleted ? 1 : 0);
		values.put("MARKED_DELETED", markedDeleted ? 1 : 0);
		
		return values;
	}

	@Override
	public String getTableName() {
		return "reply";
	}

	public int getId() {
		return id;
	}
}
