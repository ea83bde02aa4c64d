/*
 * Callback that reports a newly arrived message and whether it's unread.
 */
package com.melsanex.stm.util;

public interface NewMessageArrivedListener {
	
	public void onNewMessageArrived(boolean isUnread);

}
