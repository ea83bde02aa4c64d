/*
 * Hosts PinOptionsFragment during PIN setup and keeps the lock timer cancelled while the screen is
 * resumed or touched. Going back without a stored PIN hash resets the initialization state to 0
 * before the normal back handling. Each post-resume sends a "Post resume" notify on the fragment
 * bus for any receiver registered for it.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.ui.fragment.PinOptionsFragment;
import com.melsanex.stm.user.STUser;

public class PinOptionsActivity extends STBaseFragmentActivity 
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_frag_container);
		setupActionBar(TOOLBAR_TYPE_ONBOARDING);

		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		PinOptionsFragment pinOptionsFragment = new PinOptionsFragment();
		trans.replace(R.id.frag_container, pinOptionsFragment);
		trans.commit();
		
	}

	/**
	 * Every call, including the one in onCreate, also turns off the home-as-up arrow.
	 */
	@Override
	protected void setupActionBar(int type)
	{
		super.setupActionBar(type);
		getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), false);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The event is reported consumed whatever super returned.
		super.dispatchTouchEvent(ev);
		STAppControl.getInstance().getTimer().cancel();
		return true;
	}
	
	@Override
	protected void onPinExpired() {
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// cancel lock timer
		STAppControl.getInstance().getTimer().cancel();
		
	}
	
	@Override
	public void onBackPressed() {
		STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMPasscodeSetupView, CLConstants.CLControl.BackButton);
		String pinHash = null ;

        try {
            pinHash = STUser.getCurrentUser().getPinhash();
        } catch (Exception e) {
            EPOCLogger.e("Exception retreiving user pin hash", e);
        }
		
		// A null or empty hash, or an exception while reading it such as no current user, counts
		// as having no PIN.
		if ((pinHash == null)||(pinHash.isEmpty()))
		{
			STAppControl.getInstance().getPreferenceManager().setInitializationState(0);	
		}
		
		super.onBackPressed();
	}

	@Override
	public CLConstants.CLView getCLViewID() {
		return CLConstants.CLView.STMPasscodeSetupView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			onBackPressed();
		}
		return true;
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		getFragmentBus().send(new STBusNotify("Post resume"));		
	}
	
}
