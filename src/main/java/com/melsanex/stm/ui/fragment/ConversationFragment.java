/*
 * Shows conversation threads in a swipeable pager, with one child message-list fragment per
 * thread. It keeps the activity title, a sending progress bar and a blocked-participant alert in
 * step with the selected page. Thread data comes straight from a chat thread list manager when a
 * config toggle is on. Otherwise an AsyncTask loads only the current thread first and then reloads
 * the whole list from the database. Bus events change the current thread's subject or unsubscribe
 * flag, or open a photo full size; if its file is absent, the photo is downloaded behind a spinner
 * and the result returns through handleAsync into onHandleAsync. setupPagerView must run before
 * prepareThreadPages, because handlePostDataFetch relies on the adapter already being set on the
 * pager.
 */
package com.melsanex.stm.ui.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCType;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.MessageProgressTracker;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusConvSelected;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusThreadActive;
import com.melsanex.stm.bus.STBusUnsubscribed;
import com.melsanex.stm.bus.STBusUpdateTitle;
import com.melsanex.stm.bus.STBusViewFullsize;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.model.STPhoto;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqDownloadPhoto;
import com.melsanex.stm.ui.PhotoViewerActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.ui.error.ErrorCode;

import java.io.File;
import java.util.ArrayList;

public class ConversationFragment extends STBaseFragment {

	/**
	 * Static, so it is shared by every instance of this fragment. Holds the id of the photo most
	 * recently requested in viewFullsize; a finished download opens the viewer only if its id
	 * matches this value.
	 */
	private static String mPhotoId;
	private ViewPager mPager;
	private ArrayList<STMessageThread> mThreads;
	/**
	 * The adapter reports this as its page count. It stays 0 until handlePostDataFetch runs, so
	 * the pager shows no pages before thread data arrives.
	 */
	private int mPageCount;
	private PagerAdapter mPagerAdapter;
	private STBaseFragmentActivity mActivity;
	/**
	 * Used together with mIsDraft to identify the selected thread, because getPositionFromThreadId
	 * matches both the id and the draft flag.
	 */
	private int mCurrentThreadId;
	private View mView;
	private final static String BLOCKED_ALERT_TAG = "ConversationFragment.chatHasBlockedParticipants";
	private BroadcastReceiver messageProgressReceiver;
	private String blockedIdList;
	private boolean mIsDraft = false;
	private ProgressDialog progress = null;

	private GetMessageThreadInfoTask mLoaderTask;
	/**
	 * When true, the next loader run fetches only the current thread; onPostExecute sets it to
	 * false and chains a second run that fetches all threads.
	 */
	private boolean mDoPreFetch = true;

	String mTempPhotoFile;

	public ConversationFragment() {
	}

	/*
	 * Create new instance of this fragment
	 */
	public static ConversationFragment newInstance(int threadId, boolean isDraft) {
		// These argument keys are read back in onCreate only on first creation; after recreation,
		// the keys written in onSaveInstanceState are used instead.
		ConversationFragment fragment = new ConversationFragment();
		Bundle args = new Bundle();
		args.putInt("xtraMmsgThreadId", threadId);
		args.putBoolean("mIsDraft", isDraft);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Extract mCurrentThreadId from savedState or the bundle
	 * provided to the ConversationFragment
	 */
	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);

		if (savedState == null) {

			// recover this fragment's mCurrentThreadId
			mCurrentThreadId = getArguments().getInt("xtraMmsgThreadId",
					-1);
			mIsDraft = getArguments().getBoolean("mIsDraft");

		} else if (savedState.containsKey("mCurrentThreadId")) {
			
			mCurrentThreadId = savedState.getInt("mCurrentThreadId");
			mIsDraft = savedState.getBoolean("mIsDraft");
			
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("mCurrentThreadId", mCurrentThreadId);
		outState.putBoolean("mIsDraft", mIsDraft);
		
		// Stopping the loader keeps its onPostExecute from touching the UI; onStart later sees the
		// stopped flag and starts a replacement task.
		if (mLoaderTask != null) {
			mLoaderTask.stop();
		}
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		registerProgressReceiver();
		// An AsyncTask can execute only once, so a stopped task is replaced by a new instance,
		// which loads according to the current mDoPreFetch.
		if (mLoaderTask != null && mLoaderTask.mStopped) {
			mLoaderTask = new GetMessageThreadInfoTask();
			mLoaderTask.execute();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		unregisterProgressReceiver();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.frag_conv_viewpager, container, false);
		// The pager and adapter are created before loading starts, because handlePostDataFetch
		// calls notifyDataSetChanged on the adapter.
		setupPagerView();
		prepareThreadPages();

		return mView;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Any temporary photo file recorded in mTempPhotoFile is deleted and forgotten each time
		// the fragment resumes.
		if (mTempPhotoFile != null) {
			new File(mTempPhotoFile).delete();
			mTempPhotoFile = null;
		}

		STAppControl.getInstance().getSTCLTracker()
				.trackViewAppeared(CLConstants.CLView.STMConversationView);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an STBaseFragmentActivity or this cast throws. The title stays blank
		// until a thread title is set, and bus receivers are registered from attach onward.
		mActivity = (STBaseFragmentActivity) activity;
		mActivity.setTitle("");
		setupBus();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (mLoaderTask != null) {
			mLoaderTask.stop();
		}
		
	}

	private void setupBus() {
		registerBusReceiver(new STBusUnsubscribed(), new STBusReceiver() {
			@Override
			public Object onReceive(Object event) {
				// If the current thread is not found, the position falls back to 0, so the flag is
				// set on the first thread.
				int thisPos = getPositionFromThreadId(mCurrentThreadId);
				STMessageThread thread = mThreads.get(thisPos);
				thread.setMarkedForUnsubscribe(((STBusUnsubscribed) event)
						.getIsUnsubscribed());

				return null;

			}

		});

		registerBusReceiver(new STBusUpdateTitle(), new STBusReceiver() {

			@Override
			public Object onReceive(Object event) {
				STBusUpdateTitle busEvent = (STBusUpdateTitle) event;
				// Updates only the in-memory subject of the current thread, then refreshes the
				// title, which shows the sending text instead while a send is in progress.
				if (mThreads != null) {
					int position = getPositionFromThreadId(mCurrentThreadId);
					STMessageThread thread = mThreads.get(position);
					if (thread != null) {
						thread.setSubject(busEvent.getText());
						updateTitle(position);
					}
				}
				return null;
			}

		});

		registerBusReceiver(new STBusViewFullsize(), new STBusReceiver() {

			@Override
			public Object onReceive(Object event) {

				STBusViewFullsize busEvent = (STBusViewFullsize) event;
				viewFullsize(busEvent.getId());

				return null;
			}
		});

	}

	private void startViewer(String photoId) {
		// hide any currently displaying progress
		try {

			STPhoto p = STAppControl.getInstance().getPhotoManager()
					.getPhoto(photoId, false);
			// The spinner is dismissed before the photo is checked. The viewer launches only when
			// a full-size path exists and the fragment is active; CLEAR_TOP brings back an
			// existing viewer in the task rather than stacking another.
			dismissProgress();

			if (p.getFullsize() != null) {

				if (isActive()) {
					Intent launchPhoto = new Intent(getActivity(),
							PhotoViewerActivity.class);
					launchPhoto.putExtra("photofile", p.getFullsize());
	
					launchPhoto.putExtra("id", photoId);
					launchPhoto.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					// launch the photo viewer activity passing the fullsize
					// path to the viewer
					mActivity.startActivity(launchPhoto);
					}
	
			} else {
	
				EPOCLogger
						.e("Error viewing photo, it should be downloaded already.");
				dismissProgress();
			}
		} catch (EPOCException e) {
			EPOCLogger.e("Error viewing photo");
			dismissProgress();
		}

	}

	private void dismissProgress() {
		// Dismissal is wrapped because the dialog's window may already be gone. The field is
		// cleared only when the dialog was showing.
		if (progress != null && progress.isShowing()) {
			// hide the spinner

			try {
				progress.dismiss();
			} catch (Exception e) {
				EPOCLogger.e("Can't dismiss progress");
			}
			progress = null;
		}
	}

	private void downloadFullSizePhoto(STPhoto photo) {
		// photo not downloaded, attempt to

		try {

			// A non-numeric id throws before any dialog is created, so no spinner is left showing
			// for the draft-photo case caught below.
			final int photoId = Integer.parseInt(photo.getPhotoId());
			// spinner request
			progress = new ProgressDialog(mActivity);
			progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progress.setIndeterminate(true);
			progress.setTitle("Downloading...");
			progress.show();

			NetReqDownloadPhoto req = new NetReqDownloadPhoto(photoId, false,
					false);
			req.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

				@Override
				public void onSuccess(NetworkRequest request, Object result) {
					// A null result is treated as a network failure: the spinner is hidden and the
					// activity's network error is shown.
					if (result == null) {
						if (isActive()) {
							dismissProgress();
							activity().showNetworkError();
						}
					} else {
						NetReqDownloadPhoto resp = (NetReqDownloadPhoto) request;

						// The viewer opens only while this spinner is still showing and the
						// response matches the latest requested photo. A newer viewFullsize call
						// dismisses the spinner, so a late response from an older request is
						// ignored.
						if (progress != null && progress.isShowing()
								&& mPhotoId.equalsIgnoreCase(String.valueOf(resp.getPhotoId()))) {
							Bundle b = new Bundle();
							b.putString("photoId", String.valueOf(photoId));
							handleAsync("PhotoDownloaded",
									b);
						}
					}
				}

				@Override
				public boolean onError(NetworkRequest request, STError err) {
					// Error handling is delegated to handleError, and its boolean result is
					// returned to the request.
					return handleError(err, request);
				}
			});
			req.send();
		// photo is of type draft and so has no photo id
		} catch (NumberFormatException e) {

			EPOCLogger.e("Trying to download photo " + photo.getPhotoId()
					+ ". Can't download draft photos");

		}

	}

	private void viewFullsize(String photoId) {

		// Dismissing first makes any earlier pending download fail the isShowing check when its
		// response arrives.
		dismissProgress();
		try {
			STPhoto p = STAppControl.getInstance().getPhotoManager()
					.getPhoto(photoId);
			mPhotoId = photoId;
			// A null photo does nothing. A full-size file that exists on disk opens at once; a
			// missing path or missing file triggers a download.
			if (p != null) {
				if (p.getFullsize() != null
						&& new File(p.getFullsize()).exists()) {

					startViewer(photoId);
				} else {
					downloadFullSizePhoto(p);
				}
			}

		} catch (EPOCDBException e1) {
			EPOCLogger.e("viewFullsize: error loading photo");
		}

	}

	/*******************************************************************************************************************
	 * SETUP PAGER FOR DYNAMIC LOAD OF MULTIPLE CONVERSATIONS 
	 ******************************************************************************************************************/
	private void prepareThreadPages() {

		// Loads only once per fragment instance. When the view is recreated and mThreads is
		// already set, the new adapter reuses the retained mPageCount.
		if (mThreads == null) {
			
			// With the toggle on, the list is fetched synchronously; a null or empty list finishes
			// the activity.
			if ( STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION") ) {
				mThreads = STAppControl.getChatThreadListManagerInstance().getCompatibleChatThreadListArray();

				if (isActive()) {
					if (mThreads != null && !mThreads.isEmpty()) {

						// setup the rest of the pager objects, callbacks, etc.
						handlePostDataFetch();

					} else {

						activity().finish();
					}
				}
			} else {
				
				// Toggle off: two-stage load. The empty list lets later code index mThreads safely
				// before the task delivers data.
				mDoPreFetch = true;
				mThreads = new ArrayList<STMessageThread>();
				// start the loader task
				mLoaderTask = new GetMessageThreadInfoTask();
				mLoaderTask.execute();
			
			}
		}

	}

	/*******************************************************************************************************************
	 * ADD THE VIEWPAGER STUFFS AND ADAPTORS
	 ******************************************************************************************************************/
	private void handlePostDataFetch() {
		if (isActive()) {
			// The page count is set before notifyDataSetChanged so the adapter reports the new
			// size when the pager refreshes.
			mPageCount = mThreads.size();
			mPager = ((ViewPager) mView.findViewById(R.id.msglist_pager));
			mPager.getAdapter().notifyDataSetChanged();

			int position = getPositionFromThreadId(mCurrentThreadId);
			// Called directly so the title, blocked alert and progress are refreshed for the
			// selected thread even when the pager's item does not change.
			onSelectPageItem(position);
			mPager.setCurrentItem(position);

		}
	}

	private void setupPagerView() {

		mPager = ((ViewPager) mView.findViewById(R.id.msglist_pager));
		mPagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
		mPager.setAdapter(mPagerAdapter);

		mPager.setOnPageChangeListener(new MsgListPageChangeListener());

	}

	private void onSelectPageItem(final int position) {
		updateTitle(position);
		handleBlockedPopUp(position);

		// The position is assumed valid here; only the empty case is guarded.
		if (!mThreads.isEmpty()) {
			// Be sure to advertise that the thread is now active so that the
			// fragment can properly handle attachments etc.
			mActivity.getFragmentBus().send(
					new STBusConvSelected(mThreads.get(position)));

			updateProgress(mThreads.get(position).getThreadId());
		}
	}

	private void updateProgress(int threadId) {
		MessageProgressTracker.CompoundProgress p = STAppControl.getInstance().getProgressTracker()
				.getCompoundProgress(threadId);
		final ProgressBar progressBar = (ProgressBar) mView
				.findViewById(R.id.progress);

		EPOCLogger.d("Progress update " + p);
		
		setProgressTitle(p);

		// totalProgress is a fraction scaled by 100 for the bar; for example, 0.4 animates the bar
		// from its current value to 40. At exactly 1.0, the bar fills to 100, and after 1000 ms
		// the thread's tracker entry is removed and the bar hidden.
		if (p.totalProgress == 0) {
			hideProgress(progressBar);
		} else {
			setAnimation(progressBar, progressBar.getProgress(),
					p.totalProgress * 100);
			progressBar.setVisibility(View.VISIBLE);

			if (p.totalProgress == 1.0f) {
				progressBar.postDelayed(new Runnable() {
					@Override
					public void run() {
						STAppControl.getInstance().getProgressTracker()
								.removeProgress(threadId);
						hideProgress(progressBar);
					}

				}, 1000);
			}
		}
	}

	private void setProgressTitle(MessageProgressTracker.CompoundProgress p) {
		// For example, currentMessage 2 and totalMessages 3 give "Sending (2 of 3)...".
		mActivity.setTitle("Sending (" + p.currentMessage + " of "
				+ p.totalMessages + ")...");
	}

	protected void hideProgress(ProgressBar progressBar) {
		// Resets any running animation and empties the bar before hiding it, then restores the
		// normal title of the current thread.
		if (progressBar.getAnimation() != null)
			progressBar.getAnimation().reset();
		progressBar.setProgress(0);
		progressBar.setVisibility(View.GONE);
		updateTitle(getPositionFromThreadId(mCurrentThreadId));
	}

	/**
	 * Set an animation for the progress bar to a particular value
	 * 
	 * @param mProgress
	 * @param from
	 * @param to
	 */
	public void setAnimation(ProgressBar mProgress, float from, float to) {
		// Both bounds are truncated to int, and the bar's "progress" property is driven linearly
		// over 500 ms.
		ObjectAnimator animation = ObjectAnimator.ofInt(mProgress, "progress",
				(int) from, (int) to);
		animation.setDuration(500);
		animation.setInterpolator(new LinearInterpolator());
		animation.start();
	}

	private class MsgListPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// The selected thread's identity is updated first, so the title, progress receiver and
			// bus listeners all see the new page.
			mCurrentThreadId = mThreads.get(position).getThreadId();
			mIsDraft = mThreads.get(position).isDraft();
			// Be sure to advertise that the thread is now active so that the
			// fragment can properly handle attachments etc.
			if (getFragmentBus() != null) {
				getFragmentBus().send(new STBusThreadActive(mCurrentThreadId));
			}

			onSelectPageItem(position);

		}

	}

	private void handleBlockedPopUp(int position) {
		// top popup if there are blocked colleagues in this chat

		int threadId = -1;
	
		String message = "";

		// Returns without an alert when threads are not loaded or the position is out of range.
		if (mThreads != null && mThreads.size() > position) {
			threadId = mThreads.get(position).getThreadId();
		} else {
			return;
		}

		STDataManager db = STAppControl.getInstance().getDatabase();

		try {
			ArrayList<STColleague> nonfriendcolleagues = db
					.getParticipantNamesNeedingBlockedAlert(threadId);

			if (!nonfriendcolleagues.isEmpty()) {
				
				// Kept in a field because the OK-button listener reads it later, at click time,
				// for tracking.
				blockedIdList = "";

				for (STColleague user : nonfriendcolleagues) {
					// Separators go between entries only; for example, two colleagues give the
					// message "A B, C D" and the id list "12, 34".
					if (message.length() > 0) {
						message = message.concat(", ");
						blockedIdList = blockedIdList.concat(", ");
					}
					message = message.concat(user.getFirstName() + " "
							+ user.getLastName());
					blockedIdList = blockedIdList.concat(String.valueOf(user
							.getUserId()));
				}
				STAlertDialog newFragment = new STAlertDialog.Builder(activity())
						.addPositiveButton(R.string.ok)
						.addText(
								String.format(
										activity()
												.getResources()
												.getString(
														R.string.chat_has_blocked_participants),
										message))
						.addTitle(
								activity()
										.getResources()
										.getString(
												R.string.chat_has_blocked_participants_title))
						.create();
				newFragment.setPositiveButtonListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						STAppControl
								.getInstance()
								.getSTCLTracker()
								.trackSelectedControl(CLConstants.CLView.STMBlockedAlertView,
										CLConstants.CLControl.OkButton, blockedIdList, "Id");

					}
				});
				newFragment.show(getFragmentManager(), BLOCKED_ALERT_TAG);
				// Records in the database that the alert was shown for this thread, then tracks
				// that the alert view appeared.
				STAppControl.getInstance().getDatabase()
						.markChatBlockedAlertShown(threadId);
				STAppControl
						.getInstance()
						.getSTCLTracker()
						.trackViewAppeared(CLConstants.CLView.STMBlockedAlertView, blockedIdList,
								"Id");
				
				
			}
		} catch (EPOCException epoc) {
			EPOCLogger.e("Failed to check for blocked alert");
		}

		// blocked popup ends
	}

	/**
	 * Creates each page's fragment from mThreads by position, choosing the fragment type by the
	 * same pagination toggle used for loading.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public STBaseFragment getItem(int position) {
			if (mThreads != null && !mThreads.isEmpty()) {
				if ( STAppControl.getInstance().getConfigManager().isToggleOn("ENABLE_ATEXT_ANDROID_PAGINATION") ) {
					return ChatThreadMessageListFragment.newInstance(
							mThreads.get(position).getThreadId(),
							mThreads.get(position).isDraft());
					
				} else {
					return MsgListFragment.newInstance(
							mThreads.get(position).getThreadId(),
							mThreads.get(position).isDraft());
				}
			} else {
				// Reached only if the pager asks for an item while mThreads is null or empty.
				return null;
			}
		}

		@Override
		public int getCount() {
			return mPageCount;
		}
	}

	private void updateTitle(int position) {
		if (mThreads != null && mActivity != null) {
			if (!mThreads.isEmpty()) {
				STMessageThread thread = mThreads.get(position);
				if (thread != null) {
					MessageProgressTracker.CompoundProgress progress = STAppControl.getInstance()
							.getProgressTracker().getCompoundProgress(
									thread.getThreadId());

					// With no send in progress, the title is the subject, or the participant names
					// when the subject is null or empty.
					if (progress.totalProgress == 0) {
						String threadTitle = thread.getSubject();
						if (threadTitle == null || threadTitle.equals("")) {
							mActivity.setTitle(thread
									.getParticipantNames(true, true));
						} else {
							mActivity.setTitle(threadTitle);
						}
					} else {
						setProgressTitle(progress);
					}

				}
			}
		}
	}

	/**
	 * Only the passed id is matched, not the field mCurrentThreadId.
	 */
	private int getPositionFromThreadId(int threadId) {

		// Returns the first index whose thread id and draft flag both match, or 0 when none does.
		// For example, with threads (5, not draft) and (5, draft), id 5 with mIsDraft true gives
		// 1.
		int position = 0;
		for (int i = 0; i < mThreads.size(); i++) {
			if (mThreads.get(i).getThreadId() == threadId && mThreads.get(i).isDraft() == mIsDraft) {
				position = i;
				break;
			}
		}

		return position;
	}

	private void registerProgressReceiver() {
		IntentFilter f = new IntentFilter("messageProgressUpdate");
		// Refreshes the current thread's progress on each local "messageProgressUpdate" broadcast.
		// It is registered in onStart and unregistered in onStop, so it runs only while the
		// fragment is started.
		messageProgressReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				updateProgress(mCurrentThreadId);
			}
		};
		
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
				.registerReceiver(messageProgressReceiver, f);
	}

	private void unregisterProgressReceiver() {
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
				.unregisterReceiver(messageProgressReceiver);
		messageProgressReceiver = null;
	}

	/**
	 * Counts unread threads in the loaded list; returns 0 and logs an error if nothing has been
	 * loaded.
	 */
	public int getUnreadMessageCount() {
		int unreadCount = 0;

		if (mThreads != null) {

			for (int i = 0; i < mThreads.size(); i++) {
				STMessageThread u = mThreads.get(i);
				if (u.isUnread()) {
					unreadCount += 1;
				}
			}
		} else {

			EPOCLogger.e("Thread arraylist missing!");
		}

		return unreadCount;
	}

	
	/**
	 * 
	 * Load a list of STMessageThreads asynchronously
	 * Load a list of conversations for the current conversated screen (on entry to the screen)
	 * 
	 * 
	 */
	private class GetMessageThreadInfoTask extends
			AsyncTask<Void, Void, Integer> {

		/**
		 * The outer fragment reads this flag in onStart to decide whether to replace the task.
		 */
		private boolean mStopped = false;
		private ArrayList<STMessageThread> mResult;

		/**
		 * Stop the task, preventing updates from being triggered
		 */
		public void stop() {
			mStopped = true;
		}

		@Override
		protected void onPreExecute() {
			STAppControl.getInstance().logTime("ConversationFragment preExecute");
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int status = 1;
			STDataManager data = STAppControl.getInstance().getDatabase();
			try {
				
				STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
				// A debug preference simulates database corruption once: the flag is cleared
				// before the exception is thrown.
				if (prefs.isDebugLoadingConvDBError()) 
				{
					prefs.setDebugLoadingConvDBError(false);
					throw new EPOCDBException(new SQLiteDatabaseCorruptException(), EPOCType.ERROR_SQL_DB, ErrorCode.App.ERROR_CODE_DATABASE_CORRUPT, this.getClass().getName(), "doInBackground");
				}

				if (mDoPreFetch) {

					// The first stage loads only the current thread so its page can appear
					// quickly. A missing thread leaves an empty result, which finishes the
					// activity in onPostExecute.
					STMessageThread thread = data.getMessageThread(mCurrentThreadId, mIsDraft);

					mResult = new ArrayList<STMessageThread>();
					if ( thread != null ) {
						mResult.add(thread);
					} else {
						EPOCLogger.e("Couldn't find " + ( mIsDraft ? "draft" : "" ) + " thread " + mCurrentThreadId);
					}

				} else {

					mResult = data.getMessageThreads();

				}

			} catch (EPOCDBException e) {
				EPOCLogger.e("database",
						"There was a db exception!!!", e);
				// mResult is left untouched on error. On a first run, mThreads stays the empty
				// list set in prepareThreadPages, so onPostExecute finishes the activity.
				Bundle b = new Bundle();
				b.putString(
						getActivity().getString(
								R.string.db_corruption_error_key),
						getActivity()
								.getString(
										R.string.db_corruption_error_chat));
				handleErrorAsync(
						DBErrorHandler
								.errorCodeForDBException(e),
						b);
			}

			return new Integer(status);

		}

		@Override
		protected void onPostExecute(Integer status) {
			
			
			// Results are dropped when the task was stopped or the fragment is no longer active.
			if (!mStopped && isActive()) {
				if (mResult != null) {
					mThreads = mResult;
				}
				if (mThreads != null && !mThreads.isEmpty()) {
					
					handlePostDataFetch();
					
					// After the first stage, a full-list run is chained. After the second,
					// mLoaderTask is cleared so onStart will not restart loading.
					if ( mDoPreFetch ) {
						mDoPreFetch = false;
						
						mLoaderTask = new GetMessageThreadInfoTask();
						mLoaderTask.execute();
					} else {
						mLoaderTask = null;
					}
					
				} else {

					activity().finish();
				}
			}


		}

	}
	
	@Override
	public void onHandleAsync(String key, Bundle data) {
		
		// Only the "PhotoDownloaded" key is handled; it opens the viewer for the photo id placed
		// in the bundle by the download listener.
		if (key.equals("PhotoDownloaded")) {
			startViewer(data.getString("photoId"));

		}
		
	}
}
