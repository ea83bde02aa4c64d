/*
 * Base activity that passes its lifecycle callbacks to a static list of monitors, owns a shutdown
 * receiver for its lifetime and forwards runtime permission results to PermissionUtils. Its
 * monitor list is separate from the one in EPOCBaseActivity. Unlike that class, onDestroy drops
 * the shutdown manager after unregistering it, so shutdownApp does nothing once the activity is
 * destroyed.
 */
package com.melsanex.epocbase;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.melsanex.epocdevice.ActivityStateChangeMonitor;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a general base Activity that is used by melsanex, and sub-classed for specific applications
 */
public abstract class EPOCBaseFragmentActivity extends AppCompatActivity 
implements PermissionManager.ResultCallback
{
	
	/**
	 * Separate from EPOCBaseActivity's list, and public, unlike that one.
	 */
	public static List<ActivityStateChangeMonitor> monitors = new ArrayList<ActivityStateChangeMonitor>();
	
	private EPOCShutdownManager shutdownManager = null;
	
	static synchronized public void addActivityStateChangeMonitor( ActivityStateChangeMonitor asc )
	{
		monitors.add( asc );
	}
	
	static synchronized public void removeActivityStateChangeMonitor( ActivityStateChangeMonitor asc )
	{
		monitors.remove( asc );
	}

	static synchronized public void clearActivityStateChangeMonitors()
	{
		monitors.clear();
	}
	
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

		for( ActivityStateChangeMonitor asc : monitors )
		{
			asc.stateHasChangedTo(this, ActivityStateChangeMonitor.STATE.CREATE);
		}
		// Null on the first create.
		if (null == this.shutdownManager) 
		{
			this.shutdownManager = new EPOCShutdownManager(this);
		}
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
			// Monitors hear DESTROY before the receiver is removed.
			asc.stateHasChangedTo(this,  ActivityStateChangeMonitor.STATE.DESTROY);
		}
		
		if (null != this.shutdownManager) 
		{
			this.shutdownManager.unregister();
			// After this, shutdownApp no longer broadcasts, and a repeated unregister of the same
			// receiver cannot happen.
			this.shutdownManager = null;
		}
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Hands the result to PermissionUtils along with this activity, which implements
        // PermissionManager.ResultCallback.
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent msg)
	{
		// Adds nothing beyond the superclass and serves as an override point.
		super.onActivityResult(requestCode, resultCode, msg);
	}
}
