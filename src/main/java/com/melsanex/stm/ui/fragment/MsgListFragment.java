/*
 * Shows the messages of one conversation thread, or one draft thread, in a list and lets the user
 * resend or delete draft messages from it. A background MsgListCursorLoader queries the database
 * for the thread's message cursor and hands it to a ChatAdapter on the main thread; a new load
 * runs when the view is built, on each "messageThreadDataRefresh" local broadcast, and on the next
 * resume after a "retry" alert. Fragment-bus events scroll to the newest row or, for this thread
 * only, resend or delete a draft. A resend chooses one of four network requests by draft kind and
 * attachment shape, then reports progress and logs drug segments to the tracker. The scroll
 * listener and the new-message handler share isLastItemListVisible to show or hide a floating
 * jump-to-bottom button.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusOnImeUpdate;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusResendMode;
import com.melsanex.stm.bus.STBusSendComplete;
import com.melsanex.stm.bus.STBusSendStarted;
import com.melsanex.stm.bus.STBusShowConvSettings;
import com.melsanex.stm.bus.STBusThreadActive;
import com.melsanex.stm.data.model.STColleague;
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
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STSpecialDialog;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.NewMessageArrivedListener;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sqlcipher.Cursor;

/**
 * Acts as the adapter's resend listener so a resend tap opens ResendModeDialog, and as a database
 * new-message listener so arrivals can reveal the floating button.
 */
public class MsgListFragment extends STBaseFragment implements ChatAdapter.OnResendListener, NewMessageArrivedListener{

	/**
	 * Filled from the "isDraft" argument in onCreateView; the other methods here call isDraft() or
	 * read the arguments directly.
	 */
	private boolean mIsDraft;
	/**
	 * Set to the id returned by a successful create-thread resend, then read by sync for drug
	 * logging and by completeSend for STBusSendComplete; each later resend overwrites it.
	 */
	private int mNewThreadId;
	/**
	 * Replaced on every setupMsgListAdapter call; the previous adapter's cursor is released first
	 * with changeCursor(null).
	 */
	private ChatAdapter adap;
	private View viewMain = null;
	private RefreshBroadcastReceiver  mRefreshReceiver = null;
    /**
     * Stays false until the first cursor is swapped in, so only the first load scrolls to the
     * bottom and later refreshes keep the user's scroll position.
     */
    private boolean isReload = false;
    /**
     * Set by the "retry" alert button and consumed in onResume, which clears it and rebuilds the
     * adapter.
     */
    private boolean updateView = false;
    /**
     * Segments of the draft being resent; a lone attachment is replaced by a generated photo
     * segment, and the success callbacks read this field for drug logging.
     */
    ArrayList<STMessageSegment> segs;
    /**
     * Written by the scroll listener and read by the handler to decide whether the floating button
     * should show.
     */
    public boolean isLastItemListVisible = true;
	public Button newMessageArrivedButton;
	
	
	/**
	 * Thread id and draft flag go into the arguments bundle, where getThreadId and isDraft read
	 * them back with defaults of 0 and false.
	 */
	public static MsgListFragment newInstance(int threadId, boolean isDraft){
		MsgListFragment instance = new MsgListFragment();
		
		final Bundle args = new Bundle();
		args.putInt("currentThreadId", threadId);
		args.putBoolean("isDraft", isDraft);
		instance.setArguments(args);
		
		return instance;
	}
	
	public int getThreadId(){
		return getArguments().getInt("currentThreadId", 0);
	}

	public boolean isDraft(){
		return getArguments().getBoolean("isDraft", false);
	}

	private STBaseFragmentActivity mActivity;
	 
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is not an STBaseFragmentActivity. The bus
		// receivers registered next call resetListPosition, which reads viewMain, so they depend
		// on onCreateView having run.
		mActivity = (STBaseFragmentActivity) activity;
		setupBus();
	};
		
	/**
	 * Selects index getCount() - 1 to show the newest message; with 12 rows it selects row 11.
	 */
	private void resetListPosition() {
		ListView lv = (ListView) viewMain.findViewById(R.id.msglist_list);
		lv.setSelection(lv.getCount() - 1);
	}
	/**
	 * Registers nothing when the fragment has no bus; every receiver returns null.
	 */
	private void setupBus() {
		if (getFragmentBus() != null) {
			registerBusReceiver(new STBusOnImeUpdate(), new STBusReceiver() {

				@Override
				public Object onReceive(Object object) {
					resetListPosition();
					return null;
				}
			});

			registerBusReceiver(new STBusSendStarted(), new STBusReceiver() {

				@Override
				public Object onReceive(Object object) {
					resetListPosition();
					return null;
				}
			});

			// Only logs whether the activated thread is this fragment's thread.
			registerBusReceiver(new STBusThreadActive(), new STBusReceiver() {

				@Override
				public Object onReceive(Object object) {
					STBusThreadActive tActive = (STBusThreadActive) object;
					EPOCLogger.d("MsgListCursorAdapter is "
							+ (tActive.getThreadId() == getThreadId() ? "active" : "not active"));
					return null;
				}
			});
			
			registerBusReceiver(new STBusResendMode(), new STBusReceiver() {

				@Override
				public Object onReceive(Object object) {
					STBusResendMode resendMode = (STBusResendMode) object;
					
					// mode 1 = resend, mode 2 = delete
					if(getThreadId() == resendMode.getmThreadId()){
						if(resendMode.getMode() == 1){
							resendData(resendMode.getMessage());
						}else if(resendMode.getMode() == 2){
							deleteDraftMessage(resendMode.getMessage());
						}
					}
					
					return null;
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Inflated without attaching to the container; setupMsgListAdapter then binds the
		// listeners and starts the first load.
		viewMain = inflater.inflate(R.layout.frag_msglist, container, false);
		setupMsgListAdapter(viewMain);
		mIsDraft = getArguments().getBoolean("isDraft");
		return viewMain;
	}
	
	@Override
	public void onPause() {
		EPOCLogger.d("Fragment paused: " + getThreadId());
		super.onPause();
	}
	
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		// This undoes the registrations made in onCreate. The adapter's cursor is then detached.
		STAppControl.getInstance().getDatabase().removeNewMessageArrivedListener(this);
		if ( mRefreshReceiver != null ) {			
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mRefreshReceiver);
		}
		
		mRefreshReceiver = null;
		
		if (adap != null)
			adap.changeCursor(null);
	}
	
		
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered on the shared database object and removed in onDestroy; without that removal
		// the database would keep calling back into a destroyed fragment.
		STAppControl.getInstance().getDatabase().addNewMessageArrivedListener(this);
		
		mRefreshReceiver = new RefreshBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("messageThreadDataRefresh");
		// Each broadcast with this action starts a new background load through
		// RefreshBroadcastReceiver.
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mRefreshReceiver, intentFilter);
	}
	
	@Override
	public void onResume() {
		EPOCLogger.d("Fragment resumed: " + getThreadId());
		super.onResume();
		// A "retry" alert sets this flag; the adapter is rebuilt here instead of inside the alert
		// callback.
		if(updateView) {
			updateView = false;
			setupMsgListAdapter(viewMain);
		}
	}
	
	
	/**
	 * Every matching broadcast starts a fresh MsgListCursorLoader, whose result replaces the
	 * adapter's cursor.
	 */
	public class RefreshBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			EPOCLogger.v("Thread update.");
	        if ( intent.getAction().equals("messageThreadDataRefresh") ) {		        
		        new MsgListCursorLoader().execute();
	        }
		}
	}
	/**
	 * Bound to the looper of the thread that constructs the fragment, so onNewMessageArrived can
	 * post here and have the visibility change run on that thread.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(!isLastItemListVisible){
				newMessageArrivedButton.setVisibility(View.VISIBLE);
			}else{
				newMessageArrivedButton.setVisibility(View.INVISIBLE);
			}
		}
	};
	
	@Override
	public void onNewMessageArrived(boolean arrived) {
		// The arrived flag is not read; every notification re-checks the scroll state and resets
		// the database's new-message flag.
		handler.sendEmptyMessage(0);
		STDataManager.setIsNewMessageReceived(false);
		
	}
	
	private void setupMsgListAdapter(View vw) {
		// Without an attached activity the adapter cannot be built, so only an error is logged.
		if (getActivity() != null) {
		
			try {	
				
				
				// Releases the old adapter's cursor before that adapter is discarded.
				if (adap != null)
					adap.changeCursor(null);
				// The adapter starts with no cursor; MsgListCursorLoader supplies it later.
				adap = new ChatAdapter((STBaseFragmentActivity) getActivity(), null);
				adap.setOnResendListener(this);
				final ListView lv = (ListView) vw.findViewById(R.id.msglist_list);
				newMessageArrivedButton = (Button) vw.findViewById(R.id.floating_button);
				newMessageArrivedButton.setVisibility(View.INVISIBLE);
				// Clearing the transformation method shows the label as written rather than
				// transformed, for example into all caps.
				newMessageArrivedButton.setTransformationMethod(null);
				newMessageArrivedButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						newMessageArrivedButton.setVisibility(View.INVISIBLE);
						resetListPosition();
					}
				});
				
				if (adap != null)
					lv.setAdapter(adap);
				
				lv.setOnScrollListener(new AbsListView.OnScrollListener() {
					
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						
						
					}
					
					@Override
					public void onScroll(AbsListView view, int firstVisibleItem,
							int visibleItemCount, int totalItemCount) {
						// With firstVisibleItem 5, visibleItemCount 7 and totalItemCount 12, 5 + 7
						// = 12, so the last row is visible and the button is hidden; with
						// firstVisibleItem 3 the sum is 10 < 12 and the flag turns false. An empty
						// list gives 0 + 0 = 0, which counts as visible.
						if ((firstVisibleItem+visibleItemCount) == totalItemCount) {
							isLastItemListVisible = true;
							newMessageArrivedButton.setVisibility(View.INVISIBLE);
						}else if((firstVisibleItem+visibleItemCount) < totalItemCount){
							isLastItemListVisible = false;
						}
							
					}
				});
				
				lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View itemView,
							int position, long id) {
						// The tag is the row's ChatAdapter holder, and its type picks the action:
						// an event row opens conversation settings, a message row is only tracked,
						// and a facesheet row opens the facesheet. Support threads skip the first
						// two actions.
						Object holder = itemView.getTag();
						EPOCLogger.e("Clicked " + (holder != null ? holder.getClass() : null));
						if(holder != null)
						{
							STDataManager mgr = STAppControl.getInstance().getDatabase();

							try {
								STMessageThread currentThread = mgr.getMessageThread(getThreadId(), isDraft());
								if(currentThread != null)
								{
									if (holder instanceof ChatAdapter.EventHolder && 
											!currentThread.isSupportThread())
									{
										((STBaseFragmentActivity)getActivity()).getFragmentBus().send(new STBusShowConvSettings(true));
									}
									else if (holder instanceof ChatAdapter.MessageHolder &&
											!currentThread.isSupportThread())
									{
										STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationView, CLConstants.CLControl.ChatButton);
									}
									else if (holder instanceof ChatAdapter.FacesheetHolder)
									{
										showFacesheet((ChatAdapter.FacesheetHolder)holder);
									}	
								}
								else
									EPOCLogger.e("MsgListFragment - currentThread is null");
							}
							catch (EPOCDBException e) {
								EPOCLogger.e("database", "There was a db exception!!!", e);
								Bundle extras = new Bundle();
								extras.putString(getActivity().getString(R.string.db_corruption_error_key),
										getActivity().getString(R.string.db_corruption_error_chats));
								// Database failures are mapped to an STError code, and the extras
								// carry the chats-specific corruption message.
								handleError(new STError(DBErrorHandler.errorCodeForDBException(e), ""), extras);
							}
							catch (EPOCException e)
							{
								EPOCLogger.e("Exception: " + e, e);
							}
						}
					}
				});

				
				// Starts the first background load into the adapter that was just created.
				final MsgListCursorLoader msgListCursorLoader = new MsgListCursorLoader();
				msgListCursorLoader.execute();

			} catch (Exception e) {
				EPOCLogger.e("EPOC", "What is this exception?!" + e, e);
			}
		} else {
			EPOCLogger.e("EPOC", "Call to Adapter without a valid activity");
		}
	}
	 
	protected void showFacesheet(ChatAdapter.FacesheetHolder holder) {
		// A patient id of "-1" stops here, with no tracking and no dialog.
		if (holder.bubble.getPatientId().equals("-1")) return;
		
		// new Integer parses the patient id string, so a non-numeric id throws
		// NumberFormatException before any dialog opens.
		STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationView, CLConstants.CLControl.PatientInfoLink, new Integer(holder.bubble.getPatientId()), "PatientID");
		
		// Expiry is checked before permission, so an expired link shows the expiry alert even to a
		// user who is allowed to view facesheets.
		if (holder.bubble.isExpired()) {
			showFacesheetExpiredAlert(holder);
		}
		else if (!STUser.getCurrentUser().getPermissions().isPermissionGranted("viewFacesheet")) {
			showFacesheetVerifyAlert();
		}
		else {
			Intent intent = new Intent(activity(), FacesheetActivity.class);
			intent.putExtra("messageId", holder.id);
			startActivity(intent);
		}
	}

	
	@Override
	public void onAlertButton(String tag, int which, Object msg) {
		// Only sets the flag; the reload happens on the next onResume.
		if (tag.equalsIgnoreCase("retry")) {
			updateView = true;
		}
	}
	
	
	
	 /**
	  * Returns null when the lookup fails, and the caller then sends nothing.
	  */
	 private STMessageThread getDraftThread(int draftThreadId)
	    {
	        STMessageThread draftThread = null;
	        STDataManager mgr = STAppControl.getInstance().getDatabase();

	        try
	        {
	        	draftThread = mgr.getMessageThread(draftThreadId, true);
	        }
	        catch (EPOCException e)
	        {
	            EPOCLogger.e("Failed to get draft thread");
	        }

	        return draftThread;
	    }

	/**
	 * Posts STBusSendComplete only while the fragment is active and has a bus.
	 */
	private void completeSend() {
		if (isActive() && getFragmentBus() != null)
			getFragmentBus().send(new STBusSendComplete(mNewThreadId, false));
	}
	
	/**
	 * Sends NetReqSyncMessages and requests the chat thread list right away, without waiting for
	 * the sync. On success, when logCreateThread is true, it looks up the thread's last message
	 * id, using -1 if the lookup fails, logs drug segments, and then posts send-complete.
	 */
	private void sync(final boolean logCreateThread) {
		NetworkRequest.NetworkResponseListener nrl = new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest req, Object stuff) {
				if (logCreateThread) {
					STDataManager mgr = STAppControl.getInstance().getDatabase();
					int lastMessageIdForThread = -1;
					try
					{
						lastMessageIdForThread = mgr.getLastMessageId(mNewThreadId);
					} catch (EPOCException e) {
						EPOCLogger.e("Could not retrieve last messageId: " + e.getMessage());
					}
					logDrugList(segs, mNewThreadId, lastMessageIdForThread);
				}
					
				completeSend();
			}

			@Override
			public boolean onError(NetworkRequest req, STError err) {
				EPOCLogger.e("Errors",
						"MsgBodyFragment, sync failed: " + err);
				return handleError(err, req);
			}
		};

		new NetReqSyncMessages().setOnResponseListener(nrl).send();
		STAppControl.getChatThreadListManagerInstance().getChatThreadList();
	}
	
	/**
	 * Joins drug content ids with "|", so segments drug 12, text, drug 40 give "12|40", and
	 * reports them with the participant count, thread id and message id under the resend control.
	 */
	private void logDrugList(ArrayList<STMessageSegment> segs, int threadId, int messageId)
	{
		StringBuffer sb = new StringBuffer();
		for (STMessageSegment seg: segs) {
			EPOCLogger.v("Message segment: " + seg.getFragmentType()
					+ seg.getFragmentText());
			if (seg.getFragmentType().equals("drug")) {
				if ( sb.length() != 0 ) sb.append("|");
				sb.append(seg.getContentId());
			}
		}

		String drugs = sb.toString();
		STDataManager mgr = STAppControl.getInstance().getDatabase();
		ArrayList<STParticipant> participants;
		try
		{
			STMessageThread currentThread = mgr.getMessageThread(threadId);
			participants = new ArrayList<STParticipant>(0);
			if ( currentThread != null ) {
				participants = currentThread.getParticipants();
				int userIds[] = new int[participants.size()];
				int i = 0;
				Iterator<STParticipant> iter = participants.iterator();
        
				while ( iter.hasNext() && i < userIds.length) 
					userIds[i++] = iter.next().getId();
			}
			
			Map<String, Object> contextData = new HashMap<String, Object>();
        
			// "value" is the participant count, which is 0 when the thread is not found.
			contextData.put("value", String.valueOf(participants.size()));
			if ( drugs.equals("") == false )
				contextData.put("RXDrugId", drugs);
			// Ids are added only when positive, so the -1 left by a failed last-message lookup is
			// left out.
			if ( threadId > 0 )
				contextData.put("ThreadId", String.valueOf(threadId));
			if ( messageId > 0 )
				contextData.put("MessageId", String.valueOf(messageId));
			STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationView, CLConstants.CLControl.ResendButton, contextData);
		}
		catch (EPOCException e) {
			EPOCLogger.e("Failed to log drugs in common logging");
		}
	}
	
	
	
	/**
	 * Adapter callback; the dialog is built from the message id and this fragment's thread id.
	 */
	@Override
	public void onResend(STMessage message) {
		showResendAlert(message);
	}
	
	private void showResendAlert(STMessage message)
	{
		ResendModeDialog.newInstance(message.getMessageId(),getThreadId()).show(getFragmentManager(), "ResendModeDialog");
	}
	
	/**
	 * Deletes the draft message; when it belongs to a draft thread, the hosting activity is also
	 * finished.
	 */
	private void deleteDraftMessage(STMessage message){

		try {
			STDataManager mgr = STAppControl.getInstance().getDatabase();
			mgr.deleteDraftMessage(message.getMessageId());

			if (message.isDraftThread()) {
				if (activity() != null){
					activity().finish();
				}
			}
		}
		catch (EPOCException e) {
			EPOCLogger.e("Exception: " + e, e);
		}
	}
	
	/**
	 * Records the draft as saved in the progress tracker, then sends a create-thread request for a
	 * new-thread draft or a reply request for a reply draft. Both create-thread variants share one
	 * listener, while each reply variant has its own.
	 */
	private void resendData(STMessage message)
	{
		
		// only draft messages (state 4) can be re-sent
		if (message.getState() != 4) return;
        
		
		try {
			// Re-send applies both to new-thread drafts and to reply drafts.
			 segs = message.getMessageSegments();
			NetworkRequest.NetworkResponseListener listener;
			
			// Recorded before any request is sent, so a failure in the progress tracker's later
			// callbacks still has this entry to update.
			STAppControl.getInstance().getProgressTracker().setDraftSaved(getThreadId(), message.getMessageId());
			listener = new NetworkRequest.NetworkResponseListener() {
				
				@Override
				public void onSuccess(NetworkRequest req, Object obj) {
					NetReqCreateThread.CreateThreadResult retData = (NetReqCreateThread.CreateThreadResult) obj;
					
					// Only error code 0 proceeds: it stores the new id, syncs with drug logging,
					// and marks the upload against the draft's message id. Any other code updates
					// nothing.
					if (retData.getErrorCode() == 0) {
						mNewThreadId = retData.getMessageId();
						sync(true);		
						STAppControl.getInstance().getProgressTracker().setMessageUploaded(getThreadId(), retData.getMessageId(), message.getMessageId());
					}
					
				}

				@Override
				public boolean onError(NetworkRequest req, STError err) {
					STAppControl.getInstance().getProgressTracker().setMessageFailed(getThreadId(), -1, message.getMessageId());
					return handleError(err, req);
				}
			};
			
			// A draft thread means a whole new conversation must be created; otherwise the draft
			// is a reply in an existing thread.
			if (message.isDraftThread()) {
				STMessageThread draftThread = getDraftThread(message.getMessageThreadId());
				// If the draft thread cannot be loaded, nothing is sent and the thread state is
				// left unchanged.
				if (draftThread != null) {
					

		            // state 1 = sending
		            STAppControl.getInstance().getDatabase().updateThreadState(message.getMessageThreadId(), 1);
		            
		            
		            // Recipients are the participants' user ids, taken in participant order.
		            int[] sendTo = new int[draftThread.getParticipantCount()];
					ArrayList<STParticipant> participants = draftThread.getParticipants();
					for (int loop1 = 0; loop1 < draftThread.getParticipantCount(); loop1++)
						sendTo[loop1] = participants.get(loop1).getUserId();
	
					
					// Only a single segment of type "attachment" takes the photo path, sent under
					// a temporary name built from the message id, so message 57 becomes "57draft".
					// Any other mix is sent as a plain create-thread request.
					if (segs.size() == 1 && segs.get(0).getFragmentType().equals("attachment")) {
						String tempFileName = String.format("%ddraft", message.getMessageId());
                    	segs = new ArrayList<STMessageSegment>();
                    	segs.add(STAppControl.getInstance().getPhotoManager().generateDraftPhotoSegment(tempFileName));
						new NetReqCreatePhotoThread(sendTo, draftThread.getSubject(), segs,
								message.getMessageThreadId(), tempFileName).setOnResponseListener(listener).send();
					}
					else
						new NetReqCreateThread(sendTo, draftThread.getSubject(), segs,
							message.getMessageThreadId()).setOnResponseListener(listener)
							.send();
				}
	        }
			else {
	            // Captured as final so the reply callbacks can pass it to logDrugList.
	            final int messageThreadId = message.getMessageThreadId();
	            // state 1 = sending
	            STAppControl.getInstance().getDatabase().updateDraftMessageState(message.getMessageId(), 1);
	            
	            
	            if (segs.size() == 1 && segs.get(0).getFragmentType().equals("attachment")) {
					
					String tempFileName = String.format("%ddraft", message.getMessageId());
                	segs = new ArrayList<STMessageSegment>();
                	segs.add(STAppControl.getInstance().getPhotoManager().generateDraftPhotoSegment(tempFileName));
					new NetReqReplyWithPhoto(message.getMessageId(),
							message.getMessageThreadId(),
							segs).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
								
								@Override
								public void onSuccess(NetworkRequest req, Object obj) {
									NetReqReplyWithPhoto.ReplyResult retData = (NetReqReplyWithPhoto.ReplyResult) obj;
									if (retData != null) {
										// Drug logging needs error code 0, but setMessageUploaded
										// runs for any non-null result.
										if (retData.getErrorCode() == 0)
											logDrugList(segs, messageThreadId, retData.getMessageId());
										STAppControl.getInstance().getProgressTracker().setMessageUploaded(getThreadId(), retData.getMessageId(), message.getMessageId());
									}
								}

								@Override
								public boolean onError(NetworkRequest req, STError err) {
									STAppControl.getInstance().getProgressTracker().setMessageFailed(getThreadId(),-1, message.getMessageId());
									return handleError(err, req);
								}
								
							}).send(this);
				}
				else
					new NetReqReply(message.getMessageThreadId(), segs,
						message.getMessageId())
						.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

							@Override
							public void onSuccess(NetworkRequest req, Object obj) {
								NetReqReply.ReplyResult retData = (NetReqReply.ReplyResult) obj;
								// Drug logging needs error code 0, but setMessageUploaded runs for
								// any result.
								if (retData.getErrorCode() == 0)
									logDrugList(segs, messageThreadId, retData.getMessageId());
								STAppControl.getInstance().getProgressTracker().setMessageUploaded(getThreadId(), retData.getMessageId(), message.getMessageId());
							}

							@Override
							public boolean onError(NetworkRequest req, STError err) {
								STAppControl.getInstance().getProgressTracker().setMessageFailed(getThreadId(),-1, message.getMessageId());
								return handleError(err, req);
							}
						}).send(this);
			}
		} catch (EPOCException e) {
			EPOCLogger.e("Re-send operation failed.");
		}
	}

	
	
	/**
	 * Queries the thread and its message cursor in doInBackground, then swaps the cursor into the
	 * adapter on the main thread in onPostExecute. The fields pass the results between those two
	 * steps.
	 */
	private class MsgListCursorLoader extends AsyncTask<Void, Void, Integer> {
		private Cursor newCursor = null;
		private boolean notFound = false;
		private int mLastNormalMessageId = -1;
		
		@Override
		protected void onPreExecute() {
			STAppControl.getInstance().logTime("MsgListFragment preExecute " + getThreadId());
			ListView lv = (ListView) viewMain.findViewById(R.id.msglist_list);
			}

		@Override
		protected Integer doInBackground(Void... nothing) {
			STDataManager mgr = STAppControl.getInstance().getDatabase();
			try
			{
				// A missing thread sets notFound, so onPostExecute keeps the current cursor.
				STMessageThread currentThread = mgr.getMessageThread(getThreadId(), getArguments().getBoolean("isDraft", false));
				if(currentThread != null)
				{
					mLastNormalMessageId = currentThread.getLastNormalMessageId();
					newCursor = mgr.getMessageCursor(getThreadId(), getArguments().getBoolean("isDraft", false));
				}
				else
					notFound = true;
				
			} catch (EPOCDBException e) {
				EPOCLogger.e("database", "There was a db exception!!!", e);
				
				Bundle extras = new Bundle();
				extras.putString(getActivity().getString(R.string.db_corruption_error_key),
						getActivity().getString(R.string.db_corruption_error_chats));
				// handleErrorAsync is used because this runs off the main thread; newCursor stays
				// null and notFound stays false.
				handleErrorAsync(DBErrorHandler.errorCodeForDBException(e), extras);
			}
			
			// The returned value is not used by onPostExecute.
			return new Integer(1);
		}

		@Override
		protected void onPostExecute(Integer nada) {
			boolean success = true;

			// A detached fragment or a missing thread leaves the adapter untouched. After a
			// database exception, newCursor is null and the adapter is given a null cursor.
			if (getActivity() == null || notFound) {
				success = false;
			}
			else if (adap != null) {
				adap.changeCursor(newCursor);
				if (isReload == false) resetListPosition();
				isReload = true;
				STAppControl.getInstance().logTime("MsgListFragment postExecute");
			}
			else {
				EPOCLogger.e("MsgListFragment logic is broken. Cannot be here!");
				success = false;
			}

			// A cursor that was not handed to the adapter is closed here, so it is not left open.
			if (!success
					&& newCursor != null) {
				newCursor.close();
				newCursor = null;
			}

		}
	}
	
	/**
	 * Returns the first colleague whose USER_ID matches, or null when there is none or the query
	 * fails.
	 */
	private STColleague getColleague(int userId) 
	{
		String selection = STDataManager.buildWhereClauseForColumn("USER_ID", String.valueOf(userId));
		STColleague colleague = null;
		
		try {
			ArrayList<STColleague> colleagues = STAppControl.getInstance().getDatabase().getColleagues(selection, null);
			
			if (colleagues != null && !colleagues.isEmpty())
				colleague = colleagues.get(0);
		}catch (EPOCException epocE) {
			EPOCLogger.e("MsgListFragment: Couldn't get the colleague by userId", String.valueOf(userId));
			}

		return colleague;
	}

	/**
	 * Fragment-manager tags for the three facesheet dialogs shown below.
	 */
	public static final String ALERT_FACESHEET_EXPIRED_TAG = "LinkExpiredAlert";
	public static final String ALERT_FACESHEET_VERIFY_TAG = "VerifyToViewAlert";
	public static final String ALERT_FACESHEET_UNVERIFIABLE_TAG = "UnableToVerifyToViewAlert";
	
	private void showFacesheetExpiredAlert(ChatAdapter.FacesheetHolder facesheetHolder) {
		// The stored expiration date string is parsed and reformatted as MM-dd-yyyy before it is
		// inserted into the alert text.
		String dateString = STMUtil.formatSimpleDate(STDataManager.stringDateToDate(facesheetHolder.bubble.getExpirationDate()), "MM-dd-yyyy");
		
		String body = getResources().getString(R.string.fs_link_expired_text, dateString);
		
		STAlertDialog.Builder b = new STAlertDialog.Builder(activity()).addText(body).addPositiveButton(R.string.ok).addTitle(R.string.fs_link_expired_title);
		b.create().show(getFragmentManager(), ALERT_FACESHEET_EXPIRED_TAG);
	}
	
	private void showFacesheetVerifyAlert() {
		// NPI holders get a dialog whose button starts verification for "viewFacesheet"; other
		// users get only an informational alert.
		if (STUser.getCurrentUser().isNpiHolder()) {
			STSpecialDialog specialDialog = STSpecialDialog.newInstance(R.drawable.ic_special_dialog_verify_as_provider, R.string.verify_as_a_provider, R.string.fs_verify_text, R.string.ln_menu_verify, -1);
			specialDialog.setButton1ClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					STAppControl.getInstance().getInitManager().startVerification("viewFacesheet");
				}
			});
			specialDialog.show(getFragmentManager(), ALERT_FACESHEET_VERIFY_TAG);
		}
		else {
			STAlertDialog.Builder b = new STAlertDialog.Builder(activity()).addText(R.string.fs_verified_only_text).addPositiveButton(R.string.okButton).addTitle(R.string.fs_verified_only);
			b.create().show(getFragmentManager(), ALERT_FACESHEET_UNVERIFIABLE_TAG);
		}
	}
	
	
	
}
