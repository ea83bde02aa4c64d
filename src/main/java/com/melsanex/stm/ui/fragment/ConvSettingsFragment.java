/*
 * Shows the settings screen for one message thread, covering the notification toggle, topic
 * editing, the participant list, and the leave, add-participant and delete actions. The thread id
 * and draft flag come from the arguments set in newInstance. setLocalVars loads the thread and
 * derives the subscription and ownership flags, and every refresh path reads those fields: view
 * creation, onResume, both local broadcast receivers and a one-minute timer. User actions send
 * network requests, update local state and the views, and report outcomes to the host activity
 * through its fragment bus. Receivers and the timer are active only between onResume and onPause.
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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.data.DirectoryResultInterface;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusDeleteCancelNotify;
import com.melsanex.stm.bus.STBusDeleteEnableNotify;
import com.melsanex.stm.bus.STBusShowConvSettings;
import com.melsanex.stm.bus.STBusUnsubscribed;
import com.melsanex.stm.bus.STBusUpdateTitle;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.model.STParticipant;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagues;
import com.melsanex.stm.io.net.messages.NetReqAddParticipantsToThread;
import com.melsanex.stm.io.net.messages.NetReqChangeTopic;
import com.melsanex.stm.io.net.messages.NetReqDeleteThreads;
import com.melsanex.stm.io.net.messages.NetReqGetFacesheetPermissionsForUsers;
import com.melsanex.stm.io.net.messages.NetReqSetThreadNotification;
import com.melsanex.stm.io.net.messages.NetReqUnsubscribe;
import com.melsanex.stm.ui.ColleagueDetailsActivity;
import com.melsanex.stm.ui.ColleaguePickerActivity;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.ParticipantAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STChatThreadListManager;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Conversation settings screen
 * 
 */
public class ConvSettingsFragment extends STBaseFragment {
	/**
	 * Passed to startActivityForResult in showPicker and matched in onActivityResult; any other
	 * request code is forwarded to the superclass.
	 */
	private static final int REQUEST_CODE_PICK_COLLEAGUE = 2;
	/**
	 * Tags under which each confirmation dialog is shown through a fragment manager.
	 */
	private static final String ALERT_DELETEMSG_TAG = "ConvSettingsFragment.ALERT_DELETEMSG_TAG";
	private static final String ALERT_UNSUBSCRIBE_TAG = "ConvSettingsFragment.ALERT_UNSUBSCIBE_TAG";
	private static final String ALERT_REJOIN_WARNING_TAG = "ConvSettingsFragment.ALERT_REJOIN_WARNING_TAG";
	private static final String PERMISSION_ALERT_TAG = "ConvSettingsFragment.PERMISSION_ALERT_TAG";

	private View mView;
	private ParticipantAdapter mAdap;
	/**
	 * Read from the arguments in setLocalVars and used as the thread id for the notification,
	 * topic and delete-notification requests.
	 */
	private int mThreadId;
	/**
	 * Chooses the lookup path in setLocalVars; drafts are always read from the database.
	 */
	private boolean isDraft;
	private STMessageThread mThread;
	/**
	 * Gates the leave and add actions and topic editing. Confirming leave sets it false before the
	 * server answers, and cancelling that dialog sets it true.
	 */
	private boolean mIsSubscribed;
	/**
	 * True for drafts or when the thread creator equals the current user; combined with
	 * mIsSubscribed it decides whether the topic is editable.
	 */
	private boolean mIsMyThread = false;
	private BroadcastReceiver mVerifReceiver = null;
	private RefreshBroadcastReceiver mRefreshReceiver = null;
	private ColleaguesUpdateReceiver mColleaguesReceiver = null;
	/**
	 * True while the topic field has focus. Refreshes then skip updateTopicEditText, so the text
	 * being typed is not replaced.
	 */
	private boolean isEditingTopic = false;
	/**
	 * Recreated in startStatusCheckTimer on each resume and cancelled in onPause.
	 */
	private Timer mStatusCheckTimer;
	/**
	 * Shown and hidden around the add-participant request on the paginated path.
	 */
	private ProgressBar progressBar;
	private Handler handler;
    private int progress = 0;

	/**
	 * Create new instance of this fragment
	 * 
	 * @param currentThreadId
	 *            thread id
	 * @param isDraft
	 *            whether the thread is a draft
	 * @return ConvSettingsFragment instance
	 */

	public static ConvSettingsFragment newInstance(int currentThreadId, boolean isDraft) {
		// The argument keys written here must match those read back in setLocalVars.
		ConvSettingsFragment fragment = new ConvSettingsFragment();
		Bundle args = new Bundle();
		args.putInt("currentThreadId", currentThreadId);
		args.putBoolean("isDraft",  isDraft);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Runs before inflation so mThread and the flags are known before any view is configured.
		super.onCreateView(inflater, container, savedInstanceState);
		setLocalVars();

		mView = inflater.inflate(R.layout.frag_conv_settings, container, false);

		progressBar = (ProgressBar)mView.findViewById(R.id.progressBar);
		handler = new Handler();

		// When the thread cannot be loaded, the host activity is finished and the bare layout is
		// returned with no listeners attached.
		if (this.mThread == null) {
			Activity currentActivity = getActivity();
			if (currentActivity != null) {
				currentActivity.finish(); // bring back to conversation screen
			}
			return mView;
		}
		// Buttons
		setupButtons();

		// Notifications for this thread
		CheckBox notificationBox = (CheckBox) mView.findViewById(R.id.frag_conv_sets_notification);
		// Only a stored value of 1 shows as checked; any other value shows as unchecked.
		notificationBox.setChecked(mThread.getNotificationOn() == 1);
		// The listener is attached after setChecked, so the initial state does not send a request.
		notificationBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Each toggle sends a request at once; the checkbox is not reverted here if the
				// request fails.
				new NetReqSetThreadNotification(mThreadId, isChecked).send(ConvSettingsFragment.this);
			}
		});

		EditText topicEditText = (EditText)mView.findViewById(R.id.frag_conv_sets_topic);
		topicEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Posting requestFocus to the root view moves focus off the EditText, which fires
				// the focus listener below and commits the topic.
				Handler keyBoardHandler = new Handler();
				keyBoardHandler.post(new Runnable(){
					@Override
					public void run() {

						mView.requestFocus();	//force focus to change for EditField focus change listener
					}
				});
        		STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationsSettingsView, CLConstants.CLControl.TopicButton);
        		// Returning false leaves the editor action to its default handling.
        		return false;
            }
		});
		// Losing focus with non-blank text commits it through changeTopic. Blank text clears the
		// field and redraws it from the thread. Gaining focus marks the topic as being edited.
		topicEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus){
				EditText tv = (EditText) v;
				
				int color = getActivity().getResources().getColor(R.color.purple);
				
				if(!hasFocus){
					// Whitespace is trimmed first, so text such as three spaces counts as empty.
					if(tv.getText().toString().trim().length() > 0){
						isEditingTopic = false;
						//change the topic
						changeTopic();
					}else{
						// Clears the whitespace, then rebuilds both topic views from the stored
						// subject.
						tv.setText("");
						updateTopicEditText();
					}
				}
				else{
					isEditingTopic = true;
				}
				
				// Colour and cursor are applied on every focus change, whichever branch ran.
				tv.setTextColor(color);
				tv.setCursorVisible(true);
			}
		});

		//Fill list and Topic
		if(mThread != null){
			// The topic is drawn before the participant list loads in the background.
			updateTopicEditText();
			fillList();
		}else{
			EPOCLogger.e("ConvSettingsFragment", "Aha! onCreateView without the thread in the db.");
		}

		return mView;
	}

	/**
	 * Posts to the UI thread so network callbacks can call it from any thread; it does nothing
	 * once the fragment is detached from its activity.
	 */
	public void toggleProgressBar(boolean enable) {
		Activity currentActivity = getActivity();
		if (currentActivity == null) {
			return;
		}
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The boolean is used by the posted runnable, which runs later on the UI thread.
				progressBar.setVisibility(enable ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering Receivers
		mRefreshReceiver = new RefreshBroadcastReceiver();
		// These action strings must match the ones used by whatever sends the broadcasts.
		IntentFilter intentFilter = new IntentFilter("messageThreadDataRefresh");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mRefreshReceiver, intentFilter);

		mColleaguesReceiver = new ColleaguesUpdateReceiver();
		IntentFilter colleagueIntentFilter = new IntentFilter("colleagueDataRefresh");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mColleaguesReceiver, colleagueIntentFilter);

		// Refresh participants and topic
		if(mThread != null){
			// Reloads participants on every resume, so changes made in other screens, such as the
			// colleague picker, appear here.
			fillList();
			
			// Skips the topic refresh while the user is typing, so the input is kept.
			if(!isEditingTopic){
				updateTopicEditText();
			}
			
		}

		// The timer's first run has zero delay, so the list loads again right after this.
		startStatusCheckTimer();
	}

    @Override
    public void onPause() {
    	
    	// Stops the periodic refresh before the receivers are removed.
    	mStatusCheckTimer.cancel();
    	 
    	 
    	checkAndUnregisterLocalReceiver(mRefreshReceiver);
		checkAndUnregisterLocalReceiver(mColleaguesReceiver);
		
		super.onPause();
    }

    @SuppressWarnings("deprecation")
	@Override
	public void onDestroy() {
		super.onDestroy();
		// checkAndUnregisterLocalReceiver skips null, so this is harmless when no receiver was
		// set.
		checkAndUnregisterLocalReceiver(mVerifReceiver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_PICK_COLLEAGUE) {
			if (resultCode == Activity.RESULT_OK) {
				// A missing extra yields -1, which is then used as the user id.
				final int userId = intent.getIntExtra("xtraColleagueId", -1);
				// Threads that carry a facesheet need a server permission check before the
				// colleague is added. Other threads add the colleague directly.
				if (STAppControl.getInstance().getDatabase().threadHasFacesheet(mThreadId)) {
					checkFacesheetPermissions(userId);
				} else {
					addParticipantById(userId);
					STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.selected, CLConstants.CLView.STMAddColleaguesToConversationView, "view", String.valueOf(userId), "Id");
				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

    @Override
    public String getScreenName(){
        return "AddParticipant";
    }

    // Private methods

	/**
	 * Sets button stuff
	 */
	private void setupButtons() {

		// Leave conversation
		LinearLayout leaveLayout = ((LinearLayout) mView.findViewById(R.id.frag_conv_sets_leave_layout));
		// setupButtons also runs after leaving and on every refresh broadcast; each call replaces
		// the click listeners and reapplies the enabled state.
		leaveLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click is ignored when not subscribed, in addition to the layout being
				// disabled.
				if(mIsSubscribed)
					unsubscribe();
			}
		});
		// setEnabled recurses, so the layout's icon and label children are greyed out too.
		setEnabled(leaveLayout, mIsSubscribed);
		

		// Add participant
		LinearLayout addLayout = ((LinearLayout) mView.findViewById(R.id.frag_conv_sets_add_layout));
		// Made visible unconditionally; the subscription check at the end of this method only
		// disables it.
		addLayout.setVisibility(View.VISIBLE);
		addLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationsSettingsView, CLConstants.CLControl.AddParticipantButton);
				// Adding goes through the rejoin warning, which then opens the picker.
				showRejoinWarning();
			}
		});

		LinearLayout deleteLayout = ((LinearLayout) mView.findViewById(R.id.frag_conv_sets_delete_layout));
		deleteLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDelete();
			}

		});
		//Adding participants is disabled when not subscribed
		if(!mIsSubscribed)
			setEnabled(addLayout, false);

	}

	/**
	 * Asks for delete confirmation
	 */
	private void confirmDelete() {
		// Opens a confirmation dialog; only the positive button starts the delete, and the
		// negative listener does nothing.
		final STAlertDialog alertDialog = new STAlertDialog.Builder(getActivity()).addText(R.string.deleting_a_conversation_text).addPositiveButton(R.string.delete)
				.addNegativeButton(R.string.no).addTitle(R.string.delete_conversations).create();
		
		alertDialog.setNegativeButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
			}
		});
		
		alertDialog.setPositiveButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The user may confirm after the fragment detached or after a reload left no
				// thread, so both are checked at click time.
				if(activity() == null || mThread == null) {
					return;
				}
				
				// The delete request is built from the thread's map of thread id to last message
				// id.
				final HashMap<Integer, Integer> threadIdVsLastMessageIdMap = mThread.getThreadAndLastMessageIdMap();	

				// The enable notice is sent before the request. While the fragment is still
				// active, success later sends a cancel notice that carries this thread id, and an
				// error sends one without ids.
				activity().getFragmentBus().send(new STBusDeleteEnableNotify());
							
				new NetReqDeleteThreads(threadIdVsLastMessageIdMap).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

					@Override
					public void onSuccess(NetworkRequest request, Object response) {
						// The sync runs even if the fragment is gone; only the UI work below needs
						// isActive.
						STAppControl.getInstance().performSync(true, false, false);
						
						if(isActive()) {
							STBusDeleteCancelNotify busObj = new STBusDeleteCancelNotify();
							busObj.setThreadIds(new int[] { mThreadId });
							activity().getFragmentBus().send(busObj);
							// After a successful delete the host activity closes, leaving this
							// screen.
							activity().finish();
						}
					}

					@Override
					public boolean onError(NetworkRequest request, STError error) {
						if(isActive()){
							activity().getFragmentBus().send(new STBusDeleteCancelNotify());
						}
						// Error handling is left to the shared handleError, whose result is
						// returned to the request.
						return handleError(error, request);
					}

				}).send();

				
		// Tracked when the user confirms, without waiting for the response.
		STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationsSettingsView, CLConstants.CLControl.DeleteButton, 1, "value");

			}
		});
	
		alertDialog.show(getActivity().getSupportFragmentManager(), ALERT_DELETEMSG_TAG);
	}

	/**
	 * Sets the state variables for the fragment
	 */
	
	
	
	public void setLocalVars() {
		// Requires the arguments bundle set by newInstance; without it the reads below fail.
		Bundle bundle = getArguments();
		mThreadId = bundle.getInt("currentThreadId");
		isDraft = bundle.getBoolean("isDraft");

		// If a lookup throws, mThread and the subscription flags keep their previous values, so a
		// failed reload leaves the last loaded thread on screen.
		try {
			// Non-draft threads come from the in-memory thread list manager when the pagination
			// toggle is on, and from the database otherwise.
			if (!isDraft) {
				if (STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION")) {
	   				mThread = STAppControl.getChatThreadListManagerInstance().getThreadByThreadId(mThreadId);
				} else {
					mThread = STAppControl.getInstance().getDatabase().getMessageThread(mThreadId, isDraft);
				}
			} else {
				mThread = STAppControl.getInstance().getDatabase().getMessageThread(mThreadId, isDraft);
			}
			
			if (mThread != null) {
				if (mThread.isDraft()) {
					// A draft always counts as subscribed and owned, so its topic is editable.
					mIsSubscribed = true;
					mIsMyThread = true;
				} else {
					mIsSubscribed = !mThread.isUnsubscribed();
					// The current user id is stored as a string and parsed here for comparison
					// with the creator id.
					if (mThread.getCreatedBy() == Integer.parseInt(STUser.getCurrentUser().userID())) {
						mIsMyThread = true;
					}
				}
			} else {
				// mThread stays null here; onCreateView then finishes the activity, and the
				// receivers skip their refresh.
				EPOCLogger.e("Cannot find thread to display");
			}
		} catch (EPOCException e) {
			EPOCLogger.e("ConvSettings: Couldn't get the thread");
		}
	}

	private void changeTopic() {
		// Cleared here as well, so later refreshes may redraw the topic views.
		isEditingTopic = false;
		
		EditText et = (EditText)mView.findViewById(R.id.frag_conv_sets_topic); 
		String messageString = et.getText().toString();
		// Text equal to the current subject is replaced by null. For example, subject "Rounds" and
		// text "Rounds" send and store null.
		if ((mThread.getSubject() != null) && messageString.equals(mThread.getSubject())) {
			messageString = null;
		}
		
		//Update the title bar
		((STBaseFragmentActivity)getActivity()).getFragmentBus().send(new STBusUpdateTitle(messageString));

		mThread.setSubject(messageString);
		new NetReqChangeTopic(mThreadId, messageString).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
			@Override
			public void onSuccess(NetworkRequest request, Object response) {
				if (null != response) {
					// The response is read as an Integer code; any non-zero value is only logged.
					if (0 != ((Integer) response).intValue()) {
						EPOCLogger.e("ConvSettingsFragment", "Response: error code = " + response);
					}
				}

			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				return handleError(error, request);
			}
		}).send();

		STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationsSettingsView, CLConstants.CLControl.TopicButton);
	}
	private void updateTopicEditText(){
		// Editing needs both ownership and subscription.
		boolean canEditTopic = mIsMyThread && mIsSubscribed;
		if(mThread != null){
			String topic = mThread.getSubject();

			if (topic == null) {
				topic = "";
			}
			
			EditText topicEditText = (EditText)mView.findViewById(R.id.frag_conv_sets_topic); 
			TextView topicTextView = (TextView)mView.findViewById(R.id.frag_conv_sets_topic_name);
			// Both views start hidden. A non-empty topic is shown read-only in the TextView. An
			// empty topic shows the EditText only when editable. Otherwise both stay hidden.
			topicEditText.setVisibility(View.GONE);
			topicTextView.setVisibility(View.GONE);
					
			if (canEditTopic || !topic.equals("")) {
			 
				if (!canEditTopic && topic.equals("")) {
					//Set disabled
					topicEditText.setVisibility(View.GONE);
				} else if(topic.equals("")){
					//Set empty
					topicEditText.setVisibility(View.VISIBLE);
				}else{
					//Set topic
					topicTextView.setText(topic);
					topicTextView.setVisibility(View.VISIBLE);
				}

			}
		}			 
	}

	private void unsubscribe() {
		// The activity is read before the isActive check so the dialog callbacks can use it.
		final STBaseFragmentActivity acti = (STBaseFragmentActivity) getActivity();
		
		if (!isActive()) {
			return;
		}

		// Alert
		final STAlertDialog alertDialog = new STAlertDialog.Builder(acti).addText(R.string.leave_warning_text).addPositiveButton(R.string.leave)
				.addNegativeButton(R.string.cancel).addTitle(R.string.leave_warning_title).create();
		
		// On confirm, the local state changes at once whatever the server replies; a failed
		// request is not reported, because onError returns false.
		alertDialog.setPositiveButtonListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				if(!isActive()) {
					//fragment doesn't exist anymore, so forget it
					return;
				}

				try {
					if (mThread != null) {
						// The unsubscribe request uses the same thread id to last message id map
						// as delete.
						final HashMap<Integer, Integer> threadIdVsLastMessageIdMap = mThread.getThreadAndLastMessageIdMap();	
					
						new NetReqUnsubscribe(threadIdVsLastMessageIdMap).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
							@Override
							public void onSuccess(NetworkRequest request, Object response) {
								if(activity() != null) {
									// On success the host is told through the bus; nothing is sent
									// if the activity is gone by then.
									activity().getFragmentBus().send(new STBusUnsubscribed(true));
								}
							}  

							@Override
							public boolean onError(NetworkRequest request, STError error) {
								return false;
							}

						}).send();
					}
					// we are no longer subscribed
					mIsSubscribed = false;

					//Update buttons
					setupButtons();

					//update topic edit to be disabled
					updateTopicEditText();

					STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationsSettingsView, CLConstants.CLControl.LeaveConversationButton);

				} catch (Exception e) {
					EPOCLogger.e("ConvSettings: Failed to unsubscribe.");
				}
			}
		});

		alertDialog.setNegativeButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(!isActive()) {
					//fragment doesn't exist, anymore, so forget it
					return;
				}
				// Cancelling reenables the leave layout and resets the flag.
				LinearLayout leaveLayout = ((LinearLayout) mView.findViewById(R.id.frag_conv_sets_leave_layout));
				mIsSubscribed = true;
				setEnabled(leaveLayout,mIsSubscribed);

			}
		});
	
		alertDialog.show(acti.getSupportFragmentManager(), ALERT_UNSUBSCRIBE_TAG);
	}

	private void showRejoinWarning() {
		
		// The warning shows until the user taps OK once, which stores the acceptance; after that
		// the picker opens directly.
		if(!STAppControl.getInstance().getPreferenceManager().getRejoinWarningAccepted()){
			STAlertDialog alertDialog = new STAlertDialog.Builder(activity()).addText(R.string.rejoin_warning_text).addPositiveButton(R.string.ok)
					.addTitle(R.string.rejoin_warning_title).create();
		
			alertDialog.setPositiveButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Acceptance is saved before the picker opens, so the warning never shows
					// again.
					STAppControl.getInstance().getPreferenceManager().setRejoinWarningAccepted(true);
					showPicker();
					
					STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMAddParticipantAlertView, CLConstants.CLControl.OkButton);
				}
			});
				
			alertDialog.show(getFragmentManager(), ALERT_REJOIN_WARNING_TAG);	
			STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMAddParticipantAlertView);
		}else{
			showPicker();
		}
		
	}

	/**
	 * Opens the colleague picker, excluding current participants
	 */

	public void showPicker() {
		FragmentActivity activity = getActivity();
		if (activity != null && mThread != null) {

			Intent intent = new Intent(getContext(), ColleaguePickerActivity.class);

			try {
				// Only participants still subscribed are sent as the exclusion list, so people who
				// left can be picked again.
				ArrayList<STParticipant> participants = mThread.getParticipants();
				ArrayList<Integer> participantIdList = new ArrayList<Integer>();
				for (STParticipant p : participants) {
					if (p.getUnsubscribed() == 0)
						participantIdList.add(p.getUserId());
				}
				intent.putIntegerArrayListExtra("xtraColleagueIdList", participantIdList);
				// The chosen colleague comes back through onActivityResult with the same request
				// code.
				startActivityForResult(intent, REQUEST_CODE_PICK_COLLEAGUE);
			} catch (EPOCException e) {
				EPOCLogger.e("ConvSettings: can't get participants");
			}
		} else {
			EPOCLogger.e("ConvSettings: In showPicker method getActivity() = " + activity);
			EPOCLogger.e("ConvSettings: In showPicker method mThread = " + mThread);
		}

	}

	private void showFacesheetPermissionAlert(final int userId) {
		try {
			STColleague colleague = STAppControl.getInstance().getDatabase().getColleague(userId);
			// The full name fills both format placeholders, each with a trailing space; for "Ann"
			// and "Lee" both become "Ann Lee ".
			String dynamicText = String.format(getResources().getString(R.string.fs_permission_alert_text), 
					(colleague.getFirstName() + " " + colleague.getLastName() + " "), 
					(colleague.getFirstName() + " " + colleague.getLastName() + " "));
	
			STAlertDialog permissionAlert = new STAlertDialog.Builder(activity())
					.addPositiveButton(R.string.ok)
					.addNegativeButton(R.string.cancel)
					.addText(dynamicText)
					.addTitle(R.string.fs_permission_alert_title)
					.create();
			// Only OK adds the participant; no cancel listener is set.
			permissionAlert.setPositiveButtonListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					addParticipantById(userId);
					STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.selected, CLConstants.CLView.STMAddColleaguesToConversationView, "view", String.valueOf(userId), "Id");
			
				}
			});
	
			permissionAlert.show(getFragmentManager(), PERMISSION_ALERT_TAG);
		} catch (EPOCDBException e) {
			EPOCLogger.e("Failed to read a colleague");
		}
	}

	private void checkFacesheetPermissions(final int userId) {
		// The response maps user ids to permission flags. For example {42=true} adds user 42 at
		// once, while {42=false} shows the sharing alert first.
		new NetReqGetFacesheetPermissionsForUsers(userId).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

			@Override
			public void onSuccess(NetworkRequest request, Object response) {
				// Skips the result when the fragment is no longer active.
				if(response != null && isActive()) { //need to make sure the fragment didn't disappear
					HashMap<Integer, Boolean> idBooleanMap = (HashMap<Integer, Boolean>)response;
					boolean hasPermission = idBooleanMap.get(userId);

					if(hasPermission) {
						//go ahead and add the participant
						addParticipantById(userId);
						STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.selected, CLConstants.CLView.STMAddColleaguesToConversationView, "view", String.valueOf(userId), "Id");
					} else {
						//show alert about sharing facesheet
						showFacesheetPermissionAlert(userId);

					}
				}
			}

			@Override
			public boolean onError(NetworkRequest request, STError error) {
				return handleError(error, request);
			}

		}).send();
	}
	
	private void addParticipantById(final int userId) {

		// With pagination on, the colleague is read on the calling thread and the request reports
		// back through a listener. Otherwise both run in an AsyncTask and a full sync follows.
		if (STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION")) {
			STDataManager dbHandler = STAppControl.getInstance().getDatabase();
			
			if (dbHandler != null) {
				String whereClause = null;
				// Builds a filter on the USER_ID column for the picked id.
				whereClause = STDataManager.buildWhereClauseForColumn("USER_ID", String.valueOf(userId));
				try {
					ArrayList<STColleague> users = dbHandler.getColleagues(whereClause, null);
					
					// When no colleague row matches, nothing is sent and no progress is shown.
					if ((users != null) && !users.isEmpty()) {
						toggleProgressBar(true); //Show progress
						new NetReqAddParticipantsToThread(mThread.getThreadId(), users).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

							@Override
							public void onSuccess(NetworkRequest request, Object response) {
								//sync colleagues, then refresh the thread list to update participants
								new NetReqSyncColleagues().send();
								
								// After the add succeeds, colleagues are synced and the thread
								// list reloads. The host is asked to show the settings again
								// whether the reload succeeds or fails, and the progress bar hides
								// in both cases.
								STAppControl.getChatThreadListManagerInstance().getThreadListReq(1, new STChatThreadListManager.ResultHandler() {
									@Override
									public void onSuccess(java.lang.Object o) {
										if (activity() != null) {
											activity().getFragmentBus().send(new STBusShowConvSettings(false));
										}
										toggleProgressBar(false); //Get rid of the progress
									}

									@Override
									public void onFailure(STError error) {
										if (activity() != null) {
											activity().getFragmentBus().send(new STBusShowConvSettings(false));
										}
										toggleProgressBar(false); //Get rid of the progress
									}
								});
							}

							@Override
							public boolean onError(NetworkRequest request, STError error) {
								// A failed add only hides the progress; returning false leaves the
								// error unhandled.
								toggleProgressBar(false); //Get rid of the progress
								return false;
							}

						}).send(this);
						
					}
				} catch (EPOCException e) {
					EPOCLogger.e("ConvSettings: can't add participant");
				}
			}
		
		} else {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					STDataManager dbHandler = STAppControl.getInstance().getDatabase();
					if (dbHandler != null) {
						String whereClause = null;
						whereClause = STDataManager.buildWhereClauseForColumn("USER_ID", String.valueOf(userId));
						try {
							ArrayList<STColleague> users = dbHandler.getColleagues(whereClause, null);
							if ((users != null) && !users.isEmpty()) {
								// Here the fragment itself is passed to send, in place of the
								// inline listener used on the paginated path.
								new NetReqAddParticipantsToThread(mThread.getThreadId(), users).send(ConvSettingsFragment.this);
								STAppControl.getInstance().performSync(true, true, false); //force a data refresh
							}
						} catch (EPOCException e) {
							EPOCLogger.e("ConvSettings: can't add participant");
						}
					}

					return null;
				}
			};

			task.execute();
		}
	}

	/**
	 * Fills list **in place**
	 */
	private void fillList() {
		// Each call builds a new adapter from the current mThread. Calls come from view creation,
		// resume, both receivers and each timer tick.
		final Activity act = getActivity();
		if (act != null) {
			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
		
					// The adapter is built off the UI thread. Views and listeners are attached
					// only in onPostExecute, which runs on the UI thread.
					mAdap = new ParticipantAdapter(act, R.layout.adap_conv_sets_coll, mThreadId, mThread);

					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					//Adapter
					ListView listView = ((ListView) mView.findViewById(R.id.colllist_list));
					// The footer goes in before setAdapter; addFooterView adds it only once, so
					// repeated refreshes do not stack footers.
					addFooterView();
					listView.setAdapter(mAdap);

					//Chat instead of coll page
					mAdap.addOnButtonClickListener(R.id.coll_button, new ParticipantAdapter.OnButtonClickListener() {

						
						@Override
						public void onButtonClick(int position) {
							// The adapter count picks the event label; for example 3 participants
							// log a group chat and 1 logs one-on-one.
							if (mAdap.getCount() > 1) {
								logChatInitiateEvent("ChatInitiate:Tap", "ExistingGroupChat");
							} else {
								logChatInitiateEvent("ChatInitiate:Tap", "ExistingOneOnOneChat");
							}

							final STColleague col = (STColleague)mAdap.getItem(position);
							final int colleagueId = col.getUserId();
							Intent intent = new Intent(getActivity()
									.getApplicationContext(), ConversationActivity.class);
							// A thread id of -1 together with a colleague id opens a new
							// conversation with that colleague, and this screen's activity then
							// closes.
							intent.putExtra("xtraMmsgThreadId", -1); //new conversation
							intent.putExtra("xtraColleagueId", colleagueId);

							startActivity(intent);
							STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMConversationsSettingsView, CLConstants.CLControl.SendButton, String.valueOf(colleagueId), "Id");
							getActivity().finish();
						}
					});
					
					mAdap.addOnButtonClickListener(R.id.coll_add_button, new ParticipantAdapter.OnButtonClickListener() {

						@Override
						public void onButtonClick(int position) {
							 final STColleague user = (STColleague)mAdap.getItem(position);
							// Only participants whose colleague flag is 0 can be invited.
							if(user != null && user.getIsColleague() == 0) {
								startInviteColleagues(user);
							} else if (user == null) {
								EPOCLogger.d("Cannot invite. User is null");
							} else {
								EPOCLogger.d("Cannot invite, user is already a colleague? = " + user.getIsColleague());
							}
						}
					});
					

					//Colleague detail
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
							final STColleague particpant = (STColleague)mAdap.getItem(position);
							// The participant with this fixed full name has no details page. Any
							// other participant opens one only when its colleague row can be read.
							if (!particpant.getFullName().equals("athenaText Team")) {
								final STColleague collObj = getColleague(particpant.getUserId());
								if( collObj != null) {
									Intent intent = new Intent(getActivity(),ColleagueDetailsActivity.class);
									intent.putExtra("COLLEAGUES", collObj);
									startActivity(intent);
								}
							}
						}
					});

				}
			};

			task.execute();
		}
	}

	private void logChatInitiateEvent(String eventType, String screenName) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("ScreenName", screenName);
		// Mode is added only when the login mode is non-null.
		if (STUser.getCurrentUser().getLoginMode() != null) {
			params.put("Mode", STUser.getCurrentUser().getLoginMode());
		}
		
		STMUtil.trackAmplitudeEvent(eventType, params);
	}

	/**
	 * set the originator of the conversation footer view
	 */
	private void addFooterView() {
		final Activity act = getActivity();
		if (act == null) {
			// non existant activity, bail
			return;
		}

		STMessageThread thread = this.mThread;
		if (thread == null) {
			// no thread, bail
			return;
		}

		STMessage firstMessage = thread.getFirstMessage();

		// The footer reads "<sender> started this conversation on <short date>" and is added only
		// when the thread has a first message.
		final LinearLayout footerLayout = (LinearLayout) act.getLayoutInflater().inflate(R.layout.adap_conv_sets_coll_footer, null);
		if (footerLayout != null) {
			if (firstMessage != null) {
				TextView fvText = (TextView) footerLayout.findViewById(R.id.footer);
				String fv = firstMessage.getSenderName(true) + " started this conversation on " + STMUtil.formatShortDate(firstMessage.getSentDateObject()); 
				fvText.setText(fv);
				ListView lv = ((ListView) mView.findViewById(R.id.colllist_list));
				if(lv.getFooterViewsCount() == 0) {
					// The false flag makes the footer row unselectable.
					lv.addFooterView(footerLayout, null, false);
				}
			}
		}
	}

	/**
	 * Returns the colleague from the DB
	 * 
	 * @param userId
	 *            Colleague id
	 * @return COLLEAGUES object
	 */
	private STColleague getColleague(int userId) {

		STColleague coll = null;

		try {
			// Returns null when the database read throws; callers must check for null.
			coll = STAppControl.getInstance().getDatabase().getColleague(userId);
		} catch (EPOCException e1) {
			EPOCLogger.e("ConvSettingsFragment: Couldn't get the colleague by userId", String.valueOf(userId));
		}

		return coll;
	}

	/**
	 * @return Separator view
	 */
	private ImageView getSeparator() {
		// Builds a full-width line whose height comes from the separator dimension resource.
		ImageView separator = new ImageView(STAppControl.getInstance().getContext());
		separator.setImageResource(R.drawable.seperator_line);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, STAppControl.getInstance().getContext().getResources().getDimensionPixelSize(R.dimen.separator_height));
		separator.setLayoutParams(params);
		return separator;
	}

	/**
	 * Reloads the thread and refreshes the list and topic when colleague data changes; unlike
	 * RefreshBroadcastReceiver it leaves the buttons as they are.
	 */
	public class ColleaguesUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			setLocalVars();

			if (mThread != null) {
				fillList();
				if(!isEditingTopic){
					updateTopicEditText();
				}
			}
		}

	}

	protected void startStatusCheckTimer() {
		// Cancelling any earlier timer stops two timers from refreshing the list side by side.
		if (mStatusCheckTimer != null) {
			mStatusCheckTimer.cancel();
		}

		mStatusCheckTimer = new Timer();

		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				// The activity is checked on every tick, so ticks after detaching do nothing.
				final Activity act = getActivity();
				if (act == null) {
					// no more activity so bail
					return;
				}
				// Post to the main thread so the list is updated on the UI thread
				Handler handler = new Handler(Looper.getMainLooper());
				// TimerTask runs on the Timer's own thread, so fillList is posted to the main
				// looper.
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						fillList();	
						
					}
				});
			}

		};
		// Runs at once, then every 60000 ms, which is once a minute, until cancelled in onPause.
		mStatusCheckTimer.scheduleAtFixedRate(timerTask, 0, 60000);
	}

	/**
	 * Holds the invite helper created by the last invite request.
	 */
	private InviteHelper mInviteHelper;

	/**
	 * Wraps the participant as a directory result and passes it to the invite helper.
	 */
	private void startInviteColleagues(final STColleague user) {

		DirectoryResultInterface dir = new DirectoryResultInterface() {

			@Override
			public String getFirstName() {
				return user.getFirstName();
			}

			@Override
			public String getLastName() {
				return user.getLastName();
			}

			@Override
			public String getProfilePicUrl() {
				return user.getProfilePicUrl();
			}

			@Override
			public int getDataSourceId() {
				// Fixed values: data source 1, shown as a platform user, not from directory
				// search, and with a linked email.
				return 1;
			}

			@Override
			public String getKeyIdentifier() {
				// The user id as text; for example 57 becomes "57".
				return String.valueOf(user.getUserId());
			}

			@Override
			public String getPrimarySpecialty() {
				return user.getPrimarySpecialty();
			}

			@Override
			public boolean isATextUser() {
				return true;
			}

			@Override
			public boolean isInviteFromDirectorySearch() {
				return false;
			}

			@Override
			public boolean hasLinkedEmail() {
				return true;
			}

		};
		mInviteHelper = new InviteHelper(activity());
		mInviteHelper.inviteFromPD(dir);

	}

	/**
	 * Unregisters the given BroadcastReceiver. Only use with Local receivers
	 * 
	 * @param receiver
	 *            The receiver to unregister
	 */
	private void checkAndUnregisterLocalReceiver(BroadcastReceiver receiver) {
		// Null receivers are skipped, and an IllegalArgumentException from unregistering is logged
		// and swallowed.
		if (receiver != null) {
			try {
				EPOCLogger.d("SYNC", " Unregistering receiver: " + receiver.getClass());
				LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				EPOCLogger.e("ConvSettingsFragment", "Error while Unregistering receiver in checkAndUnregisterLocalReceiver()", e);
			}
		}
	}

	private void setEnabled(final ViewGroup layout, final boolean enable) {
		// Disables nested groups recursively; a layout holding a group that holds a TextView sets
		// all three.
		layout.setEnabled(enable);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			if (child instanceof ViewGroup) {
				setEnabled((ViewGroup) child, enable);
			} else {
				child.setEnabled(enable);
			}
		}
	}

	/**
	 * Reloads the thread and redraws the list and topic on thread data refresh. It also rebuilds
	 * the buttons so leave and add match the reloaded subscription state.
	 */
	public class RefreshBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			setLocalVars();
			if (mThread != null) {
				fillList();
				if (!isEditingTopic) {
					updateTopicEditText();
				}
				
				setupButtons();
			}
		}

	}

}
