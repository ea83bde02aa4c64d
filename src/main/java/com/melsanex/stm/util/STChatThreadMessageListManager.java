/*
 * Holds one thread's messages. getMessageListForThread sends a paged network request, and its
 * success callback passes the returned list to setSortedMessageListForThread. That method merges
 * the list into a map keyed by message id, sorts it by id, marks day boundaries, reloads drafts
 * from the local database and notifies observers with UPDATE_MESSAGE_LIST_FOR_THREAD.
 * getSortedMessageListForThread returns a new list of the synced messages followed by the drafts.
 * The fetching flag is cleared on both success and error.
 */
package com.melsanex.stm.util;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.Message;
import com.melsanex.stm.data.model.MessageThread;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqGetMessageListForThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Observable;

public class STChatThreadMessageListManager extends Observable {

	public static final int UPDATE_MESSAGE_LIST_FOR_THREAD = 11;

	/**
	 * Keyed by message id, so an id seen again replaces its earlier entry instead of being
	 * duplicated; entries accumulate across pages.
	 */
	private HashMap<Integer, Message> messageListForThread = new HashMap<Integer, Message>();
	private ArrayList<Message> sortedMessageListForThread = new ArrayList<Message>();
	private ArrayList<Message> draftMessageListForThread = new ArrayList<Message>();
	private STDataManager dataManager;
	private boolean isFetchingMessageListForThreadData = false;

	private MessageThread chatThread;

	public STChatThreadMessageListManager(MessageThread chatThread) {
		super();
		this.chatThread = chatThread;
		this.dataManager = STAppControl.getInstance().getDatabase();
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
				ArrayList<Message> messages = (ArrayList<Message>) responseObject;
				setSortedMessageListForThread(messages);
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {

				isFetchingMessageListForThreadData = false; 
				return false;
			}
		});
		netReq.send();
	}

	public boolean isFetchingMessageListForThreadData() {
		return isFetchingMessageListForThreadData;
	}

	public void setDraftMessagesList() {
		ArrayList<STMessage> tempDraftList = dataManager
				.getDraftMessagesFor(chatThread.getThreadId());
		// Replaced on each call rather than appended to, so drafts deleted from the database drop
		// out here too.
		draftMessageListForThread = new ArrayList<Message>();
		for (STMessage sMessage : tempDraftList) {
			Message tMessage = new Message(sMessage.getMessageId(),
					sMessage.getMessageThreadId(), sMessage.getSenderId(),
					sMessage.getSentDate(), sMessage.getMessageSegments(),
					sMessage.getState(), sMessage.isDraft(),
					sMessage.isDraftThread());
			draftMessageListForThread.add(tMessage);
		}
	}

	/**
	 *
	 * @param messagesForThread
	 *            sorts the message array and set.
	 */
	public void setSortedMessageListForThread(
			ArrayList<Message> messagesForThread) {
		int messageListCount = 0;
		if (messagesForThread != null) {
			messageListCount = messagesForThread.size();
		}

		for (int i = 0; i < messageListCount; i++) {
			Message tempMessage = messagesForThread.get(i);
			// Code Added to avoid duplicates from drafts.
			if(tempMessage.isMyMessage()){
				if (!messageListForThread.containsKey(tempMessage
						.getMessageId())) {
					STAppControl
							.getInstance()
							.getProgressTracker()
							.setMessageSynced(chatThread.getThreadId(),
									tempMessage.getMessageId());
				}
				try {
					dataManager.deleteDraftMessageByRealId(tempMessage.getMessageId());
				} catch (EPOCException e) {
				}

			}
			messageListForThread.put(tempMessage.getMessageId(), tempMessage);
		}

		ArrayList<Message> arrayList = new ArrayList<Message>(
				messageListForThread.values());

		// Orders ascending by message id, e.g. ids 7, 3, 5 become 3, 5, 7.
		Collections.sort(arrayList, new Comparator<STMessage>() {
			@Override
			public int compare(STMessage obj1, STMessage obj2) {
				return obj1.getMessageId() - obj2.getMessageId();
			}
		});

		// Flags the first message of each calendar day: index 0 always, and later ones when their
		// day differs from the previous message's. For example, two messages on one day and one on
		// the next give true, false, true.
		for (int i = 0; i < arrayList.size(); i++) {
			STMessage tempMsg = arrayList.get(i);
			if (i != 0) {
				tempMsg.setFirstThisDay(!STMUtil.isSameDay(
						(arrayList.get(i - 1)).getSentDateObject(),
						tempMsg.getSentDateObject()));
			} else {
				tempMsg.setFirstThisDay(true);
			}

		}
		sortedMessageListForThread = arrayList;
		// Drafts are reloaded after the merge so drafts deleted above are already gone when
		// observers are notified.
		setDraftMessagesList();

		setChanged();
		notifyObservers(Integer.valueOf(UPDATE_MESSAGE_LIST_FOR_THREAD));
	}

	public ArrayList<Message> getSortedMessageListForThread() {
		// A fresh list each call, so callers can change it without touching the stored lists;
		// drafts always come after synced messages.
		ArrayList<Message> sortedMessageList = new ArrayList<Message>();
		sortedMessageList.addAll(sortedMessageListForThread);
		sortedMessageList.addAll(draftMessageListForThread);
		return sortedMessageList;
	}
}
