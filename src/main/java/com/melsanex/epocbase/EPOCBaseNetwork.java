/*
 * Static helpers that report the device's network state through ConnectivityManager and
 * TelephonyManager, which they reach via the app control singleton's context. Each check for a
 * specific transport returns false on any exception, including a missing singleton. From API 23
 * these checks examine only the active network; older releases look up the specific network type.
 * getEpocConnectionType combines these checks into a single label.
 */
package com.melsanex.epocbase;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

public class EPOCBaseNetwork {
	
	public static boolean isWIFIConnected()
	{
		try
		{
			// If the singleton or its context is missing, the resulting exception is caught below
			// and the result is false.
			ConnectivityManager connectivityManager = (ConnectivityManager)EPOCBaseAppControl.getAppControlSingleton().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if( connectivityManager == null )
				return false;

			// Older releases ask about the Wi-Fi type directly, whether or not it is the active
			// network.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network nw = connectivityManager.getActiveNetwork();
				NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
				if(actNw == null) {
					return false;
				}
				return actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
			}else {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
				if( networkInfo == null )
					return false;

				return networkInfo.isConnected();
			}
		}
		catch( Exception e )
		{
			return false;
		}
	}

	/**
	 * Compared against NetworkInfo types, both for the active network and in the pre-M lookup.
	 */
	public static final int TYPE_WIMAX= 6;
	public static boolean isWIFIMaxConnected()
	{
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)EPOCBaseAppControl.getAppControlSingleton().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);;
			if( connectivityManager == null )
				return false;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network nw = connectivityManager.getActiveNetwork();
				NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
				if(actNw == null) {
					return false;
				}
				// The legacy NetworkInfo type of the active network is compared with TYPE_WIMAX,
				// and it must also report as connected.
				NetworkInfo activeInfo = connectivityManager.getNetworkInfo(nw);
				return activeInfo != null && activeInfo.getType() == TYPE_WIMAX && activeInfo.isConnected();
			}else {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo( TYPE_WIMAX );
				if( networkInfo == null )
					return false;

				return networkInfo.isConnected();
			}
		}
		catch( Exception e )
		{
			return false;
		}
	}

	public static boolean isMobileDataConnected()
	{
		try
		{
			ConnectivityManager connectivityManager = (ConnectivityManager)EPOCBaseAppControl.getAppControlSingleton().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if( connectivityManager == null )
				return false;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				Network nw = connectivityManager.getActiveNetwork();
				NetworkCapabilities actNw = connectivityManager.getNetworkCapabilities(nw);
				if(actNw == null) {
					return false;
				}
				return actNw.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
			}else {
				NetworkInfo networkInfo = connectivityManager.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
				if( networkInfo == null )
					return false;

				return networkInfo.isConnected();
			}
		}
		catch( Exception e )
		{
			return false;
		}
	}
	
	public static boolean isConnected()
	{
		// This method has no catch, so a missing singleton or service reaches the caller as an
		// exception.
		ConnectivityManager connectivityManager = (ConnectivityManager)EPOCBaseAppControl.getAppControlSingleton().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();

		if( null != infos )
		{
			for( NetworkInfo ninfo : infos )
			{
				// Returns true on the first connected network of any type.
				if( ninfo.isConnected() )
					return true;
			}
		}

		return false;
	}
	
	/**
	 * Local values used as case labels in getEpocConnectionType alongside the TelephonyManager
	 * constants.
	 */
	public static final int NETWORK_TYPE_HSDPA = 8;
	public static final int NETWORK_TYPE_HSUPA = 9;
	public static final int NETWORK_TYPE_HSPA = 10;
	public static final int NETWORK_TYPE_IDEN = 11;
	
	public static String getEpocConnectionType() 
	{
		String connType = "other";
		
		// Checks run in priority order: Wi-Fi, then WiMAX reported as 4G, then mobile data refined
		// by radio type. If none of these holds, the result is No Connection even when another
		// transport is up.
		if( isWIFIConnected() )
			connType = "Wi-Fi";
		
		else if( isWIFIMaxConnected() )
			connType = "4G";
		
		else if( isMobileDataConnected() )
		{
			try {
				TelephonyManager telephonyManager = (TelephonyManager)EPOCBaseAppControl.getAppControlSingleton().getContext().getSystemService(Context.TELEPHONY_SERVICE);
				
				// EDGE maps to edge; EVDO 0/A, UMTS and the HSPA family map to 3G; every other
				// type, including LTE, leaves "other".
				switch( telephonyManager.getNetworkType() )
				{
				
				
					case TelephonyManager.NETWORK_TYPE_UNKNOWN:
					case TelephonyManager.NETWORK_TYPE_GPRS:
					case TelephonyManager.NETWORK_TYPE_CDMA:
						break;
					case TelephonyManager.NETWORK_TYPE_EDGE:
						connType = "edge";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
					case TelephonyManager.NETWORK_TYPE_UMTS:
					case NETWORK_TYPE_HSDPA: 
					case NETWORK_TYPE_HSUPA:
					case NETWORK_TYPE_HSPA:
						connType = "3G";
						break;
					case NETWORK_TYPE_IDEN:
					case TelephonyManager.NETWORK_TYPE_1xRTT:
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
					case TelephonyManager.NETWORK_TYPE_LTE:
					case TelephonyManager.NETWORK_TYPE_EHRPD:
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						break;
				}
			}
			catch (Exception e) {
				//this protects against a possible null pointer exception in the context
			}
		}
		else
			connType = "No Connection"; 
		
		
		return connType;
	}
}
