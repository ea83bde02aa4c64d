/*
 * Bridges group data and navigation between the local database and JavaScript. getGroupList and
 * getGroupMembers read from STDataManager and answer through a callback with an array of maps. The
 * other React methods open native group, colleague and conversation screens from the application
 * context. Three local-broadcast receivers turn native group changes into device events that
 * JavaScript can listen for; they are registered in the constructor and removed in
 * onCatalystInstanceDestroy, so each module instance holds its own set for the life of its React
 * instance.
 */
package com.melsanex.stm.reactmodule.group;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.model.STColleague;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.ui.ColleagueDetailsActivity;
import com.melsanex.stm.ui.ConversationActivity;
import com.melsanex.stm.ui.GroupDetailsActivity;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;

public class GroupBridgeModule extends ReactContextBaseJavaModule {
    private final ReactApplicationContext reactContext;
    private final GroupUpdatedReceiver groupUpdatedReceiver = new GroupUpdatedReceiver();
    private final GroupRenameReceiver groupRenameReceiver = new GroupRenameReceiver();
    private final GroupDeletedReceiver groupDeletedReceiver = new GroupDeletedReceiver();

    public GroupBridgeModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;

        // Each construction registers a new set of the three receivers; they are unregistered when
        // the catalyst instance is destroyed.
        IntentFilter groupUpdatedFilter = new IntentFilter("groupUpdated");
        // All three registrations use the application context from STAppControl rather than
        // reactContext, and LocalBroadcastManager.getInstance returns the same manager that
        // unregistration uses later.
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(groupUpdatedReceiver, groupUpdatedFilter);

        IntentFilter groupRenamedFilter = new IntentFilter("groupRenamed");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(groupRenameReceiver, groupRenamedFilter);

        IntentFilter groupDeletedFilter = new IntentFilter("groupDeleted");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(groupDeletedReceiver, groupDeletedFilter);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // Removes exactly the three receiver objects held in final fields, so each module instance
        // detaches only the receivers it registered.
        super.onCatalystInstanceDestroy();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext());
        lbm.unregisterReceiver(groupUpdatedReceiver);
        lbm.unregisterReceiver(groupRenameReceiver);
        lbm.unregisterReceiver(groupDeletedReceiver);
    }


    @Override
    public String getName() {
        return "GroupBridgeModule";
    }

    /**
     * Emits eventName to JavaScript with a map whose only key, "groupName", carries the given
     * name; for example, groupDidRename is sent with the new name.
     */
    private void emitGroupEvent(String eventName, String groupName) {
        WritableMap params = Arguments.createMap();
        if (params != null) {
            params.putString("groupName", groupName);
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void getGroupList(Callback successCallback) {

        // The callback runs even when the database is null or a read throws, in which case
        // JavaScript gets an empty or partly filled array.
        WritableArray callbackArray = new WritableNativeArray();
        try {
            final STDataManager db = STAppControl.getInstance().getDatabase();

            if (db != null) {
                List<STGroup> groups = db.getGroups();
                for (STGroup group : groups) {

                    WritableMap obj = new WritableNativeMap();
                    // The id is sent as a string, and didSelectGroup and showNewChatScreen parse
                    // it back with Integer.parseInt, which throws NumberFormatException on a
                    // non-numeric value.
                    obj.putString("id", group.getId()+"");
                    obj.putString("groupName", group.getName());
                    // Each group triggers one extra count query, so N groups cost N+1 database
                    // reads.
                    obj.putInt("memberCount", db.getGroupMemberCount(group.getId()));

                    callbackArray.pushMap(obj);
                }
            } else {
                EPOCLogger.e("CollRootGroupsFragment failed to access db");
            }

        } catch (EPOCException e) {
            EPOCLogger.e("CollRootGroupsFragment", "Failed to get groups", e);
        }

        successCallback.invoke(callbackArray);
    }

    @ReactMethod
    public void didSelectGroup(String groupId) {
        // The activity is started from the application context rather than an activity, which is
        // why FLAG_ACTIVITY_NEW_TASK is required.
        final Intent intent = new Intent(reactContext, GroupDetailsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("groupId", Integer.parseInt(groupId));
        reactContext.startActivity(intent);
    }

    @ReactMethod
    public void selectGroupMember(int colleagueId) {
        try {
            // Reads the colleague by id and sends its stored id as "xtraColleagueId"; on a
            // database error the stack trace is printed and no screen opens.
            STColleague stColleague = STAppControl.getInstance().getDatabase().getColleague(colleagueId);

            final Intent intent = new Intent(reactContext, ColleagueDetailsActivity.class);
            intent.putExtra("xtraColleagueId", stColleague.getId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactContext.startActivity(intent);
        } catch (EPOCDBException e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void showNewChatScreen(String groupId){
        final Intent intent = new Intent(reactContext, ConversationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The thread and colleague extras are fixed at -1; only "xtraGroupId" comes from the
        // caller, parsed from the string id.
        intent.putExtra("xtraMmsgThreadId", -1);
        intent.putExtra("xtraColleagueId", -1);
        intent.putExtra("xtraGroupId", Integer.parseInt(groupId));
        reactContext.startActivity(intent);
    }

    @ReactMethod
    public void getGroupMembers(String groupId,Callback successCallback) {

        WritableArray callbackArray = new WritableNativeArray();
        try {
            final STDataManager db = STAppControl.getInstance().getDatabase();

            if (db != null) {
                // groupId arrives as a string and is parsed here; a NumberFormatException is not
                // an EPOCException, so it escapes this method before the callback runs.
                List<STColleague> colleagues =  db.getGroupMembers(Integer.parseInt(groupId));
                for (STColleague colleague : colleagues) {

                    WritableMap obj = new WritableNativeMap();
                    // Each member becomes one map of six fields: the colleague and user ids as
                    // ints, and the name, specialty, photo URL and initials as strings.
                    obj.putString("fullNameOrInvitationCriteria", colleague.getFullName());
                    obj.putString("speciality", colleague.getPrimarySpecialty());
                    obj.putInt("colleagueID", colleague.getId());
                    obj.putInt("userID", colleague.getUserId());
                    obj.putString("photoUrl", colleague.getProfilePicUrl());
                    obj.putString("initials", colleague.getInitials());

                    callbackArray.pushMap(obj);
                }
            } else {
                EPOCLogger.e("CollRootGroupsFragment failed to access db");
            }

        } catch (EPOCException e) {
            EPOCLogger.e("CollRootGroupsFragment", "Failed to get groups", e);
        }

        successCallback.invoke(callbackArray);
    }

    /**
     * Fires on a "groupUpdated" broadcast and emits "groupDidDelete" with an empty name, the same
     * event GroupDeletedReceiver sends.
     */
    public class GroupUpdatedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            GroupBridgeModule.this.emitGroupEvent("groupDidDelete", "");
        }
    }

    public class GroupRenameReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the broadcast's "groupName" extra as the event's groupName; a broadcast
            // without that extra sends null.
            GroupBridgeModule.this.emitGroupEvent("groupDidRename", intent.getStringExtra("groupName"));
        }
    }

    public class GroupDeletedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Sends an empty group name, so JavaScript learns only that some group was deleted.
            GroupBridgeModule.this.emitGroupEvent("groupDidDelete", "");
        }
    }
}
