/*
 * Hosts a multi-screen password flow (create password, provide email, security questions, answer
 * or code validation, account updated) in one fragment container. Screens switch when fragments
 * post events on the fragment bus. mFormFields is a Bundle shared across screens: it is seeded
 * from intent extras, replaced by each status-update event and handed to every new fragment. It is
 * saved with the current screen across recreation. A fresh start begins at create-password, or at
 * security-answer validation when the change-password extra is set. Back and the toolbar cancel
 * icon ask for confirmation, and confirming either starts the login activity or finishes.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusCreatePwdStatusUpdate;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusOnPostResume;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.fragment.AccountUpdateFragment;
import com.melsanex.stm.ui.fragment.CreatePasswordFragment;
import com.melsanex.stm.ui.fragment.ProvideEmailFragment;
import com.melsanex.stm.ui.fragment.STBaseFragment;
import com.melsanex.stm.ui.fragment.SecurityQuestionFragment;
import com.melsanex.stm.ui.fragment.ValidateSecurityAnswerFragment;
import com.melsanex.stm.ui.fragment.ValidateSecurityCodeFragment;
import com.melsanex.stm.util.STMUtil;

public class CreatePasswordActivity extends STBaseFragmentActivity {

    /**
     * Fragment tag under which the exit confirmation dialog is shown.
     */
    public static final String ALERT_EXIT_VERIFICATION = "exitPasswordCreation";

    /**
     * Bus notify texts: the first sends the flow to launchLoginActivity, the second is matched in
     * handleBusNotify.
     */
    public static final String LAUNCH_LOGIN_ACTIVITY = "launchLoginActivity";
    public static final String CREATE_PASSWORD_SUCCESSFUL = "createPasswordSuccessful";

    /**
     * Screen ids passed to setFragment and carried in status-update events; they also drive which
     * branch onBackPressed takes.
     */
    public static final int SCREEN_CREATE_PASSWORD = 0;
    public static final int SCREEN_PROVIDE_EMAILID = 1;
    public static final int SCREEN_SECURITY_QUESTIONS = 2;
    public static final int SCREEN_ACCOUNT_UPDATED = 3;
    public static final int SCREEN_VALIDATE_SECURITY_ANSWER = 4;
    public static final int SCREEN_VALIDATE_SECURITY_CODE = 5;

    public static final String	EXTRA_CURRENT_SCREEN = "mCurrentScreen";
    public static final String	EXTRA_BUNDLE = "mExtraBundle";

    /**
     * Updated on every setFragment call and saved in onSaveInstanceState.
     */
    private int	mCurrentFrag = SCREEN_CREATE_PASSWORD;
    /**
     * Shared form state handed to each screen's newInstance; replaced wholesale by each
     * status-update event.
     */
    private Bundle mFormFields = new Bundle();
    private boolean isChangePassword = false;
    private boolean isResetPassword = false;
    String mChangePassType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_create_password);

        Intent incomingIntent = getIntent();
        // A fresh start always opens create-password; a recreated activity restores the saved
        // screen and fields when the screen key is present.
        if (savedInstanceState == null) {
            mCurrentFrag = SCREEN_CREATE_PASSWORD;
        } else {
            //get already saved state
            if (savedInstanceState.containsKey(EXTRA_CURRENT_SCREEN)) {
                mCurrentFrag = savedInstanceState.getInt(EXTRA_CURRENT_SCREEN);
                mFormFields = savedInstanceState.getBundle(EXTRA_BUNDLE);

            }
        }

        // The intent extras are copied into mFormFields on every onCreate, including after a
        // restore, so these keys always come from the launching intent.
        if(incomingIntent != null) {
            isChangePassword = incomingIntent.getBooleanExtra("athenaNetChangePaassword", false);
            isResetPassword = incomingIntent.getBooleanExtra("athenaNetResetPassword", false);
            String userEmailId = getIntent().getStringExtra("username");
            String userPassword = getIntent().getStringExtra("xtraPassword");
            mChangePassType = getIntent().getStringExtra("athenaNetPasswordType");
            mFormFields.putBoolean("athenaNetChangePaassword", isChangePassword);
            mFormFields.putString("username", userEmailId);
            mFormFields.putString("xtraPassword", userPassword);
            mFormFields.putBoolean("athenaNetResetPassword", isResetPassword);
            mFormFields.putString("athenaNetPasswordType", mChangePassType);
        }
        //start from validate screen if the intent is for change of password
        if(isChangePassword && savedInstanceState == null) {
            mCurrentFrag = SCREEN_VALIDATE_SECURITY_ANSWER;
        }

        // Receivers are registered before the first fragment is placed.
        setupBus();
        setFragment(mCurrentFrag);

        setupActionBar();

    }


    private void setupActionBar() {
        initializeToolbar();
        setToolbarType();
    }

    private void setupBus() {
        getFragmentBus().register(
                new STBusCreatePwdStatusUpdate(),
                new STBusReceiver() {

                    @Override
                    public Object onReceive(Object event) {
                        STBusCreatePwdStatusUpdate statusMsg = (STBusCreatePwdStatusUpdate) event;
                        // The event's bundle replaces the shared fields before the next screen is
                        // built from them.
                        mFormFields = statusMsg.getBundle();
                        setFragment(statusMsg.getFragType());
                        return null;
                    }
                });

        getFragmentBus().register(new STBusNotify(), new STBusReceiver(){
            public Object onReceive(Object e){
                STBusNotify msg = (STBusNotify) e;
                if (msg != null) {
                    // This exact text is how the flow learns that a back press was not consumed,
                    // and it then asks for confirmation; any other text except the login one goes
                    // to handleBusNotify.
                    if ("ValidateCodeFragmentDidn'tHandleBackPress".equals(msg.getText()) ){
                        showCancelDialog();
                    } else if (LAUNCH_LOGIN_ACTIVITY.equals(msg.getText())){
                        launchLoginActivity();
                    } else {
                        handleBusNotify(msg.getText());
                    }
                }

                return null;
            }
        });
    }

    private void setFragment(int screen) {

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Recorded before the switch, so an unknown id changes mCurrentFrag but commits no
        // transaction and leaves the shown fragment in place.
        mCurrentFrag = screen;
        STBaseFragment fragment = null;

        switch(screen) {
            case SCREEN_CREATE_PASSWORD:
                fragment = CreatePasswordFragment.newInstance(mFormFields);
                break;
            case SCREEN_PROVIDE_EMAILID:
                fragment = ProvideEmailFragment.newInstance(mFormFields);
                // Only the provide-email screen gets a back-stack entry; the other screens replace
                // the container without one.
                transaction.addToBackStack(null);
                break;
            case SCREEN_SECURITY_QUESTIONS:
                fragment = SecurityQuestionFragment.newInstance(mFormFields);
                break;
            case SCREEN_ACCOUNT_UPDATED:
                fragment = AccountUpdateFragment.newInstance(mFormFields);

                break;
            case SCREEN_VALIDATE_SECURITY_ANSWER:
                fragment = ValidateSecurityAnswerFragment.newInstance(mFormFields);
                break;
            case SCREEN_VALIDATE_SECURITY_CODE:
                fragment = ValidateSecurityCodeFragment.newInstance(mFormFields);
                break;
        }
        if (fragment != null) {
            transaction.replace(R.id.fragment_container, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance) {
        super.onSaveInstanceState(savedInstance);
        // Read back in onCreate when the activity is recreated.
        savedInstance.putInt(EXTRA_CURRENT_SCREEN, mCurrentFrag);
        savedInstance.putBundle(EXTRA_BUNDLE, mFormFields);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never pops or finishes directly. The code
        // screen receives STBusBackPressed and can reply through the bus notify above. Other
        // branches record a tracker event for their screen and then show the cancel dialog.
        if(mCurrentFrag ==SCREEN_VALIDATE_SECURITY_CODE){
            getFragmentBus().send(new STBusBackPressed());
        } else if(mCurrentFrag == SCREEN_VALIDATE_SECURITY_ANSWER) {
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                    CLConstants.CLView.STMSecurityQuestionsView, CLConstants.CLControl.CancelButton);
            showCancelDialog();

        } else if(mCurrentFrag == SCREEN_SECURITY_QUESTIONS) {
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                    CLConstants.CLView.STMSecurityQuestionsSetupView, CLConstants.CLControl.BackButton);
            showCancelDialog();

        } else if( (isChangePassword || isResetPassword)&& mCurrentFrag == SCREEN_CREATE_PASSWORD) {
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                    CLConstants.CLView.STMPasswordResetConfirmView, CLConstants.CLControl.BackButton);
            showCancelDialog();

        } else if(mCurrentFrag ==SCREEN_ACCOUNT_UPDATED && !isChangePassword && !isResetPassword) {
            STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                    CLConstants.CLView.STMNewPasswordSuccessView, CLConstants.CLControl.ExitButton);
            showCancelDialog();

        } else {
            showCancelDialog();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case android.R.id.home:
                STMUtil.hideSoftKeyboard(CreatePasswordActivity.this,getCurrentFocus());
                // The toolbar cancel icon goes through the same back logic after hiding the
                // keyboard; the method returns false in every case.
                onBackPressed();
                break;
        }
        return false;
    }

    private void launchLoginActivity() {
        // In change-password mode the login activity is started with NEW_TASK and CLEAR_TOP, and
        // this activity does not call finish here; otherwise it just finishes.
        if(isChangePassword){
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else {
            finish();
        }
    }

    /**
     * Bus notify data callback
     */
    private void handleBusNotify(String data) {

        // With the reset type the flow finishes whatever the text. Otherwise it advances only when
        // a device id exists and the text is CREATE_PASSWORD_SUCCESSFUL; the literal receiver
        // keeps a null mChangePassType from throwing.
        if("athenaNetResetPassword".equalsIgnoreCase(mChangePassType)) {
            finish();
        }
        else if (checkDeviceId() && data.equals(CREATE_PASSWORD_SUCCESSFUL)) {
            STAppControl.getInstance().getInitManager().goNextStep(this);
        }

    }

    /**
     * True only for a non-null, non-empty id; an EPOCException is logged and counts as false.
     */
    private boolean checkDeviceId() {
        boolean flag = false;
        try {
            String deviceId = STAppControl.getInstance().getDeviceManager()
                    .getDeviceId(this);
            if (deviceId != null && !deviceId.isEmpty())
                flag = true;
        } catch (EPOCException e) {
            EPOCLogger.e(CreatePasswordActivity.class.getSimpleName(), "Cannot get device id", e);
            // continue
        }

        return flag;
    }

    private void showCancelDialog() {
        STAlertDialog.Builder builder = new STAlertDialog.Builder(this);
        final STAlertDialog dialog = builder.addPositiveButton(R.string.yes)
                .addNegativeButton(R.string.no)
                .addTitle(R.string.pwd_reset_dlg_title)
                .addText(R.string.pwd_reset_dlg_sub_title).create();

        // Yes leaves the flow through the same path as the login notify.
        dialog.setPositiveButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                launchLoginActivity();
            }
        });

        // No does nothing, so the flow stays on the current screen.
        dialog.setNegativeButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        // The tracker records the dialog each time it is shown.
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(
                CLConstants.CLView.STMCancelCreateAccountView);
        dialog.show(fm, ALERT_EXIT_VERIFICATION);

    }

    private void setToolbarType(){
        // The up affordance is replaced by the cancel icon with an empty title, and the toolbar
        // gets the highlighted color.
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
        setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_cancel);
        getToolbar().setBackgroundColor((getResources().getColor(R.color.highlighted)));

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Fragments learn that the activity has fully resumed through this bus event.
        getFragmentBus().send(new STBusOnPostResume("Post resume"));
    }

}
