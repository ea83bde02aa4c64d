/*
 * Shows the passcode settings: an on/off row, a require-PIN delay cell, and a change-PIN cell with
 * its last-change text. setupButtons sets row visibility, enablement and click listeners from the
 * user's enterprise flags and PIN preference on create and on every resume, while the subtitle
 * helpers also rerun when a settings-updated event arrives on the fragment bus. Turning the PIN
 * off goes through TurnOffPinActivity and then NewChangePinActivity, chained by request codes in
 * onActivityResult; turning it on goes straight to NewChangePinActivity.
 */
package com.melsanex.stm.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.epocbase.EPOCBaseNetwork;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusSettingsUpdated;
import com.melsanex.stm.ui.fragment.RequirePinFragment;
import com.melsanex.stm.user.STUser;
import com.melsanex.stm.util.STMUtil;

import java.util.HashMap;

public class PinSettingsActivity extends STBaseFragmentActivity {
	/**
	 * Parallel resource arrays: the label at index i belongs to the millisecond delay at the same
	 * index, so the label array needs at least as many entries as the millisecond one.
	 */
	private String[] mPinDelays = null;
	private int[] mPinDelaysMillis = null;
	/**
	 * Request codes for startActivityForResult; onActivityResult picks the next step from them.
	 */
	private final int ACT_FOR_PIN_PREF = 1001;
	private final int ACT_FOR_TURN_PIN_ON = 1002;
	private final int ACT_FOR_TURN_PIN_OFF = 1003;
	/**
	 * Set once turning the PIN off starts; startPinChange then asks for the turn-off title, and
	 * successful preference or turn-on results clear it. A result other than OK leaves it
	 * unchanged.
	 */
	private boolean turnOff = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_pin_settings);

		setupActionBar(TOOLBAR_TYPE_NORMAL);

		mPinDelays = getResources().getStringArray(R.array.pin_delay_array);
		mPinDelaysMillis = getResources().getIntArray(R.array.pin_delay_milli_sec);
		
		// hide passcode on/off row when the enterprise does not allow disabling the pin
		if(!STUser.getCurrentUser().isPinDisableAllowedByEnterprise()){
			View v = findViewById(R.id.setting_pin_preference);
			v.setVisibility(View.GONE);
		}else{
			View v = findViewById(R.id.setting_pin_preference);
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Without a network an error is shown and nothing changes. Otherwise any
					// preference other than device starts the turn-off confirmation, and the
					// device preference starts a PIN change titled for turning it on.
					if(EPOCBaseNetwork.isConnected()){
						if(STUser.getCurrentUser() != null){
							if(STUser.getCurrentUser().getPinPref() != STUser.PIN_PREF_DEVICE){
								confirmTurnOffPin();
								turnOff = true;
							}
							else
								startPinChange(ACT_FOR_TURN_PIN_ON, false);
						}
					}
					else
						showErrorAlert(getResources().getString(R.string.turn_off_passcode_no_network),getResources().getString(R.string.ln_server_error_title));
				}
			});
		}
		
		// set pin pref
		setPinRequirementSubtitleFromPrefs();

		// last changed pin
		updatePinChangeTimeFromPrefs();

		setupBus();

		// set button functionality based on pin pref
		setupButtons();	
		STAppControl.getInstance().getSTCLTracker().trackViewAppeared(CLConstants.CLView.STMPasscodeMenuView);

	}
	
	/**
	 * ACT_FOR_TURN_PIN_ON gets the turn-on title; any other code gets the turn-off title only
	 * while turnOff is set. Example: after TurnOffPinActivity succeeds, the call with
	 * ACT_FOR_PIN_PREF and true carries changeToDevicePin true and setTitleToTurnOff.
	 */
	private void startPinChange(int requestCode, boolean changeToDevicePin)
	{
		Intent pinChangeIntent = new Intent(getBaseContext(), NewChangePinActivity.class);
		pinChangeIntent.putExtra("changeToDevicePin", changeToDevicePin);
		
		if(requestCode == ACT_FOR_TURN_PIN_ON)
			pinChangeIntent.putExtra("setTitleToTurnOn", true);
		else if(turnOff)
			pinChangeIntent.putExtra("setTitleToTurnOff", true);
			
		startActivityForResult(pinChangeIntent,requestCode);
	}
	
	private void confirmTurnOffPin(){	
		Intent turnOffIntent	= new Intent(getBaseContext(), TurnOffPinActivity.class);
		startActivityForResult(turnOffIntent, ACT_FOR_TURN_PIN_OFF);
		
	}

	/**
	 * With no current user only the preference row and its separator are hidden. Enterprise users
	 * see the row only if disabling is allowed; others always see it. The device preference
	 * disables and dims both cells; the unset and STM preferences re-enable them and attach
	 * listeners, differing only in the row text and in STM requiring a network to change the PIN.
	 */
	void setupButtons() {
		STUser currentUser = STUser.getCurrentUser();
		if(currentUser == null){
			findViewById(R.id.pin_preference_separator).setVisibility(View.GONE);
			findViewById(R.id.setting_pin_preference).setVisibility(View.GONE);
		}else {
			if(currentUser.isEnterprise()){
				if(currentUser.isPinDisableAllowedByEnterprise()){
					findViewById(R.id.pin_preference_separator).setVisibility(View.VISIBLE);
					findViewById(R.id.setting_pin_preference).setVisibility(View.VISIBLE);				
				}
				else{
					findViewById(R.id.pin_preference_separator).setVisibility(View.GONE);
					findViewById(R.id.setting_pin_preference).setVisibility(View.GONE);
				}
			}
			else{
				findViewById(R.id.pin_preference_separator).setVisibility(View.VISIBLE);
				findViewById(R.id.setting_pin_preference).setVisibility(View.VISIBLE);
			}
			// Listeners attached on an earlier pass stay on the cells; only enablement and alpha
			// change here.
			if(currentUser.getPinPref() == STUser.PIN_PREF_DEVICE)  {
				findViewById(R.id.setting_require_pin_cell).setEnabled(false);
				findViewById(R.id.setting_require_pin_cell).setAlpha(0.4f);
				findViewById(R.id.setting_change_pin_cell).setEnabled(false);
				findViewById(R.id.setting_change_pin_cell).setAlpha(0.4f);
				((TextView) findViewById(R.id.pin_preference_text)).setText(getResources().getString(R.string.turn_passcode_on));
			}
			if (currentUser.getPinPref() == STUser.PIN_PREF_UNSET) {
				findViewById(R.id.setting_require_pin_cell).setEnabled(true);
				findViewById(R.id.setting_require_pin_cell).setAlpha(1.0f);
				findViewById(R.id.setting_change_pin_cell).setEnabled(true);
				findViewById(R.id.setting_change_pin_cell).setAlpha(1.0f);
				// require pin
				findViewById(R.id.setting_require_pin_cell).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						RequirePinFragment frag = new RequirePinFragment();
						frag.show(getSupportFragmentManager(), "RequirePinFragment");
					}
				});
				// change pin
				findViewById(R.id.setting_change_pin_cell).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						logPinChangeTapEvent();	
						STAppControl.getInstance().setNavigatedFromPinScreen(STInitManager.NAVIGATED_FROM_CHANGE);
						Intent changePinIntent		= new Intent(getBaseContext(), NewChangePinActivity.class);
						startActivity(changePinIntent);
					
					}
				});
				((TextView) findViewById(R.id.pin_preference_text)).setText(getResources().getString(R.string.set_passcode_preference));

				
			}
			else if(currentUser.getPinPref() == STUser.PIN_PREF_STM){
				findViewById(R.id.setting_require_pin_cell).setEnabled(true);
				findViewById(R.id.setting_require_pin_cell).setAlpha(1.0f);
				findViewById(R.id.setting_change_pin_cell).setEnabled(true);
				findViewById(R.id.setting_change_pin_cell).setAlpha(1.0f);
				// require pin
				findViewById(R.id.setting_require_pin_cell).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {						
						RequirePinFragment frag = new RequirePinFragment();
						frag.show(getSupportFragmentManager(), "RequirePinFragment");
					}
				});
				// change pin
				findViewById(R.id.setting_change_pin_cell).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(EPOCBaseNetwork.isConnected()){
							logPinChangeTapEvent();	
							STAppControl.getInstance().setNavigatedFromPinScreen(STInitManager.NAVIGATED_FROM_CHANGE);
							Intent changePinIntent		= new Intent(getBaseContext(), NewChangePinActivity.class);
							startActivity(changePinIntent);
						}
						else
							showErrorAlert(getResources().getString(R.string.ln_no_network),getResources().getString(R.string.ln_server_error_title));
						
					}
				});
				((TextView) findViewById(R.id.pin_preference_text)).setText(getResources().getString(R.string.turn_passcode_off));
			}
		}
	}
	
	/**
	 * Login modes 1, 2 and 3 each map to a Mode label; 0 or any other value leaves Mode out.
	 * AuthMode is always Manual.
	 */
	private void logPinChangeTapEvent() {
		HashMap<String, Object> pinChangeTapEventMap = new HashMap<String, Object>();
		if (STAppControl.getInstance().getSelectedLoginMode() != 0) { 
			int autheticationMode = STAppControl.getInstance().getSelectedLoginMode();
			if (autheticationMode == 2) {
				pinChangeTapEventMap.put("Mode", "aNet");
			} else if (autheticationMode == 1) {
				pinChangeTapEventMap.put("Mode", "Atext");
			} else if (autheticationMode == 3) {
				pinChangeTapEventMap.put("Mode", "SSO");
			}
		}
		pinChangeTapEventMap.put("AuthMode", "Manual");
		STMUtil.trackAmplitudeEvent("PinChange:Tap", pinChangeTapEventMap);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes yet still returns false; only the exit item returns true.
		if (android.R.id.home == item.getItemId()) {
			finish();
		}
		if (item.getItemId() == R.id.exit) {
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilding here picks up changes made by the activities started from this screen.
		setTitle(getResources().getString(R.string.passcode));
		// set pin pref
		setPinRequirementSubtitleFromPrefs();

		// last changed pin
		updatePinChangeTimeFromPrefs();

		setupButtons();
	}

	@Override
	protected void setupActionBar(int type) {
		super.setupActionBar(type);
		setTitle(getResources().getString(R.string.passcode));
	}

	
	private void setupBus() {
		getFragmentBus().register(new STBusSettingsUpdated(), new STBusReceiver() {
			@Override
			public Object onReceive(Object notify) {
				// set pin pref
				setPinRequirementSubtitleFromPrefs();

				// last changed pin
				updatePinChangeTimeFromPrefs();
				return null;
			}
		});
	}

	/**
	 * Shows the label whose millisecond option equals the stored expiry time; with no match the
	 * subtitle keeps its previous text. Example: a stored value equal to the third option shows
	 * the third label.
	 */
	public void setPinRequirementSubtitleFromPrefs() {
		long expiredTime = STAppControl.getInstance().getPreferenceManager().getPinExpiredTime();
		for (int i = 0; i < mPinDelaysMillis.length; i++) {
			if (expiredTime == mPinDelaysMillis[i]) {
				TextView txtView = (TextView) findViewById(R.id.setting_require_pin_cell_subheading);
				txtView.setText(mPinDelays[i]);
			}
		}
	}

	private void updatePinChangeTimeFromPrefs() {
		// out of the number of days for which the pin is valid, the number of days left before the pin expires is the difference
		// as shown below. So, subtract the days left from the number of valid days to find out the number of days ago the pin was changed
		long daysago = 365 - STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay();
		String lastchangestring;
		if (daysago == 0){
			lastchangestring = "Last changed today";
		}
		else if (daysago == 1){
			lastchangestring = "Last changed 1 day ago";
		}
		else {
			lastchangestring = "Last changed " + daysago + " days ago";
		}
		((TextView) findViewById(R.id.setting_change_pin_subheading)).setText(lastchangestring);
	}

	@Override
	public void onBackPressed() {
		EPOCLogger.e("back pressed");
		
		super.onBackPressed();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK moves the flow on; other results are just logged. A confirmed turn-off
		// starts NewChangePinActivity with changeToDevicePin true, a turn-on rebuilds the buttons,
		// and a finished preference change only clears turnOff.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {				
				case ACT_FOR_PIN_PREF:
					turnOff = false;
					break;			
				case ACT_FOR_TURN_PIN_ON:
					turnOff = false;
					setupButtons();
					break;	
				case ACT_FOR_TURN_PIN_OFF:
					turnOff = true;
					startPinChange(ACT_FOR_PIN_PREF, true);
					break;
			}
		} else {
			EPOCLogger.e("Unexpected result code for request " + requestCode);
		}
	}
}
