/*
 * A fragment that edits and sends the body of a chat message, either as a reply in an existing
 * thread or as the first message of a new thread. Typing and the toolbar buttons can insert drug
 * and quick-text suggestions into the body as spans. The photo button attaches a picture from the
 * camera or the gallery once permissions are granted. A send turns the body into message segments,
 * processes any photo, saves a local draft on a background task, then issues the matching network
 * request and a sync. Events travel through a fragment bus and local broadcasts, and mThreadId,
 * mPhotoFile, segs and the draft ids are shared by the whole send path.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusConvSelected;
import com.melsanex.stm.bus.STBusHideKeyboard;
import com.melsanex.stm.bus.STBusMsgFieldsUpdated;
import com.melsanex.stm.bus.STBusOnImeUpdate;
import com.melsanex.stm.bus.STBusPhotoMode;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusSendComplete;
import com.melsanex.stm.bus.STBusSendStarted;
import com.melsanex.stm.bus.STBusShowConvSettings;
import com.melsanex.stm.bus.STBusShowSuggestions;
import com.melsanex.stm.bus.STBusSuggestionSelected;
import com.melsanex.stm.bus.STBusToggleCompositionFieldVisibility;
import com.melsanex.stm.bus.STBusUpdateQtButton;
import com.melsanex.stm.data.model.STDrug;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.model.STParticipant;
import com.melsanex.stm.data.model.STReply;
import com.melsanex.stm.data.model.STSuggestion;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.data.sqllite.STPhotoManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.NetworkRequest.NetworkResponseListener;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqCreatePhotoThread;
import com.melsanex.stm.io.net.messages.NetReqCreateThread;
import com.melsanex.stm.io.net.messages.NetReqReply;
import com.melsanex.stm.io.net.messages.NetReqReplyWithPhoto;
import com.melsanex.stm.io.net.messages.NetReqSyncMessages;
import com.melsanex.stm.ui.GalleryPicSelectConfirmationActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.ImageBubbleCache;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STColleagueSpan;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STChatThreadListManager;
import com.melsanex.stm.util.STMUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Message body fragment for composing and sending messages.
 */
public class MsgBodyFragment extends STBaseFragment implements PermissionManager.ResultCallback {
	/**
	 * Registered for "messageThreadDataRefresh" in onCreate and unregistered in onDestroy.
	 */
	private RefreshBroadcastReceiver mRefreshReceiver;
	/**
	 * Listens for "closeSuggestionsFragment" and answers by simulating a tap on the quick-text
	 * toggle.
	 */
	private CloseSuggstionsFragReceiver mCloseSuggestionFragReceiver;

	/**
	 * Request codes handed to startActivityForResult; onActivityResult uses them to tell the
	 * camera, gallery and confirmation results apart.
	 */
	private static final int ACT_FOR_RESULT_CAMERA = 1002;

	/**
	 * Result of the gallery picker; the chosen image is then shown to the confirmation activity
	 * before any send.
	 */
	private static final int ACT_FOR_RESULT_GALLERY = 1003;

	/**
	 * Result of the gallery confirmation activity; an OK result here marks the photo for sending.
	 */
	private static final int ACT_FOR_RESULT_GALLERY_CONFIRM = 1004;

	private static final boolean USE_EXTERNAL_CAMERA = true;

	/**
	 * Application context, used for resource strings in the alert dialogs so they do not hold on
	 * to the activity.
	 */
	private Context cxt;
	private STBaseFragmentActivity mActivity;
	private ProgressDialog mProgress;
	private View mView;
	private EditText mBody;
	/**
	 * -1 means a new message with no thread yet. It is set from the arguments, replaced when a
	 * conversation is picked on the bus, and switched to mNewThreadId in completeSend.
	 */
	private int mThreadId;

	/**
	 * mIsBodyFocused, mIsSoftKeyboardShown and mIsQtNeeded are combined in updateQTButtons to
	 * decide whether the quick-text bar shows.
	 */
	private boolean mIsBodyFocused = false;
	private boolean mIsSoftKeyboardShown = false;
	private boolean mIsQtNeeded = false;
	/**
	 * -1 means no input type has been saved yet; showSuggestions stores the body's type here
	 * before switching to the filter type.
	 */
	private int mOriginalInputType = -1;
	/**
	 * Recipient text whose STColleagueSpan spans name users or groups; getParticipantsIds reads
	 * them. It is replaced on each STBusMsgFieldsUpdated message.
	 */
	private Editable mTo;
	private String mTopic;
	/**
	 * Ids of the draft thread and draft message written by saveDraft; -1 marks a failed save.
	 */
	private int mDraftThreadId;
	private int mDraftMessageId;
	/**
	 * Segments of the message being sent, built on the UI thread in onPreExecute and then read by
	 * encryptPhotoFile, the network requests and the logging callbacks.
	 */
	private ArrayList<STMessageSegment> segs;
	/**
	 * The pending photo attachment: a camera temp file, a gallery file, or after encryptPhotoFile
	 * the processed copy. It is cleared once a send has been issued or an activity result is
	 * cancelled.
	 */
	private File mPhotoFile = null;

	/**
	 * onActivityResult runs before onResume, so the gallery confirmation is launched from onResume
	 * once this flag is set.
	 */
	private boolean isWaitingToShowGalleryConfirmation = false;

	/**
	 * Whether a suggestion lookup is open; while it is, the toggle closes the lookup instead of
	 * showing the quick-text bar.
	 */
	private boolean mIsLookupOn = false;

	/**
	 * Text watcher that tracks the lookup marker range in the body; insertSuggestion reads its
	 * start and end.
	 */
	private MsgBodySuggestionWatcher mBodyWatcher;

	/**
	 * Monitor for encryptPhotoFile, which runs on a background thread.
	 */
	private final Object lock = new Object();
	/**
	 * Set on a fresh creation so onResume deletes leftover drafts in the database once.
	 */
	private boolean mNeedToCleanDrafts = false;
	/**
	 * Current suggestion mode, reset to SUGGESTION_MODE_NONE whenever the lookup closes.
	 */
	private int mLookupMode = MsgBodySuggestionWatcher.SUGGESTION_MODE_NONE;
	/**
	 * Id taken from a successful create-thread result; -1 until then. completeSend copies it into
	 * mThreadId.
	 */
	private int mNewThreadId = -1;
	/**
	 * True for camera photos, whose original file is deleted after processing, and false for
	 * gallery picks, whose file is kept.
	 */
	private boolean mDeletePhotoAfterSend = false;

	/**
	 * Set by onActivityResult when a photo is ready; onResume sees it and calls send, which clears
	 * it first.
	 */
	boolean mSendPending = false;
	/**
	 * A draft conversation keeps the body disabled and the send button off.
	 */
	boolean mIsDraft = false;
	/**
	 * Tracking view reported with analytics events; it switches between the new-message and
	 * conversation views as the thread changes.
	 */
	private CLConstants.CLView mClViewId = CLConstants.CLView.STMConversationView;

	/**
	 * Pass -1 as threadId for a new message; the arguments are read back in onCreateView under the
	 * same keys.
	 */
	public static MsgBodyFragment newInstance(int threadId, boolean isDraft) {
		MsgBodyFragment fragment = new MsgBodyFragment();
		Bundle args = new Bundle();
		args.putInt("xtraMmsgThreadId", threadId);
		args.putBoolean("isDraft", isDraft);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be an STBaseFragmentActivity or this cast throws. The bus handlers are
		// registered here, before onCreateView, and they use mView and mBody, which exist only
		// after the view is built.
		mActivity = ((STBaseFragmentActivity) activity);
		mActivity.setTitle(R.string.new_message);

		setupBus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both receivers are registered with the application context's LocalBroadcastManager, and
		// onDestroy must unregister them with the same instance.
		mRefreshReceiver = new RefreshBroadcastReceiver();
		IntentFilter intentFilter = new IntentFilter("messageThreadDataRefresh");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mRefreshReceiver, intentFilter);

		mCloseSuggestionFragReceiver = new CloseSuggstionsFragReceiver();
		IntentFilter intentSuggestionClose = new IntentFilter("closeSuggestionsFragment");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mCloseSuggestionFragReceiver, intentSuggestionClose);

		cxt = getActivity().getApplicationContext();

		mTo = new SpannableStringBuilder();

		// A null bundle means a fresh start, so old drafts are deleted in onResume. Otherwise the
		// camera file path stored by onSaveInstanceState is restored, so a photo taken while the
		// fragment was recreated is not lost.
		if (savedInstanceState == null) {
			// No saved state, new message, need to clean up any old logged in draft threads found in DB
			mNeedToCleanDrafts = true;
		} else {
			// Restore filename
			if (savedInstanceState.containsKey("filename")) {
				String filename = savedInstanceState.getString("filename");
				if (filename != null) {
					mPhotoFile = new File(filename);
				}
			}
		}

		STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMConversationView);
	}

	// CloseSuggestionsFragReceiver for Receiving Suggestion Fragment Dismiss Intent .
	public class CloseSuggstionsFragReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// performClick runs the toggle's own listener, so with a lookup open this closes the
			// suggestions exactly as a tap would.
			if (mActivity != null && isActive()) {
				mView.findViewById(R.id.msgbody_qttoggle).performClick();
			}
		}
	}

	// RefreshBroadcastReceiver for Receiving Refresh Intent Data sync-up.
	public class RefreshBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

		}
	}

	/**
	 * Each receiver is unregistered only when present and then set to null, so a second pass will
	 * not unregister it again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mRefreshReceiver != null) {
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mRefreshReceiver);
		}
		mRefreshReceiver = null;

		if (mCloseSuggestionFragReceiver != null) {
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mCloseSuggestionFragReceiver);
		}
		mCloseSuggestionFragReceiver = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (STAppControl.getInstance().getDatabase() != null) {
			// The draft cleanup is skipped when a send is pending and runs only once, because the
			// flag is cleared after it.
			if (mNeedToCleanDrafts && !mSendPending) {
				//If sendPending is true, it should be rather safe to assume we have already
				//stopped playing with drafts. In other case we must delete all existing drafts.
				clearDrafts(true);
				mNeedToCleanDrafts = false;
			}

			// Sends a photo armed by onActivityResult, after the cleanup above so the new draft is
			// not deleted.
			if (mSendPending) {
				EPOCLogger.d("INITIATING SENDING");
				send();
			}

			// Show the pending gallery confirmation
			if (!STAppControl.getInstance().isShuttingDown() && !STAppControl.getInstance().isResetPending()
					&& isWaitingToShowGalleryConfirmation) {
				showGalleryConfirmation();
				isWaitingToShowGalleryConfirmation = false;
			}
		}
		// Puts the caret at the end of the body; for "abc" the selection becomes (3, 3).
		mBody.setSelection(mBody.getText().length(), mBody.getText().length());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides the soft keyboard so it does not stay up over another screen.
		STMUtil.hideSoftKeyboard(mActivity, mBody);
	}

	/**
	 * Sets up the view, buttons, edit fields and initial UI state.
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.frag_msgbody, container, false);
		mBody = (EditText) mView.findViewById(R.id.msgbody_body);
		// A missing thread id gives -1, which also switches tracking to the new-message view.
		mThreadId = getArguments().getInt("xtraMmsgThreadId", -1);
		mIsDraft = getArguments().getBoolean("isDraft", false);
		if (mThreadId == -1) {
			mClViewId = CLConstants.CLView.STMNewMessageView;
		}

		// Routes permission results to this fragment, where onPermissionGranted resumes the photo
		// action.
		PermissionManager.getInstance().setCallback(this);

		// Both setup calls use mView and mBody, so they must run after the inflate and
		// findViewById above; setupButtons also evaluates validateSend, which reads mTo from
		// onCreate.
		setupButtons();
		setupEditFields();

		return mView;
	}

	@Override
	public void onHiddenChanged(boolean isHidden) {
		// Only hiding matters here; showing the fragment again leaves the keyboard alone.
		if (isHidden) {
			hideKeyboard();
		}
	}

	/**
	 * Disabling also clears mIsQtNeeded and hides the bar, so it stays hidden until the user asks
	 * again.
	 */
	private void enableQt(boolean isEnabled) {
		View qtToggle = mView.findViewById(R.id.msgbody_qttoggle);
		qtToggle.setEnabled(isEnabled);
		if (!isEnabled) {
			mIsQtNeeded = false;
			showQuickTextButtons(false);
		}
	}

	/**
	 * Each receiver casts the message to the class it was registered with.
	 */
	private void setupBus() {
		registerBusReceiver(new STBusUpdateQtButton(), new STBusReceiver() {
			@Override
			@Nullable
			public Object onReceive(@NonNull Object message) {
				STBusUpdateQtButton busMessage = (STBusUpdateQtButton) message;
				enableQt(busMessage.isQtButtonEnabled());
				return null;
			}
		});

		registerBusReceiver(new STBusConvSelected(), new STBusReceiver() {
			@Override
			@Nullable
			public Object onReceive(@NonNull Object conversation) {
				// get the new conversation ID
				STMessageThread thread = ((STBusConvSelected) conversation).getThread();
				// Switching conversation clears the body; the text watcher then refreshes the send
				// button as well.
				mThreadId = thread.getThreadId();
				mIsDraft = thread.isDraft();
				mBody.setEnabled(!mIsDraft);
				mBody.setText("");

				updateSendButton();
				return null;
			}
		});
		registerBusReceiver(new STBusSuggestionSelected(), new STBusReceiver() {

			@Override
			@Nullable
			public Object onReceive(@NonNull final Object suggestion) {
				// this is the Suggestion Picked from a list. Let's insert it in the message body
				STSuggestion selectedSuggestion = ((STBusSuggestionSelected) suggestion).getSuggestion();
				// showDrugs(false) closes whatever lookup is open, because showSuggestions ignores
				// the mode when lookupOn is false and sets SUGGESTION_MODE_NONE.
				insertSuggestion(selectedSuggestion);
				showDrugs(false);

				STSuggestion sug = ((STBusSuggestionSelected) suggestion).getSuggestion();

				// Track drug selection
				if (sug.getClass() == STDrug.class) {
					STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.selected, CLConstants.CLView.STMQuickTextToolView, "view", sug.getContentIdText(),
							"RXDrugId");
				} else if (sug.getClass() == STReply.class) {
					// Track quick text selection
					STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.selected, CLConstants.CLView.STMQuickTextToolView, "view", sug.getContentIdText(),
							"quicktext");
				}

				return null;
			}
		});

		registerBusReceiver(new STBusOnImeUpdate(), new STBusReceiver() {

			@Override
			@Nullable
			public Object onReceive(@NonNull final Object ime) {
				// Hardware keyboard onscreen keyboard events
				mIsSoftKeyboardShown = ((STBusOnImeUpdate) ime).isShown();
				updateQTButtons();

				return null;
			}
		});

		registerBusReceiver(new STBusBackPressed(), new STBusReceiver() {

			@Override
			@Nullable
			public Object onReceive(@NonNull final Object dummy) {
				// presumably hard keyboard back button
				showCancelConfirmation();
				return null;
			}
		});

		registerBusReceiver(new STBusMsgFieldsUpdated(), new STBusReceiver() {

			@Override
			@Nullable
			public Object onReceive(@NonNull final Object msg) {
				if (msg != null) {
					// Recipients and topic are kept for validateSend, getParticipantsIds,
					// saveDraft and showCancelConfirmation.
					mTo = ((STBusMsgFieldsUpdated) msg).getToField();
					mTopic = ((STBusMsgFieldsUpdated) msg).getTopicField();
					((STBusMsgFieldsUpdated) msg).isForceSave();
				} else {
					mTo = null;
				}

				updateSendButton();

				return null;
			}
		});

		registerBusReceiver(new STBusHideKeyboard(), new STBusReceiver() {

			@Override
			@Nullable
			public Object onReceive(@NonNull final Object dummy) {
				hideKeyboard();
				return null;
			}
		});

		registerBusReceiver(new STBusPhotoMode(), new STBusReceiver() {
			@Nullable
			@Override
			public Object onReceive(@NonNull Object mode) {
				// 104 takes a picture with the camera, 105 picks one from the gallery
				int modeNum = ((STBusPhotoMode) mode).getMode() == 1 ? 105 : 104;
				checkPermissionAndPerformAction(modeNum);
				return null;
			}
		});

		registerBusReceiver(new STBusToggleCompositionFieldVisibility(true), new STBusReceiver() {
			@Nullable
			@Override
			public Object onReceive(@NonNull Object visibilityEvent) {
				// The root's visibility is set only when it differs from the requested one.
				int visibilityToSet = ((STBusToggleCompositionFieldVisibility) visibilityEvent).getShouldShowVisibility();

				View root = mView.findViewById(R.id.msgbody_root);
				if (root != null && visibilityToSet != root.getVisibility()) {
					root.setVisibility(visibilityToSet);
				}
				return null;
			}
		});
	}

	/**
	 * This method handles the state for the send button, enabled/disabled
	 */
	private void updateSendButton() {
		final View sendButton = mView.findViewById(R.id.msgbody_send);
		if (validateSend()) {
			sendButton.setEnabled(true);
		} else {
			sendButton.setEnabled(false);
		}
	}

	/**
	 * All four must hold: recipients present or an existing thread, a body that is not blank after
	 * trimming, no send pending, and not a draft. A new message with text but no recipients, or a
	 * body of only spaces, keeps the button disabled.
	 */
	protected boolean validateSend() {
		return (mTo.length() > 0 || mThreadId != -1) &&
				(mBody.getText().toString().trim().length() > 0) &&
				(!mSendPending) &&
				(!mIsDraft);
	}

	private void setupEditFields() {
		// The subclass adds a send-button refresh after each edit; the other two overrides only
		// call the base watcher.
		mBodyWatcher = new MsgBodySuggestionWatcher(mActivity) {

			@Override
			public void afterTextChanged(Editable s) {
				super.afterTextChanged(s);
				updateSendButton();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

				super.beforeTextChanged(s, start, count, after);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				super.onTextChanged(s, start, before, count);
			}
		};
		mBody.addTextChangedListener(mBodyWatcher);
		// Tapping or focusing the body both send STBusShowConvSettings(false) to collapse the
		// header.
		mBody.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// User clicked body, show small header
				activity().getFragmentBus().send(new STBusShowConvSettings(false));
			}
		});
		mBody.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Focus changes feed updateQTButtons and the send button.
				mIsBodyFocused = hasFocus;
				if (hasFocus) {
					activity().getFragmentBus().send(new STBusShowConvSettings(false));
				}
				updateQTButtons();
				updateSendButton();
			}
		});

		// Keeps the keyboard down when the view is first built.
		hideKeyboard();
	}

	private void showDrugs(boolean lookupOn) {
		showSuggestions(lookupOn, MsgBodySuggestionWatcher.SUGGESTION_MODE_DRUGS);
	}

	private void showReplies(boolean lookupOn) {
		showSuggestions(lookupOn, MsgBodySuggestionWatcher.SUGGESTION_MODE_REPLIES);
	}

	private void showSuggestions(boolean lookupOn, int mode) {
		// figure out where cursor is now
		int pos = mBody.getSelectionStart();
		if (lookupOn) {
			// store original input type
			mOriginalInputType = mBody.getInputType();

			// During a lookup the body switches to the filter input type; the saved type is
			// restored only when one was stored.
			mBody.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER);
		} else if (mOriginalInputType != -1) {
			// restore original input type
			mBody.setInputType(mOriginalInputType);
		}
		// reset the cursor position after the input type change
		mBody.setSelection(pos, pos);

		mIsLookupOn = lookupOn;
		mLookupMode = lookupOn ? mode : MsgBodySuggestionWatcher.SUGGESTION_MODE_NONE;
		// With no selection (pos -1) the lookup is anchored at the end of the body.
		mBodyWatcher.setMode(mLookupMode, pos == -1 ? mBody.length() : pos);
		updateQTButtons();

		// Tells the suggestion list to open or close in the current mode.
		mActivity.getFragmentBus().send(new STBusShowSuggestions(lookupOn, mLookupMode, null));
	}

	private void setupButtons() {
		// Replace quick text list with suggestions
		mView.findViewById(R.id.newmsg_qt_drugs_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A space is added first so the drug lookup begins at a word boundary.
				addSpace();
				showDrugs(true);

				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLView(), CLConstants.CLControl.RxButton);
			}
		});

		mView.findViewById(R.id.newmsg_qt_reply_button).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showReplies(true);

				STAppControl.getInstance().getSTCLTracker().trackSelectedControl(getCLView(), CLConstants.CLControl.QuickTextButton);
			}
		});

		// Photo Button
		View photoButton = mView.findViewById(R.id.newmsg_photo_button);

		// The photo button appears only when the debug-photo preference is on; a full memory check
		// runs before the photo-mode dialog opens.
		if (STAppControl.getInstance().getPreferenceManager().isDebugPhotoEnabled()) {
			photoButton.setVisibility(View.VISIBLE);
			photoButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (STMUtil.isMemoryFull()) {
						showMemoryFullDialog();
					} else {
						showPhotoModeDialog();
					}
				}
			});
		} else {
			photoButton.setVisibility(View.GONE);
		}

		mView.findViewById(R.id.msgbody_send).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logs the tap before send clears the body and the photo.
						logChatSendTapEvent("ChatSend:Tap");
						send();
					}
				});

		mView.findViewById(R.id.msgbody_qttoggle).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Three cases: an open lookup is closed; a focused body with the keyboard
						// up flips the bar, or raises the keyboard and requests the bar; an
						// unfocused body gets focus, the keyboard and the bar.
						if (mIsLookupOn) {
							showDrugs(false);
						} else {
							if (mIsBodyFocused) {
								if (!mIsSoftKeyboardShown) {
									mIsQtNeeded = true;
									STMUtil.showSoftKeyboard(mActivity, mBody);
								} else {
									mIsQtNeeded = !mIsQtNeeded;
								}
							} else {
								mBody.requestFocus();
								mIsQtNeeded = true;
								STMUtil.showSoftKeyboard(mActivity, mBody);
							}
						}
						updateQTButtons();
					}
				});
		// Sets the initial enabled state of send and the initial look of the quick-text bar.
		updateSendButton();
		updateQTButtons();
	}

	private void logChatSendTapEvent(String eventName) {
		// Analytics properties: login mode, thread id, Group when the thread has more than two
		// participants or Single otherwise, and the attachment kind. A pending photo reports
		// Photo; otherwise the segments of the current body pick None or Drug.
		HashMap<String, Object> aProperties = new HashMap<String, Object>();
		//Common values
		if(STUser.getCurrentUser().getLoginMode() != null)
			aProperties.put("Mode", STUser.getCurrentUser().getLoginMode());
		if(mThreadId != 0)
			aProperties.put("ThreadId", mThreadId);

		String clause = STDataManager.buildWhereClauseForColumn(
				"MESSAGE_THREAD_ID", String.valueOf(mThreadId));
		try {
			ArrayList<STParticipant> participants = STAppControl.getInstance().getDatabase().getParticipants(clause, null);
			if(participants.size() > 2)
				aProperties.put("ChatType", "Group");
			else
				aProperties.put("ChatType", "Single");
		} catch (EPOCException e) {
			EPOCLogger.e("MsgBodyFragment: can't get participants");
		}
		String attachmentValue = mPhotoFile != null ? "Photo" : "None";
		if(attachmentValue != "Photo") {
			for (STMessageSegment aSegment : generateSegments(mBody.getText())) {
				if (aSegment.getFragmentType() == "text")
					attachmentValue = "None";
				else if (aSegment.getFragmentType() == "drug")
					attachmentValue = "Drug";
			}
		}
		aProperties.put("Attachment", attachmentValue);

		STMUtil.trackAmplitudeEvent(eventName, aProperties);
	}

	private void showProgress() {
		// Each call makes a new dialog; hideProgress dismisses whichever one is in mProgress, and
		// only while an activity is attached and it is showing.
		mProgress = new ProgressDialog(getActivity());
		mProgress.setMessage("Uploading photo");
		mProgress.show();
	}

	private void hideProgress() {
		if (activity() != null)  
		{
			if (mProgress != null && mProgress.isShowing())
			{
				mProgress.dismiss();
			}
		}
	}

	/**
	 * Dismisses any progress dialog before finishing, so the dialog is not left attached to a
	 * finishing activity.
	 */
	public void finish() {
		// Clean up the view
		hideProgress();

		// Finish activity
		mActivity.finish();
	}

	private void showMemoryFullDialog() {
		// Shows the alert only while the fragment is active and records a failure view.
		if (isActive()) {
			STAlertDialog dialog = new STAlertDialog.Builder(getActivity())
					.addPositiveButton(cxt.getResources().getString(
							R.string.ok))
					.addText("Not enough free memory in storage for this operation")
					.addTitle(cxt.getResources().getString(
							R.string.error))
					.create();

			dialog.show(mActivity.getSupportFragmentManager(),
					"memory_full_alert");

			STAppControl.getInstance().getSTCLTracker().trackViewAppeared(getCLView(), String.valueOf(1), "failureFlag");
		}
	}

	private void showPhotoModeDialog() {
		PhotoModeDialog newFragment = new PhotoModeDialog();
		newFragment.show(getFragmentManager(), "PhotoModeDialog");

		// The keyboard is hidden so it does not cover the dialog.
		STMUtil.hideSoftKeyboard(mActivity, mBody);
	}

	/**
	 * insert suggestion ito message body
	 */
	private void insertSuggestion(STSuggestion suggestion) {
		// Only runs when the watcher holds both ends of a lookup. For a body "take asp" with a
		// lookup from 5 to 8 and the drug "Aspirin", the result is "take Aspirin" with a space
		// added at 5 + 7 = 12. In every case the lookup is then reset at the caret.
		if (mBodyWatcher.getStart() != MsgBodySuggestionWatcher.INVALID_INDEX && mBodyWatcher.getEnd() != MsgBodySuggestionWatcher.INVALID_INDEX) {
			// 1 - get selection start
			int curPos = mBodyWatcher.getStart();
			// 2 - replace marker text with suggestion
			mBody.setText(mBody.getText().replace(mBodyWatcher.getStart(), mBodyWatcher.getEnd(), suggestion.getCharSequence()));
			// 3 - if suggestion is a drug, append space
			if (suggestion.getClass() == STDrug.class) {
				mBody.setText(mBody.getText().insert(curPos + suggestion.getCharSequence().length(), " "));
			}
			// 4 - set cursor to the end of the lookup
			mBody.setSelection(mBodyWatcher.getEnd(), mBodyWatcher.getEnd());
		}
		mBodyWatcher.resetLookup(mBody.getSelectionStart());
	}

	private void hideKeyboard() {
		// Guarded because bus events can arrive before the view or the activity exists.
		if (mBody != null && mActivity != null) {
			STMUtil.hideSoftKeyboard(mActivity, mBody);
		}
	}

	private void updateQTButtons() {
		// The bar shows only when no lookup is open, the user asked for it, a soft keyboard is up
		// or a hardware keyboard is exposed, and the body has focus.
		showQuickTextButtons(!mIsLookupOn && mIsQtNeeded
				&& (mIsSoftKeyboardShown
						|| getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO)
				&& mIsBodyFocused);
		// While a lookup is open the toggle shows its selected icon and the top border is hidden.
		if (mIsLookupOn) {
			((ImageView) mView.findViewById(R.id.msgbody_qttoggle_icon)).setImageResource(R.drawable.chat_toolbar_button_selected);
			mView.findViewById(R.id.msgbody_top_border).setVisibility(View.GONE);
		} else {
			mView.findViewById(R.id.msgbody_top_border).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The toggle icon points down while the bar is open.
	 */
	private void showQuickTextButtons(boolean show) {
		mView.findViewById(R.id.layout_quicktext_bar).setVisibility(
				show ? View.VISIBLE : View.GONE);
		ImageView img = ((ImageView) mView.findViewById(R.id.msgbody_qttoggle_icon));
		if (show) {
			img.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_chat_toolbar_button_down));
		} else {
			img.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_chat_toolbar_button));
		}

	}

	/**
	 * Runs on the background thread of send. A new message writes a draft thread with the
	 * recipients and topic; a reply writes a draft message into mThreadId. A failure stores -1,
	 * and the progress tracker is told in both cases.
	 */
	private void saveDraft() {
		if (mThreadId == -1) {
			// new draft
			final STDataManager db = STAppControl.getInstance().getDatabase();
			try {
				mDraftThreadId = db.createDraftThread(getParticipantsIds(), mTopic, segs, 1);
				STMessageThread thread = db.getMessageThread(mDraftThreadId, true);
				if (thread != null) {
					mDraftMessageId = thread.getLastMessageId();
				} else {
					EPOCLogger.e("Couldn't find message thread");
				}
			} catch (EPOCException e1) {
				EPOCLogger.e("MsgBodyFragment", "Error while getting mDraftThreadId in saveDraft()", e1);
				mDraftThreadId = -1;
			}

			STAppControl.getInstance().getProgressTracker()
					.setDraftSaved(mDraftThreadId, mDraftMessageId);
			EPOCLogger.e("Saved draft: draftThreadId=" + mDraftThreadId);
		} else {
			final STDataManager db = STAppControl.getInstance().getDatabase();
			try {
				mDraftMessageId = db.createDraftReply(mThreadId, -1, segs, 1, -1);
			} catch (EPOCException e) {
				EPOCLogger.e("Failed to save reply to drafts");
				mDraftMessageId = -1;
			}

			STAppControl.getInstance().getProgressTracker()
					.setDraftSaved(mThreadId, mDraftMessageId);
			EPOCLogger.e("Saved draft: draftMsgId=" + mDraftMessageId);
		}

		// The photo is stored after the ids above, because its key is built from mDraftMessageId.
		if (mPhotoFile != null) {
			saveDraftPhoto();
		}
	}

	/**
	 * Swaps the extension for a preview suffix: "/p/JPEG_a.jpg" becomes "/p/JPEG_a_preview.jpg". A
	 * path with no '.' makes lastIndexOf return -1 and substring throw.
	 */
	private File previewFileFromFile(File source) {
		String path = source.getAbsolutePath();
		String namePart = path.substring(0, path.lastIndexOf("."));
		return new File(namePart + "_preview.jpg");
	}

	private void saveDraftPhoto() {
		File previewFile = previewFileFromFile(mPhotoFile);
		// The key is the draft message id plus "draft", the same key sendMessageAsync passes with
		// a new photo thread; the cached bubble is dropped so the new photo is shown.
		ImageBubbleCache.getInstance().remove(String.valueOf(mDraftMessageId) + "draft");
		try {
			STAppControl.getInstance().getPhotoManager()
			.updatePhoto(String.valueOf(mDraftMessageId) + "draft",
					previewFile.getAbsolutePath(), mPhotoFile.getAbsolutePath());
		} catch (EPOCException ex) {
			EPOCLogger.e("photo", "Could not create photo for draft reply");
		}
	}

	private void send() {
		// Cleared at once so onResume does not send again and validateSend does not stay blocked.
		mSendPending = false;
		if(getFragmentBus() != null) getFragmentBus().send(new STBusSendStarted());
		// For a new message the keyboard and send button are disabled at once; replies keep the
		// body usable.
		if (mThreadId == -1) {
			hideKeyboard();
			mBody.setEnabled(!mIsDraft);
			mView.findViewById(R.id.msgbody_send).setEnabled(false);
		}
		new AsyncTask<Void, Void, Void>() {
			@Override
			public void onPreExecute() {
				if (mPhotoFile != null) {
					if (mPhotoFile.exists()) {
						showProgress();
					}
				}
				// Segments are built on the UI thread because they read the EditText; the
				// background step then uses segs.
				segs = generateSegments(mBody.getText());
			}

			@Override
			protected Void doInBackground(Void... params) {
				// The photo is processed before the draft is saved, so saveDraft and
				// saveDraftPhoto see the processed file in mPhotoFile.
				encryptPhotoFile();
				saveDraft();
				return null;
			}

			@Override
			protected void onPostExecute(Void res) {
				if (mThreadId != -1) {
					hideProgress();
				}
				// The bus learns of the send before the upload starts; for a new thread it
				// receives the draft thread id.
				completeSend(mThreadId == -1);
				sendMessageAsync();
			}

		}.execute();
	}

	/**
	 * With the pagination toggle on, the thread list is fetched and completeSend runs, but
	 * logCreateThread is not used. Otherwise a message sync runs and, when asked, logs the thread
	 * creation.
	 */
	private void sync(final boolean logCreateThread) {
		if (STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION")) {
			STAppControl.getChatThreadListManagerInstance().getThreadListReq(1, new STChatThreadListManager.ResultHandler() {
				@Override
				public void onSuccess(Object result) {
					completeSend(false);
				}

				@Override
				public void onFailure(STError error) {
					handleError(error, null);
				}
			});
		} else {
			NetworkResponseListener listener = new NetworkResponseListener() {
				@Override
				public void onSuccess(NetworkRequest netReq, Object netResponse) {
					completeSend(false);

					if (logCreateThread) {
						// Log thread creation event
						STDataManager db = STAppControl.getInstance().getDatabase();
						// Stays -1 if the lookup fails; logClThreadCreated then leaves MessageId
						// out.
						int msgId = -1;
						try {
							msgId = db.getLastMessageId(mThreadId);
						} catch (EPOCException e) {
							EPOCLogger.e("Could not retrieve last messageId: " + e.getMessage());
						}
						logClThreadCreated(segs, mThreadId, msgId);
					}
				}

				@Override
				public boolean onError(NetworkRequest netReq, STError error) {
					EPOCLogger.e("Errors", "MsgBodyFragment, sync failed: " + error);
					return handleError(error, netReq);
				}
			};
			new NetReqSyncMessages().setOnResponseListener(listener).send();
		}
	}

	private void sendMessageAsync() {
		// The draft id is copied now because a later send can change mDraftMessageId before this
		// callback runs.
		final int draftId = mDraftMessageId;
		NetworkResponseListener networkResponseListenerListener = new NetworkResponseListener() {
			@Override
			public void onSuccess(NetworkRequest netReq,
					Object netResponse) {
				mPhotoFile = null;
				NetReqCreateThread.CreateThreadResult result = (NetReqCreateThread.CreateThreadResult) netResponse;
				// Error code 0 is success: the result's message id goes to mNewThreadId, which
				// completeSend adopts as mThreadId after the sync.
				if (result.getErrorCode() == 0) {
					mNewThreadId = result.getMessageId();
					sync(true);

					STAppControl.getInstance().getProgressTracker()
							.setMessageUploaded(mThreadId, result.getMessageId(), draftId);
				} else {
					hideProgress();
					showSendingError();
				}
			}

			@Override
			public boolean onError(NetworkRequest netReq,
					STError error) {
				STAppControl.getInstance()
				.getProgressTracker()
				.setMessageFailed(mThreadId, -1, draftId);
				hideProgress();
				return handleError(error, netReq);
			}
		};
		// Four requests are possible: a new thread with or without a photo, and a reply with or
		// without a photo. Each success triggers a sync.
		if (mThreadId == -1) {
			mClViewId = CLConstants.CLView.STMNewMessageView;
			// A failed saveDraft leaves -1, and then no request is sent; the id is reset
			// afterwards so the next send makes a fresh draft.
			if (mDraftThreadId != -1) {
				if (mPhotoFile != null) {
					// new thread with photo
					new NetReqCreatePhotoThread(getParticipantsIds(),
							mTopic, segs, mDraftThreadId, String.valueOf(mDraftMessageId)+ "draft"
							).setOnResponseListener(
									networkResponseListenerListener).send();
				} else {
					// new thread with text only
					new NetReqCreateThread(getParticipantsIds(), mTopic, segs, mDraftThreadId)
					.setOnResponseListener(networkResponseListenerListener).send();
				}
			} else {
				EPOCLogger.e("Error, no draft for new thread");
			}
			mDraftThreadId = -1;
		} else {
			mClViewId = CLConstants.CLView.STMConversationView;
			// This listener reads mDraftMessageId when it runs rather than capturing it.
			if (mPhotoFile != null) {
				// reply with photo
				new NetReqReplyWithPhoto(mThreadId, segs, mDraftMessageId)
				.setOnResponseListener(
						new NetworkResponseListener() {
							@Override
							public void onSuccess(NetworkRequest netReq, Object netResponse) {
								sync(false);
								mPhotoFile = null;
								NetReqReplyWithPhoto.ReplyResult result = ((NetReqReplyWithPhoto.ReplyResult) netResponse);
								if (result == null) {
									EPOCLogger.e("null response from NetReqReplyWithPhoto!");
								} else if (result.getErrorCode() == 0) {
									logClThreadCreated(segs, mThreadId, result.getMessageId());

									STAppControl.getInstance()
									.getProgressTracker()
									.setMessageUploaded(mThreadId, result.getMessageId(), mDraftMessageId);
								}
								logChatSendEvent("ChatSend:Success", "Photo");
							}

							@Override
							public boolean onError(NetworkRequest netReq, STError error) {
								STAppControl.getInstance().getProgressTracker()
										.setMessageFailed(mThreadId, -1, mDraftMessageId);
								logChatSendEvent("ChatSend:Fail", "Photo");
								return handleError(error, netReq);
							}
						})
						.send();
			} else {
				// text-only reply
				new NetReqReply(mThreadId, segs, mDraftMessageId)
				.setOnResponseListener(
						new NetworkResponseListener() {
							// Captured when the listener is built, so a later send cannot change
							// the id reported for this reply.
							final int draftId = mDraftMessageId;

							@Override
							public void onSuccess(NetworkRequest netReq,
									Object netResponse) {
								sync(false);
								NetReqReply.ReplyResult result = ((NetReqReply.ReplyResult) netResponse);
								if (result.getErrorCode() == 0) {
									logClThreadCreated(segs, mThreadId,
											result.getMessageId());
								}
								STAppControl
										.getInstance()
										.getProgressTracker()
										.setMessageUploaded(mThreadId,
												result.getMessageId(),
												draftId);
								logChatSendEvent("ChatSend:Success", "None");
							}

							@Override
							public boolean onError(NetworkRequest netReq,
									STError error) {
								STAppControl
								.getInstance()
								.getProgressTracker()
								.setMessageFailed(mThreadId, -1,
										draftId);
								logChatSendEvent("ChatSend:Fail", "None");
								return handleError(error, netReq);
							}
						}).send();
			}
		}

		// The requests already hold segs and the ids, so the database drafts can be cleared now.
		// The body text is cleared only for a send without a photo, and mPhotoFile is dropped so
		// the next message starts without one.
		clearDrafts(mPhotoFile == null);
		mPhotoFile = null;
	}

	private void logChatSendEvent(String eventName, String attachmentValue) {
		// Same properties as the tap event plus the draft message id, but the segments come from
		// segs of the last send instead of the current body.
		HashMap<String, Object> aProperties = new HashMap<String, Object>();
		//Common values
		if(STUser.getCurrentUser().getLoginMode() != null)
			aProperties.put("Mode", STUser.getCurrentUser().getLoginMode());
		if(mDraftMessageId != 0)
			aProperties.put("MessageId", mDraftMessageId);
		if(mThreadId != 0)
			aProperties.put("ThreadId", mThreadId);

		String clause = STDataManager.buildWhereClauseForColumn(
				"MESSAGE_THREAD_ID", String.valueOf(mThreadId));
		try {
			ArrayList<STParticipant> participants = STAppControl.getInstance().getDatabase().getParticipants(clause, null);
			if(participants.size() > 2)
				aProperties.put("ChatType", "Group");
			else
				aProperties.put("ChatType", "Single");
		} catch (EPOCException e) {
			EPOCLogger.e("MsgBodyFragment: can't get participants");
		}
		if(attachmentValue != "Photo") {
			for (STMessageSegment aSegment : segs) {
				if (aSegment.getFragmentType() == "text")
					attachmentValue = "None";
				else if (aSegment.getFragmentType() == "drug")
					attachmentValue = "Drug";
			}
		}
		aProperties.put("Attachment", attachmentValue);

		STMUtil.trackAmplitudeEvent(eventName, aProperties);
	}

	private void showSendingError() {
		// Only shown while active; the tracker records a failure view.
		if (isActive()) {
			STAlertDialog dialog = new STAlertDialog.Builder(getActivity())
					.addPositiveButton(cxt.getResources().getString(
							R.string.ok)).addText("")
							.addTitle(cxt.getResources().getString(
									R.string.error)).create();

			dialog.show(mActivity.getSupportFragmentManager(),
					"cancel_message_alert");

			STAppControl.getInstance().getSTCLTracker().trackViewAppeared(getCLView(), String.valueOf(1), "failureFlag");
		}
	}

	/**
	 * The view check lets this run before the view exists; the database call assumes a database is
	 * present.
	 */
	private void clearDrafts(boolean clearBody) {
		if (mView != null) {
			if (clearBody) {
				EditText bodyView = (EditText) mView.findViewById(R.id.msgbody_body);
				bodyView.setText("");
			}
		}
		STDataManager db = STAppControl.getInstance().getDatabase();
		db.clearDraftMessageThread();
	}

	public void showCancelConfirmation() {

		showQuickTextButtons(false);

		// The warning appears if the topic, the recipients or the body holds any text; otherwise
		// the screen closes at once.
		boolean doShowWarning = false;
		if (mTopic != null && !mTopic.isEmpty()) {
			//peoples and title are always set together. 
			//In case topic is set 'peoples' are for sure
			doShowWarning = true;
		} else if (mTo != null && mTo.length()!=0) {
			doShowWarning = true;
		} else if (mBody != null && mBody.getText().length() != 0 ) {
			doShowWarning = true;
		}

		if (doShowWarning) {
			STAlertDialog dialog = new STAlertDialog.Builder(getActivity())
					.addText(R.string.newmsg_close_warning_text)
					.addPositiveButton(
							R.string.newmsg_close_warning_positive)
							.addNegativeButton(
									R.string.cancel)
									.addTitle(
											R.string.newmsg_close_warning_title)
											.create();

			dialog.setPositiveButtonListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Confirming deletes drafts and the body before finishing.
					clearDrafts(true);
					finish();
				}
			});

			FragmentManager fm = getActivity()
					.getSupportFragmentManager();

			// make dialog modal
			dialog.makeModal();

			// show the dialog
			dialog.show(fm, "cancel_message_alert");

		} else {
			finish();
		}
	}

	/**
	 * Adds the group's member ids to the set; on a database error the set is left as it was and
	 * the failure is logged.
	 */
	private void expandGroup(STColleagueSpan span, HashSet<Integer> memberIds) {
		try {
			ArrayList<Integer> members = STAppControl.getInstance().getDatabase().getGroupMemberIds(span.getGroupId(), true);
			memberIds.addAll(members);
		} catch (EPOCException e) {
			EPOCLogger.e("Failed to expand a group");
		}
	}

	private int[] getParticipantsIds() {

		STColleagueSpan[] spans = mTo.getSpans(0, mTo.length() - 1, STColleagueSpan.class);

		// Without recipient spans, an existing thread falls back to its stored participants; a new
		// thread with no spans gives an empty array.
		if (spans == null || spans.length <= 0) {
			int[] ids = new int[0];
			if (mThreadId != -1) {
				STDataManager db = STAppControl.getInstance().getDatabase();
				ArrayList<STParticipant> participants = new ArrayList<>(0);
				try {
					STMessageThread thread = db.getMessageThread(mThreadId);
					if (thread != null) {
						participants = thread.getParticipants();

						ids = new int[participants.size()];
						int i = 0;
						for (STParticipant participant : participants) {
							ids[i] = participant.getId();
							i++;
						}
					}
				} catch (EPOCDBException e) {
					EPOCLogger.e("Failed to get message thread participants for common logging.");
				}
			}
			return ids;
		}
		// The set removes duplicates: a user 7 entered alone and inside a group {7, 9} yields {7,
		// 9}, two ids. The order of the array follows HashSet iteration.
		HashSet<Integer> participants = new HashSet<Integer>();
		for (STColleagueSpan span : spans) {
			if (span.isGroup())
				expandGroup(span, participants);
			else
				participants.add(span.getUserId());
		}

		int[] ids = new int[participants.size()];
		int i = 0;
		for (Integer k : participants) {
			ids[i] = k;
			i++;
		}
		return ids;
	}

	private void completeSend(final boolean isNewThread) {
		// An inactive fragment returns without posting STBusSendComplete.
		if (!isActive()) {
			return;
		}
		hideProgress();
		// Once a create-thread reply has arrived, the fragment switches to the new thread id.
		if(mNewThreadId != -1) {
			mThreadId = mNewThreadId;
		}

		mActivity.getFragmentBus().send(new STBusSendComplete(isNewThread ? mDraftThreadId : mThreadId, isNewThread));
	}

	/**
	 * With a photo pending, the result holds only the photo segment and the body text is ignored.
	 * Otherwise the trimmed text is split into text segments and drug segments; an empty body
	 * gives an empty list. A drug segment stores the drug's title and content id, not the text the
	 * span covers.
	 */
	public ArrayList<STMessageSegment> generateSegments(CharSequence text) {
		int drugCount;
		int spanEnd;
		String newTxt;
		String newTitle;
		int curIndex;
		int drugIndex;

		final CharSequence body = STMUtil.trim(text);
		ArrayList<STMessageSegment> segments = new ArrayList<STMessageSegment>();

		if (mPhotoFile != null) {
			STMessageSegment seg = STAppControl.getInstance().getPhotoManager().generateDraftPhotoSegment(mPhotoFile);
			if (seg != null) {
				segments.add(seg);
			}
		} else {
			final SpannableString sp = new SpannableString(body);
			// no text -> nothing in spans --> return an empty message segment list
			if (body.length() == 0) return segments;
			// build segments list: text between drugs and the drugs themselves

			STMessageSegment drugMessageSegment;
			STDrug drugs[] = sp.getSpans(0, sp.length(), STDrug.class);
			// The drug spans are sorted by start offset because getSpans does not return them in
			// text order.
			Arrays.sort(drugs, new Comparator<STDrug>() {
				@Override
				public int compare(STDrug a, STDrug b) {
					return sp.getSpanStart(a) - sp.getSpanStart(b);
				}
			});
			drugCount = drugs.length;
			curIndex = 0;
			drugIndex = 0;
			// Trace for "Try Aspirin now" with a drug span over 4 to 11: spanEnd 4 > 0 gives text
			// "Try " and cur 4; spanEnd 4 is not > 4, so a drug segment is added and cur becomes
			// 11; no drugs remain, so spanEnd 15 gives text " now" and the loop ends at 15.
			do {
				if (drugIndex < drugCount) {
					spanEnd = sp.getSpanStart(drugs[drugIndex]);
				} else {
					spanEnd = body.length();
				}
				if (spanEnd > curIndex) {
					newTxt = body.subSequence(curIndex, spanEnd).toString();
					final STMessageSegment textMessageSegment = new STMessageSegment();
					textMessageSegment.setIsDraft(true);
					textMessageSegment.setFragmentType("text");
					textMessageSegment.setFragmentText(newTxt);
					segments.add(textMessageSegment);
					curIndex = spanEnd;
				} else {
					STDrug drug = drugs[drugIndex];
					drugMessageSegment = new STMessageSegment();
					drugMessageSegment.setIsDraft(true);
					drugMessageSegment.setFragmentType("drug");
					newTitle = drug.getTitle();
					drugMessageSegment.setFragmentText(newTitle);
					drugMessageSegment.setContentId(String.valueOf(drug.getContentId()));
					segments.add(drugMessageSegment);
					curIndex = sp.getSpanEnd(drugs[drugIndex]);
					drugIndex++;
				}
			} while (curIndex < body.length());
		}
		return segments;
	}

	private void logClThreadCreated(ArrayList<STMessageSegment> segs, int threadId, int messageId) {
		// Drug content ids are joined with "|", for example "12|34".
		StringBuilder rxDrug = new StringBuilder();
		for (STMessageSegment seg : segs) {
			EPOCLogger.v("Message segment: " + seg.getFragmentType() + seg.getFragmentText());
			if (seg.getFragmentType().equals("drug")) {
				if (rxDrug.length() != 0) rxDrug.append("|");
				rxDrug.append(seg.getContentId());
			}
		}
		String drugIds = rxDrug.toString();

		int[] part = getParticipantsIds();

		Map<String, Object> map = new HashMap<String, Object>();
		// "value" is the participant count; ThreadId and MessageId are added only when positive.
		map.put("value", String.valueOf(part.length));
		if (!drugIds.equals("")) {
			map.put("RXDrugId", drugIds);
		}
		if (threadId > 0) {
			map.put("ThreadId", String.valueOf(threadId));
		}
		if (messageId > 0) {
			map.put("MessageId", String.valueOf(messageId));
		}

		STAppControl.getInstance()
		.getSTCLTracker()
		.trackSelectedControl(getCLView(),
				CLConstants.CLControl.SendButton,
				map);

		// Once a thread exists, later events are tracked under the conversation view.
		if (mThreadId != -1) {
			//Had we sent with empty thread, then its set to STMNewMessageView
			mClViewId = CLConstants.CLView.STMConversationView;
		}
	}

	private CLConstants.CLView getCLView() {
		return mClViewId;
	}

	private void checkPermissionAndPerformAction(int actionNum) {
		// Storage permissions are always requested, and camera permission only for action 104.
		ArrayList<String> perms = new ArrayList<>(Arrays.asList(new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}));
		if (actionNum == 104) {
			perms.add("android.permission.CAMERA");
		}
		// When the permissions are already granted the action runs now. actionNum doubles as the
		// request code, which onPermissionGranted passes back to performAction.
		if (PermissionManagerUtility.hasPermission(getActivity(), perms.toArray(new String[perms.size()]),
				"These permissions are required to set photo.", actionNum)) {
			performAction(actionNum);
		}
	}

	private void performAction(int actionNum) {
		// 104 opens the camera; any other value opens the gallery.
		if (actionNum == 104) {
			dispatchTakePictureIntent();
		} else {
			dispatchGalleryIntent();
		}
	}

	private void dispatchGalleryIntent() {
		final Intent galleryIntent = new Intent(Intent.ACTION_PICK);

		// The picker starts only if some activity can handle ACTION_PICK; otherwise nothing
		// happens.
		if (getActivity() != null && getActivity().getPackageManager() != null && galleryIntent.resolveActivity(getActivity().getPackageManager()) != null) {
			galleryIntent.setType("image/*");
			galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			startActivityForResult(galleryIntent, ACT_FOR_RESULT_GALLERY);
		}
	}

	private void dispatchTakePictureIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The file is created before launch and kept in mPhotoFile, so onActivityResult and
		// onSaveInstanceState can find it. The FileProvider authority is the package name plus
		// ".provider".
		if (takePictureIntent.resolveActivity(getContext().getPackageManager()) != null) {
			// Create the File where the photo should go
			try {
				mPhotoFile = createImageFile();
			} catch (IOException ex) {
				// Error occurred while creating the File
				mPhotoFile = null;
				EPOCLogger.e("Cannot create file");
				Toast.makeText(getContext(), "Unable to create photo file", Toast.LENGTH_SHORT).show();
			}
			if (mPhotoFile != null) {
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", mPhotoFile));
				startActivityForResult(takePictureIntent, ACT_FOR_RESULT_CAMERA);
			}
		}
	}

	/**
	 * File.createTempFile adds a unique part to "JPEG_" plus the timestamp and places the ".jpg"
	 * file in the app's external pictures directory.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp;
		File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return File.createTempFile(imageFileName, ".jpg", storageDir);
	}


	private void selectFromGallery() {
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_PICK);
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

		startActivityForResult(Intent.createChooser(intent,
				"Select Picture"),
				ACT_FOR_RESULT_GALLERY);
	}
	private void takePicture() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (intent.resolveActivity(getActivity()
				.getPackageManager()) != null) {
			// Create the temporary File where photo should go
			try {
				mPhotoFile = createImageFile();
			} catch (IOException ex) {
				EPOCLogger.e("Cannot create file");
			}
			if (mPhotoFile != null) {
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(mPhotoFile));
				startActivityForResult(intent, ACT_FOR_RESULT_CAMERA);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The path is stored under "filename" so onCreate can rebuild mPhotoFile after recreation.
		if (mPhotoFile != null) {
			if (mPhotoFile.getAbsolutePath() != null) {
				outState.putString("filename", mPhotoFile.getAbsolutePath());
			}
		}
	}

	private String getPathFromUri(Uri uri) {
		String path = null;

		String[] columns = { MediaStore.Images.Media.DATA };

		// Reads the DATA column of the first row; a null cursor logs and returns null.
		Cursor c = mActivity.getContentResolver().query(uri, columns, null,
				null, null);
		if(c != null) {
			int i = c.getColumnIndex(columns[0]);
			c.moveToFirst();
			path = c.getString(i);
			c.close();
		} else {
			EPOCLogger.e("Failed to locate the selected image, cursor == null");
		}
		return path;
	}

	/**
	 * Encrypts the current photo file and its preview, and points the photo segment at the encrypted file.
	 */
	void encryptPhotoFile() {
		// The photo fields are shared with the UI thread, so access is serialized on lock.
		synchronized (lock) {
			if (mPhotoFile != null && mPhotoFile.exists()) {
				STPhotoManager ppm = STAppControl.getInstance()
						.getPhotoManager();

				String filename = mPhotoFile.getName();
				// The processed name drops the extension and adds "e": "JPEG_a1.jpg" becomes
				// "JPEG_a1e", resolved by STMUtil.getPictureFile.
				filename = filename.substring(0, filename.lastIndexOf("."))
						+ "e";
				File encryptedPhotoFile = STMUtil.getPictureFile(filename, false);
				if (encryptedPhotoFile.exists()) {
					encryptedPhotoFile.delete();
				}
				try {
					InputStream is = STPhotoManager.getFixedStream(mPhotoFile);
					boolean encryptionStatus = ppm.encryptPhotoStreamToFile(is,
							encryptedPhotoFile);
					if (is != null) {
						is.close();
					}
					// On failure mPhotoFile becomes null below, so sendMessageAsync later picks a
					// text-only request.
					if (!encryptionStatus
							|| !encryptedPhotoFile.exists()) {
						// failed to encrypt and save file
						encryptedPhotoFile = null;
					}
					// Camera originals are deleted here; gallery originals stay because
					// mDeletePhotoAfterSend is false for them.
					if (mPhotoFile != null && mDeletePhotoAfterSend) {
						mPhotoFile.delete();
					}
					mPhotoFile = encryptedPhotoFile;
					if (mPhotoFile != null) {
						// The preview is rebuilt from the processed photo and written next to it
						// under the preview name.
						File previewFile = previewFileFromFile(mPhotoFile);
						if (previewFile.exists()) {
							previewFile.delete();
						}
						Bitmap bm = STAppControl.getInstance()
								.getPhotoManager()
								.decodeEncryptedPhoto(mPhotoFile.getAbsolutePath(), true);
						STAppControl.getInstance().getPhotoManager()
						.encryptPhoto(bm, previewFile);
						// Points the first attachment segment at the processed file; segs must
						// already exist, which onPreExecute ensures.
						for (STMessageSegment item : segs) {
							if (item.getFragmentType().equals(
									"attachment")) {
								item.setFilename(mPhotoFile.getAbsolutePath());
								break;
							}
						}
					}
				} catch (FileNotFoundException e) {
					// On an exception mPhotoFile keeps its old value and the error is only logged.
					EPOCLogger.e("File not found: " + mPhotoFile.getAbsolutePath());
				} catch (IOException e) {
					EPOCLogger.e("Failed to encrypt photo " + e);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			// The camera wrote into mPhotoFile; the send runs from onResume, and the temp original
			// is deleted after processing.
			if (requestCode == ACT_FOR_RESULT_CAMERA) {
				EPOCLogger.d("Took photo via camera. File " + (mPhotoFile != null && mPhotoFile.exists() ? "exists" :"doesn't exist"));
				if (mPhotoFile != null) {
					mDeletePhotoAfterSend = true;
					mSendPending = true;
				}
			} else if (requestCode == ACT_FOR_RESULT_GALLERY_CONFIRM) {
				// The confirmed gallery photo is sent from onResume and its original file is kept.
				if (mPhotoFile != null) {
					mDeletePhotoAfterSend = false;
					mSendPending = true;
				}
			} else if (requestCode == ACT_FOR_RESULT_GALLERY && data != null) {
				// The picked image is resolved to a file path through its DATA column; content
				// with no local path ends in the alert below.
				String path = null;
				mPhotoFile = null;
				try {
					Uri _uri = data.getData();
					String[] file = {MediaStore.Images.Media.DATA};
					if (_uri != null) {
						Cursor cursor = getContext().getContentResolver().query(_uri, file, null, null, null);
						if (cursor != null) {
							try {
								cursor.moveToFirst();
								int columnIndex = cursor.getColumnIndex(file[0]);
								path = cursor.getString(columnIndex);
							} finally {
								cursor.close();
							}
						}
					}
				} catch (Exception e) {
					EPOCLogger.e("RegPartTwoFragment   - PICK IMAGE FROM GALLRY ERROR  ", e);
				}
				if (path != null) {
					mPhotoFile = new File(path);
				} else {
					// cannot acquire file from a remote storage
					if (isActive()) {
						STAlertDialog dialog = new STAlertDialog.Builder(getActivity())
								.addPositiveButton(cxt.getResources().getString(
										R.string.ok))
										.addText("Cannot attach remote content.")
										.addTitle(cxt.getResources().getString(
												R.string.error))
												.create();
						dialog.show(mActivity.getSupportFragmentManager(), "cannot_attach_alert");
					}
					EPOCLogger.e("Failed to locate the selected image: ");
				}

				// The confirmation is deferred to onResume, which launches it.
				if (mPhotoFile != null) {
					isWaitingToShowGalleryConfirmation  = true;
				}
			} else {
				// Any other request code or a cancelled result drops the pending photo; cancelling
				// the camera leaves mPhotoFile null.
				mPhotoFile = null;
			}
		} else {
			mPhotoFile = null;
		}
	}

	private void showGalleryConfirmation() {
		if (mPhotoFile != null) {
			Intent i = new Intent(getActivity(),
					GalleryPicSelectConfirmationActivity.class);
			// The confirmation activity gets the path under "filename"; its OK result returns with
			// the gallery-confirm code.
			i.putExtra("filename", mPhotoFile.getAbsolutePath());
			startActivityForResult(i, ACT_FOR_RESULT_GALLERY_CONFIRM);
		}
	}

	// The following method inserts a space character [ ] in the message body if the character before the cursor is not
	// a space character [ ].
	private void addSpace() {
		Editable body = mBody.getText();
		int pos = mBody.getSelectionStart();

		// For "abc" with the caret at 3, 'c' precedes it, so a space is inserted and the caret
		// moves to 4; an empty body, caret 0 or a preceding space changes nothing.
		if (body.length() == 0 || pos <= 0 || body.charAt(pos - 1) == ' ') return;

		body.insert(pos, " ");
		mBody.setSelection(pos+1);
	}

	@Override
	public void onPermissionGranted(int requestCode) {
		// requestCode is the action number passed as the request code in
		// checkPermissionAndPerformAction.
		performAction(requestCode);
	}

	@Override
	public void onPermissionDenied(int requestCode) {

	}
}
