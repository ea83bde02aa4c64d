package com.melsanex.directory.activities;

import android.os.Bundle;

import com.melsanex.directory.R;

/**
 * Directory search with a single search box, opened for the STM host. The layout holds a
 * SearchDirectorySingleFieldFragment, which carries the search bar and the results list.
 */
public class SmartSearchSingleFieldActivity extends PDBaseActivity {

	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_smart_search_single_field);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mInitialized = true;
	}
}
