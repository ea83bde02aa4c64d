/*
 * Shows one group's details for the "groupId" extra and offers member editing, renaming and
 * deletion through an action sheet. The content is either a React Native fragment or the native
 * GroupDetailsFragment, chosen per user in showGroupDetailFragment. The edit menu item opens the
 * sheet, and the chosen entry comes back over the fragment bus to handleEditAction. Deletion is
 * confirmed in a dialog and sent to the server; on success a "groupDeleted" broadcast is sent,
 * which GroupDeletedReceiver listens for, and onDestroy unregisters that receiver. A "retry" alert
 * sets reloadGroup so that onResume rebuilds the fragment.
 */
package com.melsanex.stm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusActionSheetAction;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqDeleteGroup;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STSimpleActionSheet;
import com.melsanex.stm.ui.fragment.GroupDetailsFragment;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.facebook.react.ReactFragment;

import java.util.HashMap;

public class GroupDetailsActivity extends STBaseFragmentActivity {

    /**
     * Used both to show the sheet and to filter bus results, so only selections from this sheet
     * reach handleEditAction.
     */
    private static final String EDIT_GROUP_TAG = "GroupDetailsActivity.EditGroupDialog";
    // String resource ids offered in the edit action sheet
    private final long[] mEditActions = new long[]{R.string.group_edit_member_title, R.string.group_rename, R.string.group_delete};


    /**
     * Fragment tag for the delete confirmation dialog.
     */
    private static final String ALERT_DELETE_GROUP_TAG = "GroupDetailsActivity.DELETE_CONFIRMATION";

    /**
     * Registered in onCreate and unregistered in onDestroy, which then clears it.
     */
    private GroupDeletedReceiver mGroupDeletedReceiver;
    /**
     * Starts at -1, and onResume does not reload while it is -1. onCreate overwrites it with the
     * "groupId" extra, which getInt reads as 0 when the key is missing.
     */
    private int mGroupId = -1;
    /**
     * Set by onAlertButton for a "retry" alert and cleared in onResume before the fragment is
     * rebuilt.
     */
    private boolean reloadGroup = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any "groupDeleted" action finishes this screen. The receiver is registered on the
        // application context's LocalBroadcastManager, so onDestroy must unregister it on that
        // same instance.
        mGroupDeletedReceiver = new GroupDeletedReceiver();
        IntentFilter groupDeletedFilter = new IntentFilter("groupDeleted");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(mGroupDeletedReceiver, groupDeletedFilter);

        Bundle extras = getIntent().getExtras();

        // Read before showGroupDetailFragment, which passes the id to whichever fragment it
        // builds.
        mGroupId = extras.getInt("groupId");
        setContentView(R.layout.act_frag_container);

        // The override below adds the up arrow after the base toolbar setup.
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        // The bus is registered before the fragment is shown, so action-sheet results always have
        // a receiver.
        setupBus();
        showGroupDetailFragment();
    }

    @Override
    protected void setupActionBar(int mode) {
        super.setupActionBar(mode);
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before rebuilding, so one retry produces one reload.
        if (reloadGroup && mGroupId != -1) {
            reloadGroup = false;
            showGroupDetailFragment();
        }
    }

    private void showGroupDetailFragment() {

        // React Native is used only when a current user exists and isAtextGroupReactNative is
        // true; every other case takes the native branch.
        if (STUser.getCurrentUser() != null && STUser.getCurrentUser().isAtextGroupReactNative()) {
            try {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // getGroup can throw EPOCException. The catch then installs the native fragment,
                // so the container is still filled.
                STGroup group = STAppControl.getInstance().getDatabase().getGroup(mGroupId);
                Bundle bundle = new Bundle();
                bundle.putString("screenName", "GroupDetail");
                // Launch options carry strings, so the id is concatenated into text; for example,
                // id 42 becomes "42".
                bundle.putString("groupId", group.getId() + "");
                bundle.putString("groupName", group.getName());
                ReactFragment reactNativeFragment = new ReactFragment.Builder()
                        .setComponentName("App")
                        .setLaunchOptions(bundle)
                        .build();
                // replace, not add, so a reload from onResume swaps out the previous fragment
                // instead of stacking a second one.
                fragmentTransaction.replace(R.id.frag_container, reactNativeFragment);
                fragmentTransaction.commit();
            } catch (EPOCException e) {
                e.printStackTrace();
                FragmentTransaction fallbackTransaction = getSupportFragmentManager().beginTransaction();
                fallbackTransaction.replace(R.id.frag_container, GroupDetailsFragment.newInstance(mGroupId));
                fallbackTransaction.commit();
            }
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            GroupDetailsFragment fragment = GroupDetailsFragment.newInstance(mGroupId);
            fragmentTransaction.replace(R.id.frag_container, fragment);
            fragmentTransaction.commit();

        }
        // Tracked on every call, including reloads from onResume.
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMGroupDetailView);
    }

    private void showEditGroupDialog() {
        STSimpleActionSheet sheet = STSimpleActionSheet.newInstance(EDIT_GROUP_TAG, mEditActions);
        FragmentManager fm = getSupportFragmentManager();
        // A back press or an outside tap does not dismiss the sheet; only its own entries close
        // it.
        sheet.setCancelable(false);
        sheet.show(fm, EDIT_GROUP_TAG);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_group_details, menu);

        MenuItem editmenu = menu.findItem(R.id.group_edit);
        // The edit item uses a custom action view, so its tap is handled here rather than in
        // onOptionsItemSelected.
        editmenu.getActionView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showEditGroupDialog();
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Only the home/up item is handled; every item returns false.
            case android.R.id.home:
                finish();
                return false;
        }

        return false;
    }

    private void setupBus() {
        getFragmentBus().register(new STBusActionSheetAction(), new STBusReceiver(this) {

            @Override
            public Object onReceive(Object busObject) {
                STBusActionSheetAction action = (STBusActionSheetAction) busObject;

                // Any bus action-sheet result with another tag is ignored.
                if (action.getTag().equals(EDIT_GROUP_TAG)) {
                    handleEditAction(action.getActionId());
                }

                return null;
            }
        });
    }

    private void handleEditAction(long actionId) {

        // Action ids are the string resource ids from mEditActions; for example, picking the
        // rename entry yields R.string.group_rename. The intent variable declared in the first
        // case is reused in the third because switch cases share one scope.
        switch ((int) actionId) {
            case R.string.group_rename:
                Intent intent = new Intent(this, EditGroupActivity.class);
                intent.putExtra("actionId", EditGroupActivity.GROUP_EDIT_ACTION_RENAME);
                intent.putExtra("groupId", mGroupId);
                startActivity(intent);
                break;
            case R.string.group_delete:
                confirmDelete();
                break;
            case R.string.group_edit_member_title:
                intent = new Intent(this, EditGroupActivity.class);
                intent.putExtra("actionId", EditGroupActivity.GROUP_EDIT_ACTION_ADD_MEMBERS);
                intent.putExtra("groupId", mGroupId);
                startActivity(intent);
                break;
        }
    }

    private void logDeleteGroupSuccessEvent() {
        HashMap<String, Object> params = new HashMap<>();
        // "Engine" is added only on the React Native path; otherwise the event is sent with an
        // empty map.
        if (STUser.getCurrentUser() != null && STUser.getCurrentUser().isAtextGroupReactNative()) {
            params.put("Engine", "ReactNative");
        }
        STMUtil.trackAmplitudeEvent("GroupDelete:Success", params);
    }
    
    private void confirmDelete() {
        STAlertDialog df = new STAlertDialog.Builder(this).addText(
                R.string.group_delete_title).addPositiveButton(R.string.delete).addNegativeButton(R.string.cancel).create();

        df.setPositiveButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The request takes an array of ids; here it always holds exactly this one group.
                int[] deleteGroupIds = new int[1];
                deleteGroupIds[0] = mGroupId;
                new NetReqDeleteGroup(deleteGroupIds).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                    @Override
                    public void onSuccess(NetworkRequest request, Object responseData) {
                        // After logging, the broadcast is sent and a sync is started before the
                        // activity finishes.
                        logDeleteGroupSuccessEvent();
                        Intent intent = new Intent("groupDeleted");
                        STMUtil.sendBroadcast(intent);
                        STAppControl.getInstance().performSync(false, false, true);
                        finish();
                    }

                    @Override
                    public boolean onError(NetworkRequest request, STError networkError) {
                        // Errors go to the base class's handleError, and its return value is
                        // handed back to the request.
                        return handleError(networkError, request);
                    }
                }).send();
            }
        });

        df.show(getSupportFragmentManager(), ALERT_DELETE_GROUP_TAG);
    }

    /**
     * The broadcast carries no group id, so a "groupDeleted" broadcast finishes this screen
     * whichever group it concerns.
     */
    public class GroupDeletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }

    @Override
    public void onPostHandleError(int callCode, Object data) {
        finish();
    }

    private void startNewMessage() {

        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMGroupDetailView, CLConstants.CLControl.MessageButton);

        Intent msgIntent = new Intent(getApplicationContext(), ConversationActivity.class);
        // -1 for the thread and colleague ids, with only the group id set, opens
        // ConversationActivity addressed to this group.
        msgIntent.putExtra("xtraMmsgThreadId", -1);
        msgIntent.putExtra("xtraColleagueId", -1);
        msgIntent.putExtra("xtraGroupId", mGroupId);
        startActivity(msgIntent);
    }

    @Override
    public void onAlertButton(String tag, int which, Object context) {
        // Only the "retry" tag counts, compared without case. The reload itself waits until
        // onResume.
        if(tag.equalsIgnoreCase("retry")) {
            reloadGroup = true;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters from the same LocalBroadcastManager used in onCreate.
        if (mGroupDeletedReceiver != null) {
            LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).unregisterReceiver(mGroupDeletedReceiver);
        }

        mGroupDeletedReceiver = null;
    }
}
