package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.melsanex.cl.CLConstants;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.user.STUser;

public class TurnOffPinActivity extends STBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_turn_off_pin);
	    setupActionBar(TOOLBAR_TYPE_NORMAL);
	    findViewById(R.id.button_yes_i_certify).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
				STAppControl.getInstance().getSTCLTracker().trackSelected(CLConstants.CLView.STMPasscodeMenuView, "off","passcode");
	            setResult(RESULT_OK);
	            finish();
	        }
	    });
	    findViewById(R.id.button_no_i_havent).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The screen stays open, so the user can read the instructions and then use exit
	            // or back.
	            findViewById(R.id.question).setVisibility(View.GONE);
	            findViewById(R.id.instructions).setVisibility(View.VISIBLE);
	        }
	    });
		
		setupBus();
		View helpBtn = findViewById(R.id.reg_need_help);
		if (helpBtn != null) {
			// The help view is hidden only when the layout contains it.
			helpBtn.setVisibility(View.GONE);
			}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_x_button, menu);
		return true;
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home case finishes, then falls through to the exit check and returns false.
		switch (item.getItemId()) {
			case android.R.id.home:
				setResult(RESULT_CANCELED);
				finish();
				
				break;
			}
		if (item.getItemId() == R.id.exit){			
			setResult(RESULT_CANCELED);
            finish();
            return true;
		}
		return false;
	}
	
	@Override
	protected void setupActionBar(int barType) {
		super.setupActionBar(barType);
		// The up arrow is hidden, so exit and back are the visible ways out.
		getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), false);
		STUser user = STUser.getCurrentUser();
		// With no current user, or a preference matching none of the three cases, the title is
		// left as it was.
		if(user != null)
		{
			int preference = user.getPinPref();
		switch(preference){
			case STUser.PIN_PREF_UNSET:
				this.setTitle(this.getResources().getString(R.string.set_passcode_preference));
				break;
			case STUser.PIN_PREF_DEVICE:
				this.setTitle(this.getResources().getString(R.string.turn_passcode_on));
				break;
			case STUser.PIN_PREF_STM:
				this.setTitle(this.getResources().getString(R.string.turn_passcode_off));
				break;
		}
		}
	}
	
	 @Override
    public void onBackPressed() {
			EPOCLogger.e("back pressed");
            // Sets RESULT_CANCELED before the base class finishes the activity, so the caller sees
            // a cancel.
            setResult(RESULT_CANCELED);
            super.onBackPressed();
    }
	 
	 private void setupBus() {

		}
}
