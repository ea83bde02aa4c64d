/*
 * Drives the sign-up flow by swapping fragments in one container: a chooser screen, registration
 * part one, part two, and the welcome and terms screens. The fragments reply only through the
 * shared fragment bus, and its notify and status-update events decide which screen comes next.
 * Form data collected by part one is held in mFormFields and handed to each later part-one or
 * part-two fragment. The current screen index and the form bundle are saved across recreation, so
 * the same step reappears. Back navigation follows a fixed step order rather than the fragment
 * back stack, and permission grants are relayed to the part-two fragment.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionUtils;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusRegStatusUpdate;
import com.melsanex.stm.ui.fragment.CreateOrUseEpocFragment;
import com.melsanex.stm.ui.fragment.RegPartOneFragment;
import com.melsanex.stm.ui.fragment.RegPartTwoFragment;
import com.melsanex.stm.ui.fragment.STBaseFragment;
import com.melsanex.stm.ui.fragment.TosBottomActionSheet;
import com.melsanex.stm.ui.fragment.WelcomeFragment;
import com.melsanex.stm.util.STMUtil;

/**
 * Registers itself as the PermissionManager result callback in onCreate, so grants pass through
 * this activity before reaching any fragment.
 */
public class RegisterActivity extends STBaseFragmentActivity implements PermissionManager.ResultCallback {

    /**
     * Screen indices kept in mCurrFrag and saved in the instance state. They pick the case in
     * setFragment and onBackPressed, so each value must stay distinct and stable across a save and
     * restore.
     */
    private static final int FRAG_TYPE_WELCOME = 0;
    private static final int FRAG_TYPE_TOS = 1;
    private static final int FRAG_TYPE_PART_ONE = 2;
    private static final int FRAG_TYPE_PART_TWO = 3;
    private static final int FRAG_TYPE_CREATE_OR_USE_EPOC = 4;

    /**
     * Stays null until part one reports completion or a field update. It is then passed into every
     * new part-one and part-two fragment, so their fields are refilled.
     */
    private Bundle mFormFields = null;
    /**
     * Starts at the chooser screen and is overwritten on restore or by the part-one extra. Every
     * setFragment call also records the shown screen here, even for an unknown type.
     */
    private int mCurrFrag = FRAG_TYPE_CREATE_OR_USE_EPOC;
    /**
     * Set only when part two is shown; onPermissionGranted forwards grants to it.
     */
    private PermissionManager.ResultCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_register);

        setupActionBar(TOOLBAR_TYPE_ONBOARDING);
        PermissionManager.getInstance().setCallback(this);

        // Receivers go on the bus before any fragment is created by setFragment below.
        setupBus();

        // start at registration part one if requested by the caller
        Bundle b = getIntent().getExtras();

        // A saved state wins over the intent extra. After a rotation the last screen and its form
        // values come back, even if the launch intent asked for part one.
        if(savedInstanceState != null) {
            mCurrFrag = savedInstanceState.getInt("mCurrFrag", mCurrFrag);
            mFormFields = savedInstanceState.getBundle("mFormFields");
        } else if(b!=null && b.containsKey("mIsScreenTypePartOne") && b.getBoolean("mIsScreenTypePartOne", false)) {
            mCurrFrag = FRAG_TYPE_PART_ONE;
        }

        // A new fragment instance is committed into the container even after a restore.
        setFragment(mCurrFrag);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate.
        outState.putInt("mCurrFrag", mCurrFrag);
        outState.putBundle("mFormFields", mFormFields);
    }

   /**
    * Maps fixed notify strings to the next step and ignores any other text. Both the create choice
    * and the welcome done event lead to part one.
    */
   private void handleBusNotify(String text) {
        if(text.equals("CreateOrUseEpocFragment.create")) {
            // create account
            setFragment(FRAG_TYPE_PART_ONE);
        }
        else if(text.equals("CreateOrUseEpocOrAthenaNetFragment.use_epocOrAthenaNet")) {
            // use epoc_or_athena_net account
            Intent i = new Intent(this, LoginActivity.class);
            // With CLEAR_TOP, an existing LoginActivity in the task has the activities above it
            // cleared. This activity is not finished here.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("mEpocOrAthenaNetUser", true);
            startActivity(i);

        }
        else if(text.equals("WelcomeFragment.Done")) {
            setFragment(FRAG_TYPE_PART_ONE);
        }
    }

    private void setupBus() {
        // step 1: listen for bus notifications
        getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object data) {
                handleBusNotify(((STBusNotify)data).getText());
                return null;
            }
        });

        // step 2: listen for registration status updates
        getFragmentBus().register(new STBusRegStatusUpdate(), new STBusReceiver() {
            @Override
            public Object onReceive(Object data) {
                STBusRegStatusUpdate update = (STBusRegStatusUpdate)data;

                // Status values other than the three handled below are ignored.
                switch(update.getStatus()) {
                    case STBusRegStatusUpdate.REG_PART_ONE_COMPLETE:
                        // show registration part two with the form field data sent back from part one
                        mFormFields  = update.getData();
                        setFragment(FRAG_TYPE_PART_TWO);
                        break;

                    case STBusRegStatusUpdate.REG_PART_TWO_COMPLETE:
                        // Bundle.getBoolean returns false for a missing key, so an absent flag is
                        // handled as a failure.
                        boolean xtraSuccess = update.getData().getBoolean("xtraSuccess");
                        // While the activity is not active (after onSaveInstanceState or onStop),
                        // neither branch runs. This avoids a fragment commit after state is saved,
                        // which the fragment manager rejects.
                        if(isActive()) {
                            if (xtraSuccess) {
                                // Stores the fixed state value 7 and marks the account as new,
                                // then hands this activity to the init manager for the next step.
                                STAppControl.getInstance().getPreferenceManager().setInitializationState(7);
                                STAppControl.getInstance().getInitManager().setIsNewAccount(true);
                                STAppControl.getInstance().getInitManager().goNextStep(RegisterActivity.this);
                            } else {
                               mFormFields.remove("xtraPassword"); // remove the password so it isn't refilled in the form next time
                                setFragment(FRAG_TYPE_PART_ONE); // show registration part one instead
                            }
                        }
                        break;

                    case STBusRegStatusUpdate.REG_UPDATE_FORM_FIELDS:
                        // Keeps the latest field values without changing screens, so a later
                        // rebuild of part one or part two shows them.
                        mFormFields = update.getData();
                        break;
                }

                return null;
            }
        });
    }

    /**
     * Records the type and the screen to report in mViewToTrack, builds the matching fragment and
     * replaces the container's contents. An unknown type leaves fragment null, so nothing is
     * committed.
     */
    private void setFragment(int type) {
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        STBaseFragment fragment = null;

        mCurrFrag = type;
        switch(type) {
            case FRAG_TYPE_WELCOME:
                mViewToTrack = CLConstants.CLView.STMIntroPageView;
                fragment = new WelcomeFragment();
                break;
            case FRAG_TYPE_TOS:
                mViewToTrack = CLConstants.CLView.STMAgreementView;
                (new TosBottomActionSheet()).show(getSupportFragmentManager(),"TOS");
                break;
            case FRAG_TYPE_PART_ONE:
                mViewToTrack = CLConstants.CLView.STMCreateAccountPart1View;
                // The bundle may be null. When coming back from part two, it carries the values
                // part one sent, so the form is refilled.
                fragment = RegPartOneFragment.newInstance(mFormFields);
                break;
            case FRAG_TYPE_PART_TWO:
                mViewToTrack = CLConstants.CLView.STMCreateAccountPart2View;
                fragment = RegPartTwoFragment.newInstance(mFormFields);
                // Part two must implement PermissionManager.ResultCallback, or this cast throws
                // ClassCastException.
                permissionCallback = (PermissionManager.ResultCallback)fragment;
                // Only part two goes on the back stack, but onBackPressed moves by step order and
                // never pops it.
                tx.addToBackStack(null);
                break;
            case FRAG_TYPE_CREATE_OR_USE_EPOC:
                mViewToTrack = CLConstants.CLView.STMIntroPageView;
                fragment = new CreateOrUseEpocFragment();
                break;
        }

        if(fragment != null) {
            tx.replace(R.id.fragment_container, fragment);
            // commit schedules the swap on the main thread instead of running it immediately.
            tx.commit();
        }
    }

    /**
     * Overrides the base version, which starts PinActivity. Here nothing happens when the PIN
     * expires.
     */
    @Override
    protected void onPinExpired() {
    }

    /**
     * Opens IntroActivity, clearing the activities above it if it is already in the task, and
     * finishes this activity.
     */
    private void exitRegistration() {
        Intent i = new Intent(this, IntroActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    /**
     * Handle custom back navigation, defaults to returning to IntroActivity
     */
    @Override
    public void onBackPressed() {
        // destroy the fragment based on the current fragment type in sequential
        // order of creation and not the backstack order (addToBackStack)
        switch(mCurrFrag) {
            // Worked path: back from part two shows part one, rebuilt with mFormFields. Back from
            // part one shows the chooser, and back from the chooser exits to IntroActivity. The
            // keyboard is hidden first so it does not stay over the next screen.
            case FRAG_TYPE_PART_TWO:
                // go back to registration part one if in registration part two
                STMUtil.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
                setFragment(FRAG_TYPE_PART_ONE);
                break;

            case FRAG_TYPE_PART_ONE:
                // go back to create or use epoc if in registration part one
                STMUtil.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
                setFragment(FRAG_TYPE_CREATE_OR_USE_EPOC);
                break;

            case FRAG_TYPE_WELCOME:
                // go to create or use epoc if in welcome
                setFragment(FRAG_TYPE_CREATE_OR_USE_EPOC);
                break;

            case FRAG_TYPE_TOS:
                setFragment(FRAG_TYPE_CREATE_OR_USE_EPOC);
                break;

            case FRAG_TYPE_CREATE_OR_USE_EPOC:
                // if already in create or use epoc, go to intro
                exitRegistration();
                break;

            default:
                // Any unexpected index exits the flow, just as the chooser does.
                exitRegistration();
                break;
        }
    }

     @Override
     public boolean onOptionsItemSelected(MenuItem item) {
         // The toolbar up arrow acts as back. The method returns true for every item, including
         // ones it does not handle.
         if(android.R.id.home == item.getItemId()) {
             onBackPressed();
         }
         return true;
     }

    /**
     * Reports the screen last set by setFragment.
     */
    @Override public CLConstants.CLView getCLViewID() {
        return mViewToTrack;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the framework result, with this activity, to PermissionUtils.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionGranted(int requestCode) {
        // Grants are dropped until part two has been shown, because permissionCallback is null
        // before then.
        if(permissionCallback != null) {
            permissionCallback.onPermissionGranted(requestCode);
        }
    }

    @Override
    public void onPermissionDenied(int requestCode) {

    }
}
