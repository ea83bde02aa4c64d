/*
 * Shows the user's connected colleagues as one list built from stacked adapters, and a search mode
 * that swaps that list for a separate result list. onCreateView inflates the subclass layout,
 * wires the search bar and the optional enterprise filter, then builds the main composite adapter
 * and starts GetColleagueListInfoTask. That task reads local database cursors off the main thread
 * and hands them to the adapters. Typing is debounced through the handler into performSearch.
 * Empty text lists local colleagues; other text runs a combined network search whose results feed
 * displaySearchColleaguesList. Broadcast receivers, onResume and the shared flags isNoColleagues,
 * isNoSuggestions and isEmptyList decide when the list reloads and which banner rows appear.
 */
package com.melsanex.stm.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.activities.ProfileViewActivity;
import com.melsanex.directory.data.Coordinates;
import com.melsanex.directory.data.DirectorySolrSearchResult;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.util.LocationObtainer;
import com.melsanex.directory.util.Strings;
import com.melsanex.directory.view.CustomEditText;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusHideLoadingIndicator;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusShowToolbar;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STColleagueRequest;
import com.melsanex.stm.data.model.STColleagueSearchResult;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STSuggestedColleague;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.data.sqllite.STSpecialtyDbManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqColleaguesSearch;
import com.melsanex.stm.io.net.colleagues.NetReqCombinedColleagueSearch;
import com.melsanex.stm.io.net.colleagues.NetReqDismissSuggestedColleague;
import com.melsanex.stm.io.net.colleagues.NetReqUpdateColleagueConnnection;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.SuggestedColleaguesActivity;
import com.melsanex.stm.ui.adapter.CollRequestAdapter;
import com.melsanex.stm.ui.adapter.ColleagueCursorAdapter;
import com.melsanex.stm.ui.adapter.ColleagueEnterpriseFilter;
import com.melsanex.stm.ui.adapter.ColleaguesSearchAdapter;
import com.melsanex.stm.ui.adapter.CompositeAdapter;
import com.melsanex.stm.ui.adapter.DirectorySearchResultAdapter;
import com.melsanex.stm.ui.adapter.SingleSuggestionAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.ui.custom.SingleItemAdapter;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.Cursor;

/**
 * Abstract base for colleague screens: a subclass supplies the layout through getTargetLayout and
 * may override the empty selection hooks. The layout must contain every view id looked up here,
 * because the lookups are used without null checks.
 */
public abstract class SearchableColleagueListFragment extends STBaseFragment implements SingleSuggestionAdapter.SuggestionCallbacks, PermissionManager.ResultCallback {

    /**
     * Handles each edit of the search field: non-empty text shows the spinner and schedules a
     * debounced search, while empty text cancels any pending search and lists local colleagues
     * instead.
     */
    private class NameTextWatcher extends TextWatcherAdapter {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The watcher is attached in setupSearchBar before mSearchImage is assigned, so text
            // changes made before that point are ignored.
            if (mSearchImage != null) {
                if (s.length() > 0) {
                    /* Log the search initiation only once per non-empty search text */
                    if(!searchInitiate) {
                        searchInitiate=true;
                        // The initiate event is logged only when the subclass reports the screen
                        // name "Colleague"; other screens still set the flag but log nothing.
                        if ("Colleague".equals(getCurrentScreenName()))
                            logEvent("ColleagueSearch:Initiate","Colleague");
                    }
                    mNoColleagueResultsView.setVisibility(View.GONE);
                    displayProgressDialog();
                    mClearButton.setVisibility(View.VISIBLE);
                    mSearchImage.setVisibility(View.GONE);
                    // Removing the queued message before re-sending makes only the last keystroke
                    // count. For example, if 'a' is typed at t=0 a search is queued for t=500; if
                    // 'b' follows at t=200, that search is dropped and one for "ab" is queued at
                    // t=700.
                    handler.removeMessages(TRIGGER_SEARCH);
                    handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
                } else if (s.length() == 0) {
                    // Resetting the flag lets the next non-empty text log a fresh initiate event.
                    searchInitiate=false;
                    hideProgressDialog();
                    mNoColleagueResultsView.setVisibility(View.GONE);
                    mClearButton.setVisibility(View.GONE);
                    mSearchImage.setVisibility(View.VISIBLE);
                    handler.removeMessages(TRIGGER_SEARCH);
                    // mlv is disabled only when showColleagueList last found the list empty, so
                    // the blur overlay stays up and the main list stays hidden instead of showing
                    // an empty list.
                    if (!mlv.isEnabled()) {
                        mBlurView.setVisibility(View.VISIBLE);
                        showColleagueList(false);
                    }
                    // An empty string takes the local-database path in performSearch, not the
                    // network search.
                    performSearch("");
                }
            }
        }
    }

    private static final String ACCESS_CONSENT = "AddressBookAccessConsent";

    /**
     * Fragment tag under which showNetworkError shows its alert dialog.
     */
    protected static final String ERROR_ALERT_TAG = "ActivityErrorAlert";

    /**
     * Minimum number of colleagues for the search bar to be active
     */
    private static final int SEARCHBAR_MIN_COLLEAGUE_COUNT = 10;

    /**
     * Set to null in reCreateAdapters and passed to a newly created ColleagueCursorAdapter, so
     * that adapter starts with no rows until GetColleagueListInfoTask gives it a cursor.
     */
    private Cursor colleagues;

    /**
     * Row holding the enterprise filter label; it is made visible only in search mode and only
     * when mShowFilter is set.
     */
    private LinearLayout filterOption;

    /**
     * Parent activity that this fragment is running in
     */
    protected STBaseFragmentActivity mActivity;

    /**
     * Composite adapter
     */
    private CompositeAdapter mAdapter;

    /**
     * Back navigation indicator.
     */
    private View mBackNavButton;

    /**
     * Overlay shown over the screen in search mode while the search text is empty. Tapping it
     * closes the filter list if that list is open, and otherwise leaves search mode.
     */
    private LinearLayout mBlurView;

    /**
     * Clear button
     */
    private View mClearButton;

    /**
     * Adapter for the colleague list.
     */
    private ColleagueCursorAdapter mCollAdapter;

    /**
     * Collegue request adapter.
     */
    private CollRequestAdapter mCollRequestsAdapter;

    /**
     * Colleague update receiver.
     */
    private ColleaguesUpdateReceiver mColleaguesReceiver;

    /**
     * Adapter for searched colleagues
     */
    private ColleaguesSearchAdapter<STColleagueSearchResult> mColleaguesSearchAdapter;

    /**
     * Composite adapter
     */
    private CompositeAdapter mCompositeSearchAdapter;

    /**
     * List of filter choices filled by ColleagueEnterpriseFilter; mfilterText toggles it and
     * choosing an entry hides it again.
     */
    private ListView mFilterSpinner;

    /**
     * Group update receiver.
     */
    private GroupsUpdateReceiver mGroupsReceiver;

    /**
     * Single-row adapter whose count is 0 or 1, decided by isNoColleagues, the suggestion count,
     * contact sync state and invite permission.
     */
    private SingleItemAdapter mHalfEmptyAdapter;

    /**
     * Runs the invite flows for the manual-invite row, the half-empty invite shortcut and the
     * suggestion callbacks.
     */
    private InviteHelper mInviteHelper;

    /**
     * Location Obtainer
     */
    private LocationObtainer mLocationObtainer;

    /**
     * invite colleagues item
     */
    private SingleItemAdapter mManualInviteAdapter;

    /**
     * No Colleague Found View
     */
    private View mNoColleagueResultsView;

    /**
     * PD adapter for searched colleagues
     */
    private DirectorySearchResultAdapter mPDSearchAdapter;

    /**
     * Spinner shown while a search runs; it is swapped with mSearchListView by
     * displayProgressDialog and hideProgressDialog.
     */
    private ProgressBar mProgressBar;

    /**
     * EditText search field.
     */
    private CustomEditText mSearchEditText;

    /**
     * Search icon that is visible while the text is empty and swapped with mClearButton once text
     * is typed. Tapping it searches at once, without the delay.
     */
    private View mSearchImage;

    /**
     * Listview for searched colleagues
     */
    private ListView mSearchListView;

    /**
     * Search listener.
     */
    private SearchListener mSearchListener;

    /**
     * Flag indicating if we have to reobtain the location when returning from location settings
     */
    private boolean mShouldReobtainLocation;

    /**
     * Flag indicating if this fragment should show colleague filter.
     */
    private boolean mShowFilter;

    /**
     * Maps a specialty id, as a string, to its name. It is filled by fetchSpecialtyFromDB in the
     * background after onCreate and read by updateListWithSpecialty.
     */
    private Map<String, String> mSpecialtiesList;

    /**
     * Status check timer.
     */
    private Timer mStatusCheckTimer;

    /**
     * Suggested Colleagues button.
     */
    private TextView mSuggestedColleaguesButton;

    private SingleSuggestionAdapter mSuggestionsAdapter;

    /**
     * invite colleagues item
     */
    private SingleItemAdapter mSyncContactsAdapter;

    /**
     * Listview.
     */
    private ListView mlv;

    /**
     * Root view inflated in onCreateView and returned by the getView override.
     */
    private View mView = null;
    /**
     * Where clause
     */
    private String mWhere = null;
    /**
     * Where clause
     */
    private String mFilterWhere = null;

    /**
     * Shows the label of the chosen filter, and tapping it shows or hides mFilterSpinner.
     */
    private TextView mfilterText;

    /**
     * Fragment focused flag.
     */
    private boolean mIsFocused = false;
    /**
     * need to refresh flag
     */
    private boolean mNeedRefresh = false;
    /**
     * indicate if load available colleagues only
     */
    private boolean mAvailableOnly = false;
    /**
     * indicate filtering flags
     */
    private int mFilterFlags = 0;
    /**
     * False while setupColleagueListAdapter rebuilds the adapters, and true once
     * GetColleagueListInfoTask has finished. isLoaded also requires mCollAdapter to exist.
     */
    boolean mIsLoaded = false;
    /**
     * Int indicating to trigger search after delay
     */
    private final int TRIGGER_SEARCH = 1;
    /**
     * Search trigger delay in ms
     */
    private final long SEARCH_TRIGGER_DELAY_IN_MS = 500;
    /**
     * Colleague search mode (ALL, P2P, Enterprise)
     */
    private int mColleagueSearchMode = 0;

    /**
     * Enterprise ID which indicates the enterprise to use for searching (used when mColleagueSearchMode = 2)
     */
    private int mColleagueSearchEntId = 0;
    /**
     * Optional USER_ID list from the fragment arguments; when present, reCreateAdapters turns it
     * into mWhere so only those colleagues are listed.
     */
    private int[] idsFilter = null;
    /**
     * Values for mMode. onFilter copies the filter mode into mMode unchanged, so mMode can also
     * hold 2.
     */
    private final int MODE_ALL = 0;
    private final int MODE_PERSONAL = 1;

    /**
     * Mode All = 0 ; MODE_PERSONAL=1
     */
    private int mMode = MODE_ALL;
    /**
     * The first three flags start true, so the list counts as empty until the first load sets them
     * in GetColleagueListInfoTask.onPostExecute; the banner adapters' getCount overrides read
     * them. searchInitiate limits the initiate log to once per non-empty search.
     */
    private boolean isEmptyList = true, isNoColleagues = true, isNoSuggestions = true,searchInitiate = false;

    /**
     * Fires the debounced search. The text is read when the message arrives, not when it was
     * queued; empty text becomes null, which performSearch sends to the local colleague list.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == TRIGGER_SEARCH) {
                String searchStr = !mSearchEditText.getText().toString().equals("") ? mSearchEditText.getText()
                        .toString().trim() : null;
                performSearch(searchStr);
            }
        }
    };

    /**
     * The host activity must be an STBaseFragmentActivity, because the cast would fail otherwise.
     * The location listener only records that the settings screen is about to open, so onResume
     * can restart the location service after the user returns.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (STBaseFragmentActivity) activity;
        mInviteHelper = new InviteHelper(mActivity);
        mLocationObtainer = new LocationObtainer(activity);
        mLocationObtainer.setListener(new LocationObtainer.LocationEventListener() {
            @Override
            public void onLocationSettingsWillLaunch() {
                mShouldReobtainLocation = true;
            }

            @Override
            public void onLocationObtained(Coordinates coordinates) {

            }

            @Override
            public void onTimeout() {

            }
        });
    }

    /**
     * Returns the view inflated in onCreateView, so callers get that view even when the
     * framework's own reference differs.
     */
    @Override
    public View getView() {
        return mView;
    }

    /**
     * Receivers are registered here rather than in onResume, so an update that arrives while the
     * fragment is not focused still sets mNeedRefresh. The arguments must be present, since
     * getBoolean is called on them directly, and the specialty map is loaded in the background.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBroadcastReceivers();
        mShowFilter = getArguments().getBoolean("xtraColleagueShowFilterWidget");
        new fetchSpecialtyFromDB().execute();

    }

    /**
     * Layout resource to inflate; it must define the search bar, the lists, the filter views and
     * the overlay ids used in this class.
     */
    public abstract int getTargetLayout();

    /**
     * Mirrors onCreate, so the receivers live as long as the fragment instance.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceivers();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Consumes the mNeedRefresh set by the receivers while the fragment was unfocused, restarts
     * the status timer that onPause cancelled, and retries location once the user comes back from
     * location settings.
     */
    public void onResume() {
        super.onResume();
        mIsFocused = true;
        if (mNeedRefresh) {
            refreshList();
        }
        if (mCollAdapter != null) {
            startStatusCheckTimer();
        }
        if (mShouldReobtainLocation) {
            startLocationService();
        }
    }

    /**
     * Starts location only when hasPermission reports the coarse location permission, with request
     * code 102. onPermissionGranted also starts the service, which covers a later grant.
     */
    private void startLocationService() {
        if (PermissionManagerUtility.hasPermission(getActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, null, 102)) {
            mLocationObtainer.startLocationService();
        }
    }

    /**
     * Upload colleague requests.
     */
    private void uploadColleagueRequests() {

        // Sends one connection update per stored request: rows with status 100 are sent with value
        // 3, and rows with status 101 with value 2. A sync is then started even when the database
        // is null or a read failed.
        STDataManager db = STAppControl.getInstance().getDatabase();
        if (null != db) {
            Cursor cursor = null;
            try {
                cursor = db.getColleagueRequestWithStatusCursor(100);
                // Walks the cursor from the first row until it is past the last one; an empty or
                // null cursor sends nothing.
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        STColleagueRequest request = STColleagueRequest.objectFromCursor(cursor);

                        new NetReqUpdateColleagueConnnection(request.getRequestUserId(),
                                3).send(this);

                        cursor.moveToNext();
                    }

                }
                // The first cursor must be closed here, because the variable is then reused and
                // the finally block only closes the cursor assigned last.
                if (null != cursor) {
                    cursor.close();
                }

                cursor = db.getColleagueRequestWithStatusCursor(101);
                if (null != cursor && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        STColleagueRequest request = STColleagueRequest.objectFromCursor(cursor);

                        new NetReqUpdateColleagueConnnection(request.getRequestUserId(),
                                2).send(this);

                        cursor.moveToNext();
                    }

                }

            } catch (EPOCException e) {
                EPOCLogger.e("Failed to upload accepted connection requests");
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
        }
        STAppControl.getInstance().performSync(false, true, false);

    }

    /**
     * Expects the timer created by startStatusCheckTimer in onResume. commitChanges on the request
     * adapter reaches the commit listener set in reCreateAdapters, which uploads the pending
     * colleague requests.
     */
    @Override
    public void onPause() {
        super.onPause();
        mIsFocused = false;
        // Stop status check updates.
        mStatusCheckTimer.cancel();
        mCollRequestsAdapter.commitChanges();

    }

    /**
     * Hook for a tap on a colleague row; it may receive null when the row's cursor data could not
     * be read.
     */
    public void onColleagueSelected(STColleagueListEntry entry) {
    }

    /**
     * Hook for a tap on an action row of the colleague adapter, given that adapter's action type.
     */
    public void onActionSelected(int actionType) {

    }

    /**
     * Hook for a tap on a colleague in the search results.
     */
    public void onSearchedColleaguesSelected(STColleague col) {
    }

    /**
     * Initializes the provider directory before navigating, then opens the profile screen with the
     * key identifier, the data source id and a display name built as first name, a space and last
     * name.
     */
    private void onPDResultSelected(DirectorySolrSearchResult directorySolrSearchResult) {
        STAppControl.getInstance().initializeProviderDirectory();

        Intent intent = DirectoryUtils.getNavigation(getActivity(), ProfileViewActivity.class, null);
        intent.putExtra("keyIdentifier", directorySolrSearchResult.getKeyIdentifier());
        intent.putExtra("dataSourceId", directorySolrSearchResult.getDataSourceId());
        intent.putExtra("name", directorySolrSearchResult.getFirstName() + " " + directorySolrSearchResult.getLastName());
        intent.putExtra("fromSearchProfile", true);
        startActivity(intent);
    }

    /**
     * The order matters: initSearchBarUI binds mSearchEditText for setupSearchBar,
     * setupEnterpriseFilter assigns filterOption that the show and hide methods use, and the list
     * adapter is set up last because it starts the first load.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(getTargetLayout(), container, false);
        initSearchBarUI();
        setupSearchBar();
        setupEnterpriseFilter();
        setupColleagueListAdapter(mView);
        return mView;
    }

    /**
     * Default that enables every row; the enabled listener of a newly created cursor adapter calls
     * it.
     */
    public boolean isItemEnabled(STColleagueListEntry colleagueListEntry) {
        return true;
    }

    /**
     * Hook that the DataSetObserver registered on a newly created cursor adapter calls on each
     * change.
     */
    public void onDataChanged() {
    }

    /**
     * Sends a dismiss request for this one user without a response listener; the suggestion list
     * itself is not reloaded here.
     */
    @Override
    public void onDismiss(int userId) {
        final int[] ids = new int[]{userId};
        final NetReqDismissSuggestedColleague netReqDismissSuggestedColleague = new NetReqDismissSuggestedColleague(ids);
        netReqDismissSuggestedColleague.send();
    }

    @Override
    public void onMoreSuggestions() {
        showSuggestedColleagues();
    }

    /**
     * Starts the invite flow with no suggestion attached, while onUnableToInvite passes the
     * suggestion it was given.
     */
    @Override
    public void onManualInvite(STSuggestedColleague sugg) {
        mInviteHelper.inviteSuggestion(null, false);
    }

    @Override
    public void onUnableToInvite(STSuggestedColleague sugg) {
        mInviteHelper.inviteSuggestion(sugg, false);
    }

    /**
     * Ignores the request code and starts location on any grant reported to this fragment.
     */
    @Override
    public void onPermissionGranted(int requestCodePermissionLocation) {
        mLocationObtainer.startLocationService();
    }

    @Override
    public void onPermissionDenied(int requestCodePermissionLocation) {

    }

    /**
     * Sends nothing before the first load completes, so the empty view is not shown for the
     * default empty state. The bus value is 1 to show and 0 to hide.
     */
    protected void showEmptyView(boolean show) {
        if (isLoaded()) {
            if (getFragmentBus() != null) {
                getFragmentBus().send(new STBusNotify("ShowEmptyColleagueView", show?1:0));
            }
        }
    }

    /**
     * A user outside an enterprise may invite when the NPI holder flag is set. An enterprise user
     * needs the "initiateConnection" permission, and with no current user the answer is false.
     * This gates the suggestions query, the half-empty row and the sync banner.
     */
    private boolean isAllowedToInvite() {
        if (STUser.getCurrentUser() != null) {
            if (!STUser.getCurrentUser().isEnterprise()) {
                return STUser.getCurrentUser().isNpiHolder();
            } else {
                return STUser.getCurrentUser().getPermissions().isPermissionGranted("initiateConnection");
            }
        }
        return false;
    }

    /**
     * The first call, when the contact sync state is false, saves that state as true, opens the
     * suggestions screen with firstLaunch, caches the request time and tracks a Yes on the access
     * alert. Later calls only open the screen.
     */
    private void showSuggestedColleagues() {
        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView, CLConstants.CLControl.SuggestedColleaguesButton);
        final STPreferences prefs = STAppControl.getInstance().getPreferenceManager();
        boolean contSyncState = prefs.getContSyncState();
        if (contSyncState) {
            Intent intent = new Intent(getActivity(), SuggestedColleaguesActivity.class);
            startActivity(intent);
        } else {
            prefs.setContSyncState(true);
            Intent intent = new Intent(getActivity(), SuggestedColleaguesActivity.class);
            intent.putExtra("firstLaunch", true);
            startActivity(intent);

            STAppControl.getInstance().putToCache("AddressBookRequestTimestamp",
                    System.currentTimeMillis());
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMAccessContactsAlertView, CLConstants.CLControl.YesButton);
        }

    }

    /**
     * Binds the search and list views and makes the search layout visible; the overlay, back arrow
     * and clear button all lead to hideSearchBar.
     */
    private void initSearchBarUI() {
        mSearchEditText = (CustomEditText) mView.findViewById(R.id.searchText);
        mView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
        mSearchEditText.setHint(R.string.directory_search_lbl_coll);
        mProgressBar = (ProgressBar) mView.findViewById(R.id.colllist_progressbar);
        mlv = (ListView) mView.findViewById(R.id.colllist_list);
        mSearchListView = (ListView) mView.findViewById(R.id.colllist_searchlist);
        mBlurView = (LinearLayout) mView.findViewById(R.id.colllist_blurImage);

        // When the filter list is open, a tap on the overlay only closes that list and the user
        // stays in search mode.
        mBlurView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When clicking back when list of enterprise is displayed for filtering
                if (mFilterSpinner != null && mFilterSpinner.getVisibility() == View.VISIBLE) {
                    mFilterSpinner.setVisibility(View.GONE);
                } else {
                    hideSearchBar();
                }
            }
        });

        mClearButton = mView.findViewById(R.id.clear_button_searchText);
        mNoColleagueResultsView = mView.findViewById(R.id.colleague_not_found);
        mBackNavButton = mView.findViewById(R.id.colllist_back_view);

        mBackNavButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchBar();
            }
        });

        // This is the same view as mClearButton; clearing both empties the text and leaves search
        // mode.
        mView.findViewById(R.id.clear_button_searchText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchBar();
            }
        });

    }

    /**
     * Wires the watcher, the back key, the search icon, the Enter key, focus changes and the IME
     * search action.
     */
    private void setupSearchBar() {
        mSearchEditText.addTextChangedListener(new NameTextWatcher());

        mSearchEditText.setOnSoftKeyBackPressed(new CustomEditText.SearchEditTextListener() {
            @Override
            public void onBackKeyPressed() {
                // hideSoftKeyboard reports whether a keyboard was showing. The first back press
                // only closes it, and the second leaves the edit field. The main list returns only
                // when no search text is left.
                boolean softKeyboardExisting = STMUtil.hideSoftKeyboard(mActivity, mSearchEditText);
                if(!softKeyboardExisting) {
                    showActionBar();
                    mSearchEditText.clearFocus();
                    mBackNavButton.setVisibility(View.GONE);
                    if(mSearchEditText.getText().toString().isEmpty()) {
                        mBlurView.setVisibility(View.GONE);
                        showColleagueList(true);
                        hideSearchLists();
                    }
                }
            }
        });

        mSearchImage = mView.findViewById(R.id.searchImage);
        mSearchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches immediately with the trimmed text; empty text is sent as null, which
                // selects the local list.
                String searchStr = !mSearchEditText.getText().toString().equals("") ? mSearchEditText.getText()
                        .toString().trim() : null;
                performSearch(searchStr);
            }
        });

        // Writing the trimmed text back through setText fires the text watcher, which queues a
        // debounced search as well. The key is consumed only for Enter on key-down.
        mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // get text, set it in edittext, trim whitespace, commit
                    String s = mSearchEditText.getText().toString().trim();
                    mSearchEditText.setText(s);

                    if (!Strings.isNullOrBlank(s)) {
                        // Hide soft keyboard
                        if (null != mSearchListener) {
                            PDBaseActivity.hideSoftKeyboard(mSearchEditText);
                            mSearchListener.onSearch(s);
                        }
                        // Puts the cursor at the end of the text written back above.
                        mSearchEditText.setSelection(mSearchEditText.getText().length());
                    } else {
                        // Blank text notifies mSearchListener without starting any search here.
                        if (null != mSearchListener) {
                            mSearchListener.onEmptySearch();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        // Gaining focus enters search mode and shows the local colleague list at once. Losing
        // focus runs hideSearchBar, which also clears the text.
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showSearchBar();
                    performSearch("");
                } else {
                    hideSearchBar();
                }
            }
        });

        // The keyboard's search action searches immediately, the same way a tap on the search icon
        // does.
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String searchStr = !mSearchEditText.getText().toString().equals("") ? mSearchEditText.getText()
                            .toString().trim() : null;
                    performSearch(searchStr);

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Adds the filter as PersonalColleagues for mode 1, PracticeColleagues for mode 2, and
     * AllColleagues for any other mode.
     */
    private void logEvent(String eventName, String screenName) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ScreenName", screenName);
        if (mColleagueSearchMode == 1)
            map.put("ColleagueFilter", "PersonalColleagues");
        else if (mColleagueSearchMode == 2)
            map.put("ColleagueFilter", "PracticeColleagues");
        else
            map.put("ColleagueFilter", "AllColleagues");
        STMUtil.trackAmplitudeEvent(eventName, map);
    }

    private void hideSearchLists() {
        mSearchListView.setVisibility(View.GONE);
    }

    /**
     * Checks that there is an activity and a support action bar before asking the host, through
     * the fragment bus, to show the toolbar.
     */
    protected void showActionBar() {
        if (activity() != null && activity().getSupportActionBar() != null){
            ((STBaseFragmentActivity) (getActivity())).getFragmentBus().send(new STBusShowToolbar(true));
        }
    }

    /**
     * Same checks as showActionBar, but asks the host to hide the toolbar.
     */
    protected void hideActionBar() {
        if (activity() != null && activity().getSupportActionBar() != null){
            ((STBaseFragmentActivity) (getActivity())).getFragmentBus().send(new STBusShowToolbar(false));
        }
    }

    /**
     * Show the search bar and set it up.
     */
    protected void showSearchBar() {
        // Hides the toolbar, shows the back arrow and the filter row when allowed, closes the
        // filter list and hides the main list. The overlay appears only while the text is empty,
        // and location is started so the combined search can send coordinates.
        hideActionBar();
        mBackNavButton.setVisibility(View.VISIBLE);
        if (mShowFilter) {
            filterOption.setVisibility(View.VISIBLE);
        }
        if(mFilterSpinner!=null)
            mFilterSpinner.setVisibility(View.GONE);
        showColleagueList(false);
        if(mSearchEditText.getText().toString().isEmpty())
            mBlurView.setVisibility(View.VISIBLE);
        mSearchImage.setBackgroundResource(R.drawable.search_icon_normal);
        startLocationService();
    }

    /**
     * Hide search bar when not needed.
     */
    protected void hideSearchBar() {
        // The text is cleared after the main list is shown; clearing fires the watcher with empty
        // text, which resets the icons and runs a local search.
        showActionBar();
        mBlurView.setVisibility(View.GONE);
        filterOption.setVisibility(View.GONE);
        mBackNavButton.setVisibility(View.GONE);
        showColleagueList(true);
        mSearchEditText.clearFocus();
        mSearchEditText.getText().clear();
        mNoColleagueResultsView.setVisibility(View.GONE);
        /** hide keyboard **/
        STMUtil.hideSoftKeyboard(mActivity, mSearchEditText);
        mSearchImage.setBackgroundResource(R.drawable.search_icon_disabled);
    }

    /**
     * Show progress dialog while searching.
     */
    private void displayProgressDialog() {
        // Hides the result list while the spinner shows, so stale results are not visible during a
        // new search.
        mProgressBar.setVisibility(View.VISIBLE);
        if (mSearchListView != null) {
            hideSearchLists();
        }
    }

    /**
     * hide progress dialog while searching.
     */
    private void hideProgressDialog() {
        // Shows the result list again when the spinner is hidden.
        mProgressBar.setVisibility(View.GONE);
        if (mSearchListView != null) {
            mSearchListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * perform search search when text is entered in search box.
     *
     * @param searchStr
     */
    protected void performSearch(final String searchStr) {
        // Null or empty text reads local colleagues; any other text sends a combined network
        // search for page 1 through clearAndSend.
        if(searchStr==null || searchStr.isEmpty()){
            getFilteredColleagues();
        }else {
        searchColleaguesNetworkService(searchStr, 1).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

            @Override
            public boolean onError(NetworkRequest request, STError error) {
                // The spinner is hidden before the error handler runs, so a failed search does not
                // leave it spinning.
                hideProgressDialog();
                return handleError(error, request);
            }

            @Override
            public void onSuccess(NetworkRequest request, Object data) {
                // Drops stale responses: the fragment must be active, search mode must still be
                // open, and the text must still match the query. For example, a reply for "smi"
                // that arrives after the user typed "smit" is discarded.
                if (isActive() && (mSearchEditText.hasFocus() || mClearButton.getVisibility() == View.VISIBLE)) {
                    if (searchStr.equals(mSearchEditText.getText().toString().trim())) {
                        NetReqCombinedColleagueSearch req = (NetReqCombinedColleagueSearch) request;
                        List<STColleagueSearchResult> searchList = req.getColleagueSearchResults();
                        List<DirectorySolrSearchResult> pdSearchList = req.getPdSearchResults();
                        // A null colleague list becomes empty. A non-empty one gets specialty
                        // names and local records, then loses duplicates; the directory results
                        // are passed on unchanged.
                        if (searchList == null) {
                            searchList = Collections.emptyList();
                        } else if (!searchList.isEmpty()) {
                            updateListWithSpecialty(searchList);
                            searchList = removeDuplicates(searchList);
                        }
                        displaySearchColleaguesList(searchList, pdSearchList);
                        hideProgressDialog();
                    }
                }
            }

        }).clearAndSend(null);
    }
    }
    /**
     * Lists connected colleagues of the current search mode and enterprise from the local database
     * in the background, wrapped as search results with no directory section.
     */
    private void getFilteredColleagues() {
        displayProgressDialog();
        new AsyncTask<Void, Void, Void>() {

            private ArrayList<STColleagueSearchResult> collList;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    STAppControl.getInstance().logTime("Filtered colleagues");
                    ArrayList<STColleague> list = STAppControl.getInstance().getDatabase()
                            .getConnectedColleaguesByType(
                                    searchModeToColleagueType(mColleagueSearchMode),
                                    mColleagueSearchEntId);
                    collList = collListToSearchResultList(list);
                    updateListWithSpecialty(collList);
                    STAppControl.getInstance().logTime(
                            "Filtered colleagues");
                } catch (Exception e) {
                    EPOCLogger.e("Failed to build a default search results list");
                }
                return null;
            }

            public void onPostExecute(Void result) {
                // Results are shown only if search mode is still open. A null list means the
                // background query failed, so only the spinner is hidden.
                if ((collList != null && (mSearchEditText.hasFocus() || mClearButton.getVisibility() == View.VISIBLE))) {
                    displaySearchColleaguesList(collList, null);
                    hideProgressDialog();
                } else if (collList == null) {
                    mProgressBar.setVisibility(View.GONE);
                }
            }

            ;
        }.execute();
    }

    /**
     * Wraps each colleague in a search result and keeps the input order.
     */
    private ArrayList<STColleagueSearchResult> collListToSearchResultList(ArrayList<STColleague> colls) {
        ArrayList<STColleagueSearchResult> searchResults = new ArrayList<STColleagueSearchResult>();
        for(STColleague col : colls){
            searchResults.add(new STColleagueSearchResult(col));
        }

        return searchResults;
    }

    /**
     * Mode 0 searches all colleagues, 1 community colleagues, and 2 colleagues of enterprise
     * mColleagueSearchEntId. When a location is known, longitude and then latitude are added as
     * strings.
     */
    private NetReqCombinedColleagueSearch searchColleaguesNetworkService(String searchStr, int page) {
        NetReqColleaguesSearch colleagueSearch = new NetReqColleaguesSearch(searchStr, page, "searchAllSTMColleagues");
        if (mColleagueSearchMode == 1) {
            colleagueSearch = new NetReqColleaguesSearch(searchStr, page, "searchCommunityColleagues");
        } else if(mColleagueSearchMode == 2){
            colleagueSearch = new NetReqColleaguesSearch(searchStr, page, mColleagueSearchEntId, "searchEnterpriseColleagues");
        }

        NetReqCombinedColleagueSearch netService;
        Coordinates coords = mLocationObtainer.getLocation();
        if (coords != null) {
            netService = NetReqCombinedColleagueSearch.newCombinedSearch(colleagueSearch, searchStr, coords.getLongitude() + "", coords.getLatitude() + "");
        } else {
            netService = NetReqCombinedColleagueSearch.newCombinedSearch(colleagueSearch, searchStr);
        }

        return netService;
    }

    /**
     * The filter row starts hidden. When mShowFilter is set, choosing a filter updates the mode,
     * the enterprise id and mMode, reruns the search, shows the label and closes the list.
     */
    protected void setupEnterpriseFilter() {

        mfilterText = (TextView) mView.findViewById(R.id.filter_text);
        filterOption = (LinearLayout) mView.findViewById(R.id.filter_option);
        mFilterSpinner = ((ListView) mView.findViewById(R.id.colllist_filter));
        // Raises the filter list above its siblings so it overlays the results when shown.
        mFilterSpinner.bringToFront();

        if (mFilterSpinner != null) {
            filterOption.setVisibility(View.GONE);
            if (mShowFilter) {
                ColleagueEnterpriseFilter enterpriseFilter = new ColleagueEnterpriseFilter(activity(), mFilterSpinner);

                // start with searching all colleagues
                mColleagueSearchMode = 0;
                enterpriseFilter.setOnFilterListener(new ColleagueEnterpriseFilter.OnFilterListener() {

                    @Override
                    public void onFilter(int mode, int idEnt, String label) {
                        mColleagueSearchMode = mode;
                        mColleagueSearchEntId = idEnt;
                        mMode = mode;

                        String searchStr = mSearchEditText.getText().toString();
                        hideSearchLists();
                        handler.removeMessages(TRIGGER_SEARCH);
                        handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
                        // The current text is searched here at once, untrimmed, and the
                        // TRIGGER_SEARCH queued just above searches again 500 ms later with the
                        // trimmed text.
                        performSearch(searchStr);
                        mfilterText.setText(label);

                        mFilterSpinner.setVisibility(View.GONE);
                    }
                });
            } else {
                // Without a filter there is no filter clause, so getColleagueCursor uses mWhere
                // alone.
                mFilterWhere = null;
                filterOption.setVisibility(View.GONE);
            }
        }
        // Tapping the label shows or hides the filter list.
        mfilterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFilterSpinner.getVisibility() == View.VISIBLE) {
                    mFilterSpinner.setVisibility(View.GONE);
                } else {
                    mFilterSpinner.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * Builds new adapters on every call, in this order: the colleague matches, or one no-result
     * row when there are none; an invite info row; the directory results; a manual invite row.
     * With no matches for "ann", the message is formatted with "ann"; with empty text, the
     * in-filter message is used instead.
     */
    private void displaySearchColleaguesList(List<STColleagueSearchResult> list, List<DirectorySolrSearchResult> pdSearchList) {
        STAppControl.getInstance().logTime("Before update with specialty");

        mColleaguesSearchAdapter = new ColleaguesSearchAdapter<STColleagueSearchResult>(getActivity(), list);
        mPDSearchAdapter = new DirectorySearchResultAdapter<DirectorySolrSearchResult>(getActivity(), pdSearchList, CLConstants.CLView.STMColleaguesSearchResultView);

        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMColleaguesSearchResultView);

        List<BaseAdapter> adapters = new ArrayList<BaseAdapter>();
        if (mColleaguesSearchAdapter.getCount() == 0) {
            String searchText = mSearchEditText.getText().toString();
            String noSearchResultMsg = com.google.common.base.Strings.isNullOrEmpty(searchText)?
                    getResources().getString(R.string.combined_search_no_colleagues_in_filter) :
                    String.format(getResources().getString(R.string.combined_search_no_colleagues_matching), searchText.trim());
            LayoutInflater inflater = LayoutInflater.from(activity());
            View noColleagueMatchForPDSearch = inflater.inflate(R.layout.adap_search_coll_no_result, null);
            TextView tvNoRes = (TextView) noColleagueMatchForPDSearch.findViewById(R.id.not_a_colleague);
            tvNoRes.setText(noSearchResultMsg);
            adapters.add(new SingleItemAdapter(noColleagueMatchForPDSearch, activity()));
        } else
            adapters.add(mColleaguesSearchAdapter);

        LayoutInflater inflater = LayoutInflater.from(activity());
        View view = inflater.inflate(R.layout.adap_search_coll_invite_info, null);
        SingleItemAdapter singleItemAdapter = new SingleItemAdapter(view, activity());
        view = inflater.inflate(R.layout.adap_search_coll_invite_prompt, null);
        mManualInviteAdapter = new SingleItemAdapter(view, activity());
        adapters.add(singleItemAdapter);
        adapters.add(mPDSearchAdapter);
        adapters.add(mManualInviteAdapter);

        mCompositeSearchAdapter = new CompositeAdapter(getActivity(), adapters);
        mSearchListView.setAdapter(mCompositeSearchAdapter);

        // Dispatches on the composite view type. convertViewType(0, adapter) maps an adapter's
        // type 0 into the composite's type space. Rows of the info and no-result adapters match no
        // branch, so taps on them do nothing.
        mSearchListView.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemViewType = mCompositeSearchAdapter.getItemViewType(position);

                if (itemViewType == mCompositeSearchAdapter.convertViewType(0, mColleaguesSearchAdapter)) {
                    STColleagueSearchResult searchRes = (STColleagueSearchResult) mCompositeSearchAdapter.getItem(position);
                    onSearchedColleaguesSelected(searchRes.getColleague());
                } else if (itemViewType == mCompositeSearchAdapter.convertViewType(0, mPDSearchAdapter)) {
                    DirectorySolrSearchResult pdSearchResult = (DirectorySolrSearchResult) mCompositeSearchAdapter.getItem(position);
                    onPDResultSelected(pdSearchResult);
                } else if (itemViewType == mCompositeSearchAdapter.convertViewType(0, mManualInviteAdapter)) {
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleaguesSearchResultView, CLConstants.CLControl.AddButton);
                    mInviteHelper.invite();
                }
            }
        });
        STAppControl.getInstance().logTime("End of displaySearchColleaguesList");
    }

    /**
     * When shown, the main list and the search layout are visible and enabled only if the list is
     * not empty, and the empty view is told the state. Hiding only sets the main list to GONE.
     */
    private void showColleagueList(boolean show) {
        if (show) {
            mlv.setVisibility(isEmptyList? View.GONE:View.VISIBLE);
            mlv.setEnabled(!isEmptyList);
            mView.findViewById(R.id.search_layout).setVisibility(!isEmptyList?View.VISIBLE:View.GONE);
            showEmptyView(isEmptyList);
        }
        else
            mlv.setVisibility(View.GONE);
    }

    /**
     * Sets each result's specialty name from mSpecialtiesList, looked up by the id as a string. It
     * then replaces the colleague with the local database record when one exists. A replaced entry
     * carries the local record's fields, not the name set above.
     */
    private void updateListWithSpecialty(List<STColleagueSearchResult> list) {
        if(null!= list) {
            STDataManager dbManager = STAppControl.getInstance().getDatabase();
            for (STColleagueSearchResult result : list) {
                if (result.getPrimarySpecialtyId() != null){
                    result.getColleague()
                            .setPrimarySpecialty(mSpecialtiesList.get(String.valueOf(result.getPrimarySpecialtyId())));
                }

                STColleague colleague = result.getColleague();
                // Getting colleague by its UserId from local DB
                try {
                    STColleague colleagueByID = dbManager.getColleague(colleague.getUserId());
                    if (colleagueByID != null) {
                        // Replacing colleague from server with colleague from local DB
                        // because previous probably not has ProviderKeyIdentifier and
                        // ProviderDataSourceId needed for navigation
                        result.setColleague(colleagueByID);
                    }
                } catch (EPOCDBException e) {
                    EPOCLogger.e("Exception: " + e, e);
                }
            }
        }
    }

    /**
     * The listener is used only by the Enter key handler in setupSearchBar.
     */
    public void setSearchListener(SearchListener listener) {
        mSearchListener = listener;
    }

    /**
     * Starts a new load task on each call; earlier tasks are not cancelled.
     */
    protected void refreshList() {
        new GetColleagueListInfoTask().execute();
    }

    /**
     * Reads the id filter, the available-only flag and the filter flags from the arguments. It
     * then rebuilds the adapters and stacks them from top to bottom: sync banner, requests,
     * suggestions, colleagues, half-empty row. It finishes by starting the first load.
     */
    private void setupColleagueListAdapter(View view) {
        mIsLoaded = false;
        if (getActivity() == null) {
            return;
        }
        if (mlv == null) {
            EPOCLogger.e("" + getClass().getSimpleName() + ": ListView doesn't exist");
            return;
        }

        mAdapter = null;
        Bundle args = getArguments();

        if (args != null) {
            idsFilter = args.getIntArray("xtraColleagueIdList");
            mAvailableOnly = args.getBoolean("xtraColleagueAvailableOnly");
            mFilterFlags = args.getInt("xtraColleagueFilterFlags", 0);
        }

        reCreateAdapters();

        ArrayList<BaseAdapter> list = new ArrayList<BaseAdapter>();
        // Sync contacts adapter
        list.add(mSyncContactsAdapter);
        // Colleague request adapter.
        list.add(mCollRequestsAdapter);
        // Suggestions adapter
        list.add(mSuggestionsAdapter);
        // Colleague adapter
        list.add(mCollAdapter);
        // Half empty adapter
        list.add(mHalfEmptyAdapter);

        mAdapter = new CompositeAdapter(activity(), list);
        // Caches the colleague adapter so that reCreateAdapters in a later instance reuses it
        // instead of creating a new one.
        STAppControl.getInstance().putToCache("Colleagues", mCollAdapter);
        mlv.setAdapter(mAdapter);
        mlv.setOnItemClickListener(new ListView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // View type 0 of the colleague adapter is a colleague row, read from its cursor.
                // Type 1 is an action row, whose position is first converted to the adapter's own
                // position.
                if (mAdapter.getItemViewType(position) == mAdapter.convertViewType(0, mCollAdapter)) {
                    Cursor c = (Cursor) mAdapter.getItem(position);
                    STColleagueListEntry ent = null;
                    try {
                        ent = new STColleagueListEntry(STColleague.objectFromCursor(c), mActivity);
                    } catch (EPOCException e1) {
                        EPOCLogger
                                .v("There was an exception!!!", e1);
                    }
                    onColleagueSelected(ent);
                } else if (mAdapter.getItemViewType(position)
                        == mAdapter.convertViewType(1, mCollAdapter)) {
                    int actionType = mCollAdapter.getActionType(mAdapter.getLocalPosition(position));
                    onActionSelected(actionType);
                }
            }
        });

        refreshList();
    }

    /**
     * Converts the id filter into a USER_ID clause; for example, ids 4 and 9 become the strings
     * "4" and "9" passed to buildWhereClauseForColumn. Other adapters are created anew each time.
     */
    private void reCreateAdapters() {
        if (!isActive()) return;

        // Colleague list cursor adapter.
        mWhere = null;
        if (null != idsFilter) {
            String[] strids = new String[idsFilter.length];
            int j = 0;
            for (int id : idsFilter) {
                strids[j++] = String.valueOf(id);
            }
            mWhere = STDataManager.buildWhereClauseForColumn("USER_ID", strids, false);
        }
        colleagues = null;
        // Listeners are attached only when the adapter is created here, so a cached adapter keeps
        // the listeners of the instance that created it.
        mCollAdapter = (ColleagueCursorAdapter) STAppControl.getInstance().fetchFromCache("Colleagues");
        if (mCollAdapter == null) {
            mCollAdapter = new ColleagueCursorAdapter(getActivity(), colleagues);
            mCollAdapter.setIsEnabledListener(new ColleagueCursorAdapter.OnIsEnabledListener() {
                @Override
                public boolean isEnabled(STColleagueListEntry colleague) {
                    return isItemEnabled(colleague);
                }
            });
            mCollAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    onDataChanged();
                }
            });
        }

        // Starts with no cursor; GetColleagueListInfoTask supplies the active requests. A commit
        // uploads the stored request changes.
        mCollRequestsAdapter = new CollRequestAdapter(activity(), null);
        mCollRequestsAdapter.setOnCommitListener(new CollRequestAdapter.OnCommitListener() {
            @Override
            public void onCommit() {
                uploadColleagueRequests();
            }
        });
        // Starts with no cursor and reports dismiss, invite and more-suggestions actions back to
        // this fragment.
        mSuggestionsAdapter = new SingleSuggestionAdapter(activity(), null, this);

        /* Set empty list shortcuts */
        View halfEmptyView = inflateHalfEmptyView();

        // Returns 0 when colleagues exist, and the row is then hidden. With no colleagues it
        // returns 1 (search shortcut) when there are no suggestions and contacts were never
        // synced, and 2 (invite shortcut) otherwise. The row also needs invite permission.
        mHalfEmptyAdapter = new SingleItemAdapter(halfEmptyView, activity()) {

            private int getHalfEmptyViewid() {
                boolean hasSugg = mSuggestionsAdapter.getCount() > 0;
                boolean hasAccessedContacts = STAppControl.getInstance().getPreferenceManager().getContSyncState();

                return isNoColleagues ? (hasSugg || hasAccessedContacts) ? 2 : 1 : 0;
            }

            @Override
            public int getCount() {
                return getHalfEmptyViewid() != 0 && isAllowedToInvite() ? 1 : 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Once the fragment is no longer active, the base view is returned and the layout
                // is not rebuilt.
                if (!isActive())
                    return super.getView(position, convertView, parent);

                // A fresh view is inflated on each call, so the shortcut visibility always matches
                // the current flags.
                View view = inflateHalfEmptyView();
                int halfEmptyViewid = getHalfEmptyViewid();
                switch (halfEmptyViewid) {
                    case 1:
                        view.findViewById(R.id.half_empty_invite).setVisibility(View.GONE);
                        view.findViewById(R.id.half_empty_search).setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        view.findViewById(R.id.half_empty_invite).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.half_empty_search).setVisibility(View.GONE);
                        break;

                    default:
                        break;
                }


                view.findViewById(R.id.find_providers).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.e("Provider menu tap %s", "FindProviders");
                        logProviderEvent("ProviderMenu:Tap", "FindProviders");
                        showSuggestedColleagues();
                    }
                });

                view.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mInviteHelper.invite();
                    }
                });
                return view;
            }

        };

        LayoutInflater inflater = LayoutInflater.from(activity());
        View view = inflater.inflate(R.layout.adap_coll_sync_contacts, null);
        // Shows the contact sync banner only when the user may invite, contacts were never synced,
        // the banner was never dismissed, the user has colleagues and there are no suggestions.
        mSyncContactsAdapter = new SingleItemAdapter(view, activity()) {
            @Override
            public int getCount() {
                STPreferences preferenceManager = STAppControl.getInstance().getPreferenceManager();
                boolean hasAccessedContacts = preferenceManager.getContSyncState()
                        || preferenceManager.getContSyncBannerDismissed();
                if (isAllowedToInvite() && hasAccessedContacts == false && !isNoColleagues && isNoSuggestions) {
                    return 1;
                }
                return 0;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                if (null == convertView) {
                    convertView = activity().getLayoutInflater().inflate(R.layout.adap_coll_sync_contacts, parent, false);
                }

                convertView.findViewById(R.id.find_btn).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showSuggestedColleagues();
                    }
                });
                convertView.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The dismissal is stored in preferences, so getCount returns 0 after the
                        // refresh and on later loads.
                        STAppControl.getInstance().getPreferenceManager().setContSyncBannerDismissed(true);
                        notifyDataSetChanged();
                    }
                });
                return convertView;

            }
        };
    }

    /**
     * Logs an event with only the screen name and no colleague filter.
     */
    private void logProviderEvent(String eventName, String screenName) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ScreenName", screenName);
        STMUtil.trackAmplitudeEvent(eventName, map);
    }

    private View inflateHalfEmptyView() {
        LayoutInflater inflater = LayoutInflater.from(activity());
        return inflater.inflate(R.layout.adap_coll_half_empty, null);
    }

    /**
     * Joins the id clause and the filter clause. For example, W and F become "W and (F)", F alone
     * stays "F", and with neither the clause is null. The filter flags are passed to the query as
     * well.
     */
    protected Cursor getColleagueCursor() throws EPOCException {
        STDataManager db = STAppControl.getInstance().getDatabase();
        String mWhereSearch = mWhere;
        if (mFilterWhere != null) {
            if (mWhereSearch != null) {
                mWhereSearch += " and (" + mFilterWhere + ")";
            } else {
                mWhereSearch = mFilterWhere;
            }
        }
        return db.getConnectedColleaguesCursor(mWhereSearch, null, null, mFilterFlags);
    }

    /**
     * Unregisters first, so repeated calls do not stack registrations. A colleague or group data
     * refresh both lead to the same focus check and list refresh.
     */
    protected void registerBroadcastReceivers() {
        unregisterBroadcastReceivers();
        mColleaguesReceiver = new ColleaguesUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter("colleagueDataRefresh");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                .registerReceiver(mColleaguesReceiver, intentFilter);

        mGroupsReceiver = new GroupsUpdateReceiver();
        IntentFilter groupsFilter = new IntentFilter("groupeDataRefresh");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                .registerReceiver(mColleaguesReceiver, groupsFilter);
    }

    /**
     * Null-safe and clears the fields, so calling it twice or before registering does nothing.
     */
    protected void unregisterBroadcastReceivers() {
        if (mColleaguesReceiver != null) {
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                    .unregisterReceiver(mColleaguesReceiver);
            mColleaguesReceiver = null;
        }
        if (mGroupsReceiver != null) {
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                    .unregisterReceiver(mGroupsReceiver);
            mGroupsReceiver = null;
        }
    }

    /**
     * Replaces any running timer with one that fires at once and then every 60 000 ms. The timer
     * thread posts notifyDataSetChanged to the main looper, because views may only be touched
     * there, and a tick with no activity does nothing.
     */
    protected void startStatusCheckTimer() {
        if (mStatusCheckTimer != null) {
            mStatusCheckTimer.cancel();
        }
        mStatusCheckTimer = new Timer();
        TimerTask t = new TimerTask() {
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                Handler mainHandler = new Handler(getActivity().getMainLooper());

                Runnable myRunnable = new Runnable() {
                    @Override
                    public void run() {
                        mCollAdapter.notifyDataSetChanged();
                    }
                };
                // execute the task
                mainHandler.post(myRunnable);
            }
        };
        mStatusCheckTimer.scheduleAtFixedRate(t, 0, 1000 * 60);
    }

    /**
     * Refreshes at once while focused; otherwise it sets mNeedRefresh so that onResume refreshes
     * later.
     */
    public class ColleaguesUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsFocused) {
                refreshList();
            } else {
                mNeedRefresh = true;
            }
        }
    }

    public class GroupsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mIsFocused) {
                refreshList();
            } else {
                mNeedRefresh = true;
            }
        }
    }

    /**
     * Loads the colleague cursor and, unless only available colleagues are wanted, a pending
     * check, the active requests and, if inviting is allowed, the suggestions. The cursors go to
     * the adapters in onPostExecute.
     */
    private class GetColleagueListInfoTask extends AsyncTask<Void, Void, Cursor> {
        boolean localPending = false;
        boolean localBlocked = false;
        Cursor pendingCursor;
        Cursor collReqsCursor;
        Cursor suggestionsCursor = null;

        @Override
        protected void onPreExecute() {
            // Stop status check updates to speed up list display time.
            if (mStatusCheckTimer != null) {
                mStatusCheckTimer.cancel();
            }
        }

        @Override
        protected Cursor doInBackground(Void... params) {
            STDataManager db = STAppControl.getInstance().getDatabase();
            try {
                // A database exception restarts the status timer and reports the error with a
                // colleagues message. Any other exception is only logged, and null is returned in
                // both cases.
                final Cursor cursor = getColleagueCursor();
                if (!mAvailableOnly) {
                    // This cursor, read with the pending-only filter, only decides whether pending
                    // connections exist. It is closed as soon as its count has been read.
                    pendingCursor = db.getConnectedColleaguesCursor(null, null, null, STDataConstants.FILTER_PENDING_ONLY);
                    // localPending is set only when the pending query returns at least one row; a
                    // null cursor counts as none.
                    if (!(pendingCursor == null || pendingCursor.getCount() <= 0)) {
                        localPending = true;
                    }
                    /* Get colleague Requests cursor */
                    collReqsCursor = db.getActiveColleagueRequestCursor();

                    if (pendingCursor != null) {
                        pendingCursor.close();
                    }

                    if (isAllowedToInvite()) {
                        suggestionsCursor = db.getSuggestedColleaguesCursor();
                    }
                }
                return cursor;
            } catch (EPOCDBException e) {
                startStatusCheckTimer();
                EPOCLogger.e("database", "There was a db exception!!!", e);
                Bundle b = new Bundle();
                b.putString(getActivity().getString(R.string.db_corruption_error_key), getActivity()
                        .getString(R.string.db_corruption_error_colleagues));
                handleErrorAsync(DBErrorHandler.errorCodeForDBException(e), b);
            } catch (Exception e) {
                EPOCLogger.v(getClass().getName()
                        + ": exception while getting colleagues!!! " + (db == null ? "DB is null"
                        : "DB is not null"), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Cursor result) {
            // mIsLoaded becomes true even when the load fails. On success the adapters take the
            // cursors; on failure they are closed below, since nothing else holds them.
            boolean success = true;
            mIsLoaded = true;
            if (getActivity() == null) {
                success = false;
            } else if (mCollAdapter == null) {
                success = false;
                EPOCLogger.e("MsgListFragment logic is broken. Cannot be here!");
            } else {
                // update list with new cursor...
                mCollAdapter.updateList(result);
                mCollAdapter.setHasPending(localPending);
                mCollAdapter.setHasBlocked(localBlocked);

                mCollRequestsAdapter.updateList(collReqsCursor);
                mSuggestionsAdapter.changeCursor(suggestionsCursor);
                isNoSuggestions = suggestionsCursor == null || suggestionsCursor.getCount() == 0;

                boolean emptyRequests = collReqsCursor == null || collReqsCursor.getCount() == 0;
                mCollAdapter.setShowSection(!(isNoSuggestions && emptyRequests));
                mAdapter.notifyDataSetChanged();
                // Fast scroll is on only above 20 rows, so 21 rows enables it and 20 or a null
                // cursor does not.
                if (null == result || result.getCount() <= 20) {
                    mlv.setFastScrollEnabled(false);
                } else {
                    mlv.setFastScrollEnabled(true);
                }

                final View searchView = mView.findViewById(R.id.colllist_search_view);
                searchView.setVisibility(View.VISIBLE);

                mNeedRefresh = false;
                if (mIsFocused) {
                    startStatusCheckTimer();
                }
                // The list counts as empty only when there are no colleagues, no active requests,
                // no suggestions and no pending connections.
                isNoColleagues = result == null || result.getCount() == 0;
                isEmptyList = isNoColleagues && ((collReqsCursor == null || collReqsCursor.getCount() == 0) && isNoSuggestions && !mCollAdapter.hasPending());
                // The loading indicator is hidden and the list shown only when the stored last
                // colleague sync date differs from its initial value.
                if (!STAppControl.getInstance().getPreferenceManager().getLastColleagueSyncDate().equals("1970-01-01T00:00:00.000+0000")) {
                    STBusHideLoadingIndicator event = new STBusHideLoadingIndicator();
                    event.notifyingScreen = 1;
                    mActivity.getFragmentBus().send(event);
                    showColleagueList(true);
                }
                // The search view set visible above stays visible for a null result. Otherwise it
                // shows only with more than 10 colleagues, so 10 hides it and 11 shows it.
                if (result != null) {
                    if (result.getCount() > SEARCHBAR_MIN_COLLEAGUE_COUNT)
                        searchView.setVisibility(View.VISIBLE);
                    else
                        searchView.setVisibility(View.GONE);
                }
            }

            if (!success) {
                if (null != result) {
                    result.close();
                }
                if (collReqsCursor != null) {
                    collReqsCursor.close();
                }
                if (suggestionsCursor != null) {
                    suggestionsCursor.close();
                }
            }
        }
    }

    /**
     * Receives Enter-key searches from the field: trimmed non-blank text goes to onSearch, and
     * blank text to onEmptySearch.
     */
    public interface SearchListener {
        void onSearch(String searchStr);

        void onEmptySearch();
    }

    /**
     * Shows the status text in a server error alert with a single OK button, under
     * ERROR_ALERT_TAG.
     */
    public void showNetworkError(String statusText) {
        STAlertDialog err = new STAlertDialog.Builder(getActivity())
                .addPositiveButton(R.string.ok)
                .addText(statusText)
                .addTitle(
                        getResources().getString(R.string.ln_server_error_title)).create();
        err.show(getFragmentManager(), ERROR_ALERT_TAG);
    }

    /**
     * Returns the cursor adapter, which may be the cached instance shared with earlier fragments.
     */
    public ColleagueCursorAdapter getAdapter() {
        return mCollAdapter;
    }

    /**
     * True only after an adapter exists and a load task has finished.
     */
    public boolean isLoaded() {
        return mCollAdapter != null && mIsLoaded;
    }

    public int getFilterFlags() {
        return mFilterFlags;
    }

    /**
     * A "retry" tag, in any case, only marks the list for reload on the next onResume; it does not
     * reload now.
     */
    public void onAlertButton(String tag, int resultFlag, Object data) {
        if (tag.equalsIgnoreCase("retry")) {
            mNeedRefresh = true;
        }
    }

    /**
     * A LinkedHashSet keeps the first occurrence in order, using the result's equals and hashCode;
     * for example, A, B, A becomes A, B.
     */
    private List<STColleagueSearchResult> removeDuplicates(List<STColleagueSearchResult> searchList) {
        Set<STColleagueSearchResult> searchSet = new LinkedHashSet<STColleagueSearchResult>(searchList);
        return new ArrayList<STColleagueSearchResult>(searchSet);
    }

    /**
     * Modes 0, 1 and 2 map to the same type number, and any other mode falls back to 0.
     */
    private int searchModeToColleagueType(int searchMode){
        switch(searchMode){
            case 0:
                return 0;

            case 1:
                return 1;

            case 2:
                return 2;

        }

        return 0;
    }

    /**
     * Opens the specialty database on a background thread and assigns the id-to-name map there; no
     * onPostExecute runs afterwards.
     */
    private class fetchSpecialtyFromDB extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            final STSpecialtyDbManager specialtyDb = new STSpecialtyDbManager();
            specialtyDb.openDatabase();

            mSpecialtiesList = specialtyDb.getMapOfSpecialties();
            return null;
        }
    }
}
