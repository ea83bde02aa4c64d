/*
 * Steps the user through onboarding screens in one container: terms of service, then account
 * confirmation. onCreate starts at confirmation if the current user has already accepted the
 * agreements, and at terms otherwise. After that, STBusNotify texts drive the steps:
 * "WelcomeFragment.Done" leads to terms, and "TosAccepted" leads to confirmation only for an
 * authenticated user. Each setFragment call also sets mViewToTrack to match the fragment shown.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.fragment.ConfirmAccountFragment;
import com.melsanex.stm.ui.fragment.RegTosFragment;
import com.melsanex.stm.ui.fragment.STBaseFragment;
import com.melsanex.stm.ui.fragment.WelcomeFragment;
import com.melsanex.stm.user.STUser;

public class ConfirmAccountActivity extends STBaseFragmentActivity {

    /**
     * Fragment type codes for setFragment; onCreate never chooses FRAG_TYPE_INTRO, only the
     * welcome notice path leaves it.
     */
    private static final int FRAG_TYPE_INTRO = 0;
    private static final int FRAG_TYPE_TOS = 1;
    private static final int FRAG_TYPE_CONFIRM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_frag_container);

        this.setupActionBar(TOOLBAR_TYPE_ONBOARDING);

        int initialFrag = 0;
        if ( (STUser.getCurrentUser() != null) && (STUser.getCurrentUser().areAgreementsAccepted())) {
            initialFrag = FRAG_TYPE_CONFIRM;
        } else {
            initialFrag = FRAG_TYPE_TOS;
        }

        setFragment(initialFrag);

        setupBus();
    }

    /**
     * Empty override: PIN expiry takes no action on this screen.
     */
    @Override
    protected void onPinExpired() {
    }

    /**
     * Unknown texts are ignored. "TosAccepted" without an authenticated user is logged and the
     * current fragment stays.
     */
    private void handleBusNotify(String notification) {
        int fragToSet = -1;
        if (notification.equals("WelcomeFragment.Done")) {
            fragToSet = FRAG_TYPE_TOS;
        } else if (notification.equals("TosAccepted")) {
            boolean loggedIn = ((STUser.getCurrentUser() != null) && STUser.getCurrentUser().authenticated());

            if (loggedIn) {
                fragToSet = FRAG_TYPE_CONFIRM;
            } else {
                EPOCLogger.e("Should not be here. Not logged in while in ConfirmAccountActivity");
            }
        }

        if (fragToSet != -1) {
            this.setFragment(fragToSet);
        }
    }

    private void setupBus() {
        this.getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object object) {
                String notificationText = ((STBusNotify)object).getText();
                ConfirmAccountActivity.this.handleBusNotify(notificationText);
                return null;
            }
        });
    }

    /**
     * Replaces the container's fragment, so only one step shows at a time. An unknown type leaves
     * frag null, and nothing is committed.
     */
    private void setFragment(int fragType) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        STBaseFragment frag = null;

        switch (fragType) {
        case FRAG_TYPE_INTRO:
            mViewToTrack = CLConstants.CLView.STMIntroPageView;
            frag = new WelcomeFragment();
            break;
        case FRAG_TYPE_TOS:
            mViewToTrack = CLConstants.CLView.STMAgreementView;
            frag = RegTosFragment.newInstance();
            break;
        case FRAG_TYPE_CONFIRM:
            mViewToTrack = CLConstants.CLView.STMConfirmAccountInfoView;
            frag = new ConfirmAccountFragment();
            break;
        }



        if (frag != null) {
            ft.replace(R.id.frag_container, frag);
            ft.commit();
        }
    }

	/**
	 * Up behaves like back, and true is returned for every item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
		}
		return true;
	}
}
