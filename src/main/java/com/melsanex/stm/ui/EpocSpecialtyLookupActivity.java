/*
 * Shows a searchable list of specialties passed in as a JSON string and returns the one that is
 * picked. onCreate parses the intent extra into mSpecs and shows the unfiltered list. Each search
 * rebuilds mFilteredSpecs along with a new adapter that reads straight from that field. getResult
 * packs the chosen item's name and id into the result intent.
 */
package com.melsanex.stm.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpocSpecialtyLookupActivity extends BaseLookupActivity {

	/**
	 * ArrayList to hold the specialties passed in from a lookup request.
	 */
	ArrayList<SpecialtyItem> mSpecs;
	
	/**
	 * Replaced on every filter call; SpecialtyAdapter takes its count and items from this field
	 * rather than from its own list.
	 */
	ArrayList<SpecialtyItem> mFilteredSpecs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		populateSpecialties(getIntent());
		
		setAdapter(filter(""));

	}

	@Override
	public String getHintText() {

		return getResources().getString(R.string.reg_search_specialty);
	}

	@Override
	public Intent getResult(Object selectedItem) {
		// When no item is selected, the result is null.
		Intent result = null;
		SpecialtyItem item = (SpecialtyItem) selectedItem;
		if (item != null) {
			result = new Intent();
			result.putExtra("xtraSpecialty", item.getName());
			result.putExtra("xtraSpecialtyId", item.getId());

		}
		return result;
	}

	@Override
	public ListAdapter filter(String filter) {
		mFilteredSpecs = new ArrayList<SpecialtyItem>();
		for(SpecialtyItem item: mSpecs) {
			// Case-insensitive prefix match: "car" keeps "Cardiology" but not "Vascular
			// cardiology". An empty filter keeps every item.
			if (item.getName().toLowerCase(Locale.US).startsWith(filter.toLowerCase(Locale.US)) || (filter.length() == 0)) {
				mFilteredSpecs.add(item);
			}
		}
		return new SpecialtyAdapter(this, R.layout.list_item_simple, mFilteredSpecs);
	}

	/**
	 * Converts the specialties passed in as a JSON string in the intent.
	 */
	private void populateSpecialties(Intent intent) {
		mSpecs = new ArrayList<SpecialtyItem>();

		try {
			// Expects an array of objects, each holding a "specialty" string and a "specialtyId"
			// int. A parse error stops at the failing entry and keeps the entries already added.
			JSONArray specs = new JSONArray(intent.getExtras().getString("specialtyList"));

			JSONObject curSpec;
			for (int ii = 0; ii < specs.length(); ii++) {
				curSpec = specs.getJSONObject(ii);

				if (curSpec != null) {
					SpecialtyItem spec = new SpecialtyItem(curSpec.getString("specialty"), curSpec.getInt("specialtyId"));
					mSpecs.add(spec);
				}
			}
		} catch (JSONException e) {
			EPOCLogger.e("EpocSpecialtyLookupActivity", "Couldn't parse specialties", e);
		}

	}

	@Override
	public String getTitleText() {
		// Untitled.
		return null;
	}
	
	
	@Override
	protected void onPinExpired() {
		// do nothing
	}

	@Override
	public void onCancel() {
		// nothing to save
	}

	@Override
	public boolean onAction() {
		// We always want to finish when an item is picked.
		return true;
	}

	public class SpecialtyItem {

		String name;
		int id;

		public SpecialtyItem(String specName, int specId) {

			name = specName;
			id = specId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String toString() {
			return name;
		}

	}

	public class SpecialtyAdapter extends ArrayAdapter<SpecialtyItem> {

		public SpecialtyAdapter( Context context, int resource, ArrayList<SpecialtyItem> specs) {
			super(context, resource, specs);
		}

		@Override
		public int getCount() {
			// Counting from mFilteredSpecs keeps the adapter in step with the latest filter.
			return mFilteredSpecs.size();
		}
		@Override
		public SpecialtyItem getItem(int position) {
			return mFilteredSpecs.get(position);
		}

		@Override
		public int getPosition(SpecialtyItem item) {
			return super.getPosition(item);
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
}
