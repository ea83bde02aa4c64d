/*
 * Shows one facesheet detail screen chosen by the "screenId" extra. The whole extras bundle is
 * passed on to the chosen fragment, and the "title" extra becomes the initial title. Fragments can
 * later change the title by sending STBusUpdateTitle over the fragment bus. A missing intent, or a
 * screen id with no matching fragment, closes the activity.
 */
package com.melsanex.stm.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.bus.STBusUpdateTitle;
import com.melsanex.stm.ui.fragment.FacesheetDemographicFragment;
import com.melsanex.stm.ui.fragment.FacesheetSummaryFragment;
import com.melsanex.stm.ui.fragment.FacesheetVisitFragment;

public class FacesheetContentActivity extends STBaseFragmentActivity
{

	/**
	 * Only INFO, SUMMARY and VISIT have fragments here; MAIN falls to the default branch and
	 * finishes.
	 */
	public static final int FACESHEET_SCREEN_MAIN = 0;
	public static final int FACESHEET_SCREEN_INFO = 1;
	public static final int FACESHEET_SCREEN_SUMMARY = 2;
	public static final int FACESHEET_SCREEN_VISIT = 3;
	private Bundle mExtra;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered first, before the layout and fragment exist, so the title receiver is in
		// place before any fragment is created.
		setupBus();
		
		Intent intent = getIntent();
		if (intent != null) {
			mExtra = intent.getExtras();
			setContentView(R.layout.act_frag_container);
			setupActionBar(TOOLBAR_TYPE_NORMAL);
			if (mExtra != null)
			{
				setTitle(mExtra
						.getString("title"));
			}
			showFragment();
		} else {
			finish();
		}
	}

	private void showFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment newFragment = null;
		
		// getInt yields 0 for a missing key, which equals FACESHEET_SCREEN_MAIN and so also ends
		// in finish.
		switch (mExtra.getInt("screenId"))
		{
		case FACESHEET_SCREEN_INFO:
			newFragment = FacesheetDemographicFragment.newInstance(mExtra);
			ft.replace(R.id.frag_container, newFragment);
			ft.commit();		
			break;
		case FACESHEET_SCREEN_SUMMARY:
			newFragment = FacesheetSummaryFragment.newInstance(mExtra);
			ft.replace(R.id.frag_container, newFragment);
			ft.commit();		
			break;
		case FACESHEET_SCREEN_VISIT:
			newFragment = FacesheetVisitFragment.newInstance(mExtra);
			ft.replace(R.id.frag_container, newFragment);
			ft.commit();		
			break;
		default:
			EPOCLogger.e("Wrong screen for facesheet");
			finish();
			return;
		}
	}

	private void setupBus()
	{
		getFragmentBus().register(new STBusUpdateTitle(), new STBusReceiver(){
			@Override
			public Object onReceive(Object message)
			{
				STBusUpdateTitle res = (STBusUpdateTitle)message;
				if (message != null) {
					setTitle(res.getText());
				}
				return null;
			}});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
		}
		return false;
	}
}
