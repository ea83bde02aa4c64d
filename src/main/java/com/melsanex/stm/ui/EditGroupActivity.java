/*
 * Lets the user edit one existing group, chosen by two intent extras: the action id picks the
 * screen and the group id picks the group loaded from the app database. onCreate checks the
 * extras, loads the group, registers bus receivers and then shows the fragment for the action.
 * Fragments reply over the fragment bus: they push form data into mFields, change toolbar buttons,
 * report back presses and can signal that there are no colleagues, which swaps in another
 * fragment. The save button sends the new name to the server and finishes on success.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateGroupMembers;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.data.model.STGroup;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqEditGroup;
import com.melsanex.stm.ui.fragment.GroupNoColleaguesFragment;
import com.melsanex.stm.ui.fragment.NameGroupFragment;
import com.melsanex.stm.ui.fragment.PopulateGroupFragment;
import com.melsanex.stm.util.STMUtil;

public class EditGroupActivity extends STBaseFormActivity
{
	/**
	 * Button codes are distinct powers of two so they can be ORed into the visible and enabled
	 * masks given to updateMenuItems; for example MENU_RENAME | MENU_CANCEL is 3.
	 */
	public static final int MENU_RENAME = 1;
	public static final int MENU_CANCEL = 2;
	public static final int MENU_EDIT = 4;

	public static final String GROUP_EDIT_EXTRA_ACTION_ID = "actionId";
	public static final String GROUP_EDIT_EXTRA_GROUP_ID = "groupId";

	public static final int GROUP_EDIT_ACTION_RENAME = 1;
	public static final int GROUP_EDIT_ACTION_ADD_MEMBERS = 2;
	public static final int GROUP_EDIT_ACTION_REMOVE_MEMBERS = 3;
	public static final int GROUP_EDIT_ACTION_NO_COLLEAGUES = 4;
	private int mActionId;
	private STGroup mGroup;
	private int mGroupId;
	/**
	 * Holds the form values shared with the fragments. It is seeded before a fragment is created
	 * and replaced whenever a fragment sends STBusFormData, so renameGroup reads the name the
	 * fragment last reported.
	 */
	private Bundle mFields = new Bundle();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		mActionId = intent.getIntExtra(GROUP_EDIT_EXTRA_ACTION_ID, 0);
		mGroupId = intent.getIntExtra(GROUP_EDIT_EXTRA_GROUP_ID, -1);
		// Zero and -1 are the defaults returned when an extra is absent, so either one means the
		// caller did not supply it, and the screen closes before any layout is set.
		if ((mActionId == 0) || (mGroupId == -1))
		{
			EPOCLogger.e("Wrong parameters for group editing");
			finish();
			return;
		}
		setContentView(R.layout.act_form_frag_container);
		setupActionBar(TOOLBAR_TYPE_NORMAL);
		try
		{
			mGroup = STAppControl.getInstance().getDatabase().getGroup(mGroupId);
		}
		catch (EPOCException epoce)
		{
			EPOCLogger.e("EditGroupActivity", "Failed to get a group", epoce);
			finish();
			return;
		}
		// Registering the receivers before showing the fragment puts them in place by the time the
		// fragment exists.
		setupBus();
		showFragment();
	}

	@Override
	protected void onButtonPress(int code)
	{
		switch (code)
		{
		case MENU_EDIT: // add members
			// The activity does not add members itself; it only forwards the press to the fragment
			// as an STBusUpdateGroupMembers message.
			getFragmentBus().send(new STBusUpdateGroupMembers());
			break;
		case MENU_RENAME: // save group name
			renameGroup();
			break;
		case MENU_CANCEL: // cancel
			finish();
			break;
		}
	}

	@Override
	protected String getButtonText(int code)
	{
		switch (code)
		{
		case MENU_EDIT: // add members
			return getResources().getString(R.string.group_add_members_button);
		case MENU_RENAME: // save group name
			return getResources().getString(R.string.group_save_button);
		case MENU_CANCEL: // cancel
			return getResources().getString(R.string.cancel);
		}
		return null;
	}
	
	private void showFragment()
	{
		Fragment newFragment = null;
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// Remove-members has no case here, so that action id, like any unknown one, is logged and
		// the activity finishes.
		switch (mActionId)
		{
		case GROUP_EDIT_ACTION_RENAME: // rename group
			mFields.putString("name", mGroup.getName());
			newFragment = NameGroupFragment.newInstance(mFields, true);
			ft.replace(R.id.frag_container, newFragment);
			ft.commit();
			// Both buttons are visible (mask 3) but only Cancel is enabled (mask 2); a fragment
			// can change this later through STBusUpdateMenus.
			updateMenuItems(MENU_RENAME | MENU_CANCEL, MENU_CANCEL);
			break;
		case GROUP_EDIT_ACTION_ADD_MEMBERS: // add members
			mFields.putInt("groupId", mGroupId);
			mFields.putInt("mode", PopulateGroupFragment.MODE_EDIT_GROUP);
			newFragment = PopulateGroupFragment.newInstance(mFields);
			ft.replace(R.id.frag_container, newFragment);
			ft.commit();
			break;
		// Reached from the intent, or when a fragment posts the exact "No colleagues" notice;
		// Cancel is then the only visible and enabled button.
		case GROUP_EDIT_ACTION_NO_COLLEAGUES:	// there are no colleagues at all
			updateMenuItems(MENU_CANCEL, MENU_CANCEL);
			newFragment = GroupNoColleaguesFragment
				.newInstance(R.string.group_add_no_coll);
			ft.replace(R.id.frag_container, newFragment);
			ft.commit();
			break;
		default:
			EPOCLogger.e("Wrong action id for group editing");
			finish();
			break;
		}
	}
	
	private void setupBus()
	{
		getFragmentBus().register(new STBusFormData(), new STBusReceiver(){
			@Override
			public Object onReceive(Object message)
			{
				mFields = ((STBusFormData)message).getData();
				return null;
			}});
		getFragmentBus().register(new STBusUpdateMenus(), new STBusReceiver(){
			@Override
			public Object onReceive(Object message)
			{
				STBusUpdateMenus res = (STBusUpdateMenus)message;
				updateMenuItems(res.getVisibleBits(), res.getEnabledBits());
				return null;
			}});
		getFragmentBus().register(new STBusBackPressed(), new STBusReceiver(){
			@Override
			public Object onReceive(Object message)
			{
				finish();
				return null;
			}});
		getFragmentBus().register(new STBusNotify(), new STBusReceiver(){
			@Override
			public Object onReceive(Object message)
			{
				String s = ((STBusNotify)message).getText();
				if (s.equals("No colleagues"))
				{
					mActionId = GROUP_EDIT_ACTION_NO_COLLEAGUES;
					showFragment();
				}
				return null;
			}});
	}

	private void renameGroup() {
		// Both buttons stay visible but none is enabled while the request runs, so a second save
		// cannot be started.
		updateMenuItems(MENU_RENAME | MENU_CANCEL,
				MENU_NONE);
		// The local group takes the new name before the request, so the success broadcast can read
		// it back from mGroup.
		mGroup.setName(mFields
				.getString("name"));
		new NetReqEditGroup(mGroup.getId(),
				mFields.getString("name"))
				.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

					@Override
					public void onSuccess(NetworkRequest caller,
							Object response) {
						Intent intent = new Intent("groupRenamed");
						intent.putExtra("groupName", mGroup.getName());
						STMUtil.sendBroadcast(intent);
						finish();
					}

					@Override
					public boolean onError(NetworkRequest caller, STError error) {
						// Failures go to the shared error handler, and its return value is passed
						// back to the request.
						return handleError(error, caller);
					}
				}).send();
	}
}
