/*
 * Hosts either the email-change fragment or the code-verification fragment in one container and
 * reacts to events those fragments post on the fragment bus. onCreate reads the mode, isInApp and
 * shouldRequestCode extras, takes the current user's email, registers the bus receivers and then
 * shows the first fragment. A form-data event carries a new email, which replaces mEmail and swaps
 * in a verify fragment built from it. An "emailUpdated" event either advances onboarding or, in
 * app and in change mode, runs a chain of network calls before the activity closes or shows an
 * alert.
 */
package com.melsanex.stm.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusFormData;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.data.sqllite.STDataManager;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqSyncColleagues;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.fragment.ChangeEmailFragment;
import com.melsanex.stm.ui.fragment.STBaseFragment;
import com.melsanex.stm.ui.fragment.VerifyEmailFragment;
import com.melsanex.stm.user.STUser;

/**
 * Activity container that hosts the fragments for email code verification and email change
 */
public class VerifyEmailActivity extends STBaseFragmentActivity {

    // Fragment indexes
    private static final int FRAGMENT_CHANGE_EMAIL = 0;
    /**
     * Indexes understood by showFragment; any other value leaves the fragment null, so nothing is
     * committed and the current fragment stays.
     */
    private static final int FRAGMENT_EMAIL_VERIFY = 1;

    // Modes passed in the intent extras
    public static final int MODE_VERIFY_ONLY = 0;
    /**
     * Read from the "mode" extra: change-and-verify starts on the change fragment and Cancel
     * returns there, while verify-only starts on verification and Cancel finishes the activity.
     */
    public static final int MODE_CHANGE_AND_VERIFY = 1;

    // Indicates what should be done when Cancel is clicked
    private int mMode;

    // Initial email after activity creation
    private String mEmail;

    // Indicates if a request for a new verification email should be triggered
    private boolean mShouldRequestCode = false;

    /**
     * True selects the normal toolbar, is passed on to the verify fragment, and routes
     * "emailUpdated" to handleEmailChange instead of the onboarding step.
     */
    private boolean isInApp;

    // Bus notification from email fragment
    public static final String CANCEL = "VerifyEmailFragment.Cancel";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_register);

        Bundle bundle = getIntent().getExtras();
        // Keys missing from the extras read as 0 or false, so an intent without "mode" runs as
        // MODE_VERIFY_ONLY and asks for no new code.
        mMode = bundle.getInt("mode");
        isInApp = bundle.getBoolean("isInApp");
        mShouldRequestCode = bundle.getBoolean("shouldRequestCode");

        // Retrieve initial email
        mEmail = STUser.getCurrentUser().getemail();

        int iconMode = isInApp ? TOOLBAR_TYPE_NORMAL : TOOLBAR_TYPE_ONBOARDING;
        setupActionBar(iconMode);

        setupBus();
        // Change-and-verify opens on the email form; every other mode value goes straight to
        // verification.
        showFragment(mMode == MODE_CHANGE_AND_VERIFY ? FRAGMENT_CHANGE_EMAIL : FRAGMENT_EMAIL_VERIFY);
    }

    /**
     * Displays the requested fragment
     *
     * @param index fragment index
     */
    private void showFragment(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace() drops whatever fragment is in the container, and a new instance is built on
        // each call, so the verify fragment always receives the latest mEmail.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        STBaseFragment fragment = null;

        // Setup arguments to fragment
        switch (index) {
            case FRAGMENT_CHANGE_EMAIL: {
                fragment = ChangeEmailFragment.newInstance();
                setTitle(R.string.edit_email);
                break;
            }

            case FRAGMENT_EMAIL_VERIFY: {
                fragment = VerifyEmailFragment.newInstance(mEmail, mShouldRequestCode, isInApp);
                setTitle(R.string.verify_email);
                break;
            }

        }

        if (fragment != null) {
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    /**
     * Bus setup
     */
    private void setupBus() {
        // Notifications are told apart only by their text: CANCEL and "emailUpdated" are handled,
        // and any other text is ignored.
        getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object request) {
                STBusNotify option = (STBusNotify) request;
                if (option.getText().equals(CANCEL)) {
                    // In change-and-verify mode Cancel on the verify screen goes back to the email
                    // form instead of closing the activity.
                    if (mMode == MODE_CHANGE_AND_VERIFY) {
                        showFragment(FRAGMENT_CHANGE_EMAIL);
                    }
                    else {
                        finish();
                    }
                }
                else if (option.getText().equals("emailUpdated")) {
                    if (isInApp) {
                        handleEmailChange();
                    } else {
                        // During onboarding the initialization state is written before the init
                        // manager is asked to move on from this activity.
                        STAppControl.getInstance().getPreferenceManager()
                                .setInitializationState(15);
                        STAppControl.getInstance().getInitManager()
                                .goNextStep(VerifyEmailActivity.this);

                        // The local user is marked verified only when one exists; with no current
                        // user the flag is skipped but onboarding still advances.
                        if(STUser.getCurrentUser() != null) {
                            STUser.getCurrentUser().setEmailVerified(true);
                        }
                    }
                }

                return null;

            }
        });

        // The change fragment sends the new email under the "email" key; mEmail must be set before
        // showFragment, because that call passes mEmail to the new verify fragment.
        getFragmentBus().register(new STBusFormData(), new STBusReceiver() {
            @Override
            public Object onReceive(Object request) {
                STBusFormData req = (STBusFormData) request;

                mEmail = req.getData().getString("email");
                showFragment(FRAGMENT_EMAIL_VERIFY);

                return null;
            }
        });
    }

    /**
     * Handle the case where a change in user email changes their enterprise
     */
    private void handleEmailChange() {

        // Only change-and-verify mode does anything here; in verify-only mode an in-app
        // "emailUpdated" leaves the activity open.
        if (mMode == MODE_CHANGE_AND_VERIFY) {
            // Steps run strictly one after another: update user attributes, clear local enterprise
            // memberships, sync colleagues, refresh enterprise status, then alert or finish. An
            // error at any network step finishes the activity.
            STAppControl.getInstance().getInitManager().updateStmUserAttributes(new NetworkRequest.NetworkResponseListener() {

                @Override
                public void onSuccess(NetworkRequest request, Object result) {
                    STDataManager db = STAppControl.getInstance().getDatabase();

                    // With no database nothing further runs, and the activity neither syncs nor
                    // finishes.
                    if (db != null) {

                        try {
                            // A failure here is only logged and the colleague sync still runs.
                            db.removeUserFromAllEnterprises(Integer.parseInt(STUser.getCurrentUser().userID()));
                        } catch (EPOCException e) {
                            EPOCLogger.e("VerifyEmailActivity", "Failed to remove user from enterprises after email change", e);
                        }

                        new NetReqSyncColleagues()
                                .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                                    @Override
                                    public void onSuccess(NetworkRequest request, Object result) {

                                        STAppControl.getInstance().getInitManager()
                                                .updateUserEnterpriseStatus(new NetworkRequest.NetworkResponseListener() {
                                                    @Override
                                                    public void onSuccess(NetworkRequest request, Object result) {
                                                        // The UI is touched only while the activity is still
                                                        // active; if it is not, the chain ends silently.
                                                        if (isActive()) {
                                                            // Community enterprises get an alert that finishes
                                                            // the activity when it is dismissed; any other user
                                                            // finishes at once.
                                                            if (STUser.getCurrentUser().isCommunityEnterprise()) {
                                                                showEmailUpdatedAlert();
                                                            } else {
                                                                finish();
                                                            }
                                                        }
                                                    }

                                                    @Override
                                                    public boolean onError(NetworkRequest request, STError error) {
                                                        finish();
                                                        return false;
                                                    }
                                                });
                                    }

                                    @Override
                                    public boolean onError(NetworkRequest request, STError error) {
                                        finish();
                                        return false;
                                    }
                                })
                                .forceSend();
                    }
                }

                @Override
                public boolean onError(NetworkRequest request, STError error) {
                    finish();
                    return false;
                }
            });
        }
    }

    /**
     * Alert for successful update on enterprise names using new user email
     */
    private void showEmailUpdatedAlert() {
        STUser user = STUser.getCurrentUser();

        // The user and community flag are checked again, and if either check fails no dialog is
        // shown and the activity stays open.
        if (user != null && user.isCommunityEnterprise()) {
            String messageTemplate = "You will be automatically connected to colleagues from your %s network.";
            // For an enterprise named "Research" the message reads "...colleagues from your
            // Research network."
            String message = String.format(messageTemplate, user.getEnterpriseName());

            STAlertDialog alertDialog = new STAlertDialog.Builder(this)
                    .addPositiveButton(R.string.ok)
                    .addText(message)
                    .addTitle("Email updated")
                    .create();

            // The activity finishes on any dismissal of the dialog, not only through the OK
            // button.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });

            showPopUp(alertDialog, "EMAIL UPDATED TAG");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow acts as Back; true is returned for every item, so all menu
        // selections are consumed here.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
        }
        return true;
    }
}
