/*
 * Shows the signed-in user's conversation list in a ListView backed by a database cursor; when a
 * colleague id is set, it shows only the threads with that colleague. Each load runs
 * GetMessageThreadInfoTask, which queries off the main thread. On the main thread it then swaps
 * the cursor into the adapter, switches between list and empty views, and sends edit-button,
 * loading-indicator and unread-count events over the host activity's fragment bus. Loads start
 * from view creation, from onResume after an onStop or retry, and from a local
 * "messageThreadDataRefresh" broadcast, each gated on authentication. Tapping a row opens the
 * conversation, or resends a draft whose state is 4.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusHideLoadingIndicator;
import com.melsanex.stm.bus.STBusMsgThreadEditDisable;
import com.melsanex.stm.bus.STBusMsgThreadEditEnable;
import com.melsanex.stm.bus.STBusUnreadChatsCounted;
import com.melsanex.stm.data.model.STMessage;
import com.melsanex.stm.data.model.STMessageSegment;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.data.model.STParticipant;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.messages.NetReqCreatePhotoThread;
import com.melsanex.stm.io.net.messages.NetReqCreateThread;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.ChatListAdapter;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.user.STUserAuthorization;
import com.melsanex.stm.util.STFirebasePerformanceManager;
import com.melsanex.stm.util.STMUtil;
import com.facebook.common.internal.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.sqlcipher.Cursor;

public class MsgThreadFragment extends STBaseFragment {

    /**
     * Host activity, set in onAttach; its fragment bus carries every event this fragment sends, so
     * it must be set before setEditButtonState or onPostExecute run.
     */
    private STBaseFragmentActivity mActivity;
    /**
     * Created with no cursor; GetMessageThreadInfoTask later supplies the cursor, and onStop
     * removes it.
     */
    private ChatListAdapter adap;
    private View viewMain = null;
    private ListView lv = null;
    private RefreshBroadcastReceiver mRefreshReceiver = null;
    /**
     * -1 selects all conversations; any other value is used as a user id to filter threads by
     * colleague, so it must be set before a load starts to affect that load.
     */
    private int colleagueId = -1;
    /**
     * Only recomputed when a load returns a non-null cursor, so a failed query keeps the previous
     * value.
     */
    private boolean hasMessages = false;
    private View noConvLayout;
    /**
     * Set by onStop and by the retry alert; onResume consumes it to reload exactly once.
     */
    private boolean updateView = false;

    /**
     * Reassigned on every call to logChatListScreenLoad.
     */
    private SharedPreferences mSp;

    public MsgThreadFragment() {
    }

    @Override
    public void onAttach(Activity actv) {
        super.onAttach(actv);
        EPOCLogger.v("EPOC_THREAD", "----- On Attach -------");
        // The cast requires the host to be an STBaseFragmentActivity; any other activity throws
        // ClassCastException here.
        mActivity = (STBaseFragmentActivity) actv;
        setupBus();
    }

    private void setupBus() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        viewMain = inflater.inflate(R.layout.frag_msgthread, container, false);

        // setupViews must run first because setupMsgListAdapter attaches the adapter to lv, which
        // setupViews looks up.
        setupViews();
        setupMsgListAdapter();
        // On a fresh view hasMessages is still false, so this disables the edit button until the
        // first load completes.
        setEditButtonState();
        return viewMain;
    }

    /**
     * Falls back to 0 when the database throws EPOCException, so callers can't tell "no unread"
     * from a failed count.
     */
    public int getUnreadMessageCount() {
        int count = 0;
        try {
            count = STAppControl.getInstance().getDatabase().getUnreadMessageCount();
        } catch (EPOCException e1) {
            EPOCLogger.e("Failed to get unread count");
        }
        return count;
    }

    public void setColleagueId(int paramColleagueId) {
        colleagueId = paramColleagueId;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy, so refresh broadcasts are handled for
        // the fragment's whole lifetime, including while stopped.
        mRefreshReceiver = new RefreshBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("messageThreadDataRefresh");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                .registerReceiver(mRefreshReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRefreshReceiver != null) {
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                    .unregisterReceiver(mRefreshReceiver);
        }
        // Clearing the field makes the null check above skip unregistering on any later onDestroy.
        mRefreshReceiver = null;
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adap != null) {
            // The list gives up its cursor while the screen is not visible; updateView tells
            // onResume to query a fresh one.
            adap.changeCursor(null);
        }
        updateView = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tracker may be absent, in which case the view-appeared event is simply not recorded.
        if (STAppControl.getInstance().getSTCLTracker() != null) {
            STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMConversationsMenuView);
        }

        // Clear any pending notifications.
        NotificationManager nmgr = (NotificationManager)activity().getSystemService(Context.NOTIFICATION_SERVICE);
        // Both fixed notification ids are cancelled unconditionally, whether or not they are
        // showing.
        nmgr.cancel(231414335);
        nmgr.cancel(315435214);
        // Also clears the message notifications held by the preference manager.
        STAppControl.getInstance().getPreferenceManager().clearMsgNotifications();

        // The first resume after onCreateView skips this because setupMsgListAdapter already
        // started a load; only a return after onStop or a retry reloads.
        if (updateView) {
            updateView = false;

            // The adapter is still null when getActivity() was null at view creation, so it is
            // built now, which also starts a load.
            if (adap == null) {
                setupMsgListAdapter();
            } else {
                // set this thing up
                if (isAthenticated() && STAppControl.getInstance().getDatabase() != null) {
                    // set up a task to get data, or update the UI.
                    new GetMessageThreadInfoTask(false).execute();
                }

            }

            // Re-sends the button state from the last completed load; the load just started
            // updates it again when it finishes.
            setEditButtonState();
        }


    }

    /**
     * Resends a draft thread that has at least one participant. It marks the thread as state 1 in
     * both the adapter item and the database before sending. The photo path is taken when the
     * draft is a single attachment segment; every other draft goes through NetReqCreateThread.
     */
    private void resendDraftThread(STMessageThread thread, int i) {
        if (thread.isDraft() && thread.getParticipantCount() > 0) {
            try {
                // update UI
                ((STMessageThread) adap.getItem(i)).setState(1);
                // update Database
                STAppControl.getInstance().getDatabase()
                        .updateThreadState(thread.getThreadId(), 1);

                // resend

                // fetch participants
                int[] uids = new int[thread.getParticipantCount()];
                // getParticipants() must hold exactly getParticipantCount() entries: more would
                // overflow uids, fewer would leave trailing zeros. With participants 12 and 40,
                // uids becomes {12, 40}.
                Iterator<STParticipant> participantIter = thread.getParticipants().iterator();
                int uidIndex = 0;
                while (participantIter.hasNext()) {
                    STParticipant participant = participantIter.next();
                    uids[uidIndex++] = participant.getUserId();
                }

                // The thread's last message id is used as the key for its stored draft.
                int draftId = thread.getLastMessageId();

                STMessage draft =
                        STAppControl.getInstance().getDatabase().getDraftMessage(draftId);

                // When no draft is stored under that id, nothing is sent, but the state-1 update
                // above has already been made.
                if (draft != null) {
                    ArrayList<STMessageSegment> segs = draft.getMessageSegments();
                    // Only a draft of exactly one segment of type "attachment" is treated as a
                    // photo; text or multi-segment drafts fall to the else branch.
                    if (segs.size() == 1
                            && segs.get(0).getFragmentType()
                            .equals("attachment")) {

                        // photo
                        // reuse the old draft id
                        String draftName = String.format("%ddraft", draft.getMessageId());
                        ArrayList<STMessageSegment> attSegs = new ArrayList<>();
                        attSegs.add(STAppControl.getInstance().getPhotoManager().generateDraftPhotoSegment(draftName));

                        // The photo request uses the draft's own thread id and is sent without a
                        // response listener here.
                        new NetReqCreatePhotoThread(uids, thread.getSubject(), attSegs,
                                draft.getMessageThreadId(), draftName).send();
                    } else {

                        new NetReqCreateThread(uids, thread.getSubject(), draft.getMessageSegments(),
                                thread.getThreadId()).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                            @Override
                            public boolean onError(NetworkRequest requester,
                                                   STError stError) {


                                // The base fragment's handleError decides the outcome, and its
                                // return value is passed back to the request.
                                return handleError(stError, requester);
                            }

                            @Override
                            public void onSuccess(NetworkRequest requester, Object obj) {
                                // A successful send triggers a sync through the app controller.
                                STAppControl.getInstance().performSync(true, false, false);
                            }
                        }).send();
                    }
                }
            } catch (EPOCException d) {
                // Any EPOCException from the database or request setup is only logged, and the
                // state-1 change made earlier stays in place.
                EPOCLogger.e("Failed to resend a thread");
            }
        }
    }

    private void setupViews() {

        SwipeRefreshLayout mSwipeLayout =
                (SwipeRefreshLayout) viewMain.findViewById(R.id.pullToRefresh);
        // Pull-to-refresh is switched off; the layout only hosts the list.
        mSwipeLayout.setEnabled(false);

        // The empty-state view is shown and hidden by hand in onPostExecute rather than attached
        // to the list.
        noConvLayout = viewMain.findViewById(android.R.id.empty);
        lv = (ListView) viewMain.findViewById(R.id.msgthread_list);

        lv.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // Guards against a click position beyond the adapter's current count, e.g. after
                // the cursor was swapped.
                if (adap.getCount() > position) {

                    STMessageThread thread = (STMessageThread) adap.getItem(position);
                    if (thread.isDraft()) {
                        // Resend
                        if (thread.getState() == 4) {
                            // Only a draft in state 4 is resent; taps on drafts in any other state
                            // do nothing.
                            resendDraftThread(thread, position);
                        }
                    } else {
                        // go to message thread!
                        Intent intent = new Intent(view.getContext(), ConversationActivity.class);

                        // In this branch isDraft() returned false, so the draft flag sent to
                        // ConversationActivity is false.
                        intent.putExtra("xtraMmsgThreadId", thread.getThreadId());
                        intent.putExtra("mIsDraft", thread.isDraft());
                        startActivity(intent);
                    }

                } else {
                    EPOCLogger.e("This is odd. Message clicked that doesn't exist in the list");
                }

            }
        });

    }


    /**
     * Builds an adapter with no cursor, starts an async load if authenticated, and attaches the
     * adapter to lv. lv must already exist from setupViews. Any exception is logged, which can
     * leave adap assigned but not attached.
     */
    private void setupMsgListAdapter() {
        if (getActivity() != null) {
            adap = new ChatListAdapter(activity(), null);
            try {

                if (isAthenticated() && STAppControl.getInstance().getDatabase() != null) {
                    //set up a task to get data, or update the UI.
                    new GetMessageThreadInfoTask(false).execute();
                }
                if (adap != null) {
                    lv.setAdapter(adap);
                }
            }
            catch (Exception e) {
                EPOCLogger.e("Exception: " + e, e);
            }
        } else {
            EPOCLogger.v("Call to Adapter without a valid activity");
        }

    }

    /**
     * Runs after every load: for each of three launch/login workflows it records pin-enabled and
     * pagination-enabled as "No", then stops that trace, and finally stops the PIN app-launch
     * trace.
     */
    private void onChatLoaded() {
        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyApp_Launch,
                ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueNo));
        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyApp_Launch,
                ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPaginationEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueNo));
        STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyApp_Launch);
        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_ExternalUser,
                ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueNo));
        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_ExternalUser,
                ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPaginationEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueNo));
        STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_ExternalUser);
        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_athenaNet,
                ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueNo));
        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_athenaNet,
                ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPaginationEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueNo));
        STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_athenaNet);
        STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyAppLaunch_PIN);

    }

    /**
     * Sends a "ChatListScreen:Load" analytics event. Duration is added only when nonzero. Login
     * mode maps 1, 2, 3 to "Atext", "aNet", "SSO"; 0 or any other value omits Mode. AuthMode
     * "Manual" is added only when NAVIGATED_FROM is "PasscodeAuthenticate". NavigatedFrom is
     * always sent, as "" when unset. For example, mode 3 from PasscodeAuthenticate gives Mode SSO,
     * AuthMode Manual, isPaginationEnabled False, NavigatedFrom PasscodeAuthenticate.
     */
    private void logChatListScreenLoad() {

        mSp = PDBridge.getInstance().getContext().getSharedPreferences("CHAT_LIST_SCREEN_LOAD", Context.MODE_PRIVATE);

        HashMap<String, Object> eventProperties = new HashMap<>();
        if (STAppControl.getInstance().getDuration() != 0) {
            eventProperties.put("Duration", STAppControl.getInstance().getDuration());
        }

        int mode = STAppControl.getInstance().getSelectedLoginMode();
        if (mode != 0) {
            if (mode == 2) {
                eventProperties.put("Mode", "aNet");
            } else if (mode == 1) {
                eventProperties.put("Mode", "Atext");
            } else if (mode == 3) {
                eventProperties.put("Mode", "SSO");
            }
        }

        if ("PasscodeAuthenticate".equals(mSp.getString("NAVIGATED_FROM", ""))) {
            eventProperties.put("AuthMode", "Manual");
        }

        eventProperties.put("isPaginationEnabled", "False");
        eventProperties.put("NavigatedFrom", mSp.getString("NAVIGATED_FROM", ""));


        STMUtil.trackAmplitudeEvent("ChatListScreen:Load", eventProperties);
    }

    /**
     * Mode is taken from the current user and is left out when it is null; pagination is always
     * reported as "False".
     */
    private void logInitialChatSyncSuccessEvent(String amplitudeEventName) {
        HashMap<String, Object> eventProperties = new HashMap<>();
        if (STUser.getCurrentUser().getLoginMode() != null) {
            eventProperties.put("Mode", STUser.getCurrentUser().getLoginMode());
        }

        eventProperties.put("isPaginationEnabled", "False");

        STMUtil.trackAmplitudeEvent(amplitudeEventName, eventProperties);
    }

    @Override
    public void onHandleAsync(String action, Bundle args) {
        //this is called asnyc
        if (action.equals("UpdateUnreadChatsCounted")) {
            // Any failure, including the count or bus send, is caught and logged, so no count
            // event is sent that time.
            int counted = 0;
            try {
                counted = getUnreadMessageCount();
                mActivity.getFragmentBus().send(new STBusUnreadChatsCounted(counted));
            } catch (Exception e) {
                //Possible the activity has been destoyed.
                EPOCLogger.e("sgg: error when trying to update message thread!.");
            }
        }
    }

    /**
     * Relies on hasMessages from the latest completed load and on mActivity being attached.
     */
    private void setEditButtonState() {

        if (hasMessages) {
            // some messages, enable the button
            mActivity.getFragmentBus().send(new STBusMsgThreadEditEnable());
        } else {
            // no messages disable the button
            mActivity.getFragmentBus().send(new STBusMsgThreadEditDisable());

        }
    }

    /**
     * Reloads the list on each "messageThreadDataRefresh" broadcast while authenticated; the
     * isIntialSync extra defaults to false and decides whether the initial-sync event is logged.
     */
    public class RefreshBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            EPOCLogger.v("Thread list update.");
            //This could get called on UILThread, so start async to get the data.

            if (arg1.getAction().equals("messageThreadDataRefresh")) {
                // check we're authenticated first
                if (isAthenticated()) {
                    boolean intialSync = arg1.getBooleanExtra("isIntialSync", false);
                    new GetMessageThreadInfoTask(intialSync).execute();
                }
            }
        }
    }

    /**
     * Has a side effect: whenever a stored authorization loads, the current user is replaced by a
     * new STUser carrying it. When none loads, the existing current user is kept and checked as
     * is.
     */
    private boolean isAthenticated() {
        // check has auth
        STUserAuthorization auth = STUserAuthorization.loadUserAuthorization();
        EPOCLogger.d("AUTH", "About authorization success");
        if (auth != null) {
            STUser user = new STUser();
            user.setAuthorization(auth);
            STUser.setCurrentUser(user);
        }

        STUser curUser = STUser.getCurrentUser();
        boolean authenticated = false;
        if (curUser != null && curUser.authenticated()) {
            EPOCLogger.d("AUTH", "AUTHENTICATED");
            authenticated = true;
        } else {
            EPOCLogger.d("AUTH", "NOT AUTHENTICATED");
        }

        return authenticated;

    }

    /**
     * Queries the thread cursor in doInBackground, then updates the UI in onPostExecute.
     */
    private class GetMessageThreadInfoTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Handed from doInBackground to onPostExecute; on success the adapter takes it, otherwise
         * onPostExecute closes it.
         */
        private Cursor mCursor = null;
        private boolean intialSync = false;

        public GetMessageThreadInfoTask(boolean intialSync) {
            this.intialSync = intialSync;
        }

        @Override
        protected void onPreExecute() {
            EPOCLogger.v("Before getting initital MessageThread Data");
            STAppControl.getInstance().logTime("Before quering msg threads");
        }

        @Override
        protected Integer doInBackground(Void ... voids) {
            STDataManager db = STAppControl.getInstance().getDatabase();
            try {
                // The -1 default gives the full conversation list; any other id filters to threads
                // with that colleague.
                if (colleagueId == -1) {
                    EPOCLogger.v("----Getting all the conversations.");
                    mCursor = db.getMessageThreadCursor();
                    EPOCLogger.v("----Got all the conversations.");
                } else {
                    EPOCLogger.v("----Getting the conversation with colleague that user id is "
                            + String.valueOf(colleagueId));
                    mCursor = db.getMessageThreadByColleagueCursor(colleagueId, null);
                }
            } catch (EPOCDBException dbe) {
                //Handle db issue, display the error dialog.
                EPOCLogger.e("database", "There was a db exception!!!", dbe);
                // A database failure leaves mCursor null and reports a corruption error through
                // handleErrorAsync, with the chat-specific message in the bundle.
                Bundle extras = new Bundle();
                extras.putString(
                    getActivity().getString(R.string.db_corruption_error_key),
                        getActivity().getString(R.string.db_corruption_error_chat));
                handleErrorAsync(DBErrorHandler.errorCodeForDBException(dbe), extras);
            }

            // The result is always 1 and onPostExecute does not read it.
            return new Integer(1);
        }

        @Override
        protected void onPostExecute(Integer result) {
            EPOCLogger.v("EPOC_THREAD", "onPostExecute:  getThreadResults()");
            STAppControl.getInstance().logTime("After quering msg threads");
            boolean success = false;
            // A detached fragment skips all UI updates, and the cursor is then closed below.
            boolean isdetached = isDetached();
            if (!isdetached) {
                EPOCLogger.v("EPOC_THREAD", "not detached, so setting values in the adapter");
                if (adap != null) {
                    //updte the list
                    // close off old cursor
                    adap.changeCursor(mCursor);

                    if (mCursor != null) {
                        // A count of 0 makes hasMessages false, which shows the empty view; a
                        // count of 3 shows the list.
                        int count = mCursor.getCount();

                        hasMessages = (mCursor != null && !(count <= 0));
                    }

                    if (hasMessages) {
                        lv.setVisibility(View.VISIBLE);

                        noConvLayout.setVisibility(View.INVISIBLE);
                        // The screen-load event is sent only when the app controller's
                        // startTimeEntered flag is set and the list has messages.
                        if (STAppControl.getInstance().startTimeEntered) {
                            logChatListScreenLoad();
                        }
                    } else {
                        lv.setVisibility(View.INVISIBLE);
                        noConvLayout.setVisibility(View.VISIBLE);
                    }
                    // hides loading indicator when sync is success.
                    STPreferences mPref = STAppControl.getInstance().getPreferenceManager();
                    if (null != mPref) {
                        String mLastMsgSyncDate = mPref.getLastMessageSyncDate();
                        // The loading indicator is hidden only when a last-sync date is stored and
                        // differs from the literal compared here; notifyingScreen 0 is the value
                        // sent with it.
                        if (null != mLastMsgSyncDate && (!mLastMsgSyncDate.equals("1970-01-01T00:00:00.000+0000"))) {
                            STBusHideLoadingIndicator mIndicator = new STBusHideLoadingIndicator();
                            mIndicator.notifyingScreen = 0;
                            mActivity.getFragmentBus().send(mIndicator);
                        }
                    }
                    // Only loads triggered by a broadcast with isIntialSync true log the
                    // initial-sync success event.
                    if (intialSync) {
                        logInitialChatSyncSuccessEvent("InitialChatSync:Success");
                    }
                    setEditButtonState();
                    // Leads to onHandleAsync, which counts unread messages off the main thread and
                    // sends STBusUnreadChatsCounted.
                    handleAsync("UpdateUnreadChatsCounted", null);
                    success = true;
                }
            }

            // A cursor not handed to the adapter is closed here; after a successful hand-off the
            // adapter holds it, so only the field is cleared.
            if (!success && mCursor != null) {
                mCursor.close();
            }
            mCursor = null;

            // Called after every load, whether or not the UI was updated.
            onChatLoaded();
        }

    }


    @Override
    public void onAlertButton(String alertTag, int which, Object param) {
        // The tag is matched case-insensitively; a retry only sets updateView, so the reload
        // happens on the next onResume.
        if (alertTag.equalsIgnoreCase("retry")) {

            updateView = true;

        }
    }
}
