/*
 * Pre-sign-in start screen: shows LaunchFragment full screen with the toolbar hidden and turns its
 * bus notifications into navigation. The fragment reports taps as STBusNotify texts;
 * handleBusNotify matches exact strings and ignores anything else. Login and registration each
 * start their activity with NEW_TASK and CLEAR_TOP flags and then finish this one. onCreate also
 * asks the device manager for the device id.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.fragment.LaunchFragment;

public class IntroActivity extends STBaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content view is set; calling this before
        // super.onCreate keeps it ahead of whatever the base class sets.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_login);

        // The bus is registered before the fragment is added, so its first notification has a
        // receiver.
        setupBus();
        setupActionBar(TOOLBAR_TYPE_ONBOARDING);
        setFragment();

        try {
            // The return value is discarded: the id arrives as the broadcast a Log In tap may wait for
            // (whichever fetch stores it sends it). A failure is only logged, and the intro still shows.
            STAppControl.getInstance().getDeviceManager().getDeviceId(this);
        } catch (EPOCException e) {
            EPOCLogger.e("IntroActivity", "Can't get device id", e);
        }
    }

    @Override
    protected void setupActionBar(int mode) {
        super.setupActionBar(mode);
        // The base class builds the toolbar, which is then hidden; this screen shows none.
        getToolbar().setVisibility(View.GONE);
    }

    private void setFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_container, new LaunchFragment());
        ft.commit();
    }

    private void setupBus() {
        getFragmentBus().register(new STBusNotify(), new STBusReceiver() {

            @Override
            public Object onReceive(Object busObject) {
                STBusNotify notify = (STBusNotify) busObject;
                handleBusNotify(notify.getText());
                return null;
            }
        });
    }

    private void handleBusNotify(String text) {
        // Exact, case-sensitive match on the texts LaunchFragment sends.
        if (text.equals("LaunchFragment.LoginPressed")) {
            startLogin();
        } else if (text.equals("LaunchFragment.RegisterPressed")) {
            startRegistration();
        }
    }

    private void startRegistration() {
        Intent signupIntent = new Intent(this, RegisterActivity.class);
        signupIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(signupIntent);
        // Finishing means back from registration does not return to the intro.
        finish();
    }

    private void startLogin() {
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(loginIntent);
        finish();
    }
}
