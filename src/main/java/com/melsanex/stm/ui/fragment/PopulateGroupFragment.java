/*
 * Lets the user pick colleagues for a new group or add colleagues to an existing one, from a local
 * colleague list and a paged network search. onCreateView reads the arguments, builds the
 * selection adapter `adap` (which holds the shared selection), loads colleagues in the background
 * and wires the search bar. Taps in either list add ids to `adap`, and validate() then pushes menu
 * state over the fragment bus. A create-group or update-members bus event disables the list and
 * sends the network request. Group broadcasts, a create success or an error handled with a back
 * event close the screen.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusCreateGroup;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateGroupMembers;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STColleagueSearchResult;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqAddMembersToGroup;
import com.melsanex.stm.io.net.colleagues.NetReqColleaguesSearch;
import com.melsanex.stm.io.net.colleagues.NetReqCreateGroup;
import com.melsanex.stm.ui.GroupMemberActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.CollSelectorAdapter;
import com.melsanex.stm.ui.adapter.ColleagueEnterpriseFilter;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sqlcipher.Cursor;

/**
 * Fragment for picking the members of a new or an edited group.
 */
public class PopulateGroupFragment extends STBaseFragment {

	/**
	 * Root view inflated in onCreateView; every later findViewById goes through it, so no view
	 * setup may run before inflation.
	 */
	private View mView = null;
	private ListView mlv = null;
	private LinearLayout mfilterOption;
	private ListView mFilterSpinner;
	private LinearLayout mfooterView;
	private View mGroupMemberView;
	private TextView mInviteButton;
	private TextView mfilterText;
	private View mClearButton;
	private CustomEditText mSearchEditText;
	private View mSearchImage;
	private View mBackNavButton;
	/**
	 * Built in onCreateView and used only by the invite button through startInviteColleagues.
	 */
	private InviteHelper mInviteHelper;
	private ListView mSearchListView;
	/**
	 * Adapter for network search results; replaced on each new search, and its cursor is detached
	 * in onDestroy and before each replacement.
	 */
	private CollSelectorAdapter mColleaguesSearchAdaper;
	private LinearLayout mBlurView;
	private ProgressBar mProgressBar;
	public static final String FIELDS_EXTRA_NAME = "name";
	public static final String FIELDS_EXTRA_GROUP_ID = "groupId";
	public static final int MODE_NEW_GROUP = 1;
	public static final int MODE_EDIT_GROUP = 2;
	public static final int MODE_REMOVE_MEMBERS = 3;
	protected STBaseFragmentActivity mActivity;
	private Bundle mFields = null;
	/**
	 * Members already in the edited group, loaded from the database. It stays null if that load
	 * fails, and is an empty list when no group id was passed.
	 */
	private ArrayList<Integer> originalMembers = null;
	/**
	 * Ids passed as "InitialMembersList"; they seed the selection when the mode is not
	 * MODE_EDIT_GROUP.
	 */
	private ArrayList<Integer> preselectedMembers = null;
	private int groupId;
	/**
	 * Cleared by disableList and set nowhere else, so after one create or update bus event later
	 * events are ignored.
	 */
	private boolean isListEnabled = true;
	public static final String FIELDS_EXTRA_MODE = "mode";
	/**
	 * One of the MODE_ constants, read from the arguments with MODE_NEW_GROUP as the default.
	 */
	private int mMode;
	/**
	 * Main selection adapter; its selected ids are the group membership that validate,
	 * updateInstruction, getAddedDelta and the member screen read.
	 */
	private CollSelectorAdapter adap;
	private GroupDeletedReceiver mGroupDeletedReceiver;
	/**
	 * True only for enterprise or community-enterprise users; it controls the filter panel and the
	 * invite button.
	 */
	private boolean mShowFilter;
	private View noCollView;

	private GroupUpdatedReceiver mGroupUpdatedReceiver;

	private GroupCreatedReceiver mGroupCreatedReceiver;
	private SearchResultsScrollListener searchResultScrollListener;

	/**
	 * The only message code the handler reacts to, used to debounce typing.
	 */
	private final int TRIGGER_SEARCH = 1;
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
	/**
	 * Filter mode from ColleagueEnterpriseFilter: 1 and 2 pick special network endpoints and where
	 * clauses; any other value means all colleagues.
	 */
	private int mColleagueSearchMode = 0;
	private int mColleagueSearchEntId = 0;
	/**
	 * SQL where clause for the local colleague list; null means no filter.
	 */
	private String mFilterWhere = null;
	private SearchListener mSearchListener;
	/**
	 * Makes the search-initiate analytics event fire once per stretch of non-empty text; reset
	 * when the text is emptied.
	 */
	private boolean searchInitiate = false;

	/**
	 * Runs a search when the delayed TRIGGER_SEARCH message arrives. An empty field is passed as
	 * null, which performSearch ignores.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TRIGGER_SEARCH) {
				performSearch(!mSearchEditText.getText().toString().equals("") ? mSearchEditText.getText()
						.toString() : null);
			}
		}
	};

	/**
	 * All search results fetched so far for the current query. Replaced on a new search and
	 * appended to by each further page.
	 */
	private List<STColleagueSearchResult> fetchedCollegueList = new ArrayList<STColleagueSearchResult>();

	public PopulateGroupFragment() {
	}

	/**
	 * Arguments are stored with setArguments and read again in onCreateView, so keys such as
	 * FIELDS_EXTRA_MODE must be set before the fragment is shown.
	 */
	public static PopulateGroupFragment newInstance(Bundle fields) {
		PopulateGroupFragment frag = new PopulateGroupFragment();
		frag.setArguments(fields);

		return frag;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mFields = getArguments();
		mInviteHelper = new InviteHelper(activity());
		// Calls below run in a required order: the member cell and `adap` must exist before
		// validate and updateInstruction, which dereference both. initSearchBarUI must precede
		// setupSearchBar, and footerProgessView must run before any search result is displayed.
		mMode = mFields.getInt(FIELDS_EXTRA_MODE, MODE_NEW_GROUP);
		mView = inflater.inflate(R.layout.frag_populate_group, container, false);
		if (mFields.containsKey(FIELDS_EXTRA_GROUP_ID)) {
			groupId = mFields.getInt(FIELDS_EXTRA_GROUP_ID);
			try {
				// A failed lookup is only logged and leaves originalMembers null. getAddedDelta
				// then returns nothing, and edit mode never reports added members.
				originalMembers = STAppControl.getInstance().getDatabase().getGroupMemberIds(groupId);
			} catch (EPOCException e) {
				EPOCLogger.e("Couldn't not fetch the group member ids");
			}
		} else {
			originalMembers = new ArrayList<Integer>();
		}
		// The key is read only from the arguments; it is not one of the public FIELDS_EXTRA
		// constants.
		if (mFields.containsKey("InitialMembersList")) {
			preselectedMembers = mFields.getIntegerArrayList("InitialMembersList");
		}

		if (STUser.getCurrentUser().isEnterprise() || STUser.getCurrentUser().isCommunityEnterprise()) {
			mShowFilter = true;
		} else {
			mShowFilter = false;
		}

		setupGroupMemberCell();

		setupColleagueListAdapter();
		validate();
		updateInstruction();
		setupEnterpriseFilter();
		initSearchBarUI();
		setupSearchBar();
		footerProgessView();
		return mView;
	}

	@Override
	public void onCreate(Bundle save) {
		super.onCreate(save);

		mGroupCreatedReceiver = new GroupCreatedReceiver();
		IntentFilter createdFilter = new IntentFilter("groupCreated");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(
				mGroupCreatedReceiver, createdFilter);

		mGroupUpdatedReceiver = new GroupUpdatedReceiver();
		IntentFilter updatedFilter = new IntentFilter("groupUpdated");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(
				mGroupUpdatedReceiver, updatedFilter);

		mGroupDeletedReceiver = new GroupDeletedReceiver();
		IntentFilter deletedFilter = new IntentFilter("groupDeleted");
		LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(
				mGroupDeletedReceiver, deletedFilter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGroupCreatedReceiver != null)
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(
					mGroupCreatedReceiver);
		mGroupCreatedReceiver = null;
		if (mGroupUpdatedReceiver != null)
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(
					mGroupUpdatedReceiver);
		mGroupUpdatedReceiver = null;
		if (mGroupDeletedReceiver != null)
			LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(
					mGroupDeletedReceiver);
		mGroupDeletedReceiver = null;
		if (mColleaguesSearchAdaper != null) {
			mColleaguesSearchAdaper.changeCursor(null);
		}
		if (adap != null) {
			adap.changeCursor(null);
		}
	}

	/**
	 * Opens GroupMemberActivity with the group id, current selection, name and mode. Whether a tap
	 * does anything depends on enableGroupMembersTitle, which toggles clickability.
	 */
	private void setupGroupMemberCell() {
		mGroupMemberView = mView.findViewById(R.id.group_member_cell_layout);
		mGroupMemberView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), GroupMemberActivity.class);
				intent.putExtra(FIELDS_EXTRA_GROUP_ID, groupId);
				intent.putIntegerArrayListExtra("selected_member", adap.getSelectedUserIds());
				intent.putExtra("name", mFields.getString(FIELDS_EXTRA_NAME));
				intent.putExtra("mode", mMode);
				startActivity(intent);
			}

		});
	}

	/**
	 * Recomputes whether the selection can be submitted and tells the host menu over the bus. For
	 * a new group, any selection gives flags 4|2 = 6 and an empty one gives 2. In edit mode bit 4
	 * is set only when the selection is larger than the original list: 3 originals and 4 selected
	 * give 6, 3 and 3 give 2. Other modes send nothing.
	 */
	private void validate() {
		ArrayList<Integer> selected = adap.getSelectedUserIds();
		boolean isValid = (selected != null && !adap.getSelectedUserIds().isEmpty());

		enableGroupMembersTitle(isValid);

		STBusUpdateMenus busUpdate = null;
		switch (mMode) {
		case MODE_NEW_GROUP:
			busUpdate = new STBusUpdateMenus(6,
					(isValid ? 4 : 0) | 2);
			break;
		case MODE_EDIT_GROUP:
			boolean hasAddedMembers = originalMembers == null
					|| adap.getSelectedUserIds().size() <= originalMembers.size() ? false : true;
			busUpdate = new STBusUpdateMenus(6,
					(hasAddedMembers ? 4 : 0) | 2);
			break;
		default:
			break;
		}
		if (busUpdate != null && this.getFragmentBus() != null) {
			this.getFragmentBus().send(busUpdate);
		}
	}

	/**
	 * Sets mActivity, which setupColleagueListAdapter needs in onCreateView, and registers the bus
	 * receivers for create and update.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (STBaseFragmentActivity) activity;
		setupBus();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Greys out the member-count title and makes the member cell unclickable when the selection is
	 * empty or the list is disabled.
	 */
	private void enableGroupMembersTitle(boolean enable) {
		int textColor = 0;
		if (enable) {
			mGroupMemberView.setClickable(true);
			textColor = mActivity.getResources().getColor(R.color.conversation);
		} else {
			textColor = mActivity.getResources().getColor(R.color.grayed_out_text);
			mGroupMemberView.setClickable(false);
		}
		TextView instructionTxtView = (TextView) mView.findViewById(R.id.group_member_text);
		instructionTxtView.setTextColor(textColor);
	}

	/**
	 * Shows the selection size; a null or empty selection shows "0".
	 */
	private void updateInstruction() {
		ArrayList<Integer> list = adap.getSelectedUserIds();
		String instr;
		if (list == null || list.isEmpty()) {
			instr = "0";
		} else {
			instr = "" + list.size();
		}
		TextView instructionTxtView = (TextView) mView.findViewById(R.id.group_member_count);
		instructionTxtView.setText(instr);
	}

	/**
	 * Returns with `adap` unset when the activity is gone or finishing. In edit mode the adapter
	 * starts with the original members, otherwise with the preselected ids. It starts with no
	 * cursor; GetColleagueListInfoTask fills it.
	 */
	private void setupColleagueListAdapter() {
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		// Building the colleague list
		if (mMode == MODE_EDIT_GROUP) {
			adap = new CollSelectorAdapter(getActivity(), null, originalMembers, mMode);
		} else {
			adap = new CollSelectorAdapter(getActivity(), null, preselectedMembers, mMode);
		}
		ListView lv = (ListView) mView.findViewById(R.id.colllist_list);
		if (lv != null) {
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				// A tap adds that colleague to the selection. validate and updateInstruction run
				// even when reading the cursor row failed, so menus and count always match the
				// adapter.
				@Override
				public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
					Cursor cursor = (Cursor) adap.getItem(position);
					try {
						// extract colleague object from the cursor
						STColleague colleague = STColleague.objectFromCursor(cursor);
						STColleagueListEntry colleagueListEntry = new STColleagueListEntry(
								colleague, mActivity);
						int userId = colleagueListEntry.getUserId();
						if (adap != null) {
							adap.addSelectedUserIds(userId, true);
							adap.notifyDataSetChanged();
						}
					} catch (EPOCException e) {
						EPOCLogger.e("Couldn't read a colleague entry");
					}
					validate();
					updateInstruction();
				}
			});
			lv.setAdapter(adap);
			lv.setEmptyView(mView.findViewById(R.id.empty));

			new GetColleagueListInfoTask().execute();
		} else {
			EPOCLogger.e("PopulateGroupFragment: ListView doesn't exist");
		}
	}

	/**
	 * Adds an "Engine" property only for users with the React Native flag; the event is sent
	 * either way.
	 */
	private void logCreatGroupSuccessEvent() {
		HashMap<String, Object> amplitudeEventProperties = new HashMap<String, Object>();
		if (STUser.getCurrentUser() != null && STUser.getCurrentUser().isAtextGroupReactNative()) {
			amplitudeEventProperties.put("Engine", "ReactNative");
		}
		STMUtil.trackAmplitudeEvent("GroupCreate:Success", amplitudeEventProperties);
	}

	/**
	 * Sends only ids not already in originalMembers. For a new group that list is empty, so every
	 * selected id is sent: a selection of 4, 9 and 12 becomes the array {4, 9, 12}. The menu flags
	 * drop to 2 first, so the submit action is off while the request runs.
	 */
	private void createGroup() {
		try {
			ArrayList<Integer> in = getAddedDelta();
			int members[] = new int[in.size()];
			for (int i = 0; i < in.size(); i++) {
				members[i] = in.get(i);
			}
			STBusUpdateMenus busUpdate = new STBusUpdateMenus(6, 2);
			if (this.getFragmentBus() != null) {
				this.getFragmentBus().send(busUpdate);
			}
			NetReqCreateGroup r = new NetReqCreateGroup(mFields.getString(FIELDS_EXTRA_NAME), members);
			r.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
				@Override
				public void onSuccess(NetworkRequest req, Object data) {
					// On success the groups change is broadcast and a sync started.
					// "CreateGroupSuccess" then reaches onHandleAsync, which sets RESULT_OK and
					// finishes the activity.
					logCreatGroupSuccessEvent();
					// Notify that the groups changed
					STMUtil.sendBroadcast(new Intent("groupUpdated"));
					STAppControl.getInstance().performSync(false, false, true);
					handleAsync("CreateGroupSuccess", null);// Go Back
				}

				@Override
				public boolean onError(NetworkRequest req, STError error) {
					// Errors are passed on only while the fragment is active; they are reported as
					// handled either way.
					if (isActive()) {
						handleError(error, req);
					}
					return true;
				}
			});
			r.send();
		} catch (Exception e) {
			EPOCLogger.e("Couldn't add a group");
		}
	}

	/**
	 * Returns null when `adap` was never built, for example when the activity was finishing during
	 * onCreateView.
	 */
	private ArrayList<Integer> getSelectedMembers() {
		if (adap != null)
			return adap.getSelectedUserIds();
		else
			return null;
	}

	/**
	 * Gets the userIds added to the group
	 * 
	 * @return the selected userIds that are not original members
	 */
	private ArrayList<Integer> getAddedDelta() {
		// Keeps the selection order. With originalMembers [1, 2] and a selection of [1, 2, 5], the
		// result is [5]. With originalMembers null the result is always empty.
		ArrayList<Integer> selectedUserIds = adap.getSelectedUserIds();
		ArrayList<Integer> addedUserIds = new ArrayList<Integer>();
		for (Integer id : selectedUserIds) {
			if (originalMembers != null && originalMembers.contains(id) == false) {
				addedUserIds.add(id);
			}
		}
		return addedUserIds;

	}

	/**
	 * Updates the group members
	 */
	private void updateMembers() {
		// Does nothing outside MODE_EDIT_GROUP. Menu flags go to 0 while the add-members request
		// is pending.
		try {
			if (mMode == MODE_EDIT_GROUP) {
				ArrayList<Integer> in = getAddedDelta();
				int members[] = new int[in.size()];
				for (int i = 0; i < in.size(); i++) {
					members[i] = in.get(i);
					EPOCLogger.d("GROUPS", "Added id is: " + in.get(i));
				}
				if (this.getFragmentBus() != null) {
					STBusUpdateMenus busUpdate = new STBusUpdateMenus(
							6,
							0);
					this.getFragmentBus().send(busUpdate);
				}

				NetReqAddMembersToGroup r = new NetReqAddMembersToGroup(groupId, members);
				r.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
					@Override
					public void onSuccess(NetworkRequest req, Object data) {
						// Success is acted on only if the fragment is still active: the change is
						// broadcast and a back event closes this screen.
						if (isActive()) {

							STMUtil.sendBroadcast(new Intent("groupUpdated"));
							if (getFragmentBus() != null) {
								getFragmentBus().send(new STBusBackPressed());
							}
						}
					}

					@Override
					public boolean onError(NetworkRequest req, STError error) {
						// validate restores the menu flags that were cleared before the request
						// was sent.
						validate();
						handleError(error, req);
						return true;
					}
				});
				r.send();
			}
		} catch (Exception e) {
			EPOCLogger.e("Failed to update members in a group");
		}
	}

	private void refreshGroupData() {
		Intent intent = new Intent("groupeDataRefresh");
		STMUtil.sendBroadcast(intent);
	}

	/**
	 * Both handlers check isListEnabled before submitting, so a repeated create or update event
	 * cannot send a second request.
	 */
	private void setupBus() {
		registerBusReceiver(new STBusCreateGroup(), new STBusReceiver(this) {

			public Object onReceive(Object data) {
				if (isListEnabled) {
					disableList();
					createGroup();
				}
				return null;
			}

		});
		registerBusReceiver(new STBusUpdateGroupMembers(), new STBusReceiver(this) {

			public Object onReceive(Object data) {
				if (isListEnabled) {
					disableList();
					updateMembers();
				}
				return null;
			}

		});
	}

	/**
	 * Disables the selection adapter and the member cell. It must run before the request is sent,
	 * because the isListEnabled flag it clears is the guard against a repeat submission.
	 */
	private void disableList() {
		mGroupMemberView.setClickable(false);
		isListEnabled = false;
		adap.setEnabled(false);
		enableGroupMembersTitle(false);
		adap.notifyDataSetChanged();
	}

	@Override
	public void onHandleAsync(String key, Bundle result) {
		if (key.equals("CreateGroupSuccess")) {
			if (mActivity != null) {
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
			}
		}

	}

	@Override
	public void onPostHandleError(int key, Object data) {
		if (isActive() && getFragmentBus() != null) {
			hideSearchBar();

			getFragmentBus().send(new STBusBackPressed());
		}
	}

	/**
	 * Filter setup
	 */
	protected void setupEnterpriseFilter() {

		mfilterText = (TextView) mView.findViewById(R.id.filter_text);
		mfilterOption = (LinearLayout) mView.findViewById(R.id.filter_option);
		mFilterSpinner = (ListView) mView.findViewById(R.id.colllist_filter);

		// Runs only when the filter list view exists. Without it nothing here is set up, and
		// mFilterSpinner stays null for the click handler below.
		if (mFilterSpinner != null) {
			mfilterOption.setVisibility(View.GONE);
			mFilterSpinner.bringToFront();
			try {
				STAppControl.getInstance().getDatabase().hasPersonalColleagues();
			} catch (EPOCDBException e) {
				EPOCLogger.e("database", "There was a db exception!!!", e);
			}

			if (mShowFilter) {
				new ColleagueEnterpriseFilter(activity(), mFilterSpinner)
						.setOnFilterListener(new ColleagueEnterpriseFilter.OnFilterListener() {

							@Override
							public void onFilter(int colleagueSearchMode, int entId, String entTitle) {
								mColleagueSearchMode = colleagueSearchMode;
								mColleagueSearchEntId = entId;
								if (colleagueSearchMode == 1) {
									mFilterWhere = STDataManager.buildWhereClauseForColumn(
											"_id", "0", ">");
								} else if (colleagueSearchMode == 2) {
									mFilterWhere = entId
											+ " IN (select ENT_ID from ENTERPRISE_MEMBERSHIP where USER_ID = colleague.USER_ID)";
								} else {
									mFilterWhere = null;
								}

								mfilterText.setText(entTitle);
								mFilterSpinner.setVisibility(View.GONE);
								performSearch(mSearchEditText.getText().toString());
								new GetFilterColleagueListInfoTask().execute();
							}
						});
			} else {
				mFilterWhere = null;
			}
		}

		// The filter label toggles the filter list's visibility.
		mfilterText.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (mFilterSpinner.getVisibility() == View.VISIBLE) {
					mFilterSpinner.setVisibility(View.GONE);
				} else {
					mFilterSpinner.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	protected void initSearchBarUI() {
		// Initialize editText
		mSearchEditText = (CustomEditText) mView.findViewById(R.id.searchText);
		mView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
		mSearchEditText.setHint(R.string.directory_search_lbl_coll);

		mProgressBar = (ProgressBar) mView.findViewById(R.id.colllist_progressbar);

		mlv = (ListView) mView.findViewById(R.id.colllist_list);
		mSearchListView = (ListView) mView.findViewById(R.id.colllist_searchlist);

		// Initialize view of blur effect
		mBlurView = (LinearLayout) mView.findViewById(R.id.colllist_blurImage);

		// Initialize button
		mClearButton = mView.findViewById(R.id.clear_button_searchText);

		noCollView = mView.findViewById(android.R.id.empty);

		mInviteButton = (TextView) mView.findViewById(R.id.no_coll_headline);
		// Invite is reachable only for users with the filter shown; others never see the button.
		mInviteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startInviteColleagues();
			}
		});
		if (!mShowFilter) {
			mInviteButton.setVisibility(View.GONE);
		}

		// Initialize backView
		mBackNavButton = mView.findViewById(R.id.colllist_back_view);
		// Both the back view and the clear button leave search mode through hideSearchBar, which
		// also clears the text.
		mBackNavButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSearchBar();
			}

		});

		// Initialize clearButton
		mView.findViewById(R.id.clear_button_searchText).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				hideSearchBar();
			}
		});

	}

	protected void showActionBar() {
		if (mActivity != null && mActivity.getSupportActionBar() != null) {
			mActivity.getSupportActionBar().show();
		}
	}

	protected void hideActionBar() {
		if (mActivity != null && mActivity.getSupportActionBar() != null) {
			mActivity.getSupportActionBar().hide();
		}

	}

	/**
	 * Hides the action bar and the main list, and shows the filter panel only when mShowFilter is
	 * true. When no text has been typed it shows the overlay with a tinted background in place of
	 * results.
	 */
	protected void showSearchBar() {
		hideActionBar();
		mBackNavButton.setVisibility(View.VISIBLE);

		if (mFilterSpinner != null) {
			mFilterSpinner.setVisibility(View.GONE);
		}

		if (mShowFilter) {
			mfilterOption.setVisibility(View.VISIBLE);
		}
		mlv.setEnabled(false);
		mlv.setVisibility(View.GONE);

		if (mSearchEditText.getText().toString().isEmpty()) {
			mBlurView.setVisibility(View.VISIBLE);
			mBlurView.setBackgroundColor(Color.parseColor("#77000000"));
			mSearchListView.setVisibility(View.GONE);
		}

		mSearchImage.setBackgroundResource(R.drawable.search_icon_normal);

	}

	/**
	 * Restores the main list and action bar. The list is re-enabled before the text is cleared,
	 * because clearing fires NameTextWatcher's empty branch, which brings back the overlay while
	 * the main list is disabled.
	 */
	protected void hideSearchBar() {
		showActionBar();
		mBlurView.setVisibility(View.GONE);
		mBackNavButton.setVisibility(View.GONE);
		mlv.setEnabled(true);
		mlv.setVisibility(View.VISIBLE);

		mfilterOption.setVisibility(View.GONE);
		mSearchEditText.clearFocus();
		mSearchEditText.getText().clear();
		noCollView.setVisibility(View.GONE);
		mSearchListView.setVisibility(View.GONE);

		STMUtil.hideSoftKeyboard(mActivity, mSearchEditText);

		mSearchImage.setBackgroundResource(R.drawable.search_icon_disabled);
	}

	protected void setupSearchBar() {
		// The watcher is attached before mSearchImage is found below. Its null check on
		// mSearchImage makes it skip text changes until that point.
		mSearchEditText.addTextChangedListener(new NameTextWatcher());
		mSearchEditText.setOnSoftKeyBackPressed(new CustomEditText.SearchEditTextListener() {

			@Override
			public void onBackKeyPressed() {
				// The soft back key only closes the keyboard and leaves search mode. Results stay
				// visible when text has been typed; with an empty field the main list comes back.
				showActionBar();
				STMUtil.hideSoftKeyboard(mActivity, mSearchEditText);
				mSearchEditText.clearFocus();
				mBackNavButton.setVisibility(View.GONE);
				if (mSearchEditText.getText().toString().isEmpty()) {
					mBlurView.setVisibility(View.GONE);
					mlv.setVisibility(View.VISIBLE);
					mlv.setEnabled(true);
					mSearchListView.setVisibility(View.GONE);
				}
			}

		});

		mSearchImage = mView.findViewById(R.id.searchImage);

		mSearchImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				performSearch(!mSearchEditText.getText().toString().equals("") ? mSearchEditText.getText()
						.toString() : null);
			}
		});

		mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {

				// Enter trims the text and writes it back, which fires the text watcher again.
				// With non-blank text it also calls the external SearchListener, if set. The key
				// is consumed in both cases.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:

						String text = mSearchEditText.getText().toString().trim();
						mSearchEditText.setText(text);
						if (!Strings.isNullOrBlank(text)) {

							if (mSearchListener != null) {
								PDBaseActivity.hideSoftKeyboard(mSearchEditText);
								mSearchListener.onSearch(text);
							}

							// Put the selection cursor back at the end of the search string
							mSearchEditText.setSelection(mSearchEditText.getText().length());
						} else {
							if (mSearchListener != null) {
								mSearchListener.onEmptySearch();
							}

						}
						return true;

					}
				}
				return false;
			}

		});

		// Gaining focus is what enters search mode; nothing else calls showSearchBar.
		mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {

				if (hasFocus) {
					showSearchBar();
				}
			}
		});

		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
				// The keyboard's search action runs the search at once instead of waiting out the
				// typing delay.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					performSearch(!mSearchEditText.getText().toString().equals("") ? mSearchEditText.getText()
							.toString() : null);
					return true;
				} else {
					return false;
				}
			}
		});

	}

	/**
	 * Resets paging and requests page 1 for the trimmed key; a null key does nothing. Results are
	 * shown only if the search UI is still active (field focused or clear button visible).
	 * Otherwise they are dropped and the progress bar stays as it was.
	 */
	protected void performSearch(String key) {
		if (key != null) {
			if (searchResultScrollListener != null)
				searchResultScrollListener.mcurrentPage = 1;
			searchColleaguesNetworkSearvice(key.trim(), 1).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
				@SuppressWarnings("unchecked")
				public void onSuccess(NetworkRequest req, Object data) {
					if (isActive()) {
						List<STColleagueSearchResult> collegueList = (List<STColleagueSearchResult>) data;
						List<STColleagueSearchResult> resultsWithoutDuplicates = removeDuplicates(collegueList);

						if (mSearchEditText.hasFocus() || mClearButton.getVisibility() == View.VISIBLE) {
							fetchedCollegueList = resultsWithoutDuplicates;
							displaySearchColleaguesList(resultsWithoutDuplicates);

							if (!mShowFilter) {
								mInviteButton.setVisibility(View.GONE);
							}
							hideProgressDialog();
						}
					}

				}

				@Override
				public boolean onError(NetworkRequest req, STError error) {
					hideProgressDialog();
					return PopulateGroupFragment.this.handleError(error, req);
				}
			}).send();
		}
	}

	/**
	 * Picks the endpoint from mColleagueSearchMode: 1 for community colleagues, 2 for one
	 * enterprise by mColleagueSearchEntId, otherwise all colleagues. The first request object is
	 * replaced in modes 1 and 2.
	 */
	private NetReqColleaguesSearch searchColleaguesNetworkSearvice(String key, int page) {

		NetReqColleaguesSearch netReqColleaguesSearch = new NetReqColleaguesSearch(key, page,
				"searchAllSTMColleagues");
		if (mColleagueSearchMode == 1) {

			netReqColleaguesSearch = new NetReqColleaguesSearch(key, page,
					"searchCommunityColleagues");

		} else if (mColleagueSearchMode == 2) {

			netReqColleaguesSearch = new NetReqColleaguesSearch(key, page, mColleagueSearchEntId,
					"searchEnterpriseColleagues");
		}

		return netReqColleaguesSearch;
	}

	/**
	 * Maps the same modes to the analytics labels: 1 is personal, 2 is practice, and anything else
	 * is all colleagues.
	 */
	private void logEvent(String colleagueSearch, String screenName) {
		HashMap<String, Object> amplitudeEventProperties = new HashMap<String, Object>();
		amplitudeEventProperties.put("ScreenName", screenName);

		if (mColleagueSearchMode == 1) {
			amplitudeEventProperties.put("ColleagueFilter", "PersonalColleagues");
		} else if (mColleagueSearchMode == 2) {
			amplitudeEventProperties.put("ColleagueFilter", "PracticeColleagues");
		} else {
			amplitudeEventProperties.put("ColleagueFilter", "AllColleagues");
		}
		STMUtil.trackAmplitudeEvent(colleagueSearch, amplitudeEventProperties);

	}

	/**
	 * Shows the spinner in place of the result list while a debounced search is pending.
	 */
	private void displayProgressDialog() {
		mProgressBar.setVisibility(View.VISIBLE);
		if (mSearchListView != null) {
			mSearchListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Also switches the overlay background from the dim tint to white, so results are shown on a
	 * plain background.
	 */
	private void hideProgressDialog() {
		mProgressBar.setVisibility(View.GONE);
		mBlurView.setBackgroundColor(Color.WHITE);
		if (mSearchListView != null) {
			mSearchListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the footer spinner that displaySearchColleaguesList attaches to the search list when
	 * more pages may follow. It must exist before the first result is shown.
	 */
	protected void footerProgessView() {
		mfooterView = new LinearLayout(getActivity());
		mfooterView.setBackgroundColor(Color.WHITE);
		mfooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		mfooterView.setGravity(Gravity.CENTER_HORIZONTAL);

		ProgressBar progessBar = new ProgressBar(mActivity, null, android.R.attr.progressBarStyle);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		progessBar.setLayoutParams(layoutParams);
		mfooterView.addView(progessBar);
	}

	public void setSearchListener(SearchListener searchListener) {
		this.mSearchListener = searchListener;
	}

	/**
	 * Each new result set gets a fresh adapter, seeded with the current selection, and a fresh
	 * scroll listener, so paging restarts. The adapter starts empty;
	 * GetSearchedColleagueListInfoTask fills it from the local database using the result ids.
	 */
	private void displaySearchColleaguesList(List<STColleagueSearchResult> collegueList) {
		if (mActivity == null || mActivity.isFinishing()) {
			// No point going on here if activity does not exist!
			EPOCLogger.e("PopulateGroupFragment: ListView doesn't exist");
			return;
		}
		// Closing the previous colleagues cursor
		if (mColleaguesSearchAdaper != null)
			mColleaguesSearchAdaper.changeCursor(null);

		// Getting a new list of colleagues
		mColleaguesSearchAdaper = new CollSelectorAdapter(mActivity, null, getSelectedMembers(), mMode);

		if (mSearchListView != null) {
			// The footer is removed before it may be added again, so it is never attached twice.
			// It is added only when a full page of at least 20 results came back, as a sign that
			// more may follow.
			mSearchListView.removeFooterView(mfooterView);
			if (collegueList.size() >= 20) {
				mSearchListView.addFooterView(mfooterView, null, false);
			}
			mSearchListView.setEmptyView(noCollView);
			mSearchListView.setAdapter(mColleaguesSearchAdaper);
			searchResultScrollListener = new SearchResultsScrollListener();
			mSearchListView.setOnScrollListener(searchResultScrollListener);
			mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
					Cursor cursor = (Cursor) mColleaguesSearchAdaper.getItem(position);
					try {
						// extract colleague object from the cursor
						STColleague colleague = STColleague.objectFromCursor(cursor);
						STColleagueListEntry colleagueListEntry = new STColleagueListEntry(colleague,
								mActivity);
						int userId = colleagueListEntry.getUserId();
						if (adap != null) {
							adap.addSelectedUserIds(userId, true);
							adap.notifyDataSetChanged();
						}
					} catch (EPOCException e) {
						EPOCLogger.e("Couldn't read a colleague entry");
					}
					validate();
					updateInstruction();
					hideSearchBar();
				}

			});

			new GetSearchedColleagueListInfoTask(getColleagueIds(collegueList)).execute();

		}

	}

	/**
	 * Turns results into user id strings for the IN clause. Results without a colleague are
	 * skipped but the array keeps the input length: three results with the middle one empty give
	 * ["7", "9", null]. A null list returns null.
	 */
	private String[] getColleagueIds(List<STColleagueSearchResult> collegueList) {
		String[] userIds = null;
		if (collegueList != null) {
			userIds = new String[collegueList.size()];
			int index = 0;
			for (STColleagueSearchResult colsearch : collegueList) {
				STColleague colleague = colsearch.getColleague();
				if (colleague != null) {
					userIds[index] = String.valueOf(colleague.getUserId());
					index++;
				}
			}
		}
		return userIds;

	}

	/**
	 * Requests the next page when scrolling stops at the end of a list whose row count, minus
	 * footers, is a multiple of 20.
	 */
	private class SearchResultsScrollListener implements AbsListView.OnScrollListener {
		private int firstVisibleItem = 0, visibleItemCount = 0, totalItemCount = 0;
		private boolean mLoading = false;
		private int mPreviousTotal;
		private int mcurrentPage = 1;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// A load counts as done once the row count grows past the total recorded when it
			// began; only then does the page counter advance.
			if (mLoading && totalItemCount > mPreviousTotal) {
				mLoading = false;
				mPreviousTotal = totalItemCount;
				mcurrentPage++;
			}

			this.firstVisibleItem = firstVisibleItem;
			this.visibleItemCount = visibleItemCount;
			this.totalItemCount = totalItemCount;

		}

		/**
		 * Worked case: 20 results plus the footer give total 21, and (21 - 1) % 20 == 0. With
		 * firstVisibleItem 12 and 9 visible rows, 12 + 1 + 9 = 22 > 21, so page mcurrentPage + 1 =
		 * 2 is requested and mLoading blocks further requests.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Load the next page once the last full page has been scrolled to its end
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (totalItemCount - mSearchListView.getFooterViewsCount()) % 20 == 0 && visibleItemCount != totalItemCount && mLoading == false
					&& (firstVisibleItem + 1 + visibleItemCount) > totalItemCount) {
				getNextColleagues(mcurrentPage);
				mPreviousTotal = totalItemCount;
				mLoading = true;
			}

		}

		/**
		 * The request asks for currentPage + 1, because mcurrentPage still holds the last page
		 * loaded. An empty page removes the footer. The new ids are appended to
		 * fetchedCollegueList, and the whole list is re-queried so the adapter cursor covers all
		 * pages.
		 */
		private void getNextColleagues(final int currentPage) {
			searchColleaguesNetworkSearvice(
					mSearchEditText.getText().toString().trim(),
					currentPage + 1)
					.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onSuccess(NetworkRequest req, Object data) {
							if (data != null && isActive()) {
								List<STColleagueSearchResult> collegueList = (List<STColleagueSearchResult>) data;
								if (mSearchEditText.hasFocus() || mClearButton.getVisibility() == View.VISIBLE) {
									List<STColleagueSearchResult> resultsWithoutDuplicates = removeDuplicates(collegueList);
									if (mSearchListView.getFooterViewsCount() > 0 && collegueList.isEmpty()) {
										mSearchListView.removeFooterView(mfooterView);
									}

									fetchedCollegueList.addAll(resultsWithoutDuplicates);
									new GetSearchedColleagueListInfoTask(getColleagueIds(fetchedCollegueList)).execute();

								}
							}

						}

						@Override
						public boolean onError(NetworkRequest req, STError error) {
							// Clearing mLoading after a failure lets the next scroll to the end
							// try the same page again.
							mLoading = false;
							return PopulateGroupFragment.this.handleError(error, req);
						}
					}).send();
		}

	};

	/**
	 * LinkedHashSet keeps the first occurrence of each result, as judged by
	 * STColleagueSearchResult's equals and hashCode, in original order.
	 */
	private List<STColleagueSearchResult> removeDuplicates(List<STColleagueSearchResult> collegueList) {
		Set<STColleagueSearchResult> set = new LinkedHashSet<STColleagueSearchResult>(collegueList);
		return new ArrayList<STColleagueSearchResult>(set);
	}

	public boolean isSearchedColleaguesItemEnabled(STColleagueSearchResult result) {
		return true;
	}

	/**
	 * Loads local colleague rows for a list of search result ids. Without ids no query runs and
	 * the adapter gets a null cursor.
	 */
	private class GetSearchedColleagueListInfoTask extends AsyncTask<Void, Void, Integer> {
		private Cursor mColleaguesSearch = null;
		String where = null;

		public GetSearchedColleagueListInfoTask(String[] userIds) {
			if (userIds != null && userIds.length > 0) {
				where = STDataManager.buildWhereClauseForColumn("USER_ID", userIds, true);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// Database errors are sent to the asynchronous error handler with the group corruption
			// message. Other exceptions are only logged. The returned value is not read.
			STDataManager db = STAppControl.getInstance().getDatabase();
			try {
				if (where != null)
					mColleaguesSearch = db.getConnectedColleaguesCursor(where, null, null,
							5);

			} catch (EPOCDBException e) {
				EPOCLogger.e("database", "There was a db exception!!!", e);
				Bundle args = new Bundle();
				args.putString(getActivity().getString(R.string.db_corruption_error_key),
						getActivity().getString(R.string.db_corruption_error_group));
				handleErrorAsync(DBErrorHandler.errorCodeForDBException(e), args);
			} catch (Exception e) {
				EPOCLogger.v(
						getClass().getName() + ": exception while getting colleagues!!! "
								+ (db == null ? "DB is null" : "DB is not null"), e);
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			boolean refreshedOk = false;
			// check if all went well
			if (getActivity() != null) {
				if (mColleaguesSearchAdaper != null) {
					mColleaguesSearchAdaper.updateList(mColleaguesSearch);
					refreshedOk = true;
				} else {
					EPOCLogger.e("PopulateGroupFragment logic is broken. Cannot be here!");
				}
			}
			// anything gone wrong and the cursor is open?
			if (!refreshedOk && mColleaguesSearch != null) {
				// close the cursor!
				mColleaguesSearch.close();
			}
		}
	}

	private void startInviteColleagues() {
		if (isActive()) {
			this.mInviteHelper.invite();
		}
	}

	/**
	 * Optional callback for the Enter key; set through setSearchListener. It is not used by the
	 * other search triggers.
	 */
	public interface SearchListener {
		public void onSearch(String searchTerm);

		public void onEmptySearch();
	}

	private class NameTextWatcher extends TextWatcherAdapter {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Searching colleagues using a delay
			if (mSearchImage != null) {
				if (s.length() > 0) {
					if (!searchInitiate) {
						searchInitiate = true;
						if (getPreviousScreenName() == "EditGroup" || getPreviousScreenName() == "CreateGroup") {
							logEvent("ColleagueSearch:Initiate", getPreviousScreenName());
						}
					}
					displayProgressDialog();
					mClearButton.setVisibility(View.VISIBLE);
					mSearchImage.setVisibility(View.GONE);
					handler.removeMessages(TRIGGER_SEARCH);
					handler.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
				} else if (s.length() == 0) {
					searchInitiate = false;
					hideProgressDialog();
					mSearchListView.setVisibility(View.GONE);
					noCollView.setVisibility(View.GONE);
					mClearButton.setVisibility(View.GONE);
					mSearchImage.setVisibility(View.VISIBLE);

					// A disabled main list means search mode is still open, so the overlay comes
					// back in place of the list.
					if (mlv.isEnabled() == false) {
						mBlurView.setVisibility(View.VISIBLE);
						mBlurView.setBackgroundColor(Color.parseColor("#77000000"));
						mlv.setVisibility(View.GONE);
					}
				}
			}

		}

	}

	/**
	 * Reloads the main colleague list with the current filter clause after the user picks a
	 * filter.
	 */
	private class GetFilterColleagueListInfoTask extends AsyncTask<Void, Void, Integer> {
		private Cursor colleagues = null;

		@Override
		protected Integer doInBackground(Void... params) {
			STDataManager db = STAppControl.getInstance().getDatabase();
			try {
				colleagues = db.getConnectedColleaguesCursor(mFilterWhere, null, null,
						5);
			} catch (EPOCDBException e) {
				EPOCLogger.e("database", "There was a db exception!!!", e);
				Bundle args = new Bundle();
				args.putString(mActivity.getString(R.string.db_corruption_error_key),
						mActivity.getString(R.string.db_corruption_error_group));
				handleErrorAsync(DBErrorHandler.errorCodeForDBException(e), args);
			} catch (Exception e) {
				EPOCLogger.v(
						getClass().getName() + ": exception while getting colleagues!!! "
								+ (db == null ? "DB is null" : "DB is not null"), e);
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			boolean refreshedOk = false;
			// check if all went well
			if (mActivity != null && !mActivity.isFinishing()) {
				if (adap != null) {
					adap.updateList(colleagues);
					ListView lv = (ListView) mView.findViewById(R.id.colllist_list);
					if (colleagues != null && colleagues.getCount() > 20) {
						lv.setFastScrollEnabled(true);
					} else {
						lv.setFastScrollEnabled(false);
					}
					refreshedOk = true;
				} else {
					EPOCLogger.e("PopulateGroupFragment logic is broken. Cannot be here!");
				}
			}
			// anything gone wrong and the cursor is open?
			if (!refreshedOk && colleagues != null) {
				// close the cursor!
				colleagues.close();
			}
		}
	}

	/**
	 * Initial unfiltered load of the main colleague list, started from setupColleagueListAdapter.
	 */
	private class GetColleagueListInfoTask extends AsyncTask<Void, Void, Integer> {
		private Cursor colleagues = null;

		@Override
		protected Integer doInBackground(Void... params) {
			STDataManager db = STAppControl.getInstance().getDatabase();
			try {
				colleagues = db.getConnectedColleaguesCursor(null, null, null,
						5);
			} catch (EPOCDBException e) {
				EPOCLogger.e("database", "There was a db exception!!!", e);
				Bundle args = new Bundle();
				args.putString(getActivity().getString(R.string.db_corruption_error_key),
						getActivity().getString(R.string.db_corruption_error_group));
				handleErrorAsync(DBErrorHandler.errorCodeForDBException(e), args);
			} catch (Exception e) {
				EPOCLogger.v(
						getClass().getName() + ": exception while getting colleagues!!! "
								+ (db == null ? "DB is null" : "DB is not null"), e);
			}
			return 1;
		}

		@Override
		protected void onPostExecute(Integer result) {
			boolean refreshedOk = false;
			// check if all went well
			if (getActivity() != null) {
				if (adap != null) {
					adap.updateList(colleagues);
					ListView lv = (ListView) mView.findViewById(R.id.colllist_list);
					if (colleagues != null && colleagues.getCount() > 20) {
						lv.setFastScrollEnabled(true);
					} else {
						lv.setFastScrollEnabled(false);
					}
					refreshedOk = true;
					// A null cursor or one with no columns sends a "No colleagues" notice on the
					// bus; the adapter still gets the cursor.
					if (colleagues == null || colleagues != null && colleagues.getColumnCount() == 0) {
						// Nothing to show
						sendBusEvent(new STBusNotify("No colleagues"));
					}
				} else {
					EPOCLogger.e("MsgListFragment logic is broken. Cannot be here!");
				}
			}
			// anything gone wrong and the cursor is open?
			if (!refreshedOk && colleagues != null) {
				// close the cursor!
				colleagues.close();
			}
		}
	}

	/**
	 * Finishes the host activity when a group is created elsewhere in the app.
	 */
	public class GroupCreatedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mActivity != null) {
				mActivity.finish();
			}
		}
	}

	/**
	 * Finishes the host activity on any groups-updated broadcast.
	 */
	public class GroupUpdatedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mActivity != null) {
				mActivity.finish();
			}
		}

	}

	/**
	 * Finishes the host activity when a group is deleted, so it is not left editing a group that
	 * no longer exists.
	 */
	public class GroupDeletedReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (mActivity != null) {
				mActivity.finish();
			}
		}

	}

}
