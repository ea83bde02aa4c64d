/*
 * Exposes a React Native module that drives the forgot-password flow from JavaScript.
 * performResetPassword first asks the server for the user's security-question record by email.
 * Depending on the answer it opens CreatePasswordActivity, shows an error dialog, or falls through
 * to resetEmail, which requests a reset mail and reports the outcome with a dialog. Progress goes
 * back to JavaScript through two device events, onResetFinish and popScreen, and dialogs are
 * hosted on the activity captured in activityContext at the start of each reset. The error-handler
 * interfaces have empty or constant-returning bodies, so network errors are dealt with only by the
 * listeners here.
 */
package com.melsanex.stm.reactmodule.login;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusShowLoginFrag;
import com.melsanex.stm.data.model.STSecurityQuestionByEmail;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.regpro.NetReqGetSecurityQuestionsByEmail;
import com.melsanex.stm.io.net.regpro.NetReqResetUserPassword;
import com.melsanex.stm.ui.CreatePasswordActivity;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.error.ErrorCode;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;
import com.melsanex.stm.util.STMUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ResetPasswordNativeBridgeModule extends ReactContextBaseJavaModule implements ErrorHandler, ErrorHandlerCallbacks {
    /**
     * Fragment tag shared by the dialogs from showErrorDialog and showPasswordResetError.
     */
    private static final String ERROR_ALERT_TAG = "ResetPasswordFragmentErrorMessage";

    /**
     * Local selectors for the switch in showErrorDialog; they are separate from the server codes
     * in ErrorCode.App that onError compares against.
     */
    private static final int ERROR_EMAIL = 1;
    private static final int ERROR_HTTP = 2;
    private static final int ERROR_PASSWORD_DISABLED_ERROR = 3;
    private static final int ERROR_PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS = 4;
    private boolean enterIsEnabled = false;
    /**
     * Set from getCurrentActivity on each performResetPassword call and used later by the async
     * callbacks and dialogs; the callbacks check that it is non-null and active before touching
     * the UI.
     */
    private STBaseFragmentActivity activityContext;
    private ReactApplicationContext mContext;
    private ProgressDialog mProgress;

    public ResetPasswordNativeBridgeModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to find this module among the native modules.
        return "ResetPasswordNativeBridgeModule";
    }

    @Override
    public boolean handleError(STError stError, Object o) {
        // Returning false here is also what resetEmail's onError hands back to the network layer
        // after a failed reset request.
        return false;
    }

    @Override
    public void onPreHandleError(int i, Object o) {

    }

    @Override
    public void onPostHandleError(int i, Object o) {

    }

    @Override
    public ErrorHandlerCallbacks getCallbacks() {
        return null;
    }

    @Override
    public void onAlertButton(String s, int i, Object o) {

    }

    @ReactMethod
    public void openContactSupportScreen(){
        // Callable from JavaScript; passes the current activity to STMUtil, and that activity may
        // be null when none is in the foreground.
        STMUtil.openEmailSupport(true, getCurrentActivity());
    }

    @ReactMethod
    public void performResetPassword(String email) {
        // The cast throws ClassCastException if the foreground activity is not an
        // STBaseFragmentActivity; a null activity is stored as null, and the callbacks then skip
        // their UI work.
        activityContext= (STBaseFragmentActivity) getCurrentActivity();
        // An empty email sends no request and emits no event, so JavaScript gets no onResetFinish;
        // a null email throws here.
        if (!email.equals("")) {
            enterIsEnabled = false;
            new NetReqGetSecurityQuestionsByEmail(email)
                    .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                @Override
                public void onSuccess(NetworkRequest request, Object data) {
                    // Emitted before any checks, so on success JavaScript leaves its waiting state
                    // even when the activity is gone or the data is null.
                    sendResetFinishEvent();
                    STSecurityQuestionByEmail securityQuestion = (STSecurityQuestionByEmail) data;

                    if (activityContext != null && activityContext.isActive()) {

                        if (securityQuestion != null) {
                            // A non-empty reset id sends the user to CreatePasswordActivity with
                            // the email as the username extra; an empty id falls back to mailing a
                            // reset link instead.
                            if (securityQuestion.getPasswordResetId().length() > 0) {

                                Intent intent = new Intent(getCurrentActivity(), CreatePasswordActivity.class);
                                intent.putExtra("username", email);
                                intent.putExtra("athenaNetChangePaassword",true);
                                activityContext.startActivity(intent);
                            } else {
                                resetEmail(email);
                            }
                        }

                    }
                }

                @Override
                public boolean onError(NetworkRequest request, STError error) {
                    // Codes are matched in order. Enterprise users and disabled reset end the flow
                    // with a dialog, and too many question attempts show the close-to-login
                    // dialog. The no-questions case and every unlisted code fall back to
                    // resetEmail without emitting onResetFinish here; resetEmail emits popScreen
                    // on success or onResetFinish on its own error.
                    int code = error.getCode();

                    if (activityContext != null && activityContext.isActive()) {

                        if (code == ErrorCode.App.PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS) {
                            sendResetFinishEvent();
                            showErrorDialog(ERROR_PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS);

                        } else if (code == ErrorCode.App.MAX_SECURITY_QUESTION_ATTEMPT_REACHED) {
                            sendResetFinishEvent();
                            showPasswordResetError();
                        } else if (code == ErrorCode.App.USER_HAS_NO_SECURITY_QUES_SET) {
                            resetEmail(email);
                        } else if (code == ErrorCode.App.RESET_PASSWORD_DISABLED_ERROR) {
                            sendResetFinishEvent();
                            showErrorDialog(ERROR_PASSWORD_DISABLED_ERROR);
                        } else {
                            resetEmail(email);

                        }
                    } else {
                        // With no live activity no dialog can be shown, so only the finish event
                        // is sent.
                        sendResetFinishEvent();
                    }
                    return false;
                }
            }).send();
        }
    }

    /**
     * Emits onResetFinish with an empty map through the device event emitter, where JavaScript
     * listeners registered for that name receive it.
     */
    private void sendResetFinishEvent() {
        WritableMap params = Arguments.createMap();
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("onResetFinish", params);
    }

    /**
     * Emitted only after a successful reset-mail request, ahead of the success dialog.
     */
    private void sendPopScreenEvent() {
        WritableMap params = Arguments.createMap();
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("popScreen", params);
    }

    private void showErrorDialog(int errorId) {
        // The defaults are the generic error title and the connection-error text, and ERROR_HTTP
        // or any unknown id keeps both. For example, ERROR_PASSWORD_DISABLED_ERROR swaps in
        // password_not_reset_title with the user_has_no_security_ques_set message, while the
        // enterprise case replaces only the message.
        int titleId, messId;

        titleId = R.string.error;
        messId = R.string.connection_error;

        switch (errorId) {
            case ERROR_PASSWORD_DISABLED_ERROR:
                messId = R.string.user_has_no_security_ques_set;
                titleId = R.string.password_not_reset_title;
                break;
            case ERROR_PASSWORD_RESET_NOT_SUPPORT_FOR_ENTERPRISE_USERS:
                messId = R.string.password_reset_not_support_for_enterprise_users;
                break;
            case ERROR_EMAIL:
                messId = R.string.try_entering_your_email_address_again_;
                titleId = R.string.email_not_found;
                break;
            case ERROR_HTTP:
                break;
        }

        STAlertDialog dialog = new STAlertDialog.Builder(activityContext)
                .addPositiveButton(R.string.try_again)
                .addTitle(titleId)
                .addText(messId)
                .create();
        // Needs activityContext to be non-null; every caller checks that it is active first.
        dialog.show(activityContext.getSupportFragmentManager(), ERROR_ALERT_TAG);
    }


    /**
     * True shows an indeterminate spinner unless the activity is finishing; false dismisses it
     * only if one is showing. Requires activityContext to be set.
     */
    private void showProgress(boolean status) {
        if (status && !activityContext.isFinishing()) {
            mProgress = ProgressDialog.show(activityContext, "", "Please wait...", true);
            mProgress.show();
        } else if (mProgress != null && mProgress.isShowing()) {
            EPOCLogger.v("EPOC", "Dialog was showing, and is now cancelled.");
            mProgress.dismiss();
        }
    }
    /**
     * Shown when security-question attempts are exhausted. Its only button, Close, asks the
     * fragment bus to launch the login activity, and does nothing if the bus is null.
     */
    private void showPasswordResetError() {
        STAlertDialog dialog = new STAlertDialog.Builder(activityContext)
                .addNegativeButton(R.string.close)
                .addTitle(R.string.password_reset_error_title)
                .addText(R.string.password_reset_error_txt)
                .create();
        dialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (activityContext.getFragmentBus() != null) {
                    activityContext.getFragmentBus().send(new STBusNotify("launchLoginActivity"));
                }
            }
        });

        dialog.show(activityContext.getSupportFragmentManager(), ERROR_ALERT_TAG);
    }

    /**
     * Same empty-string guard as performResetPassword: an empty address sends nothing and emits no
     * event.
     */
    private void resetEmail(String emailStr) {
        if (!emailStr.equals("")) {
            enterIsEnabled = false;
            new NetReqResetUserPassword(emailStr)
                    .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                        @Override
                        public void onSuccess(NetworkRequest request, Object data) {
                            // The response arrives as an Integer. 0 means the reset mail was sent;
                            // any other value shows the email-not-found dialog while the activity
                            // is live and emits no event.
                            int result = (Integer) data;
                            if (result == 0) {
                                // popScreen goes out before the activity check, so JavaScript pops
                                // its screen even when no dialog can be shown.
                                sendPopScreenEvent();
                                if (activityContext != null && activityContext.isActive()) {
                                    showSuccessDialog(emailStr);
                                }
                            } else if (activityContext != null && activityContext.isActive()) {
                                showErrorDialog(ERROR_EMAIL);
                            }
                        }

                        @Override
                        public boolean onError(NetworkRequest request, STError error) {
                            // Emits onResetFinish first, then returns this module's handleError
                            // result, which is false.
                            sendResetFinishEvent();
                            return handleError(error, request);
                        }
                    }).send();
        }
    }

    private void showSuccessDialog(String email) {
        // The message is the resource text with the email appended directly; no separator is added
        // here.
        String emailMessage = activityContext.getResources().getString(R.string.a_link_to_reset_your_password_was_sent_to);
        STAlertDialog dialog = new STAlertDialog.Builder(activityContext)
                .addPositiveButton(R.string.ok)
                .addTitle(R.string.recovery_email_sent)
                .addText(emailMessage + email)
                .create();

        dialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK routes the host activity to its login screen through the fragment bus.
                activityContext.getFragmentBus().send(new STBusShowLoginFrag(LoginActivity.SCREEN_LOGIN));
            }
        });

        // Uses its own tag, separate from the ERROR_ALERT_TAG of the error dialogs.
        dialog.show(activityContext.getSupportFragmentManager(), "ValidEntry");
    }
}
