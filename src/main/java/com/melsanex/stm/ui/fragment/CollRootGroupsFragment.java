/*
 * Lists every group from the local database, each with its member count. In normal mode, tapping a
 * row opens the group details. In picker mode, the chosen group id is sent on the fragment bus
 * instead. In picker mode the "data" bundle can name initial members, and groups that already
 * contain any of them are shown disabled. Groups load in an AsyncTask, triggered by the adapter
 * constructor, by the local "groupeDataRefresh" broadcast, and by onResume after an earlier load
 * has finished. After each load the host activity's loading indicator is hidden, unless no group
 * sync date has been recorded yet.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusGroupSelected;
import com.melsanex.stm.bus.STBusHideLoadingIndicator;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.GroupDetailsActivity;
import com.melsanex.stm.ui.MsgThreadActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class CollRootGroupsFragment extends STBaseFragment {

	public static final int MODE_NORMAL = 0;
	public static final int MODE_PICKER = 1;

	private GroupsUpdateReceiver mGroupsReceiver;
	private STBaseFragmentActivity mActivity;
	private boolean mNeedRefresh = false; // used to reload the list of groups
											// on the next resume

	View mView;
	private GroupsAdapter adap;
	/**
	 * Stays null when no data bundle was passed, and then every row is enabled. It may hold the
	 * same id more than once; contains() still works.
	 */
	private ArrayList<Integer> mDisabledGroups;
	private int mMode = MODE_NORMAL;

	/**
	 * Normal mode with no data, so no groups are disabled.
	 */
	public static CollRootGroupsFragment newInstance() {
		return newInstance(MODE_NORMAL, null);
	}

	/**
	 * Creates new fragment
	 * 
	 * @param mode
	 *            mode: or {MODE_NORMAL, MODE_PICKER}
	 * @param data
	 *            - data used to create fragment , usually from calling
	 *            activity: for pickers, this data may contain initial members
	 *            of the new group.
	 * @return CollRootGroupsFragment instance
	 */
	public static CollRootGroupsFragment newInstance(int mode, Bundle data) {
		CollRootGroupsFragment f = new CollRootGroupsFragment();
		Bundle args = new Bundle();
		args.putInt("mode", mode);
		args.putBundle("data", data);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EPOCLogger.v("EPOC_GROUPS", "----- On Attach -------");
		// The host must be an STBaseFragmentActivity, or this cast throws ClassCastException. Its
		// bus receives the hide-loading event.
		mActivity = (STBaseFragmentActivity) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// adap is created in onCreateView, which runs before onResume, so it is set here. The flag
		// is set at the end of every load, so each resume after a finished load reloads the list.
		if (mNeedRefresh) {
			mNeedRefresh = false;
			adap.initAdapter();
		}
	}

	private void buildFilter() {
		Bundle data = getArguments().getBundle("data");
		if (data != null) {
			mDisabledGroups = new ArrayList<Integer>();

			// Collects the groups of every initial member. If the lookup fails for one member, the
			// error is logged and the loop moves on to the next member.
			for (Integer invitee : data
					.getIntegerArrayList("InitialMembersList")) {
				try {
					List<STGroup> list = STAppControl.getInstance()
							.getDatabase().getGroupsForUser(invitee);
					for (STGroup group : list) {
						mDisabledGroups.add(group.getId());
					}
				} catch (EPOCException e) {
					EPOCLogger.e("CollRootGroupsFragment",
							"Couldn't get groups for " + invitee, e);
				}

			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.frag_coll_root_groups, container,
				false);

		// Runs before the adapter is created, so the rows have their disabled set when they are
		// first drawn.
		buildFilter();

		STAppControl.getInstance().getSTCLTracker()
				.trackViewAppeared(CLConstants.CLView.STMGroupsListView);

		ListView list = (ListView) mView.findViewById(R.id.list);
		adap = new GroupsAdapter(getActivity());
		list.setAdapter(adap);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemId returns the group id, so it is cast back to int.
				final int groupId = (int) adap.getItemId(position);
				if (mMode == MODE_NORMAL) {
					Intent intent = new Intent(getActivity(),
							GroupDetailsActivity.class);
					intent.putExtra("groupId", groupId);
					startActivity(intent);
				} else {
					// If no bus is attached, the selection is dropped.
					if (getFragmentBus() != null) {
						getFragmentBus().send(new STBusGroupSelected(groupId));
					}
				}
			}
		});

		return mView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered in onCreate and removed in onDestroy, so the receiver outlives any recreation
		// of the view.
		mGroupsReceiver = new GroupsUpdateReceiver();
		IntentFilter groupsDataIntentFilter = new IntentFilter(
				"groupeDataRefresh");
		LocalBroadcastManager.getInstance(
				STAppControl.getInstance().getContext()).registerReceiver(
				mGroupsReceiver, groupsDataIntentFilter);

		// Falls back to normal mode when the argument is missing.
		mMode = getArguments().getInt("mode", MODE_NORMAL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGroupsReceiver != null) {
			LocalBroadcastManager.getInstance(
					STAppControl.getInstance().getContext())
					.unregisterReceiver(mGroupsReceiver);
		}
		mGroupsReceiver = null;
	}

	public class GroupsUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads only while the fragment is active and the database exists.
			if (isActive()
					&& STAppControl.getInstance().getDatabase() != null) {
				adap.initAdapter();
			}
		}
	}

	public class GroupsAdapter extends BaseAdapter {
		Context context;
		ArrayList<STGroup> groups;

		public GroupsAdapter(Context context) {
			this.context = context;
			this.groups = new ArrayList<STGroup>();

			initAdapter();
		}

		@Override
		public int getCount() {
			return groups.size();
		}

		@Override
		public boolean isEnabled(int position) {
			// A row is disabled when its group id is in the filter; ListView does not deliver
			// clicks for disabled rows.
			return mDisabledGroups == null
					|| !mDisabledGroups.contains(groups.get(position).getId());
		}

		@Override
		public Object getItem(int position) {
			return groups.get(position);
		}

		@Override
		public long getItemId(int position) {
			return groups.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout rowView = (LinearLayout) LayoutInflater.from(context)
					.inflate(R.layout.adap_group_item, parent, false);

			TextView text = (TextView) rowView.findViewById(R.id.name);

			String name = groups.get(position).getName();
			text.setText(name);
			text.setContentDescription(name);
			// Rows that cannot be clicked are drawn in the disabled style.
			text.setEnabled(isEnabled(position));

			TextView count = (TextView) rowView.findViewById(R.id.count);
			
			String memberCount = String.valueOf(groups.get(position)
					.getMemberCount());
			count.setText(memberCount);
			count.setContentDescription(memberCount);
			count.setEnabled(isEnabled(position));

			return rowView;
		}

		public void initAdapter() {

			// doInBackground fills loaded, with member counts, off the UI thread. onPostExecute
			// swaps it in on the UI thread. If the database is null or a read fails before
			// getGroups returns, loaded stays null and the old list is kept. If a count query
			// fails after that, the new list is still used, with some counts not set.
			new AsyncTask<Void, Void, Void>() {

				ArrayList<STGroup> loaded;

				@Override
				protected Void doInBackground(Void... params) {
					try {
						STDataManager dbMan = STAppControl.getInstance()
								.getDatabase();
						if (dbMan != null) {
							loaded = dbMan.getGroups();
							for (STGroup group : loaded) {
								long memCount = dbMan
										.getGroupMemberCount(group.getId());
								group.setMemberCount(memCount);
							}
						} else {
							EPOCLogger.e("CollRootGroupsFragment failed to access db");
						}
					} catch (EPOCException e) {
						EPOCLogger.e("CollRootGroupsFragment",
								"Failed to get groups", e);
					}
					return null;
				}

				@Override
				public void onPostExecute(Void unused) {
					if (loaded != null) {
						groups = loaded;
					}
					// Runs even when nothing loaded, so the empty view still matches the current
					// list.
					update();
					// The indicator is hidden only when the stored sync date differs from the
					// fixed initial timestamp string, that is, after a group sync has been
					// recorded.
					if (!STAppControl.getInstance().getPreferenceManager()
							.getLastGroupSyncDate()
							.equals("1970-01-01T00:00:00.000+0000")) {
						STBusHideLoadingIndicator hideLoading = new STBusHideLoadingIndicator();
						hideLoading.notifyingScreen = MsgThreadActivity.SCREEN_GROUPS;
						mActivity.getFragmentBus().send(hideLoading);
					}
					mNeedRefresh = true;
				}
			}.execute();

		}

		public void update() {
			// The empty view shows when the list is null or has no groups, for example after a
			// load that returned zero groups.
			View empty = mView.findViewById(R.id.empty);

			empty.setVisibility((groups != null && !groups.isEmpty()) ? View.GONE
					: View.VISIBLE);
			notifyDataSetChanged();
		}
	}

}
