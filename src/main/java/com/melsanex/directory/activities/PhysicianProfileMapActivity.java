/*
 * Shows one physician's practice on a Google map and can also show the user's own position or hand
 * directions off to an external maps app. The practice address arrives as JSON in the "extraInfo"
 * extra. It is joined into one string and geocoded, and GeocoderHandler receives the coordinates
 * and draws the blue practice marker. Alongside this, once location permission is held, updates
 * are requested from both the GPS and network providers, and the shared flag
 * mIsLocationUpdateWindowOpen lets only the first fix of each request through. Button taps made
 * before a fix exists are parked in mMapAction and mActionView, and performPendingMapAction
 * replays them once the fix lands.
 */
package com.melsanex.directory.activities;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.melsanex.cl.CLConstants.CLControl;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.fragment.dialog.RetryCancelDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.GeocoderResponse;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.util.GeocodingLocation;
import com.melsanex.epocutil.permission.PermissionManager;
import com.melsanex.epocutil.permission.PermissionManagerUtility;
import com.melsanex.epocutil.permission.PermissionUtils;
import com.melsanex.logger.EPOCLogger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class PhysicianProfileMapActivity extends PDBaseActivity implements WebServiceInvocationListener, PermissionManager.ResultCallback {

    /**
     * Physician's names, joined with a space to form the title of the practice marker.
     */
    private String mFirstName;
    private String mLastName;

    private DirectoryWebServiceManager mWs = new DirectoryWebServiceManager(this);

    /**
     * mAddress, mCity, mState and mZip are joined for geocoding, and together with mPracticeName
     * they make up the marker's info window text.
     */
    private String mPracticeName;
    private String mAddress;
    private String mState;
    private String mCity;
    private String mZip;
    private String mSpecialty;
    private String mPhone;
    private String mFax;
    /**
     * Double.MAX_VALUE marks a coordinate that is not yet known; the practice pair is filled by
     * GeocoderHandler and the user pair by the first accepted location fix.
     */
    private double mPhysicianLatitude = Double.MAX_VALUE;
    private double mPhysicianLongitude = Double.MAX_VALUE;
    private double mUserLatitude = Double.MAX_VALUE;
    private double mUserLongitude = Double.MAX_VALUE;
    /**
     * Set once a user fix has been stored; until then the location buttons park their action
     * instead of acting at once.
     */
    private boolean mIsLocationObtained = false;

    /**
     * The action a button asked for while no fix was available, with the view that was tapped;
     * both are cleared after replay.
     */
    private MapActionEnum mMapAction = MapActionEnum.MAP_ACTION_NONE;
    private View mActionView = null;

    private LocationManager mLocationManager;
    /**
     * True only between starting location updates and accepting a fix, or the timeout runnable
     * closing the window; compareAndSet on it keeps the GPS and network callbacks from both being
     * accepted.
     */
    private AtomicBoolean mIsLocationUpdateWindowOpen = new AtomicBoolean(false);

    /**
     * Request code passed to the permission check covering both location permissions.
     */
    protected final static int DIRECTORY_ACCESS_LOCATION_REQUEST_CODE = 102;

    // Define a listener that responds to location updates
    private LocationListener listener = new LocationListener() {
        /**
         * Location has been changed
         */
        public void onLocationChanged(Location location) {

            // Both providers report to this listener, and only the call that flips the flag from
            // true to false stores the fix, so any later report is ignored.
            if (mIsLocationUpdateWindowOpen.compareAndSet(true, false)) {
                mUserLatitude = location.getLatitude();
                mUserLongitude = location.getLongitude();
                mIsLocationObtained = true;
 
                // Updates stop before the replay, so the parked action runs with
                // mIsLocationObtained already true and takes its direct branch.
                stopLocationService();
                performPendingMapAction();
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onProviderDisabled(String provider) {
        }
    };

    /** Called when the activity is first created. */
    public void onCreate(Bundle savedInstanceState) {

        setTitle(getResources().getString(R.string.directory_title_practice_location));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.directory_physician_profile_map);

        final Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("extraInfo")) {
            try {
                final JSONObject data = new JSONObject(getIntent().getExtras().getString("extraInfo"));
                mFirstName = DirectoryUtils.getStringValue(data, "firstName");
                mLastName = DirectoryUtils.getStringValue(data, "lastName");
                mPracticeName = DirectoryUtils.getStringValue(data, "practiceName");
                mAddress = DirectoryUtils.getStringValue(data, "address1");
                mState = DirectoryUtils.getStringValue(data, "state");
                mCity = DirectoryUtils.getStringValue(data, "city");
                mZip = DirectoryUtils.getStringValue(data, "zip");
                mZip = mZip.trim();
                // Lengths 6 to 9 without a dash are treated as zip + 4; for example "123456789"
                // becomes "12345-6789", while an already dashed "12345-6789" has length 10 and is
                // left alone.
                if (mZip.length() > 5 && mZip.length() < 10) {
                    // Add a dash after the fifth digit of the zip if it is a zip + 4
                    if (!mZip.contains("-")) {
                        final Editable zipEditable = new SpannableStringBuilder(mZip);
                        zipEditable.insert(5, "-");
                        mZip = zipEditable.toString();
                    }
                }

                mSpecialty = DirectoryUtils.getStringValue(data, "specialty");
                mPhone = DirectoryUtils.getStringValue(data, "phone");
                mFax = DirectoryUtils.getStringValue(data, "fax");
            } catch (JSONException e) {
                // A malformed JSON extra ends the screen before any map or location work starts;
                // the return keeps onCreate from going on after finish().
                EPOCLogger.e("Could not deserialize Profile Map!", e);
                Toast.makeText(this, "Error parsing physician address", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no connection, neither location updates nor geocoding start, and the no-network
        // fragment is shown instead.
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            // Location starts at the same time as geocoding, so a user fix may already be there
            // when a button is tapped.
            checkAndStartLocationService();
            findLatLong();
        } else {
            launchNoNetworkFragment();
        }

    }

    @Override
    protected void onResume() {
        PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLView.DirectoryMapView);
        super.onResume();
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    protected void onStop() {
        // Remove the listeners
        super.onStop();
        // Stopping here also closes the loading dialog, so leaving the screen does not keep the
        // providers reporting.
        stopLocationService();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLView.DirectoryMapView, CLControl.CloseButton);
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Zoom map to user current location.
     *
     * @param view
     */
    public void showUserLocation(View view) {
        // Without a fix the request is parked and location is started again;
        // performPendingMapAction calls back into this method once a fix comes in.
        if (!mIsLocationObtained) {
            mMapAction = MapActionEnum.MAP_ACTION_LOCATE_USER;
            mActionView = view;
            checkAndStartLocationService();
        } else {
            addMarkerAtUserLocation();
        }

        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLView.DirectoryMapView, CLControl.CurrentLocationButton);
    }

    /**
     * Opens native map app with navigation route.
     *
     * @param view
     */
    public void getDirections(View view) {
        // Same parking scheme as showUserLocation, replayed as MAP_ACTION_GET_DIRECTIONS.
        if (!mIsLocationObtained) {
            mMapAction = MapActionEnum.MAP_ACTION_GET_DIRECTIONS;
            mActionView = view;
            checkAndStartLocationService();
        } else {
            launchMapIntent(view);
        }

        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLView.DirectoryMapView, CLControl.GetDirectionsButton);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Launch Maps intent for navigation
     *
     * @param view
     */
    private void launchMapIntent(View view) {
        // The view is unclickable while startActivity runs and is made clickable again right after
        // it returns.
        view.setClickable(false);
        // The URI is the maps URL resource followed by the user's lat,lng, then &daddr= and the
        // practice lat,lng; user 40.7,-74.0 and practice 40.8,-73.9 append
        // "40.7,-74.0&daddr=40.8,-73.9".
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                Uri.parse(getResources().getString(R.string.directory_maps_url) + mUserLatitude + "," + mUserLongitude
                        + "&daddr=" + mPhysicianLatitude + "," + mPhysicianLongitude));
        startActivity(intent);
        view.setClickable(true);
    }

    /**
     * Replays the action parked by a button tap after a fix arrives; since mIsLocationObtained is
     * now true, the called method acts directly instead of parking again.
     */
    private void performPendingMapAction() {
        switch (mMapAction) {
            case MAP_ACTION_LOCATE_USER:
                showUserLocation(mActionView);
                break;
            case MAP_ACTION_GET_DIRECTIONS:
                getDirections(mActionView);
                break;
            case MAP_ACTION_NONE:
                break;
        }

        // Reset so a later fix does not repeat the same action and the tapped view is no longer
        // referenced.
        mMapAction = MapActionEnum.MAP_ACTION_NONE;
        mActionView = null;
    }

    /**
     * Kicks off the current location retrieval
     */
    private void startLocationService() {
        try {
            // Acquire a reference to the system Location Manager
            mLocationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);

            if(mLocationManager != null){

                DirectoryUtils.checkForNetworkLocationEnable(mLocationManager,this);
                final Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                // We can't do much if there's no best provider
                if (mLocationManager.getBestProvider(criteria, true) == null) {
                    // Returning here leaves the window flag false, so no fix can be accepted and
                    // any parked action stays parked.
                    return;
                }

                // The window opens before the listener is registered so that the very first report
                // can be accepted.
                mIsLocationUpdateWindowOpen.set(true);

                // Register the listener for location notifications
                // min update time 1s
                // min update meters: 10m
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, listener);
                // Both providers share one listener, and whichever reports first wins through the
                // flag.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 10, listener);             
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, and the screen carries on without a user fix.
            EPOCLogger.e("startLocationService" + e);
            e.printStackTrace();
        }
    }

    /**
     * When run while the activity is not finishing and updates are still open, it closes the
     * window, stops updates and offers a retry dialog whose Try Again goes back through the
     * permission check.
     */
    private class LocationTimeoutRunnable implements Runnable {

        @Override
        public void run() {
            // Check to see if an activity is in the process of being destroyed
            if (!isFinishing()) {
                // Timeout the location update if we're still updating
                if (mIsLocationUpdateWindowOpen.compareAndSet(true, false)) {
                    stopLocationService();

                    // Fire up a dialog
                    new RetryCancelDialog(null, getResources().getString(R.string.directory_location_failed)) {
                        @Override
                        public void onCancelation(DialogInterface dialogInterface) {
                            // Make sure the activity is not finishing or has been destroyed
                            if (!isFinishing()) {
                                EPOCLogger.d("Location failure result: canceled, finishing");
                            }
                        }

                        @Override
                        public void onTryAgain(DialogInterface dialogInterface) {
                            // Make sure the activity is not finishing or has been destroyed
                            if (!isFinishing()) {
                                EPOCLogger.d("Location failure result: Try Again, starting location service");
                                checkAndStartLocationService();
                            }
                        }
                    }.show(getSupportFragmentManager(), "location_failed_dialog");
                }
            }
        }
    }

    /**
     * Stops the current location retrieval, if any
     */
    private void stopLocationService() {
        // Null until startLocationService has run; removal is skipped in that case, but the
        // loading dialog is still closed.
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(listener);
        }
        closeLoadingDialog();
    }

    private void addMarkerAtUserLocation() {

        // getMapAsync hands the map to a callback, so the marker is added only once the map is
        // ready.
        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            public void onMapReady(GoogleMap googleMap) {
                LatLng userLocation = new LatLng(mUserLatitude, mUserLongitude);
                googleMap.addMarker(new MarkerOptions().position(userLocation).title("Current Location")).showInfoWindow();
                // Bounds spanning the user and practice points, with 10 pixels of padding, keep
                // both markers in view.
                googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngBounds(new LatLngBounds.Builder().include(userLocation).include(new LatLng(mPhysicianLatitude,mPhysicianLongitude)).build(), 10));
            }
        });
    }

    private void checkAndStartLocationService() {
        // Both coarse and fine location are checked; when this returns false nothing starts here,
        // and startLocationService runs from onPermissionGranted when that callback comes.
        boolean hasPermission = PermissionManagerUtility.hasPermission(this, new String[] {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION},
                null, DIRECTORY_ACCESS_LOCATION_REQUEST_CODE);

        if (hasPermission) {
            startLocationService();
        }
    }

    private void findLatLong() {
        String address = null;
        // Parts are joined only if at least one is non-empty, so "1 Main St", "", "NY", "10001"
        // gives "1 Main St, NY, 10001"; if all four are empty, address stays null.
        if (mAddress.length() > 0 || mCity.length() > 0 || mState.length() > 0 || mZip.length() > 0) {
            address = addAddressComponent(address, mAddress);
            address = addAddressComponent(address, mCity);
            address = addAddressComponent(address, mState);
            address = addAddressComponent(address, mZip);
        }
        EPOCLogger.d("Address :" + address);
        new GeocodingLocation();
        // The result comes back on GeocoderHandler, which stores the practice coordinates and
        // draws the map.
        GeocodingLocation.getAddressFromLocation(address, getApplicationContext(), new GeocoderHandler());
    }

    @Override
    public void onPermissionGranted(final int requestCode) {
        // Any granted request code starts updates directly, without checking again.
        startLocationService();
    }

    @Override
    public void onPermissionDenied(final int requestCode) {
    }

    /**
     * Appends a part to the running address with a ", " separator; a null or empty part returns
     * the existing address unchanged, or "" if that is null too, and a null or empty existing
     * address returns the part alone.
     */
    private String addAddressComponent(String existingAddress, String addressComponent) {
        if (addressComponent == null || addressComponent.length() <= 0) {
            addressComponent = existingAddress != null ? existingAddress : "";
        } else if (existingAddress != null && existingAddress.length() > 0) {
            addressComponent = existingAddress + ", " + addressComponent;
        }

        return addressComponent;

    }

    /**
     * launch the map implementation in directory application
     */
    private void dispalayLocationOnMap() {

        // The map content replaces the progress indicator once coordinates are known.
        findViewById(R.id.content).setVisibility(View.VISIBLE);
        findViewById(R.id.progress).setVisibility(View.GONE);

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            public void onMapReady(GoogleMap googleMap) {
                LatLng physicianLocation = new LatLng(mPhysicianLatitude,mPhysicianLongitude);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                // The marker title is the physician's name, and the info window text comes from
                // getSnippet.
                googleMap.addMarker(new MarkerOptions().position(physicianLocation).title(mFirstName + " " + mLastName)
                        .snippet(getSnippet()).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE))).showInfoWindow();
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setZoomControlsEnabled(true);
                // The camera moves to zoom level 10, centred on the practice.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(physicianLocation, 10));

                // Tapping the info window just hides it.
                googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

                    public void onInfoWindowClick(Marker marker) {
                        marker.hideInfoWindow();
                    }
                });
            }
        });
    }

    /**
     * validate string for empty, null cases and return "" if so
     *
     * @param snippets
     * @return String
     */
    private String validateSnippet(String snippets) {
        // Each part arrives with a separator appended, so a null field shows up as "null " or
        // "null, " and an empty one as ", " or ""; all of these become "" so they add nothing to
        // the snippet.
        if (snippets.equals(null + " ")) {
            return "";
        } else if (snippets.equals(null + ", ") || snippets.toString().isEmpty() || ", ".equals(snippets)) {

            return "";
        }
        return snippets;
    }

    /**
     * get complete address to display on infowindow
     */
    private String getSnippet() {
        String snippet;
        // Example: practice "Clinic", address "", city "Austin", state "TX" and zip "73301" give
        // "Clinic, Austin, TX 73301".
        snippet = validateSnippet(mPracticeName + ", ") + validateSnippet(mAddress + ", ") + validateSnippet(mCity + ", ")
                + validateSnippet(mState + " ") + validateSnippet(mZip);
        return snippet;
    }

    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {

            Bundle bundle = message.getData();
            // Bundle.getDouble yields 0.0 when a key is missing, so a bundle without coordinates
            // puts the marker at 0,0.
            mPhysicianLatitude = bundle.getDouble("latitude");
            mPhysicianLongitude = bundle.getDouble("longitude");
            dispalayLocationOnMap();
        }
    }

    public void invocationDidFinish(Response response, NetError error) {
        EPOCLogger.d(error.toString());
        // Make sure the activity is not finishing or has been destroyed
        if (!this.isFinishing()) {

            final GeocoderResponse geoRes = (GeocoderResponse) response;

            // Handle callback depending on error given
            if (error.errorOccurred()) {
                this.launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);

            } else {

                EPOCLogger.d("Geocoder result: " + geoRes.getGeocoderResult());
                // SUCCESS only logs the returned coordinates, while ERROR and ZERO_RESULTS show a
                // toast and close the screen.
                switch (geoRes.getGeocoderResult()) {
                    case SUCCESS: {
                        Address lat_lng = geoRes.getAddress();
                        EPOCLogger.i("Return from GetGeocode: latitude =" + lat_lng.getLatitude() + "Longitude =" + lat_lng.getLongitude());
                        break;
                    }

                    case ERROR:
                    case ZERO_RESULTS:
                        EPOCLogger.e("Error while getting latitude and longitude :" + geoRes.getGeocoderResult());
                        Toast.makeText(this, "Could not obtain lattitude and longitude for the given address", Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                }
            }
        }

    }

    /**
     * The button action waiting for a user fix.
     */
    private enum MapActionEnum {
        MAP_ACTION_NONE, MAP_ACTION_LOCATE_USER, MAP_ACTION_GET_DIRECTIONS
    }
}
