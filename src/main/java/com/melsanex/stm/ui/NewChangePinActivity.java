/*
 * Runs a four-digit PIN change screen. The pin pad reports each keystroke to processPin, which
 * moves a three-step state machine: verify the existing PIN, take a new one, then confirm it. On a
 * confirmed match it either sends the hashed new passcode to the server, or, when the intent asks
 * to switch to the device PIN, asks the server to disable the passcode. Server replies update the
 * stored PIN preference and hand off to changePin, which swaps the stored hashed PIN and finishes
 * with RESULT_OK. The screen also shows the user's initials and a round profile picture, taken
 * from a cached file, a saved URL or a directory profile fetch.
 */
package com.melsanex.stm.ui;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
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
import com.melsanex.stm.data.model.STFullProfile;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqReportPinOption;
import com.melsanex.stm.io.net.colleagues.ProfilePicLoader;
import com.melsanex.stm.io.net.passcode.NetReqDisablePasscode;
import com.melsanex.stm.io.net.passcode.NetReqSetPasscode;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STNewPinDisplay;
import com.melsanex.stm.ui.custom.STNewPinPad;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides hosting the PIN flow, the activity is the listener for directory web service replies,
 * which arrive in invocationDidFinish.
 */
public class NewChangePinActivity extends STBaseFragmentActivity implements WebServiceInvocationListener {

    /**
     * Steps of the PIN state machine. LOCKED checks the existing PIN, ENTER_NEW takes the first
     * entry of the new PIN, and CONFIRM compares a second entry with it.
     */
    private final static int PIN_CHANGE_STATE_LOCKED = 0;
    private final static int PIN_CHANGE_STATE_ENTER_NEW = 1;
    private final static int PIN_CHANGE_STATE_CONFIRM = 2;
    /**
     * processPin acts only when an entry reaches exactly this length. Shorter entries just update
     * the dots and the pin field.
     */
    private final static int MAX_PIN_LENGTH = 4;

    /**
     * Starts locked so the first complete entry is checked against the existing PIN.
     */
    private int mPinState = PIN_CHANGE_STATE_LOCKED;
    /**
     * First entry of the new PIN, held until the confirm step. It is reset to "" on a mismatch or
     * a server error, and set to the device PIN when switching to it.
     */
    private String mTmpPin = "";
    /**
     * The verified existing PIN. changePin and finishPinChangeAfterSuccess hash it together with
     * the new PIN to update the security manager.
     */
    private String mOldPin = "";
    /**
     * Latest entry passed to processPin. After a confirmed match it still holds the new PIN that
     * the change methods hash.
     */
    private String pin = "";
    private STNewPinDisplay mNewPinDisplay;
    private TextView mPinLabel;
    private STNewPinPad mPinPad;
    private ProgressDialog mProgress;
    private ImageView mPinProfileIcon;
    private TextView mInitials;
    private Bitmap mPhoto;
    private DirectoryProfile mProfile;
    private boolean isBitMapLoaderRunning = false;
    private String mProfilePicUrl = "";

    /**
     * Built with this activity as its listener, so getProfile replies come back through
     * invocationDidFinish.
     */
    protected DirectoryWebServiceManager mWebService = new DirectoryWebServiceManager(this);
    STFullProfile mFullProfile = null;
    private STUser user = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_new_pin);
        setupActionBar(TOOLBAR_TYPE_NORMAL);
        setupBus();

        user = STUser.getCurrentUser();
        mNewPinDisplay = (STNewPinDisplay) findViewById(R.id.frag_new_pin_display);
        // No dots are shown until a key is pressed.
        mNewPinDisplay.setVisibleDots(0);
        mPinLabel = (TextView) findViewById(R.id.frag_pin_label);
        mPinLabel.setText(getResources().getString(R.string.pin_create_info));
        // The info label stays hidden until the new-PIN step makes it visible.
        mPinLabel.setVisibility(View.GONE);
        mPinPad = (STNewPinPad) findViewById(R.id.frag_pin_pinpad);
        mPinPad.setOnPinChangeListener(new STNewPinPad.OnPinChangeListener() {

            @Override
            public void onPinChange() {
                // Reads the pad's whole current entry on each change, shows one dot per character,
                // and passes the entry on. processPin ignores it until it has four characters.
                final String pinText = ((STNewPinPad) findViewById(R.id.frag_pin_pinpad)).getPin();
                ((STNewPinDisplay) findViewById(R.id.frag_new_pin_display)).setVisibleDots(pinText.length());
                processPin(pinText);

            }
        });
        mPinProfileIcon = (ImageView) findViewById(R.id.frag_pin_profile_icon);
        mPinProfileIcon.setImageResource(R.drawable.bg_avatar_circle_drawer);

        mInitials = (TextView) this.findViewById(R.id.pin_profile_initials);
        mInitials.setVisibility(View.GONE);

        mPinState = PIN_CHANGE_STATE_LOCKED;
        // The result stays canceled unless a success path sets RESULT_OK, so back, up or exit all
        // report cancellation to the caller.
        setResult(RESULT_CANCELED);

        mProfilePicUrl = STAppControl.getInstance().getPreferenceManager().getUserProfilePicUrl();
        // The profile picture and initials load only when a current user exists.
        if (user != null) {
            setProfilePicPresent();
        }

        // With the device PIN preference there is no app PIN to type. The stored PIN is fed
        // through processPin as if typed, so the locked step validates it without user input.
        if(STUser.getCurrentUser().getPinPref() == STUser.PIN_PREF_DEVICE) {
            processPin(STUser.getCurrentUser().getPin());
        }
        else {
            updatePinPrompt(R.string.enter_existing_pin);
        }
    }


    @Override
    public void onBackPressed() {
        // Finishes without touching the result, so the caller sees RESULT_CANCELED.
        finish();
    }

    @Override
    protected void setupActionBar(int actionBarMode) {
        super.setupActionBar(actionBarMode);
        // Picks the title from intent extras, with setTitleToTurnOn checked first.
        // setTitleToTurnOff also changes how changePin completes.
        if(getIntent().getBooleanExtra("setTitleToTurnOn",false))
            setTitle(getResources().getString(
                    R.string.turn_passcode_on));
        else if(getIntent().getBooleanExtra("setTitleToTurnOff",false))
            setTitle(getResources().getString(
                    R.string.turn_passcode_off));
        else setTitle(getResources().getString(
                R.string.change_pin));
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	        /* handle arrow click here */
        switch (item.getItemId()) {
            case android.R.id.home: /* called when the up affordance/carat in actionbar is pressed */
                finish();
                return true;
            case R.id.exit:
                // Records the cancel control before closing. The result stays canceled.
                STAppControl.getInstance().getSTCLTracker()
                        .trackSelectedControl(CLConstants.CLView.STMPasscodeMenuView, CLConstants.CLControl.CancelButton);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Error path for server failures and mismatched entries. It returns to ENTER_NEW rather than
     * LOCKED because the old PIN is already verified and kept in mOldPin. Clearing mTmpPin makes
     * the next four digits a fresh first entry. The error text shows at once, and after one second
     * it is replaced by the enter-new prompt.
     */
    private void updateErrorDescription(final int textRes) {
        // on error, go back to the "enter new PIN" state
        mPinState = PIN_CHANGE_STATE_ENTER_NEW;
        mTmpPin = "";

        mNewPinDisplay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        // display the error message (where new PIN prompt should show)
        // after a delay, reset the error message with the new PIN prompt

        this.showProgress(false);
        updatePinPrompt(textRes);
        updatePinPromptWithDelay(R.string.enter_new_pin);
    }

    /**
     * Posts work that runs after 1000 ms: it sets the prompt, clears the pad and restores the
     * normal dot colour. The info label reappears only when the prompt is the enter-new one.
     */
    private void updatePinPromptWithDelay(final int txtRes) {
        // after a delay, reset pin prompt to whatever it should be
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // reset pin prompt
                updatePinPrompt(txtRes);
                mPinPad.resetPin();
                mNewPinDisplay.setDotsColor(R.drawable.pin_dot_normal);
                if (txtRes == R.string.enter_new_pin)
                    mPinLabel.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    private void updatePinPrompt(int textResourceId) {
        // The prompt view is looked up on each call rather than held in a field.
        TextView textView = (TextView) findViewById(R.id.frag_new_pin_descr);
        textView.setText(getResources().getString(textResourceId));
    }

    /**
     * Only complete four-character entries drive state changes. Each step reads and writes the
     * shared mPinState, mTmpPin and mOldPin, so the order of assignments below matters.
     */
    private void processPin(String pinString) {
        pin = pinString;
        if (pin.length() == MAX_PIN_LENGTH) {
            switch (mPinState) {
                case PIN_CHANGE_STATE_LOCKED: {
                    // if valid pin, show "enter new PIN" prompt
                    // else show error

                    if (validatePin(pin)) {
                        mOldPin = pin;
                        // Without changeToDevicePin the user moves on to type a new PIN. With it,
                        // no new PIN is typed.
                        if (!getIntent().getBooleanExtra("changeToDevicePin", false)) {
                            mPinState = PIN_CHANGE_STATE_ENTER_NEW;
                            mPinLabel.setVisibility(View.VISIBLE);
                            mPinPad.resetPin();
                            updatePinPrompt(R.string.enter_new_pin);
                            mNewPinDisplay.setDotsColor(R.drawable.pin_dot_normal);
                        } else {
                            // Switching to the device PIN sets and reports the preference before
                            // the server is asked. It then moves to CONFIRM with mTmpPin equal to
                            // the device PIN and calls itself with that same PIN. The entries
                            // match, so that call goes to the disable branch. For example, device
                            // PIN "1234" passes validation, then the nested call compares "1234"
                            // with "1234" and sends the disable request.
                            setPinPreference(STUser.PIN_PREF_DEVICE);
                            mTmpPin = STUser.getCurrentUser().getPin();
                            mPinState = PIN_CHANGE_STATE_CONFIRM;
                            getIntent().getBooleanExtra("setTitleToTurnOff", false);
                            processPin(mTmpPin);
                        }
                    } else {
                        // A wrong existing PIN keeps the screen locked. It shakes the dots, shows
                        // the error, and after one second restores the enter-existing prompt with
                        // a cleared pad.
                        mPinState = PIN_CHANGE_STATE_LOCKED;
                        updatePinPrompt(R.string.incorrect_pin_entered);
                        mNewPinDisplay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                        updatePinPromptWithDelay(R.string.enter_existing_pin);
                    }
                }
                break;
                case PIN_CHANGE_STATE_ENTER_NEW:
                    // save pin
                    mPinLabel.setVisibility(View.GONE);
                    mPinState = PIN_CHANGE_STATE_CONFIRM;
                    // Stores the first entry. After one second the prompt changes to verify and
                    // the pad is cleared for the second entry.
                    mTmpPin = pin;
                    updatePinPromptWithDelay(R.string.verify_new_pin);
                    break;
                case PIN_CHANGE_STATE_CONFIRM:
                    // if pins match, send the new passcode (or disable it) to the server
                    // else error out and return to "enter new PIN" mPinState
                    mPinState = PIN_CHANGE_STATE_LOCKED;
                    if (pin.equals(mTmpPin)) {
                        if (!getIntent().getBooleanExtra("changeToDevicePin", false)) {
                            // Only the hashed PIN is sent in the request.
                            String hashedPin = STAppControl.getInstance().getSecurityManager().getHashedPin(pin);
                            NetworkRequest request = new NetReqSetPasscode(hashedPin).setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                                @Override
                                public void onSuccess(NetworkRequest request, Object responseObject) {
                                    try {
                                        JSONObject jsonObject = (JSONObject) responseObject;
                                        // Success needs errcode 0 and setPasscode.status equal to
                                        // "true". Any other errcode or a JSON parse failure goes
                                        // to the generic server-error path.
                                        int errorCode = ((JSONObject) responseObject).getInt("errcode");
                                        if (errorCode == 0) {
                                            String status = jsonObject.getJSONObject("setPasscode").getString("status");
                                            if (status.equals("true")) {
                                                // The preference becomes the app PIN, then changePin
                                                // either shows the confirmation dialog or finishes
                                                // directly when turning the passcode off.
                                                setPinPreference(STUser.PIN_PREF_STM);
                                                changePin();
                                                showProgress(false);
                                                logPinEvent("PinCreate:Success",null);
                                            } else {
                                                // A false status means the server refused this PIN.
                                                // The flow returns to new-PIN entry with the first
                                                // entry cleared and shows the unique-passcode alert.
                                                mPinState = PIN_CHANGE_STATE_ENTER_NEW;
                                                mTmpPin = "";
                                                updatePinPromptWithDelay(R.string.enter_new_pin);
                                                showProgress(false);
                                                showErrorAlert(getResources().getString(R.string.unique_passcode_error), "Invalid PIN");
                                                logPinEvent("PinCreate:Fail","InvalidPIN");
                                            }
                                        } else {
                                            updateErrorDescription(R.string.server_error);
                                        }
                                    } catch (JSONException e) {
                                        EPOCLogger.d("ChangePinActivity", e);
                                        updateErrorDescription(R.string.server_error);
                                    }

                                }

                                @Override
                                public boolean onError(NetworkRequest request, STError error) {
                                    updateErrorDescription(R.string.server_error);
                                    return false;
                                }
                            });
                            // The progress dialog is shown here and hidden by each reply path
                            // through showProgress(false) or updateErrorDescription.
                            showProgress(true);
                            request.send();
                            STAppControl.getInstance().getSTCLTracker().trackSelected(CLConstants.CLView.STMPasscodeMenuView,"On","passcode");

                        } else {
                            // Disable path. On success the device preference is kept and changePin
                            // runs. Every failure shows an alert, leaves the state LOCKED, and
                            // sets the preference back to the app PIN, undoing the device
                            // preference set before the request.
                            new NetReqDisablePasscode()
                                    .setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
                                        @Override
                                        public void onSuccess(NetworkRequest request, Object responseObject) {
                                            try {
                                                JSONObject jsonObject = (JSONObject) responseObject;
                                                int errorCode = ((JSONObject) responseObject).getInt("errcode");
                                                if (errorCode == 0) {
                                                    String status = jsonObject.getJSONObject("disablePasscode").getString("status");
                                                    if (status.equals("true")) {
                                                        setPinPreference(STUser.PIN_PREF_DEVICE);
                                                        changePin();
                                                    } else {
                                                        showErrorAlert(getResources().getString(R.string.server_error), "Error");
                                                        mPinState = PIN_CHANGE_STATE_LOCKED;
                                                        setPinPreference(STUser.PIN_PREF_STM);
                                                    }
                                                } else {
                                                    showErrorAlert(getResources().getString(R.string.server_error), "Error");
                                                    mPinState = PIN_CHANGE_STATE_LOCKED;
                                                    setPinPreference(STUser.PIN_PREF_STM);
                                                }
                                                showProgress(false);
                                            } catch (JSONException e) {
                                                EPOCLogger.d("ChangePinActivity", e);
                                                showErrorAlert(getResources().getString(R.string.server_error), "Error");
                                                mPinState = PIN_CHANGE_STATE_LOCKED;
                                                setPinPreference(STUser.PIN_PREF_STM);
                                                showProgress(false);
                                            }
                                        }

                                        @Override
                                        public boolean onError(NetworkRequest request, STError error) {
                                            showErrorAlert(getResources().getString(R.string.server_error), "Error");
                                            mPinPad.resetPin();
                                            mPinState = PIN_CHANGE_STATE_LOCKED;
                                            setPinPreference(STUser.PIN_PREF_STM);
                                            showProgress(false);

                                            return false;
                                        }
                                    }).send();

                            // In this branch the progress dialog is shown after send is called.
                            showProgress(true);
                        }


                    } else {

                        // A mismatch shakes the dots and returns to new-PIN entry through
                        // updateErrorDescription, keeping the verified old PIN.
                        mNewPinDisplay.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
                        updateErrorDescription(R.string.pins_did_not_match);
                        logPinEvent("PinCreate:Fail","IncorrectPIN");
                    }
                    break;
            }
        }


    }


    /**
     * Builds properties for an analytics event. Login modes 1, 2 and 3 map to a Mode label, while
     * 0 or any other value adds none. ErrorReason is added only when given. For example, a success
     * in mode 3 records Mode SSO, AuthMode Manual and NavigatedFrom ChangePIN.
     */
    private void logPinEvent(String eventName,String errorReason) {
        HashMap<String, Object> eventProperties = new HashMap<>();
        if(STAppControl.getInstance().getSelectedLoginMode() != 0){
            switch(STAppControl.getInstance().getSelectedLoginMode()){
                case 2:
                    eventProperties.put("Mode", "aNet");
                    break;
                case 1:
                    eventProperties.put("Mode", "Atext");
                    break;
                case 3:
                    eventProperties.put("Mode", "SSO");
                    break;
            }
        }
        if(errorReason != null)
            eventProperties.put("ErrorReason", errorReason);
        if(eventName != "PinCreate:Fail")
            eventProperties.put("AuthMode", "Manual");
        eventProperties.put("NavigatedFrom","ChangePIN");
        STMUtil.trackAmplitudeEvent(eventName,eventProperties);
    }

    public boolean validatePin(String enteredPin) {
        // Delegates the check to the security manager.
        return STAppControl.getInstance().getSecurityManager().validatePin(enteredPin);
    }

    /**
     * Clears mTmpPin first, but keeps pin and mOldPin because they are still needed for hashing.
     * When not turning the passcode off, the stored PIN changes only when the user taps OK on the
     * dialog. When turning it off, the change happens at once and the screen finishes after a
     * delay.
     */
    private void changePin() {
        mTmpPin = "";

        if (!getIntent().getBooleanExtra("setTitleToTurnOff", false)) {
            STAlertDialog alert = new STAlertDialog.Builder(this)
                    .addPositiveButton(R.string.ok)
                    .addText(R.string.pin_changed)
                    .create();
            alert.setPositiveButtonListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishPinChangeAfterSuccess();
                }
            });
            alert.show(getSupportFragmentManager(), "ActivityErrorAlert");
        } else {
            // Replaces the stored hashed old PIN with the hashed new one.
            STAppControl.getInstance().getSecurityManager().changePin(STAppControl.getInstance().getSecurityManager().getHashedPin(mOldPin), STAppControl.getInstance().getSecurityManager().getHashedPin(pin));
            // PIN strings are dropped once they have been hashed into the change.
            mOldPin = null;
            pin = null;
            mTmpPin = null;
            mPinState = PIN_CHANGE_STATE_LOCKED;
            finishPinChange();
        }
    }

    private void finishPinChangeAfterSuccess(){
        // Must run before the fields below are nulled, because it hashes mOldPin and pin.
        STAppControl.getInstance().getSecurityManager().changePin(STAppControl.getInstance().getSecurityManager().getHashedPin(mOldPin), STAppControl.getInstance().getSecurityManager().getHashedPin(pin));
        mOldPin = null;
        pin = null;
        mTmpPin = null;
        mPinState = PIN_CHANGE_STATE_LOCKED;

        // Leaves mTmpPin as an empty string rather than null after the reset.
        mTmpPin = "";

        STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.passcodeChanged,
                CLConstants.CLView.STMPasscodeMenuView,
                "view");
        // RESULT_OK tells the caller the change succeeded.
        setResult(RESULT_OK);
        finish();


    }

    private void setPinPreference(int pinType) {
        // Updates the local preference, then reports it to the server as 1 for the device PIN and
        // 2 otherwise. The report is not awaited.
        STUser.getCurrentUser().setPinPref(pinType);
        new NetReqReportPinOption(pinType==STUser.PIN_PREF_DEVICE?1:2).send();
    }

    private void finishPinChange() {
        mTmpPin = "";

        // Waits one second before recording the change, setting RESULT_OK and finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.passcodeChanged,
                        CLConstants.CLView.STMPasscodeMenuView,
                        "view");
                setResult(RESULT_OK);
                finish();
            }
        }, 1000);
    }

    /**
     * No-op here. onCreate still calls it during setup.
     */
    public void setupBus() {
        // do nothing
    }

    private void showProgress(boolean show) {
        // Does nothing unless the activity is active. A show is skipped while finishing, and a
        // hide acts only when a dialog exists and is showing. mProgress holds the latest dialog,
        // which the hide branch dismisses.
        if (this.isActive()) {
            if (show && !this.isFinishing()) {
                // Show
                mProgress = ProgressDialog.show(NewChangePinActivity.this, "", this.getString(R.string.please_wait), true);
                mProgress.show();
            } else {
                // Hide
                if (mProgress != null && mProgress.isShowing()) {
                    EPOCLogger.v("EPOC", "Dialog was showing, and is now cancelled.");
                    mProgress.dismiss();
                }
            }

        }
    }

    /**
     * Shows a titled message with a single OK button.
     */
    public void showAlert(String msg, String title) {
        STAlertDialog.Builder alertBuilder = new STAlertDialog.Builder(this);
        STAlertDialog errorDialog = alertBuilder.addPositiveButton(R.string.ok).addText(msg).addTitle(title).create();
        errorDialog.show(getSupportFragmentManager(), "ActivityErrorAlert");
    }


    /**
     * Handles a bitmap read from the cached file. The download-needed flag is cleared even if the
     * activity is finishing. Otherwise the old bitmap is recycled before it is replaced, and a
     * null bitmap falls back to the default avatar with the initials visible.
     */
    DirectoryAsyncLocalBitmapLoader.DirectoryAsyncLocalBitmapCallback asyncLocalBitmapCallback = new DirectoryAsyncLocalBitmapLoader.DirectoryAsyncLocalBitmapCallback() {
        @Override
        public void bitmapLoaded(Bitmap bitmap) {
            STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(false);
            if (!NewChangePinActivity.this.isFinishing()) {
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
        }
    };

    /**
     * Handles a downloaded bitmap. It shows the bitmap like the local callback does, then caches
     * it as a file so later screens take the local path in setProfilePicPresent.
     */
    DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback asyncBitMapCallback = new DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback() {
        @Override
        public void bitmapDownloded(Bitmap bitmap) {
            if (!NewChangePinActivity.this.isFinishing()) {
                STAppControl.getInstance().getPreferenceManager().setIsProfilePicDownloadNeeded(false);
                recycle(mPhoto);
                if (bitmap != null) {
                    mPhoto = bitmap;

                    mPinProfileIcon.setImageBitmap(ProfilePicLoader.getRoundedBitmap(mPhoto));
                    mInitials.setVisibility(View.INVISIBLE);

                    // Any earlier cached picture is deleted before it is rewritten.
                    File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_melsanex.jpg");
                    if (file.exists()) {
                        file.delete();
                    }
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Encodes as PNG. That format is lossless, so the quality value of 100 does
                    // not change the output.
                    mPhoto.compress(Bitmap.CompressFormat.PNG, 100, bytes);
                    byte[] byteData = bytes.toByteArray();

                    // cache the downloaded picture locally
                    FileOutputStream fos = null;
                    try {

                        fos = new FileOutputStream(file.getPath());
                        BufferedOutputStream bos = new BufferedOutputStream(fos);
                        bos.write(byteData);
                        bos.flush();
                        // Syncs the file descriptor after flushing so the bytes reach storage
                        // before the stream closes.
                        fos.getFD().sync();
                        bos.close();
                    } catch (IOException e) {
                        EPOCLogger.e("DrawerFragment", "IOException in DirectoryAsyncBitMapCallback.bitmapDownloded()", e);
                    } finally {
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
        }
    };

    private void recycle(Bitmap bitmap) {
        // Frees the bitmap's pixel memory, so callers replace mPhoto right after and never draw
        // the old one again.
        if (bitmap != null)
            bitmap.recycle();
    }

    /**
     * Tries picture sources in order: the cached file, then the saved profile URL, then a
     * directory profile fetch. Initials are set first so they show while any load is pending.
     */
    private void setProfilePicPresent() {

        updateNameAndInitials();
        boolean fileExists = STMUtil.checkIfLocalFileExists(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_melsanex.jpg");
        if (fileExists) {
            DirectoryAsyncLocalBitmapLoader localbitLoader = new DirectoryAsyncLocalBitmapLoader(this, "photo_melsanex.jpg", asyncLocalBitmapCallback);
            localbitLoader.execute();
        } else {
            mInitials.setVisibility(View.VISIBLE);
            String profPiUrl = STAppControl.getInstance().getPreferenceManager().getUserProfilePicUrl();
            // A URL is usable only if it is non-null, non-empty and not the literal text "null".
            // For example, a saved value of "null" goes to the profile fetch.
            boolean picUrlInPref = profPiUrl != null && !profPiUrl.isEmpty() && !profPiUrl.equalsIgnoreCase("null");
            if (picUrlInPref) {
                DirectoryAsyncBitMapLoader bitLoader = new DirectoryAsyncBitMapLoader(this, asyncBitMapCallback);
                bitLoader.execute(profPiUrl);
            } else {
                getUserProfile(STUser.getCurrentUser());
            }
        }
    }

    private void getUserProfile(STUser user) {
        // Without a connection nothing is fetched and the initials stay visible.
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            isBitMapLoaderRunning = true;
            // If network is connected call getProfile
            EPOCLogger.d("Network is connected.  Call getProfile from network");
            String username = user.getusername();
            String userToken = user.gettoken();
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("user", username);
            params.put("token", userToken);
            params.put("platform", "15");
            params.put("platformCode", "ATEXT_ANDROID");

            // The reply arrives in invocationDidFinish because this manager was built with the
            // activity as its listener.
            mWebService.getProfile(params, false);
        }
    }

    private void updateNameAndInitials() {
        // Re-reads the current user, then shows the initials built from the first and last names.
        user = STUser.getCurrentUser();
        if (user != null && mInitials != null) {
            String initials = getInitials(user.getFirstName(), user.getLastName());
            if (initials != null) {

                mInitials.setText(getInitials(user.getFirstName(), user.getLastName()));
                mInitials.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Takes the uppercased first character of each non-null name. For example, "mary" and "jones"
     * give "MJ", a null last name gives "M", and two null names give "".
     */
    public String getInitials(String firstName, String lastName) {
        String result = "";
        if (firstName != null) {
            result += firstName.substring(0, 1).toUpperCase();
        }
        if (lastName != null) {
            result += lastName.substring(0, 1).toUpperCase();
        }

        return result;
    }

    @Override
    public void invocationDidFinish(Response response, NetError error) {
        // Builds the profile from the reply and saves its picture URL, so later screens can
        // download it directly.
        mProfile = new DirectoryProfile(((DirectoryResponse) response).getResponseObj());
        STAppControl.getInstance().getPreferenceManager().setUserProfilePicUrl(mProfile.getProfilePicUrl());
        boolean fileExists = STMUtil.checkIfLocalFileExists(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo_melsanex.jpg");
        // Downloads only if no cached file has appeared meanwhile. The download callback then
        // writes one.
        if (!fileExists)
            new DirectoryAsyncBitMapLoader(this, asyncBitMapCallback).execute(mProfile.getProfilePicUrl());
    }


}
