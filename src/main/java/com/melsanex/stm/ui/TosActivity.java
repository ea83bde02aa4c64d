/*
 * Hosts RegTosFragment for accepting the terms. When the fragment posts a "TosAccepted" notify
 * event on the bus, the init manager is asked for the next step from this activity. Back and the
 * toolbar up button both report a tracker event and finish without advancing. Pin expiry is
 * ignored on this screen.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusNotify;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.fragment.RegTosFragment;

public class TosActivity extends STBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_register);
		setupActionBar(TOOLBAR_TYPE_ONBOARDING);
		setupBus();

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.fragment_container, new RegTosFragment());
		ft.commit();

	}

	private void setupBus() {
		getFragmentBus().register(new STBusNotify(), new STBusReceiver() {
			@Override
			public Object onReceive(Object event) {
				STBusNotify ntfy = (STBusNotify) event;
				String msg = ntfy.getText();

				// Any other notify text is ignored.
				if ("TosAccepted".equals(msg)) {
					STAppControl.getInstance().getInitManager().goNextStep(TosActivity.this);
				}
				return null;
			}
		});

	}

	
	@Override
    protected void onPinExpired() {/* do nothing */}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (android.R.id.home == item.getItemId()) {
			this.onBackPressed();
		}
		// Returns true for every item, handled or not.
		return true;
	}

	@Override
	public void onBackPressed() {
		STAppControl.getInstance().getSTCLTracker().trackSelectedControl(CLConstants.CLView.STMNoProfileSetupView, CLConstants.CLControl.BackButton);
		this.finish();
	}

}
