/*
 * Shows a searchable list of medical countries and starts the next step of a school lookup when
 * one is saved. Saving the country whose id is "010" opens the state list; any other country opens
 * the school search directly, and both receive a JSON string such as {"countryId":"044"}. When
 * either child screen returns RESULT_OK with a "selectedItem" school, the school is passed back to
 * this screen's caller under the key "result" and this screen finishes.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.melsanex.directory.R;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBMedCountry;
import com.melsanex.directory.sqllite.data.DBMedSchool;
import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchFilterCountryListActivity extends FilteredListActivity<DBMedCountry> {
	/**
	 * Request codes tell onActivityResult which child screen answered; both are accepted and
	 * handled the same way.
	 */
	private static final int SEARCH_STATE_REQUEST_CODE = 101;
	private static final int SEARCH_SCHOOL_REQUEST_CODE = 102;
	/**
	 * Compared case-insensitively with getCid() in save to decide whether the state step is
	 * needed.
	 */
	private static final String US_COUNTRY_CODE = "010";

	@Override
	protected void createActivity(Bundle state) {
		super.createActivity(state);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		EPOCLogger.d("Inside onActivity Result = " + requestCode + ", " + resultCode + ", " + data);

		// A result with no intent or no extras carries no school, so it goes only to the base
		// class and nothing is returned to the caller.
		if (data == null || data.getExtras() == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		// The school arrives under "selectedItem" but is sent on under "result"; any other request
		// code or a non-OK result leaves this screen open.
		if (resultCode == Activity.RESULT_OK && (requestCode == SEARCH_SCHOOL_REQUEST_CODE || requestCode == SEARCH_STATE_REQUEST_CODE)) {
			DBMedSchool selectedSchool = data.getExtras().getParcelable("selectedItem");
			Intent result = new Intent();
			result.putExtra("result", selectedSchool);
			setResult(Activity.RESULT_OK, result);
			finish();
		}

		// The base class still sees every result, including ones that just finished this screen.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected List<DBMedCountry> getSourceItems() {
		return DBMedCountry.getMedCountries();
	}

	@Override
	protected String getHint() {
		return "Search Country";
	}

	@Override
	protected void save(final DBMedCountry medCountry) {
		// The map becomes the JSON request string, e.g. {"countryId":"010"}, that getNavigation
		// attaches for the next screen.
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("countryId", medCountry.getCid());

		JSONObject request = new JSONObject(extras);

		// No submenu for countries not US
		if (medCountry.getCid().equalsIgnoreCase(US_COUNTRY_CODE)) {
			Intent selectMySchool = DirectoryUtils.getNavigation(this, SearchFilterStateListActivity.class, request.toString());
			startActivityForResult(selectMySchool, SEARCH_STATE_REQUEST_CODE);
		} else {
			Intent selectMySchool = DirectoryUtils.getNavigation(this, SetupVerifyPhysicianSearchSchoolActivity.class, request.toString());
			startActivityForResult(selectMySchool, SEARCH_SCHOOL_REQUEST_CODE);
		}
	}

    @Override
    protected int getContentView() {
        return R.layout.filterable_multi_select_list;
    }
}
