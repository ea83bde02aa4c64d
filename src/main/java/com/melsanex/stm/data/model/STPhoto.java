/*
 * Represents one row of the photos table that ties a photo to a thread and a message. The
 * timestamp is kept as a string formatted by STMUtil, and every entry point replaces a missing
 * date with the current time. objectFromCursor rebuilds an instance from a row and sets the local
 * row id from _id. getContentData writes back every column except that local id.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.util.STMUtil;

import java.util.Date;

import net.sqlcipher.Cursor;

public class STPhoto extends STSecureModel {
	String photoId;
	String preview;
	String fullsize;
	int threadId;
	int messageId;
	int size;
	String timestamp;
	/**
	 * Local row id, filled from _id by objectFromCursor and separate from photoId, which is stored
	 * in the ID column. It stays 0 for objects built only with the constructor.
	 */
	int Id = 0;
	boolean hasPreviewOnServer;
	
	public STPhoto(String photoId, int threadId, int messageId, String preview, String fullsize,
			Date timestamp, int size) {
		this.photoId = photoId;
		this.threadId = threadId;
		this.messageId = messageId;
		this.preview = preview;
		this.fullsize = fullsize;
		this.size = size;
		// A null date is replaced by the current time, so timestamp is never null after
		// construction.
		this.timestamp = STMUtil.formatFullDateTime(timestamp == null ? new Date() : timestamp);
	}
	
	public static STPhoto objectFromCursor(Cursor c) throws EPOCDBException {
		try	{
			String stsTimestamp = c.getString(c.getColumnIndex("TIMESTAMP"));
			// A null or empty TIMESTAMP column also falls back to the current time rather than
			// failing the parse.
			Date timestamp = (stsTimestamp == null || stsTimestamp.isEmpty()) ? new Date()
					: STMUtil.parseFullDateTime(stsTimestamp);
			STPhoto photo = new STPhoto(
					c.getString(c.getColumnIndex("ID")),
					c.getInt(c.getColumnIndex("THREAD_ID")),
					c.getInt(c.getColumnIndex("MESSAGE_ID")),
					c.getString(c.getColumnIndex("PREVIEW")),
					c.getString(c.getColumnIndex("FULLSIZE")),
					timestamp,
					c.getInt(c.getColumnIndex("SIZE")));
			
			photo.setId(c.getInt(c.getColumnIndex("_id")));
			
			return photo;
		}
		catch (Exception ex) {
			EPOCLogger.e(ex.getMessage(), ex);
			// Any read or parse failure, including one from parseFullDateTime, is logged and
			// rethrown as an EPOCDBException.
			throw new EPOCDBException(ex, "Error creating object from database", 0, "STPhoto", "objectFromCursor");
		}
	}

	@Override
	public ContentValues getContentData(boolean isSingleValueUpdate) {
		ContentValues values = new ContentValues();
		values.put("ID", photoId);
		values.put("THREAD_ID", threadId);
		values.put("MESSAGE_ID", messageId);
		values.put("PREVIEW", preview);
		values.put("FULLSIZE", fullsize);
		values.put("SIZE", size);
		values.put("TIMESTAMP", timestamp);
		return values;
	}
	
	public int getId() {
		return Id;
	}
	
	public void setId(int id) {
		this.Id = id;
	}
	
	public int getThreadId() {
		return threadId;
	}

	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}

	public int getMessageId() {
		return messageId;
	}

	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}

	public String getPreview() {
		return preview;
	}

	public void setPreview(String preview) {
		this.preview = preview;
	}

	public String getFullsize() {
		return fullsize;
	}

	public void setFullsize(String fullsize) {
		this.fullsize = fullsize;
	}


	public String getPhotoId() {
		return photoId;
	}

	@Override
	public String getTableName() {
		return "photos";
	}
	
	public String getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(Date timestamp) {
		this.timestamp = STMUtil.formatFullDateTime(timestamp == null ? new Date() : timestamp);
	}
	
	public int getSize() {
		return size;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
}
