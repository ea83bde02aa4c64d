/*
 * Drives the sign-in screen: it wires the user ID and password fields and the help links, sends
 * the login request, and steps the user through what must happen after a successful login. A
 * successful NetReqLogin response is packed into a bundle and posted under the "Login response"
 * message, which onHandleAsync turns into a loaded user before completeLogin picks the next step.
 * That step is one of: the terms-of-service sheet, password creation, the expired-password alert,
 * or a full profile fetch that ends in goNext. The terms sheet answers over the bus, and an
 * acceptance is reported to the server before completeLogin runs again. The fields
 * mHasCompletedTos, isTosShown, mData and loggedId carry state between these callbacks and the
 * lifecycle methods.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusShowLoginFrag;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.auth.NetReqAcceptTos;
import com.melsanex.stm.io.net.auth.NetReqLogin;
import com.melsanex.stm.io.net.colleagues.NetReqReportPinOption;
import com.melsanex.stm.io.net.passcode.NetReqGetPasscode;
import com.melsanex.stm.io.net.regpro.NetReqGetFullProfile;
import com.melsanex.stm.ui.CreatePasswordActivity;
import com.melsanex.stm.ui.DebugSettingsActivity;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STFormEditField;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STFirebasePerformanceManager;
import com.melsanex.stm.util.STMUtil;
import com.melsanex.stm.util.TextWatcherAdapter;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Must be hosted by an STBaseFragmentActivity and created through newInstance, because onAttach
 * casts the host and onCreateView reads the arguments.
 */
public class LoginFragment extends STBaseFragment {
    public static final String ATHENA_NET_USERNAME = "username";
    /**
     * Bus text sent by goNext once login has finished and the user's agreements are accepted.
     */
    public static final String LOGIN_SUCCESSFUL = "LoginFragment.LoginSuccessful";
    public static final String SINGLE_SIGN_ON = "LoginFragment.SingleSignOn";

    private View viewMain = null;
    private STFormEditField useridIn = null;
    private STFormEditField passwordIn = null;
    /**
     * Trimmed credentials captured by performLogin; onHandleAsync resets both to empty after every
     * login response, whether it succeeded or failed.
     */
    private volatile String username = "";
    private volatile String password = "";
    /**
     * When true and a current user already exists, a successful login refreshes that user's
     * authorization instead of loading the user singleton anew.
     */
    private boolean isRelogin = false;
    /**
     * Set when the terms sheet is accepted and never cleared in this class, so later completeLogin
     * passes skip the sheet for the rest of the fragment's life.
     */
    private boolean mHasCompletedTos = false;
    /**
     * True while the terms sheet is up; it gates acceptance handling and makes onResume keep the
     * form disabled.
     */
    private boolean isTosShown = false;
    private final String ALERT_PASSWORD_EXPIRATION = "alertPasswordExpiration";
    private STBaseFragmentActivity mActivity = null;
    /**
     * Set after a successful authentication; onStop uses it to re-enable the form once and then
     * clears it.
     */
    private boolean loggedId = false;
    /**
     * Last login response bundle; completeLogin reads userType and isPasswordExpired from it and
     * copes with it being null.
     */
    private Bundle mData;
    /**
     * Only the most recently shown dialog is kept here, so only that one can be dismissed.
     */
    private ProgressDialog mProgress;

    public static LoginFragment newInstance(boolean isRelogin) {
        LoginFragment fragment = new LoginFragment();
        Bundle bundle = new Bundle();
        // onCreateView reads this flag back; without arguments, getArguments returns null and the
        // read there throws.
        bundle.putBoolean("isRelogin", isRelogin);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // A host of any other type throws ClassCastException here.
        mActivity = (STBaseFragmentActivity) context;
        setupBus();
    }

    private void setupBus() {
        registerBusReceiver(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object object) {
                STBusNotify msg = (STBusNotify) object;
                // Message texts are compared exactly, so each must match what the terms sheet
                // sends, spelling included. Only the fragment that showed the sheet acts on its
                // acceptance; one left on the back stack (behind password reset) ignores it.
                if (isTosShown && msg.getText().equals("TosBottomActionSheet.TosAccepted")) {
                    mHasCompletedTos = true;
                    isTosShown = false;
                    // The progress dialog stays up until the acceptance report finishes;
                    // completeLogin or the error path hides it.
                    showProgress(true);

                    reportTosAcceptance();
                } else if (msg.getText().equals("TosBottomActionSheet.TosRejected")) {
                    // Rejecting or dismissing the sheet only re-enables the form so the user can
                    // try again.
                    enableControls(true);
                    isTosShown = false;
                } else if (msg.getText().equals("TosBottonSheet.TosDismiss")) {
                    enableControls(true);
                    isTosShown = false;
                }
                return null;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        viewMain = inflater.inflate(R.layout.frag_login, container, false);
        Bundle bundleFromActivity = getArguments();
        isRelogin = bundleFromActivity.getBoolean("isRelogin");
        setupFields();
        setupDebugEnabled();
        return viewMain;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStop may have re-enabled the form while the sheet stayed up, so the form is disabled
        // again on return.
        if (isTosShown) {
            enableControls(false);
        }
    }

    private void setupDebugEnabled() {
        final TextView debugButton = (TextView) this.viewMain.findViewById(R.id.debug_settings_button);
        Resources res = STAppControl.getInstance().getContext().getResources();
        // The resource is looked up by name at run time; getIdentifier returns 0 if none exists,
        // and getString then throws.
        final int defaultUrlSettingId = res.getIdentifier("server_selection", "string", getContext().getPackageName());
        // parseBoolean gives true only for "true" in any letter case; any other text hides the
        // button.
        boolean testServerDetected = Boolean.parseBoolean(res.getString(defaultUrlSettingId));

        if (testServerDetected) {
            debugButton.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            debugButton.setVisibility(View.INVISIBLE);
        }
    }

    private void enableControls(boolean enabled) {
        useridIn.setEnabled(enabled);
        passwordIn.setEnabled(enabled);
        ((TextView) this.viewMain.findViewById(R.id.debug_settings_button)).setEnabled(enabled);
        ((TextView) this.viewMain.findViewById(R.id.forgot_password_text)).setEnabled(enabled);
        ((Button) this.viewMain.findViewById(R.id.reg_need_help)).setEnabled(enabled);
        // The login button changes only when both fields hold text; otherwise the text watcher's
        // state is kept, so enabling the form never makes an empty form submittable.
        if (!useridIn.getText().isEmpty() && !passwordIn.getText().isEmpty()) {
            this.viewMain.findViewById(R.id.login_btn).setEnabled(enabled);
        }
    }

    private void performLogin() {
        STFirebasePerformanceManager.startTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_ExternalUser, true);
        // Trimmed here, while validate checks untrimmed length, so input of only spaces passes
        // validate and is sent as an empty string.
        username = useridIn.getTextField().getText().toString().trim();
        password = passwordIn.getTextField().getText().toString().trim();
        STAppControl.getInstance().getSTCLTracker().trackSelectedControl(
                CLConstants.CLView.STMLoginView,
                CLConstants.CLControl.SubmitButton,
                username, "username");

        enableControls(false);

        // Disabled explicitly because enableControls skips the button when a field is empty, which
        // can happen when the keyboard triggers the login.
        this.viewMain.findViewById(R.id.login_btn).setEnabled(false);
        NetworkRequest netReq = new NetReqLogin(username, password)
                .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                    @Override
                    public void onSuccess(NetworkRequest netReq, Object data) {
                        logEvent("Login:Success", "Atext");
                        // The success path goes through handlePinoption, which first hands the
                        // result on and then fetches the passcode.
                        handlePinoption(data);
                    }

                    @Override
                    public boolean onError(NetworkRequest netReq, STError error) {
                        EPOCLogger.v("NOT AUTHENTICATED");
                        logEvent("Login:Fail", "Atext");
                        Bundle bundle = new Bundle();
                        // The STError code goes into the bundle, so a nonzero code sends
                        // onHandleAsync down its failure branch.
                        bundle.putInt("errorCode", error.getCode());
                        handleAsync("Login response", bundle);
                        // Whatever handleError returns becomes this listener's result.
                        return handleError(error, netReq);
                    }

                });
        showProgress(true);
        netReq.send();
    }

    private void logEvent(String eventName, String mode) {
        HashMap<String, Object> eventProps = new HashMap<>();
        eventProps.put("Mode", mode);
        // Sends an Amplitude event carrying the login mode under the "Mode" property.
        STMUtil.trackAmplitudeEvent(eventName, eventProps);
    }

    private void afterAuthentication(Object data) {
        // Passes the login result on through handleAsync
        Bundle bundle = new Bundle();
        // An errorCode of 0 is what onHandleAsync treats as success; userType and
        // isPasswordExpired reach completeLogin through mData.
        bundle.putInt("errorCode", 0);
        NetReqLogin.LoginResponse response = (NetReqLogin.LoginResponse) data;
        bundle.putString("userType", response.userType);
        bundle.putBoolean("isPasswordExpired", response.isPasswordExpired);
        handleAsync("Login response", bundle);
        // Marks that onStop must re-enable the form, since the next screen may cover this one with
        // the controls still disabled.
        loggedId = true;

    }

    private void handlePinoption(Object data) {
        // The login result is handed on before the passcode request is sent, so the post-login
        // flow and the PIN setup run independently of each other.
        afterAuthentication(data);
        new NetReqGetPasscode(
        ).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest request, Object data) {
                JSONObject jObj = (JSONObject) data;
                try {
                    int errCode = ((JSONObject) data).getInt("errcode");
                    // A nonzero errcode skips PIN setup and only hides the progress dialog.
                    if (errCode == 0) {
                        JSONObject jsonObj = jObj.getJSONObject("getPasscode");
                        if (jsonObj != null) {
                            int noOfDays = Integer.valueOf(jsonObj.getString("noOfDays")).intValue();
                            // A passcode is adopted only when it is active and less than a year
                            // old; for example, noOfDays 100 gives a PIN valid for 365 - 100 = 265
                            // days, while 365 or more skips setup.
                            if (noOfDays < 365 && Integer.valueOf(jsonObj.getString("isActive")).intValue() == 1) {
                                String password = jsonObj.getString("passcode");
                                jsonObj.getString("createDt");
                                // The server passcode becomes the local PIN: the security manager
                                // is initialized with it, the PIN is set with its remaining days,
                                // setup is marked complete and the choice is reported to the
                                // server.
                                STUser.getCurrentUser().setPinPref(3);
                                STAppControl.getInstance().getSecurityManager().initialize(password);
                                STAppControl.getInstance().getSecurityManager().setNewPin(password, 365 - Integer.valueOf(jsonObj.getString("noOfDays")).intValue());
                                STAppControl.getInstance().getPreferenceManager().setSetupComplete(true);
                                new NetReqReportPinOption(2).send();
                            }
                        }
                        showProgress(false);
                    } else {
                        showProgress(false);
                    }
                } catch (Exception e) {
                    // Missing keys and non-numeric day or active values throw, and they end here,
                    // where they are only logged.
                    EPOCLogger.e("LoginFragment", e);
                }
            }

            @Override
            public boolean onError(NetworkRequest netReq, STError error) {
                // A failed passcode fetch shows a generic server error alert and returns false
                // from the listener.
                activity().showErrorAlert(LoginFragment.this.getResources().getString(R.string.server_error),"Error");
                showProgress(false);
                return false;
            }
        }).send();

    }

    private boolean validate() {
        // Both fields must be non-empty; this drives the login button through the shared text
        // watcher.
        boolean vuserid = (useridIn.getTextField().getText().length() > 0);
        boolean vpassword = passwordIn.getTextField().getText().length() > 0;
        return vuserid && vpassword;
    }

    private void showProgress(boolean showProgressBar) {
        if (isActive()) {
            // A new dialog appears only when the fragment is visible, a show is requested and the
            // activity is not finishing; any other call, including a show request while hidden,
            // falls through to dismissing the current dialog.
            if (isVisible() && showProgressBar && !getActivity().isFinishing()) {
                mProgress = ProgressDialog.show(getActivity(), "", "Authenticating...", true);
                mProgress.show();
            } else if (mProgress != null && mProgress.isShowing()) {
                EPOCLogger.v("EPOC", "Dialog was showing, and is now cancelled.");
                mProgress.dismiss();
            }
        }
    }

    @Override
    public void onHandleAsync(String message, Bundle data) {

        // Only the login response message is handled; any other message is ignored here.
        if (message.equals("Login response")) {
            mData = data;
            int errorCode = data.getInt("errorCode");
            data.getString("athenaError");
            if (errorCode == 0) {
                EPOCLogger.v("AUTHENTICATED");

                // A relogin with an existing user updates that user's authorization; otherwise the
                // singleton is loaded, so a null current user takes the load path even on relogin.
                if (STUser.getCurrentUser() != null && isRelogin) {
                    STUser.getCurrentUser().updateAuthorizationFromLogin();
                } else {
                    STUser.initSingeltonUserFromLoad();
                }

                if (STUser.getCurrentUser() != null) {
                    STUser.getCurrentUser().setLoginMode("Atext");
                }
                completeLogin();

            } else {
                // On failure the form is re-enabled and the password cleared and focused, while
                // the user ID is kept for retry.
                enableControls(true);
                EPOCLogger.v("NOT AUTHENTICATED");
                passwordIn.getTextField().requestFocus();
                passwordIn.getTextField().setText("");
                showProgress(false);
            }
            username = "";
            password = "";
        }
    }

    /**
     * The raw field text, untrimmed, is read again here; resetPassword and type tell the next
     * screen whether an expired password is being reset or a first password is being created.
     */
    private void launchCreatePassword(boolean resetPassword, String type) {
        Intent intent = new Intent(getActivity(), CreatePasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("username", useridIn.getTextField().getText().toString());
        bundle.putString("xtraPassword", passwordIn.getTextField().getText().toString());
        bundle.putBoolean("athenaNetResetPassword", resetPassword);
        bundle.putString("athenaNetPasswordType", type);

        intent.putExtras(bundle);
        startActivity(intent);
        // The form is cleared after the activity starts, so returning to this screen shows empty
        // fields.
        resetFormFields();
    }

    private void resetFormFields() {
        // The form is enabled before the fields are cleared; clearing fires the text watcher,
        // which leaves the login button disabled.
        enableControls(true);
        useridIn.getTextField().setText("");
        passwordIn.getTextField().requestFocus();
        passwordIn.getTextField().setText("");
    }

    private void goNext() {
        // Runs after the full profile request, whether that request succeeded or failed.
        STAppControl.getInstance().refreshCLUserId();

        // If agreements are still not accepted, completeLogin runs again and shows the terms sheet
        // unless it was already accepted in this fragment.
        if (!STUser.getCurrentUser().areAgreementsAccepted()) {
            completeLogin();
        } else {
            // When no fragment bus is available, no success notice is sent.
            if (getFragmentBus() != null) {
                getFragmentBus().send(new STBusNotify(LOGIN_SUCCESSFUL));
            }
        }
        showProgress(false);
    }

    private void setupFields() {
        Button button = (Button) this.viewMain.findViewById(R.id.reg_need_help);
        if (button != null)
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    STMUtil.openEmailSupport(true, getActivity());
                }
            });

        useridIn = (STFormEditField) this.viewMain.findViewById(R.id.act_login_userid);
        // The inner text fields get fixed ids, separate from the ids of their STFormEditField
        // wrappers.
        useridIn.getTextField().setId(R.id.username);
        passwordIn = (STFormEditField) this.viewMain.findViewById(R.id.act_login_password);
        passwordIn.getTextField().setId(R.id.password);


        // Submit on the Enter key or the IME Done action
        TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // IME_NULL comes from a hardware Enter key; acting only on ACTION_DOWN makes one
                // key press give one login rather than one for down and one for up.
                if (actionId == EditorInfo.IME_NULL) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        performLogin();
                    }
                } else if (actionId == EditorInfo.IME_ACTION_DONE) {
                    performLogin();
                }
                // Returning true consumes every editor action, including those that trigger
                // nothing here.
                return true;
            }
        };

        final View mViewLogin = this.viewMain.findViewById(R.id.login_btn);

        // The button starts disabled and is enabled only once validate passes.
        mViewLogin.setEnabled(false);

        // One watcher is shared by both fields, so an edit in either re-checks both.
        TextWatcherAdapter textWatcher = new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(Editable editable) {
                mViewLogin.setEnabled(validate());
            }

        };

        useridIn.getTextField().addTextChangedListener(textWatcher);
        passwordIn.getTextField().addTextChangedListener(textWatcher);
        // Only the password field submits from the keyboard.
        passwordIn.getTextField().setOnEditorActionListener(onEditorActionListener);


        ((TextView) this.viewMain.findViewById(R.id.debug_settings_button)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DebugSettingsActivity.class);
                intent.putExtra("DEBUG_INFO", "Now you can access DebugSettings by tapping on 'athenaText' logo in Launch Screen");
                startActivity(intent);
            }
        });

        ((TextView) this.viewMain.findViewById(R.id.forgot_password_text)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // The reset screen is requested from the activity over its fragment bus; this
                // fragment does no navigation itself.
                STMUtil.trackAmplitudeEvent("ResetPassword:Initiate");
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMLoginView, CLConstants.CLControl.ForgotPasswordButton);

                EPOCLogger.d("REGISTER", "Reset Password to be shown");
                ((STBaseFragmentActivity) getActivity()).getFragmentBus().send(new STBusShowLoginFrag(LoginActivity.SCREEN_RESET_PASSWORD));
            }
        });
        mViewLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performLogin();
            }
        });

    }

    @Override
    public void onAlertButton(String tag, int which, Object data) {
        // Email support opens only for the "negative" tag, in any letter case, together with which
        // equal to 90; other alert callbacks are ignored.
        if (tag.equalsIgnoreCase("negative") && which == 90) {
            STMUtil.openEmailSupport(true, getActivity());
        }
    }

    private void showPasswordExpirationAlert() {
        STAlertDialog dlg = new STAlertDialog.Builder(mActivity).addPositiveButton(R.string.reset).addNegativeButton(R.string.pd_choice_not_now).addTitle(R.string.pwd_expired_title).addText(R.string.pwd_expired_body).create();
        dlg.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPasswordExpiredPopupView, CLConstants.CLControl.ResetButton);

                // Reset starts password creation in reset mode with the expired-password type.
                launchCreatePassword(true, "athenaNetPasswordExpired");
            }
        });
        dlg.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPasswordExpiredPopupView, CLConstants.CLControl.NotNowButton);
                // Not now re-checks the button, but resetFormFields then clears both fields, so
                // the button ends disabled.
                LoginFragment.this.viewMain.findViewById(R.id.login_btn).setEnabled(validate());
                resetFormFields();
            }
        });
        FragmentManager fm = mActivity.getSupportFragmentManager();
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasswordExpiredPopupView);
        // The dialog is shown under the ALERT_PASSWORD_EXPIRATION tag on the host's support
        // fragment manager.
        dlg.show(fm, ALERT_PASSWORD_EXPIRATION);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Runs only once per successful login, because the flag is cleared right after.
        if (loggedId) {
            enableControls(true);
            loggedId = false;
        }
    }

    private void showTos() {
        TosBottomActionSheet bottomSheetDialog = new TosBottomActionSheet();
        bottomSheetDialog.show(getFragmentManager(), "TOS");
        // The flag is set after the sheet is requested, so the bus receiver accepts its
        // TosAccepted message.
        isTosShown = true;
    }

    private void completeLogin() {
        boolean isAthenaNet = false;

        // A userType of "athenaNet" in any letter case marks an athenaNet login; a missing bundle
        // or type counts as not athenaNet.
        if ((mData != null) && (mData.getString("userType") != null) && (mData.getString("userType").equalsIgnoreCase("athenaNet"))) {
            isAthenaNet = true;
        }

        boolean hasTos = false;

        // Once the sheet is accepted it is never shown again; otherwise it is needed while the
        // current user's agreements are unaccepted.
        if (mHasCompletedTos) {
            hasTos = false;
        } else if (STUser.getCurrentUser() != null) {
            hasTos = !STUser.getCurrentUser().areAgreementsAccepted();
        }

        // If athenaNet user then show Terms Of Service
        if (isAthenaNet && !mHasCompletedTos) {
            hasTos = true;
        }

        // Branches are checked in order. For example, an athenaNet user's first pass shows the
        // terms sheet; after acceptance mHasCompletedTos is true, so the next pass goes to
        // password creation.
        STMUtil.setCurrentAppVersion(getContext());

        if (hasTos) {
            showProgress(false);
            showTos();
        } else if (isAthenaNet) {
            showProgress(false);
            launchCreatePassword(false, "athenaNetCreatePassword");
        } else if (mData != null && mData.getBoolean("isPasswordExpired")) {
            showProgress(false);
            showPasswordExpirationAlert();
        } else if (STUser.getCurrentUser().areAgreementsAccepted()) {
            // Existing user login: fetch the full profile, then continue either way

            NetworkRequest getFullProfileRequest = new NetReqGetFullProfile()
                    .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                        // Both outcomes continue to goNext, so a failed profile fetch does not
                        // block login.
                        @Override
                        public void onSuccess(NetworkRequest netReq, Object data) {
                            goNext();
                        }

                        @Override
                        public boolean onError(NetworkRequest netReq, STError error) {
                            goNext();
                            return false;
                        }
                    });
            getFullProfileRequest.send();
        }
    }

    private void reportTosAcceptance() {
        // With no current user, or an unauthenticated one, nothing is reported and completeLogin
        // runs at once; mHasCompletedTos is already true, so the sheet is not shown again.
        if (STUser.getCurrentUser() != null && STUser.getCurrentUser().authenticated()) {
            // Acceptance is reported with the EULA and disclaimer text versions held by the
            // current user.
            NetworkRequest acceptTosRequest = new NetReqAcceptTos(STUser.getCurrentUser().geteulaTextVersion(), STUser.getCurrentUser().getdisclaimerTextVersion())
                    .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                        @Override
                        public void onSuccess(NetworkRequest netReq, Object data) {
                            completeLogin();
                        }

                        @Override
                        public boolean onError(NetworkRequest netReq, STError error) {
                            // On a failed report the progress dialog is hidden and login stops
                            // until the user acts again.
                            showProgress(false);
                            return handleError(error, netReq);
                        }
                    });
            acceptTosRequest.send();
        } else {
            completeLogin();
        }
    }

    @Override
    public CLConstants.CLView getCLViewID() {
        // Tracking identifies this screen as the login view.
        return CLConstants.CLView.STMLoginView;
    }


}
