/*
 * Shows a searchable list of medical states and, when one is saved, opens the school search for
 * that state with country "010". A school returned with RESULT_OK is passed back under
 * "selectedItem", the key SearchFilterCountryListActivity reads, and this screen finishes.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;

import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBMedSchool;
import com.melsanex.directory.sqllite.data.DBMedState;
import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SearchFilterStateListActivity extends FilteredListActivity<DBMedState> {

	/**
	 * Shares the value 101 with the country screen's state code, but request codes are only
	 * compared within the activity that started the request.
	 */
	private static final int SEARCH_SCHOOL_REQUEST_CODE = 101;
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		EPOCLogger.d("Inside onActivity Result = " + requestCode + ", " + resultCode + ", " + data);
		
		// Results without extras carry no school, so only the base class handles them.
		if (data == null || data.getExtras() == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		// Only an OK answer from the school search is forwarded; anything else leaves this list
		// open.
		if (resultCode == Activity.RESULT_OK && requestCode == SEARCH_SCHOOL_REQUEST_CODE) {
			DBMedSchool selectedSchool = data.getExtras().getParcelable("selectedItem");
			Intent result = new Intent();
			result.putExtra("selectedItem", selectedSchool);
			setResult(Activity.RESULT_OK, result);
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected List<DBMedState> getSourceItems() {
		return DBMedState.getMedStates();
	}

	@Override
	protected String getHint() {
		return "Search State";
	}
	
	@Override
	protected void save(final DBMedState state) {
		Map<String, Object> extras = new HashMap<String, Object>();
		// Country is fixed to "010" because the shown caller opens this screen only for that
		// country id; e.g. state id "12" gives {"countryId":"010","stateId":"12"} (key order may
		// vary).
		extras.put("countryId", "010");
		extras.put("stateId", state.getSid());
		
		JSONObject request = new JSONObject(extras);
		
		Intent selectMySchool = DirectoryUtils.getNavigation(this, SetupVerifyPhysicianSearchSchoolActivity.class, request.toString());
		startActivityForResult(selectMySchool, SEARCH_SCHOOL_REQUEST_CODE);
	}

}
