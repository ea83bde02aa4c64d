/*
 * Bus event carrying one unread chat count, given to the constructor and read back by getCount.
 */
package com.melsanex.stm.bus;

/**
 * The count defaults to 0.
 */
public class STBusUnreadChatsCounted {

	int mCount;

	public STBusUnreadChatsCounted() {

	}

	public STBusUnreadChatsCounted(int count) {

		mCount = count;

	}

	public int getCount() {

		return mCount;

	}

}
