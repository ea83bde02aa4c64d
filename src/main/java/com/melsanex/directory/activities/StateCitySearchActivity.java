package com.melsanex.directory.activities;

import android.content.Intent;
import android.text.TextUtils;

import com.melsanex.directory.net.data.DirectoryLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * City search of the practice editor: the location search limited to city names. The chosen
 * city and state go back as a DBCityState under "sateCity".
 */
public class StateCitySearchActivity extends SearchLocationActivity {

	@Override
	public List<DirectoryLocation> getItems() {
		return new ArrayList<DirectoryLocation>();
	}

	@Override
	public List<DirectoryLocation> performQuery(final CharSequence query) {
		// Only typed city names are searched; an empty or all-digit (ZIP) query lists nothing.
		if (TextUtils.isEmpty(query) || TextUtils.isDigitsOnly(query)) {
			return new ArrayList<DirectoryLocation>();
		}
		return super.performQuery(query);
	}

	@Override
	public void selectedItem(final int position, final DirectoryLocation result) {
		Intent data = new Intent();
		data.putExtra("sateCity", result.getCityState());
		setResult(RESULT_OK, data);
		finish();
	}
}
