/*
 * Hosts the login-related screens and swaps between them with `setFragment`, keyed by an int
 * screen code. The current screen is kept in `mCurrentScreen`, saved with the instance state and
 * restored on recreation. Fragments drive navigation in two ways over the fragment bus.
 * `STBusShowLoginFrag` switches the screen directly. `STBusNotify` texts are acted on only when a
 * device id is available; otherwise the text waits in `mfragmentLaunch` until a local
 * "devideIdResponse" broadcast reports success, and it is then replayed. Back handling maps each
 * screen to an earlier screen, the intro activity or registration.
 */
package com.melsanex.stm.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusGetDeviceId;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusShowLoginFrag;
import com.melsanex.stm.data.model.STSSOLoginParams;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.error.AlertFactory;
import com.melsanex.stm.ui.fragment.AthenanetNoEnterpriseAccountFragment;
import com.melsanex.stm.ui.fragment.LoginFragment;
import com.melsanex.stm.ui.fragment.LoginOptionFragment;
import com.melsanex.stm.ui.fragment.RegTosFragment;
import com.melsanex.stm.ui.fragment.ResetPasswordFragment;
import com.melsanex.stm.ui.fragment.SsoFragment;
import com.melsanex.stm.util.STMUtil;
import com.facebook.react.ReactFragment;

import java.util.HashMap;

/**
 * Activity hosting the login related fragments (login, SSO, password reset, TOS, login options).
 */
public class LoginActivity extends STBaseFragmentActivity {

    // Activity contains the following fragments
    public static final int SCREEN_LAUNCH = 0;
    /**
     * Screen codes act as switch keys in `setFragment` and are stored in the saved state, so each
     * must stay distinct.
     */
    public static final int SCREEN_RESET_PASSWORD = 1;
    public static final int SCREEN_LOGIN = 3;
    public static final int SCREEN_TOS = 4;
    public static final int SCREEN_SSO = 5;
    public static final int SCREEN_LOGIN_OPTION = 6;
    public static final int SCREEN_ATHENANET_NO_ENTERPRISE_ACCOUNT = 7;

    /**
     * The same key is read from the launch extras and from the saved instance state.
     */
    public static final String EXTRA_CURRENT_SCREEN = "mCurrentScreen";
    public static final String EXTRA_IS_SCREEN_PART_ONE = "mIsScreenTypePartOne";
    public static final String EXTRA_EPOC_OR_ATHENANET_USER = "mEpocOrAthenaNetUser";

    private int mCurrentScreen = SCREEN_LAUNCH;

    /** whether to finish after a successful login instead of continuing the init flow **/
    private boolean mIsRelogin;
    /** whether going back from the login screen returns to registration */
    private boolean mIsEpocOrAthenaNetUser;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    GetDeviceIdBroadcastReceiver mDeviceIdBroadcastReceiver;
    /**
     * Last `STBusNotify` text waiting for a device id. An empty string means nothing is pending.
     */
    private String mfragmentLaunch = "";
    /**
     * One-shot SSO code passed to `SsoFragment`. It is cleared as soon as that fragment is built.
     */
    private String mRefCode = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mIsRelogin = false;
        mIsEpocOrAthenaNetUser = false;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.getBoolean("xtraIsRelogin")) {
                mIsRelogin = true;
            }
            // On first creation, a "refID" extra forces the SSO screen. On error the failure is logged and an alert
            // is shown. Otherwise "code" takes precedence over "refID", and both are removed from
            // the bundle.
            if (savedInstanceState == null && bundle.containsKey("refID")) {
                // Written into the local extras bundle so the start-screen lookup further down
                // picks `SCREEN_SSO`.
                bundle.putInt(EXTRA_CURRENT_SCREEN, SCREEN_SSO);
                String error = bundle.getString("error");
                if (error != null && !error.isEmpty()) {
                    String error_description = bundle.getString(
                            "error_description", "There is a problem in connecting to server");
                    // On error `mRefCode` stays null, so the SSO fragment is built without a code.
                    logLoginFailEvent(error_description);
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    AlertFactory.getAlert("Login Error", error_description, "OK", null, this).show(
                            fragmentManager, "");
                } else {
                    mRefCode = bundle.getString("refID");
                    // When both are present, "code" wins. For example, refID "A" with code "B"
                    // gives `mRefCode` "B".
                    if (bundle.getString("code") != null)
                        mRefCode = bundle.getString("code");

                    bundle.remove("refID");
                    bundle.remove("code");
                }
            }
        }
        setContentView(R.layout.act_login);
        setupActionBar(TOOLBAR_TYPE_ONBOARDING);

        setupBus();

        // Where to start?
        if (savedInstanceState == null) {

            if (bundle != null) {
                // Extras without a screen key start at `SCREEN_LOGIN`. A launch with no extras at
                // all starts at `SCREEN_LOGIN_OPTION`.
                mCurrentScreen = bundle.getInt(EXTRA_CURRENT_SCREEN, SCREEN_LOGIN);
                mIsEpocOrAthenaNetUser = bundle.getBoolean(EXTRA_EPOC_OR_ATHENANET_USER, false);
            } else {
                // default start at SCREEN_LOGIN_OPTION
                mCurrentScreen = SCREEN_LOGIN_OPTION;
            }
        } else if (savedInstanceState.containsKey(EXTRA_CURRENT_SCREEN)) {
            // Retain state across config change
            mCurrentScreen = savedInstanceState.getInt(EXTRA_CURRENT_SCREEN);
            // `mIsRelogin` is not kept in the saved state. It is re-read from the intent extras on
            // every create.
            mIsEpocOrAthenaNetUser = savedInstanceState.getBoolean(EXTRA_EPOC_OR_ATHENANET_USER, false);
        }

        // restore the frag
        setFragment(mCurrentScreen);

        registerBroadcast();
    }

    private void logLoginFailEvent(String errorReason) {
        HashMap<String, Object> extraParams = new HashMap<String, Object>();

        // Login mode 2 is reported as "aNet"; every other value is reported as "SSO".
        String mode = STAppControl.getInstance().getSelectedLoginMode() == 2 ? "aNet"
                : "SSO";
        extraParams.put("Mode", mode);
        if (errorReason != null && !errorReason.isEmpty()) {
            extraParams.put("ErrorReason", errorReason);
        }

        STSSOLoginParams params = STAppControl.getInstance().getInitManager().getSsoLoginParams();
        if (params != null) {
            extraParams.put("OrganizationName", params.getName());
            // Organization details are added only when SSO login parameters exist.
            extraParams.put("SendOktaIDP", params.isSendOktaIDP());
        }

        STMUtil.trackAmplitudeEvent("Login:Fail", extraParams);

    }

    private void registerBroadcast() {

        mDeviceIdBroadcastReceiver = new GetDeviceIdBroadcastReceiver();
        // This action string must match the one used by whoever broadcasts the device id result.
        IntentFilter intentFilter = new IntentFilter("devideIdResponse");
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext()).registerReceiver(
                mDeviceIdBroadcastReceiver, intentFilter);

    }

    private void setupBus() {
        // A direct screen switch, with no device id check.
        getFragmentBus().register(new STBusShowLoginFrag(), new STBusReceiver() {
            @Override
            public Object onReceive(Object obj) {
                STBusShowLoginFrag sblf = (STBusShowLoginFrag) obj;
                setFragment(sblf.getFragType());
                return null;
            }

        });

        getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
            @Override
            public Object onReceive(Object obj) {
                STBusNotify stBusNotify = (STBusNotify) obj;
                // The text is remembered before handling it, so the broadcast receiver can replay
                // it if the device id is not ready yet.
                mfragmentLaunch = stBusNotify.getText();
                handleBusNotify(stBusNotify.getText());
                return null;
            }
        });
    }

    private boolean checkDeviceId() {

        boolean bDeviceIdExists = false;
        try {
            String deviceId = STAppControl.getInstance().getDeviceManager().getDeviceId(this);
            if (deviceId != null && !deviceId.isEmpty())
                bDeviceIdExists = true;

        } catch (EPOCException e) {
            // A lookup failure counts the same as having no device id.
            EPOCLogger.e("LoginActivity", "Cannot get device id", e);
        }
        return bDeviceIdExists;
    }

    private void showConnectionError() {
        final STAlertDialog.Builder builder = new STAlertDialog.Builder(this);

        builder.addText(R.string.connection_error).addPositiveButton(R.string.ok);

        final STAlertDialog alertDialog = builder.create();
        alertDialog.show(getSupportFragmentManager(), "DeviceIdNetworkError");
    }

    private void handleBusNotify(String text) {
        // Without a device id the event is dropped here but stays pending in `mfragmentLaunch`.
        // Texts not listed below are ignored.
        boolean successInGettingDeviceId = checkDeviceId();

        if (successInGettingDeviceId) {
            if (text.equals("TosAccepted")) {
                // TOS accepted so go to registration
                startRegistration(false);
            } else if (text.equals("LoginFragment.LoginSuccessful")) {
                // On relogin, finish and return to the caller. Otherwise the app init flow
                // continues to its next step.
                if (mIsRelogin) {
                    finish();
                } else {
                    STAppControl.getInstance().getInitManager().goNextStep(LoginActivity.this, false);
                }
            } else if (text.equals("SsoFragment.SsoUnavailable")) {
                setFragment(SCREEN_LOGIN_OPTION);
            } else if (text.equals("launchLoginActivity")) {
                setFragment(SCREEN_LOGIN);
            } else if (text.equals("Launch_Register_Activity")) {
                startRegistration(true);
            } else if (text.equals("Launch_AthenaNet_No_Enterprise_Account")) {
                setFragment(SCREEN_ATHENANET_NO_ENTERPRISE_ACCOUNT);
            }
        }
    }

    private void setFragment(int frag_type) {

        EPOCLogger.d("REGISTER", "Going to set the following fragment as active: " + frag_type);
        FragmentTransaction fragTrxn = getSupportFragmentManager().beginTransaction();
        // The screen is recorded even if the fragment ends up not committed below.
        mCurrentScreen = frag_type;

        Fragment newFrag = null;
        // The action bar is shown again for every screen; only the React login screen hides it.
        getSupportActionBar().show();
        switch (frag_type) {
        case SCREEN_LOGIN:
            if (STAppControl.getInstance().isToggleOn("ATEXT_LOGIN_ENHANCEMENTS")) {
                getSupportActionBar().hide();
                // When the toggle is on, the login screen is a React component. It receives the
                // screen name and the relogin flag as launch options.
                newFrag = new ReactFragment.Builder().setComponentName("App").setLaunchOptions(getIntialPropertiesFor("ExternalUserLogin")).build();
            } else {
                newFrag = LoginFragment.newInstance(mIsRelogin);
            }
            break;
        case SCREEN_RESET_PASSWORD:
            newFrag = new ResetPasswordFragment();
            // Only the password reset screen is added to the back stack.
            fragTrxn.addToBackStack(null);
            break;

        case SCREEN_TOS:
            newFrag = new RegTosFragment();
            break;
        case SCREEN_LOGIN_OPTION:
            newFrag = new LoginOptionFragment();
            break;

        case SCREEN_SSO:
            newFrag = SsoFragment.newInstance(mRefCode);
            // The code is consumed once, so a later SSO screen starts without it.
            mRefCode = null;
            break;
        case SCREEN_ATHENANET_NO_ENTERPRISE_ACCOUNT:
            newFrag = new AthenanetNoEnterpriseAccountFragment();
            break;

        default:
            break;
        }

        // The same message is logged when the type is unknown and when the activity is not active.
        if (newFrag != null && isActive()) {
            fragTrxn.replace(R.id.fragment_container, newFrag);
            fragTrxn.commit();
        } else {
            EPOCLogger.e("Unknown frag type: " + frag_type);
        }
    }

    private Bundle getIntialPropertiesFor(String screenName) {
        Bundle initialProperties = new Bundle();
        initialProperties.putString("screenName", screenName);
        initialProperties.putBoolean("isRelogin", mIsRelogin);
        return initialProperties;
    }

    private void startRegistration(boolean bIsScreenTypePartOne) {

        Intent gotoRegistrationIntent = new Intent(LoginActivity.this, RegisterActivity.class);
        // Clears activities above the registration screen in the task, and this activity finishes
        // right after.
        gotoRegistrationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        gotoRegistrationIntent.putExtra(EXTRA_IS_SCREEN_PART_ONE, bIsScreenTypePartOne);

        startActivity(gotoRegistrationIntent);

        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The relogin flag is not saved here; it is taken from the intent again.
        savedInstanceState.putInt(EXTRA_CURRENT_SCREEN, mCurrentScreen);
        savedInstanceState.putBoolean(EXTRA_EPOC_OR_ATHENANET_USER, mIsEpocOrAthenaNetUser);
    }

    /**
     * Handle the back arrow
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (android.R.id.home == item.getItemId()) {
            // On the launch screen the home arrow does nothing, but the event is still reported as
            // handled.
            if (mCurrentScreen != SCREEN_LAUNCH) {
                STMUtil.hideSoftKeyboard(getApplicationContext(), getCurrentFocus());
                onBackPressed();
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {

        Log.i("****ONBACK***", "onBackPressed");
        // Order matters here. A login screen reached by an existing user goes back to
        // registration, so the later login branch only sees other users.
        if (mCurrentScreen == SCREEN_LOGIN && mIsEpocOrAthenaNetUser) {
            startRegistration(false);
        } else if (mCurrentScreen == SCREEN_ATHENANET_NO_ENTERPRISE_ACCOUNT
                || mCurrentScreen == SCREEN_LOGIN_OPTION) {
            startIntroActivity();
        } else if (mCurrentScreen == SCREEN_LOGIN) {
            // Reached only for `SCREEN_LOGIN`, so the login option screen is shown.
            if (mCurrentScreen == SCREEN_LOGIN) {
                setFragment(SCREEN_LOGIN_OPTION);
            } else if (mCurrentScreen == SCREEN_RESET_PASSWORD) {
                setFragment(SCREEN_LOGIN);
            } else {
                startIntroActivity();
            }
        } else if (mCurrentScreen == SCREEN_SSO) {
            STAppControl.getInstance().getSTCLTracker()
                    .trackSelectedControl(CLConstants.CLView.STMSingleSignOnSubmitView, CLConstants.CLControl.CancelButton);
            setFragment(SCREEN_LOGIN_OPTION);
        } else {
            // Password reset, TOS and any remaining screen are tracked as a password reset cancel
            // and return to the login screen.
            STAppControl.getInstance().getSTCLTracker()
                    .trackSelectedControl(CLConstants.CLView.STMPasswordResetView, CLConstants.CLControl.CancelButton);
            setFragment(SCREEN_LOGIN);
        }
    }

    private void startIntroActivity() {
        Intent intent = new Intent(LoginActivity.this, IntroActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected boolean checkDbAvailable() {
        // Always reports the database as available for this activity.
        return true;
    }

    @Override
    protected void onPinExpired() {
    }

    public class GetDeviceIdBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only when a notify event is pending. Broadcasts that arrive with nothing
            // pending are ignored.
            if (!mfragmentLaunch.isEmpty()) {
                Bundle bundle = intent.getExtras();
                String response = bundle.getString("response");
                // Success replays the pending event, which checks the device id again. Failure
                // tells the fragments and shows a connection error. Any other response just drops
                // the pending event.
                if (response.equalsIgnoreCase("DeviceIdSuccess")) {
                    handleBusNotify(mfragmentLaunch);
                } else if (response.equalsIgnoreCase("DeviceIdFail")) {
                    getFragmentBus().send(new STBusGetDeviceId("DeviceIdFail"));
                    showConnectionError();
                }
                // Cleared after every outcome, so a later broadcast cannot replay the same event.
                mfragmentLaunch = "";
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in `registerBroadcast`, using the same application context.
        LocalBroadcastManager.getInstance(STAppControl.getInstance().getContext())
                .unregisterReceiver(mDeviceIdBroadcastReceiver);
    }
}
