/*
 * Hosts a FacesheetFragment for one message, whose id comes from the "messageId" intent extra. The
 * activity closes when the fragment reports a back press over the bus or the toolbar home button
 * is tapped.
 */
package com.melsanex.stm.ui;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.stm.R;
import com.melsanex.stm.bus.STBusBackPressed;
import com.melsanex.stm.bus.STBusReceiver;
import com.melsanex.stm.ui.fragment.FacesheetFragment;

public class FacesheetActivity extends STBaseFragmentActivity
{
	private int mMessageId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getIntent();
		setContentView(R.layout.act_frag_container);
		setupActionBar(TOOLBAR_TYPE_NORMAL);
		Bundle extra = getIntent().getExtras();
		// getInt returns 0 when the key is missing, so the -1 default is overwritten in either
		// case.
		mMessageId = extra.getInt("messageId");
		setupBus();
		showFragment();
		
		setTitle(R.string.fs_title);
	}

	private void showFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		Fragment newFragment = FacesheetFragment.newInstance(mMessageId);
		ft.replace(R.id.frag_container, newFragment);
		ft.commit();
	}
	
	private void setupBus()
	{
		
		getFragmentBus().register(new STBusBackPressed(), new STBusReceiver(){
			@Override
			public Object onReceive(Object message)
			{
				finish();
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
		// False is returned even after home has finished the activity.
		return false;
	}
}
