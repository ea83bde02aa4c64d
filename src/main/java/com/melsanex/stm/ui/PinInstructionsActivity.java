package com.melsanex.stm.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.melsanex.stm.R;
import com.melsanex.stm.ui.fragment.PinInstructionsFragment;

/**
 * Hosts PinInstructionsFragment, whose button closes this activity with RESULT_OK.
 */
public class PinInstructionsActivity extends STBaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_frag_container);
		setupActionBar(TOOLBAR_TYPE_ONBOARDING);

		if (savedInstanceState == null) {
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.replace(R.id.frag_container, new PinInstructionsFragment());
			trans.commit();
		}
	}

	// Shown while the passcode is being created, so there is nothing to lock yet.
	@Override
	protected void onPinExpired() {
	}
}
