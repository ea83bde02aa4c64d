/*
 * Gets a one-time coarse location fix for an activity and reports it, or a timeout, to a
 * LocationEventListener. startLocationService first asks once whether the user allows location
 * access and remembers the answer in shared preferences. It may then prompt the user to enable
 * network location, registers for updates from the best enabled coarse provider, and schedules a
 * 10-second timeout. An AtomicBoolean window flag lets only the first of a location update and the
 * timeout deliver a callback. Non-empty mock coordinates bypass all of this and are returned by
 * getLocation.
 */
package com.melsanex.directory.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import com.melsanex.directory.data.Coordinates;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.logger.EPOCLogger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * This class will be used in finding geo-location of user
 *
 */
public class LocationObtainer {

    private Activity mActivity;
    private LocationManager mLocationManager;
    /**
     * True only between registering for updates and the first of a fix, the timeout, a cancel or a
     * stop; compareAndSet on it decides which event wins.
     */
    private AtomicBoolean mIsLocationUpdateWindowOpen;
    private LocationEventListener mListener;
    /**
     * Holds the last fix received. It is volatile because it is written in the location callback
     * and read by getLocation, and it is kept after updates stop.
     */
    private volatile Location mLocation;
    private LocationTimeoutRunnable mLocationTimeoutRunnable;
    private Coordinates mMockCoordinates;

    /**
     * Once set, a stored decline no longer blocks startLocationService or the network-location
     * prompt. Nothing in this class clears it, and it does not skip the first-time question.
     */
    private boolean mForceLocationChecks;


    public LocationObtainer(Activity activity) {
        mIsLocationUpdateWindowOpen = new AtomicBoolean(false);
        mActivity = activity;
        mMockCoordinates = Coordinates.getMockCoordinates();
    }


    public void setListener(LocationEventListener listener) {
        mListener = listener;
    }

    public void setForceLocationChecks() {
        mForceLocationChecks = true;
    }

    public interface LocationEventListener {

        public void onLocationSettingsWillLaunch();

        public void onLocationObtained(Coordinates coordinates);

        public void onTimeout();
    }

    private class LocationTimeoutRunnable implements Runnable {

        /**
         * Set by cancel so that the already posted run does nothing; the Handler callback itself
         * is not removed.
         */
        private volatile boolean mIsCanceled;

        private void cancel() {
            mIsCanceled = true;
            stopLocationService();
        }

        @Override
        public void run() {
            // The timeout is reported only when the activity is alive, no cancel happened, and
            // this call is the one that closes the window; a fix that arrived first will already
            // have closed it.
            if (mActivity != null && !mActivity.isFinishing() && !mIsCanceled
                    && mIsLocationUpdateWindowOpen.compareAndSet(true, false)) {
                stopLocationService();
                if (mListener != null) {
                    mListener.onTimeout();
                }
            } else if (!mIsCanceled) {
                stopLocationService();
            }
        }
    }

    /**
     * Runs only when forced or when the user has not declined. If the network provider is off, it
     * shows a non-cancelable dialog: Yes tells the listener before opening the system location
     * settings, and No records a decline for later calls.
     */
    private void checkForNetworkLocationEnable(LocationManager locationManager, final Context context) {

        final SharedPreferences sp = PDBridge.getInstance()
                .getContext()
                .getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
        if (mForceLocationChecks || !sp.getBoolean("user_declined_location_services", false)) {
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("Network location fixing seems to be disabled, do you want to enable it?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {
                            if (mListener != null) {
                                mListener.onLocationSettingsWillLaunch();
                            }


                            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {
                            sp.edit().putBoolean("user_declined_location_services", true).commit();
                            dialog.cancel();
                        }
                    });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    public void startLocationService() {
        // Real lookups are skipped while mock coordinates are set, because getLocation returns
        // those coordinates directly.
        if (!mMockCoordinates.isEmpty()) {
            return;
        }
        final SharedPreferences sp = PDBridge.getInstance()
                .getContext()
                .getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);

        // On the very first call this shows the permission question and returns; a Yes answer
        // calls this method again once the preference exists.
        if (!checkFirstTimePermission()) {
            return;
        }
        if (mForceLocationChecks || !sp.getBoolean("user_declined_location_services", false)) {
            try {
                mLocationManager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                if (mLocationManager != null) {
                    // The dialog does not block, so provider selection below goes ahead even while
                    // it is showing.
                    checkForNetworkLocationEnable(mLocationManager, mActivity);
                    final Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    // Only providers that are currently enabled are considered. With none, no
                    // updates are requested, no timeout is posted, and the listener hears nothing.
                    final String provider = mLocationManager.getBestProvider(criteria, true);
                    EPOCLogger.e("startLocationService::" + provider);
                    if (provider != null) {
                        mIsLocationUpdateWindowOpen.set(true);
                        // Zero minimum time and distance ask for the first available update; the
                        // window flag is opened just before so that the first callback can claim
                        // it.
                        mLocationManager.requestLocationUpdates(provider, 0, 0, locationListener);
                        mLocationTimeoutRunnable = new LocationTimeoutRunnable();
                        // new Handler() binds to the calling thread's Looper, so this must run on
                        // a Looper thread such as the UI thread. After 10000 ms the runnable
                        // reports a timeout unless a fix or a cancel came first.
                        new Handler().postDelayed(mLocationTimeoutRunnable, 10000);
                    }

                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true as soon as the decline key exists with either value, meaning the user has
     * already answered. Otherwise it shows the question and returns false so the caller stops.
     */
    private boolean checkFirstTimePermission() {
        final SharedPreferences sp = PDBridge.getInstance()
                .getContext()
                .getSharedPreferences("directory_preferences", Context.MODE_PRIVATE);
        if (sp.contains("user_declined_location_services")) return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setMessage("Allow location access to improve search results?")
            .setCancelable(false)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int id) {
                    // Storing false creates the key, so the repeated startLocationService call
                    // passes this check instead of asking again.
                    sp.edit().putBoolean("user_declined_location_services", false).commit();
                    startLocationService();
                }
            })
            .setNegativeButton("No", new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, final int id) {
                    sp.edit().putBoolean("user_declined_location_services", true).commit();
                }
            });

        AlertDialog alert = builder.create();
        alert.show();
        return false;
    }

    /**
     * Has an effect only after a provider was found and a timeout was posted; it unregisters
     * updates and turns the pending timeout into a no-op.
     */
    public void cancel() {
        if (mLocationTimeoutRunnable != null) {
            mLocationTimeoutRunnable.cancel();
        }
    }

    /**
     * Closing the window first means a late onLocationChanged or timeout is ignored.
     */
    protected void stopLocationService() {
        mIsLocationUpdateWindowOpen.set(false);
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(locationListener);
        }
    }

    private LocationListener locationListener = new LocationListener() {

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }

        public void onLocationChanged(Location location) {
            // Only the first update after the window opens is used; later updates, or ones
            // arriving after a timeout, return here.
            if (!mIsLocationUpdateWindowOpen.compareAndSet(true, false)) return;
            // Cancelling also removes the update registration, which makes this a one-shot fix.
            mLocationTimeoutRunnable.cancel();
            mLocation = location;
            EPOCLogger.d("Location updated!");
            if (mListener != null) {
                // Coordinates is built with longitude first and latitude second, the same order
                // getLocation uses.
                Coordinates coords = new Coordinates(location.getLongitude() + "", location.getLatitude() + "");
                mListener.onLocationObtained(coords);
            }
        }
    };

    public Coordinates getLocation() {
        if (!mMockCoordinates.isEmpty()) {
            return mMockCoordinates;
        }
        // Stays null until the first fix arrives.
        if (mLocation == null) {
            return null;
        }
        return new Coordinates(mLocation.getLongitude() + "", mLocation.getLatitude() + "");
    }
}
