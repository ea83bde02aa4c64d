package com.melsanex.directory.data;

/**
 * Why the no-network screen is shown. NoNetworkFragment receives it as its ordinal, with 1
 * (GENERAL) as the default.
 */
public enum NoNetworkType {
	UNAVAILABLE, GENERAL, AIRPLANE_MODE, DISABLED_WIFI_AND_MOBILE_DATA, LOCATION_DISABLED
}
