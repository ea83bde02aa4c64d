package com.melsanex.directory.activities;

import android.os.Bundle;
import android.view.View;

import com.melsanex.directory.R;
import com.melsanex.directory.net.data.DirectoryUtils;

/**
 * Entry of the directory profile setup, offered to physicians without a profile. Set Up goes to
 * physician verification, or, for a user already verified, straight to the public-data or
 * epoc-data setup. Not Now closes the screen; the setup screens come back here on Back.
 */
public class SetupSplashActivity extends PDBaseActivity {

	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_setup_splash);

		findViewById(R.id.setup_profile_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Class<? extends PDBaseActivity> next;
				if (!DirectoryUtils.getBooleanValueFromPrefs("is_verified")) {
					next = SetupVerifyPhysicianActivity.class;
				} else if (DirectoryUtils.getBooleanValueFromPrefs("has_unclaimed_public_profile")) {
					next = SetupPublicDataActivity.class;
				} else {
					next = SetupEpocDataActivity.class;
				}
				startActivity(DirectoryUtils.getNavigation(SetupSplashActivity.this, next, null));
				finish();
			}
		});
		findViewById(R.id.not_now_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mInitialized = true;
	}
}
