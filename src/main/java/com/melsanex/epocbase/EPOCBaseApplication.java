/*
 * Application base that sets the shared EPOCUtil context before asking the subclass to build its
 * app control.
 */
package com.melsanex.epocbase;

import android.app.Application;

import com.melsanex.epocdevice.ActivityStateChangeMonitor;
import com.melsanex.epocutil.EPOCUtil;

abstract public class EPOCBaseApplication extends Application 
{
	
	protected EPOCBaseAppControl appControl;
	protected ActivityStateChangeMonitor activityStateMonitor;

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		EPOCUtil.setContext( this );
		
		appControl = createAppControl();
		
	}

	/**
	 * Called once from onCreate; the returned object is kept in appControl.
	 */
	abstract protected EPOCBaseAppControl createAppControl();
	abstract protected String getAppCrashID();
}
