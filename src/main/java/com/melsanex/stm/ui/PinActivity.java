/*
 * Gatekeeps entry to the app on the PIN. onCreate sends the user to StartupActivity when there is
 * no current user or the security manager is not ready; otherwise validatePin reads the PIN state
 * and then proceeds, derives the PIN from the device PIN, shows NewPinFragment or opens
 * PinOptionsActivity. Fragment bus events for an accepted or created PIN, and the device-PIN path,
 * all end in checkInitialized, which either asks the server to mark the user initialized or enters
 * the app. getPinState is shared by validation, back handling and onDestroy, and it can clear a
 * stale stored hash, so a later call may see a different state.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.io.net.NetworkRequest;
import com.melsanex.stm.io.net.STError;
import com.melsanex.stm.io.net.colleagues.NetReqSetInitialized;
import com.melsanex.stm.ui.fragment.LoadingIndicatorFragment;
import com.melsanex.stm.ui.fragment.NewPinFragment;
import com.melsanex.stm.user.STUser;

/**
 * Checks the current PIN state and either enters the app, asks for a new PIN,
 * uses the device PIN for encryption or sends the user to the PIN options.
 */
public class PinActivity extends STBaseFragmentActivity 
{

	/**
	 * Set from the intent; enterApp finishes this activity after a re-entry when true, and
	 * NewPinFragment is built with it.
	 */
	private boolean mIsPopup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// check to see if we should display login in a popup
		boolean isPopup = false;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null)  {
			isPopup = bundle.getBoolean("xtraIsPopup");
		}
		mIsPopup = isPopup;

		setContentView(R.layout.act_login);
		setupActionBar(TOOLBAR_TYPE_ONBOARDING);
		getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), false);
		/*
		 * Every time a pin is required, use the native pin
		 */
		if (STUser.getCurrentUser() != null && STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay() == -2) {
			// An expire-after-day value of -2 forces preference 3, so validatePin shows
			// NewPinFragment whenever the PIN is unset or expired.
			STUser.getCurrentUser().setPinPref(3);
		}

		// Registered before validatePin so the receiver is in place before any PIN fragment can
		// post its events.
		setupBus();
		
		if ((STUser.getCurrentUser() == null) || STAppControl.getInstance().getSecurityManager().isReady() == false) {
			Intent intent = new Intent(this, StartupActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
		}
		else {
			validatePin();
		}
	}

	private void setupBus() {
		STBusNotify notify = new STBusNotify();
		getFragmentBus().register(notify, new STBusReceiver() {
			@Override
			public Object onReceive(Object notify) {
				STBusNotify busNotify = (STBusNotify) notify;
				// Only these two texts are acted on: an accepted PIN is a re-entry (false), a
				// newly created one the initial entry (true); any other text is ignored.
				if (busNotify.getText().equals("PinFragment.PinAccepted")) {
					checkInitialized(false);
				} else if (busNotify.getText().equals("PinFragment.PinCreated")) {
					checkInitialized(true);
				}
				return null;
			}
	    });
	}
	
	
	/**
	 * Result of getPinState; isExpired only matters when isSet is true.
	 */
	public class PinState {
		boolean isExpired;
		boolean isSet;
	}
	
	/**
	 * A missing or empty stored hash, or any exception while reading it (such as no current user),
	 * gives isSet false. Example: cached "A", stored "B", not expired: both hashes are cleared and
	 * isSet ends false; with no cached hash the same clearing happens, since equals(null) is
	 * false.
	 */
	private PinState getPinState() {
		PinState state = new PinState();
		state.isExpired = false; // Default
		state.isSet = false; // Default
		
		String prevpin = STAppControl.getInstance().getSecurityManager().getCachedPinHash();
		String pinhash = null ;

        try {
        	pinhash = STUser.getCurrentUser().getPinhash();
        } catch (Exception e) {
            EPOCLogger.e("Exception retreiving user pin hash", e);
        }
		
        if ((pinhash == null) || (pinhash.equals("")))
        {
			// PIN not set.
			// state.isExpired is ignored if isSet is false.
        }
		else
        {
        	// PIN set.
        	state.isSet = true;
        	
        	if (STAppControl.getInstance().getSecurityManager() != null)
        	{
	        	state.isExpired = STAppControl.getInstance().getSecurityManager().isExpired();
	        	
				if ( ! state.isExpired && ! pinhash.equals(prevpin))
				{
					// PIN has changed but has not yet expired: drop the cached and stored hash.
					STAppControl.getInstance().getSecurityManager().cachePinHash(null);
					// Once cleared, later getPinState calls in this activity also report the PIN
					// as unset.
					STUser.getCurrentUser().setPinhash(null);
					state.isSet = false;
				}
        	}
        	else
        	{
        		// Crypto not initialized, mark it expired so as to force changed behavior for this time.
        		state.isExpired = true;
        	}
        }
        
		return state;
	}
	
	/**
	 * Preference 2 derives the PIN from the device PIN, 3 shows NewPinFragment with the toolbar
	 * hidden, and any other value opens PinOptionsActivity without finishing this one. With no
	 * current user nothing happens.
	 */
	private void validatePin() {
		if (STUser.getCurrentUser() != null) {			
			int pinPref = STUser.getCurrentUser().getPinPref();
			PinState pinState = getPinState();

			if (pinState.isSet && ! pinState.isExpired) {
				checkInitialized(false);
			}
			else {
				if ( pinPref == 2 ) {
					useDevicePinForEncryption();
				} else if ( pinPref == 3 ) {
					FragmentManager fm = getSupportFragmentManager();
					FragmentTransaction trans = fm.beginTransaction();
					NewPinFragment pinFrag = NewPinFragment.newInstance(mIsPopup);
					trans.replace(R.id.fragment_container, pinFrag);
					getToolbar().setVisibility(View.GONE);
					trans.commit();
				} else {
					Intent prefsIntent = new Intent(this, PinOptionsActivity.class) ;
					startActivity(prefsIntent);
				}
			}
		}
	}

	/**
	 * Recomputes the PIN state, so any clearing done by validatePin is already seen. Unset: the
	 * hashed device PIN is stored with 365 days of validity, setup is marked complete, the hash is
	 * cached and the app is entered as the initial entry. Set and expired: the device PIN unlocks
	 * it, 0 meaning success. Set and unexpired: nothing is done.
	 */
	private void useDevicePinForEncryption() 
	{
		// The device pin is used as the encryption key instead of asking the user for a PIN.
		
		PinState pinState = getPinState();
		
		if (STUser.getCurrentUser().getPinPref() != 2) 
		{
			EPOCLogger.e("This is an error! useDevicePinForEncruption is called when DEVICE preference is not set");
		}
		
		if (!pinState.isSet) 
		{
			// Hash the device pin and store it as the new pin
			String newPin = STAppControl.getInstance().getSecurityManager().getHashedPin(STUser.getCurrentUser().getPin());
			STAppControl.getInstance().getSecurityManager().setNewPin(newPin, 365);
			STAppControl.getInstance().getPreferenceManager().setSetupComplete(true);
			// Caching the user's current hash makes it equal to the stored one, so getPinState
			// does not treat it as a changed PIN and clear it.
			STAppControl.getInstance().getSecurityManager().cachePinHash(STUser.getCurrentUser().getPinhash());
			checkInitialized(true);
		}
		else if (pinState.isExpired)
		{
			// Unlock the pin on the fly without asking the user anything else.
			STAppControl.getInstance().getSecurityManager().cachePinHash(STUser.getCurrentUser().getPinhash());
			if (STAppControl.getInstance().getSecurityManager().unlock(STUser.getCurrentUser().getPin()) == 0)
			{
				checkInitialized(false);
			}
			else
			{
				// Failure only logs; no further step is taken from this screen.
				EPOCLogger.e("crypto", "User is using device PIN, but we failed to unlock with our own");
			}
		}
	}
	
	/**
	 * For an uninitialized user a loading fragment is added and a set-initialized request is sent;
	 * success hands control to the init manager's next step, errors go to handleError.
	 * initialEnter is used only on the already-initialized path.
	 */
	private void checkInitialized(boolean initialEnter) 
	{
		if (! STUser.getCurrentUser().isInitialized()) 
		{
			Resources res = getResources();
			LoadingIndicatorFragment loading = LoadingIndicatorFragment.newInstance(res.getString(R.string.syncing_title));
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.add(R.id.fragment_container, loading);
			trans.commit();
			new NetReqSetInitialized().setOnResponseListener(new NetworkRequest.NetworkResponseListener() {
				@Override
				public void onSuccess(NetworkRequest request, Object responseObj) {
					STAppControl.getInstance().getInitManager().goNextStep(PinActivity.this);
				}

				@Override
				public boolean onError(NetworkRequest request, STError error) {
					handleError(error, request);
					return true;
				}
				
			}).send();
		} 
		else 
		{
			enterApp(initialEnter);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// cancel lock timer
		STAppControl.getInstance().getTimer().cancel();
	}

	/**
	 * Initial entry calls onInitialEnter; a re-entry calls onEnterApp and, in popup mode, finishes
	 * this screen.
	 */
	private void enterApp(boolean initialEnter) {
		if (initialEnter ) {
			STAppControl.getInstance().onInitialEnter();
		}
		else {
			STAppControl.getInstance().onEnterApp(mIsPopup);
			if (mIsPopup) {
				finish();
			}
		}
	}

	@Override
	public void onBackPressed() {
		STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMNoProfileSetupView, CLConstants.CLControl.BackButton);
		// With no PIN and a positive expire-after-day value, an enterprise user who may not
		// disable the PIN gets initialization state 0 and the normal back, anyone else gets
		// preference 1 and the next init step. A zero or negative value just finishes; with a PIN
		// set, back starts a shutdown.
		PinState pinState = getPinState();
		
		if (! pinState.isSet) {
			// back from pin setup
			if (STAppControl.getInstance().getPreferenceManager().getPasscodeExpireAfterDay() > 0){
				// force set up
				if (STUser.getCurrentUser().isEnterprise() && !STUser.getCurrentUser().isPinDisableAllowedByEnterprise() ) {
					STAppControl.getInstance().getPreferenceManager().setInitializationState(0);					
					super.onBackPressed();
				}
				else {					
					STUser.getCurrentUser().setPinPref(1);
					// goto next step
					STAppControl.getInstance().getInitManager().goNextStep(PinActivity.this);
				}
			} else {
				// clean exit from app
				finish();
			}
		}
		else {
			STAppControl.getInstance().initShutdown();
		}
		
	}

	@Override
	public CLConstants.CLView getCLViewID() {
		return CLConstants.CLView.STMPasscodeEntryView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch cancels the lock timer, and the event is reported consumed whatever super
		// returned.
		super.dispatchTouchEvent(ev);
		STAppControl.getInstance().getTimer().cancel();
		return true;
	}	

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (STUser.getCurrentUser() != null) {
			// pin not set
			PinState pinState = getPinState();
			// Mirrors onBackPressed: leaving without a PIN as an enterprise user who may not
			// disable it resets initialization state to 0.
			if (! pinState.isSet) {
				if (STUser.getCurrentUser().isEnterprise() && !STUser.getCurrentUser().isPinDisableAllowedByEnterprise()) {
					STAppControl.getInstance().getPreferenceManager().setInitializationState(0);					
				}				
			}
		}
		
	}

	/**
	 * Empty override, so PIN expiry triggers nothing while this PIN screen is showing.
	 */
	@Override
	protected void onPinExpired() {}

	@Override
	public boolean shouldHideScreenshot() {
		return false;
	}
}
