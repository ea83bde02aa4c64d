/*
 * Finishes activities on request through an app-wide broadcast. Each activity owns a manager whose
 * receiver is registered on the application context. sendShutdown broadcasts an intent limited to
 * this package that carries a token. Every registered receiver that sees the matching token
 * finishes its activity.
 */
package com.melsanex.epocbase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.UUID;

public class EPOCShutdownManager {
	
	public static final String APP_SHUTDOWN_INTENT = "com.melsanex.epocbase.SHUTDOWN_INTENT";
	
	private static final String EXTRA_SHUTDOWN_TOKEN = "com.melsanex.epocbase.SHUTDOWN_TOKEN";
	/**
	 * Random for each process load; receivers ignore intents whose token differs or is absent.
	 */
	private static final String sShutdownToken = UUID.randomUUID().toString();
	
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
			if ( !sShutdownToken.equals( pastIntent.getStringExtra( EXTRA_SHUTDOWN_TOKEN ) ) )
				return;
			mActivity.finish();
		}
	}
	
	public void register()
	{
		IntentFilter filter = new IntentFilter( APP_SHUTDOWN_INTENT );
		// Calls to register and unregister must pair, since unregistering a receiver that isn't
		// registered throws IllegalArgumentException.
		this.mActivity.getApplicationContext().registerReceiver( mReceiver, filter );
	}
	
	public void unregister()
	{
		this.mActivity.getApplicationContext().unregisterReceiver( mReceiver );
	}
	
	public void shutdownApp()
	{
		sendShutdown( this.mActivity );
	}
	
	public static void sendShutdown( Context context )
	{
		Intent msg = new Intent( APP_SHUTDOWN_INTENT );
		// Limits delivery to the app with this package name.
		msg.setPackage( context.getPackageName() );
		msg.putExtra( EXTRA_SHUTDOWN_TOKEN, sShutdownToken );
		context.sendBroadcast( msg );
	}
}
