/*
 * Password form that serves three flows, chosen by the fragment arguments: change (uses a reset id
 * and token and hides the current-password field), reset (the current field is editable), and
 * create (a temporary password is prefilled and locked). Continue checks that the new and confirm
 * fields match. It then sends either a change-password request or a create-password request; the
 * create request may be followed by a login with the new password. Each success sets mTag and
 * calls handleAsync, and onHandleAsync maps the tag to a screen constant sent in an
 * STBusCreatePwdStatusUpdate. If a tag is still pending when a "Post resume" bus message arrives,
 * it is replayed. mFormFields gathers the new password text to hand to the next screen.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.util.Strings;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusCreatePwdStatusUpdate;
import com.melsanex.stm.bus.STBusOnPostResume;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.auth.NetReqLogin;
import com.melsanex.stm.io.net.regpro.NetReqChangeAthenaNetPassword;
import com.melsanex.stm.io.net.regpro.NetReqCreatePassword;
import com.melsanex.stm.ui.CreatePasswordActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.TextWatcherAdapter;

/**
 * Create password fragment class extends STBaseFragment
 */
public class CreatePasswordFragment extends STBaseFragment {

    /**
     * Fragment-manager tag under which the mismatch dialog is shown.
     */
    private final String ALERT_PASSWORD_NOT_MATCH = "passwordMismatch";
    /**
     * Set in onAttach by casting the host activity; used to build dialogs and to reach the support
     * fragment manager.
     */
    private STBaseFragmentActivity mActivity;
    /**
     * Name of the pending result, set by network callbacks and cleared by onHandleAsync and
     * onPostResume. The "error" value set on failure has no branch in onHandleAsync, so for it
     * that method only hides the progress dialog.
     */
    private String mTag;
    private ProgressDialog mProgress;
    /**
     * Read from the arguments, defaulting to "athenaNetCreatePassword". It is compared
     * case-insensitively with "athenaNetResetPassword" and "athenaNetPasswordExpired" to pick the
     * success tag.
     */
    private String athenaNetPasswordType;
    /**
     * Either isChangePassword or mIsResetPassword switches the title to the "new password" strings
     * and changes which tracking view the continue tap is recorded under.
     */
    private boolean isChangePassword = false;
    private boolean mIsResetPassword = false;
    private View mViewMain = null;
    boolean isPasswordLongEnough = false;
    boolean isUpperCase = false;
    boolean isLowerCase = false;
    boolean hasDigit = false;
    /**
     * Created lazily in updateFormFields; holds "xtraPassword" plus the flow flags added in
     * onHandleAsync, and is handed to the next screen.
     */
    private Bundle mFormFields = null;
    /**
     * Starts as the prefilled temporary password from the arguments, and is overwritten with the
     * current-password field's text at submit.
     */
    private String mTempPassword = "";

    private String mUsername = "";
    /**
     * The token and mPasswordResetId are only filled and sent in the change flow; mUsername goes
     * with every request.
     */
    private String mToken = "";
    private String mPasswordResetId = "";


    public static CreatePasswordFragment newInstance(Bundle args) {
        CreatePasswordFragment fragment = new CreatePasswordFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the host is not an STBaseFragmentActivity.
        mActivity = (STBaseFragmentActivity) activity;

        // The receiver is registered at attach time, so it exists before the view is built.
        setupBus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mViewMain = inflater.inflate(R.layout.frag_create_password, container, false);

        Bundle args = this.getArguments();
        if (args != null) {
            mUsername = args.getString("username");
            mTempPassword = args.getString("xtraPassword");

            // Argument keys are read exactly as written here; a caller using any other spelling
            // gets the default false.
            isChangePassword = args.getBoolean("athenaNetChangePaassword", false);
            mIsResetPassword = args.getBoolean("athenaNetResetPassword", false);
            // With no type given, the flow behaves as create: after the password is created, the
            // user is logged in and moved to SCREEN_PROVIDE_EMAILID.
            athenaNetPasswordType = args.getString("athenaNetPasswordType", "athenaNetCreatePassword");

            if (isChangePassword) {
                // The change flow hides the current-password field and uses the reset id and token
                // instead.
                mViewMain.findViewById(R.id.current_password_edittext).setVisibility(View.GONE);
                mPasswordResetId = args.getString("passwordResetId");
                mToken = args.getString("token");
            } else {
                STFormEditField mCurrent = (STFormEditField) mViewMain.findViewById(R.id.current_password_edittext);
                // In create mode (neither change nor reset), the temporary password is shown under
                // a different label and locked. In reset mode, the field stays editable and starts
                // empty.
                if (!mIsResetPassword) {
                    mCurrent.getLabel().setText(R.string.create_temp_password_hint);
                    mCurrent.setText(mTempPassword);
                    mCurrent.setEnabled(false);
                }
            }
        }

        setTitle();

        setupFields();

        // Run once at creation, so Continue starts disabled while the fields are blank.
        validate();

        return mViewMain;
    }

    private void setupBus() {

        registerBusReceiver(new STBusOnPostResume(), new STBusReceiver() {

            @Override
            public Object onReceive(final Object message) {

                STBusOnPostResume busNotify = (STBusOnPostResume) message;

                // Only a message whose text is exactly "Post resume" replays a pending result.
                if (busNotify.getText().equals("Post resume")) {

                    onPostResume();
                }
                // The receiver's return value is always null here.
                return null;
            }
        });
    }


    /**
     * Set title.
     */
    private void setTitle() {
        TextView titleTextView = (TextView) mViewMain.findViewById(R.id.create_password_title);
        TextView subTitleTextView = (TextView) mViewMain.findViewById(R.id.create_password_sub_title);
        if (isChangePassword || mIsResetPassword) {
            titleTextView.setText(R.string.create_new_password_title);
            subTitleTextView.setText(R.string.create_new_password_welcome_text);
        } else {
            titleTextView.setText(R.string.create_password_title);
            subTitleTextView.setText(R.string.create_password_welcome_text);
        }


    }

    /**
     * Set up the form list items.
     */
    private void setupFields() {

        mViewMain.findViewById(R.id.continue_btn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                //track the continue event
                if (isChangePassword || mIsResetPassword) {
                    // Change and reset taps are tracked under the reset-confirm view; create taps
                    // are tracked under the setup view.
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPasswordResetConfirmView, CLConstants.CLControl.ContinueButton);
                } else {
                    STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPasswordSetupView, CLConstants.CLControl.ContinueButton);

                }
                sendCreatePassword();
            }
        });

        // When any password field loses focus, the new password text is copied into mFormFields.
        View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    updateFormFields();
                }

            }
        };

        TextWatcherAdapter watcherListener = new TextWatcherAdapter() {

            @Override
            public void afterTextChanged(final Editable s) {
                // Each edit re-checks whether Continue may be enabled and refreshes the stored new
                // password.
                validate();
                updateFormFields();
            }
        };

        STFormEditField mNewPassword = (STFormEditField) mViewMain.findViewById(R.id.new_password_edittext);
        // Both inner text fields get R.id.password here; validate, which runs on each edit, later
        // sets the confirm field's inner id to R.id.confirm_password.
        mNewPassword.getTextField().setId(R.id.password);
        mNewPassword.addTextChangedListener(watcherListener);
        mNewPassword.setOnFocusChangeListener(focusListener);

        STFormEditField mConfirmPassword = (STFormEditField) mViewMain.findViewById(R.id.confirm_password_edittext);
        mConfirmPassword.getTextField().setId(R.id.password);
        mConfirmPassword.addTextChangedListener(watcherListener);
        mConfirmPassword.setOnFocusChangeListener(focusListener);

        STFormEditField mCurrentPassword = (STFormEditField) mViewMain.findViewById(R.id.current_password_edittext);
        mCurrentPassword.addTextChangedListener(watcherListener);
        mCurrentPassword.setOnFocusChangeListener(focusListener);
    }

    private void sendCreatePassword() {

        STFormEditField mNewPassword = (STFormEditField) mViewMain.findViewById(R.id.new_password_edittext);
        STFormEditField mConfirmPassword = (STFormEditField) mViewMain.findViewById(R.id.confirm_password_edittext);
        // Exact string comparison: "Abc1" and "Abc2" show the mismatch dialog and return before
        // any request or progress dialog.
        if (!mNewPassword.getText().equals(mConfirmPassword.getText())) {
            showErrorMessage();
            return;
        } else {
            showProgress(true);
        }

        if (isChangePassword) {
            // The confirm text is sent; it equals the new text once the check above has passed.
            NetworkRequest req = new NetReqChangeAthenaNetPassword(mUsername, mConfirmPassword.getText(), mPasswordResetId, mToken).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                @Override
                public void onSuccess(NetworkRequest req, Object response) {
                    // A null response sets no tag, so no next screen follows.
                    if (response != null) {
                        mTag = "onChangePasswordSuccess";
                        handleAsync(mTag, null);
                    }
                }

                @Override
                public boolean onError(NetworkRequest req, STError error) {
                    mTag = "error";
                    showProgress(false);
                    // Error code 91 gets this fragment's own dialog and returns false; every other
                    // code goes to handleError.
                    if (error.getCode() == 91) {
                        showErrorDialog();
                        return false;
                    } else {
                        return handleError(error, req);
                    }
                }
            });
            req.send();


        } else {
            STFormEditField mCurrentPassword = (STFormEditField) mViewMain.findViewById(R.id.current_password_edittext);
            // In create mode this is the locked, prefilled temporary password; in reset mode it is
            // what the user typed.
            mTempPassword = mCurrentPassword.getText();
            NetworkRequest req = new NetReqCreatePassword(mUsername, mConfirmPassword.getText(), mTempPassword).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                @Override
                public void onSuccess(NetworkRequest req, Object response) {
                    if (response != null) {
                        // Only the reset type ends after the create request; every other type goes
                        // on to log in with the new password.
                        if (athenaNetPasswordType.equalsIgnoreCase("athenaNetResetPassword")) {
                            mTag = "onPasswordResetSuccess";
                            handleAsync(mTag, null);
                        } else {
                            sendLoginResquest();
                        }

                    }
                }

                @Override
                public boolean onError(NetworkRequest req, STError error) {
                    mTag = "error";
                    showProgress(false);
                    return handleError(error, req);
                }
            });
            req.send();
        }
    }

    /**
     * Validate.
     *
     * @return true, if successful
     */
    private boolean validate() {
        STFormEditField mNewPassword = (STFormEditField) mViewMain.findViewById(R.id.new_password_edittext);
        mNewPassword.getTextField().setId(R.id.password);
        STFormEditField mConfirmPassword = (STFormEditField) mViewMain.findViewById(R.id.confirm_password_edittext);
        mConfirmPassword.getTextField().setId(R.id.confirm_password);
        boolean validated = true;

        if (mIsResetPassword) {
            STFormEditField mCurrentPassword = (STFormEditField) mViewMain.findViewById(R.id.current_password_edittext);
            boolean isTempPasswordSet = !Strings.isNullOrBlank(mCurrentPassword.getText());
        }

        // Only non-blankness is checked: "a" in both fields enables Continue, while "   " in
        // either disables it. Whether the two fields match is checked at submit.
        validated = (!Strings.isNullOrBlank(mNewPassword.getText())
                && !Strings.isNullOrBlank(mConfirmPassword.getText()));

        mViewMain.findViewById(R.id.continue_btn).setEnabled(validated);

        return validated;
    }

    /**
     * Update form fields.
     */
    private void updateFormFields() {
        if (mFormFields == null) {
            mFormFields = new Bundle();
        }
        STFormEditField mNewPassword = (STFormEditField) mViewMain.findViewById(R.id.new_password_edittext);
        mNewPassword.getTextField().setId(R.id.password);
        // The raw text of the new password field is stored under the same "xtraPassword" key that
        // the arguments use for the temporary password.
        mFormFields.putString("xtraPassword", mNewPassword.getTextField().getText().toString());
    }

    private void sendLoginResquest() {
        STFormEditField mConfirmPassword = (STFormEditField) mViewMain.findViewById(R.id.confirm_password_edittext);
        NetworkRequest req = new NetReqLogin(mUsername, mConfirmPassword.getText()).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest req, Object response) {
                if (response != null) {
                    // The user singleton is set up from the login result before the success tag is
                    // chosen.
                    STUser.initSingeltonUserFromLoad();
                    // The expired type leads to SCREEN_ACCOUNT_UPDATED; any other type reaching
                    // login leads to SCREEN_PROVIDE_EMAILID.
                    if (athenaNetPasswordType.equalsIgnoreCase("athenaNetPasswordExpired")) {
                        mTag = "onPasswordExpiredSuccess";
                        handleAsync(mTag, null);
                    } else {
                        mTag = "onCreatePasswordSuccess";
                        handleAsync(mTag, null);
                    }

                }
            }

            @Override
            public boolean onError(NetworkRequest req, STError error) {
                mTag = "error";
                showProgress(false);
                return handleError(error, req);
            }
        });
        req.send();
    }

    /**
     * Show progress.
     *
     * @param show the show
     */
    private void showProgress(final boolean show) {
        // Showing needs an active fragment. Dismissing needs a dialog that is still showing, and
        // it drops the reference so the next show makes a new dialog.
        if (show && isActive()) {
            mProgress = ProgressDialog.show(getActivity(), "",
                    getResources().getString(R.string.block_progress_txt), true);
            mProgress.show();
        } else if (mProgress != null && mProgress.isShowing() && isActive()) {
            mProgress.dismiss();
            mProgress = null;
        }

    }

    private void showErrorMessage() {

        STAlertDialog dialog = new STAlertDialog.Builder(mActivity)
                .addPositiveButton(R.string.try_again).addTitle(R.string.pwd_not_match_title).addText(
                        R.string.pwd_not_match_sub_title)
                .create();

        // The button does nothing extra: the dialog closes and the user stays on the form to
        // retry.
        dialog.setPositiveButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //Stay here and retry.
            }
        });

        FragmentManager supportFragmentManager = mActivity.getSupportFragmentManager();
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMCancelCreateAccountView);
        dialog.show(supportFragmentManager, ALERT_PASSWORD_NOT_MATCH);
    }

    private void showErrorDialog() {
        // The dialog is skipped when the fragment is not visible.
        if (isVisible()) {
            new STAlertDialog.Builder(mActivity).addPositiveButton(R.string.ok).addTitle(
                    R.string.password_reset_fail_title).addText(R.string.password_reset_fail_title).create().show(
                    mActivity.getSupportFragmentManager(), "CreatePasswordFragment.ChangePasswordError");
        }
    }

    @Override
    public void onHandleAsync(String tag, Bundle data) {
        // The progress dialog is hidden for every tag, including "error".
        showProgress(false);
        if (tag.equals("onPasswordResetSuccess") || tag.equals("onPasswordExpiredSuccess")) {
            // Reset and expired results both go to SCREEN_ACCOUNT_UPDATED, with the reset flag
            // added to the bundle.
            mFormFields.putBoolean("athenaNetResetPassword", mIsResetPassword);
            ((STBaseFragmentActivity) getActivity()).getFragmentBus()
                    .send(new STBusCreatePwdStatusUpdate(CreatePasswordActivity.SCREEN_ACCOUNT_UPDATED, mFormFields));
        } else if (tag.equals("onCreatePasswordSuccess")) {
            ((STBaseFragmentActivity) getActivity()).getFragmentBus()
                    .send(new STBusCreatePwdStatusUpdate(CreatePasswordActivity.SCREEN_PROVIDE_EMAILID, mFormFields));
        } else if (tag.equals("onChangePasswordSuccess")) {
            mFormFields.putBoolean("athenaNetChangePaassword", isChangePassword);
            ((STBaseFragmentActivity) getActivity()).getFragmentBus()
                    .send(new STBusCreatePwdStatusUpdate(CreatePasswordActivity.SCREEN_ACCOUNT_UPDATED, mFormFields));
        }

        // Clearing the tag stops onPostResume from replaying a result that has already been
        // handled.
        mTag = null;
    }

    private void onPostResume() {
        // A tag still set here is delivered only if the fragment is visible; either way, the tag
        // is cleared afterwards.
        if ((mTag != null) && isVisible()) {
            onHandleAsync(mTag, null);
        }
        mTag = null;
    }
}
