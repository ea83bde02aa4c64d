/*
 * Tracks app-wide activity state by listening to lifecycle events from both base activity classes:
 * it counts live activities and records when the app went into the background. The constructor
 * makes the newest instance the static singleton and registers it with both monitor lists, so it
 * receives events as soon as it is built. When creates minus destroys drops to zero, the
 * overridable shutdown hook runs.
 */
package com.melsanex.epocbase;

import android.content.Context;

import com.melsanex.epocdevice.ActivityStateChangeMonitor;
import com.melsanex.logger.EPOCLogger;

public class EPOCBaseAppControl
implements
	ActivityStateChangeMonitor
{
	/**
	 * Overwritten by every constructor call, so the last instance built is the one returned.
	 */
	protected static EPOCBaseAppControl singleton = null;
	
	protected EPOCBaseApplication app;
	protected Context context;
	/**
	 * Zero means foreground; otherwise it holds the millisecond time of the last pause.
	 */
	protected long timestampWentInBackground;
	private	int activityCount;
	
	protected	EPOCBaseAppControl( EPOCBaseApplication app )
	{
		super();
		timestampWentInBackground = 0;
		activityCount = 0;
		this.context = null;
		this.app = app;
		// Needs a non-null app whose application context is already available.
		this.context = app.getApplicationContext();

		singleton = this;

		EPOCBaseFragmentActivity.addActivityStateChangeMonitor( this );
		EPOCBaseActivity.addActivityStateChangeMonitor( this );
		
	}
	
	public static EPOCBaseAppControl getAppControlSingleton(){
		return singleton;
	}


	public Context getContext() 
	{
		return context;
	}

	@Override
	public void stateHasChangedTo(Context activity,
			com.melsanex.epocdevice.ActivityStateChangeMonitor.STATE newState) {
		
		switch (newState) {
		
		case CREATE:
			stateCreated( activity );
			break;
		case DESTROY:
			stateDestroy( activity );
			break;
		case PAUSE:
			stateChangedToPause( activity );
			break;
		case RESUME:
			stateChangedToResume( activity );
			break;
		default:
			EPOCLogger.d( this, "This is the default case" );
			break;
		}
	}
	
	protected void stateCreated( Context activity )
	{
		activityCount++;
	}
	
	protected void stateDestroy( Context activity )
	{
		activityCount--;
		// Only an exact return to zero triggers shutdown, for example after two creates followed
		// by two destroys.
		if( activityCount == 0 ) { shutdown(); }
	}
	
	protected void stateChangedToResume( Context activity )
	{
		timestampWentInBackground = 0;
	}
	
	
	// We went into the background...remember when we went there.
	protected void stateChangedToPause( Context activity )
	{
		// We went in the background, so:
		timestampWentInBackground = System.currentTimeMillis();		
	}
	
	public long timeSpentInBackground()
	{
		// If it is 0, we are not in the background.
		if (timestampWentInBackground != 0){
			// Example: paused at 10000 ms with the clock now at 13500 ms gives 3500.
			return System.currentTimeMillis() - timestampWentInBackground;
		} else {
			return 0;
		}
		
	}
	
	protected void shutdown(){}

	public int getActivityCount(){
		return activityCount;
	}
}
