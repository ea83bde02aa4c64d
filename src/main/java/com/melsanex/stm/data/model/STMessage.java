/*
 * Represents one chat message that is built from a database cursor row or from a server JSON
 * object and written back through getContentData and getTableName. The draft flag picks between
 * the message and draft_message tables, and between the matching fragment tables for segments.
 * Segments are loaded lazily from the app database on first use and then cached. getBody and
 * hasAttachments both read through that cache. The parsed sent date is cached as well, and
 * setSentDate clears it.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCJSONException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class STMessage extends STSecureModel {

  protected int messageId;
  protected int messageThreadId;
  protected int senderId;
  protected String sentDate;
  protected int state;
  private int realMessageId;
  /**
   * Overwritten by both constructors that take arguments; only the no-argument constructor keeps
   * this default.
   */
  private boolean isNormalMessage = true; // Default = true
  protected boolean isDraft;
  protected boolean isDraftThread;
  private Date sentDateObj = null;
  private boolean isFirstThisDay;

  protected ArrayList<STMessageSegment> segments;

  private boolean isLastInSeries;

  /**
   * Integer flags come from database columns: isNormalMessage counts only when exactly 1, while
   * isDraft and isDraftThread are true for any nonzero value.
   */
  public STMessage(int messageId, int messageThreadId, int senderId, String sentDate,
                  int isNormalMessage, int state, int isDraft, int isDraftThread, int realMessageId) {
      this.messageId = messageId;
      this.messageThreadId = messageThreadId;
      this.senderId = senderId;
      this.sentDate = sentDate;
      this.isNormalMessage = isNormalMessage == 1;
      this.state = state;
      this.isDraft = isDraft == 0 ? false : true;
      this.isDraftThread = isDraftThread == 0 ? false : true;
      this.realMessageId = realMessageId;
    }

  /**
   * Starts as a draft with state -1, so before setDraft(false) it persists to draft_message and
   * loads segments from draft_message_fragment.
   */
  public STMessage() {
    state = -1;
    isDraft = true;
    isDraftThread = false;
  }
  
  /**
   * A missing column gives getColumnIndex -1, and the read then fails. Every exception is wrapped
   * as EPOCDBException, so callers see a single exception type.
   */
  public static STMessage objectFromCursor(Cursor c) throws EPOCDBException {
      try {
          return new STMessage(c.getInt(c.getColumnIndex("_id")), c.getInt(c
                  .getColumnIndex("MESSAGE_THREAD_ID")), c.getInt(c
                  .getColumnIndex("SENDER_ID")), c.getString(c
                  .getColumnIndex("SENT_DATE")), c.getInt(c
                  .getColumnIndex("IS_NORMAL")), c.getInt(c
                  .getColumnIndex("STATE")), c.getInt(c
                  .getColumnIndex("IS_DRAFT")), c.getInt(c
                  .getColumnIndex("IS_DRAFT_THREAD")),
                  c.getInt(c.getColumnIndex("REAL_MESSAGE_ID")));
      } catch (Exception e) {
          EPOCLogger.e(e.getMessage(), e);
          throw new EPOCDBException(e, "Error creating object from database", 0,
                  "STMessage", "objectFromCursor");
      }
  }
  
  /**
   * Server messages are treated as normal, synced, non-draft and outside a draft thread;
   * realMessageId reuses the server id.
   */
  public static STMessage objectFromJSON(int threadId, JSONObject m) throws EPOCJSONException {
        try {
            return new STMessage(m.getInt("id"), threadId, m.getInt("sender"), m.getString("sentDate"), 1, STDataConstants.MessageStates.STATE_SYNCED, 0, 0, m.getInt("id"));
        } catch (JSONException e) {
            EPOCLogger.e("Exception: " + e, e);
            throw new EPOCJSONException(e, 0, "STMessage", "objectFromJSON");
        }

    }
  
  public boolean isMyMessage() {
    // Compares with the current user's id parsed from text; a non-numeric id throws
    // NumberFormatException, and a missing current user fails as well.
    return this.senderId == Integer.parseInt(STUser.getCurrentUser().userID());
  }
  
  public String getSenderName(boolean fullName) {
    STDataManager db = STAppControl.getInstance().getDatabase();
    return db.getMessageSenderName(this.messageThreadId, this.messageId, fullName);
  }

  public String getSenderProfilePicUrl() {
    STDataManager db = STAppControl.getInstance().getDatabase();
    return db.getMessageSenderProfilePicUrl(this.messageThreadId, this.messageId);
  }
  
  public boolean isNormalMessage() {
    return this.isNormalMessage;
  }

  /**
   * May trigger the lazy segment load. A failed load leaves segments null, which reads as no
   * attachments.
   */
  public boolean hasAttachments() {
      boolean result = false;
      ArrayList<STMessageSegment> segments = getMessageSegments();
      if (segments != null && !segments.isEmpty()) {
          for (STMessageSegment segment : segments) {
              if (segment.getFragmentType().equals("attachment")) {
                  result = true;
                  break;
              }
          }
      }
      return result;
  }
  
  /**
   * Appends "draft" for drafts so a draft and a sent message with the same id get distinct keys,
   * for example 57 gives "57draft" as a draft and "57" once sent.
   */
  public String getPhotoId() {
    return String.valueOf(this.getMessageId()) + (this.isDraft() ? "draft" : "");
  }
  
  public void setIsNormalMessage(boolean isNormalMessage) {
    this.isNormalMessage = isNormalMessage;
  }

  public int getMessageId() {
    return messageId;
  }

  public int getMessageThreadId() {
    return messageThreadId;
  }

  public int getSenderId() {
    return senderId;
  }

  public String getSentDate() {
    return sentDate;
  }

  /**
   * Parses once and caches the result; the cache depends on setSentDate clearing it whenever the
   * text changes.
   */
  public Date getSentDateObject() {
      if (sentDateObj == null) {
          sentDateObj = STDataManager.stringDateToDate(sentDate);
      }
      return sentDateObj;
  }

  /**
   * Joins only text and drug segments in stored order, so "Take " then a drug "aspirin" then an
   * attachment gives "Take aspirin". Returns an empty string when no segments load.
   */
  public String getBody() {
    StringBuilder body = new StringBuilder();
    ArrayList<STMessageSegment> msgSegments = getMessageSegments();
    if (msgSegments != null && !msgSegments.isEmpty()) {
      for (int i = 0; i < msgSegments.size(); i++) {
        STMessageSegment msgSegment = msgSegments.get(i);
        if (msgSegment.getFragmentType().equals("text") ||
            msgSegment.getFragmentType().equals("drug")) {
          body.append(msgSegments.get(i).getSegmentText());
        }
      }
    }
    return body.toString();
  }

  public ArrayList<STMessageSegment> getMessageSegments() {
    if (segments == null) {
      STDataManager db = STAppControl.getInstance().getDatabase();
      // The table follows isDraft at load time; changing the draft flag afterwards leaves segments
      // from the old table cached.
      String tableName = (this.isDraft == false ? "message_fragment" : "draft_message_fragment");
      try {
        segments = db.getMessageSegmentsForMessage(tableName, this.messageId);
      } catch (EPOCDBException e) {
        // segments stay null and are loaded again on the next call
      }
    }

    return segments;
  }

  public void setMessageId(int messageId) {
    this.messageId = messageId;
  }

  public void setMessageThreadId(int messageThreadId) {
    this.messageThreadId = messageThreadId;
  }

  public void setSenderId(int senderId) {
    this.senderId = senderId;
  }

  public void setSentDate(String sentDate) {
    this.sentDate = sentDate;
    this.sentDateObj = null;
  }

  /**
   * Writes the same columns on every call, whatever includeAll is. Draft status is not a column:
   * getTableName routes the row to the draft or normal table instead.
   */
  @Override
  public ContentValues getContentData(boolean includeAll) {
  
    ContentValues cv = new ContentValues();

    cv.put("_id", this.messageId);
    cv.put("MESSAGE_THREAD_ID", this.messageThreadId);
    cv.put("SENDER_ID", this.senderId);
    cv.put("SENT_DATE", this.sentDate);
    cv.put("STATE", this.state);

    cv.put("IS_NORMAL", this.isNormalMessage == true ? 1 : 0);
    cv.put("IS_DRAFT_THREAD", this.isDraftThread == true ? 1 : 0);
    cv.put("REAL_MESSAGE_ID", this.realMessageId);
    return cv;
  
  }

  @Override
  public String getTableName() {
    return (this.isDraft == false ? "message"
        : "draft_message");
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public int getRealMessageId() {
    return realMessageId;
  }

  public void setRealMessageId(int realMessageId) {
    this.realMessageId = realMessageId;
  }

  public boolean isDraftThread() {
    return isDraftThread;
  }

  public void setDraftThread(boolean isDraftThread) {
    this.isDraftThread = isDraftThread;
  }

  public boolean isDraft() {
      return isDraft;
  }

    public void setDraft(boolean isDraft) { 
        this.isDraft = isDraft;
    }

    public boolean isLastInSeries() {
        return isLastInSeries;
    }

    public void setLastInSeries(boolean isLastInSeries) {
        this.isLastInSeries = isLastInSeries;
    }

    public boolean isFirstThisDay() {
        return isFirstThisDay;
    }

    public void setFirstThisDay(boolean isFirstThisDay) {
        this.isFirstThisDay = isFirstThisDay;
    }

}
