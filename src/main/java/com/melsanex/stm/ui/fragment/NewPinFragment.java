/*
 * Drives a four-digit PIN screen that either creates a new PIN in two entries (enter, then
 * confirm) or checks an existing PIN to unlock the app. The mode is recomputed by getState from
 * the current user's stored PIN hash and the first-entry buffer mTempPin, so no separate state
 * field is kept. The pad listener feeds processPin, which either sends a hashed new PIN to the
 * server or asks the security manager to unlock, then posts bus notifications through acceptPin.
 * Delayed handler callbacks reset the pad and description after each attempt. In parallel it shows
 * the user's initials and a round profile photo, taken from a cached file, a stored URL, or a
 * profile fetched through the directory web service.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryAsyncBitMapLoader;
import com.melsanex.directory.net.data.DirectoryAsyncLocalBitmapLoader;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.data.model.STFullProfile;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqReportPinOption;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.io.net.passcode.NetReqDisablePasscode;
import com.melsanex.stm.io.net.passcode.NetReqSetPasscode;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STNewPinDisplay;
import com.melsanex.stm.ui.custom.STNewPinPad;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STFirebasePerformanceManager;
import com.melsanex.stm.util.STMUtil;
import com.facebook.common.internal.ImmutableMap;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both the pin pad's change listener and the directory service listener, so onPinChange
 * and invocationDidFinish are driven by those components rather than called here.
 */
public class NewPinFragment extends STBaseFragment implements
        STNewPinPad.OnPinChangeListener, WebServiceInvocationListener {

    private static final String ALERT_PINWIPE_TAG = "PinFragment.ALERT_PINWIPE_TAG";
    /**
     * Posted by acceptPin(false) after an existing PIN unlocks the app.
     */
    public static final String BUS_PIN_ACCEPTED = "PinFragment.PinAccepted";
    /**
     * Posted by acceptPin(true) once a newly created PIN is saved and the confirmation dialog is
     * dismissed.
     */
    public static final String BUS_PIN_CREATED = "PinFragment.PinCreated";
    /**
     * onPinChange waits until at least this many digits are typed, and only the first four are
     * processed.
     */
    private static final int PIN_LENGTH = 4;
    /**
     * getState only ever returns STATE_PIN_NOT_SET, STATE_PIN_CREATED or STATE_PIN_VALIDATE; the
     * other codes are display states passed to updateDescription to choose text and progress
     * behaviour.
     */
    private static final int STATE_PIN_NOT_SET = 0;
    private static final int STATE_PIN_CREATED = 1;
    private static final int STATE_PIN_WRONG = 2;
    private static final int STATE_PIN_VALIDATE = 3;
    private static final int STATE_PIN_CONFIRM_WRONG = 4;
    private static final int STATE_PIN_SAVED = 5;
    private static final int STATE_PIN_SET_FAILED = 6;
    private static final int STATE_SERVER_ERROR = 7;
    private static final int STATE_PIN_DID_NOT_MATCH = 8;

    private ImageView mPinProfileIcon;
    private TextView mInitials;
    private TextView mDescription;
    private STNewPinPad mPinPad;
    private STNewPinDisplay mNewPinDisplay;
    private TextView mCreateNew;
    private TextView mForgotPin;
    private TextView mPinExpiryLabel;
    private TextView mPinLabel;
    /**
     * Holds the first entry while creating a PIN; while the user has no hash, a non-empty value
     * makes getState return STATE_PIN_CREATED. Every failure path resets it to "" so the flow
     * restarts at the first entry.
     */
    private String mTempPin;
    private boolean mIsPopup;

    private View viewMain;
    private String mProfilePicUrl;
    private Bitmap mPhoto;
    private STUser user;
    protected DirectoryWebServiceManager mWebService;
    private boolean isBitMapLoaderRunning;
    private STBaseFragmentActivity mActivity;
    STFullProfile mFullProfile;
    /**
     * Stores the popup flag under "xtraIsPopup" in the argument bundle, which Android keeps across
     * fragment recreation; onCreateView reads it back.
     */
    public static NewPinFragment newInstance(boolean isPopup) {
        NewPinFragment fragment = new NewPinFragment();
        Bundle args = new Bundle();
        args.putBoolean("xtraIsPopup", isPopup);
        fragment.setArguments(args);
        return fragment;
    }

    public NewPinFragment() {
        viewMain = null;
        mProfilePicUrl = "";
        isBitMapLoaderRunning = false;
        user = null;
        // Passing this as listener routes getProfile responses to invocationDidFinish.
        mWebService = new DirectoryWebServiceManager(this);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.frag_new_pin, container, false);
        viewMain = v;
        // The layout's toolbar is hidden on this screen.
        viewMain.findViewById(R.id.toolbar).setVisibility(View.GONE);

        // Falls back to true if the arguments lack the flag.
        mIsPopup = getArguments().getBoolean("xtraIsPopup", true);
        mFullProfile = new STFullProfile();
        // getState calls mTempPin.equals, so the buffer must be non-null before updateDescription
        // runs below; resetting it here also makes a recreated view start at the first entry.
        mTempPin = "";

        user = STUser.getCurrentUser();
        mPinProfileIcon = (ImageView) v.findViewById(R.id.frag_pin_profile_icon);
        // The placeholder avatar stays until one of the photo callbacks replaces it.
        mPinProfileIcon.setImageResource(R.drawable.bg_avatar_circle_drawer);
        mInitials = (TextView) v.findViewById(R.id.pin_profile_initials);
        mInitials.setVisibility(View.GONE);
        mPinPad = (STNewPinPad) v.findViewById(R.id.frag_pin_pinpad);
        mPinPad.setOnPinChangeListener(this);


        mNewPinDisplay = (STNewPinDisplay) v.findViewById(R.id.frag_new_pin_display);
        // No dots are shown until digits are typed; onPinChange keeps the count in step with the
        // pad.
        mNewPinDisplay.setVisibleDots(0);

        mPinLabel = (TextView) v.findViewById(R.id.frag_pin_label);

        // The creation hint starts hidden; updateDescription(STATE_PIN_NOT_SET) makes it visible.
        mPinLabel.setText(getResources().getString(R.string.pin_create_info));
        mPinLabel.setVisibility(View.GONE);

        mPinExpiryLabel = (TextView) v.findViewById(R.id.frag_pin_expiry_label);
        mPinExpiryLabel.setVisibility(View.GONE);

        mDescription = (TextView) v.findViewById(R.id.frag_new_pin_descr);
        mCreateNew = (TextView) v.findViewById(R.id.frag_create_new);
        mCreateNew.setVisibility(View.GONE);
        mForgotPin = (TextView) v.findViewById(R.id.frag_forgot_pin);
        mForgotPin.setVisibility(View.GONE);

        EPOCLogger.d("PIN", "Num of attempts FROM: " + STAppControl.getInstance().getPreferenceManager().getPinAttempts());
        // When the stored attempt count is exactly 3, the wipe warning is shown and, after 500 ms,
        // the incorrect-PIN text with a cleared, enabled pad; otherwise the text for the current
        // state is set at once.
        if (STAppControl.getInstance().getPreferenceManager().getPinAttempts() == 3) {
            confirmWipePin();
            updateDescriptionWithDelay(STATE_PIN_WRONG);
        } else {
            updateDescription();
        }
        mPinPad.setEnabled(true);
        // Runs after the description is set, because setupUI may clear an expired hash and then
        // re-apply the labels for the resulting state.
        setupUI(v);
        mProfilePicUrl = STAppControl.getInstance().getPreferenceManager().getUserProfilePicUrl();
        // The photo and initials are only loaded when a current user exists.
        if(user != null) {

            setProfilePicPresent();
        }

        stopTracing();
        return v;
    }

    /**
     * Closes three launch and login performance traces, tagging each with an attribute that marks
     * the PIN as enabled before stopping it.
     */
    private void stopTracing() {
        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyApp_Launch, ImmutableMap.of(
                STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueYes));
        STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyApp_Launch);

        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_ExternalUser, ImmutableMap.of(
                STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueYes));
        STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_ExternalUser);

        STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_athenaNet, ImmutableMap.of(
                STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
                STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueYes));
        STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_athenaNet);
    }

    /**
     * The host must be an STBaseFragmentActivity or the cast throws. Reports the setup view when
     * there is no user, or when the user has no hash and no first entry is buffered; otherwise
     * reports the entry view.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (STBaseFragmentActivity) activity;
        setupBus();
        if (STAppControl.getInstance().getSTCLTracker() != null) {
            if (STUser.getCurrentUser() != null) {
                String pinhash = STUser.getCurrentUser().getPinhash();
                if (pinhash == null || pinhash.equals("")) {
                    // The null check matters because onAttach runs before onCreateView first
                    // assigns mTempPin.
                    if (mTempPin == null || mTempPin.equals("")) {
                        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeSetupView);
                    } else {
                        STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeEntryView);
                    }
                } else {
                    STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeEntryView);
                }
            } else {
                STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeSetupView);
            }
        }
    }

    /**
     * Dismisses any progress dialog still showing when the screen pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        showProgress(false);
    }

    /**
     * Reads the expiry setting: 1 to 7 days shows a countdown label, with the singular wording for
     * 1 (e.g. 5 gives pin_expires_days with 5). A value of 0 or -2 treats the PIN as expired: the
     * old hash is saved, the user's hash emptied, labels reset to the creation prompt, and
     * navigation code 4 recorded, which logPinEvent reports as "ExpiredPIN". Any other value
     * leaves the label hidden.
     */
    private void setupUI(View v) {
        int expiryDays = STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay();
        if (expiryDays <= 7 && expiryDays > 0) {
            mPinExpiryLabel.setVisibility(View.VISIBLE);
            if (expiryDays == 1) {
                mPinExpiryLabel.setText(getResources().getString(R.string.pin_expires_day, expiryDays));
            } else {
                mPinExpiryLabel.setText(getResources().getString(R.string.pin_expires_days, expiryDays));
            }
        } else {
            if (expiryDays == 0) {
                //expired
                STAppControl.getInstance().getPreferenceManager().setOldPinhash(STUser.getCurrentUser().getPinhash());
                // With the hash empty, getState now returns STATE_PIN_NOT_SET, so the next entry
                // starts creating a PIN.
                STUser.getCurrentUser().setPinhash("");
                resetState();
                mPinExpiryLabel.setVisibility(View.VISIBLE);
                mPinExpiryLabel.setText(R.string.pin_expired);
                STAppControl.getInstance().setNavigatedFromPinScreen(4);
            } else if (expiryDays == -2) {
                STAppControl.getInstance().getPreferenceManager().setOldPinhash(STUser.getCurrentUser().getPinhash());
                STUser.getCurrentUser().setPinhash("");
                resetState();
                mPinExpiryLabel.setVisibility(View.VISIBLE);
                mPinExpiryLabel.setText(R.string.pin_expired);
                STAppControl.getInstance().setNavigatedFromPinScreen(4);
            }
        }

    }

    private void showTos() {
        TosBottomActionSheet tosSheet = new TosBottomActionSheet();
        tosSheet.show(getFragmentManager(), "TOS");
    }

    /**
     * The parameter receives the raw entered PIN from processPin. If the database is not open yet,
     * the PIN is hashed, the security manager initialised with that hash, the PIN option reported,
     * the database upgraded and the hash stored, in that order. It then posts the accepted
     * notification and locks the pad so no more digits are taken.
     */
    private void handlePinValidated(String hashedPin) {
        EPOCLogger.d("crypto", "correct PIN entered");

        if (!STAppControl.getInstance().getDatabase().isDbOpened()) {
            String newHashedPin = STAppControl.getInstance().getSecurityManager().getHashedPin(hashedPin);
            STAppControl.getInstance().getSecurityManager().initialize(newHashedPin);
            new NetReqReportPinOption(2).send();
            STAppControl.getInstance().upgradeDatabase();
            STAppControl.getInstance().getSecurityManager().setNewPin(newHashedPin, 365);
        }
        acceptPin(false);

        // An expiry setting of -1, -2 or 0 triggers a further database upgrade after acceptance.
        if (STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay() == -1 ||
                STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay() == -2 ||
                STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay() == 0) {
            STAppControl.getInstance().upgradeDatabase();
        }
        mPinPad.setEnabled(false);
        // Resets the dot colour after the successful unlock.
        mNewPinDisplay.setDotsColor(R.drawable.pin_dot_normal);

    }

    /**
     * Called on each pad change. Once four or more digits are present, the pad is disabled so
     * nothing more is typed while processing, and only the first four characters are used; e.g.
     * "12345" is processed as "1234".
     */
    @Override
    public void onPinChange() {
        mNewPinDisplay.setVisibleDots(mPinPad.getPin().length());
        if (validatePin(mPinPad.getPin())) {
            mPinPad.setEnabled(false);
            processPin(mPinPad.getPin().substring(0, PIN_LENGTH));
        }
    }

    /**
     * Checks only the length, not the characters.
     */
    public boolean validatePin(String pin) {
        return (pin.length() >= PIN_LENGTH);
    }

    /**
     * Chooses the action from getState at the moment a full PIN arrives, so the same four digits
     * mean first entry, confirmation or unlock depending on the stored hash and mTempPin.
     */
    public void processPin(final String pin) {
        switch (getState()) {
            case STATE_PIN_NOT_SET:
                // first entry. move on to second.
                mTempPin = pin;
                // After 500 ms the verify prompt appears with a cleared pad; getState then returns
                // STATE_PIN_CREATED because mTempPin is non-empty.
                updateDescriptionWithDelay(STATE_PIN_CREATED);
                break;
            case STATE_PIN_CREATED:
                // second (confirm). if match, save, otherwise reset.
                if (mTempPin.equals(pin)) {
                    // Only the hash produced by the security manager is sent to the server and
                    // later stored; the final variable lets the listener below use it.
                    final String hashedPassword =  STAppControl.getInstance().getSecurityManager().getHashedPin(pin);
                    NetworkRequest request = new NetReqSetPasscode(hashedPassword).setOnResponseListener(
                            new NetworkRequest.NetworkResponseListener() {
                                @Override
                                public void onSuccess(NetworkRequest request, Object resp) {
                                    JSONObject jsonResp = null;
                                    try {
                                        jsonResp = (JSONObject) resp;
                                        // Success needs both errcode 0 and a setPasscode.status
                                        // equal to the string "true"; each other outcome clears
                                        // mTempPin and returns to the first entry.
                                        if (jsonResp.getInt("errcode") == 0) {
                                            if (jsonResp.getJSONObject("setPasscode").getString("status").equals("true")) {
                                                // A saved old hash (set when setupUI found the PIN
                                                // expired) means security is re-initialised, the
                                                // option reported and the database upgraded before
                                                // the new hash is stored; otherwise the hash is only
                                                // stored.
                                                if (STAppControl.getInstance().getPreferenceManager().getOldPinhash() != null) {
                                                    STAppControl.getInstance().getSecurityManager().initialize(hashedPassword);
                                                    new NetReqReportPinOption(2).send();
                                                    STAppControl.getInstance().upgradeDatabase();
                                                    STAppControl.getInstance().getSecurityManager().setNewPin(hashedPassword, 365);
                                                } else {
                                                    STAppControl.getInstance().getSecurityManager().setNewPin(hashedPassword, 365);
                                                }
                                                logPinEvent("PinCreate:Success", null, STAppControl.getInstance().getNavigatedFromPinScreen());
                                                afterPinChange();

                                            } else {
                                                // The server refused the PIN: the failure state
                                                // hides progress, an alert explains the rejection,
                                                // and after 500 ms the pad returns to the
                                                // first-entry prompt.
                                                mTempPin = "";
                                                updateErrorDescription(STATE_PIN_SET_FAILED);
                                                activity().showErrorAlert(getResources().getString(R.string.unique_passcode_error), "Invalid PIN");
                                                logPinEvent("PinCreate:Fail", "InvalidPIN", 0);
                                            }
                                        } else {
                                            mTempPin = "";
                                            // A non-zero errcode shows the server-error text, then
                                            // returns to the first entry after 500 ms.
                                            updateErrorDescription(STATE_SERVER_ERROR);
                                        }
                                    } catch (JSONException ignored) {
                                        EPOCLogger.d("PinFragment");
                                    }

                                }

                                @Override
                                public boolean onError(NetworkRequest networkRequest, STError error) {
                                    // A failed request resets to the first entry in the same way
                                    // as a non-zero errcode.
                                    mTempPin = "";
                                    updateErrorDescription(STATE_SERVER_ERROR);
                                    return false;
                                }
                            });
                    // Progress is shown before sending so it covers the whole round trip; the
                    // SAVED and error states dismiss it.
                    showProgress(true);
                    request.send();
                } else {
                    // Mismatched confirmation: the display shakes, the mismatch text shows, and
                    // after 500 ms the flow restarts at the first entry.
                    mTempPin = "";
                    mNewPinDisplay.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
                    updateErrorDescription(STATE_PIN_DID_NOT_MATCH);
                    logPinEvent("PinCreate:Fail", "IncorrectPIN", 0);
                }
                break;
            case STATE_PIN_VALIDATE:
                // attempt decryption. if failure, prompt again.
                STFirebasePerformanceManager.startTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyAppLaunch_PIN, true);
                STAppControl.getInstance().getSecurityManager().isEncryptionReady();
                // The unlock status picks the branch: 0 accepts the PIN, 1 and 3 count as a wrong
                // entry (3 also shows the wipe warning), and any other value disables the passcode
                // on the server.
                int status = STAppControl.getInstance().getSecurityManager().unlock(pin);
                if (status == 0) {
                    handlePinValidated(pin);
                    logPinEvent("PinAuthenticate:Success", null, 0);
                    // Records the start time under the "PasscodeAuthenticate" label after a
                    // successful unlock.
                    STAppControl.getInstance().setStartTime("PasscodeAuthenticate");
                } else if (status == 1
                ) {
                    mTempPin = "";
                    mNewPinDisplay.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
                    // The incorrect text shows now; after 500 ms the unlock prompt returns with a
                    // cleared, enabled pad.
                    updateDescription(STATE_PIN_WRONG);
                    updateDescriptionWithDelay(STATE_PIN_VALIDATE);
                    logPinEvent("PinAuthenticate:Fail", "WrongPIN", 0);
                } else if (status == 3) {
                    confirmWipePin();
                    mTempPin = "";
                    mNewPinDisplay.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
                    updateDescription(STATE_PIN_WRONG);
                    updateDescriptionWithDelay(STATE_PIN_VALIDATE);
                    logPinEvent("PinAuthenticate:Fail", "WrongPIN", 0);
                } else {
                    // Any other status sends a disable request; a confirmed "true" status logs the
                    // user out, while any other reply shows an error, hides progress and returns
                    // to the unlock prompt after 500 ms.
                    NetReqDisablePasscode netReqDisablePasscode = new NetReqDisablePasscode();
                    NetworkRequest request = netReqDisablePasscode.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                        @Override
                        public void onSuccess(NetworkRequest request, Object resp) {
                            try {
                                JSONObject jsonResp = (JSONObject) resp;
                                if (jsonResp.getInt("errcode") == 0) {
                                    if (jsonResp.getJSONObject("disablePasscode").getString("status").equals("true")) {
                                        EPOCLogger.d("Resetting due to max tries");
                                        STAppControl.getInstance().logout();
                                    } else {
                                        activity().showErrorAlert(getResources().getString(R.string.server_error), "Error");
                                        showProgress(false);
                                        updateDescriptionWithDelay(STATE_PIN_VALIDATE);
                                    }
                                } else {
                                    activity().showErrorAlert(getResources().getString(R.string.server_error), "Error");
                                    showProgress(false);
                                    updateDescriptionWithDelay(STATE_PIN_VALIDATE);
                                }
                            } catch (JSONException e) {
                                EPOCLogger.e("PinFragment", e);
                                showProgress(false);
                                updateDescriptionWithDelay(STATE_PIN_VALIDATE);
                            }
                        }

                        @Override
                        public boolean onError(NetworkRequest networkRequest, STError error) {
                            mTempPin = "";
                            updateDescription(STATE_SERVER_ERROR);
                            updateDescriptionWithDelay(STATE_PIN_VALIDATE);
                            showProgress(false);
                            return false;
                        }
                    });
                    // The request completes asynchronously, so the progress dialog shown next
                    // stays up until one of the callbacks hides it or logout happens.
                    request.send();
                    showProgress(true);
                    logPinEvent("PinAuthenticate:Fail", "MaxPINAttempt", 0);
                    // Code 5 is reported by logPinEvent as "MaxPINAttempt".
                    STAppControl.getInstance().setNavigatedFromPinScreen(5);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds analytics attributes: Mode from the login mode (1 "Atext", 2 "aNet", 3 "SSO"; others
     * omitted), ErrorReason when status is non-null, AuthMode "Manual" for events other than the
     * create-failure name, and NavigatedFrom for codes 1 to 5. E.g. ("PinCreate:Success", null, 4)
     * with login mode 3 gives Mode=SSO, AuthMode=Manual, NavigatedFrom=ExpiredPIN.
     */
    private void logPinEvent(String eventName, String status, int navigatedFrom) {
        HashMap<String, Object> eventAttributes = new HashMap<String, Object>();
        if (STAppControl.getInstance().getSelectedLoginMode() != 0) {
            int loginMode = STAppControl.getInstance().getSelectedLoginMode();
            if (loginMode == 2) {
                eventAttributes.put("Mode", "aNet");
            } else if (loginMode == 1) {
                eventAttributes.put("Mode", "Atext");
            } else if (loginMode == 3) {
                eventAttributes.put("Mode", "SSO");
            }
        }


        if (status != null) {
            eventAttributes.put("ErrorReason", status);
        }
        if (eventName != "PinCreate:Fail") {
            eventAttributes.put("AuthMode", "Manual");
        }
        if (navigatedFrom != 0) {
            if (navigatedFrom == 1) {
                eventAttributes.put("NavigatedFrom", "Login");
            } else if (navigatedFrom == 2) {
                eventAttributes.put("NavigatedFrom", "ForgotPIN");
            } else if (navigatedFrom == 3) {
                eventAttributes.put("NavigatedFrom", "ChangePIN");
            } else if (navigatedFrom == 4) {
                eventAttributes.put("NavigatedFrom", "ExpiredPIN");
            } else if (navigatedFrom == 5) {
                eventAttributes.put("NavigatedFrom", "MaxPINAttempt");
            }
        }
        STMUtil.trackAmplitudeEvent(eventName, eventAttributes);
    }

    /**
     * Runs after the server accepts a new PIN: the SAVED state hides progress, the dots switch to
     * the entered colour and the pad stays locked until the user confirms the dialog.
     */
    private void afterPinChange() {
        updateDescription(STATE_PIN_SAVED);
        mNewPinDisplay.setDotsColor(R.drawable.pin_dot_entered);
        mPinPad.setEnabled(false);

        STAlertDialog errorDialog = new STAlertDialog.Builder(getContext())
                .addPositiveButton(R.string.ok)
                .addText(R.string.pin_changed)
                .create();
        errorDialog.setPositiveButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // On OK the menus are told to update (only if a bus exists), setup is marked
                // complete, and the created notification is posted only if the fragment is still
                // active.
                if (getFragmentBus() != null)
                    getFragmentBus().send(new STBusUpdateMenus(2, 0));
                STAppControl.getInstance().getPreferenceManager().setSetupComplete(true);
                if (isActive()) {
                    acceptPin(true);
                }
                return;
            }
        });
        errorDialog.show(mActivity.getSupportFragmentManager(), "ERROR_FRAGMENT");
    }

    /**
     * Tolerates null so callers can pass the previous photo before any was loaded.
     */
    private void recycle(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    private void setupBus() {
    }

    /**
     * Uses a Handler bound to the calling thread's looper. After 500 ms it sets the text for the
     * given state, clears the pin, hides all dots and re-enables the pad; apart from onCreateView
     * this is the only place in the class that re-enables the pad after a full entry.
     */
    private void updateDescriptionWithDelay(final int state) {
        Handler pinEntryDelayHandler = new Handler();
        pinEntryDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDescription(state);
                mPinPad.resetPin();
                mNewPinDisplay.setVisibleDots(0);
                mPinPad.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Shows the text for whatever getState currently returns.
     */
    private void updateDescription() {
        updateDescription(getState());
    }

    /**
     * Maps a state to screen text. SAVED and SET_FAILED only hide progress, SERVER_ERROR also
     * hides it, and VALIDATE also reveals the create-new and forgot links through setLoginAgain.
     */
    private void updateDescription(int state) {
        switch (state) {
            case STATE_PIN_NOT_SET:
                mDescription.setText(R.string.enter_new_pin);
                mPinLabel.setVisibility(View.VISIBLE);
                break;
            case STATE_PIN_CREATED:
                mPinLabel.setVisibility(View.GONE);
                mDescription.setText(R.string.verify_new_pin);
                break;
            case STATE_PIN_CONFIRM_WRONG:
            case STATE_PIN_WRONG:
                mDescription.setText(R.string.incorrect_pin_entered);
                break;
            case STATE_PIN_VALIDATE:
                mDescription.setText(R.string.enter_pin);

                setLoginAgain();
                break;
            case STATE_PIN_SAVED:
                showProgress(false);
                break;
            case STATE_PIN_SET_FAILED:
                showProgress(false);
                break;
            case STATE_SERVER_ERROR:
                showProgress(false);
                mDescription.setText(R.string.server_error);
                break;
            case STATE_PIN_DID_NOT_MATCH:
                mDescription.setText(R.string.pins_did_not_match);
                break;
            default:
                break;
        }
    }

    /**
     * Returns VALIDATE when the current user has a non-empty hash, CREATED when there is no hash
     * but a first entry is buffered, and NOT_SET otherwise, including a null user. E.g. with an
     * empty hash and mTempPin "1234" the result is CREATED.
     */
    private int getState() {

        int state = STATE_PIN_NOT_SET;
        final STUser user = STUser.getCurrentUser();
        if (user != null) {
            String pinHashed = STUser.getCurrentUser().getPinhash();

            if (pinHashed != null && !pinHashed.equals("")) {
                state = STATE_PIN_VALIDATE;

            } else if (!mTempPin.equals("")) {
                state = STATE_PIN_CREATED;

            }

        } else {
            EPOCLogger.e("PIN", "User is null??");
        }
        return state;
    }

    /**
     * Shows both recovery links, but only the create-new link gets a click handler here.
     * Confirming its dialog sends the disable request, resets and restarts the app, finishes the
     * host activity and opens LoginActivity.
     */
    private void setLoginAgain() {
        mCreateNew.setText(R.string.create_new);
        mCreateNew.setVisibility(View.VISIBLE);
        mForgotPin.setText(R.string.forgot_pin);
        mForgotPin.setVisibility(View.VISIBLE);
        if (mCreateNew != null) {
            mCreateNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    logPinForgotTapEvent();
                    // Code 2 is reported by logPinEvent as "ForgotPIN".
                    STAppControl.getInstance().setNavigatedFromPinScreen(2);

                    STAlertDialog dialog = new STAlertDialog.Builder(activity())
                            .addPositiveButton(R.string.login_alert_button)
                            .addNegativeButton(R.string.cancel)
                            .addText(R.string.create_new_pin_dialog_text)
                            .create();
                    dialog.setPositiveButtonListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            disablePin();
                            STAppControl.getInstance().resetAndRestart();
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                            Intent intent = new Intent(getContext(), LoginActivity.class);
                            getContext().startActivity(intent);
                        }
                    });
                    dialog.show(activity().getSupportFragmentManager(), "");
                }
            });
        }
    }

    /**
     * Uses the same login-mode mapping as logPinEvent, with no other attributes.
     */
    private void logPinForgotTapEvent() {
        HashMap<String, Object> eventAttributes = new HashMap<String, Object>();
        if (STAppControl.getInstance().getSelectedLoginMode() != 0) {
            int loginMode = STAppControl.getInstance().getSelectedLoginMode();
            if (loginMode == 2) {
                eventAttributes.put("Mode", "aNet");
            } else if (loginMode == 1) {
                eventAttributes.put("Mode", "Atext");
            } else if (loginMode == 3) {
                eventAttributes.put("Mode", "SSO");
            }
        }
        STMUtil.trackAmplitudeEvent("PinForgot:Tap", eventAttributes);
    }

    /**
     * Sends the same disable request as the max-attempt path; a "true" status logs out, other
     * replies show a server-error alert. On a network error the pad returns to the unlock prompt
     * after 500 ms.
     */
    private void disablePin() {
        NetReqDisablePasscode netReqDisablePasscode = new NetReqDisablePasscode();
        NetworkRequest request = netReqDisablePasscode.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
            @Override
            public void onSuccess(NetworkRequest request, Object resp) {
                try {
                    JSONObject jsonResp = (JSONObject) resp;
                    if (jsonResp.getInt("errcode") == 0) {
                        if (jsonResp.getJSONObject("disablePasscode").getString("status").equals("true")) {
                            EPOCLogger.d("Resetting due to max tries");
                            STAppControl.getInstance().logout();
                        } else {
                            activity().showErrorAlert(getResources().getString(R.string.server_error), "Error");
                        }
                    } else {
                        activity().showErrorAlert(getResources().getString(R.string.server_error), "Error");
                    }
                } catch (JSONException e) {
                    EPOCLogger.e("PinFragment", e);
                }
            }

            @Override
            public boolean onError(NetworkRequest networkRequest, STError error) {
                mTempPin = "";
                updateDescription(STATE_SERVER_ERROR);
                updateDescriptionWithDelay(STATE_PIN_VALIDATE);
                showProgress(false);
                return false;
            }
        });
        request.send();
    }

    /**
     * Needs an attached activity, because both the builder and the fragment manager come from
     * getActivity().
     */
    private void confirmWipePin() {
        new STAlertDialog.Builder(getActivity())
                .addText(R.string.pin_wipe_alert_content)
                .addPositiveButton(R.string.ok)
                .addTitle(R.string.pin_wipe_alert_title)
                .create()
                .show(getActivity().getSupportFragmentManager(), "pinwipe_confirm_alert");
    }

    /**
     * Called with false after an unlock and true after a new PIN is confirmed;
     * STUser.getCurrentUser() must be non-null here.
     */
    private void acceptPin(boolean newPin) {
        // accept current user's PIN as the correct one
        // for this session.
        STAppControl.getInstance().getSecurityManager().cachePinHash(STUser.getCurrentUser().getPinhash());

        // notify the app that the PIN was created or accepted:
        final String statusMessage;
        statusMessage = newPin ? BUS_PIN_CREATED : BUS_PIN_ACCEPTED;

        // send notification:
        sendBusEvent(new STBusNotify(statusMessage));
    }

    /**
     * The isActive guard matches the one in afterPinChange's dialog handler, so no notification is
     * posted once the fragment is inactive.
     */
    private void acceptNewPin() {
        // schedule acceptance of PIN after 2 seconds:
        Handler pinChangeDelayHandler = new Handler();
        pinChangeDelayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isActive()) acceptPin(true);
            }
        }, 2000);

    }

    /**
     * Shows the error text now, then after 500 ms returns to the first-entry prompt with a cleared
     * pad; used only by the creation path.
     */
    private void updateErrorDescription(int state) {
        updateDescription(state);
        updateDescriptionWithDelay(STATE_PIN_NOT_SET);
    }

    /**
     * Does nothing unless the fragment is active. A show request while the fragment is not visible
     * or the activity is finishing falls through to the hide branch and dismisses any showing
     * dialog. Each show creates a new indeterminate dialog.
     */
    private void showProgress(boolean show) {
        if (isActive()) {

            if (isVisible() && show && !getActivity().isFinishing()) {
                mProgress = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait), true);
                mProgress.show();
            } else if (mProgress != null && mProgress.isShowing()) {

                EPOCLogger.v("EPOC", "Dialog was showing, and is now cancelled.");
                mProgress.dismiss();
            }
        }

    }

    /**
     * Holds the most recently created progress dialog so it can be dismissed later.
     */
    private ProgressDialog mProgress;

    private void resetState() {
        setLabelValue();
    }

    /**
     * Covers only NOT_SET and VALIDATE; in the CREATED state the current text is left unchanged.
     */
    private void setLabelValue() {
        switch (getState()) {
            case STATE_PIN_NOT_SET:
                mDescription.setText(R.string.enter_new_pin);
                mPinLabel.setVisibility(View.VISIBLE);
                break;
            case STATE_PIN_VALIDATE:
                mDescription.setText(R.string.enter_pin);
                setLoginAgain();
                break;
        }
    }

    /**
     * Sets initials first, then picks a photo source in order: the cached file in the app's
     * external pictures directory, the stored URL, or a fresh profile fetch whose response
     * triggers a download.
     */
    private void setProfilePicPresent() {

        updateNameAndInitials();
        if (STMUtil.checkIfLocalFileExists(getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_melsanex.jpg")) {
            DirectoryAsyncLocalBitmapLoader asyncLocalBitmapLoader = new DirectoryAsyncLocalBitmapLoader(mActivity, "photo_melsanex.jpg", asyncLocalBitmapCallback);
            asyncLocalBitmapLoader.execute();
        } else {
            mInitials.setVisibility(View.VISIBLE);
            String url = STAppControl.getInstance().getPreferenceManager().getUserProfilePicUrl();
            // A URL that is null, empty or the text "null" counts as absent.
            boolean isProfilePicUrl = (null != url) && !url.isEmpty() && !url.equalsIgnoreCase("null");
            if (isProfilePicUrl) {
                DirectoryAsyncBitMapLoader asyncBitMapLoader = new DirectoryAsyncBitMapLoader(mActivity, asyncBitMapCallback);
                asyncBitMapLoader.execute(url);
            } else {
                getUserProfile(STUser.getCurrentUser());
            }
        }
    }

    /**
     * Get user's profile from the Network
     *
     */
    private void getUserProfile(STUser user) {
        // When offline nothing is requested and the initials remain the only avatar.
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            isBitMapLoaderRunning = true;
            EPOCLogger.d("Network is connected.  Call getProfile from network");
            String userName = user.getusername();
            String token = user.gettoken();
            HashMap<String, Object> reqParams = new HashMap<>();
            reqParams.put("user", userName);
            reqParams.put("token", token);
            reqParams.put("platform", "15");
            reqParams.put("platformCode", "ATEXT_ANDROID");
            // The response arrives at invocationDidFinish.
            mWebService.getProfile(reqParams, false);
        }
    }

    /**
     * getInitials always returns a string, possibly empty, so the initials view is shown whenever
     * a user and the view exist.
     */
    private void updateNameAndInitials() {
        user = STUser.getCurrentUser();
        if (user != null && mInitials != null) {
            if (getInitials(user.getFirstName(), this.user.getLastName()) != null) {
                mInitials.setText(getInitials(user.getFirstName(), user.getLastName()));
                mInitials.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Upper-cases the first letter of each non-empty name; e.g. ("anna", "lee") gives "AL",
     * ("anna", null) gives "A", and two empty names give "".
     */
    public String getInitials(String firstName, String lastName) {
        return (firstName != null && !firstName.isEmpty() ? firstName.substring(0, 1).toUpperCase() : "") +
                (lastName != null && !lastName.isEmpty() ? lastName.substring(0, 1).toUpperCase() : "");
    }

    // DirectoryAsyncLocalBitmapCallback invoked when the local file is loaded or failure to load
    DirectoryAsyncLocalBitmapLoader.DirectoryAsyncLocalBitmapCallback asyncLocalBitmapCallback = new DirectoryAsyncLocalBitmapLoader.DirectoryAsyncLocalBitmapCallback() {

        // The download-needed flag is cleared even when the activity is gone. The previous photo
        // is recycled before replacement, even when the new bitmap is null, in which case the
        // placeholder and initials are shown.
        @Override
        public void bitmapLoaded(Bitmap bitmap) {
            STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(false);

            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            recycle(mPhoto);
            if (bitmap != null) {
                mPhoto = bitmap;
                mPinProfileIcon.setImageBitmap(ProfilePicLoader.getRoundedBitmap(mPhoto));
                mInitials.setVisibility(View.INVISIBLE);
            } else {
                mPinProfileIcon.setImageResource(R.drawable.bg_avatar_circle_drawer);
                mInitials.setVisibility(View.VISIBLE);
            }
        }
    };

    // DirectoryAsyncBitMapCallback invoked when the file is downloaded or failure to load
    DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback asyncBitMapCallback = new DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback() {

        // Mirrors the local callback, then writes the downloaded bitmap to the same file name
        // setProfilePicPresent checks, so later loads take the local path.
        @Override
        public void bitmapDownloded(Bitmap bitmap) {
            STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(false);

            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            recycle(mPhoto);
            if (bitmap != null) {
                mPhoto = bitmap;
                mPinProfileIcon.setImageBitmap(ProfilePicLoader.getRoundedBitmap(mPhoto));
                mInitials.setVisibility(View.INVISIBLE);

                File file = new File(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_melsanex.jpg");
                // Deletes any earlier file before the new bytes are written.
                if (file.exists()) {
                    file.delete();
                }

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Compresses as PNG at quality 100 into memory before writing.
                mPhoto.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] byteArray = stream.toByteArray();

                // save a file
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(file.getPath());
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    bos.write(byteArray);
                    bos.flush();
                    // Forces the bytes to storage before the stream is closed.
                    fos.getFD().sync();
                    bos.close();
                } catch (IOException e) {
                    EPOCLogger.e("DrawerFragment", "IOException in DirectoryAsyncBitMapCallback.bitmapDownloded()", e);
                } finally {
                    // Closes the file stream even when writing failed; on success the buffered
                    // close has already closed it, and a second close has no effect.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            } else {
                mPinProfileIcon.setImageResource(R.drawable.bg_avatar_circle_drawer);
                mInitials.setVisibility(View.VISIBLE);
            }

        }
    };

    /**
     * Builds a profile from the response, stores its picture URL for later launches, and downloads
     * the picture only while an activity is attached and no cached file exists.
     */
    @Override
    public void invocationDidFinish(Response response, NetError error) {
        DirectoryResponse directoryResponse = (DirectoryResponse) response;
        JSONObject profileJson = directoryResponse.getResponseObj();
        mProfile = new DirectoryProfile(profileJson);
        STAppControl.getInstance().getPreferenceManager().setUserProfilePicUrl(mProfile.getProfilePicUrl());

        if (mActivity != null && !STMUtil.checkIfLocalFileExists(mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_melsanex.jpg")) {
            DirectoryAsyncBitMapLoader asyncBitMapLoader = new DirectoryAsyncBitMapLoader(mActivity, asyncBitMapCallback);
            asyncBitMapLoader.execute(mProfile.getProfilePicUrl());
        }

    }

    /**
     * Holds the most recently fetched directory profile.
     */
    private DirectoryProfile mProfile;

}
