/*
 * Drives the four-digit passcode screen, which either creates a new passcode or checks an existing
 * one. To create one, the user enters it, re-enters it, and it is saved on the server. getState
 * picks the mode from the current user's stored pin hash and from the pending first entry in
 * mTempPin, and processPin acts on each full entry that the pin pad reports through onPinChange.
 * Messages are set through updateDescription, while updateDescriptionWithDelay clears and
 * re-enables the pad after half a second, so each attempt starts empty. A successful entry ends in
 * a bus notification that says whether the passcode was created or accepted. An unlock result
 * other than 0, 1 or 3 leads to a server request to disable the passcode, followed by a logout.
 */
package com.melsanex.stm.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusUpdateMenus;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqReportPinOption;
import com.melsanex.stm.io.net.passcode.NetReqDisablePasscode;
import com.melsanex.stm.io.net.passcode.NetReqSetPasscode;
import com.melsanex.stm.ui.LoginActivity;
import com.melsanex.stm.ui.STBaseFragmentActivity;
import com.melsanex.stm.ui.custom.STAlertDialog;
import com.melsanex.stm.ui.custom.STPinDisplay;
import com.melsanex.stm.ui.custom.STPinPad;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STFirebasePerformanceManager;
import com.melsanex.stm.util.STMUtil;
import com.facebook.common.internal.ImmutableMap;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PinFragment extends STBaseFragment implements STPinPad.OnPinChangeListener {

	private STBaseFragmentActivity mActivity;
	/**
	 * Read from the "xtraIsPopup" argument in onCreateView, defaulting to true when the argument
	 * is missing.
	 */
	private boolean mIsPopup;

	/**
	 * Derives the mode from stored data. A non-empty pin hash means validate; no hash with a
	 * pending first entry means confirm; otherwise, or with no current user, it means set up.
	 * Needs mTempPin to be non-null, which onCreateView ensures by setting it to "" before the
	 * first call. Example: an empty hash and mTempPin "1234" give STATE_PIN_CREATED.
	 */
	private int getState() {
		STUser user = STUser.getCurrentUser();

		int state = STATE_PIN_NOT_SET;

		if (user != null) {

			String pinHash = STUser.getCurrentUser().getPinhash();

			if ( pinHash == null || pinHash.equals("") ) {

				if (!mTempPin.equals("")) {
					state = STATE_PIN_CREATED;
				}

			} else {

				state = STATE_PIN_VALIDATE;
			}
		} else {
			EPOCLogger.e("PIN", "User is null??");
		}

		return state;
	}

	/**
	 * getState only ever yields NOT_SET, CREATED or VALIDATE; the other values are used only to
	 * pick the message in updateDescription(int).
	 */
	private static final int STATE_PIN_NOT_SET = 0;
	private static final int STATE_PIN_CREATED = 1;
	private static final int STATE_PIN_WRONG = 2;
	private static final int STATE_PIN_VALIDATE = 3;
	private static final int STATE_PIN_CONFIRM_WRONG = 4;
	private static final int STATE_PIN_SAVED = 5;
	private static final int STATE_PIN_SET_FAILED = 6;
	private static final int STATE_SERVER_ERROR = 7;

	private View viewMain = null;
	/**
	 * Holds the first entry while a new passcode awaits confirmation. Every failure in the create
	 * flow resets it to "", so getState falls back to STATE_PIN_NOT_SET.
	 */
	private String mTempPin;
	private STPinPad mPinPad;
	private STPinDisplay mPinDisplay;
	private TextView mDescription;

	private TextView mDontRememberPasscode;
	private TextView mLoginAgain;

	/**
	 * acceptPin sends BUS_PIN_CREATED after a new passcode is saved and BUS_PIN_ACCEPTED after an
	 * existing one is validated.
	 */
	public static final String BUS_PIN_CREATED = "PinFragment.PinCreated";
	public static final String BUS_PIN_ACCEPTED = "PinFragment.PinAccepted";

	public static PinFragment newInstance(boolean isPopup) {
		PinFragment fragment = new PinFragment();

		Bundle bundle = new Bundle();
		// This key must match the one read back in onCreateView.
		bundle.putBoolean("xtraIsPopup", isPopup);
		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		// The host must be an STBaseFragmentActivity, or this cast throws ClassCastException.
		mActivity = (STBaseFragmentActivity) act;
		setupBus();
		// Reports which variant of the screen appeared. It reports the entry view when a pin hash
		// is stored or a first entry is pending, and the setup view when neither holds or there is
		// no current user. Nothing is tracked without a tracker.
		if(STAppControl.getInstance().getSTCLTracker()!=null) {
			if(STUser.getCurrentUser()!=null){
				String pinHash = STUser.getCurrentUser().getPinhash();
				if( pinHash == null || pinHash.equals("") ) {
					if(mTempPin != null && !mTempPin.equals("")) {
						STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeEntryView);
					}else {
						STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeSetupView);
					}
				} else {
					STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeEntryView);
				}
			}
			else {
				STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeSetupView);
			}
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		viewMain = inflater.inflate(R.layout.frag_pin, container, false);

		viewMain.findViewById(R.id.toolbar).setVisibility(View.GONE);

		mIsPopup = getArguments().getBoolean("xtraIsPopup", true);

		// setupUI may clear the user's pin hash for an expired passcode, so it must run before
		// updateDescription reads the state.
		setupUI(viewMain);

		// Must be set before updateDescription, because getState calls mTempPin.equals.
		mTempPin = "";

		mPinPad = (STPinPad) viewMain.findViewById(R.id.frag_pin_pinpad);
		mPinPad.setOnPinChangeListener(this);
		mPinDisplay = (STPinDisplay) viewMain.findViewById(R.id.frag_pin_display);
		mPinDisplay.setVisibleDots(0);

		mDescription = (TextView) viewMain.findViewById(R.id.frag_pin_descr);
		mDontRememberPasscode = (TextView) viewMain.findViewById(R.id.frag_dont_remember_passcode);
		mDontRememberPasscode.setVisibility(View.GONE);
		mLoginAgain = (TextView) viewMain.findViewById(R.id.frag_login_again);
		mLoginAgain.setVisibility(View.GONE);

		EPOCLogger.d("PIN", "Num of attempts FROM: " + STAppControl.getInstance().getPreferenceManager().getPinAttempts());

		// At exactly three recorded failed attempts, the wipe warning opens, and after 500 ms the
		// wrong-passcode message shows and the pad is cleared and re-enabled.
		if(STAppControl.getInstance().getPreferenceManager().getPinAttempts()==3){
			confirmWipePin();
			updateDescriptionWithDelay(STATE_PIN_WRONG);
		}else{
			updateDescription();
		}

		stopTracing();

		mPinPad.setEnabled(true);
		return viewMain;
	}

	//Mark PIN as enabled and stop the app launch and login traces
	private void stopTracing() {
		STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyApp_Launch,
				ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
						STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueYes));
		STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.
				STWorkflowKey.STWorkflowKeyApp_Launch);

		STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_ExternalUser,
				ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
						STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueYes));
		STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.
				STWorkflowKey.STWorkflowKeyLogin_ExternalUser);

		STFirebasePerformanceManager.addAttributes(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyLogin_athenaNet,
				ImmutableMap.of(STFirebasePerformanceManager.STCustomAttributeKey.STCustomAttributeKeyIsPinEnabled,
						STFirebasePerformanceManager.STCustomAttributeValue.STCustomAttributeValueYes));
		STFirebasePerformanceManager.stopTracing(STFirebasePerformanceManager.
				STWorkflowKey.STWorkflowKeyLogin_athenaNet);

	}

	/**
	 * Acts on the stored number of days before the passcode expires. A value of 1 to 7 shows a
	 * countdown notice. A value of 0 records it as -2, saves the current pin hash as the old one
	 * and hands control to the init manager's next step. A value of -2 clears the user's pin hash,
	 * so getState falls into the setup flow, and shows the expired notice. Any other value changes
	 * nothing.
	 */
	private void setupUI(View viewMain) {
		final int ERROR_EXPIRE_TIME = 0;
		final int EXPIRY = STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay();
		if (EXPIRY <= 7 && EXPIRY > 0) {
			TextView text = (TextView) viewMain.findViewById(R.id.pin_expiry_details);
			text.setVisibility(View.VISIBLE);
			String passcodeExpiryMsg = getResources().getString(R.string.passcode_expires,EXPIRY);
			text.setText(passcodeExpiryMsg);
		}else if (EXPIRY == ERROR_EXPIRE_TIME){
			STAppControl.getInstance().getPreferenceManager().setPasscodeExpireAfterDay(-2);
			// The saved old hash later selects the re-initialising branch when the new passcode is
			// stored.
			STAppControl.getInstance().getPreferenceManager().setOldPinhash(STUser.getCurrentUser().getPinhash());
			STAppControl.getInstance().getInitManager().goNextStep(activity());
		}
		else if (EXPIRY == -2) {
			TextView text = (TextView) viewMain.findViewById(R.id.pin_expiry_details);
			STUser.getCurrentUser().setPinhash("");
			text.setVisibility(View.VISIBLE);
			text.setText(R.string.passcode_expired);
		}
	}

	@Override
	public void onDestroy() {
		if (STAppControl.getInstance().getSTCLTracker() != null) {
			STAppControl.getInstance().getSTCLTracker().trackViewDisappeared(CLConstants.CLView.STMPasscodeSetupView);
		}
		super.onDestroy();
	}

	private void setupBus() {
	}

	@Override
	public void onPinChange() {
		// The dots follow the typed length. Once it reaches PIN_LENGTH, the pad is disabled so no
		// digits arrive while the entry is processed; updateDescriptionWithDelay is what
		// re-enables it.
		mPinDisplay.setVisibleDots(mPinPad.getPin().length());

		if ( mPinPad.getPin().length() >= PIN_LENGTH) {
			mPinPad.setEnabled(false);
			processPin(mPinPad.getPin().substring(0,PIN_LENGTH));
		}
	}

	/**
	 * Only the first PIN_LENGTH digits are used: if the pad held "12345", processPin receives
	 * "1234".
	 */
	private static final int PIN_LENGTH = 4;

	/**
	 * Runs one step of the flow for a complete entry, choosing the step by calling getState at the
	 * time of the call.
	 */
	private void processPin(final String enteredPin) {

		switch (getState()) {

		case STATE_PIN_NOT_SET:
			// For a first entry, it remembers the value and, after 500 ms, clears the pad and
			// shows the re-enter prompt.
			mTempPin = enteredPin;
			updateDescriptionWithDelay(STATE_PIN_CREATED);
			break;

		case STATE_PIN_CREATED:
			// The confirmation must equal the first entry exactly. A mismatch clears mTempPin, so
			// the flow restarts from the first entry.
			if (mTempPin.equals(enteredPin)) {

				// Only the hash of the entry is sent in the request.
				final String hashedPin = STAppControl.getInstance().getSecurityManager().getHashedPin(enteredPin);

				NetReqSetPasscode request = new NetReqSetPasscode(hashedPin);
				request.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
					@Override
					public void onSuccess(NetworkRequest request, Object responseData) {
						try {
							JSONObject resp = (JSONObject) responseData;
							// Success needs both errcode 0 and setPasscode.status equal to the
							// string "true". Any other status counts as a rejected passcode, and a
							// non-zero errcode counts as a server error. A JSONException is only
							// logged.
							if(resp.getInt("errcode")==0){
								JSONObject data = resp.getJSONObject("setPasscode");
								if(data.getString("status").equals("true")){
									//Set the new pin as Hashed Pin
									if (STAppControl.getInstance().getPreferenceManager().getOldPinhash() != null) {
										// When an old pin hash is stored, the security manager is
										// re-initialised with the new hash and the database is
										// upgraded before setNewPin. Without one, only setNewPin
										// runs.
										STAppControl.getInstance().getSecurityManager().initialize(hashedPin);
										NetReqReportPinOption reportPinOption = new NetReqReportPinOption(2);
										reportPinOption.send();
										STAppControl.getInstance().upgradeDatabase();
										STAppControl.getInstance().getSecurityManager().setNewPin(hashedPin,365);
									} else {
										STAppControl.getInstance().getSecurityManager().setNewPin(hashedPin,365);
									}

									// Shows the saved message with green dots, refreshes the
									// menus, marks setup as complete, and then, after two seconds,
									// sends BUS_PIN_CREATED.
									updateDescription(STATE_PIN_SAVED);
									mPinDisplay.setDotsColor(R.drawable.pin_entered);
									mPinPad.setEnabled(false);
									if(getFragmentBus()!=null){
										getFragmentBus().send(new STBusUpdateMenus(2, 0));
									}
									STAppControl.getInstance().getPreferenceManager().setSetupComplete(true);
									acceptNewPin();
								}else{
									// The server refused this passcode: restart from the first
									// entry and also raise an alert.
									mTempPin = "";
									updateErrorDescription(STATE_PIN_SET_FAILED);
									activity().showErrorAlert(getResources().getString(R.string.unique_passcode_error),"Invalid PIN");
								}
							}else{
								mTempPin = "";
								updateErrorDescription(STATE_SERVER_ERROR);
							}
						}catch (JSONException e){
							EPOCLogger.d("PinFragment");
						}
					}
					@Override
					public boolean onError(NetworkRequest request, STError error) {
						mTempPin = "";
						updateErrorDescription(STATE_SERVER_ERROR);
						return false;
					}
				});

				// The dialog is dismissed when updateDescription shows the saved, failed or
				// server-error message.
				showProgress(true);
				request.send();

			} else {
				mTempPin = "";
				updateErrorDescription(STATE_PIN_CONFIRM_WRONG);
			}
			break;

			case STATE_PIN_VALIDATE: {
				STFirebasePerformanceManager.startTracing(STFirebasePerformanceManager.STWorkflowKey.STWorkflowKeyAppLaunch_PIN, true);
				STAppControl.getInstance().getSecurityManager().isEncryptionReady();
				//unlock the security manager with the entered PIN
				int enterPinResult = STAppControl.getInstance().getSecurityManager().unlock(enteredPin);
				// A result of 0 accepts the entry and 1 shows the wrong-passcode message. A result
				// of 3 also opens the wipe warning. Any other value asks the server to disable the
				// passcode.
				if (enterPinResult == 0) {
					handlePinValidated(enteredPin);
					logPasscodeAuthenticateSuccessEvent();
					STAppControl.getInstance().setStartTime("PasscodeAuthenticate");
				} else if (enterPinResult == 1) {
					mTempPin = "";
					mPinDisplay.setDotsColor(R.drawable.pin_error);
					updateDescriptionWithDelay(STATE_PIN_WRONG);
					logPasscodeAuthenticateFailEvent("WrongPasscode");
				} else if (enterPinResult == 3){
					confirmWipePin();
					mTempPin = "";
					mPinDisplay.setDotsColor(R.drawable.pin_error);
					updateDescriptionWithDelay(STATE_PIN_WRONG);
					logPasscodeAuthenticateFailEvent("WrongPasscode");
				} else {

					//Any other result: ask the server to disable the passcode
					NetReqDisablePasscode request = new NetReqDisablePasscode();
					request.setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
						@Override
						public void onSuccess(NetworkRequest request, Object responseData) {
							try {
								JSONObject resp = (JSONObject) responseData;
								// Only errcode 0 with a status of "true" logs the user out. Any
								// other response brings back the enter prompt after 500 ms and
								// shows an error alert.
								if(resp.getInt("errcode")==0){
									JSONObject data = resp.getJSONObject("disablePasscode");
									if(data.getString("status").equals("true")){
											EPOCLogger.d("Resetting due to max tries");
											STAppControl.getInstance().logout();
									} else {
										showProgress(false);
										updateDescriptionWithDelay(STATE_PIN_VALIDATE);
										activity().showErrorAlert(getResources().getString(R.string.server_error), "Error");
									}
								} else {
									showProgress(false);
									updateDescriptionWithDelay(STATE_PIN_VALIDATE);
									activity().showErrorAlert(getResources().getString(R.string.server_error), "Error");
								}
							} catch (JSONException e) {
								EPOCLogger.e("PinFragment", e);
								showProgress(false);
								updateDescriptionWithDelay(STATE_PIN_VALIDATE);
							}
						}

						@Override
						public boolean onError(NetworkRequest request, STError error) {
							// Shows the server-error text at once, then the enter prompt after 500
							// ms.
							mTempPin = "";
							mPinDisplay.setDotsColor(R.drawable.pin_error);
							updateDescription(STATE_SERVER_ERROR);
							updateDescriptionWithDelay(STATE_PIN_VALIDATE);
							showProgress(false);
							return false;
						}
					});

					request.send();
					showProgress(true);

					logPasscodeAuthenticateFailEvent("MaxPasscodeAttempt");
				}
				break;
			}
		}
	}

	/**
	 * Opens the app after a correct entry. If the database is not open yet, the security manager
	 * and database are first set up from the hash of the entry, so BUS_PIN_ACCEPTED is sent only
	 * after that. Expiry values of -1, -2 and 0 trigger one more database upgrade. The pad stays
	 * disabled with green dots, because no delayed reset is queued on this path.
	 */
	private void handlePinValidated(String pin) {
		EPOCLogger.d("crypto", "correct PIN entered");

		if (!STAppControl.getInstance().getDatabase().isDbOpened()) {
			// if database isn't opened:
			// - create actual PIN hash
			String pinHash = STAppControl.getInstance().getSecurityManager().getHashedPin(pin);
			// - initialize security manager
			STAppControl.getInstance().getSecurityManager().initialize(pinHash);
			NetReqReportPinOption reportPinOption = new NetReqReportPinOption(2);
			reportPinOption.send();
			// - initialize and upgrade database
			STAppControl.getInstance().upgradeDatabase();
			// - create and store new PIN entry in the database
			STAppControl.getInstance().getSecurityManager().setNewPin(pinHash,365);
		}

		acceptPin(false);

		if(STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay() == -1 ||
				STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay() == -2 ||
				STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay() == 0){
			STAppControl.getInstance().upgradeDatabase();
		}

		mPinPad.setEnabled(false);
		mPinDisplay.setDotsColor(R.drawable.pin_entered);
	}

	private void showTos() {
		TosBottomActionSheet bsFragment = new TosBottomActionSheet();
		bsFragment.show(getFragmentManager(), "TOS");
	}

	/**
	 * Sends the failure event with its reason, the manual auth mode and, when set, the user's
	 * login mode. Requires a current user.
	 */
	private void logPasscodeAuthenticateFailEvent(String errorReason) {
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("ErrorReason", errorReason);
		properties.put("AuthMode", "Manual");
		if(STUser.getCurrentUser().getLoginMode()!=null)
			properties.put("Mode",STUser.getCurrentUser().getLoginMode());
		STMUtil.trackAmplitudeEvent("PasscodeAuthenticate:Fail",properties);
	}

	/**
	 * Sends the success event with the manual auth mode and, when set, the login mode. Requires a
	 * current user.
	 */
	private void logPasscodeAuthenticateSuccessEvent() {
		HashMap<String, Object> properties = new HashMap<String, Object>();

		if(STUser.getCurrentUser().getLoginMode()!=null)
			properties.put("Mode",STUser.getCurrentUser().getLoginMode());
		properties.put("AuthMode", "Manual");
		STMUtil.trackAmplitudeEvent("PasscodeAuthenticate:Success",properties);
	}

	@Override
	public void onPause() {
		super.onPause();
		showProgress(false);
	}

	/**
	 * Caches the current user's pin hash in the security manager before notifying. newPin selects
	 * the created or the accepted event.
	 */
	private void acceptPin(boolean newPin) {
		STAppControl.getInstance().getSecurityManager().cachePinHash(STUser.getCurrentUser().getPinhash());
		String busEvent = (newPin) ? BUS_PIN_CREATED : BUS_PIN_ACCEPTED;

		sendBusEvent(new STBusNotify(busEvent));
	}

	private void acceptNewPin() {

		// The two-second delay keeps the saved message visible. The isActive check skips the
		// notification if the fragment is no longer active by then.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (isActive())
					acceptPin(true);
			}

		}, 2000);
	}

	/**
	 * Shows the error text at once with red dots. After 500 ms the pad is cleared and the setup
	 * prompt returns, which matches the reset of mTempPin done by each caller.
	 */
	private void updateErrorDescription(int state) {
		mPinDisplay.setDotsColor(R.drawable.pin_error);
		updateDescription(state);
		updateDescriptionWithDelay(STATE_PIN_NOT_SET);
	}

	private ProgressDialog mProgress;

	/**
	 * Does nothing unless the fragment is active. A dialog opens only when show is true, the
	 * fragment is visible and the activity is not finishing. In every other case any open dialog
	 * is dismissed, so show(true) on a hidden fragment also dismisses one.
	 */
	private void showProgress(boolean show) {
		if (isActive()) {
			if ( isVisible() && show && !getActivity().isFinishing() ) {
				mProgress = ProgressDialog.show(getActivity(), "", getString(R.string.please_wait), true);
				mProgress.show();
			} else {
				if ( mProgress != null && mProgress.isShowing() ) {
					EPOCLogger.v("EPOC", "Dialog was showing, and is now cancelled.");
					mProgress.dismiss();
				}
			}
		}
	}

	private void updateDescriptionWithDelay(final int state) {

		// The Handler is bound to the looper of the calling thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// After 500 ms, this sets the message, clears the pad, zeroes the dots and
				// re-enables entry. Apart from onCreateView, this is the only place that
				// re-enables the pad.
				updateDescription(state);
				mPinPad.resetPin();
				mPinDisplay.setVisibleDots(0);
				mPinPad.setEnabled(true);
			}

		}, 500);
	}

	private void updateDescription() {
		updateDescription(getState());
	}

	/**
	 * Unknown state values leave the text unchanged. The saved, failed and server-error messages
	 * also dismiss the progress dialog.
	 */
	private void updateDescription(int state) {
		switch (state) {
			case STATE_PIN_NOT_SET:
				mDescription.setText(R.string.setup_pin);
				break;
			case STATE_PIN_CREATED:
				mDescription.setText(R.string.reenter_pin);
				break;
			case STATE_PIN_WRONG:
				mDescription.setText(R.string.wrong_pin);
				break;
			case STATE_PIN_CONFIRM_WRONG:
				mDescription.setText(R.string.wrong_pin);
				break;
			case STATE_PIN_VALIDATE:
				mDescription.setText(R.string.enter_pin);
				// Only the enter prompt reveals the "login again" and "don't remember" links.
				setLoginAgain();
				break;
			case STATE_PIN_SAVED:
				showProgress(false);
				mDescription.setText(R.string.pin_saved);
				break;
			case STATE_PIN_SET_FAILED:
				showProgress(false);
				mDescription.setText(R.string.unique_passcode_error);
				break;
			case STATE_SERVER_ERROR:
				showProgress(false);
				mDescription.setText(R.string.server_error);
				break;
		}
	}

	/**
	 * Shows both links, but only the login-again link gets a click action here. That action asks
	 * for confirmation, then resets the app, closes this activity and opens LoginActivity.
	 */
	private void setLoginAgain() {
		mLoginAgain.setText(R.string.login_again);
		mLoginAgain.setVisibility(View.VISIBLE);
		mDontRememberPasscode.setText(R.string.dont_remember_passcode);
		mDontRememberPasscode.setVisibility(View.VISIBLE);
		if(mLoginAgain!=null){

			mLoginAgain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					STAlertDialog dialog = new STAlertDialog.Builder(activity())
							.addPositiveButton(R.string.login_alert_button)
							.addNegativeButton(R.string.cancel)
							.addText(R.string.log_out_dialog_text)
							.create();

					dialog.setPositiveButtonListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							STAppControl.getInstance().resetAndRestart();
							if(getActivity()!=null){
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

	private void enterApp(boolean initial) {
		STAppControl.getInstance().getSecurityManager().cachePinHash(STUser.getCurrentUser().getPinhash());
		if (initial) {
			STAppControl.getInstance().onInitialEnter();
		} else {
			STAppControl.getInstance().onEnterApp(mIsPopup);
			if (mIsPopup) {
				Intent intent = new Intent();
				intent.putExtra("OldPin", mPinPad.getPin().substring(0, PIN_LENGTH));
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
			}
		}
	}

	private static final String ALERT_PINWIPE_TAG = "PinFragment.ALERT_PINWIPE_TAG";
	/**
	 * Shows a one-button alert with the wipe warning, using the host activity's fragment manager.
	 * It needs the fragment to be attached.
	 */
	private void confirmWipePin() {
		new STAlertDialog.Builder(getActivity())
				.addText(R.string.pin_wipe_alert_content)
				.addPositiveButton(R.string.ok)
				.addTitle(R.string.pin_wipe_alert_title)
				.create()
				.show(getActivity().getSupportFragmentManager(), "pinwipe_confirm_alert");
	}
}
