package com.melsanex.epocbase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class EPOCShutdownManager {
	
	public static final String APP_SHUTDOWN_INTENT = "com.melsanex.epocbase.SHUTDOWN_INTENT";
	
	private ShutdownReceiver mReceiver;
	private Activity mActivity;
	
	public EPOCShutdownManager( Activity activity )
	{
		mActivity = activity;
		mReceiver = new ShutdownReceiver();
	}
	
	public class ShutdownReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent pastIntent )
		{
			mActivity.finish();
		}
	}
	
	public void register()
	{
		IntentFilter filter = new IntentFilter( APP_SHUTDOWN_INTENT );
		this.mActivity.getApplicationContext().registerReceiver( mReceiver, filter );
	}
	
	public void unregister()
	{
		this.mActivity.getApplicationContext().unregisterReceiver( mReceiver );
	}
	
	public void shutdownApp()
	{
		Intent msg = new Intent( APP_SHUTDOWN_INTENT );
		this.mActivity.sendBroadcast( msg );
	}
}
