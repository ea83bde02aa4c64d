/*
 * Lets the user choose contacts to invite: several at once through InvitePickerFragment, or one
 * through SingleInvitePickerFragment, depending on the "isSingleSelect" extra. The fragment is
 * added only once READ_CONTACTS is available, either at once in onCreate or later through
 * onPermissionGranted; a denial finishes the activity. In multi-select the Invite label shows the
 * count from STBusUpdateInviteMenu, and a press sends STBusInvite. In single-select the chosen
 * contact arrives as STBusSingleInviteMethod and is returned with RESULT_OK and name and method
 * extras.
 */
package com.melsanex.stm.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusInvite;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusSingleInviteMethod;
import com.melsanex.stm.bus.STBusUpdateInviteMenu;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.ui.fragment.InvitePickerFragment;
import com.melsanex.stm.ui.fragment.SingleInvitePickerFragment;

public class InvitePickerActivity extends STBaseFormActivity {

  /**
   * Shown in the Invite label; STBusUpdateInviteMenu updates it before the menu refresh.
   */
  private int mInvitedNum = 0;
  private boolean isSingleSelect=false;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      Intent intent = getIntent();
      if(intent!=null)
      {
          // Defaults to true, so an intent without the extra runs single-select.
          isSingleSelect=intent.getBooleanExtra("isSingleSelect",true);

      }
    setContentView(R.layout.act_form_frag_container);
    setupActionBar(TOOLBAR_TYPE_NORMAL);

      // Multi-select shows Invite and Cancel, with only Cancel enabled until the fragment updates
      // the menu. Single-select shows only Cancel.
      if(!isSingleSelect){
    // Show invite button and cancel button
    updateMenuItems(MENU_POSITIVE | MENU_NEGATIVE, MENU_NEGATIVE);}
    else{
          updateMenuItems(MENU_NEGATIVE, MENU_NEGATIVE);
    }
    setupBus();
      // The callback is set before the check, so a later grant or denial reaches
      // onPermissionGranted or onPermissionDenied. The request code used is 102.
      PermissionManager.getInstance().setCallback(this);
      // When this returns true the fragment opens now; otherwise it waits for onPermissionGranted.
      if(PermissionManagerUtility.hasPermission(this, new String[]{Manifest.permission.READ_CONTACTS},null,102)) {
          openFragment();
      }
   }
    private void openFragment() {
      // Show Invite picker fragment
      FragmentManager fm = getSupportFragmentManager();
      FragmentTransaction ft = fm.beginTransaction();

      // Single-select mode swaps in SingleInvitePickerFragment. A fragment restored after a
      // recreation is kept.
      if (fm.findFragmentById(R.id.frag_container) == null) {
          // The fragment type follows isSingleSelect.
          ft.add(R.id.frag_container, isSingleSelect==false?InvitePickerFragment.newInstance():SingleInvitePickerFragment.newInstance());
          ft.commit();
      }
  }

  @Override
  protected void onButtonPress(int buttonId) {
    switch (buttonId) {
      case MENU_NEGATIVE:
        finish();
        break;
      case MENU_POSITIVE:
        getFragmentBus().send(new STBusInvite());
    }
  }

  @Override
  protected String getButtonText(int buttonId) {
    switch (buttonId) {
      case MENU_NEGATIVE:
        return getResources().getString(R.string.cancel);
      case MENU_POSITIVE:
        // The count is appended in parentheses with no space; for example, 3 gives the invite
        // label followed by "(3)".
        return getResources().getString(R.string.invite_menu) + "(" + mInvitedNum + ")";
    }
    return null;
  }

  public void setupBus() {
    getFragmentBus().register(new STBusUpdateMenus(), new STBusReceiver() {
      @Override
      public Object onReceive(Object busObject) {
        STBusUpdateMenus menuUpdate = (STBusUpdateMenus) busObject;
        updateMenuItems(menuUpdate.getVisibleBits(), menuUpdate.getEnabledBits());
        return null;
      }
    });

    getFragmentBus().register(new STBusUpdateInviteMenu(), new STBusReceiver() {

      @Override
      public Object onReceive(Object busObject) {
        STBusUpdateInviteMenu menuUpdate = (STBusUpdateInviteMenu) busObject;
        // Stored before updateMenuItems so the refreshed label, built by getButtonText, shows the
        // new count.
        mInvitedNum = menuUpdate.getCount();
        updateMenuItems(menuUpdate.getVisibleBits(),
            menuUpdate.getEnabledBits());
        return null;
      }
    });

      getFragmentBus().register(new STBusSingleInviteMethod(), new STBusReceiver() {
          @Override
          public Object onReceive(Object busObject) {
            STBusSingleInviteMethod stBusSingleInviteMethod = (STBusSingleInviteMethod) busObject;

              Intent intent = new Intent();
              // Keys are the public constants below, so callers read the result with the same
              // names.
              intent.putExtra(DISPLAY_NAME, stBusSingleInviteMethod.getDisplayName());
              intent.putExtra(FIRST_NAME, stBusSingleInviteMethod.getFirstName());
              intent.putExtra(LAST_NAME, stBusSingleInviteMethod.getLastName());
              intent.putExtra(METHOD, stBusSingleInviteMethod.getMethod());
              setResult(RESULT_OK, intent);
              finish();
              return null;
          }
      });
  }

    public static final String DISPLAY_NAME = "displayName";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";
    public static final String METHOD = "method";

    @Override
    public void onPermissionGranted(int code) {
        // The request code is not checked; any grant opens the fragment.
        openFragment();
    }

    @Override
    public void onPermissionDenied(int code) {
        // Any denial closes the picker without setting a result here.
        finish();
    }



}
