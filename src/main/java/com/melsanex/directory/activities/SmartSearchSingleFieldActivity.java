package com.melsanex.directory.activities;

import android.os.Bundle;
import android.view.View;

import com.melsanex.directory.R;
import com.melsanex.directory.fragment.SearchDirectorySingleFieldFragment;
import com.melsanex.directory.fragment.SearchResultsSingleFieldFragment;

/**
 * Directory search with a single search box, opened for the STM host. The layout holds a
 * SearchDirectorySingleFieldFragment, which carries the search bar and the results list. Given a
 * search payload ("extraInfo", from the pager's search), it shows that search's results alone.
 */
public class SmartSearchSingleFieldActivity extends PDBaseActivity {

	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_smart_search_single_field);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (intentExtraInfo != null) {
			SearchDirectorySingleFieldFragment search = (SearchDirectorySingleFieldFragment) getSupportFragmentManager().findFragmentById(R.id.search_single_field);
			search.toggleSearchBarVisibility(View.GONE);
			((SearchResultsSingleFieldFragment) search.getChildFragmentManager().findFragmentById(R.id.results_container)).startNewSearch(intentExtraInfo);
		}
		mInitialized = true;
	}
}
