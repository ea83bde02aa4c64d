/*
 * Bridges a React Native login screen to the app's native sign-in flow. JavaScript calls the React
 * methods to start a credential, SSO or browser-based login, and results come back as device
 * events ("onLoginFinish", "hideLoader"). A credential login runs as a callback chain: the login
 * request, then authentication bookkeeping, then completeLogin. completeLogin picks the next step:
 * the terms sheet, password creation, the password-expired alert, or a profile fetch that ends
 * with LOGIN_SUCCESSFUL on the activity's fragment bus. Credentials, the post-auth bundle and the
 * terms flag persist in fields between these asynchronous steps, so performLogin must run first.
 */
package com.melsanex.stm.reactmodule.login;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBus;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusShowLoginFrag;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.auth.NetReqAcceptTos;
import com.melsanex.stm.io.net.auth.NetReqLogin;
import com.melsanex.stm.io.net.colleagues.NetReqReportPinOption;
import com.melsanex.stm.io.net.passcode.NetReqGetPasscode;
import com.melsanex.stm.io.net.regpro.NetReqGetANetUrl;
import com.melsanex.stm.io.net.regpro.NetReqGetFullProfile;
import com.melsanex.stm.ui.CreatePasswordActivity;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.error.DefaultErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandler;
import com.melsanex.stm.ui.error.ErrorHandlerCallbacks;
import com.melsanex.stm.ui.fragment.TosBottomActionSheet;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Acts as its own error-handler callbacks, so errors from requests in this module go to a
 * DefaultErrorHandler whose callbacks point back here.
 */
public class LoginNativeBridgeModule extends ReactContextBaseJavaModule implements ErrorHandler, ErrorHandlerCallbacks {

    private ReactApplicationContext mContext;
    private ProgressDialog mProgress;
    /**
     * Result bundle of the last successful authentication, with userType and isPasswordExpired.
     * completeLogin reads it on every pass, including the one after terms acceptance.
     */
    private Bundle mData;
    private ErrorHandler mErrorHandler = null;
    /**
     * Set once the user accepts the terms in the bottom sheet. This stops completeLogin from
     * showing the sheet again when it runs a second time from reportTosAcceptance or goNext.
     */
    private boolean mHasCompletedTos = false;
    private boolean mBusRegistered = false;
    private final STBus mFragmentBus = new STBus();
    private boolean isTosShown = false;
    private String username;
    private String password;
    private boolean isRelogin;
    /**
     * Notification text posted on the activity's fragment bus when login is fully finished.
     */
    public static final String LOGIN_SUCCESSFUL = "LoginFragment.LoginSuccessful";
    public static final String ATHENA_NET_USERNAME = "username";
    private final String ALERT_PASSWORD_EXPIRATION = "alertPasswordExpiration";

    private STBaseFragmentActivity activityContext;

    public LoginNativeBridgeModule(ReactApplicationContext mContext){
        super(mContext);
        this.mContext = mContext;
    }

    /**
     * Listens for the terms sheet's outcome. Only acceptance moves the login forward; rejection
     * and dismissal just clear the shown flag, so JS gets no further event.
     */
    private void setupBus() {
        registerBusReceiver(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object message) {
                STBusNotify event = (STBusNotify) message;

                // Acceptance shows a progress dialog before reporting it; reportTosAcceptance or
                // goNext dismisses it later.
                if (event.getText().equals("TosBottomActionSheet.TosAccepted")) {
                    mHasCompletedTos = true;
                    isTosShown = false;
                    showProgress("");
                    reportTosAcceptance();
                } else if (event.getText().equals("TosBottomActionSheet.TosRejected")) {
                    isTosShown = false;
                }else if(event.getText().equals("TosBottonSheet.TosDismiss")){
                    isTosShown = false;
                }

                return null;
            }
        });

    }

    /**
     * Emits "onLoginFinish" with a body of {"onLoginFinish": "YES"} or "NO". YES is sent just
     * before any follow-up native UI, such as the terms sheet, the password screens or the expiry
     * alert, appears.
     */
    private void sendLoginDidFinishEvent(boolean status){

        WritableMap messageBody = Arguments.createMap();
        if(messageBody != null) {
            messageBody.putString("onLoginFinish", status ? "YES" : "NO");
        }
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onLoginFinish",messageBody);

    }

    private void sendHideLoaderEvent(){
        WritableMap messageBody = Arguments.createMap();
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("hideLoader", messageBody);
    }

    /**
     * Caches the first current activity it sees and reuses it, even if React later reports a
     * different activity. The cast assumes the host activity is an STBaseFragmentActivity.
     */
    private STBaseFragmentActivity getActivity() {
        if(activityContext == null){
            activityContext = (STBaseFragmentActivity) this.getCurrentActivity();
        }
        return activityContext;
    }

    /**
     * Records terms acceptance on the server only for an authenticated current user, sending the
     * user's EULA and disclaimer text versions. Either way, completeLogin runs again, now with
     * mHasCompletedTos set.
     */
    private void reportTosAcceptance() {
        if (STUser.getCurrentUser() != null && STUser.getCurrentUser().authenticated()) {
            new NetReqAcceptTos(STUser.getCurrentUser().geteulaTextVersion(),
                    STUser.getCurrentUser().getdisclaimerTextVersion())
                    .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                        @Override
                        public void onSuccess(NetworkRequest networkRequest, Object result) {
                            completeLogin();
                        }

                        @Override
                        public boolean onError(NetworkRequest networkRequest, STError error) {
                            dismissProgress();
                            return handleError(error, networkRequest);
                        }
                    }).send();
        } else {
            dismissProgress();
            completeLogin();
        }
    }

    @ReactMethod
    public void openContactSupportScreen(){
        // Called from JS; opens the email support flow from the current activity.
        STMUtil.openEmailSupport(true, getCurrentActivity());
    }

    /**
     * Entry point for username/password login. It sets login mode 1 and starts the timer and
     * analytics event. It then builds the error handler from the current activity and registers
     * the terms bus receiver once. The credentials are stored for launchCreatePassword before the
     * request is sent.
     */
    @ReactMethod
    public void performLogin(String username,String password,boolean isRelogin){

        STAppControl.getInstance().setSelectedLoginMode(1);
        logEvent("Login:Initiate","Atext");
        STAppControl.getInstance().setStartTime("Login");
        mErrorHandler = new DefaultErrorHandler(getActivity(),
                getCallbacks());
        // The receiver is registered only when an activity exists; without one, mBusRegistered
        // stays false and a later call tries again.
        if (!mBusRegistered && getActivity() != null) {
            setupBus();
            mBusRegistered = true;
        }

        this.username = username;
        this.password = password;
        this.isRelogin = isRelogin;
        new NetReqLogin(username, password)
                .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                    @Override
                    public void onSuccess(NetworkRequest networkRequest, Object result) {
                        logEvent("Login:Success","Atext");
                        handlePinoption(result);
                    }

                    @Override
                    public boolean onError(NetworkRequest networkRequest, STError error) {
                        EPOCLogger.v("NOT AUTHENTICATED");
                        logEvent("Login:Fail","Atext");
                        // A failure goes through handleAsync with the server error code; a
                        // non-zero code emits onLoginFinish "NO". The error is then passed to the
                        // error handler.
                        Bundle data = new Bundle();
                        data.putInt("errorCode", error.getCode());
                        handleAsync(data);
                        return handleError(error, networkRequest);
                    }
                }).send();
    }

    /**
     * Runs the login completion synchronously through afterAuthentication, then separately fetches
     * any server-side passcode. The passcode response therefore arrives after completeLogin has
     * already started.
     */
    private void handlePinoption(final Object result) {
        afterAuthentication(result);
        new NetReqGetPasscode().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest networkRequest, Object result) {
                JSONObject pinCode = (JSONObject) result;
                try {
                    // The passcode is adopted only when errcode is 0, the code is under 365 days
                    // old and marked active. For example, noOfDays "300" gives a PIN that expires
                    // in 365 - 300 = 65 days. PIN preference 3 is then set, setup is marked
                    // complete and PIN option 2 is reported.
                    if (pinCode.getInt("errcode") == 0) {
                        JSONObject getPasscodeParams = pinCode.getJSONObject("getPasscode");
                        if (getPasscodeParams != null &&
                                (Integer.valueOf(getPasscodeParams.getString("noOfDays"))) < 365 &&
                                (Integer.valueOf(getPasscodeParams.getString("isActive"))) == 1) {
                            String passcode = getPasscodeParams.getString("passcode");
                            getPasscodeParams.getString("createDt");
                            STUser.getCurrentUser().setPinPref(3);
                            STAppControl.getInstance().getSecurityManager().initialize(passcode);
                            int expiryInDays = 365 - (Integer.valueOf(getPasscodeParams.getString("noOfDays")));
                            STAppControl.getInstance().getSecurityManager().setNewPin(passcode, expiryInDays);
                            STAppControl.getInstance().getPreferenceManager().setSetupComplete(true);
                            new NetReqReportPinOption(2).send();
                        }
                    }
                } catch (Exception e) {
                    EPOCLogger.e("LoginFragment", e);
                }
            }
            @Override
            public boolean onError(NetworkRequest networkRequest, STError error) {
                // Returning false leaves passcode fetch errors to the request's default handling;
                // login is not affected.
                return false;
            }
        }).send();
    }
    /**
     * Assumes the result is a NetReqLogin.LoginResponse. It stores userType and isPasswordExpired
     * in mData for completeLogin, with errorCode 0 so handleAsync takes the success path.
     */
    private void afterAuthentication(final Object result){
        Bundle data = new Bundle();
        data.putInt("errorCode", 0);
        data.putString("userType",((NetReqLogin.LoginResponse) result).userType);
        data.putBoolean("isPasswordExpired",((NetReqLogin.LoginResponse) result).isPasswordExpired);
        mData = data;
        handleAsync(data);
    }

    /**
     * A zero errorCode sets up the user and continues; any other code ends the attempt by emitting
     * onLoginFinish "NO".
     */
    private void handleAsync(Bundle data) {
        int errorCode = data.getInt("errorCode");
        data.getString("athenaError");

        if (errorCode == 0) {
            EPOCLogger.v("AUTHENTICATED");
            // On a relogin with an existing user, only that user's authorization is refreshed.
            // Otherwise the user singleton is rebuilt from stored data.
            if (STUser.getCurrentUser() != null && isRelogin) {
                // relogin the user
                STUser.getCurrentUser().updateAuthorizationFromLogin();
            } else {
                STUser.initSingeltonUserFromLoad();
            }

            if (STUser.getCurrentUser() != null) {
                STUser.getCurrentUser().setLoginMode("Atext");
            }

            // check for TOS acceptances
            completeLogin();
        } else {
            sendLoginDidFinishEvent(false);
        }
    }

    /**
     * Decides the post-login step in priority order: terms sheet, athenaNet password creation,
     * password-expired alert, then the full profile fetch. It can run up to three times in one
     * login: from handleAsync, after terms acceptance, and again from goNext.
     */
    private void completeLogin() {
        boolean isAthenaNetUser = mData != null && mData.getString("userType") != null
                && mData.getString("userType").equalsIgnoreCase("athenaNet");
        // The terms sheet is needed when it hasn't been accepted in this module and either the
        // user hasn't accepted the agreements or the user is an athenaNet user. An athenaNet user
        // therefore sees the sheet first and the password screen on the next pass.
        boolean shouldAcceptTos = !mHasCompletedTos && ((STUser.getCurrentUser() != null &&
                !STUser.getCurrentUser().areAgreementsAccepted())
                || isAthenaNetUser == true);

        STMUtil.setCurrentAppVersion(mContext);
        if (shouldAcceptTos) {
            sendLoginDidFinishEvent(true);
            showTos();
        } else if (isAthenaNetUser == true) {
            sendLoginDidFinishEvent(true);
            launchCreatePassword(false,"athenaNetCreatePassword");
        } else if (mData!=null&&mData.getBoolean("isPasswordExpired")){
            sendLoginDidFinishEvent(true);
            showPasswordExpirationAlert();
        }else if (STUser.getCurrentUser().areAgreementsAccepted()) {
            // The profile fetch result is ignored: success and error both continue to goNext.
            new NetReqGetFullProfile().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {

                @Override
                public void onSuccess(NetworkRequest networkRequest,
                                      Object result) {
                    goNext();
                }

                @Override
                public boolean onError(NetworkRequest networkRequest, STError error) {
                    goNext();
                    return false;
                }
            }).send();

        }
    }

    /**
     * Refreshes the CL user id, then either reruns completeLogin if agreements are still not
     * accepted, or posts LOGIN_SUCCESSFUL on the activity's fragment bus. The progress dialog is
     * dismissed in both cases.
     */
    private void goNext() {
        STAppControl.getInstance().refreshCLUserId();
        if(!STUser.getCurrentUser().areAgreementsAccepted())
            {
            completeLogin();
        } else if (getActivity().getFragmentBus() != null) {
            getActivity().getFragmentBus().send(new STBusNotify(LoginNativeBridgeModule.LOGIN_SUCCESSFUL));
        }
        dismissProgress();
    }

    /**
     * Offers a reset now or later. Reset opens CreatePasswordActivity in reset mode with type
     * "athenaNetPasswordExpired"; the negative listener does nothing further. The popup is tracked
     * as a view before it is shown under the ALERT_PASSWORD_EXPIRATION tag.
     */
    private void showPasswordExpirationAlert() {
       STAlertDialog alertDialog = new STAlertDialog.Builder(getActivity())
                .addPositiveButton(R.string.reset)
                .addNegativeButton(R.string.pd_choice_not_now)
                .addTitle(R.string.pwd_expired_title)
                .addText(R.string.pwd_expired_body).create();
        alertDialog.setPositiveButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchCreatePassword(true,"athenaNetPasswordExpired");
            }
        });
        alertDialog.setNegativeButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        FragmentManager fm = getActivity().getSupportFragmentManager();
        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasswordExpiredPopupView);
        alertDialog.show(fm, ALERT_PASSWORD_EXPIRATION);
    }
    /**
     * Passes the credentials saved by performLogin, so it depends on that call having run.
     */
    private void launchCreatePassword(boolean isPasswordResetCase,String athenaNetPasswordType) {
        Intent intent = new Intent(getActivity(), CreatePasswordActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("username",username);
        // The password travels under the "xtraPassword" key.
        bundle.putString("xtraPassword",password);
        bundle.putBoolean("athenaNetResetPassword", isPasswordResetCase);
        bundle.putString("athenaNetPasswordType",athenaNetPasswordType);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }

    private void showProgress(String info) {
        // Skips the dialog while the activity is finishing, which avoids showing a window on a
        // closing activity. An empty info string falls back to "Authenticating...".
        if (!(getActivity().isFinishing())) {
            mProgress = ProgressDialog.show(getActivity(), "", info.isEmpty() ? "Authenticating..." : info, true);
            mProgress.show();
        }
    }

    private void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    private void showTos() {
        TosBottomActionSheet fragment = new TosBottomActionSheet();
        fragment.show(getActivity().getSupportFragmentManager(), "TOS");
        isTosShown = true;

    }

    /**
     * No-op callbacks: the default error handler calls back here, but this module adds no
     * behaviour before or after errors or on alert buttons.
     */
    @Override
    public void onPreHandleError(int errorType, Object data) {

    }

    @Override
    public void onPostHandleError(int errorType, Object data) {
    }

    @Override
    public void onAlertButton(String data, int buttonResource, Object object) {

    }

    /**
     * Tags the handler with this module and registers it on the activity's fragment bus. With no
     * activity or no handler, it only logs the failure.
     */
    public void registerBusReceiver(Object objectToRegister, STBusReceiver handler) {
        STBaseFragmentActivity activity = getActivity();

        if (activity != null && handler != null) {
            handler.setTag(this);
            activity.getFragmentBus().register(objectToRegister, handler);
        } else {
            EPOCLogger.e("Failed to register STBusReceiver: " + (handler != null ? handler.getClass().getName() : "handler is null"));
        }
    }

    @ReactMethod
    public void openSSOLogin(){
        // Runs on the UI thread. It sets login mode 3 and asks the host activity, through the
        // fragment bus, to show the SSO login screen.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                STAppControl.getInstance().setSelectedLoginMode(3);
                logEvent("Login:Initiate","SSO");
                STAppControl.getInstance().setStartTime("Login");
                sendBusEvent(new STBusShowLoginFrag(LoginActivity.SCREEN_SSO));
            }
        });

    }

    /**
     * Returns false when no activity, and so no bus, is available; in that case the message is
     * dropped.
     */
    public boolean sendBusEvent(Object message) {

        boolean isSent = false;
        if (getFragmentBus() != null) {
            getFragmentBus().send(message);
            isSent = true;
        }

        return isSent;
    }

    public STBus getFragmentBus() {
        if (getActivity() != null) {
            return getActivity().getFragmentBus();
        }

        return null;
    }

    @ReactMethod
    public void goBack(){

        // Runs onBackPressed on the current React activity on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.i("****ONBACK***","Go back from here");

                getCurrentActivity().onBackPressed();
            }
        });
    }

    @ReactMethod
    public void openANetLogin(){
        // Browser-based login, mode 2. It fetches the login URL and opens it externally.
        // hideLoader is emitted on both success and error so the JS spinner always stops.
        STAppControl.getInstance().setSelectedLoginMode(2);
        STAppControl.getInstance().setStartTime("Login");
        new NetReqGetANetUrl().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest networkRequest, Object result) {
                openUrl(result.toString());
                sendHideLoaderEvent();
            }

            @Override
            public boolean onError(NetworkRequest networkRequest, STError error) {
                sendHideLoaderEvent();
                return handleError(error, networkRequest);
            }
        }).send();


    }

    private void openUrl(String url){
        // Null or malformed URLs are only logged. If no app can open a valid URL, a toast is shown
        // instead of crashing.
        if ( url != null && URLUtil.isValidUrl(url) ){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            try{
                getCurrentActivity().startActivity(browserIntent);
            }catch(ActivityNotFoundException ex){
                Toast.makeText(mContext,"Url scheme is not correct to open in any browser",Toast.LENGTH_SHORT).show();
            }

        }else {
            EPOCLogger.e("LoginOptionFragment :  AthenaNet SSO Url is not valid");
        }
    }

    /**
     * Sends an analytics event whose only property is "Mode", for example "Atext" for credentials
     * or "SSO".
     */
    private void logEvent(String eventName, String mode){
        HashMap<String, Object> eventMap = new HashMap<>();
        eventMap.put("Mode", mode);
        STMUtil.trackAmplitudeEvent(eventName, eventMap);
    }

    @Override
    public boolean handleError(STError error, Object data) {
        // Until performLogin creates the handler, errors are not handled here and false is
        // returned.
        if (mErrorHandler != null)
            return mErrorHandler.handleError(error, data);
        return false;
    }

    @Override
    public ErrorHandlerCallbacks getCallbacks() {
        return this;
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module through NativeModules.
        return "LoginNativeBridgeModule";
    }
}
