/*
 * Lets the user choose the location for a directory search and returns it to the launching screen.
 * An empty query lists "any location", then "around me" unless the device is an Amazon device,
 * then recent location searches; a digits-only query matches zip code prefixes, and other text
 * matches city prefixes, optionally followed by a comma and a state prefix. Choosing an item puts
 * its type and location into the launch intent, returns it with RESULT_OK, reports the choice
 * through handleCL and finishes. "Around me" first needs a network connection and network location
 * enabled, otherwise the no-network screen is shown.
 */
package com.melsanex.directory.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryLocationType;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryLocation;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBCityState;
import com.melsanex.directory.sqllite.data.DBRecentSearch;
import com.melsanex.directory.sqllite.data.DBZip;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchLocationActivity extends BaseSearchActivity<DirectoryLocation> {

	public SearchLocationActivity() {
	    super(0,true);
	}

	@Override
	protected void createActivity(final Bundle bundle) {
		setTitle("Location");
		super.createActivity(bundle);
		// The keyboard stays hidden on open so the default list is visible first.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLView.DirectoryLocationsView);
	}

	@Override
	public List<DirectoryLocation> getItems() {
		// An empty query produces the default list rather than search results.
		return getLocationItems("");
	}

	@Override
	public List<DirectoryLocation> performQuery(final CharSequence query) {
		return getLocationItems(query);
	}

	@Override
	public int getContentView() {
		return R.layout.directory_search_location;
	}

	@Override
	public void selectedItem(final int position, final DirectoryLocation result) {
		DirectoryLocationType type = result.getType();
		// for around me, if network disabled, show no network fragment
		if (type == DirectoryLocationType.AROUND_ME) {
			// Both checks must pass; either failing shows the location-disabled screen instead of
			// returning a result.
			if (DirectoryConstants.NetworkInfo.isConnected() && DirectoryConstants.NetworkInfo.isWIFIAndMobileNetworkLocationEnabled()) {
				LocationManager locationManager;
				try {
					locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if (locationManager != null) {
						DirectoryUtils.checkForNetworkLocationEnable(locationManager, this);
						Criteria criteria = new Criteria();
						criteria.setAccuracy(Criteria.ACCURACY_COARSE);
						// The best enabled provider at coarse accuracy is requested; with none the
						// method returns with no result set, so the screen stays open.
						final String provider = locationManager.getBestProvider(criteria, true);
						EPOCLogger.e("startLocationService::" + provider);
						if (provider == null) {
							return;
						}
						// "Around me" returns an empty DirectoryLocation; no coordinates are read
						// here.
						DirectoryLocation locationInfo = new DirectoryLocation();
						// The launch intent is reused as the result, so extras it was started with
						// go back with the new ones.
						Intent data = getIntent();
						data.putExtra("type", DirectoryLocationType.getTypeValue(type));
						data.putExtra("locationInfo", locationInfo);
						setResult(RESULT_OK, data);
						handleCL(type, locationInfo);
						finish();
					}
				} catch (Exception e) {
					EPOCLogger.e("startLocationService" + e);
					e.printStackTrace();
				}
			} else {

				launchNoNetworkFragment(NoNetworkType.LOCATION_DISABLED);

			}
		} else {
			// Every type except "around me" returns the chosen row unchanged.
			Intent data = getIntent();
			data.putExtra("type", DirectoryLocationType.getTypeValue(type));
			data.putExtra("locationInfo", result);
			setResult(RESULT_OK, data);
			handleCL(type, result);
			finish();
		}
	}

	/**
	 * Sends the choice to analytics with a location code: "3" plus zip for ZIPCODE, "2" plus city
	 * and state for CITY, "1" for AROUND_ME and "0" for every other type.
	 */
	public void handleCL(final DirectoryLocationType type, final DirectoryLocation result) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		if (type == DirectoryLocationType.ZIPCODE) {
			map.put("location", "3");
			map.put("zip", result.getZip().getZip());
		} else if (type == DirectoryLocationType.CITY) {
			map.put("location", "2");
			map.put("city", result.getCityState().getCity());
			map.put("state", result.getCityState().getState());
		} else if (type == DirectoryLocationType.AROUND_ME) {
			map.put("location", "1");
		} else {
			map.put("location", "0");
		}
		PDBridge.getInstance().getCLTrackManager().trackSelected(CLView.DirectoryLocationsView, map);

	}

	@Override
	public String getHint() {
		return getResources().getString(R.string.directory_search_location_hint);
	}

	private List<DirectoryLocation> getLocationItems(final CharSequence query) {
		List<DirectoryLocation> items = new ArrayList<DirectoryLocation>();
		if (TextUtils.isEmpty(query)) {

			DirectoryLocation noLocation = new DirectoryLocation();
			noLocation.setType(DirectoryLocationType.ANY_LOCATION);
			items.add(noLocation);
			if (!DirectoryConstants.AmazonDevice.isAmazonDevice()) {
				final DirectoryLocation aroundMe = new DirectoryLocation();
				aroundMe.setType(DirectoryLocationType.AROUND_ME);
				items.add(aroundMe);
			}
			final java.util.Collection<DirectoryLocation> recentLocationSearchItems = DBRecentSearch.getRecentLocationSearchItems();
			items.addAll(recentLocationSearchItems);

		} else {
			boolean q = false;
			String queryString = "";
			// Digits only decides the search: "606" searches zip codes, "60a" searches cities.
			DirectoryLocationType type = TextUtils.isDigitsOnly(query) ? DirectoryLocationType.ZIPCODE : DirectoryLocationType.CITY;

			if (type == DirectoryLocationType.CITY) {
				// single quotes are doubled so the text stays inside the SQL literal
				if (query.toString().contains(",")) {
					String[] terms = query.toString().split(",", 2);
					if (terms[1].trim().length() >= 2) {
						queryString = String.format("CITY like '%s%%' AND STATE like '%s%%'", terms[0].replace("'", "''"),
								terms[1].trim().replace("'", "''"));
						q = true;
					} else {
						// We don't want to search by state, only want cities if
						// no state present.
						if (terms[0].trim().length() != 0) {
							// With a one-character state, e.g. "Spring, I", only the city is
							// matched; with nothing before the comma, e.g. ", I", no query runs
							// and the list stays empty.
							queryString = String.format("CITY like '%s%%'", terms[0].replace("'", "''"));
							q = true;
						}
					}

				} else {
					queryString = String.format("CITY like '%s%%'", query.toString().replace("'", "''"));
					q = true;
				}
			} else {
				// The query is digits only here, so no quote doubling is needed.
				queryString = String.format("ZIP_CODE like '%s%%'", query);
				q = true;
			}

			// q stays false only when the city part before a comma is blank, giving an empty list.
			if (q) {
				if (type == DirectoryLocationType.CITY) {
					// Rows come back sorted by city; each is wrapped with the zip half left null,
					// and zip rows the other way round.
					for (DBCityState cityState : DBCityState.getLocations(queryString, "CITY ASC")) {
						DirectoryLocation location = new DirectoryLocation(cityState, null);
						location.setType(type);
						items.add(location);
					}
				} else {
					for (DBZip zip : DBZip.getLocations(queryString, "ZIP_CODE ASC")) {
						DirectoryLocation location = new DirectoryLocation(null, zip);
						location.setType(type);
						items.add(location);
					}

				}
			}
		}
		return items;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The up button is reported as a cancel before the base class handles it.
        if (item.getItemId() == android.R.id.home) {
            PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.DirectoryLocationsView, CLConstants.CLControl.CancelButton);
        }
        return super.onOptionsItemSelected(item);
    }

}
