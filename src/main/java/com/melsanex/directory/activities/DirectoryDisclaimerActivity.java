/*
 * Shows the directory search results disclaimer layout with an up button in the action bar, and
 * holds no other state or behavior.
 */
package com.melsanex.directory.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import com.melsanex.directory.R;

/**
 * Activity for the showing disclaimer
 */
public class DirectoryDisclaimerActivity extends PDBaseActivity {
	
	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_search_results_discallimer);

		ActionBar actionBar=getSupportActionBar();
		
		actionBar.setDisplayHomeAsUpEnabled(true);
	}


}
