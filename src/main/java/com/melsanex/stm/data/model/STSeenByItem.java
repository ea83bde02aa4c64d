package com.melsanex.stm.data.model;

/**
 * One participant of a thread with the id of the last message that participant has read.
 */
public class STSeenByItem {

	private int userId;
	private String fName;
	private String lName;
	private int lastReadMsgId;

	public STSeenByItem(int userId, String fName, String lName, int lastReadMsgId) {
		this.userId = userId;
		this.fName = fName;
		this.lName = lName;
		this.lastReadMsgId = lastReadMsgId;
	}

	public int getUserId() {
		return userId;
	}

	public String getfName() {
		return fName;
	}

	public String getlName() {
		return lName;
	}

	public int getLastReadMsgId() {
		return lastReadMsgId;
	}
}
