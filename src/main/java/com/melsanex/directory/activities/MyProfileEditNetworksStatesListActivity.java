/*
 * Shows a list of medical states and reads a network type from the caller's JSON "extraInfo"
 * extra. When a state is tapped, it starts a search activity and passes the type, the state name
 * and the state abbreviation as a JSON extra. When that search returns OK, its "result" parcelable
 * is handed straight back to this activity's caller and this screen finishes. A private adapter
 * draws each state's name and builds a first-letter section index for fast scrolling. State
 * selection, the view opening and home taps are each reported to the tracking manager.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBMedState;
import com.melsanex.directory.sqllite.data.DBState;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileEditNetworksStatesListActivity extends PDBaseActivity {

	private CustomAdapter mAdapter;
	/**
	 * Request code that links the search launched in onItemClick to the check in onActivityResult.
	 */
	private static final int LIST_ACTIVITY_RETURN_CODE = 100;
	private ListView mListview;
	/**
	 * Set once in createActivity from the "type" key; it picks the action bar title and is passed
	 * on as "type" to the search screen.
	 */
	private String mType;

	@Override
	protected void createActivity(android.os.Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_my_profile_edit_networks_states);

		Intent i = this.getIntent();
		// read the network type from the extra info passed by the caller
		try {
			// A malformed "extraInfo" string throws JSONException and cancels the screen with a
			// toast; the return keeps the list setup from running after finish().
			String networkInfo = i.getExtras().getString("extraInfo");
			JSONObject extra = new JSONObject(networkInfo);

			mType = DirectoryUtils.getStringValue(extra, "type");

		} catch (JSONException e) {
			EPOCLogger.e("Could not get JSON parameter when adding a network.");
			setResult(RESULT_CANCELED);
			Toast.makeText(this, "An error occurred", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		mListview = (ListView) findViewById(R.id.statesContainer);
		mAdapter = new CustomAdapter(this,
				R.layout.directory_search_quick_links_list_item,
				DBMedState.getMedStates());
		mListview.setAdapter(mAdapter);

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int pos,
					long arg3) {
				Map<String, String> extra = new HashMap<String, String>();
				DBMedState state = (DBMedState) mAdapter.getItem(pos);
				// The display name is turned into an abbreviation, which is sent as "state" and
				// also used in the tracking event.
				String medState = DBState.getStateAbbr(state.getName());
				extra.put("type", mType);
				extra.put("stateName", state.getName());
				extra.put("state", medState);	
				JSONObject template = new JSONObject(extra);
				// The search screen's outcome comes back through onActivityResult under
				// LIST_ACTIVITY_RETURN_CODE.
				startActivityForResult(DirectoryUtils.getNavigation(MyProfileEditNetworksStatesListActivity.this, AffiliationsAndResidenciesSearchActivity.class, template.toString()),
						LIST_ACTIVITY_RETURN_CODE);
				
				//Clinical Layer Tracking CL select event ..
				HashMap<String, Object> params = new HashMap<String, Object>();
				params.put("State", medState);
				PDBridge.getInstance().getCLTrackManager().trackSelected(CLConstants.CLView.DirectoryStateListView, params);								
			}
		});

		ActionBar actionBar = getSupportActionBar();
		// Any type other than exactly "affiliations" gets the residency title.
		if(mType.equals("affiliations")){
			actionBar.setTitle("State of Affiliation");
		}else{
			actionBar.setTitle("State of Residency");
		}
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		//Clinical Layer Tracking CL view open event
		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryStateListView);   
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both checks must pass; a cancelled search or another request code leaves this list open
		// so the user can pick again.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == LIST_ACTIVITY_RETURN_CODE) {
			// The result is not unpacked here, only relayed to this activity's caller under the
			// same "result" key.
			Parcelable result = data.getParcelableExtra("result");
			Intent i = new Intent();
			i.putExtra("result", result);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Home is only tracked here; the break falls through to the base class, which performs the
        // back navigation.
        case android.R.id.home:
        	//Clinical Layer Tracking CL cancel event ..
    		PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.DirectoryStateListView, CLConstants.CLControl.CancelButton);  	
            break;
        }
        return super.onOptionsItemSelected(item);
    }

	private class CustomAdapter extends BaseAdapter implements SectionIndexer {

		int layoutResourceId;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		Context context;
		ArrayList<DBMedState> data = null;

		public CustomAdapter(Context context, int layoutResourceId,
				ArrayList<DBMedState> data) {
			super();
			this.layoutResourceId = layoutResourceId;
			this.context = context;
			this.data = data;

			// map each first letter to the position of its first entry
			alphaIndexer = new HashMap<String, Integer>();
			int size = data.size();
			for (int i = 0; i < size; i++) {
				// Rows are scanned in order and only the first index per letter is kept, e.g.
				// "Alabama", "Alaska", "California" give A->0 and C->2.
				String ch = data.get(i).getName().substring(0, 1).toUpperCase();

				if (!alphaIndexer.containsKey(ch)) {
					alphaIndexer.put(ch, i);
				}
			}
			Set<String> sectionLetters = alphaIndexer.keySet();
			ArrayList<String> sectionDataArray = new ArrayList<String>(
					sectionLetters);
			// Sorted letters become the sections; getPositionForSection maps a section index back
			// through alphaIndexer, e.g. section 1 "C" -> 2.
			Collections.sort(sectionDataArray);
			sections = new String[sectionDataArray.size()];
			sectionDataArray.toArray(sections);

		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public int getPositionForSection(int section) {
			return alphaIndexer.get(sections[section]);
		}

		public int getSectionForPosition(int position) {
			// Reports section 0 for every position.
			return 0;
		}

		public Object[] getSections() {
			return sections;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			TextView txtTitle;
			// The row's TextView is stored as its tag on first inflation, so recycled rows skip
			// findViewById.
			if (row == null) {
				LayoutInflater inflater = ((Activity) context)
						.getLayoutInflater();
				row = inflater.inflate(layoutResourceId, parent, false);
				txtTitle = (TextView) row.findViewById(R.id.name_text);
				row.setTag(txtTitle);
			} else {
				txtTitle = (TextView) row.getTag();
			}

			txtTitle.setText(data.get(position).getName());
			return row;
		}

	}
}
