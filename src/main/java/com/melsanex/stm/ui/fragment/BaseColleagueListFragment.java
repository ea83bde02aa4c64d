/*
 * Shows the user's connected colleagues from the local database in a cursor-backed list, and adds
 * a search bar that queries the server and shows paged results in a second list laid over it.
 * Subclasses supply the layout and react through overridable hooks such as onColleagueSelected,
 * onActionSelected and isItemEnabled. A fixed USER_ID restriction taken from the fragment
 * arguments (mWhere) and an optional enterprise filter clause (mFilterWhere) are merged in
 * getColleagueCursor, which GetColleagueListInfoTask runs off the main thread before handing the
 * cursor to the adapter. While resumed, a timer redraws the list every minute, and local
 * broadcasts reload it at once or, when not resumed, on the next onResume. initSearchBarUI must
 * run before setupSearchBar and showSearchBar, which use the views it looks up.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.util.Strings;
import com.melsanex.directory.view.CustomEditText;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCType;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STColleagueSearchResult;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.prefs.STPreferences;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqColleaguesSearch;
import com.melsanex.stm.ui.GroupDetailsActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.ColleagueCursorAdapter;
import com.melsanex.stm.ui.adapter.ColleagueEnterpriseFilter;
import com.melsanex.stm.ui.adapter.ColleaguesSearchAdapter;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.sqlcipher.Cursor;

/**
 * Abstract base: a subclass must give getTargetLayout and may override the hook methods, which by
 * default enable every row and ignore selections.
 */
public abstract class BaseColleagueListFragment extends STBaseFragment
{
	protected static final String ERROR_ALERT_TAG = "ActivityErrorAlert";

	/**
	 * Root view inflated in onCreateView and returned by getView, so getView is null until
	 * onCreateView has run.
	 */
	private View mView = null;
	/**
	 * Adapter for the local colleague list; created in setupColleagueListAdapter, fed a new cursor
	 * by GetColleagueListInfoTask and given a null cursor in onDestroy.
	 */
	private ColleagueCursorAdapter adap;
	/**
	 * A cancelled java.util.Timer cannot take new tasks, so startStatusCheckTimer builds a fresh
	 * one on every start.
	 */
	private Timer mStatusCheckTimer;
	/**
	 * Restriction built from the id list in the arguments, or null when no list was passed,
	 * meaning all connected colleagues.
	 */
	private String mWhere = null;
	/**
	 * Clause chosen by the enterprise filter; getColleagueCursor ANDs it onto mWhere.
	 */
	private String mFilterWhere = null;

	private CustomEditText mSearchEditText;
	private View mSearchImage;
	private View mClearButton;
	private ListView mSearchListView;
	private ListView mlv;
	private ProgressBar mProgressBar;
	private ColleaguesSearchAdapter<STColleagueSearchResult> mColleaguesSearchAdaper;
	private TextView mInviteButton;
	private TextView mfilterText;
	private View mBackNavButton;
	private LinearLayout mBlurView;
	private LinearLayout mFilterOption;
	private LinearLayout mFooterView;
	private InviteHelper mInviteHelper;
	private View noCollView;
	private ListView mFilterSpinner;
	private SearchListener mSearchListener;
	/**
	 * True between onResume and onPause; decides whether a broadcast reloads now or defers the
	 * reload.
	 */
	private boolean mIsFocused = false;
	/**
	 * Set by a broadcast that arrives while not resumed; onResume replays the reload and
	 * onPostExecute clears the flag.
	 */
	private boolean mNeedRefresh = false;
	/**
	 * True for enterprise or community-enterprise users; shows the filter row and keeps the invite
	 * button visible.
	 */
	private boolean mShowFilter;
	/**
	 * When true, the background task skips the pending-request count, leaving the pending flag
	 * false.
	 */
	boolean mAvailableOnly = false;
	int mFilterFlags = 0;
	/**
	 * Host activity cast in onAttach; a host of any other type throws ClassCastException here.
	 */
	protected STBaseFragmentActivity mActivity;
	private ColleaguesUpdateReceiver mColleaguesReceiver;
	private GroupsUpdateReceiver mGroupsReceiver;

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		mActivity = (STBaseFragmentActivity) activity;
	}

	/**
	 * Returns the stored root rather than the framework's view, so callers get the same instance
	 * this class looked views up in.
	 */
	@Override
	public View getView()
	{
		return mView;
	}

	/**
	 * The receivers are registered on the application context's local broadcast manager, so they
	 * outlive view recreation and are only unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Register broadcast receiver for handling colleague updates
		mColleaguesReceiver = new ColleaguesUpdateReceiver();
		IntentFilter colleaguefilter = new IntentFilter("colleagueDataRefresh");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
				.registerReceiver(mColleaguesReceiver, colleaguefilter);

		// Register broadcast receiver for handling group updates
		mGroupsReceiver = new GroupsUpdateReceiver();
		IntentFilter groupfilter = new IntentFilter("groupeDataRefresh");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
				.registerReceiver(mColleaguesReceiver, groupfilter);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Unregister local broadcast receiver
		if (mColleaguesReceiver != null)
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
					.unregisterReceiver(mColleaguesReceiver);
		mColleaguesReceiver = null;

		if (mGroupsReceiver != null)
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
					.unregisterReceiver(mGroupsReceiver);
		mGroupsReceiver = null;

		// To avoid leaking cursors, we should explicitly set our pointer to
		// null here
		if (adap != null)
			adap.changeCursor(null);
	}

	/**
	 * A reload deferred while paused runs first; the timer restarts only when an adapter exists,
	 * which needs setupColleagueListAdapter to have found an activity.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		mIsFocused = true;

		if (mNeedRefresh)
		{
			refreshList();
		}

		if (adap != null)
		{
			startStatusCheckTimer();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		mIsFocused = false;

		mStatusCheckTimer.cancel();
	}

	/**
	 * setupColleagueListAdapter runs before mShowFilter is set, so setupEnterpriseFilter and
	 * initSearchBarUI only see the right value when called after this method.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(getTargetLayout(), container, false);

		setupColleagueListAdapter(mView);

		mShowFilter = STUser.getCurrentUser().isEnterprise() || STUser.getCurrentUser().isCommunityEnterprise();

		mInviteHelper = new InviteHelper(activity());
		return mView;

	}

	/**
	 * Each call starts a new background load; the task cancels the status timer and restarts it
	 * when done.
	 */
	protected void refreshList()
	{
		new GetColleagueListInfoTask().execute();
	}

	/**
	 * Layout resource inflated as the root; without a view with id colllist_list no list adapter
	 * is attached and only an error is logged.
	 */
	public abstract int getTargetLayout();

	/**
	 * Hook deciding whether a local row is enabled; disabled colleague rows are drawn at half
	 * opacity.
	 */
	public boolean isItemEnabled(STColleagueListEntry entry)
	{
		return true;
	}

	/**
	 * Same hook for server search results, used by the search adapter's enable checks.
	 */
	public boolean isSearchedColleaguesItemEnabled(STColleagueSearchResult entry)
	{
		return true;
	}

	/**
	 * Called whenever either the local or the search adapter reports a data set change.
	 */
	public void onDataChanged()
	{

	}

	/**
	 * Receives the tapped colleague; the entry is null when building it from the cursor row threw.
	 */
	public void onColleagueSelected(STColleagueListEntry selectedEntry)
	{

	}

	public void onSearchedColleaguesSelected(STColleague colleague)
	{

	}

	/**
	 * Receives the adapter's action type for a tapped row that is not a colleague row (view type
	 * other than 0).
	 */
	public void onActionSelected(int pos)
	{

	}

	/**
	 * Clears mIsLoaded and returns without an adapter when detached, so isLoaded stays false and
	 * onResume starts no timer.
	 */
	private void setupColleagueListAdapter(View mView)
	{
		mIsLoaded = false;

		if (getActivity() == null)
		{
			return;
		}

		// Get extra information from the fragment arguments
		int[] colleagueIdList = null;
		Bundle extras = getArguments();
		if (extras != null)
		{
			colleagueIdList = extras.getIntArray("xtraColleagueIdList");
			mAvailableOnly = extras.getBoolean("xtraColleagueAvailableOnly");
			mFilterFlags = extras.getInt("xtraColleagueFilterFlags", 0);
		}

		// For arguments ids {5, 9} the strings "5" and "9" go to buildWhereClauseForColumn; the
		// clause is wrapped in parentheses and widened with "OR USER_ID IS NULL" so rows with no
		// user id still show.
		if (colleagueIdList != null)
		{
			String[] whereArray = new String[colleagueIdList.length];
			int i = 0;
			for (int userId : colleagueIdList)
			{
				whereArray[i++] = String.valueOf(userId);
			}

			mWhere = "(" + STDataManager.buildWhereClauseForColumn("USER_ID", whereArray, false);
			// be inclusive of null results
			mWhere = mWhere.concat(" OR USER_ID IS NULL)");
		}
		else
		{
			mWhere = null;
		}

		// Starts with no cursor; the load task at the end of this method supplies the first one.
		adap = new ColleagueCursorAdapter(getActivity(), null);

		adap.setIsEnabledListener(new ColleagueCursorAdapter.OnIsEnabledListener()
		{
			public boolean isEnabled(STColleagueListEntry item)
			{
				return isItemEnabled(item);
			}
		});

		adap.setUpdateEnableListListener(new ColleagueCursorAdapter.OnUpdateEnableList()
		{
			@Override
			public void updateList(View view, int position)
			{
				// Only colleague rows (view type 0) are dimmed when disabled; action rows keep
				// their alpha.
				if (adap.getItemViewType(position) == 0)
				{
					if (adap.isEnabled(position))
					{
						view.setAlpha(1f);
					}
					else
					{
						view.setAlpha(.5f);
					}
				}
			}
		});

		adap.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				onDataChanged();
			}
		});

		ListView lv = (ListView) mView.findViewById(R.id.colllist_list);
		if (lv != null)
		{
			lv.setAdapter(adap);
			lv.setEmptyView(mView.findViewById(android.R.id.empty));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					if (adap.getItemViewType(position) == 0)
					{
						// For a colleague row the adapter's item is the cursor itself, which
						// objectFromCursor reads into an STColleague.
						Cursor curs = (Cursor) parent.getAdapter().getItem(position);

						STColleagueListEntry selectedEntry = null;
						try
						{
							selectedEntry = new STColleagueListEntry(STColleague.objectFromCursor(curs), mActivity);
						}
						catch (EPOCException e)
						{
							EPOCLogger.e(
									"BaseColleagueListFragment",
									"Error while creating STColleagueListEntry object in setupColleagueListAdapter()",
									e);
						}
						onColleagueSelected(selectedEntry);
					}
					else
					{
						onActionSelected(adap.getActionType(position));
					}
				}

			});

			// Initial load, started only when the list view exists.
			new GetColleagueListInfoTask().execute();
		}
		else
		{
			EPOCLogger.e("BaseColleagueFragment: ListView doesn't exist");
		}

	}

	/**
	 * Example: mWhere "W" with mFilterWhere "F" gives "W and (F)"; only "F" gives "(F)"; neither
	 * gives null, an unrestricted query. mFilterFlags is passed through as the query's filter
	 * flags.
	 */
	protected Cursor getColleagueCursor() throws EPOCException
	{
		STDataManager dm = STAppControl.getInstance().getDatabase();

		String where = mWhere;
		if (mFilterWhere != null)
		{
			where = (where == null) ? "(" + mFilterWhere + ")" : where.concat(" and (" + mFilterWhere + ")");
		}

		return dm.getConnectedColleaguesCursor(where, null, null, mFilterFlags);
	}

	/**
	 * The task first runs at once and then every 60 seconds on the timer's thread, and posts
	 * notifyDataSetChanged to the main looper because adapter changes must happen on the UI
	 * thread. It only redraws existing rows; it does not query again, and does nothing while
	 * detached.
	 */
	protected void startStatusCheckTimer()
	{
		if (mStatusCheckTimer != null)
		{
			mStatusCheckTimer.cancel();
		}
		mStatusCheckTimer = new Timer();
		TimerTask task = new TimerTask()
		{
			@Override
			public void run()
			{
				if (getActivity() != null)
				{
					new Handler(getActivity().getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							adap.notifyDataSetChanged();
						}
					});
				}
			}
		};

		mStatusCheckTimer.scheduleAtFixedRate(task, 0, 60 * 1000); // check
																	// every
																	// minute
	}

	public ColleagueCursorAdapter getAdapter()
	{
		return adap;
	}

	/**
	 * Loads the colleague cursor and the pending-request flag in the background, then hands both
	 * to the adapter on the main thread.
	 */
	private class GetColleagueListInfoTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * Set in doInBackground when the pending-only query returns at least one row.
		 */
		private boolean localPending = false;
		private boolean localBlocked = false;
		private Cursor colleagues = null;

		/**
		 * Runs on the main thread before the load so no timer redraw touches the adapter while its
		 * cursor is being replaced.
		 */
		@Override
		protected void onPreExecute()
		{
			// prevent the timer from executing until we've started our thread
			if (mStatusCheckTimer != null)
				mStatusCheckTimer.cancel();
		}

		protected Integer doInBackground(Void... args)
		{
			STDataManager dm = STAppControl.getInstance().getDatabase();
			try
			{
				// debug flag that simulates a database error
				STPreferences prefsManager = STAppControl.getInstance().getPreferenceManager();
				// One-shot debug switch: it is cleared before the exception is thrown, so only one
				// load shows the database error.
				boolean debugLoadingError = prefsManager.isDebugLoadingGroupDBError();
				if (debugLoadingError)
				{
					// set the debug var back to false
					prefsManager.setDebugLoadingGroupDBError(false);

					// throw an exception so we show the error behavior
					Exception ex = new SQLiteDatabaseCorruptException();
					throw new EPOCDBException(ex, EPOCType.ERROR_SQL_DB, ErrorCode.App.ERROR_CODE_DATABASE_CORRUPT, this.getClass()
							.getName(), "doInBackground");
				}

				colleagues = getColleagueCursor();

				// The pending query uses only mWhere, not the enterprise filter, and its cursor is
				// closed right after counting.
				if (!mAvailableOnly)
				{
					// once the cursor is populated, see if list has pending requests.
					Cursor pendingCur = dm.getConnectedColleaguesCursor(mWhere, null, null, STDataConstants.FILTER_PENDING_ONLY);
					int count = (pendingCur != null) ? pendingCur.getCount() : 0;
					localPending = (count > 0);
					if (pendingCur != null)
						pendingCur.close();
				}
			}
			catch (EPOCDBException eDbEx)
			{
				EPOCLogger.e("database", "There was a db exception!!!", eDbEx);
				String errorMessage = getActivity().getString(R.string.db_corruption_error_colleague);
				if (mActivity instanceof GroupDetailsActivity)
				{
					errorMessage = getActivity().getString(R.string.db_corruption_error_group);
				}
				Bundle info = new Bundle();
				info.putString(getActivity().getString(R.string.db_corruption_error_key), errorMessage);
				int errCode = DBErrorHandler.errorCodeForDBException(eDbEx);
				handleErrorAsync(errCode, info);

				// we didn't succeed - so restart the timer
				startStatusCheckTimer();
			}
			catch (Exception ex)
			{
				EPOCLogger.v(this.getClass().getName() + ": exception while getting colleagues!!! "
						+ (dm == null ? "DB is null" : "DB is not null"), ex);
			}

			return new Integer(1);
		}

		/**
		 * The new cursor replaces the adapter's, mIsLoaded turns true and the pending and blocked
		 * flags are pushed to the adapter. Fast scroll needs more than 20 rows: 21 turns it on, 20
		 * turns it off.
		 */
		protected void onPostExecute(Integer result)
		{
			boolean isOK = true;

			if (getActivity() != null)
			{
				// update the adapter
				if (adap != null)
				{
					adap.updateList(colleagues);
					mIsLoaded = true;

					adap.setHasPending(localPending);
					adap.setHasBlocked(localBlocked);

					// UI updates
					ListView lv = (ListView) mView.findViewById(R.id.colllist_list);
					// do something about the fast scroll- this looks bad for
					// small lists
					if (colleagues != null && colleagues.getCount() > 20)
						lv.setFastScrollEnabled(true);
					else
						lv.setFastScrollEnabled(false);

					// Any deferred reload is now satisfied.
					mNeedRefresh = false;

					// restart the timer only while resumed; onResume starts it otherwise
					if (mIsFocused)
						startStatusCheckTimer();
				}
				else
				{
					EPOCLogger.e("MsgListFragment logic is broken. Cannot be here!");
					isOK = false;
				}
			}
			else
			{
				isOK = false;
			}

			// catch any cleanup type needs here
			if (!isOK)
			{
				if (colleagues != null && !colleagues.isClosed())
				{
					colleagues.close();
					colleagues = null;
				}
			}
		}
	}

	/**
	 * Needs initSearchBarUI to have run, since a filter choice reads mSearchEditText. Mode 1
	 * filters on _id greater than 0, mode 2 keeps members of the chosen enterprise, and any other
	 * mode clears the clause. Each choice also sets the search mode used by the server request and
	 * logEvent, runs the search again (a no-op on blank text) and reloads the local list.
	 */
	protected void setupEnterpriseFilter()
	{

		mfilterText = (TextView) mView.findViewById(R.id.filter_text);
		mFilterOption = (LinearLayout) mView.findViewById(R.id.filter_option);
		mFilterSpinner = (ListView) mView.findViewById(R.id.colllist_filter);
		if (mFilterSpinner != null)
		{
			mFilterSpinner.bringToFront();
			if (mShowFilter)
			{

				mFilterOption.setVisibility(View.VISIBLE);

				new ColleagueEnterpriseFilter(activity(), mFilterSpinner)
						.setOnFilterListener(new ColleagueEnterpriseFilter.OnFilterListener()
						{
							@Override
							public void onFilter(int filterMode, int entId, String filterName)
							{
								mColleagueSearchMode = filterMode;
								mColleagueSearchEntId = entId;
								if (filterMode == 1)
								{
									mFilterWhere = STDataManager.buildWhereClauseForColumn("_id", "0", ">");
								}
								else if (filterMode == 2)
								{
									// With entId 42 the clause is "42 IN (select ENT_ID from
									// ENTERPRISE_MEMBERSHIP where USER_ID = colleague.USER_ID)",
									// keeping only colleagues whose memberships include enterprise
									// 42.
									mFilterWhere = entId
											+ " IN (select ENT_ID from ENTERPRISE_MEMBERSHIP where USER_ID = colleague.USER_ID)";
								}
								else
								{
									mFilterWhere = null;
								}

								performSearch(mSearchEditText.getText().toString());
								refreshList();
								mfilterText.setText(filterName);
								mFilterSpinner.setVisibility(View.GONE);
							}
						});
			}
			else
			{
				mFilterWhere = null;
				mFilterOption.setVisibility(View.GONE);
			}
		}
		// Tapping the filter label opens or closes the filter list.
		mfilterText.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mFilterSpinner.getVisibility() == View.VISIBLE)
				{
					mFilterSpinner.setVisibility(View.GONE);
				}
				else
				{
					mFilterSpinner.setVisibility(View.VISIBLE);
				}

			}
		});

	}

	/**
	 * Looks up the search views once; the back and clear buttons both leave search mode through
	 * hideSearchBar.
	 */
	protected void initSearchBarUI()
	{
		mSearchEditText = (CustomEditText) mView.findViewById(R.id.searchText);
		mView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
		mSearchEditText.setHint(R.string.directory_search_lbl_coll);
		mProgressBar = (ProgressBar) mView.findViewById(R.id.colllist_progressbar);
		mlv = (ListView) mView.findViewById(R.id.colllist_list);
		mSearchListView = (ListView) mView.findViewById(R.id.colllist_searchlist);
		mBlurView = (LinearLayout) mView.findViewById(R.id.colllist_blurImage);
		mClearButton = mView.findViewById(R.id.clear_button_searchText);
		noCollView = mView.findViewById(android.R.id.empty);
		mInviteButton = (TextView) mView.findViewById(R.id.no_coll_headline);
		mInviteButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				startInviteColleagues();

			}
		});

		if (!mShowFilter)
			mInviteButton.setVisibility(View.GONE);
		mBackNavButton = mView.findViewById(R.id.colllist_back_view);
		mBackNavButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				hideSearchBar();
			}
		});

		mView.findViewById(R.id.clear_button_searchText).setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				hideSearchBar();
			}
		});
	}

	/**
	 * Enters search mode: hides the action bar and the filter list and disables the main list. The
	 * dim overlay shows only while the field is empty; once text exists the search results list
	 * stays as it is. Uses mSearchImage, set in setupSearchBar.
	 */
	protected void showSearchBar()
	{
		if (isActionBarShowing())
		{
			getActivity().getActionBar().hide();
		}
		mBackNavButton.setVisibility(View.VISIBLE);

		if (mFilterSpinner != null)
			mFilterSpinner.setVisibility(View.GONE);
		mlv.setEnabled(false);
		mlv.setVisibility(View.GONE);
		if (mSearchEditText.getText().toString().isEmpty())
		{
			mBlurView.setVisibility(View.VISIBLE);
			mBlurView.setBackgroundColor(Color.parseColor("#77000000"));
			mSearchListView.setVisibility(View.GONE);
		}
		mSearchImage.setBackgroundResource(R.drawable.search_icon_normal);
	}

	protected void showActionBar()
	{
		if (!isActionBarShowing() && getActivity() != null && getActivity().getActionBar() != null)
		{
			getActivity().getActionBar().show();
		}
	}

	/**
	 * Leaves search mode and restores the main list; clearing the text also fires NameTextWatcher
	 * with empty text, which hides the search list.
	 */
	protected void hideSearchBar()
	{
		showActionBar();
		mBlurView.setVisibility(View.GONE);
		mBackNavButton.setVisibility(View.GONE);
		mlv.setEnabled(true);
		mlv.setVisibility(View.VISIBLE);
		mSearchEditText.clearFocus();
		mSearchEditText.getText().clear();
		noCollView.setVisibility(View.GONE);
		STMUtil.hideSoftKeyboard(mActivity, mSearchEditText);
		mSearchImage.setBackgroundResource(R.drawable.search_icon_disabled);
	}

	/**
	 * Wires typing (debounced server search), the soft back key, the search icon, Enter and the
	 * IME search action; the soft back key keeps results on screen when text remains.
	 */
	protected void setupSearchBar()
	{
		mSearchEditText.addTextChangedListener(new NameTextWatcher());
		mSearchEditText.setOnSoftKeyBackPressed(new CustomEditText.SearchEditTextListener()
		{

			@Override
			public void onBackKeyPressed()
			{
				showActionBar();
				STMUtil.hideSoftKeyboard(mActivity, mSearchEditText);
				mSearchEditText.clearFocus();
				mBackNavButton.setVisibility(View.GONE);
				if (mSearchEditText.getText().toString().isEmpty())
				{
					mBlurView.setVisibility(View.GONE);

					mlv.setVisibility(View.VISIBLE);
					mlv.setEnabled(true);
					mSearchListView.setVisibility(View.GONE);
				}
			}
		});
		mSearchImage = mView.findViewById(R.id.searchImage);
		mSearchImage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				performSearch(mSearchEditText.getText().toString());
			}
		});

		// Enter routes to mSearchListener, not performSearch, and is consumed; with no listener
		// set, only the trim of the text takes effect.
		mSearchEditText.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
				{
					String text = mSearchEditText.getText().toString().trim();
					mSearchEditText.setText(text);
					if (!Strings.isNullOrBlank(text))
					{
						// Fire off the search method
						if (mSearchListener != null)
						{
							PDBaseActivity.hideSoftKeyboard(mSearchEditText);
							mSearchListener.onSearch(text);
						}
						// return cursor to the end of the line...instead of on top
						// for more characters (only do this if they entered text!)
						mSearchEditText.setSelection(mSearchEditText.getText().length());
					}
					else
					{
						// no text so just reset to full list
						if (mSearchListener != null)
						{
							mSearchListener.onEmptySearch();
						}

					}

					return true;
				}
				return false;
			}
		});

		// Gaining focus is what enters search mode.
		mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
				{
					showSearchBar();
				}
			}
		});

		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// IME search action
				if (actionId == EditorInfo.IME_ACTION_SEARCH)
				{
					performSearch(mSearchEditText.getText().toString());
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Blank queries are ignored; otherwise page 1 is requested. Results are used only while the
	 * fragment is active, and shown only while the field has focus or the clear button is visible,
	 * so a reply after leaving search mode is dropped.
	 */
	protected void performSearch(String mQueryString)
	{
		if (!Strings.isNullOrBlank(mQueryString))
		{
			searchColleaguesNetworkSearvice(mQueryString.trim(), 1)
					.setOnResponseListener(new NetworkRequest.NetworkResponseListener()
					{
						public void onSuccess(NetworkRequest request, Object response)
						{
							if (isActive())
							{
								// The response object is cast to the result list type without a
								// check.
								List<STColleagueSearchResult> contacts = (List<STColleagueSearchResult>) response;

								// Remove duplicates
								contacts = removeDuplicates(contacts);

								if (mSearchEditText.hasFocus() || mClearButton.getVisibility() == View.VISIBLE)
								{
									displaySearchColleaguesList(contacts);
									if (!mShowFilter)
										mInviteButton.setVisibility(View.GONE);

									hideProgressDialog();
								}
							}
						}

						public boolean onError(NetworkRequest request, STError error)
						{
							hideProgressDialog();
							return handleError(error, request);
						}
					}).send();
		}
	}

	/**
	 * Search scope set by the enterprise filter: 0 all colleagues, 1 community, 2 the enterprise
	 * in mColleagueSearchEntId.
	 */
	private int mColleagueSearchMode = 0;
	private int mColleagueSearchEntId = 0;

	/**
	 * The all-colleagues request is built first and replaced for modes 1 and 2; the enterprise id
	 * is sent only in mode 2.
	 */
	private NetReqColleaguesSearch searchColleaguesNetworkSearvice(String queryString, int pageNum)
	{
		NetReqColleaguesSearch requestNetworkSearch = new NetReqColleaguesSearch(queryString, pageNum,
				"searchAllSTMColleagues");

		if (mColleagueSearchMode == 1)
		{
			requestNetworkSearch = new NetReqColleaguesSearch(queryString, pageNum,
					"searchCommunityColleagues");
		}
		else if (mColleagueSearchMode == 2)
		{
			requestNetworkSearch = new NetReqColleaguesSearch(queryString, pageNum, mColleagueSearchEntId,
					"searchEnterpriseColleagues");
		}

		return requestNetworkSearch;
	}

	/**
	 * Tags the event with the screen name and a label for the current search mode, "AllColleagues"
	 * for mode 0 or any unknown mode.
	 */
	private void logEvent(String eventName, String ScreenName)
	{
		HashMap<String, Object> eventData = new HashMap<String, Object>();
		eventData.put("ScreenName", ScreenName);

		if (mColleagueSearchMode == 1)
		{
			eventData.put("ColleagueFilter", "PersonalColleagues");
		}
		else if (mColleagueSearchMode == 2)
		{
			eventData.put("ColleagueFilter", "PracticeColleagues");
		}
		else
		{
			eventData.put("ColleagueFilter", "AllColleagues");
		}

		STMUtil.trackAmplitudeEvent(eventName, eventData);
	}

	/**
	 * Makes the initiate event fire once per typing session; reset when the field becomes empty.
	 */
	private boolean searchInitiate = false;

	private void displayProgressDialog()
	{
		mProgressBar.setVisibility(View.VISIBLE);
		if (mSearchListView != null)
			mSearchListView.setVisibility(View.GONE);
	}

	/**
	 * Also turns the overlay background white, replacing the dim tint set in search mode.
	 */
	private void hideProgressDialog()
	{
		mProgressBar.setVisibility(View.GONE);
		mBlurView.setBackgroundColor(Color.WHITE);
		if (mSearchListView != null)
			mSearchListView.setVisibility(View.VISIBLE);
	}

	/**
	 * Pages further server results as the user scrolls. mcurrentPage starts at 1 for the page
	 * loaded by performSearch, and getNextColleagues asks for mcurrentPage + 1, so the first
	 * scroll load asks for page 2; once the list grows, onScroll moves mcurrentPage to 2 and the
	 * next load asks for page 3.
	 */
	private class SearchResultsScrollListener implements AbsListView.OnScrollListener
	{
		private int firstVisibleItem = 0;
		private int visibleItemCount = 0;
		private int totalItemCount = 0;
		private int mPreviousTotal;
		private boolean mLoading = false;
		private int mcurrentPage = 1;

		@Override
		public void onScroll(AbsListView view, int pos, int count, int total)
		{
			// A pending load counts as finished only when the row count passes the count recorded
			// at request time.
			if (mLoading && total > mPreviousTotal)
			{
				mLoading = false;
				mPreviousTotal = total;
				mcurrentPage++;
			}

			firstVisibleItem = pos;
			visibleItemCount = count;
			totalItemCount = total;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
			{

				// Loads only when the list is longer than the visible rows and no load is pending.
				// Example: first 15, visible 5, total 20 gives 21 > 20, so the last row is on
				// screen and the next page is fetched.
				if ((visibleItemCount != totalItemCount) && (!mLoading))
				{
					if ((firstVisibleItem + 1 + visibleItemCount) > (totalItemCount))
					{
						getNextColleagues(mcurrentPage);
						mPreviousTotal = totalItemCount;
						mLoading = true;
					}
				}
			}
		}

		/**
		 * Uses the current trimmed text and search mode. An empty page removes the footer, and
		 * since the count then never grows mLoading stays true, so no further pages are requested.
		 */
		private void getNextColleagues(int pageNum)
		{
			searchColleaguesNetworkSearvice(mSearchEditText.getText().toString().trim(), pageNum + 1)
					.setOnResponseListener(new NetworkRequest.NetworkResponseListener()
					{
						public void onSuccess(NetworkRequest request, Object response)
						{
							if (response != null)
							{
								if (isActive())
								{
									List<STColleagueSearchResult> contacts = (List<STColleagueSearchResult>) response;

									updateListWithSpecialty(contacts);
									// Remove footer if the list returned is empty
									if (mSearchListView.getFooterViewsCount() > 0 && contacts.isEmpty())
									{
										mSearchListView.removeFooterView(mFooterView);
									}

									mColleaguesSearchAdaper.addAll(contacts);
								}
							}
						}

						public boolean onError(NetworkRequest request, STError error)
						{
							// Clearing mLoading lets a later idle scroll try the page again.
							mLoading = false;
							return handleError(error, request);
						}
					}).send();

		}
	}

	/**
	 * Builds the footer progress bar view shown at the end of the search results list
	 */
	protected void footerProgessView()
	{
		// Builds the one footer instance that displaySearchColleaguesList adds when a first page
		// holds 20 or more results and the scroll listener removes when a page comes back empty.
		mFooterView = new LinearLayout(getActivity());
		mFooterView.setBackgroundColor(Color.WHITE);
		mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mFooterView.setGravity(Gravity.CENTER_HORIZONTAL);
		ProgressBar progressBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyle);
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		mFooterView.addView(progressBar);
	}

	/** Do search as user types in EditText **/
	private class NameTextWatcher extends TextWatcherAdapter
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			// Null until setupSearchBar runs, so typing before that does nothing here.
			if (mSearchImage != null)
			{
				if (s.length() > 0)
				{
					if (!searchInitiate)
					{
						searchInitiate = true;
						if ("AddParticipant".equals(getPreviousScreenName()))
							logEvent("ColleagueSearch:Initiate", getPreviousScreenName());
					}
					displayProgressDialog();
					mClearButton.setVisibility(View.VISIBLE);
					mSearchImage.setVisibility(View.GONE);
					// Debounce: each keystroke drops the queued search and queues a new one, so
					// typing three letters quickly runs one search 500 ms after the last letter.
					handler.removeMessages(TRIGGER_SEARCH);
					handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
				}
				else if (s.length() == 0)
				{
					searchInitiate = false;
					hideProgressDialog();
					mSearchListView.setVisibility(View.GONE);
					noCollView.setVisibility(View.GONE);
					mClearButton.setVisibility(View.GONE);
					mSearchImage.setVisibility(View.VISIBLE);
					// The main list is disabled only in search mode, so the dim overlay comes back
					// only there.
					if (!mlv.isEnabled())
					{
						mBlurView.setVisibility(View.VISIBLE);
						mBlurView.setBackgroundColor(Color.parseColor("#77000000"));
						mlv.setVisibility(View.GONE);
					}
				}
			}
		}

	}

	/** SearchListener for handling searches on the Colleague Search Filter **/
	public interface SearchListener
	{
		/** Tells the listener to search for the entered text **/
		public void onSearch(String input);

		/** Tells the listener the search text is empty **/
		public void onEmptySearch();
	}

	/**
	 * Built with the looper of the thread constructing the fragment; reads the field's text when
	 * the message fires, not when it was queued.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == TRIGGER_SEARCH)
			{
				performSearch(mSearchEditText.getText().toString());
			}
		}
	};

	/**
	 * Message id for the debounced search and the delay before it fires.
	 */
	private final int TRIGGER_SEARCH = 1;
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 500;

	/**
	 * The listener is only used by the Enter key handler.
	 */
	public void setSearchListener(SearchListener mSearchListener)
	{
		this.mSearchListener = mSearchListener;
	}

	private boolean isActionBarShowing()
	{
		return getActivity() != null && getActivity().getActionBar() != null
				&& getActivity().getActionBar().isShowing();
	}

	/**
	 * Each first page gets a new adapter and a new scroll listener, so paging restarts from page
	 * 1. The footer is removed and only put back for 20 or more results, which suggests more
	 * pages; noCollView shows when the list is empty.
	 */
	private void displaySearchColleaguesList(final List<STColleagueSearchResult> list)
	{
		updateListWithSpecialty(list);

		mColleaguesSearchAdaper = new ColleaguesSearchAdapter<STColleagueSearchResult>(getActivity(), list);
		mColleaguesSearchAdaper.setIsEnabledListener(new ColleaguesSearchAdapter.OnIsEnabledListener()
		{
			public boolean isEnabled(STColleagueSearchResult item)
			{
				return isSearchedColleaguesItemEnabled(item);
			}
		});

		mColleaguesSearchAdaper.setUpdateEnableListListener(new ColleaguesSearchAdapter.OnUpdateEnableList()
		{
			@Override
			public void updateList(View view, int position)
			{
				if (mColleaguesSearchAdaper.isEnabled(position))
					view.setAlpha(1f);
				else
					view.setAlpha(.5f);
			}
		});

		mColleaguesSearchAdaper.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				onDataChanged();
			}
		});

		mSearchListView.removeFooterView(mFooterView);
		if (mColleaguesSearchAdaper.getCount() >= 20)
			mSearchListView.addFooterView(mFooterView, null, false);
		mSearchListView.setEmptyView(noCollView);
		mSearchListView.setAdapter(mColleaguesSearchAdaper);

		mSearchListView.setOnScrollListener(new SearchResultsScrollListener());
		mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				onSearchedColleaguesSelected(list.get(position).getColleague());

			}
		});
	}

	/**
	 * Starts the invite flow only while the fragment is active.
	 */
	public void startInviteColleagues()
	{
		if (isActive())
			mInviteHelper.invite();
	}

	/**
	 * Replaces each server result's colleague with the local record for the same user id when one
	 * exists; a database error on one item is logged and that item keeps the server data. With no
	 * database nothing changes.
	 */
	private void updateListWithSpecialty(List<STColleagueSearchResult> contacts)
	{
		STColleague stColleague = null;
		STDataManager sqlDbManager = STAppControl.getInstance().getDatabase();
		if (sqlDbManager == null)
			return;

		// Update the list for specialty information if it exists
		for (STColleagueSearchResult searchResults : contacts)
		{
			stColleague = searchResults.getColleague();
			try
			{
				STColleague dbContact = sqlDbManager.getColleague(stColleague.getUserId());
				if (dbContact != null)
					searchResults.setColleague(dbContact);
			}
			catch (EPOCDBException e)
			{
				EPOCLogger.e("Exception: " + e, e);
			}
		}
	}

	/**
	 * Keeps the first occurrence of each equal result in its original order, by the element type's
	 * equals and hashCode: [A, B, A] becomes [A, B].
	 */
	private List<STColleagueSearchResult> removeDuplicates(List<STColleagueSearchResult> contacts)
	{
		LinkedHashSet<STColleagueSearchResult> hashSet = new LinkedHashSet<STColleagueSearchResult>(contacts);
		return new ArrayList<STColleagueSearchResult>(hashSet);
	}

	/**
	 * Reloads at once while resumed, otherwise marks the list for reload on the next onResume.
	 */
	public class ColleaguesUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mIsFocused)
			{
				refreshList();
			}
			else
			{
				mNeedRefresh = true;
			}
		}
	}

	/**
	 * Same reload-or-defer logic as ColleaguesUpdateReceiver.
	 */
	public class GroupsUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (mIsFocused)
			{
				refreshList();
			}
			else
			{
				mNeedRefresh = true;
			}
		}
	}

	/**
	 * True once a load has delivered a cursor to the adapter; setupColleagueListAdapter resets it.
	 */
	public boolean isLoaded()
	{
		return (adap != null && mIsLoaded);
	}

	public int getFilterFlags()
	{
		return mFilterFlags;
	}

	boolean mIsLoaded = false;
}
