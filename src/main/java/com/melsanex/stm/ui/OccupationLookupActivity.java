/*
 * Lets the user pick an occupation from a JSON list passed in the intent, narrowing it by name
 * prefix as they type and returning the chosen entry's name, label and id. The full list is parsed
 * once in onCreate; each call to filter rebuilds mFilteredOccups and returns a new adapter that
 * reads from that list.
 */
package com.melsanex.stm.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.data.model.STOccupation;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OccupationLookupActivity extends BaseLookupActivity {
	
	private ArrayList<STOccupation> mOccups;
	private ArrayList<STOccupation> mFilteredOccups;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		populateOccupations();
		setAdapter(filter(""));
	}
	
	private void populateOccupations(){
		Intent intent = getIntent();
		// The list arrives as a JSON array string in the occupationList extra.
		String json = intent.getStringExtra("occupationList");
		
		// A missing or empty extra, or a parse error, cancels and finishes; onCreate still goes on
		// to set an adapter, and filter copes with a null list by returning an empty one.
		if (json != null && json.length() > 0) {
			mOccups = new ArrayList<STOccupation>();
			try {
				JSONArray occupationArray = new JSONArray(json);
				for (int i=0; i < occupationArray.length(); i++) {
					JSONObject occupationOb = (JSONObject) occupationArray.get(i);
					STOccupation occupation = STOccupation.fromJSON(occupationOb);
					mOccups.add(occupation);
				}
			} catch (JSONException e) {
				EPOCLogger.e("Occupation Lookup, Failed to parse occupations", e);
				setResult(RESULT_CANCELED);
				finish();
			}
			
		} else {
			// no occupation list was passed in
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	public String getHintText() {
		return getResources().getString(R.string.reg_search_occupation);
	}

	
	@Override
	public Intent getResult(Object object) {
		// Returns null when nothing was picked; otherwise the extras name, label and
		// xtraOccupationId carry the choice.
		Intent data = null;
		STOccupation occupation = (STOccupation)object;
		if (occupation != null) {
			data = new Intent();
			data.putExtra("name", occupation.getName());
			data.putExtra("label", occupation.getLabel());
			data.putExtra("xtraOccupationId", occupation.getId());
		}
		
		return data;
	}

	@Override
	public ListAdapter filter(String filterText) {
		mFilteredOccups = new ArrayList<STOccupation>();
		
		if (mOccups != null) {
			for (STOccupation occupation : mOccups) {
				// Case-insensitive prefix match on the name, using Locale.US for stable case
				// folding; for example, "nu" matches "Nurse" but not "Registered Nurse", and an
				// empty filter keeps every entry.
				if (occupation.getName().toLowerCase(Locale.US).startsWith(filterText.toLowerCase(Locale.US)) 
						|| filterText.length() == 0) {
					mFilteredOccups.add(occupation);
				}
			}
		}
		
		return new OccupationAdapter(this, R.layout.list_item_simple, mFilteredOccups);

	}

	@Override
	public void onCancel() {
		// intentionally left blank
	}


	public class OccupationAdapter extends ArrayAdapter<STOccupation> {
	
		public OccupationAdapter(Context context, int resourceId,
				ArrayList<STOccupation> occupations) {
			super(context, resourceId, occupations);
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
	
		@Override
		public int getPosition(STOccupation item) {
			return super.getPosition(item);
		}
	
		@Override
		public int getCount() {
			// Count and items come from the outer mFilteredOccups, which is the same list this
			// adapter was built with.
			return mFilteredOccups.size();
		}
	
		@Override
		public STOccupation getItem(int position) {
			return mFilteredOccups.get(position);
		}
	}

	@Override
	protected void onPinExpired() {
		// intentional no-op here
	}

	@Override
	public boolean onAction() {
		return false;
	}
}
