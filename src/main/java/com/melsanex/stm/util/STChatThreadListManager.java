package com.melsanex.stm.util;

import com.melsanex.stm.data.model.MessageThread;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqGetMessageListForThread;
import com.melsanex.stm.io.net.messages.NetReqGetThreadList;
import com.melsanex.stm.io.net.messages.NetReqGetThreadListForUser;
import com.melsanex.stm.user.STUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Observable;

/**
 * 
 * @description
 * 
 * This class keeps the live list of chat threads added/updated.
 * 
 * At a time it maintains the the thread list of all the cached in memory.
 * 
 * This class notifies other class for any changes incurred in the thread list.
 * 
 * It provides a clean way of getting the result from server.
 * 
 */

public class STChatThreadListManager extends Observable {

	/**
	 * Passed to notifyObservers so observers can tell which list changed, or that the thread list
	 * request failed. The values 1, 2, 3 and 4 must stay distinct.
	 */
	public static final int UPDATE_CHAT_THREAD_LIST = 1;
	public static final int UPDATE_CHAT_THREAD_LIST_FOR_USER = 2;

	// Count determines how many items to fetch from server in a page.
	public static final int THREAD_LIST_PAGE_SIZE = 100;
	public static final int MESSAGE_LIST_PAGE_SIZE = 100;

	public static final int UPDATE_CHAT_LIST_FOR_THREAD = 3;
	public static final int UPDATE_CHAT_THREAD_LIST_FAILED = 4;

	/**
	 * Keyed by thread id. Each page is merged into this map rather than replacing it.
	 */
	private HashMap<Integer, MessageThread> chatThreadList = new HashMap<Integer, MessageThread>();
	private HashMap<Integer, MessageThread> chatThreadListForUser = new HashMap<Integer, MessageThread>();

	private boolean isFetchingData;
	private boolean isFetchingMessageListForThreadData;
	private ArrayList<MessageThread> sortedChatThreadListArray = new ArrayList<MessageThread>();
	private ArrayList<MessageThread> sortedChatThreadListForUser = new ArrayList<MessageThread>();

	/**
	 * Counts unread threads as they are first added. It only grows, and resetThreadList leaves it
	 * unchanged.
	 */
	private int unreadChatCount;
	private boolean isInitialSynced = false;

	/**
	 * Observable notifies only after setChanged, so every notifier calls it first.
	 */
	public void setChatThreadListDataChange() {
		setChanged();
		notifyObservers(Integer.valueOf(UPDATE_CHAT_THREAD_LIST));
	}

	public void setChatThreadListForUserDataLoaded() {
		setChanged();
		notifyObservers(Integer.valueOf(UPDATE_CHAT_THREAD_LIST_FOR_USER));
	}

	public void setChatListForThreadDataChange() {
		setChanged();
		notifyObservers(Integer.valueOf(UPDATE_CHAT_LIST_FOR_THREAD));
	}

	public ArrayList<MessageThread> getSortedChatThreadListArray() {
		return sortedChatThreadListArray;
	}

	/**
	 * delete the thread by ids.
	 * 
	 * @param matchingObjectIds
	 */
	public void deleteThreadsWithIds(int[] matchingObjectIds) {
		// Removes threads from the map only. The sorted array keeps them until the next
		// setSortedChatThreadListArray rebuild.
		if (matchingObjectIds != null && matchingObjectIds.length > 0) {
			for (int id : matchingObjectIds) {
				chatThreadList.remove(id);
			}
		}
	}

	/**
	 * Copies each thread into an STMessageThread in the sorted order, with the draft flag as 1 or
	 * 0.
	 */
	public ArrayList<STMessageThread> getCompatibleChatThreadListArray() {

		ArrayList<STMessageThread> compatibleList = new ArrayList<STMessageThread>();
		for (MessageThread thread : sortedChatThreadListArray) {
			STMessageThread stMessageThread = new STMessageThread(
					thread.getThreadId(), thread.getReferanceUser(),
					thread.getSubject(), thread.getLastMessageId(),
					thread.getLastMessageDate(), thread.getLastMessageShortBody(),
					thread.getLastNormalMessageId(),
					thread.getLastNormalMessageDate(),
					thread.getLastNormalMessageShortBody(),
					thread.getNotificationOn(), thread.getCreatedBy(),
					thread.getState(), thread.getRealThreadId(),
					thread.isDraft() ? 1 : 0);
			compatibleList.add(stMessageThread);
		}
		return compatibleList;
	}

	/**
	 * Sorts the threads and sets the array.
	 * 
	 * @param threadArray
	 */
	public void setSortedChatThreadListArray(ArrayList<MessageThread> threadArray) {

		// Merges a page into the map and counts unread threads only for ids not seen before.
		// Example: with ids 1 and 2 held, a page with unread 2 and unread 3 adds 1 to the count. A
		// known id is replaced without changing the count.
		int chatThreadCount = 0;
		if (threadArray != null) {
			chatThreadCount = threadArray.size();
		}
		for (int i = 0; i < chatThreadCount; i++) {

			int previousCount = chatThreadList.size();
			chatThreadList.put(threadArray.get(i).getThreadId(), threadArray.get(i));
			int afterAddCount = chatThreadList.size();
			if(previousCount != afterAddCount){

				setUnreadChatCount(threadArray.get(i).isUnread());
			}
		}
		ArrayList<MessageThread> arrayList = new ArrayList<MessageThread>(chatThreadList.values());
		// Sorted by MessageThread's natural order. The new list replaces the old one, so callers
		// holding the old list keep the old order.
		Collections.sort(arrayList);
		sortedChatThreadListArray = arrayList;
	}

	/**
	 * Puts the draft at the front without sorting. The next rebuild places it by natural order.
	 */
	public void addDraftThread(STMessageThread mthread) {
		MessageThread draftThread = new MessageThread(mthread.getThreadId(),
				mthread.getReferanceUser(), mthread.getSubject(),
				mthread.getLastMessageId(), mthread.getLastMessageDate(),
				mthread.getLastMessageShortBody(),
				mthread.getLastNormalMessageId(),
				mthread.getLastNormalMessageDate(),
				mthread.getLastNormalMessageShortBody(), 1,
				mthread.getCreatedBy(), mthread.getState(), -1, 1);
		chatThreadList.put(draftThread.getThreadId(), draftThread);
		sortedChatThreadListArray.add(0, draftThread);
	}

	public HashMap<Integer, MessageThread> getChatThreadList() {
		return chatThreadList;
	}

	public void setChatThreadList(
			HashMap<Integer, MessageThread> chatThreadList) {
		this.chatThreadList = chatThreadList;
	}

	/**
	 * 
	 * callback interface for getting messages from server.
	 * 
	 * 
	 */

	public  interface ResultHandler<T> {

		void onSuccess(T data);

		void onFailure(STError error);
	}

	/**
	 * 
	 * @param pageToLoad
	 *            page to be loaded. It reflects only for paginated data
	 */
	public void getThreadListReq(int pageToLoad, final ResultHandler resultHandler) {
		// Stays true until the request either succeeds or fails.
		isFetchingData = true;
		NetReqGetThreadList netReq = new NetReqGetThreadList(pageToLoad);
		netReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object responseObject) {
				isFetchingData = false;
				// Observers are notified before the one-time sync event and before resultHandler
				// runs. resultHandler always receives null data.
				setChatThreadListDataChange();
				// Logged once per manager instance, on the first successful page.
				if(!isInitialSynced) {
					isInitialSynced = true;
					logInitialChatSyncSuccessEvent("InitialChatSync:Success");
				}
				if(resultHandler!=null){
					resultHandler.onSuccess(null);
				}				
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				isFetchingData = false;
				// Observers hear of the failure too, as most requests come with no resultHandler.
				setChanged();
				notifyObservers(Integer.valueOf(UPDATE_CHAT_THREAD_LIST_FAILED));
				if(resultHandler!=null){
					resultHandler.onFailure(error);
				}
				return false;
			}
		});
		netReq.send();
	}

	private void logInitialChatSyncSuccessEvent(String LogEvent) {
		HashMap event = new HashMap();

		if(STUser.getCurrentUser() != null && STUser.getCurrentUser().getLoginMode() != null) {
			event.put("Mode", STUser.getCurrentUser().getLoginMode());
		}

		event.put("isPaginationEnabled","True");
		STMUtil.trackAmplitudeEvent(LogEvent, event);
	}

	/**
	 * @param userId
	 */
	public void getThreadListForUser(int userId) {

		NetReqGetThreadListForUser netReq = new NetReqGetThreadListForUser(userId);
		netReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object responseObject) {

				setChatThreadListForUserDataLoaded();
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				return false;
			}
		});
		netReq.send();
	}

	/**
	 * get message list for required thread.
	 * 
	 * @param threadId
	 *            : thread id for which the message to be loaded
	 * @param pageToLoad
	 *            : page to be loaded. It reflects only for paginated data
	 */
	public void getMessageListForThread(int threadId, int pageToLoad) {
		isFetchingMessageListForThreadData = true;

		NetReqGetMessageListForThread netReq = new NetReqGetMessageListForThread(
				threadId, pageToLoad);
		netReq.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object responseObject) {
				isFetchingMessageListForThreadData = false;
				setChatListForThreadDataChange();
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				isFetchingMessageListForThreadData= false; 
				return false;
			}
		});
		netReq.send();
	}

	/**
	 * 
	 * @param threadId
	 *            : thread id for which the thread to be searched.
	 * @return thread for which the thread id matches the given one.
	 */
	public MessageThread getThreadByThreadId(int threadId) {
		return chatThreadList.get(threadId);
	}

	public void setSortedChatThreadListForUser(
			ArrayList<MessageThread> threadsForUser) {

		// Appends without de-duplicating. A thread given twice appears twice in the list and is
		// counted twice if unread.
		if(threadsForUser != null && threadsForUser.size() != 0){
			int chatThreadCount = 0;
			if (threadsForUser != null) {
				chatThreadCount = threadsForUser.size();
			}
			for (int i = 0; i < chatThreadCount; i++) {
				chatThreadListForUser.put(threadsForUser.get(i).getThreadId(),
						threadsForUser.get(i));
				sortedChatThreadListForUser.add(threadsForUser.get(i));
				setUnreadChatCount(threadsForUser.get(i).isUnread());
			}
		}
	}

	/**
	 * unreadChatCount and isInitialSynced are left unchanged.
	 */
	public void resetThreadList(){
		chatThreadList.clear();
		chatThreadListForUser.clear();
		sortedChatThreadListArray.clear();
		sortedChatThreadListForUser.clear();
	}

	public void clearSortedChatThreadListForUser(){

		if(sortedChatThreadListForUser.size() != 0)
			sortedChatThreadListForUser.clear();

	}

	public ArrayList<MessageThread> getSortedChatThreadListForUser() {

		return sortedChatThreadListForUser;
	}

	public boolean isFetchingData() {
		return isFetchingData;
	}

	public boolean isFetchingMessageListForThreadData() {
		return isFetchingMessageListForThreadData;
	}

	public int getUnreadChatCount() {
		return unreadChatCount;
	}

	/**
	 * Only true increments the count; false leaves it as is.
	 */
	public void setUnreadChatCount(boolean isUnread){

		if(isUnread)
			unreadChatCount = unreadChatCount +1;
	}

}
