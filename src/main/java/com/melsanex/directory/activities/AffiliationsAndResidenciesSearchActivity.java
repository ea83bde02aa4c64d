/*
 * Shows a filterable list of hospital affiliations or residencies, optionally limited to one
 * state, and hands the tapped entry back to the caller. The list type, state code and state name
 * arrive as a JSON string in the "extraInfo" intent extra, and a JSONException there ends the
 * activity with RESULT_CANCELED before any view is wired. The search box has two text watchers:
 * one switches the clear button and search icon, and the other passes the full text to the
 * adapter's filter. Tapping a row returns that item in the "result" extra with RESULT_OK and
 * closes the screen.
 */
package com.melsanex.directory.activities;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.adapters.IndexedFilterableAdapter;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBHospitalAffiliation;
import com.melsanex.directory.sqllite.data.DBResidency;
import com.melsanex.logger.EPOCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for just affiliations and residencies search.
 */
public class AffiliationsAndResidenciesSearchActivity extends PDBaseActivity {

	/**
	 * SQL WHERE fragment passed to the list query; null when no state was given, otherwise a STATE
	 * comparison with the escaped state value.
	 */
	private String mCondition;
	private String mType;
	private String mState;
	private String mStateName;
	/**
	 * Wildcard-typed because it holds either affiliation or residency rows; the click listener
	 * casts whatever row it returns to Parcelable.
	 */
	private IndexedFilterableAdapter<?> mAdapter;
	private ListView mListview;
	private ImageView mClearButton;
	private ImageView mSearchImg;

	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_my_profile_search_city_state_activity);
		final Intent intent = getIntent();
		try {
			Bundle extras = intent.getExtras();
			final JSONObject map = new JSONObject(
					extras.getString("extraInfo"));
			// mType is later dereferenced with equals, so this lookup must not return null; any
			// value other than "affiliations" selects residencies.
			mType = DirectoryUtils.getStringValue(map, "type");
			mState = DirectoryUtils.getStringValue(map, "state");
			mStateName = DirectoryUtils.getStringValue(map, "stateName");
		} catch (JSONException e) {
			EPOCLogger.e("Could not get JSON parameter when adding a network.");
			setResult(RESULT_CANCELED);
			Toast.makeText(this, "An error occurred",Toast.LENGTH_LONG).show();
			finish();
			// Returning here keeps the rest of setup from running on a finishing activity whose
			// fields were never read.
			return;
		}
		final EditText searchBoxText = (EditText) findViewById(R.id.searchBox);
		searchBoxText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
               // mClearButton and mSearchImg are assigned further down in createActivity, so this
               // watcher depends on no text change happening before those assignments.
               if(s.length()==0){
            	   mClearButton.setVisibility(View.GONE);
            	   mSearchImg.setBackgroundResource(R.drawable.ic_search);
               }
               else{
            	   mClearButton.setVisibility(View.VISIBLE);
            	   mSearchImg.setBackgroundResource(R.drawable.ic_search_active);
               }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// DirectoryUtils.asciiFilter goes in slot 0 and the box's existing filters shift one slot
		// right; with two existing filters the new array has three slots, holding them at 1 and 2.
		InputFilter[] existingFilters = searchBoxText.getFilters();
		InputFilter[] newFilters = new InputFilter[existingFilters.length + 1];
		if (existingFilters.length > 0)
			System.arraycopy(existingFilters, 0, newFilters, 1,
					existingFilters.length);
		newFilters[0] = DirectoryUtils.asciiFilter;
		searchBoxText.setFilters(newFilters);

		mSearchImg=(ImageView)findViewById(R.id.searchImage);
	    mClearButton=(ImageView)findViewById(R.id.clear_button);
	   
		mClearButton.setOnClickListener(new View.OnClickListener() {
        	
        	public void onClick(View v) {
        		searchBoxText.setText("");
        		
        	}
        });
	    
		mListview = (ListView) findViewById(R.id.searchItems);
		mListview.setEmptyView(findViewById(R.id.empty));
		if (mType.equals("affiliations")) {
			searchBoxText.setHint("search affiliations");
			if (TextUtils.isEmpty(mState) || mState.length() == 0)
				mCondition = null;
			else
				mCondition = "STATE = " + DatabaseUtils.sqlEscapeString(mState);
			mAdapter = new IndexedFilterableAdapter<>(
					this, DBHospitalAffiliation.getHAs(mCondition));
			PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryHospitalAffiliationView);
		} else {
			searchBoxText.setHint("search residencies");
			if (TextUtils.isEmpty(mState) || mState.length() == 0)
				mCondition = null;
			else
				mCondition = "STATE = " + DatabaseUtils.sqlEscapeString(mState);
			mAdapter = new IndexedFilterableAdapter<>(this,
					DBResidency.getResidencies(mCondition));
			PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryResidencyView);
		}
		mListview.setAdapter(mAdapter);
		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				// The row object becomes the "result" extra, so it must implement Parcelable or
				// this cast throws ClassCastException.
				i.putExtra("result", (Parcelable) mAdapter.getItem(position));
				setResult(RESULT_OK, i);
				finish();
			}
		});
		// Both watchers fire on every change; this one filters the adapter with the whole current
		// text, not just the changed span.
		searchBoxText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mAdapter.getFilter().filter(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		ActionBar actionBar=getSupportActionBar();
		// The title shows the state name from the extras, not the kind of list being searched.
		actionBar.setTitle(mStateName);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

}
