// Stand-in for Google Play services' GoogleApiAvailability: Play services can't be had here. The
// answer comes from the setting "gms.status" (a system property holding a ConnectionResult code,
// SUCCESS when unset), so a host can run the app with or without Play services.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return Integer.getInteger("gms.status", ConnectionResult.SUCCESS);
    }
}
