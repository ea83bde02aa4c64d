/*
 * Lets the user enter contacts to invite by hand in InviteFragment, with Invite (positive) and
 * Cancel (negative) toolbar buttons. Invite records a tracker event, sends STBusInvite to the
 * fragment and sets RESULT_OK, but the activity stays open. Cancel sets RESULT_CANCELED and
 * finishes. The fragment shows or enables buttons by sending STBusUpdateMenus.
 */
package com.melsanex.stm.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusInvite;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.ui.fragment.InviteFragment;
import com.melsanex.stm.util.STMUtil;

/**
 * Invite contacts manually
 */

public class InviteManualActivity extends STBaseFormActivity {


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.act_form_frag_container);
    setupActionBar(TOOLBAR_TYPE_NORMAL);

    // Show invite button and cancel button
    updateMenuItems(MENU_POSITIVE | MENU_NEGATIVE, MENU_NEGATIVE);
    // Registered before the fragment is added, so menu updates from it always reach
    // updateMenuItems.
    setupBus();
    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    // Tracked on every onCreate, including recreation.
    STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMSuggestedColleaguesManualAddView);
    // The fragment is added only on first creation; after recreation the restored one is reused.
    if (savedInstanceState == null) {
      ft.add(R.id.frag_container, InviteFragment.newInstance(true));
      ft.commit();
    }

  }

  @Override
  protected void onButtonPress(int buttonId) {
    Context context = getApplicationContext();
    // The keyboard is hidden before any button is handled.
    STMUtil.hideSoftKeyboard(context, getCurrentFocus());
    switch (buttonId) {
      case MENU_NEGATIVE:
        setResult(RESULT_CANCELED);
        finish();
        break;
      case MENU_POSITIVE:
        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMSuggestedColleaguesManualAddView, CLConstants.CLControl.InviteButton);
        getFragmentBus().send(new STBusInvite());
        // The activity stays open after Invite; RESULT_OK is what the caller gets whenever it
        // later finishes, unless Cancel overwrites it.
        setResult(RESULT_OK);
    }
  }

  @Override
  protected String getButtonText(int buttonId) {
    switch (buttonId) {
      case MENU_NEGATIVE:
        return getResources().getString(R.string.cancel);
    }
    // Only MENU_NEGATIVE gets text here; every other id gets null.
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

  }
}
