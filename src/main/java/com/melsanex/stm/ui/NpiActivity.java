/*
 * Runs a step-by-step provider verification wizard, showing one fragment at a time in a single
 * container and tracking the current step in mCurrFrag. startWizard picks the first step from the
 * current user's physician-verified flag and identity-verified state. Fragments talk back over the
 * fragment bus: they push form data, ask for the next step, report a verification result or change
 * the menu state, and the receivers registered in setupBus turn those events into step changes.
 * mFormFields is the shared Bundle handed to each new fragment, and the presence of an NPI in it
 * decides whether success also claims that NPI over the network before handing off to the init
 * manager's next step. Back, Up and Cancel all go through navigateBack, which walks the steps in
 * reverse and offers a skip dialog when there is no earlier step.
 */
package com.melsanex.stm.ui;

import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusLNComplete;
import com.melsanex.stm.bus.STBusMenuItemSelected;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusRegisterNext;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqNpiClaim;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.ui.fragment.LnProfileFormFragment;
import com.melsanex.stm.ui.fragment.LnQuestionsFragment;
import com.melsanex.stm.ui.fragment.LnResultFragment;
import com.melsanex.stm.ui.fragment.NpiConfirmFragment;
import com.melsanex.stm.ui.fragment.NpiFoundRecordsFragment;
import com.melsanex.stm.ui.fragment.NpiFoundRecordsFragmentRazr;
import com.melsanex.stm.ui.fragment.NpiFragment;
import com.melsanex.stm.ui.fragment.ProviderVerificationIntroFragment;
import com.melsanex.stm.ui.fragment.STBaseFragment;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

public class NpiActivity extends STBaseFormActivity {

    public static final String NPI_FIELD_KEY_NPI = "npi";
    public static final String NPI_FIELD_KEY_PROFILE = "lnProfile";
    public static final String NPI_FIELD_KEY_FROM_LOOKUP = "fromLookup";
    public static final String NPI_FIELD_KEY_FNAME = "fname";
    public static final String NPI_FIELD_KEY_LNAME = "lname";
    /**
     * Step ids stored in mCurrFrag and passed to setFragment; they drive next, back and
     * button-label choices.
     */
    private static final int FRAG_TYPE_INTRO = 0;
    private static final int FRAG_TYPE_ENTER_NPI = 1;
    private static final int FRAG_TYPE_RECORDS_FOUND = 2;
    private static final int FRAG_TYPE_CONFIRM_RECORD = 3;
    private static final int FRAG_TYPE_LN_FORM = 4;
    private static final int FRAG_TYPE_LN_QUIZ = 5;
    private static final int FRAG_TYPE_LN_RESULT = 6;
    public static final String ALERT_EXIT_VERIFICATION = "exitVerification";
    public static final int MENU_NEXT = 1;
    public static final int MENU_CANCEL = 2;
    /**
     * Shared form state given to every fragment's newInstance and replaced whole by STBusFormData
     * events.
     */
    private Bundle mFormFields = new Bundle();
    /**
     * Last non-success verification result; setFragment reads it when building the result step, so
     * it must be set before FRAG_TYPE_LN_RESULT is shown.
     */
    private STBusLNComplete mCompleteEvent;
    private int mCurrFrag = FRAG_TYPE_INTRO;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setFormFields(mFormFields);
        setContentView(R.layout.act_form_frag_container);
        setupActionBar(MENU_CANCEL);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.verify_as_a_provider);
        getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);
        // Receivers are registered before startWizard shows the first step, so events from that
        // step's fragment have a handler.
        setupBus();
        startWizard();
    }

    private void setFormFields(Bundle formData) {
        // A null Bundle from a form-data event becomes an empty one, so the later containsKey and
        // getString calls always have an object to work on.
        if (formData != null) {
            mFormFields = formData;
        } else {
            mFormFields = new Bundle();
        }
    }

    @Override
    protected void onPinExpired() {
        // only defer to the base handling once the user has been initialized
        if (STUser.getCurrentUser().isInitialized()) {
            super.onPinExpired();
        }
    }

    private void setupBus() {
        // Each receiver is registered with an empty instance of the event type it handles, casts
        // the incoming event back to that type, and returns null as its reply.
        getFragmentBus().register(new STBusLNComplete(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                handleLnResult((STBusLNComplete) event);
                return null;
            }
        });
        getFragmentBus().register(new STBusRegisterNext(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                setNextFragment();
                return null;
            }
        });
        getFragmentBus().register(new STBusFormData(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                STBusFormData dataEvent = (STBusFormData) event;
                setFormFields(dataEvent.getData());
                return null;
            }
        });
        getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                STBusNotify stBusNotify = (STBusNotify) event;
                if (stBusNotify != null) {
                    // Only these two texts are acted on; any other notify text is ignored.
                    if ("FragmentDidn'tHandleBackPress".equals(stBusNotify.getText())) {
                        navigateBack();
                    } else if ("ManualNPIEntry".equals(stBusNotify.getText())) {
                        setFragment(FRAG_TYPE_ENTER_NPI);
                    }
                }
                return null;
            }
        });
        getFragmentBus().register(new STBusUpdateMenus(), new STBusReceiver() {
            @Override
            public Object onReceive(Object event) {
                STBusUpdateMenus stBusMenu = (STBusUpdateMenus) event;
                // The fragment's visible and enabled bit masks are passed straight to the menu.
                updateMenuItems(stBusMenu.getVisibleBits(), stBusMenu.getEnabledBits());
                return null;
            }
        });
    }

    private void handleLnResult(STBusLNComplete event) {
        // SUCCESS goes on to the NPI claim, RESTART rebuilds the wizard from the user's state, and
        // FAILED_ATTEMPT, MAX_TRIES, INVALIDATED and GENERAL_ERROR are kept in mCompleteEvent and
        // shown on the result step; any other code does nothing.
        switch (event.getErrorCode()) {
            case STBusLNComplete.SUCCESS:
                handleSuccessForNpi();
                break;
            case STBusLNComplete.GENERAL_ERROR:
                updateBackButton(true);
                // falls through to show the result
            case STBusLNComplete.FAILED_ATTEMPT:
            case STBusLNComplete.MAX_TRIES:
            case STBusLNComplete.INVALIDATED:
                mCompleteEvent = event;
                setFragment(FRAG_TYPE_LN_RESULT);
                break;
            case STBusLNComplete.RESTART:
                startWizard();
                break;
            default:
                break;
        }
    }

    /**
     * When the form holds an NPI, it is copied onto the current user and claimed, and the next
     * init step runs only after the claim succeeds; without one, the next step runs at once.
     */
    private void handleSuccessForNpi() {
        // check whether to claim an NPI
        if (mFormFields.containsKey(NPI_FIELD_KEY_NPI)) {
            // set the user's NPI and claim it
            STUser.getCurrentUser().setNpi(mFormFields.getString(NPI_FIELD_KEY_NPI));
            new NetReqNpiClaim(STUser.getCurrentUser().getNpi())
                    .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                        @Override
                        public void onSuccess(NetworkRequest request, Object result) {
                            EPOCLogger.d("Successfully verified NPI");
                            STAppControl.getInstance().getInitManager().goNextStep(NpiActivity.this);
                        }

                        @Override
                        public boolean onError(NetworkRequest request, STError error) {
                            // The user's NPI is cleared on every claim error, so a failed claim
                            // never leaves it set.
                            STUser.getCurrentUser().setNpi(null);
                            // 79: the NPI has already been claimed
                            if (error.getCode() == ErrorCode.App.NPI_ALREADY_CLAIMED) {
                                showClaimedError();
                                // Returning true reports the error as handled here, so it does not
                                // also go to the general handleError path.
                                return true;
                            }
                            return NpiActivity.this.handleError(error, request);
                        }
                    })
                    .send();
        } else {
            // user was verified with LN without claiming the NPI
            EPOCLogger.d("Successfully LN verified, but not claiming the NPI");
            STAppControl.getInstance().getInitManager().goNextStep(this);
        }
    }

    /**
     * Moves forward from the current step when a fragment sends STBusRegisterNext; the intro, quiz
     * and result steps have no case, so the event is ignored there.
     */
    private void setNextFragment() {
        switch (mCurrFrag) {
            case FRAG_TYPE_ENTER_NPI:
                setFragment(FRAG_TYPE_CONFIRM_RECORD);
                break;
            case FRAG_TYPE_LN_FORM:
                // Users who are not yet physician-verified pick from the found records first;
                // others go straight to the quiz.
                if (!STUser.getCurrentUser().isPhysicianVerified()) {
                    setFragment(FRAG_TYPE_RECORDS_FOUND);
                } else
                    setFragment(FRAG_TYPE_LN_QUIZ);
                break;
            case FRAG_TYPE_RECORDS_FOUND:
                // identity state 2: already verified
                if (STUser.getCurrentUser().getIdentityVerifiedState() == 2) {
                    handleSuccessForNpi();
                } else {
                    setFragment(FRAG_TYPE_LN_QUIZ);
                }
                break;
            case FRAG_TYPE_CONFIRM_RECORD:
                // A missing or empty NPI sends the user back to enter one; for example, an empty
                // string at key "npi" leads to FRAG_TYPE_ENTER_NPI rather than the quiz.
                if (mFormFields.containsKey(NPI_FIELD_KEY_NPI) &&
                    !mFormFields.getString(NPI_FIELD_KEY_NPI).isEmpty()) {
                    if (STUser.getCurrentUser().getIdentityVerifiedState() == 2) {
                        handleSuccessForNpi();
                    } else {
                        setFragment(FRAG_TYPE_LN_QUIZ);
                    }
                } else {
                    setFragment(FRAG_TYPE_ENTER_NPI);
                }
                break;
            default:
                break;
        }
    }

    private void setFragment(int fragType) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        STBaseFragment block = null;
        // Set before the fragment is built, so getButtonText and navigateBack see the new step.
        mCurrFrag = fragType;
        switch (fragType) {
            case FRAG_TYPE_INTRO:
                block = new ProviderVerificationIntroFragment();
                break;
            case FRAG_TYPE_ENTER_NPI:
                // MENU_NEXT is passed as the visible bits and MENU_NONE as the enabled bits; the
                // fragment can change them later through an STBusUpdateMenus event.
                updateMenuItems(MENU_NEXT, MENU_NONE);
                block = NpiFragment.newInstance(mFormFields);
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMNPIVerifyView);
                break;
            case FRAG_TYPE_RECORDS_FOUND:
                updateMenuItems(MENU_NEXT, MENU_NONE);
                // A device reporting model XT910 on API level 15 gets its own records-fragment
                // class; all other devices get the standard one.
                if (Build.MODEL.equalsIgnoreCase("XT910") && Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    block = NpiFoundRecordsFragmentRazr.newInstance(mFormFields);
                } else {
                    block = NpiFoundRecordsFragment.newInstance(mFormFields);
                }
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMNPISelectionView);
                break;
            case FRAG_TYPE_CONFIRM_RECORD:
                // No menu update here, so the confirm step keeps whatever menu state the previous
                // step left.
                block = NpiConfirmFragment.newInstance(mFormFields);
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMNPIConfirmationView);
                break;
            case FRAG_TYPE_LN_FORM:
                updateMenuItems(MENU_NEXT, MENU_NONE);
                block = LnProfileFormFragment.newInstance(mFormFields);
                break;
            case FRAG_TYPE_LN_QUIZ:
                updateMenuItems(MENU_NONE, MENU_NONE);
                block = LnQuestionsFragment.newInstance(mFormFields);
                break;
            case FRAG_TYPE_LN_RESULT:
                int resultType;
                updateMenuItems(MENU_NONE, MENU_NONE);
                // Maps the bus result code onto the result fragment's type; GENERAL_ERROR and any
                // unlisted code both end up as LnResultFragment.GENERAL_ERROR, and the attempt
                // count and maximum tries go along for display.
                if (mCompleteEvent.getErrorCode() == STBusLNComplete.FAILED_ATTEMPT) {
                    resultType = LnResultFragment.FAILED_ATTEMPT;
                } else if (mCompleteEvent.getErrorCode() == STBusLNComplete.INVALIDATED) {
                    resultType = LnResultFragment.INVALIDATED;
                } else if (mCompleteEvent.getErrorCode() == STBusLNComplete.MAX_TRIES) {
                    resultType = LnResultFragment.MAXIMUM_TRIES;
                } else {
                    resultType = LnResultFragment.GENERAL_ERROR;
                }

                block = LnResultFragment.newInstance(resultType, mCompleteEvent.getAttempt(),
                        mCompleteEvent.getMaxTries());
                break;
        }

        if (block != null) {
            // Replace keeps exactly one step in the container; nothing is added to the back stack,
            // so going back depends on navigateBack and mCurrFrag, not on popping fragments.
            ft.replace(R.id.frag_container, block);
            ft.commit();
            updateBackButton();
        }
    }

    private void navigateBack() {
        // Reverse path: NPI entry and record list go back to the profile form, confirm goes back
        // to NPI entry, and the quiz goes back to the record list; from the profile form, intro or
        // result step the user is offered to skip instead.
        switch (mCurrFrag) {
            case FRAG_TYPE_ENTER_NPI:
            case FRAG_TYPE_RECORDS_FOUND:
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMNPISelectionView, CLConstants.CLControl.BackButton);
                setFragment(FRAG_TYPE_LN_FORM);
                break;
            case FRAG_TYPE_CONFIRM_RECORD:
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMNPIConfirmationView, CLConstants.CLControl.BackButton);
                setFragment(FRAG_TYPE_ENTER_NPI);
                break;
            case FRAG_TYPE_LN_QUIZ:
                setFragment(FRAG_TYPE_RECORDS_FOUND);
                break;
            default:
                showSkipDialog(this);
                break;
        }
    }

    private void showClaimedError() {
        // When isActive() returns false the dialog is not shown and the wizard is not restarted.
        if (isActive()) {
            STAlertDialog alertDialog = new STAlertDialog.Builder(this)
                    .addPositiveButton(R.string.ok)
                    .addTitle(R.string.npi_already_claimed_title)
                    .addText(R.string.npi_already_claimed)
                    .create();

            alertDialog.setPositiveButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restarting re-chooses the first step from the user's identity state; the NPI
                    // was already cleared in the claim error handler.
                    startWizard();
                }
            });

            alertDialog.show(getSupportFragmentManager(), "");
        }
    }


    /**
     * Displays an alert offering the user to skip verification.
     *
     * @param activity The user activity.
     */
    private void showSkipDialog(final STBaseFragmentActivity activity) {
        STAlertDialog alertDialog = new STAlertDialog.Builder(this)
                .addPositiveButton(R.string.mv_menu_skip)
                .addNegativeButton(R.string.mv_menu_verify)
                .addTitle(R.string.reg_exit_title)
                .addText(R.string.reg_exit_verif_text)
                .create();

        alertDialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String clPage = "";
                if (getCLViewID() != null) {
                    clPage = getCLViewID().toString();
                }

                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMCancelCreateAccountView, CLConstants.CLControl.YesButton, clPage, "location");
                // The skip flag is written only while first-time setup is unfinished.
                if (!STAppControl.getInstance().getPreferenceManager().getSetupComplete()) {
                    STAppControl.getInstance().getPreferenceManager().setIsSkip(true);
                }

                // skip to the next step according to the InitManager
                STAppControl.getInstance().getInitManager().skipStep(activity);
                // The init manager is told to skip before this activity closes, so the next step
                // is started from it.
                finish();
            }
        });

        alertDialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only records the choice; the user stays on the current step.
                String clPage = "";
                if (getCLViewID() != null) {
                    clPage = getCLViewID().toString();
                }

                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMCancelCreateAccountView,
                        CLConstants.CLControl.NoButton, clPage, "location");
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMCancelCreateAccountView);

        // Shown under the ALERT_EXIT_VERIFICATION tag.
        alertDialog.show(fm, ALERT_EXIT_VERIFICATION);
    }


    @Override
    public void onBackPressed() {
        // On the NPI entry step the fragment gets the back press first; if it replies with the
        // notify text FragmentDidn'tHandleBackPress, the receiver in setupBus falls back to
        // navigateBack. super is never called, so back alone never closes the activity.
        if (mCurrFrag == FRAG_TYPE_ENTER_NPI) {
            getFragmentBus().send(new STBusBackPressed());
        } else {
            navigateBack();
        }
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        return CLConstants.CLView.STMMDVerificationView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            // Up hides the soft keyboard and then behaves like back; the method returns true for
            // every item, so no menu item is passed on.
            STMUtil.hideSoftKeyboard(getApplicationContext(), this.getCurrentFocus());
            onBackPressed();
        }
        return true;
    }

    private void updateBackButton() {
        updateBackButton(true);
    }

    private void updateBackButton(boolean enabled) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(enabled);
        }
    }

    private void startWizard() {
        // Read once at the start, so each check below sees the same state value.
        final int state = STUser.getCurrentUser().getIdentityVerifiedState();

        // Users who are not physician-verified always start on the profile form and have its view
        // tracked.
        if (!STUser.getCurrentUser().isPhysicianVerified()) {
            mViewToTrack = CLConstants.CLView.STMLexisNexisAccountInfoView;
            setFragment(FRAG_TYPE_LN_FORM);
            updateBackButton(true);
        } else {

            // For physician-verified users each state value leads to a different start: 1 shows
            // the profile form, 3 shows the maximum-tries result, 4 shows the invalidated result
            // and 2 goes straight to the NPI claim; any other value changes nothing.
            if (state == 1) {
                setFragment(FRAG_TYPE_LN_FORM);
                updateBackButton(true);
            }

            if (state == 3) {
                handleLnResult(new STBusLNComplete(STBusLNComplete.MAX_TRIES));
            } else if (state == 4) {
                handleLnResult(new STBusLNComplete(STBusLNComplete.INVALIDATED));
            } else if (state == 2) {
                handleSuccessForNpi();
            }
        }
    }

    @Override
    protected void onButtonPress(int buttonId) {
        switch (buttonId) {
            case MENU_NEXT:
                // Next is not handled here; it is sent to the current fragment, which decides
                // whether to move on.
                getFragmentBus().send(new STBusMenuItemSelected(buttonId));
                break;
            case MENU_CANCEL:
                // Cancel takes the same path as the back key.
                onBackPressed();
                break;
        }
    }

    @Override
    protected String getButtonText(int buttonId) {
        switch (buttonId) {
            case MENU_CANCEL:
                // The profile form has no earlier step, so its button reads Cancel, since back
                // from there opens the skip dialog; every other step reads Back.
                if (mCurrFrag == FRAG_TYPE_LN_FORM) {
                    return getResources().getString(R.string.cancel);
                } else {
                    return getResources().getString(R.string.back);
                }
            case MENU_NEXT:
                return getResources().getString(R.string.next);
            default:
                return null;
        }
    }
}
