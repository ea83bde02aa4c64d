package com.melsanex.stm.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqReportPinOption;
import com.melsanex.stm.io.net.passcode.NetReqDisablePasscode;
import com.melsanex.stm.io.net.passcode.NetReqSetPasscode;
import com.melsanex.stm.ui.custom.STPinDisplay;
import com.melsanex.stm.ui.custom.STPinPad;
import com.melsanex.stm.user.STUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class controls the behavior for changing a pin. A user must enter their 
 * four digit pin, type in the new pin when prompted and then re-enter the new
 * pin for validation.
 */
public class ChangePinActivity extends STBaseFragmentActivity  {

	/**
	 * Current state of the UI.
	 * Starts in Locked mode, then enter new, then re-enter to confirm and finally waits until new pin is applied 
	 * successfully to exit activity. 
	 */
	private int mPinState = PIN_CHANGE_STATE_LOCKED;

	private static final int PIN_CHANGE_STATE_LOCKED = 0;
	private static final int PIN_CHANGE_STATE_ENTER_NEW = 1;
	private static final int PIN_CHANGE_STATE_CONFIRM = 2;

	/*
	 * Maximum pin length
	 */
	private static final int MAX_PIN_LENGTH = 4;

	/**
	 * A small circle display used to indicate how many digits have been entered into the pin pad.
	 */
	private STPinDisplay mPinDisplay;
	
	/**
	 * The custom keypad.
	 */
	private STPinPad mPinPad;

	/**
	 * Temporary variable for storing per-state data. It contains the last pin
	 * entered during first entry until it's confirmed.
	 */
	private String mTmpPin = "";
	
	/**
	 * The previous pin.
	 */
	private String mOldPin = "";
	
	/*
	 * Dialog to display while waiting for server response.
	 */
	private ProgressDialog mProgress;
	
	/**
	 * Actual pin the user has entered.
	 */
    private String pin = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.frag_pin);
        setupActionBar(TOOLBAR_TYPE_NORMAL);
		setupBus();

        mPinDisplay = (STPinDisplay)findViewById(R.id.frag_pin_display);
		mPinDisplay.setVisibleDots(0);
        
        mPinPad = (STPinPad)findViewById(R.id.frag_pin_pinpad);

        // listener for any time the pin is updated
        mPinPad.setOnPinChangeListener(new STPinPad.OnPinChangeListener() {
			
			@Override
			public void onPinChange() {
				// get the current pin and update the dots
				String currentPin = ((STPinPad)findViewById(R.id.frag_pin_pinpad)).getPin();
				((STPinDisplay)findViewById(R.id.frag_pin_display)).setVisibleDots(currentPin.length());
				processPin(currentPin);
			}
		});
		
		/*
		 * Always just start the preference screen with empty data
		 */
		mPinState = PIN_CHANGE_STATE_LOCKED;
		// Cancelled is the default result, so back, home and the X button all report cancel; only
		// finishPinChange sets RESULT_OK.
		setResult(RESULT_CANCELED);
		
		/*
		 * With pin preference 2 the stored pin is validated right away.
		 */
		if(STUser.getCurrentUser().getPinPref() == STUser.PIN_PREF_DEVICE) {
			// With pin preference 2 the stored pin is fed through the LOCKED step, so a valid
			// four-digit stored pin skips manual entry of the old pin.
			processPin(STUser.getCurrentUser().getPin());
		}
		else {
			updatePinPrompt(R.string.enter_pin);
		}
	}
	
	@Override
    protected void setupActionBar(int btnID) {
		super.setupActionBar(btnID);
		// When both extras are set, the turn-on title wins.
		boolean setTitleToTurnOn = getIntent().getBooleanExtra("setTitleToTurnOn", false);
		boolean setTitleToTurnOff = getIntent().getBooleanExtra("setTitleToTurnOff", false);
		if(setTitleToTurnOn) {
			setTitle(getResources().getString(R.string.turn_passcode_on));
		}else if (setTitleToTurnOff) {
			setTitle(getResources().getString(R.string.turn_passcode_off));
		} else {
			setTitle(getResources().getString(R.string.change_pin));
		}
		// Up navigation is hidden, so the X menu item and back are the only ways out.
		getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), false);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_x_button, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.exit:
			// Only the X button is tracked as a cancel; back and home finish silently.
			STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPasscodeMenuView, CLConstants.CLControl.CancelButton);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	
	/**
	 * This method processes the pin depending on what state it is.
	 * @param pinEntered
	 */
	private void processPin(String pinEntered) {
		
		pin = pinEntered;
		
		// Input is acted on only at exactly four digits; shorter entries just update the dots.
		if(pin.length() == MAX_PIN_LENGTH) {
			switch (mPinState) {
			case PIN_CHANGE_STATE_LOCKED:
				// We need to validate the pin they put in
				if(STAppControl.getInstance().getSecurityManager().validatePin(pin)) {
					mOldPin = pin;

					//they want to change to the device pin
					if(getIntent().getBooleanExtra("changeToDevicePin", false)) {
						// Switching to the device pin skips new-pin entry. The state jumps to
						// CONFIRM with the stored pin as the pin to match, and the nested call
						// below then sends the disable request.
						setPinPreference(STUser.PIN_PREF_DEVICE);
						mPinState = PIN_CHANGE_STATE_CONFIRM;
						mTmpPin = STUser.getCurrentUser().getPin();
						//update UI that new device pin has been saved
						if(!getIntent().getBooleanExtra("setTitleToTurnOff", false))
						{
							updatePinPromptWithDelay(R.string.pin_saved); 	
						}
						// This recursive call runs in CONFIRM state with the same pin it is
						// matched against, so the match always succeeds.
						processPin(mTmpPin);
					}
					else {
						mPinState = PIN_CHANGE_STATE_ENTER_NEW;
						mPinPad.resetPin();
						updatePinPrompt(R.string.change_passcode);
						mPinDisplay.setDotsColor(R.drawable.pin_normal);
					}
					
					//update the display
					mPinDisplay.setDotsColor(R.drawable.pin_highlighted);
				} 
				else {
					mPinState = PIN_CHANGE_STATE_LOCKED;
					updatePinPrompt(R.string.wrong_pin);
					mPinDisplay.setDotsColor(R.drawable.pin_error);
					// The wrong-pin message stays up for one second, then the pad is cleared and
					// the enter prompt returns.
					updatePinPromptWithDelay(R.string.enter_pin);
				}
				break;
			case PIN_CHANGE_STATE_ENTER_NEW:
				mPinState = PIN_CHANGE_STATE_CONFIRM;
				mTmpPin = pin;
				updatePinPromptWithDelay(R.string.reenter_pin);
				break;
			case PIN_CHANGE_STATE_CONFIRM:
				// The state resets before the match. On a mismatch, updateErrorDescription moves
				// it to ENTER_NEW, so the user re-enters only the new pin and not the old one.
				mPinState = PIN_CHANGE_STATE_LOCKED;
				
				// Check with tmp pin
				if (pin.equals(mTmpPin)) {
					if(!getIntent().getBooleanExtra("changeToDevicePin", false)) {
						//turning on
						String hashedPin = STAppControl.getInstance().getSecurityManager().getHashedPin(pin);
						NetworkRequest request =
								new NetReqSetPasscode(hashedPin).setOnResponseListener( new NetworkRequest.NetworkResponseListener() {
									@Override
									public void onSuccess(NetworkRequest request,
											Object result) {
										try{
											JSONObject response = (JSONObject) result;
											if(response.getInt("errcode") == 0) {
												JSONObject passcode = response.getJSONObject("setPasscode");
												if(passcode.getString("status").equals("true")){
													// Preference 3 marks the passcode as on.
													// setPinPreference reports any value other than 2 as
													// option 2.
													setPinPreference(STUser.PIN_PREF_STM);
													changePin();
													showProgress(false);
												}
												else{
													updateErrorDescription(R.string.unique_passcode_error);
													showErrorAlert(
															getResources()
																	.getString(R.string.unique_passcode_error), "Invalid PIN");	
												}
											}
											else{
												updateErrorDescription(R.string.server_error);	
											}
										}
										catch (JSONException e) {
											EPOCLogger.d("ChangePinActivity", e);
											updateErrorDescription(R.string.server_error);
										}
									}

									@Override
									public boolean onError(
											NetworkRequest request,
											STError errMsg) {
										updateErrorDescription(R.string.server_error);
										return false;
									}
								});
						showProgress(true);
						request.send();
						STAppControl.getInstance().getSTCLTracker().trackSelected(CLConstants.CLView.STMPasscodeMenuView, "On", "passcode");
					}
					else{
						//turning off
						NetworkRequest request = new NetReqDisablePasscode().setOnResponseListener( new NetworkRequest.NetworkResponseListener() {
							@Override
							public void onSuccess(NetworkRequest request,
									Object result) {
								try {
									JSONObject response = (JSONObject) result;
									if(response.getInt("errcode") == 0) {
										JSONObject passcode = response.getJSONObject("disablePasscode");

										if(passcode.getString("status").equals("true")){
											setPinPreference(STUser.PIN_PREF_DEVICE);
											changePin();
										}
										else{
											showErrorAlert(getResources()
													.getString(R.string.server_error), "Error");
											// Preference 2 was already set before this request, so
											// a failed disable restores 3.
											mPinState = PIN_CHANGE_STATE_LOCKED;
											setPinPreference(STUser.PIN_PREF_STM);
										}
									}
									else{
										showErrorAlert(getResources()
												.getString(R.string.server_error), "Error");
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
							public boolean onError(NetworkRequest request,
									STError errMsg) {
								showErrorAlert(getResources().getString(R.string.server_error), "Error");
								mPinPad.resetPin();
								mPinState = PIN_CHANGE_STATE_LOCKED;
								setPinPreference(STUser.PIN_PREF_STM);
								showProgress(false);
								return false;
							}
						});

						request.send();
						showProgress(true);
					}
				}
				else {
					// Error
					updateErrorDescription(R.string.wrong_pin);
				}
				break;
			}
		}
	}
	
	
	/**
	 * Stores the new pin in the security manager and puts up a message saying the pin was saved
	 */
	private void changePin() {
		mTmpPin = "";
		//update UI that new pin has been saved
		if(!getIntent().getBooleanExtra("setTitleToTurnOff", false))
		{
			updatePinPrompt(R.string.pin_saved);
		}
		//update the display
		mPinDisplay.setDotsColor(R.drawable.pin_highlighted);

		//update the security manager
		STAppControl.getInstance().getSecurityManager().changePin(
				STAppControl.getInstance().getSecurityManager().getHashedPin(mOldPin), 
				STAppControl.getInstance().getSecurityManager().getHashedPin(pin));
		
		//clean up
		mOldPin = null;
		// These fields are cleared only after the security manager call above has hashed them.
		pin = null;
		mTmpPin = null;
		
		//reset to start
		mPinState = PIN_CHANGE_STATE_LOCKED;

		//exit pin change
		finishPinChange();
	}
	
	/**
	 * Configures the user pin pref
	 * @param prefState
	 */
	private void setPinPreference(int prefState) {
		//store the pin preference for the user
		STUser.getCurrentUser().setPinPref(prefState);

		//report to the server
		new NetReqReportPinOption(prefState == STUser.PIN_PREF_DEVICE ? 1 : 2).send();
	}

	/* After delay, end pin change.
	 * Don't just finish() the activity right away as the user will never
	 * see the confirmation to exit.
	 */
	private void finishPinChange() {
		mTmpPin = "";
		// The one-second delay keeps the saved message on screen before the activity closes.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				STAppControl.getInstance().getSTCLTracker().track(CLConstants.CLEvent.passcodeChanged, CLConstants.CLView.STMPasscodeMenuView, "view");
				setResult(RESULT_OK);
				finish();
			}
		}, 1000);
	}

	/**
	 * A method that controls when the wait screen shows up.
	 * @param shouldShow
	 * 			- whether the dialog should show or not
	 */
	private void showProgress(boolean shouldShow) {
		// No dialog is shown or dismissed once the activity is inactive.
		if(!isActive()) return;

		if (shouldShow && !isFinishing()) {
			mProgress = ProgressDialog.show(
					this, "", getString(R.string.please_wait), true);
			mProgress.show();
		}
		else if (mProgress != null && mProgress.isShowing()) {
			EPOCLogger.v("EPOC", "Dialog was showing, and is now cancelled.");
			mProgress.dismiss();
		}
	}
	
	/**
	 * Update the error label and re-prompt the user
	 * @param errorStringResource
	 */
	private void updateErrorDescription(int errorStringResource) {
		// Errors return to new-pin entry. mOldPin is kept, so the old pin need not be entered
		// again.
		mPinState = PIN_CHANGE_STATE_ENTER_NEW;
		mTmpPin = "";	
		mPinDisplay.setDotsColor(R.drawable.pin_error);
		showProgress(false);
		
		updatePinPrompt(errorStringResource);
		updatePinPromptWithDelay(R.string.change_passcode);
	}
	
	/**
	 * Updates the prompt at the top with the given String.
	 * @param stringResource
	 */
	private void updatePinPrompt(int stringResource ) {
		TextView view= (TextView) findViewById(R.id.frag_pin_descr);
		view.setText(getResources().getString(stringResource));
	}

	/**
	 * Update prompts after small delay to allow user to know when to move to next action.
	 * @param stringResource
	 */
	private void updatePinPromptWithDelay(int stringResource) {
		// After one second the prompt changes and the pad is cleared, so digits typed during that
		// second are discarded.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				updatePinPrompt(stringResource);
				mPinPad.resetPin();
				mPinDisplay.setDotsColor(R.drawable.pin_normal);
			}
		}, 1000);
	}

	public void setupBus() {
	}
}
