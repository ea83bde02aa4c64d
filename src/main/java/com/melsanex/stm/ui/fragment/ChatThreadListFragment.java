/*
 * Shows the signed-in user's chat threads in a paged, pull-to-refresh list backed by a shared
 * thread-list manager, and opens a conversation when a non-draft row is tapped. The fragment
 * observes that manager from onCreate to onDestroy. It asks the manager for every fetch: the first
 * page in onCreateView, the next page on scroll, a swipe refresh or a Try Again. The manager's
 * status then arrives in update(), which rebinds the adapter, removes the paging footer and sets
 * the loader and empty view. Delete notifications from the fragment bus remove threads through the
 * same manager.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melsanex.directory.integration.PDBridge;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusDeleteCancelNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.model.STMessageThread;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.ChatThreadListAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.util.STChatThreadListManager;
import com.melsanex.stm.util.STFirebasePerformanceManager;
import com.melsanex.stm.util.STFirebasePerformanceManager.STCustomAttributeKey;
import com.melsanex.stm.util.STFirebasePerformanceManager.STCustomAttributeValue;
import com.melsanex.stm.util.STFirebasePerformanceManager.STWorkflowKey;
import com.melsanex.stm.util.STMUtil;
import com.facebook.common.internal.ImmutableMap;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * Displays list of chat conversations of logged-in
 * user from which user can view a chat.
 */

public class ChatThreadListFragment extends STBaseFragment implements Observer {

    /**
     * Root of the inflated layout; setupViews finds every child view in it, so it must be set
     * before setupViews runs.
     */
    private View viewMain = null;
    /**
     * Found in setupViews, so setChatThreadListAdapter and setOnScrollListner must run after
     * setupViews or they would dereference null.
     */
    private ListView lv = null;

    /**
     * Set in the constructor, so it is ready before onCreateView; onCreate and onDestroy call the
     * same accessor again to add and remove this observer.
     */
    private STChatThreadListManager chatThreadListManager;

    private ProgressBar loader;

    private View noConvLayout;

    /**
     * Divisor for the paging trigger: with 30 rows loaded, a next page is considered once first
     * plus visibleCount reaches 30 / 3 = 10.
     */
    private static final int THRESHOLD = 3;
    /**
     * Set after each trigger check fires and cleared only when the row count grows past
     * previousTotal, so one growth allows one more request.
     */
    private boolean loading;
    /**
     * Row count recorded when loading last cleared; the swipe refresh resets it to 0 so the first
     * refreshed page clears loading again.
     */
    private int previousTotal;
    /**
     * Inflated only when an activity is present; added under the list while a next page loads and
     * removed by update() on success.
     */
    private View mProgressBarFooter;
    /**
     * One-based page number; raised by one before each next-page request and reset to 1 by the
     * swipe refresh.
     */
    private int currentPage = 1;

    private ChatThreadListAdapter adapter;
    /**
     * update() reads its refreshing state to tell whether a failed fetch was one the user was
     * waiting on.
     */
    SwipeRefreshLayout swipeRefreshLayout;

    public static ChatThreadListFragment newInstance() {
        return new ChatThreadListFragment();
    }

    public ChatThreadListFragment(){
        chatThreadListManager = STAppControl.getChatThreadListManagerInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observation starts here and ends in onDestroy, so it outlives the view created in
        // onCreateView.
        STAppControl.getChatThreadListManagerInstance().addObserver(this);
    }

    STBaseFragmentActivity mActivity;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an STBaseFragmentActivity or this cast throws; mActivity is used for
        // the network check and the error dialog.
        mActivity = (STBaseFragmentActivity) activity;
    }

    @Override
    public void onDestroy() {
        // Removed before super so no later status reaches this fragment.
        STAppControl.getChatThreadListManagerInstance().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater,
                             ViewGroup paramViewGroup, Bundle paramBundle) {
        super.onCreateView(paramLayoutInflater, paramViewGroup, paramBundle);
        // attachToRoot is false because the container attaches the returned view itself.
        viewMain = paramLayoutInflater.inflate(R.layout.frag_msgthread, paramViewGroup, false);

        if (getActivity() != null){
            // Inflated with no parent, since the ListView takes it as a footer only when a next
            // page is requested.
            mProgressBarFooter= ((LayoutInflater)getActivity().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.comp_progress_bar_footer,null,false);
        }
        // setupViews must come first because it finds lv, which the adapter and scroll listener
        // both need.
        setupViews();
        setChatThreadListAdapter();
        setOnScrollListner();
        setupBus();
        // Cached threads are shown at once with no request; the load event is sent only while
        // startTimeEntered is set.
        if (chatThreadListManager.getSortedChatThreadListArray().size() > 0) {
            if (STAppControl.getInstance().startTimeEntered)
                logChatListScreenLoad();
            adapter.notifyDataSetChanged();
            showLoader(false);
        } else if (STMUtil.isNetworkAvailable(mActivity, this)) {
            showLoader(true);
            // While the manager is already fetching, no second request is sent; the loader stays
            // until that fetch's status reaches update().
            if(!chatThreadListManager.isFetchingData()){
                // Page 1 is requested; the list itself arrives through update(), and this handler
                // only closes the launch and login traces.
                chatThreadListManager.getThreadListReq(1, new STChatThreadListManager.ResultHandler() {
                    @Override
                    public void onSuccess(Object result) {
                        onChatLoaded();
                    }

                    @Override
                    public void onFailure(STError error) {
                        // update() hears of the failure too, and ends the loader there.
                    }
                });
            }
        }

        return viewMain;
    }

    /**
     * For three workflows, the pin-disabled and pagination-enabled attributes are added before
     * stopTracing so they go with the trace; the PIN launch trace is stopped without attributes.
     */
    private void onChatLoaded(){
        STFirebasePerformanceManager.addAttributes(STWorkflowKey.STWorkflowKeyApp_Launch, ImmutableMap.of(
                STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STCustomAttributeValue.STCustomAttributeValueNo
        ));
        STFirebasePerformanceManager.addAttributes(STWorkflowKey.STWorkflowKeyApp_Launch, ImmutableMap.of(
                STCustomAttributeKey.STCustomAttributeKeyIsPaginationEnabled,
                STCustomAttributeValue.STCustomAttributeValueYes
        ));
        STFirebasePerformanceManager.stopTracing(STWorkflowKey.STWorkflowKeyApp_Launch);

        STFirebasePerformanceManager.addAttributes(STWorkflowKey.STWorkflowKeyLogin_ExternalUser, ImmutableMap.of(
                STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STCustomAttributeValue.STCustomAttributeValueNo
        ));

        STFirebasePerformanceManager.addAttributes(STWorkflowKey.STWorkflowKeyLogin_ExternalUser, ImmutableMap.of(
                STCustomAttributeKey.STCustomAttributeKeyIsPaginationEnabled,
                STCustomAttributeValue.STCustomAttributeValueYes
        ));
        STFirebasePerformanceManager.stopTracing(STWorkflowKey.STWorkflowKeyLogin_ExternalUser);

        STFirebasePerformanceManager.addAttributes(STWorkflowKey.STWorkflowKeyLogin_athenaNet, ImmutableMap.of(
                STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STCustomAttributeValue.STCustomAttributeValueNo
        ));

        STFirebasePerformanceManager.addAttributes(STWorkflowKey.STWorkflowKeyLogin_athenaNet, ImmutableMap.of(
                STCustomAttributeKey.STCustomAttributeKeyIsPaginationEnabled,
                STCustomAttributeValue.STCustomAttributeValueYes
        ));
        STFirebasePerformanceManager.stopTracing(STWorkflowKey.STWorkflowKeyLogin_athenaNet);

        STFirebasePerformanceManager.stopTracing(STWorkflowKey.STWorkflowKeyAppLaunch_PIN);
    }

    private void setupBus() {
        // Receives STBusDeleteCancelNotify messages and passes their thread ids to the manager;
        // returns null as the receiver's reply.
        getFragmentBus().register(new STBusDeleteCancelNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object message) {
                // on delete a thread
                STBusDeleteCancelNotify unreadCountNotification = (STBusDeleteCancelNotify) message;
                chatThreadListManager.deleteThreadsWithIds(unreadCountNotification.getThreadIds());
                return null;
            }
        });
    }

    @Override
    public void onTryAgain() {
        showLoader(true);
        chatThreadListManager.getThreadListReq(1, null);
    }

    private void setOnScrollListner() {
        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollstate) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                // A pending trigger clears once the list has grown, e.g. previousTotal 20 and
                // totalCount 40.
                if (loading) {
                    if (totalCount > previousTotal) {
                        loading = false;
                        previousTotal = totalCount;
                    }
                }
                if (!loading && !chatThreadListManager.isFetchingData() && (visibleCount + first) >= (totalCount / THRESHOLD)) {
                    // Requests more only when the list is non-empty and totalCount is a whole
                    // multiple of the page size, so a short last page ends paging.
                    if (adapter.getCount() > 0 && totalCount % STChatThreadListManager.THREAD_LIST_PAGE_SIZE == 0) {

                        currentPage++;
                        chatThreadListManager.getThreadListReq(currentPage, null);

                        // Shows a spinner row at the bottom until a successful update() removes
                        // it.
                        lv.addFooterView(mProgressBarFooter);
                    }
                    // Set even when no request went out, so a short last page blocks further
                    // checks until the list grows or a refresh resets the state.
                    loading = true;
                }
            }
        });
    }

    private void setupViews() {
        // Visibility of this empty view is set by hand here and in showLoader.
        noConvLayout = viewMain.findViewById(android.R.id.empty);
        loader = (ProgressBar) viewMain.findViewById(R.id.progress_bar);
        swipeRefreshLayout = (SwipeRefreshLayout) viewMain.findViewById(R.id.pullToRefresh);
        swipeRefreshLayout.setEnabled(true);

        // Hides the empty view at start whenever the manager returns a list.
        if (chatThreadListManager.getSortedChatThreadListArray() != null) {
            noConvLayout.setVisibility(View.INVISIBLE);
        }

        lv = (ListView) viewMain.findViewById(R.id.msgthread_list);
        lv.setOnItemClickListener((parent, view, position, id) -> {
            // Guards taps past the adapter's rows; with the footer added, tapping it gives
            // position equal to adapter.getCount().
            if (adapter.getCount() > position) {
                STMessageThread thread = (STMessageThread) adapter.getItem(position);

                if (thread.isDraft()) {
                    thread.getState();
                } else {
                    Intent intent = new Intent(view.getContext(), ConversationActivity.class);
                    // In this branch isDraft is false, so mIsDraft is always sent as false.
                    intent.putExtra("xtraMmsgThreadId", thread.getThreadId());
                    intent.putExtra("mIsDraft", thread.isDraft());
                    startActivity(intent);
                }
            } else {
                EPOCLogger.e("This is odd. Message clicked that doesn't exist in the list");
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Paging state goes back to its start so the scroll trigger works from page 1
                // again.
                currentPage = 1;
                loading = false;
                previousTotal = 0;
                STAppControl.getChatThreadListManagerInstance().resetThreadList();
                // The adapter holds the list just cleared, so the ListView is told before it
                // scrolls into rows that are gone.
                adapter.notifyDataSetChanged();
                // The pull spinner keeps turning until update() stops it on success or failure.
                chatThreadListManager.getThreadListReq(currentPage, null);
            }
        });
    }

    private void setChatThreadListAdapter() {
        if (activity() == null) {
            return;
        }
        // The adapter starts on the manager's sorted list; update() hands it the list again
        // through updateDataList after each fetch.
        adapter = new ChatThreadListAdapter(activity(), chatThreadListManager.getSortedChatThreadListArray());
        if (adapter != null) {
            lv.setAdapter(adapter);
        }
    }

    /**
     * Shows or hides the progress loader and the empty-list view.
     *
     * @param isEnable true to show the loader
     */
    public void showLoader(boolean isEnable) {
        // Showing the loader hides the empty view, so the two never appear together.
        if (isEnable) {
            loader.setVisibility(View.VISIBLE);
            noConvLayout.setVisibility(View.INVISIBLE);
        } else {
            loader.setVisibility(View.INVISIBLE);
            // The empty view shows when the manager returns null or an empty list.
            if (chatThreadListManager.getSortedChatThreadListArray()!=null
                    && chatThreadListManager.getSortedChatThreadListArray().size() > 0){
                noConvLayout.setVisibility(View.INVISIBLE);
            }
            else {
                noConvLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private SharedPreferences mSp;
    private void logChatListScreenLoad() {
        // NAVIGATED_FROM is read from this store; a missing key yields the empty string.
        mSp = PDBridge.getInstance().getContext().getSharedPreferences("CHAT_LIST_SCREEN_LOAD",
                Context.MODE_PRIVATE);
        final HashMap<String, Object> properties = new HashMap<>();
        // Duration is added only when it is nonzero.
        if (STAppControl.getInstance().getDuration() != 0)
            properties.put("Duration", STAppControl.getInstance().getDuration());

        // Login modes map 1 to Atext, 2 to aNet and 3 to SSO; any other nonzero value adds no
        // Mode.
        if (STAppControl.getInstance().getSelectedLoginMode() != 0) {
            int selectedLoginMode = STAppControl.getInstance().getSelectedLoginMode();
            if (selectedLoginMode == 2) {
                properties.put("Mode", "aNet");
            } else if (selectedLoginMode == 1) {
                properties.put("Mode", "Atext");
            } else if (selectedLoginMode == 3) {
                properties.put("Mode", "SSO");
            }
        }

        // AuthMode is set to Manual only after arriving from PasscodeAuthenticate.
        if("PasscodeAuthenticate".equals(mSp.getString("NAVIGATED_FROM",""))){
            properties.put("AuthMode","Manual");
        }
        properties.put("isPaginationEnabled", "True");
        // NavigatedFrom is always sent, as the empty string when the key is missing.
        properties.put("NavigatedFrom",mSp.getString("NAVIGATED_FROM",""));
        STMUtil.trackAmplitudeEvent("ChatListScreen:Load", properties);
    }

    @Override
    public void update(Observable o, Object arg) {
        // arg is expected to be an Integer status code from the manager, and only statuses 1 and 4
        // are acted on.
        Integer status = (Integer) arg;
        // Unboxing requires a non-null Integer; a null arg throws here.
        int statusCode = status.intValue();
        // 1: thread list fetched
        if (statusCode == STChatThreadListManager.UPDATE_CHAT_THREAD_LIST) {
            // Stops the pull spinner when this status ends a swipe refresh.
            if (swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
            adapter.updateDataList(chatThreadListManager.getSortedChatThreadListArray());
            adapter.notifyDataSetChanged();
            // Removing a footer that was never added leaves the list unchanged.
            lv.removeFooterView(mProgressBarFooter);
            showLoader(false);
            // Sent on each successful status with a non-empty list while startTimeEntered stays
            // set.
            if (chatThreadListManager.getSortedChatThreadListArray().size() != 0
                    && STAppControl.getInstance().startTimeEntered)
                logChatListScreenLoad();
        } else if (statusCode == STChatThreadListManager.UPDATE_CHAT_THREAD_LIST_FAILED
                && (loader.getVisibility() == View.VISIBLE || swipeRefreshLayout.isRefreshing())) {
            // A load the user waits on, the first page or a refresh, ends with the error and a
            // Try Again that requests the first page again.
            swipeRefreshLayout.setRefreshing(false);
            showLoader(false);
            // The dialog is shown only while the fragment is active; a failed next-page fetch,
            // with neither loader nor refresh showing, takes no branch.
            if (isActive()) {
                STAlertDialog alert = new STAlertDialog.Builder(mActivity)
                        .addText(R.string.connection_error)
                        .addPositiveButton(R.string.try_again)
                        .addNegativeButton(R.string.cancel)
                        .create();
                alert.setPositiveButtonListener(v -> onTryAgain());
                // The positive button calls onTryAgain, which shows the loader and requests page
                // 1.
                alert.show(mActivity.getSupportFragmentManager(), "");
            }
        }
    }
}
