/*
 * Shows one colleague's card (name, specialty, location, avatar), the message threads shared with
 * that colleague, and a button that starts a new chat. The colleague arrives as a serialized
 * fragment argument, and onCreateView reads it. A background task then loads the threads from the
 * database and fills the list on the main thread, while the card is filled directly. Three local
 * broadcast receivers, registered in onCreate and unregistered in onDestroy, reload the threads,
 * refresh the card, or apply a block/unblock change. The block receiver writes the new colleague
 * back into the arguments so that later setLocalVars calls return it. While the fragment is
 * resumed, a timer refreshes the availability label once a minute, and choosing retry in an error
 * dialog triggers one reload on the next resume.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCType;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.MsgThreadAdapter;
import com.melsanex.stm.ui.custom.STAvatarIcon;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that displays the details for a colleague - basic info and a list of
 * past message threads from which the user can initiate a new message
 * conversation.
 */
public class ColleagueInfoFragment extends STBaseFragment {
    /**
     * The colleague being shown. When the arguments lack one it is null: the card and thread list
     * are then skipped and the chat button is hidden.
     */
    private STColleague mColleague;
    private int mColleagueId;
    /**
     * The host activity, set in onAttach. onAttach runs before onCreate and onCreateView, so
     * setupConversationList and updateInfo can use it there.
     */
    private STBaseFragmentActivity mActivity;
    private ColleaguesUpdateReceiver mColleaguesReceiver;
    private ThreadsUpdateReceiver mThreadsReceiver;
    private ProfilePicLoader profilePicLoader;
    private ImageView start_conv;
    /**
     * The inflated root view. Every view lookup goes through it, including those made later by the
     * async task and the status timer.
     */
    private View viewMain = null;

    private boolean mCreatingNewMessage;
    /**
     * Created in onResume and cancelled in onPause, so status polling only runs while the fragment
     * is resumed.
     */
    private Timer mStatusCheckTimer;
    /**
     * Set by the retry dialog button and consumed by onResume, which reloads once and clears it.
     */
    private boolean updateView = false;
    private ColleagueBlockUnBlockUpdater mBlockUnBlockUpdater;

    /**
     * Compared against getBlocked() and getBlockedByColleague(). A value that is not
     * UNBLOCKED_STATUS makes the colleague non-messageable.
     */
    private static final int BLOCKED_STATUS = 1;
    private static final int UNBLOCKED_STATUS = 0;

    /**
     * Stores the colleague under "COLLEAGUES", the same key that setLocalVars and the
     * block/unblock receiver read and write.
     */
    public static ColleagueInfoFragment newInstance(STColleague colleague) {
        ColleagueInfoFragment fragment = new ColleagueInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("COLLEAGUES", colleague);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Always resets mColleague to the argument value, which also holds the latest colleague taken
     * from a block/unblock broadcast.
     */
    public void setLocalVars() {
        mColleague = (STColleague) getArguments().getSerializable("COLLEAGUES");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        profilePicLoader = ProfilePicLoader.getInstance(getActivity().getApplicationContext());
        mCreatingNewMessage = false;
        // Must run before the view is filled, because every later step reads mColleague.
        setLocalVars();

        viewMain = inflater.inflate(R.layout.frag_coll_details, container, false);

        if (mColleague != null) {
            // Wires the list click handler and starts the async load. The list has no adapter
            // until the task finishes.
            setupConversationList();        // Loads and populates mThreads

            updateInfo();
        } else {
            EPOCLogger.e("ColleagueInfo: Colleague data is null.");
        }
        if (mColleague != null)
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMColleagueInfoView, String.valueOf(mColleague.getUserId()), "Id");

        // Runs even when the colleague is null, in which case checkmMssageableColleague hides the
        // button.
        setupFields();
        return viewMain;
    }

    public void setupFields() {
        start_conv = (ImageView) viewMain.findViewById(R.id.new_chat);

        checkmMssageableColleague();

        start_conv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logChatInitiateEvent("ChatInitiate:Tap", "ColleagueInfo");
                startNewMessage();
            }
        });
    }

    private void logChatInitiateEvent(String eventName, String screenName){
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("ScreenName", screenName);
        // "Mode" is added only when a login mode exists, so an event may carry ScreenName alone.
        if (STUser.getCurrentUser().getLoginMode() != null) {
            params.put("Mode", STUser.getCurrentUser().getLoginMode());
        }
        STMUtil.trackAmplitudeEvent(eventName, params);
    }

    private void checkmMssageableColleague() {
        // A colleague is messageable only if neither side has blocked the other (both values 0)
        // and getIsColleague() is non-zero. A null colleague is never messageable.
        boolean isMessageableColleague = (mColleague != null && mColleague.getBlocked() == UNBLOCKED_STATUS && mColleague.getBlockedByColleague() == UNBLOCKED_STATUS && mColleague.getIsColleague() != 0);

        if (isMessageableColleague) {
            start_conv.setVisibility(View.VISIBLE);
            // The button stays visible but is disabled unless the colleague is available. For
            // example, a busy colleague shows a greyed-out button.
            start_conv.setEnabled(mColleague.getAvailableState() == STDataConstants.AVAILABILITY_STATE_AVAILABLE);
        } else {
            start_conv.setVisibility(View.GONE);
        }
    }

    private void setupConversationList() {
        final ListView mMsgThreads = (ListView) viewMain.findViewById(R.id.coll_info_threads);
        // The click listener is added only on the first call. Later calls find the adapter set by
        // an earlier onPostExecute and skip straight to reloading.
        if (mMsgThreads.getAdapter() == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            mMsgThreads.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Rows that are not STMessageThread items are ignored.
                    Object item = parent.getAdapter().getItem(position);
                    if (item instanceof STMessageThread) {
                        STMessageThread messageThread = (STMessageThread) item;
                        Intent conversationActivityIntent = new Intent(view.getContext(), ConversationActivity.class);
                        int messageThreadId = messageThread.getThreadId();
                        // Opens an existing thread by its id. startNewMessage uses the same extra
                        // with -1 instead.
                        conversationActivityIntent.putExtra("xtraMmsgThreadId", messageThreadId);
                        conversationActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(conversationActivityIntent);

                        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleagueInfoView, CLConstants.CLControl.ConversationButton);
                    }
                }
            });
        }
        // This triggers the task that reads the message threads and populates
        // mThreads
        new GetMessageThreadInfoTask().execute();
    }

    private void updateInfo() {
        // Skips the update once the host is gone or finishing, since the broadcast receivers may
        // call this late.
        if (mActivity != null && !mActivity.isFinishing() && mColleague != null) {
            mActivity.setTitle(mColleague.getFullName());
            TextView name = (TextView) viewMain.findViewById(R.id.card_name);
            name.setText(mColleague.getFullName());
            TextView specialty = (TextView) viewMain.findViewById(R.id.card_specialty);
            // A null specialty is shown as empty text.
            String strSpecialty = mColleague.getPrimarySpecialty() != null ? mColleague.getPrimarySpecialty() : "";
            specialty.setText(strSpecialty);

            String location = "";
            // Location is only shown for non-clinical staff; clinical staff get empty text. With
            // city "Austin" and state "TX" the text is "Austin, TX", and with only a city it is
            // the city alone.
            if (!mColleague.isClinicalStaff()) {
                if (mColleague.getCity() != null && mColleague.getState() != null) {
                    location = mColleague.getCity() + ", " + mColleague.getState();
                } else if (mColleague.getCity() != null) {
                    location = mColleague.getCity();
                } else if (location + mColleague.getState() != null) {
                    location = mColleague.getState();
                }
            }
            TextView mLocaitonTxt = (TextView) viewMain.findViewById(R.id.card_location);
            mLocaitonTxt.setText(location);

            STAvatarIcon mAttendeeIcon = (STAvatarIcon) viewMain.findViewById(R.id.coll_avatar);
            // Shows the initials as the avatar text, then asks the loader to put the picture at
            // the colleague's URL into the same view.
            mAttendeeIcon.setText(mColleague.getInitials());

            profilePicLoader.loadProfilePic(mAttendeeIcon, mColleague.getProfilePicUrl());
       }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All three receivers are registered on the application-context LocalBroadcastManager in
        // onCreate rather than per view, so they outlive view recreation until onDestroy. The
        // action strings must match what the senders broadcast.
        mColleaguesReceiver = new ColleaguesUpdateReceiver();
        IntentFilter colleaguesFilter = new IntentFilter("colleagueDataRefresh");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mColleaguesReceiver, colleaguesFilter);

        mThreadsReceiver = new ThreadsUpdateReceiver();
        IntentFilter threadsFilter = new IntentFilter("messageThreadDataRefresh");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mThreadsReceiver, threadsFilter);

        mBlockUnBlockUpdater = new ColleagueBlockUnBlockUpdater();
        IntentFilter blockUnBlockeUpdater = new IntentFilter("colleagueBlockUnblockUpdater");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mBlockUnBlockUpdater, blockUnBlockeUpdater);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks and the nulling afterwards keep unregistering to one attempt per
        // registered receiver.
        if (mColleaguesReceiver != null)
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mColleaguesReceiver);
        if (mThreadsReceiver != null)
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mThreadsReceiver);
        if (mBlockUnBlockUpdater != null)
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mBlockUnBlockUpdater);
        mColleaguesReceiver = null;
        mThreadsReceiver = null;
        mBlockUnBlockUpdater = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with startStatusCheckTimer in onResume so no timer runs while paused.
        mStatusCheckTimer.cancel();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts polling, and the first status update runs immediately.
        startStatusCheckTimer();

        // Reload after the user chose to retry
        if (mColleague != null && updateView) {
            // The flag is cleared before reloading so each retry reloads exactly once.
            updateView = false;
            setupConversationList();
            updateInfo();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an STBaseFragmentActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (STBaseFragmentActivity) activity;
    }

    private class GetMessageThreadInfoTask extends AsyncTask<Void, Void, Void> {

        /**
         * Stays null if the colleague is null or the read fails. onPostExecute then gives the
         * adapter null and shows the list instead of the empty view.
         */
        private ArrayList<STMessageThread> mThreads;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            STDataManager db = STAppControl.getInstance().getDatabase();
            try {
                STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
                // A debug preference forces one simulated corrupt-database error. The flag is
                // cleared before throwing, so the next load reads normally.
                if (prefs.isDebugLoadingColleagueDBError()) {
                    prefs.setDebugLoadingColleagueDBError(false);

                    throw new EPOCDBException(new SQLiteDatabaseCorruptException(), EPOCType.ERROR_SQL_DB, ErrorCode.App.ERROR_CODE_DATABASE_CORRUPT, this.getClass().getName(),
                            "setupColleague");
                }
                if (mColleague != null) {
                    // Reads the threads for the colleague's user id on the background thread.
                    mThreads = db.getMessageThreadsByColleague(mColleague.getUserId(), null);
                }
            } catch (EPOCDBException ex) {
                EPOCLogger.e("database", "There was a db exception!!!", ex);
                Bundle args = new Bundle();
                // Builds the colleague-specific corruption message and passes it to the error
                // handler, together with the error code mapped from the exception.
                args.putString(getActivity().getString(R.string.db_corruption_error_key), getActivity().getString(R.string.db_corruption_error_colleague));
                handleErrorAsync(DBErrorHandler.errorCodeForDBException(ex), args);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void ignored) {
            EPOCLogger.v("ColleagueInfoFragment: onPostExecute()");
            // Runs on the main thread and replaces the adapter on every load, so a reload shows
            // fresh data.
            MsgThreadAdapter mThreadAdapter = new MsgThreadAdapter(mThreads, getActivity());
            ListView mMsgThreads = (ListView) viewMain.findViewById(R.id.coll_info_threads);
            TextView mEmptyView = (TextView) viewMain.findViewById(R.id.coll_info_empty);
            mMsgThreads.setAdapter(mThreadAdapter);

            // The empty view appears only for a non-null empty list. Its text depends on the block
            // state, set by updateNoChatsText.
            if (mThreads != null && mThreads.isEmpty()) {
                mMsgThreads.setVisibility(View.GONE);
                mEmptyView.setVisibility(View.VISIBLE);
                updateNoChatsText();
            } else {
                mMsgThreads.setVisibility(View.VISIBLE);
                mEmptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Receiver that refreshes the conversation threads list.
     */
    public class ThreadsUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the full load. The click listener is not added again because an adapter is
            // already set.
            setupConversationList();
        }

    }

    public class ColleaguesUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-reads the colleague from the arguments rather than from the intent, so the card
            // keeps any value stored by the block/unblock receiver. The host's fragment bus is
            // then notified.
            setLocalVars();
            updateInfo();
            updateNoChatsText();
            mActivity.getFragmentBus().send(new STBusNotify());
        }

    }

    private void updateNoChatsText() {
        TextView emptyView = (TextView) viewMain.findViewById(R.id.coll_info_empty);
        // Only getBlocked() == 1 switches to the "unblock to message" text;
        // getBlockedByColleague() does not affect this text.
        if (mColleague != null && mColleague.getBlocked() == BLOCKED_STATUS) {
            emptyView.setText(R.string.unblock_to_message);
        } else {
            emptyView.setText(R.string.no_chats_with_this_colleague_yet);
        }
    }

    public class ColleagueBlockUnBlockUpdater extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent must carry the colleague under "COLLEAGUES". Storing it in the arguments
            // makes later setLocalVars calls return it, but only the chat button is refreshed
            // here.
            mColleague = (STColleague) intent.getExtras().getSerializable("COLLEAGUES");
            getArguments().putSerializable("COLLEAGUES", mColleague);
            checkmMssageableColleague();
        }

    }

    @Override
    public void onAlertButton(String dialogId, int result, Object arg) {
        // Matches case-insensitively and ignores other dialogs. The reload itself waits for the
        // next onResume.
        if (dialogId.equalsIgnoreCase("retry")) {
            updateView = true;
        }
    }

    private void startNewMessage() {
        Intent intent = new Intent(mActivity, ConversationActivity.class);
        if (mColleague != null) {
            // A thread id of -1 together with the colleague id opens a conversation without an
            // existing thread, unlike the list click, which passes a real thread id.
            intent.putExtra("xtraMmsgThreadId", -1);
            intent.putExtra("xtraColleagueId", mColleague.getUserId());
            startActivity(intent);
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleagueInfoView, CLConstants.CLControl.MessageButton, String.valueOf(mColleague.getUserId()), "Id");
        }
    }

    protected void startStatusCheckTimer() {
        // Cancelling the previous timer stops two pollers from running at once after repeated
        // resumes.
        if (mStatusCheckTimer != null)
            mStatusCheckTimer.cancel();
        mStatusCheckTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the update is posted to the main
                // looper before any view is touched.
                new Handler(getActivity().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update when the colleague is missing or activity() is null.
                        if (mColleague != null && activity() != null) {
                            STColleagueListEntry colleagueEntry = new STColleagueListEntry(mColleague, getActivity());
                            TextView mColleagueStatusTxt = (TextView) viewMain.findViewById(R.id.coll_status);
                            TextView mBusyLabel = (TextView) viewMain.findViewById(R.id.coll_busy_label);
                            // Busy shows the entry's status text and the busy label. Pending
                            // leaves the text as it was and hides the label. Any other state shows
                            // "available" and hides the label.
                            if (colleagueEntry.getStatus() == STDataConstants.AVAILABILITY_STATE_BUSY) {
                                mColleagueStatusTxt.setText(colleagueEntry.getStatusText(false));
                                mBusyLabel.setVisibility(View.VISIBLE);
                            } else {
                                if (colleagueEntry.getStatus() != STDataConstants.AVAILABILITY_STATE_PENDING) {
                                    mColleagueStatusTxt.setText(getActivity().getResources().getString(R.string.status_available));
                                }
                                mBusyLabel.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
        };
        // A delay of 0 with a period of 60000 ms runs the task immediately and then once a minute.
        mStatusCheckTimer.scheduleAtFixedRate(task, 0, 60000);
    }

}
