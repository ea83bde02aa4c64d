/*
 * Hosts GroupMemberFragment for choosing the members of the group whose id is in the intent, under
 * a form toolbar with Cancel, Create and Done buttons. Button presses are turned into bus messages
 * (STBusCreateGroup, STBusUpdateGroupMembers) for the fragment to act on. The fragment in turn
 * sends form data, menu updates and back presses over the same bus. mFields collects the intent
 * extras that seed the fragment, and STBusFormData later replaces it. Without a group id the
 * activity logs an error and finishes at once.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusCreateGroup;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateGroupMembers;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.ui.fragment.GroupMemberFragment;

import java.util.ArrayList;

public class GroupMemberActivity extends STBaseFormActivity {

  /**
   * A missing extra reads as -1, which makes onCreate finish.
   */
  public static final String GROUP_EDIT_EXTRA_GROUP_ID = "groupId";
  private int mGroupId;
  /**
   * Taken from the "mode" extra, 1 when absent, and passed through to the fragment unchanged.
   */
  private int mMode;
  private Bundle mFields = new Bundle();

  /**
   * Each button id is a single bit so ids can be ORed into updateMenuItems masks; for example,
   * MENU_CANCEL | MENU_CREATE is 6.
   */
  public static final int MENU_CANCEL = 2;
  public static final int MENU_CREATE = 4;
  public static final int MENU_EDIT_MEMBERS = 8;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    mGroupId = intent.getIntExtra(GROUP_EDIT_EXTRA_GROUP_ID, -1);
    mMode = intent.getIntExtra("mode", 1);

    // Layout, toolbar, bus and fragment are set up only for a valid id.
    if (mGroupId != -1) {
      setContentView(R.layout.act_form_frag_container);
      setupActionBar(TOOLBAR_TYPE_NORMAL);
      setupBus();
      showFragment();
    } else {
      // Something weird happened
      EPOCLogger.e("Wrong parameters for group editing");
      finish();
    }
  }

  @Override
  protected void onButtonPress(int buttonId) {
    switch (buttonId) {
      case MENU_CANCEL:
        finish();
        break;
      case MENU_CREATE:
        getFragmentBus().send(new STBusCreateGroup());
        break;
      case MENU_EDIT_MEMBERS:
        getFragmentBus().send(new STBusUpdateGroupMembers());
        break;
    }
  }

  @Override
  protected String getButtonText(int buttonId) {
    switch (buttonId) {
      case MENU_CANCEL:
        return getResources().getString(R.string.cancel);
      case MENU_CREATE:
        return getResources().getString(R.string.create_group_menu);
      case MENU_EDIT_MEMBERS:
        return getResources().getString(R.string.group_done);
    }
    // Ids not listed get no text.
    return null;
  }

  private void showFragment() {
    // Cancel and Create are visible (2|4 = 6), while Cancel and Done are enabled (2|8 = 10).
    // Create is therefore shown disabled until the fragment sends STBusUpdateMenus.
    updateMenuItems(MENU_CANCEL | MENU_CREATE, MENU_CANCEL | MENU_EDIT_MEMBERS);
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    mFields.putInt("groupId", mGroupId);
    mFields.putInt("mode", mMode);

    // Null when the extra is absent; it is stored as is.
    ArrayList<Integer> selectedContacts = getIntent().getIntegerArrayListExtra("selected_member");
    mFields.putIntegerArrayList("InitialMembersList", selectedContacts);
    mFields.putString("name", getIntent().getStringExtra("name"));
    // The fragment is added only when the container is empty, so one restored after recreation
    // keeps its own state and is not reseeded.
    if (fm.findFragmentById(R.id.frag_container) == null) {
      ft.replace(R.id.frag_container, GroupMemberFragment.newInstance(mFields));
      ft.commit();
    }
  }

  private void setupBus() {
    getFragmentBus().register(new STBusFormData(), new STBusReceiver() {
      @Override
      public Object onReceive(Object busObject) {
        // The fragment's bundle replaces mFields entirely; nothing is merged.
        mFields = ((STBusFormData) busObject).getData();
        return null;
      }
    });
    getFragmentBus().register(new STBusUpdateMenus(), new STBusReceiver() {
      @Override
      public Object onReceive(Object busObject) {
        STBusUpdateMenus menuUpdate = (STBusUpdateMenus) busObject;
        updateMenuItems(menuUpdate.getVisibleBits(), menuUpdate.getEnabledBits());
        return null;
      }
    });
    getFragmentBus().register(new STBusBackPressed(), new STBusReceiver() {
      @Override
      public Object onReceive(Object busObject) {
        // A back press reported by the fragment closes the activity.
        finish();
        return null;
      }
    });
  }



}
