/*
 * Shows one group's name, member count and member list, extending a colleague-list base that takes
 * its layout from getTargetLayout and its rows from getColleagueCursor. onCreate reads the group
 * id and registers a local receiver for "groupeDataRefresh". onCreateView loads the group once,
 * and each later onResume shows a spinner and requests a sync. The receiver reruns updateView
 * while the fragment is active. A missing group finishes the activity, and database errors go to
 * the async error handler. Tapping a member opens its details, and the new-chat button opens a
 * conversation addressed to the group.
 */
package com.melsanex.stm.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.ui.ColleagueDetailsActivity;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.custom.STColleagueListEntry;
import com.melsanex.stm.ui.error.DBErrorHandler;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;

import net.sqlcipher.Cursor;

public class GroupDetailsFragment extends BaseColleagueListFragment {
    private ProgressBar progressBar;
    private GroupsUpdateReceiver mGroupsReceiver;
    /**
     * Read from arguments in onCreate, which runs before onCreateView calls updateView.
     */
    private int mGroupId;

    private boolean updateView = false;
    /**
     * Lets the onResume right after creation skip the sync, since onCreateView has just loaded the
     * group; every onResume clears it.
     */
    private boolean isFromOnCreate = false;
    STGroup mGroup;

    public static GroupDetailsFragment newInstance(int groupId) {
        GroupDetailsFragment f = new GroupDetailsFragment();
        Bundle args = new Bundle();
        args.putInt("groupId", groupId);
        args.putBoolean("xtraColleagueAvailableOnly",true);
        f.setArguments(args);
        return f;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        progressBar = (ProgressBar) v.findViewById(R.id.refreshLoader);
        isFromOnCreate = true;
        updateView();
        v.findViewById(R.id.new_chat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logChatInitiateEvent("ChatInitiate:Tap", "ExistingGroup");
                startNewMessage();
            }
        });
        return v;
    }

    /**
     * Mode is added only when the current user's login mode is non-null; ScreenName is always
     * sent.
     */
    private void logChatInitiateEvent(String event, String screenName) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("ScreenName", screenName);
        if(STUser.getCurrentUser().getLoginMode() != null)
            data.put("Mode", STUser.getCurrentUser().getLoginMode());
        STMUtil.trackAmplitudeEvent(event, data);
    }

    private void updateView() {
        // Hiding the spinner first clears it whether the database read succeeds, finds nothing or
        // fails.
        progressBar.setVisibility(View.INVISIBLE);
        try {
            mGroup = STAppControl.getInstance().getDatabase().getGroup(mGroupId);
            if(mGroup != null) {
                ((TextView)getView().findViewById(R.id.count)).setText(String.valueOf(mGroup.getMemberCount()));
                ((TextView)getView().findViewById(R.id.name)).setText(String.valueOf(mGroup.getName()));
            } else {
                // The receiver can call this while the fragment has no activity, so finishing is
                // guarded.
                if (activity() != null) {
                    activity().finish();
                }
            }
        } catch (EPOCDBException e) {
            // on a database exception, report the error
            EPOCLogger.e("database", "There was a db exception!!!", e);
            Bundle bundle = new Bundle();
            // The bundle carries a group-specific corruption message under the key the error
            // handler reads.
            bundle.putString(getActivity().getString(R.string.db_corruption_error_key),
                    getActivity().getString(R.string.db_corruption_error_group));
            handleErrorAsync(DBErrorHandler.errorCodeForDBException(e), bundle);
        } catch (EPOCException e) {
            // Other failures are only logged, so the labels keep their previous values.
            EPOCLogger.e("Cannot fetch a group");
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGroupId = getArguments().getInt("groupId");
        mGroupsReceiver = new GroupsUpdateReceiver();
        IntentFilter filter = new IntentFilter("groupeDataRefresh");
        // Registered with the application context for the fragment's whole lifetime, including
        // times without a view, which is why onReceive checks isActive.
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mGroupsReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, first display runs onCreate, onCreateView (flag set, group loaded), then
        // onResume (no sync, flag cleared); returning to the screen later runs onResume with a
        // sync.
        if(!isFromOnCreate) {
            progressBar.setVisibility(View.VISIBLE);
            updateView = false;
            // The spinner stays visible until updateView runs again, for example when a refresh
            // broadcast arrives.
            STAppControl.getInstance().performSync(false, false, true);
        }
        isFromOnCreate = false;
    }

    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver from onCreate and nulls the field so a repeated onDestroy does
        // nothing.
        if (mGroupsReceiver != null) {
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mGroupsReceiver);
        }
        mGroupsReceiver = null;
    }

    @Override
    public Cursor getColleagueCursor() throws EPOCException {
        // Returns null after logging when no groupId argument exists; otherwise the database
        // supplies a cursor over the group's members.
        if(getArguments().containsKey("groupId")) {
            int groupId = getArguments().getInt("groupId");
            return STAppControl.getInstance().getDatabase().getGroupMemberCursor(groupId);
        }
        EPOCLogger.e("GroupDetailsFragment is called without groupId");
        return null;
    }

    @Override
    public void onColleagueSelected(STColleagueListEntry colleague) {
        if (colleague != null) {
            // The selected colleague's id is sent to the tracker as a string and to the details
            // screen as xtraColleagueId.
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMColleaguesMenuView, CLConstants.CLControl.ColleagueButton, String.valueOf(colleague.getId()),"Id");
            Intent intent = new Intent(getActivity(), ColleagueDetailsActivity.class);
            intent.putExtra("xtraColleagueId", colleague.getId());
            startActivity(intent);
        }
    }

    private void startNewMessage() {
        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMGroupDetailView,
                CLConstants.CLControl.MessageButton);
        Intent intent = new Intent(mActivity,
                ConversationActivity.class);
        // Create a message thread (from view)
        intent.putExtra("xtraMmsgThreadId", -1);
        // Thread and colleague extras are set to -1, leaving xtraGroupId to identify the
        // conversation target.
        intent.putExtra("xtraColleagueId", -1);
        intent.putExtra("xtraGroupId", mGroupId);
        startActivity(intent);
    }

    @Override
    public void onAlertButton(String tag, int buttonIndex, Object clientData) {
        // Tag matching ignores case, so "Retry" and "RETRY" both set the flag.
        if(tag.equalsIgnoreCase("retry")) {
            updateView = true;
        }
    }

    public class GroupsUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving while the fragment is inactive are ignored, and the next
            // onResume sync covers them.
            if(isActive()) {
                EPOCLogger.d("GROUPS", "GROUP UPDATE RECD - Group Details Fragment - The Groups update was received and updating the view");
                updateView();
            }
        }
    }

    @Override
    public String getScreenName() {
        // Screen name reported for this fragment.
        return "EditGroup";
    }

    @Override
    public int getTargetLayout() {
        // Layout the base list fragment inflates; it must provide refreshLoader, new_chat, count
        // and name.
        return R.layout.frag_group_details;
    }

}
