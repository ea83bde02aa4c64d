/*
 * Shows the messages of one chat thread in a ListView and keeps it current from three sources: the
 * per-thread message list manager, the shared thread list manager (both observed through
 * update()), and a "messageThreadDataRefresh" local broadcast. The thread is looked up by the id
 * stored in the arguments bundle, either in newInstance or in onCreate when the fragment was built
 * with the no-argument constructor. Scrolling to the top of a full page asks the manager for the
 * next page and shows a header spinner until the update callback removes it. A bus event raised by
 * the resend dialog either resends a failed message, choosing among four network requests, or
 * deletes a draft. The observers and the receiver registered in onCreate are removed in onDestroy.
 */
package com.melsanex.stm.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusResendMode;
import com.melsanex.stm.bus.STBusSendComplete;
import com.melsanex.stm.bus.STBusShowConvSettings;
import com.melsanex.stm.bus.STBusUnreadChatsCounted;
import com.melsanex.stm.data.model.MessageThread;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.model.STParticipant;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqCreatePhotoThread;
import com.melsanex.stm.io.net.messages.NetReqCreateThread;
import com.melsanex.stm.io.net.messages.NetReqReply;
import com.melsanex.stm.io.net.messages.NetReqReplyWithPhoto;
import com.melsanex.stm.io.net.messages.NetReqSyncMessages;
import com.melsanex.stm.ui.FacesheetActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.ChatAdapter;
import com.melsanex.stm.ui.adapter.ChatThreadMessageListAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STSpecialDialog;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STChatThreadListManager;
import com.melsanex.stm.util.STChatThreadMessageListManager;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * A Fragment that displays list of messages in a Chat Thread.
 */
public class ChatThreadMessageListFragment extends STBaseFragment implements
		Observer, ChatAdapter.OnResendListener {
	/**
	 * Set when the scroll listener requests another page and cleared when the message-list update
	 * arrives, so a pending page is not requested twice.
	 */
	private boolean loading;
	private int previousTotal;
	private ListView lv;
	private ProgressBar loader;
	private ChatThreadMessageListAdapter adap;
	private MessageThread currentThread;
	private STChatThreadMessageListManager chatThreadMessageListManager;
	private ArrayList<STParticipant> participants;
	private View viewMain = null;
	/**
	 * Last page number requested. The first page is always requested as page 1, and this grows by
	 * one each time the scroll listener loads older messages.
	 */
	private int currentPage = 1;
	private boolean isReload = false; // keeps track of the list position, we
										// only want to set it on the first
										// instance.
	private STBaseFragmentActivity mActivity;
	/**
	 * Message id returned by a successful create-thread resend; sync later carries it in the
	 * send-complete bus event.
	 */
	private int mNewThreadId;
	/**
	 * Spinner added as a list header while an older page loads; it stays null if onCreateView runs
	 * without an activity.
	 */
	private View mProgressBarHeader;
	private RefreshBroadcastReceiver mRefreshReceiver = null;
	/**
	 * Floating button, hidden at setup; a click hides it again and moves the list to its last row.
	 */
	public Button newMessageArrivedButton;
	ArrayList<STMessageSegment> messageSegments;
	/**
	 * Segments of the message being resent. They are replaced by one generated photo segment when
	 * the message's only segment is an attachment.
	 */
	ArrayList<STMessageSegment> segments;
	/**
	 * Copied from the "isDraft" argument in onCreateView.
	 */
	private boolean mIsDraft;

	/**
	 * Used when the fragment is recreated; onCreate then builds the thread, manager and
	 * participants from the argument id.
	 */
	public ChatThreadMessageListFragment() {

	}

	/**
	 * Fills the thread, its message list manager and its participants up front, so onCreate skips
	 * the lookup.
	 */
	public ChatThreadMessageListFragment(MessageThread thread) {
		currentThread = thread;
		chatThreadMessageListManager = new STChatThreadMessageListManager(
				thread);
		participants = thread.getParticipantsArrayList();
	}

	/**
	 * To pass arguments to fragment
	 * 
	 * @param threadId
	 * @param isDraft
	 */
	public static ChatThreadMessageListFragment newInstance(int threadId, boolean isDraft) {
		// The thread is resolved now, and its id is also saved in the arguments so that
		// getThreadId and onCreate still work after recreation.
		MessageThread currentThread = STAppControl
				.getChatThreadListManagerInstance()
				.getThreadByThreadId(threadId);
		ChatThreadMessageListFragment fragment = new ChatThreadMessageListFragment(
				currentThread);
		Bundle bundle = new Bundle();
		bundle.putInt("currentThreadId", threadId);
		bundle.putBoolean("isDraft", isDraft);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Get thread id from argument
	 */
	public int getThreadId() {
		// Returns 0 when no arguments were set, as happens when a constructor is used directly.
		if (getArguments() != null) {
			return getArguments().getInt("currentThreadId", 0);
		} else {
			return 0;
		}
	}

	/**
	 * Get isDraft value from arguments
	 */
	public boolean isDraft() {
		// Returns false when no arguments were set.
		if (getArguments() != null) {
			return getArguments().getBoolean("isDraft", false);
		} else {
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager is null only after no-argument construction, so the thread is rebuilt here
		// from the argument id.
		if (chatThreadMessageListManager == null) {
			currentThread = STAppControl.getChatThreadListManagerInstance()
					.getThreadByThreadId(getThreadId());
			chatThreadMessageListManager = new STChatThreadMessageListManager(
					currentThread);
			participants = currentThread.getParticipantsArrayList();
		}

		// Registers with both managers; each notification reaches update() as an Integer type
		// code.
		STAppControl.getChatThreadListManagerInstance().addObserver(this);
		chatThreadMessageListManager.addObserver(this);
		mRefreshReceiver = new RefreshBroadcastReceiver();
    	// The receiver is matched by action name on the application context's
    	// LocalBroadcastManager and is unregistered in onDestroy.
    	IntentFilter localIntentFilter = new IntentFilter("messageThreadDataRefresh");
    	LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mRefreshReceiver,
    			localIntentFilter);
	}

	@Override
	public void onDestroy() {
		// Mirrors the registrations in onCreate, so a destroyed fragment gets no further
		// callbacks.
		STAppControl.getChatThreadListManagerInstance().deleteObserver(this);
		chatThreadMessageListManager.deleteObserver(this);
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
				.unregisterReceiver(mRefreshReceiver);
		super.onDestroy();
	}

	@Override
	public void onResume() {
		
	    super.onResume();
	    
	    
	    
		// Requests page 1 on every resume; the result comes back through update() as
		// UPDATE_MESSAGE_LIST_FOR_THREAD.
		chatThreadMessageListManager.getMessageListForThread(1,
				getThreadId());
	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		viewMain = inflater.inflate(R.layout.frag_msglist, container, false);
		/**
		 * If activity is not null then only inflate progress bar header
		 */
		if (getActivity() != null) {
			// Inflated with no parent so it can later be added to and removed from the list as a
			// header.
			LayoutInflater li = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mProgressBarHeader = li.inflate(R.layout.comp_progress_bar_footer,
					null, false);
		}

		// Order matters: setupViews assigns lv and loader, which the adapter setup and the scroll
		// listener then use.
		setupViews(viewMain);
		setupMsgListAdapter(viewMain);
		setOnScrollListner();
		setupBus();
		/**
		 * get is draft flag value
		 */
		mIsDraft = getArguments().getBoolean("isDraft");
		/**
		 * if list size is more than 0 then just notify adapter
		 * else show the loader when network is available
		 */
		if (chatThreadMessageListManager.getSortedMessageListForThread().size() > 0) {
			// Cached messages are shown at once and the loader stays hidden.
			adap.notifyDataSetChanged();
			showLoader(false);
		} else if (STMUtil.isNetworkAvailable(mActivity, this)) {
			// With no cached messages but a network, the loader is shown and page 1 is requested
			// unless a fetch is already running; with no network, neither happens.
			showLoader(true);
			/**
			 * if it is not fetching messages at moment then only call it to fetch messages
			 */
			if(!chatThreadMessageListManager.isFetchingMessageListForThreadData()) {
				chatThreadMessageListManager.getMessageListForThread(1,
					getThreadId());
			}
			
		}
		return viewMain;
	}

	/**
	 * Registers the bus receiver for resend mode events
	 */
	private void setupBus() {
		// Events for other threads are ignored. Mode 1 resends the message, mode 2 deletes the
		// draft, and any other mode does nothing.
		registerBusReceiver(new STBusResendMode(), new STBusReceiver() {

			@Override
			public Object onReceive(Object event) {
				STBusResendMode obj = (STBusResendMode) event;
				if(getThreadId() == obj.getmThreadId()){
					if (obj.getMode() == 1) {
						resendData(obj.getMessage());
					} else if (obj.getMode() == 2) {
						deleteDraftMessage(obj.getMessage());
					}
				}
				
				return null;
			}
		});
	}

	/**
	 * Deletes the draft row and, if the message belonged to a draft thread, finishes the hosting
	 * activity. Database errors are only logged.
	 */
	private void deleteDraftMessage(STMessage message) {
		try {
			STAppControl.getInstance().getDatabase()
					.deleteDraftMessage(message.getMessageId());
			if (message.isDraftThread() && activity() != null) {
				activity().finish();
			}
		} catch (EPOCException e) {
			EPOCLogger.e("Exception: " + e, e);
		}
	}

	/**
	 * Sends the send-complete event to the bus
	 */
	private void completeSend() {
		// The event is posted only while the fragment is active and has a bus; otherwise it is
		// dropped.
		if (isActive() && getFragmentBus() != null) {
			getFragmentBus().send(new STBusSendComplete(mNewThreadId, false));
		}
	}

	/**
	 * perform server sync. Syncs messages list
	 */
	private void sync() {
		// Runs after a successful create-thread resend. On success it posts send-complete; on
		// error it hands the error to handleError.
		NetworkRequest.NetworkResponseListener syncListener = new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object response) {
				completeSend();
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				EPOCLogger.e("Errors",
						"MsgBodyFragment, sync failed: " + error);
				return handleError(error, request);

			}

		};

		new NetReqSyncMessages().setOnResponseListener(syncListener).send();
		// Asks the thread list manager to reload right away, without waiting for the sync
		// response.
		STAppControl.getChatThreadListManagerInstance().getChatThreadList();

	}

	/**
	 * Gets thread draft
	 * 
	 * @param threadId
	 */
	private STMessageThread getDraftThread(int threadId) {
		// Reads the thread with the flag set to true. An exception is logged and null is returned,
		// which makes resendData stop.
		STDataManager dataManager = STAppControl.getInstance().getDatabase();
		STMessageThread thread = null;
		try {
			thread = dataManager.getMessageThread(threadId, true);
		} catch (EPOCException e) {
			EPOCLogger.e("Failed to get draft thread");
		}
		return thread;
	}

	/**
	 * Resend a message
	 * 
	 * @param message
	 */
	private void resendData(final STMessage message) {
		// only failed messages (state 4) are resent
		if ( message.getState() != 4 ) {
			return;
		}

		// Marks the draft saved in the progress tracker before any request. It then picks one of
		// four requests: create thread with photo, create thread, reply with photo, or reply, by
		// draft-thread status and by whether the only segment is an attachment.
		try {
			segments = message.getMessageSegments();
			STAppControl
					.getInstance()
					.getProgressTracker()
					.setDraftSaved(getThreadId(),
							message.getMessageId());

			// Shared by both create-thread requests; each response is cast to
			// NetReqCreateThread.CreateThreadResult.
			NetworkRequest.NetworkResponseListener syncListener = new NetworkRequest.NetworkResponseListener() {

				@Override
				public void onSuccess(NetworkRequest request, Object response) {

					NetReqCreateThread.CreateThreadResult result = (NetReqCreateThread.CreateThreadResult) response;

					// Only error code 0 records the new id and the upload. Any other code marks
					// the message failed.
					if (result.getErrorCode() == 0) {
						// The id is stored before sync is called, so completeSend, which runs
						// later from sync's response, carries it.
						mNewThreadId = result.getMessageId();
						// get the new ids from the thread
						sync();
						STAppControl
								.getInstance()
								.getProgressTracker()
								.setMessageUploaded(getThreadId(),
										result.getMessageId(),
										message.getMessageId());
					} else {
						STAppControl
								.getInstance()
								.getProgressTracker()
								.setMessageFailed(getThreadId(),
										-1,
										message.getMessageId());
					}
				}

				@Override
				public boolean onError(NetworkRequest request, STError error) {
					// A network failure marks the message failed with -1 as its server id, and
					// handleError decides the return value.
					STAppControl
							.getInstance()
							.getProgressTracker()
							.setMessageFailed(getThreadId(),
									-1,
									message.getMessageId());

					return handleError(error, request);
				}

			};

			// Draft-thread path: updates the thread's state and sends a create request with the
			// draft thread's participants and subject.
			if (message.isDraftThread()) {
				STMessageThread thread = getDraftThread(message
						.getMessageThreadId());
				// With no draft thread, the resend ends without a request, although the tracker
				// was already marked draft saved.
				if (thread == null)
					return;
				STAppControl
						.getInstance()
						.getDatabase()
						.updateThreadState(message.getMessageThreadId(),
								1);

				// Collects the user ids in list order; for example, three participants give an
				// array of three ids.
				int[] participants = new int[thread.getParticipantCount()];
				ArrayList<STParticipant> draftParticipants = thread
						.getParticipants();
				for (int i = 0; i < thread.getParticipantCount(); i++) {
					participants[i] = draftParticipants.get(i).getUserId();
				}

				// A lone attachment segment is swapped for a photo segment keyed "<id>draft", so
				// message 42 gives "42draft"; the same key goes into the request.
				if (segments.size() == 1
						&& segments.get(0).getFragmentType()
								.equals("attachment")) {
					String messageIdStr = String.format("%ddraft",
							message.getMessageId());
					segments = new ArrayList<STMessageSegment>();
					segments.add(STAppControl.getInstance()
							.getPhotoManager()
							.generateDraftPhotoSegment(messageIdStr));

					new NetReqCreatePhotoThread(participants, thread
							.getSubject(), segments, message
							.getMessageThreadId(), messageIdStr)
							.setOnResponseListener(syncListener).send();
				} else {
					new NetReqCreateThread(participants, thread.getSubject(),
							segments, message.getMessageThreadId())
							.setOnResponseListener(syncListener).send();
				}

			} else {
				// Reply path: the draft message's own state is updated rather than the thread's.
				message.getMessageThreadId();
				STAppControl
						.getInstance()
						.getDatabase()
						.updateDraftMessageState(message.getMessageId(),
								1);
				if (segments.size() == 1
						&& segments.get(0).getFragmentType()
								.equals("attachment")) {
					String messageIdStr = String.format("%ddraft",
							message.getMessageId());
					segments = new ArrayList<STMessageSegment>();
					segments.add(STAppControl.getInstance()
							.getPhotoManager()
							.generateDraftPhotoSegment(messageIdStr));

					// The photo reply is sent with this fragment passed to send.
					new NetReqReplyWithPhoto(message.getMessageId(),
							message.getMessageThreadId(), segments)
							.setOnResponseListener(
									new NetworkRequest.NetworkResponseListener() {

										@Override
										public boolean onError(
												NetworkRequest request,
												STError error) {
											STAppControl
													.getInstance()
													.getProgressTracker()
													.setMessageFailed(
															getThreadId(),
															-1,
															message.getMessageId());

											return handleError(error, request);

										}

										@Override
										public void onSuccess(
												NetworkRequest request,
												Object response) {
											NetReqReplyWithPhoto.ReplyResult result = (NetReqReplyWithPhoto.ReplyResult) response;

											// A null result leaves the tracker entry unchanged.
											if (result != null) {
												STAppControl
														.getInstance()
														.getProgressTracker()
														.setMessageUploaded(
																getThreadId(),
																result.getMessageId(),
																message.getMessageId());
											}

										}
									}).send(this);
				} else {
					// Plain reply using the message's original segments.
					new NetReqReply(message.getMessageThreadId(), segments,
							message.getMessageId())
							.setOnResponseListener(
									new NetworkRequest.NetworkResponseListener() {

										@Override
										public boolean onError(
												NetworkRequest request,
												STError error) {
											STAppControl
													.getInstance()
													.getProgressTracker()
													.setMessageFailed(
															getThreadId(),
															-1,
															message.getMessageId());
											return handleError(error, request);

										}

										@Override
										public void onSuccess(
												NetworkRequest request,
												Object response) {
											NetReqReply.ReplyResult result = (NetReqReply.ReplyResult) response;
											STAppControl
													.getInstance()
													.getProgressTracker()
													.setMessageUploaded(
															getThreadId(),
															result.getMessageId(),
															message.getMessageId());

										}
									}).send(this);
				}
			}
		} catch (EPOCException e) {
			// An EPOCException from the tracker or database calls stops the resend and is only
			// logged.
			EPOCLogger.e("Re-send operation failed.");
		}

	}

	@Override
	public void onTryAgain() {
		// Shows the loader and restarts loading from page 1.
		showLoader(true);
		chatThreadMessageListManager.getMessageListForThread(1, getThreadId());
	}

	private void setupViews(View v) {

		lv = (ListView) v.findViewById(R.id.msglist_list);
		loader = (ProgressBar) viewMain.findViewById(R.id.progress_bar);

		// Picks the action by the tapped row's tag, and rows without a tag are ignored. An event
		// row in a non-support thread opens conversation settings over the bus. A facesheet row
		// reaches showFacesheet only through the second branch.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				EPOCLogger.e("Clicked " + (view.getTag() != null ? view.getTag().getClass() : null));
				Object obj = view.getTag();

				if (obj != null) {
					try {
						STBaseFragmentActivity activity;
						if (currentThread != null) {
							if (obj instanceof ChatThreadMessageListAdapter.EventHolder
									&& !currentThread.isSupportThread()) {
								activity = (STBaseFragmentActivity) getActivity();
								activity.getFragmentBus().send(
										new STBusShowConvSettings(true));
							} else if (!(obj instanceof ChatThreadMessageListAdapter.MessageHolder) || currentThread.isSupportThread()) {
								if (obj instanceof ChatThreadMessageListAdapter.FacesheetHolder) {
									showFacesheet((ChatThreadMessageListAdapter.FacesheetHolder) obj);
								}
							}

						} else {
							EPOCLogger
									.e("MsgListFragment - currentThread is null");
						}

					} catch (EPOCDBException ex) {

						EPOCLogger.e("database",
								"There was a db exception!!!", ex);
						// A database error is reported through handleError with a bundle that maps
						// the corruption key to the chats corruption message.
						Bundle bundle = new Bundle();
						bundle.putString(
								getActivity().getString(
										R.string.db_corruption_error_key),
								getActivity().getString(
										R.string.db_corruption_error_chats));
						handleError(
								new STError(
										DBErrorHandler
												.errorCodeForDBException(ex),
										""), bundle);

					} catch (EPOCException ex) {
						EPOCLogger.e("Exception: " + ex, ex);
					}
				}

			}

		});

	}

	/**
	 * Show facesheet
	 * 
	 * @param holder
	 */
	protected void showFacesheet(ChatThreadMessageListAdapter.FacesheetHolder holder) {
		if (holder.bubble.getPatientId().equals("-1")) {
			// do nothing for special case
			return;
		}

		// The tap is tracked before the expiry and permission checks, so blocked attempts are
		// counted too. The patient id is parsed as an Integer, so a non-numeric id throws
		// NumberFormatException.
		STAppControl
				.getInstance()
				.getSTCLTracker()
				.trackSelectedControl(CLConstants.CLView.STMConversationView,
						CLConstants.CLControl.PatientInfoLink,
						new Integer(holder.bubble.getPatientId()),
						"PatientID");
		// Checks run in order: an expired link, then the viewFacesheet permission; only then does
		// FacesheetActivity open with the holder's id as "messageId".
		if (holder.bubble.isExpired()) {
			showFacesheetExpiredAlert(holder);
		} else if (!STUser.getCurrentUser().getPermissions()
				.isPermissionGranted("viewFacesheet")) {
			showFacesheetVerifyAlert();
		} else {
			Intent openFS = new Intent(activity(),
					com.melsanex.stm.ui.FacesheetActivity.class);
			openFS.putExtra("messageId", holder.id);
			startActivity(openFS);
		}

	}

	/**
	 * Show facesheet alerts
	 */
	private void showFacesheetVerifyAlert() {
		final STAlertDialog.Builder alertBuilder;
		// NPI holders get a dialog whose first button starts verification for "viewFacesheet";
		// other users get a plain OK alert.
		if (STUser.getCurrentUser().isNpiHolder()) {
			final STSpecialDialog dialog = STSpecialDialog.newInstance(
					R.drawable.ic_special_dialog_verify_as_provider,
					R.string.verify_as_a_provider, R.string.fs_verify_text,
					R.string.ln_menu_verify, -1);
			dialog.setButton1ClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					STAppControl.getInstance().getInitManager()
							.startVerification("viewFacesheet");
				}
			});
			dialog.show(getChildFragmentManager(), "VerifyToViewAlert");
		} else {
			alertBuilder = new STAlertDialog.Builder(activity())
					.addText(R.string.fs_verified_only_text)
					.addPositiveButton(R.string.okButton)
					.addTitle(R.string.fs_verified_only);
			alertBuilder.create().show(getChildFragmentManager(),
					"UnableToVerifyToViewAlert");
		}

	}

	private void showFacesheetExpiredAlert(ChatThreadMessageListAdapter.FacesheetHolder holder) {
		// using a static date format
		Date expiroryDate = STDataManager.stringDateToDate(holder.bubble
				.getExpirationDate());
		// The stored expiration string is parsed and reformatted as MM-dd-yyyy, then inserted into
		// the expired-link text.
		String convertedDate = STMUtil.formatSimpleDate(expiroryDate,
				"MM-dd-yyyy");

		String message = getResources().getString(
				R.string.fs_link_expired_text, convertedDate);

		STAlertDialog.Builder alertBuilder = new STAlertDialog.Builder(activity())
				.addText(message).addPositiveButton(R.string.ok)
				.addTitle(R.string.fs_link_expired_title);
		alertBuilder.create().show(getChildFragmentManager(),
				"LinkExpiredAlert");
	}

	private void setupMsgListAdapter(View pView) {
		// The adapter is built only when an activity exists. It starts with the manager's sorted
		// list, which updateDataList replaces later. Any exception is logged and leaves adap null.
		if (activity() != null) {

			try {

				adap = new ChatThreadMessageListAdapter(
						(STBaseFragmentActivity) getActivity(),
						chatThreadMessageListManager
								.getSortedMessageListForThread(), participants);
				adap.setOnResendListener(this);
				newMessageArrivedButton = (Button) pView
						.findViewById(R.id.floating_button);
				newMessageArrivedButton.setVisibility(View.INVISIBLE);
				newMessageArrivedButton.setTransformationMethod(null);
				newMessageArrivedButton
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								newMessageArrivedButton
										.setVisibility(View.INVISIBLE);
								resetListPosition();
							}
						});
				if (adap != null) {
					lv.setAdapter(adap);
				}
			} catch (Exception e) {
				EPOCLogger.e("EPOC", "What is this exception?!" + e, e);
			}
		}
	}

	private void setOnScrollListner() {
		lv.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				Log.e(">>>>View Counts>>","first visible item "+firstVisibleItem+" >> visible item count "+visibleItemCount+">> tottalItemCount "+totalItemCount);
				// Paging runs only when no page is pending, the manager is not fetching, and the
				// first row is visible.
				if(!loading && !chatThreadMessageListManager.isFetchingMessageListForThreadData()) {
				if (firstVisibleItem == 0) {

					Log.e("Condition>>>", firstVisibleItem + "Currentpage" + currentPage);
						// load the next page when the list is scrolled to the top of a full page
						if (adap.getCount() > 0 && totalItemCount % STChatThreadListManager.MESSAGE_LIST_PAGE_SIZE == 0) {
							currentPage = currentPage + 1;
							loading = true;
							chatThreadMessageListManager
									.getMessageListForThread(currentPage,
											getThreadId());
							// The header is added after the request and removed in update when the
							// list update arrives.
							lv.addHeaderView(mProgressBarHeader);
						}
					}
				
				}
			}
		});
	}

	private void showLoader(boolean show) {
		if (show) {
			// INVISIBLE rather than GONE, so the spinner keeps its layout space.
			loader.setVisibility(View.VISIBLE);
		} else {
			loader.setVisibility(View.INVISIBLE);
		}
	}

	private void resetListPosition() {
		// Selects the last row; on an empty list the index passed is -1.
		ListView lv = (ListView) viewMain.findViewById(R.id.msglist_list);
		lv.setSelection(lv.getCount() - 1);
	}

	public int getUnreadMessageCount() {
		int unreadCount = 0;
		// Returns 0 if the database read fails.
		STDataManager dataManager = STAppControl.getInstance().getDatabase();
		try {
			unreadCount = dataManager.getUnreadMessageCount();
		} catch (EPOCException e) {
			EPOCLogger.e("Failed to get unread count");
		}
		return unreadCount;
	}

	@Override
	public void update(Observable observable, Object data) {
		// data must be an Integer; any other type throws ClassCastException.
		int type = ((Integer) data).intValue();
		switch (type) {

		// chat thread list updated
		case STChatThreadListManager.UPDATE_CHAT_THREAD_LIST:

			// Re-fetches the thread by its id so the adapter gets fresh participants, then reloads
			// page 1.
			currentThread = STAppControl.getChatThreadListManagerInstance()
					.getThreadByThreadId(currentThread.getThreadId());
			participants = currentThread.getParticipantsArrayList();
			adap.setParticipants(participants);
			chatThreadMessageListManager.getMessageListForThread(1,
					getThreadId());
			break;

		// message list of the thread updated
		case STChatThreadMessageListManager.UPDATE_MESSAGE_LIST_FOR_THREAD:
			// Hides the loader, clears the loading flag, and swaps in the manager's current sorted
			// list.
			showLoader(false);
			loading = false;
			adap.updateDataList(chatThreadMessageListManager.getSortedMessageListForThread());
			adap.notifyDataSetChanged();

			lv.removeHeaderView(mProgressBarHeader);

			// Only the first list update jumps to the last row, so later page loads keep the
			// user's scroll position.
			if (!isReload) {
				resetListPosition();
				isReload = true;
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onHandleAsync(String operation, Bundle bundle) {
		// Handles only "UpdateUnreadChatsCounted": counts unread messages from the database and
		// posts the count on the activity's bus. Exceptions are only logged.
		if (operation.equals("UpdateUnreadChatsCounted")) {
			try {
				int unreadChatCount = getUnreadMessageCount();
				((STBaseFragmentActivity) getActivity()).getFragmentBus().send(
						new STBusUnreadChatsCounted(unreadChatCount));
			} catch (Exception ex) {
				EPOCLogger.e("dev: error when trying to update message thread!.");
			}
		}
	}

	@Override
	public void onResend(STMessage message) {
		// Opens ResendModeDialog with the message and thread ids; the choice returns as an
		// STBusResendMode event handled in setupBus.
		showResendAlert(message);
	}

	/**
	 * Show resend message alert
	 * 
	 * @param message
	 */
	private void showResendAlert(STMessage message) {
		ResendModeDialog.newInstance(message.getMessageId(), getThreadId())
				.show(getFragmentManager(), "ResendModeDialog");
	}

	public void getPartipants() {

	}

	/**
	 * to receive the "messageThreadDataRefresh" local broadcast
	 *
	 */
	public class RefreshBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			EPOCLogger.v("Thread update.");
			if(intent.getAction().equals(
					"messageThreadDataRefresh")){
				// Reloads the manager's draft messages, then rebinds the adapter to the refreshed
				// sorted list.
				chatThreadMessageListManager.setDraftMessagesList();
				adap.updateDataList(chatThreadMessageListManager
						.getSortedMessageListForThread());
				adap.notifyDataSetChanged();
			}
		
		}
	}

}
