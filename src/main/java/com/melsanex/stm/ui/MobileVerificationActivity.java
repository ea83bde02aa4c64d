/*
 * Runs a two-step mobile number verification in one container: a phone input fragment, then a PIN
 * fragment that receives the entered number. `STBusMobileVerifComplete` codes from the fragments
 * move the flow forward, restart it, or finish it with `RESULT_OK`. Back presses go to the current
 * fragment as `STBusBackPressed`. If the fragment replies that it did not handle the press, the
 * activity steps from the PIN step back to phone input, or finishes from phone input.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusMobileVerifComplete;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.fragment.MobileConfirmationPinFragment;
import com.melsanex.stm.ui.fragment.MobileVerificationFragment;
import com.melsanex.stm.ui.fragment.STBaseFragment;

/**
 * Activity used to launch one of two sub-fragments for Mobile Text verification
 */
public class MobileVerificationActivity extends STBaseFragmentActivity {

    private static final int FRAGMENT_TYPE_PHONE_INPUT = 0;
    private static final int FRAGMENT_TYPE_PIN_VERIFICATION = 1;
    /**
     * Tracks the step so an unhandled back press knows whether to step back or finish.
     */
    private int mCurrentFrag = FRAGMENT_TYPE_PHONE_INPUT;
    /**
     * Set from a successful upload and passed to the PIN fragment.
     */
    private String mPhone = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_mobile);
        setupActionBar(TOOLBAR_TYPE_NORMAL);

        setupBus();

        // Always starts at phone input, including on recreation, and replaces whatever fragment
        // was restored.
        setFragment(FRAGMENT_TYPE_PHONE_INPUT);
    }

    private void setFragment(int frag_type) {

        // Get a handle to the Fragment Manager
        FragmentManager fragMgr = getSupportFragmentManager();

        // Begin the Transaction
        FragmentTransaction fragTrxn = fragMgr.beginTransaction();

        // create a new fragment
        STBaseFragment newFrag = null;

        mCurrentFrag = frag_type;

        switch (frag_type) {
        case FRAGMENT_TYPE_PHONE_INPUT:
            // The title is set only for phone input; the PIN step keeps the current title.
            setTitle("Edit Contact Info");
            newFrag = MobileVerificationFragment.newInstance();
            break;
        case FRAGMENT_TYPE_PIN_VERIFICATION:
            newFrag = MobileConfirmationPinFragment.newInstance(mPhone);
            break;
        default:
            EPOCLogger.e("Wrong fragment type");
        }

        if (newFrag != null) {
            // place that fragment
            fragTrxn.replace(R.id.ln_frag_container, newFrag);

            // Commit the transaction
            fragTrxn.commit();
        }
    }

    /**
     * Handle the back arrow
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // When the Back arrow is selected, the system
        // calls onBackPressed

        if (android.R.id.home == item.getItemId()) {
            // The home arrow goes through the same fragment-first back handling.
            onBackPressed();
        }

        return true;
    }

    /**
     * Let the current fragment handle the back press first
     */
    @Override
    public void onBackPressed() {
        STAppControl.getInstance().getSTCLTracker()
                .trackSelectedControl(CLConstants.CLView.STMPhoneRegistrationView, CLConstants.CLControl.BackButton);
        // `super` is not called, so nothing closes until the fragment replies through the notify
        // handler.
        getFragmentBus().send(new STBusBackPressed());

    }

    /**
     * Setup up the message bus
     */
    private void setupBus() {

        getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object obj) {

                STBusNotify stBusNotify = (STBusNotify) obj;

                // This exact text must match what the fragment sends when it leaves the back press
                // to the activity.
                if ("FragmentDidn'tHandleBackPress".equals(stBusNotify.getText())) {
                    // The fragment didn't consume the back press

                    if (mCurrentFrag == FRAGMENT_TYPE_PIN_VERIFICATION) {
                        setFragment(FRAGMENT_TYPE_PHONE_INPUT);
                    } else {
                        finish();
                    }

                }
                return null;
            }
        });

        getFragmentBus().register(new STBusMobileVerifComplete(), new STBusReceiver() {
            @Override
            public Object onReceive(Object obj) {

                STBusMobileVerifComplete smvc = (STBusMobileVerifComplete) obj;

                int ret = smvc.getErrCode();

                switch (ret) {

                case STBusMobileVerifComplete.UPLOAD_SUCCESS:
                    // phone number accepted, continue with pin verification
                    mPhone = smvc.getPhone();
                    setFragment(FRAGMENT_TYPE_PIN_VERIFICATION);
                    break;

                case STBusMobileVerifComplete.VERIFY_PIN_SUCCESS:
                    Toast.makeText(MobileVerificationActivity.this, "Mobile Number saved",
                            Toast.LENGTH_LONG).show();
                    // The caller receives `RESULT_OK` only after the PIN is verified.
                    setResult(RESULT_OK);
                    finish();
                    break;
                case STBusMobileVerifComplete.RESTART:
                    // Restart returns to phone input. `mPhone` keeps its old value until the next
                    // successful upload.
                    setFragment(FRAGMENT_TYPE_PHONE_INPUT);
                    break;

                default:
                    break;
                }

                return null;
            }
        });

    }
}
