/*
 * Hosts the invite fragment in a form activity with an invite button and a cancel button. The
 * fragment is created with `InviteFragment.newInstance(true)` and placed in `frag_container`. The
 * invite button sends an `STBusInvite` over the fragment bus and records `RESULT_OK` without
 * closing the activity. Cancel records `RESULT_CANCELED` and finishes. The fragment can change
 * which buttons are visible or enabled by sending `STBusUpdateMenus`, which `setupBus` forwards to
 * `updateMenuItems`.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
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
 * Form activity hosting the InviteFragment for manually inviting suggested colleagues.
 */
public class InviteSuggestionActivity extends STBaseFormActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_form_frag_container);
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        setupBus();
        // Both buttons start visible, but only cancel is enabled. The first argument is the
        // visible bits and the second the enabled bits, matching the order `setupBus` uses.
        updateMenuItems(MENU_POSITIVE | MENU_NEGATIVE, MENU_NEGATIVE);

        // Get a handle to the Fragment Manager
        FragmentManager fragMgr = getSupportFragmentManager();

        // Begin the Transaction
        FragmentTransaction fragTrxn = fragMgr.beginTransaction();
        // create a new fragment
        STAppControl.getInstance().getSTCLTracker()
                .trackViewAppeared(CLConstants.CLView.STMSuggestedColleaguesManualAddView);
        // Only add the fragment on first creation. On recreation the fragment manager restores the
        // existing fragment, and adding another would stack a duplicate. The view-appeared event
        // above is tracked on every create.
        if (savedInstanceState == null) {
            Fragment frag = InviteFragment.newInstance(true);
            fragTrxn.add(R.id.frag_container, frag);
            fragTrxn.commit();
        }
    }

    @Override
    protected void onButtonPress(int buttonId) {

        STMUtil.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());

        if (buttonId == MENU_POSITIVE) {
            STAppControl.getInstance().getSTCLTracker()
                    .trackSelectedControl(CLConstants.CLView.STMSuggestedColleaguesManualAddView,
                            CLConstants.CLControl.InviteButton);
            // The fragment performs the invite itself. The activity stays open, so `RESULT_OK` is
            // only delivered once it finishes some other way.
            getFragmentBus().send(new STBusInvite());

            // Suggest to parent that invite was sent.
            setResult(RESULT_OK);
        } else if (buttonId == MENU_NEGATIVE) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected String getButtonText(int buttonId) {

        // Any id other than the two known buttons yields null.
        String btnText = null;

        if (buttonId == MENU_POSITIVE) {
            btnText = getResources().getString(R.string.invite_menu);
        } else if (buttonId == MENU_NEGATIVE) {
            btnText = getResources().getString(R.string.cancel);
        }

        return btnText;
    }

    /**
     * Setup a bus listener for menu updates.
     */
    public void setupBus() {
        // Registered in onCreate before the fragment is added, so menu updates from the fragment
        // reach the activity from the start.
        getFragmentBus().register(new STBusUpdateMenus(), new STBusReceiver() {
            @Override
            public Object onReceive(Object obj) {
                STBusUpdateMenus um = (STBusUpdateMenus) obj;
                updateMenuItems(um.getVisibleBits(), um.getEnabledBits());
                return null;
            }
        });
    }

}
