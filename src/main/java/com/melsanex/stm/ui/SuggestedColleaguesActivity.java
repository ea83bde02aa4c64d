/*
 * Hosts SuggestedColleaguesFragment and passes it the "firstLaunch" and "inviteid" intent extras.
 * A fragment-bus receiver turns refresh-state events into the enabled state of the refresh menu
 * item. While the screen is in the foreground, notifications under "STM_suggestion" are
 * suppressed. Permission results are passed on to permissionCallback when one is set.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentTransaction;

import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusRefreshState;
import com.melsanex.stm.ui.fragment.SuggestedColleaguesFragment;

public class SuggestedColleaguesActivity extends STBaseFragmentActivity {

	private MenuItem refreshButton;
	private PermissionManager.ResultCallback permissionCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_default);
		setupActionBar(TOOLBAR_TYPE_NORMAL);
		
		getFragmentBus().register( new STBusRefreshState(), new STBusReceiver(){
			@Override
			public Object onReceive(Object event) {
				// Events that arrive while no refresh item is held are dropped.
				if ( refreshButton != null ) {
					STBusRefreshState rs = (STBusRefreshState)event;
					refreshButton.setEnabled(rs.isRefreshEnabled());
					}
				return null;
				}
			});
		
		// Runs on every onCreate, so a recreated activity replaces the fragment instead of adding
		// a second one.
		setFragment();
		}
	
	
	private void setFragment(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Missing extras fall back to false and null.
		ft.replace(R.id.fragment_container, SuggestedColleaguesFragment.newInstance(getIntent().getBooleanExtra("firstLaunch", false), getIntent().getStringExtra("inviteid")));
		ft.commit();
		}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
			break;
			}
		return false;
		}

	
	@Override
	protected void setupActionBar(int barType) {
		super.setupActionBar(barType);
		getToolbar().setDisplayHomeAsUpEnabled(getSupportActionBar(), true);
		setTitle(R.string.suggested_colleagues_title);
		}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
		}
	
	@Override
    public void onResume() {
        super.onResume();
        // Paired with onPause, so suppression only lasts while this screen is in the foreground.
        STAppControl.getInstance().setNotificationSuppressed("STM_suggestion", true);
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	    STAppControl.getInstance().setNotificationSuppressed("STM_suggestion", false);
	}
	@Override
	public void onPermissionGranted(int request) {
		if (permissionCallback != null) {
			permissionCallback.onPermissionGranted(request);
		}
	}

	@Override
	public void onPermissionDenied(int request) {
		if (permissionCallback != null) {
			permissionCallback.onPermissionDenied(request);
		}
	}
	}
