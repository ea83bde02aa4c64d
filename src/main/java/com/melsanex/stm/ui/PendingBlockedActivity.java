/*
 * Shows one colleague list, either sent invitations or blocked colleagues, chosen by a filter flag
 * from the intent and passed to PendingBlockedCollFragment. The same flag picks the screen title.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.stm.R;
import com.melsanex.stm.ui.fragment.PendingBlockedCollFragment;

public class PendingBlockedActivity extends STBaseFragmentActivity {
	int mFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Defaults to 8 when the extra is absent.
		mFilter = intent.getIntExtra("xtraColleagueFilterFlags", 8);
		setContentView(R.layout.act_colleagues);
		// mFilter must already be read here, because the overridden setupActionBar uses it to
		// choose the title.
		setupActionBar(TOOLBAR_TYPE_NORMAL);
		// The fragment is added only on first creation; after recreation the FragmentManager
		// restores the existing one, so adding again would duplicate it.
		if (savedInstanceState == null) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			// display the filtered list of colleagues
			Fragment block = PendingBlockedCollFragment.newInstance(mFilter);
			ft.add(R.id.fragment_container, block);
			ft.commit();
		}
	}
	
	
	@Override
	protected void setupActionBar(int menuLocation) {
		super.setupActionBar(menuLocation);
        getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
		// A filter of 8 gets the sent-invitation title; any other value gets the blocked title.
		if(mFilter == 8) {
			setTitle(R.string.sent_invitation_title);
		} else {
			setTitle(R.string.blocked_title);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up closes the screen; false is still returned for every item.
				finish();
				break;
		}
		return false;
	}
}
