/*
 * Lets the user build a new group or edit the members of an existing one, then reports the result
 * as a local broadcast and finishes the host activity. The arguments choose the mode and give the
 * starting ids. In edit mode, onCreateView loads the group and its stored member ids. It merges
 * them with the starting ids into one sorted working set, and a background cursor query shows the
 * matching colleagues. Deselecting a colleague removes that id from the set, records it if it was
 * stored, and runs the query again. Create and update start from bus events, and an update
 * finishes only after every request it sent has succeeded.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusCreateGroup;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateGroupMembers;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.data.model.STDataConstants;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqAddMembersToGroup;
import com.melsanex.stm.io.net.colleagues.NetReqCreateGroup;
import com.melsanex.stm.io.net.colleagues.NetReqDeleteGroup;
import com.melsanex.stm.io.net.colleagues.NetReqRemoveMembersFromGroup;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.adapter.CollSelectorAdapter;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.util.STMUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import net.sqlcipher.Cursor;

/**
 * This is a generic fragment which drives the group creation and member editing workflow.
 * The operation is chosen by the "mode" argument:
 *
 * Mode 1 (create): Creates a new group for the given fields
 *                "name"   (String)
 *                "InitialMembersList" (integer array list)
 *
 * Mode 2 (edit): The argument must contain the current group id
 * along with selected ids of new members.
 *              "groupId"  (int)
 *              "InitialMembersList"   (integer array list)
 *
 * Once the work is completed, it broadcasts one of the following Intents
 * and finishes the hosting activity.
 *
 *        "groupAlReadyExist"  - Broadcasted after failing to create a new group with a duplicate name
 *        "groupCreated"       - Broadcasted after successfully creating a new group
 *        "groupUpdated"       - Broadcasted after updating the members of a group
 *        "groupDeleted"       - Broadcasted after deleting a group
 *
 */

public class GroupMemberFragment extends STBaseFragment {

	/**
	 * Tag for the delete confirmation dialog when it is shown through the activity's fragment
	 * manager.
	 */
	private final static String ALERT_DELETE_GROUP_TAG = "GroupDetailsActivity.DELETE_CONFIRMATION";
    /**
     * Holds 1 for create or 2 for edit. It defaults to 1 when the argument is absent, and validate
     * builds no menu for any other value.
     */
    private int mMode;
    private Bundle mFields = null;
    private STGroup mGroup;
    private TextView mDeleteGroup;

    /**
     * Set in onAttach and cast to the app's base activity, so a host of any other type fails at
     * attach time.
     */
    protected STBaseFragmentActivity mActivity;
    private View mView = null;
    private CollSelectorAdapter mAdap;
    /**
     * Member ids stored for the group when the screen loaded. Edit mode fills it, create mode
     * leaves it empty, and it stays unchanged afterwards so adds and removals can be worked out
     * against it.
     */
    private ArrayList<Integer> mOriginalMembers = null;
    private ArrayList<Integer> mSelectedMembers = null;
    /**
     * The working set of members, sorted in ascending order. It is the union of the stored and
     * starting ids, and deselection shrinks it.
     */
    private Set<Integer> mAllMembers = null;
    /**
     * The cursor this fragment owns. Each query replaces it, and onDetach closes it.
     */
    private Cursor mColleagues;
    /**
     * Cleared before a create or update request, so a second bus event is ignored while that
     * request runs.
     */
    private boolean isListEnabled = true;
    private int mGroupId;
    /**
     * Stored members the user deselected, which become the removal request in updateMembers.
     */
    private ArrayList<Integer> mRemovedMember = new ArrayList<Integer>();

    private boolean isGroupUpdating = false;
    /**
     * Counts the add and remove requests still in flight. Each success lowers it by one, and
     * "groupUpdated" is sent only when it reaches zero.
     */
    private int mPendingUpdates = 0;
    /**
     * Set by any failed request, so that a later success does not broadcast "groupUpdated".
     */
    private boolean mUpdateFailed = false;
    
    /**
     * Factory method: Creates a new instance of this class with the given
     * arguments and returns it.
     * 
     * @param args input args
     * @return new instance of this class
     */
    public static GroupMemberFragment newInstance(Bundle args) {
        GroupMemberFragment frag = new GroupMemberFragment();
        frag.setArguments(args);
        return frag;
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        super.onCreateView(inflater, group, savedInstanceState);
        mFields = getArguments();
        // A missing "mode" argument means create mode.
        mMode = mFields.getInt("mode", 1);
        mView = inflater.inflate(R.layout.frag_group_member, group, false);
        // May be null. setupGroupMembers replaces null with an empty list.
        mSelectedMembers = mFields.getIntegerArrayList("InitialMembersList");

        // Read database and get group
        if (2 == mMode && mFields.containsKey("groupId") ) {
            mGroupId = mFields.getInt("groupId");
            try {
                mGroup = STAppControl.getInstance().getDatabase().getGroup(mGroupId);
            } catch (EPOCException exception) {
                EPOCLogger.e("Couldn't not fetch the group id");
            }
            try {
                mOriginalMembers = STAppControl.getInstance().getDatabase().getGroupMemberIds(mGroupId);
            } catch (EPOCException exception) {
                EPOCLogger.e("Couldn't not fetch the group");
            }
        }

        mDeleteGroup = (TextView) mView.findViewById(R.id.delete_group);
        mDeleteGroup.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                confirmDelete();
            }
        });

        // The order matters here. The working set must exist before the adapter, validate and
        // updateInstruction read it.
        setupGroupMembers();
        setupColleagueListAdapter();
        validate();
        updateInstruction();

        return mView;
    }

    /**
     * Swaps null lists for empty ones and builds the working set as their union. For example,
     * stored [5,3] and starting [3,9] give {3,5,9}, because the TreeSet drops the duplicate 3 and
     * sorts the rest.
     */
    private void setupGroupMembers() {

        if( mSelectedMembers == null) {
        	mSelectedMembers = new ArrayList<Integer>();
        }
        if( mOriginalMembers == null) {
        	mOriginalMembers = new ArrayList<Integer>();
        }

        mAllMembers = new TreeSet<Integer>(mOriginalMembers);
        if (mSelectedMembers != null && !mSelectedMembers.isEmpty()) {
            for (Integer i : mSelectedMembers) {
                mAllMembers.add(i);
            }
        }
    }

    // Update the instruction based on how many items we have selected
    private void updateInstruction() {

        if (!mAllMembers.isEmpty()) {
            ((TextView) mView.findViewById(R.id.instruction)).setText(R.string.group_selected_member);
        } else {
            ((TextView) mView.findViewById(R.id.instruction)).setText(R.string.group_no_selected_member);
            // With no members left, the delete option is shown. Nothing in this method hides it
            // again.
            mView.findViewById(R.id.delete_group_layout).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        mActivity = (STBaseFragmentActivity) activity;
        // Receivers are registered at attach time, so bus events can arrive before onCreateView
        // has built the adapter.
        setupBus();
    }

    @Override
    public void onDetach() {

        super.onDetach();
        if (mColleagues != null && !mColleagues.isClosed()) {
            mColleagues.close();
        }
    }

    private void setupBus() {
        registerBusReceiver(new STBusCreateGroup(), new STBusReceiver(this) {
            @Override
            public Object onReceive(Object bus) {
                // When the check passes, disableList runs before the request, so a repeated event
                // is dropped until createGroup's error path calls enableList.
                if (isListEnabled) {
                    disableList();
                    createGroup();
                }
                return null;
            }
        });

        registerBusReceiver(new STBusUpdateGroupMembers(), new STBusReceiver(this) {
            @Override
            public Object onReceive(Object bus) {
                if (isListEnabled) {
                    disableList();
                    updateMembers();
                }
                return null;
            }
        });
    }

    /*
     * Disable clicks on the list
     */
    private void disableList() {
        isListEnabled = false;
        // Needs mAdap to be non-null, and it is set only when getActivity() returned non-null
        // during onCreateView.
        mAdap.setEnabled(false);
        mAdap.notifyDataSetChanged();
    }

    /*
     * Enable clicks on the list
     */
    private void enableList() {
        isListEnabled = true;
        mAdap.setEnabled(true);
        mAdap.notifyDataSetChanged();
    }

    private void setupColleagueListAdapter() {
        if (getActivity() != null) {
            mColleagues = null;
            // Starts with no cursor. GetColleagueListInfoTask supplies the rows later.
            mAdap = new CollSelectorAdapter(getActivity(), mColleagues, mSelectedMembers,
                    3);

            mAdap.setOnSelectedListener(new CollSelectorAdapter.OnSelectedListener() {
                @Override
                public void onSelected(int id, boolean isSelected) {
                    final Integer userId = id;
                    // The isSelected flag is ignored, and every callback is treated as a
                    // deselection. An id missing from the working set changes nothing and starts
                    // no new query.
                    if (mAllMembers.remove(userId)) {
                        // Only ids that were stored in the group count as removals. Dropping an id
                        // that was added in this session just removes it from the working set.
                        if (mOriginalMembers.contains(userId)) {
                            mRemovedMember.add(userId);
                        }
                        validate();
                        (new GetColleagueListInfoTask()).execute();
                    }
                }
            });

            ListView list = (ListView) mView.findViewById(R.id.list);
            if (list != null) {
                list.setAdapter(mAdap);
                (new GetColleagueListInfoTask()).execute();
            } else {
                EPOCLogger.e("PopulateGroupFragment: ListView doesn't exist");
            }
        }
    }

    private void validate() {
        // An empty working set makes the form invalid in both modes.
        boolean validate = (mAllMembers != null && !mAllMembers.isEmpty());

        STBusUpdateMenus menu = null;
        // The flags are OR'd together. In create mode, a valid form sends (6, 4|2 = 6) and an
        // invalid one sends (6, 2). In edit mode, a valid form sends (10, 10) and an invalid one
        // sends (2, 2).
        switch (mMode) {
        case 1: {
            // In create mode, next is the way of going forward.
            menu = new STBusUpdateMenus(6, //
                    (validate ? 4 : 0) | 2);
            break;
        }
        case 2: {
            // For edit mode, group update is the mechanism.
            menu = new STBusUpdateMenus((validate ? 8 : 0) | 2,//
                (validate ? 8 : 0) | 2);
            break;
        }
        }
        // A missing fragment bus means no menu is sent.
        if (menu != null && getFragmentBus() != null) {
            getFragmentBus().send(menu);
        }
    }

    @Override
    public void onHandleAsync(String msg, Bundle data) {
        // Results that arrive after the fragment is inactive are dropped.
        if (!isActive()) {
            return;
        }
        // This message is posted by createGroup's success listener through handleAsync.
        if (msg.equals("CreateGroupSuccess")) {
            sendBroadcast("groupCreated");
        }
    }

    @Override
    public void onPostHandleError(int errNum, Object token) {
        if (!isActive()) {
            return;
        }
        // 19: a group with this name already exists
        if (errNum == 19) {
            sendBroadcast("groupAlReadyExist");
        } else {
            // For any other error, the fragment asks to go back instead of broadcasting.
            if (getFragmentBus() != null) {
                getFragmentBus().send(new STBusBackPressed());
            }
        }
    }

    private class GetColleagueListInfoTask extends AsyncTask<Void, Void, Void> {
        // Built on the UI thread, which is the thread that changes mAllMembers.
        private String mWhere;

        @Override
        protected void onPreExecute() {
            mWhere = getWhereForMode();
        }

        private String getWhereForMode() {
            // Build a where clause selecting all current members
            String where = null;
            // Turns the working set into string ids in ascending order, so {3,5,9} becomes
            // ["3","5","9"] matched on USER_ID. An empty set gives null, and no query is run.
            if (mAllMembers != null && !mAllMembers.isEmpty()) {
                int i = 0;
                String[] ids = new String[mAllMembers.size()];
                Iterator<Integer> iterator = mAllMembers.iterator();
                while (iterator.hasNext()) {
                    ids[i++] = String.valueOf(iterator.next());
                }
                where = STDataManager.buildWhereClauseForColumn(
                        "USER_ID", ids, true);
            }
            return where;
        }

        @Override
        protected Void doInBackground(Void... params) {
            STDataManager db = STAppControl.getInstance().getDatabase();
            try {
                final String where = mWhere;
                // if we don't have anyone to query for, there is no cursor
                if (where != null) {
                    // The query leaves out blocked and pending colleagues.
                    mColleagues = db.getConnectedColleaguesCursor(where, null, null,
                            STDataConstants.FILTER_EXCLUDE_BLOCKED | STDataConstants.FILTER_EXCLUDE_PENDING);
                } else {
                    mColleagues = null;
                }
            } catch (EPOCDBException dbExcpt) {
                EPOCLogger.e("database", "There was a db exception!!!", dbExcpt);
                Bundle data = new Bundle();
                data.putString(mActivity.getString(R.string.db_corruption_error_key),
                        mActivity.getString(R.string.db_corruption_error_group));
                handleErrorAsync(DBErrorHandler.errorCodeForDBException(dbExcpt), data);
            } catch (Exception e) {
                EPOCLogger.v(this.getClass().getName() + ": exception while getting colleagues!!! "
                        + (db == null ? "DB is null" : "DB is not null"), e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips all UI work once the host activity is finishing.
            if (mActivity != null && !mActivity.isFinishing()) {
                if (mAdap != null) {
                    // Update the instruction based on any cursor change in the
                    // list.
                    updateInstruction();

                    ListView list = (ListView) mView.findViewById(R.id.list);
                    // With no cursor, a new adapter is built and set on the list. Otherwise the
                    // existing adapter's rows are swapped in.
                    if (mColleagues == null) {
                        mAdap = new CollSelectorAdapter(getActivity(), mColleagues,
                                mSelectedMembers, 3);
                        list.setAdapter(mAdap);
                    } else {
                        mAdap.updateList(mColleagues);
                    }

                    // Fast scroll if for number of contacts is greater than 20
                    if (mColleagues != null && mColleagues.getCount() > 20) {
                        list.setFastScrollEnabled(true);
                    } else {
                        list.setFastScrollEnabled(false);
                    }
                } else {
                    EPOCLogger.e("MsgListFragment logic is broken. Cannot be here!");
                }
            }
        }
    }

    private void createGroup() {
        try {
            setProgressBarVisibility(View.VISIBLE);
            // Copies the sorted working set into an int array, so {3,5,9} becomes [3,5,9].
            ArrayList<Integer> array = new ArrayList<Integer>(mAllMembers);
            int[] userIds = new int[array.size()];
            for (int i = 0; i < array.size(); i++) {
                userIds[i] = array.get(i);
            }
            // These are the same values validate sends in create mode when the form is invalid.
            STBusUpdateMenus menu = new STBusUpdateMenus(6,
                    2);
            if (getFragmentBus() != null) {
                getFragmentBus().send(menu);
            }
            // The group name comes straight from the "name" argument.
            new NetReqCreateGroup(mFields.getString("name"), userIds).setOnResponseListener(
                    new NetworkRequest.NetworkResponseListener(){

						@Override
						public void onSuccess(NetworkRequest request, Object data) {
							if (isActive()) {
			                    // Sync and the success message are sent only while the fragment is
			                    // active. onHandleAsync then broadcasts "groupCreated" and
			                    // finishes the activity.
			                    STAppControl.getInstance().performSync(false, false, true);
			                    handleAsync("CreateGroupSuccess", null);
			                }
						}
								
						@Override
						public boolean onError(NetworkRequest request, STError error) {
		                    if (isActive()) {
		                        // Re-enables the list so that another create event can be handled.
		                        enableList();
		                        GroupMemberFragment.this.handleError(error, request);
		                    }
		                    return true;
						}
					}).send();
        } catch (Exception e) {
            // Any exception while building or sending the request is only logged. The list stays
            // disabled in that case.
            EPOCLogger.e("Couldn't add a group");
        }
    }

    private void confirmDelete() {
        STAlertDialog dialog = new STAlertDialog.Builder(mActivity)
                .addPositiveButton(R.string.delete).addNegativeButton(R.string.cancel)
                .addText(R.string.group_delete_title).create();
        dialog.setNegativeButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cancel does more than dismiss the dialog: it also triggers back navigation on
                // the host activity.
                mActivity.onBackPressed();
            }
        });
        dialog.setPositiveButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A group that failed to load skips the network call and is reported as deleted
                // straight away.
                if (mGroup != null) {
                    setProgressBarVisibility(View.VISIBLE);
                    
                    // Disabled while the request runs so the delete cannot be sent twice. The
                    // error path enables it again.
                    mDeleteGroup.setEnabled(false);

                    int[] groupIds = { mGroupId };
                    new NetReqDeleteGroup(groupIds).setOnResponseListener(
                            new NetworkRequest.NetworkResponseListener(){

								@Override
								public void onSuccess(NetworkRequest request, Object data) {
									// Runs without checking isActive. sendBroadcast still does
									// nothing if the activity is already finishing.
									STAppControl.getInstance().performSync(false, false, true);
                                    sendBroadcast("groupDeleted");
								}

								@Override
								public boolean onError(NetworkRequest request, STError error) {
									if (isActive()) {
										mDeleteGroup.setEnabled(true);
								    }
								    // Unlike the other listeners here, this one returns whatever
								    // handleError returns.
								    return GroupMemberFragment.this.handleError(error, request);
								}
							}).send();
                } else {
                    sendBroadcast("groupDeleted");
                }
            }
        });
        dialog.show(mActivity.getSupportFragmentManager(), ALERT_DELETE_GROUP_TAG);
    }
    
    private void updateMembers() {
        try {
            setProgressBarVisibility(View.VISIBLE);
            if (getFragmentBus() != null) {
                // These flags are (10, 2), which match neither edit-mode pair that validate sends.
                getFragmentBus().send(
                        new STBusUpdateMenus(10,
                                2));
            }
            if (mGroup != null) {
                // Adds and removals go out as two independent requests that may overlap. Once all
                // of them succeed, "groupUpdated" is broadcast and the activity finishes.
                mUpdateFailed = false;
                // Both requests count before either one is sent. For example, stored [3,5] and
                // working set {3,9} give one add (9) and one removal (5), so the count is 2.
                mPendingUpdates = (getNewMembers().isEmpty() ? 0 : 1)
                        + (getUserIds(mRemovedMember).length > 0 ? 1 : 0);
                if (!getNewMembers().isEmpty()) {
                    isGroupUpdating = true;
                    new NetReqAddMembersToGroup(mGroupId, getUserIds(getNewMembers()))
                            .setOnResponseListener(new NetworkRequest.NetworkResponseListener(){

								@Override
								public void onSuccess(
										NetworkRequest request, Object data) {
									// The count drops even when the fragment is inactive, so it
									// stays accurate for the other request.
									mPendingUpdates--;
									if (isActive()) {
							                refreshGroupData();
							                if (mPendingUpdates == 0 && !mUpdateFailed) {
							                    sendBroadcast("groupUpdated");
							                }
							            }
								}

								@Override
								public boolean onError(
										NetworkRequest request, STError error) {
									// The failure is recorded before the isActive check, so a
									// success that arrives later cannot broadcast.
									mUpdateFailed = true;
									 if (isActive()) {
							                validate();
							                GroupMemberFragment.this.handleError(error, request);
							            }
							            return true;
								}
							}).send();
                }
                if (getUserIds(mRemovedMember).length > 0) {
                    // Set whenever a request goes out, so the fallback broadcast below only runs
                    // when there was nothing to send.
                    isGroupUpdating = true;
                    new NetReqRemoveMembersFromGroup(mGroupId, getUserIds(mRemovedMember))
                    .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                // Executed on success
                @Override
                public void onSuccess(NetworkRequest request, Object object) {
                    mPendingUpdates--;
                    if (isActive()) {
                        refreshGroupData();
                        if (mPendingUpdates == 0 && !mUpdateFailed) {
                            sendBroadcast("groupUpdated");
                        }
                    }
                }

                @Override
                public boolean onError(NetworkRequest request, STError error) {
                    mUpdateFailed = true;
                    if (isActive()) {
                        validate();
                        GroupMemberFragment.this.handleError(error, request);
                    }
                    return true;
                }
            }).send();
                }
                // With no adds and no removals, the update is reported as done straight away.
                if (!isGroupUpdating) {
                    sendBroadcast("groupUpdated");
                }
            } else {
                sendBroadcast("groupUpdated");
            }
        } catch (Exception e) {
            // Any exception is only logged, and the list stays disabled.
            EPOCLogger.e("Failed to update members in a group");
        }

    }
    
    private void refreshGroupData() {
        STMUtil.sendBroadcast(new Intent("groupeDataRefresh"));
    }

    private void sendBroadcast(String message) {
        // Runs only while the activity is not finishing. After the first call finishes it, later
        // calls do nothing. A null message falls back to "groupCreated".
        if (mActivity != null && !mActivity.isFinishing()) {
            Intent intent;
            if (message != null) {
                intent = new Intent(message);
            } else {
                intent = new Intent("groupCreated");
            }
            STMUtil.sendBroadcast(intent);
            mActivity.finish();
        }
    }

    private void setProgressBarVisibility(int vis) {
        // Returns early if the fragment is inactive or its activity is finishing, so the view is
        // not touched in those cases.
        if (!isActive()) {
            return;
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            mView.findViewById(R.id.group_update_progress).setVisibility(vis);
        }
    }
    
    /**
     * Unboxes each Integer into an int array of the same length and order.
     */
    private int[] getUserIds(ArrayList<Integer> list) {
        int[] userIds = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            userIds[i] = list.get(i);
        }
        return userIds;
    }
    
    /**
     * Returns the ids in the working set that were not stored, in ascending order. For example,
     * stored [3,5] and set {3,5,9} give [9].
     */
    private ArrayList<Integer> getNewMembers() {
        ArrayList<Integer> newMembers = new ArrayList<Integer>();
        for (Integer id : mAllMembers) { 
            if (!mOriginalMembers.contains(id) ) {
                newMembers.add(id);
            }
        }
        return newMembers;
    }
}
