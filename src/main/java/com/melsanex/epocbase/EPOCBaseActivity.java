/*
 * Base activity that passes its create, resume, pause and destroy callbacks to a static list of
 * monitors and ties a shutdown receiver to its lifetime. All instances of this class share that
 * list, which is separate from the one in EPOCBaseFragmentActivity, so an observer that wants
 * events from both kinds of activity must register with each.
 */
package com.melsanex.epocbase;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melsanex.epocdevice.ActivityStateChangeMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a general base Activity that is used by melsanex, and sub-classed for specific applications
 */
public abstract class EPOCBaseActivity extends AppCompatActivity {
	
	/**
	 * Shared by every instance; add, remove and clear are synchronized on the class.
	 */
	private static List<ActivityStateChangeMonitor> monitors = new ArrayList<ActivityStateChangeMonitor>();

	private EPOCShutdownManager shutdownManager = null;
	
	static public synchronized void addActivityStateChangeMonitor( ActivityStateChangeMonitor asc )
	{
		monitors.add( asc );
	}
	
	static public synchronized void removeActivityStateChangeMonitor( ActivityStateChangeMonitor asc )
	{
		monitors.remove( asc );
	}
	
	static public synchronized void clearActivityStateChangeMonitors()
	{
		monitors.clear();
	}
	
	/**
	 * Does nothing until onCreate has created the manager.
	 */
	public void shutdownApp() 
	{
		if (null != this.shutdownManager) 
		{
			this.shutdownManager.shutdownApp();
		}
	}
	
	@Override
    protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate(savedInstanceState);

		// Monitors are told only after the superclass callback has run.
		for( ActivityStateChangeMonitor asc : monitors )
		{
			asc.stateHasChangedTo(this, ActivityStateChangeMonitor.STATE.CREATE);
		}
		if (null == this.shutdownManager) 
		{
			this.shutdownManager = new EPOCShutdownManager(this);
		}
		// While registered, a shutdown broadcast carrying the right token finishes this activity.
		this.shutdownManager.register();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		for( ActivityStateChangeMonitor asc : monitors )
		{
			asc.stateHasChangedTo(this, ActivityStateChangeMonitor.STATE.RESUME);
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		for( ActivityStateChangeMonitor asc : monitors )
		{
			asc.stateHasChangedTo(this,  ActivityStateChangeMonitor.STATE.PAUSE);
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		for( ActivityStateChangeMonitor asc : monitors )
		{
			// Monitors hear DESTROY before the shutdown receiver is removed.
			asc.stateHasChangedTo(this,  ActivityStateChangeMonitor.STATE.DESTROY);
		}
		
		if (null != this.shutdownManager) 
		{
			this.shutdownManager.unregister();
		}
	}
}
