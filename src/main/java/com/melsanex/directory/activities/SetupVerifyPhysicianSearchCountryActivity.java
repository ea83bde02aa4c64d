package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;

import com.melsanex.directory.sqllite.data.DBMedCountry;

/**
 * Country picker of the physician verification form. Unlike its parent, it returns the chosen
 * country itself under "selectedItem" instead of going on to a school search.
 */
public class SetupVerifyPhysicianSearchCountryActivity extends SearchFilterCountryListActivity {

	@Override
	protected void save(final DBMedCountry medCountry) {
		Intent i = new Intent();
		i.putExtra("selectedItem", medCountry);
		setResult(Activity.RESULT_OK, i);
		finish();
	}
}
