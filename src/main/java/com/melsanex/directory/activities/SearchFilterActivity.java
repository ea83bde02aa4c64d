/*
 * Lets the user edit directory search filters passed in as a JSON string under the "extraInfo"
 * extra, and returns the edited criteria to the caller. createActivity parses that string into
 * mPayloadJson, and initialize copies its keys into the on-screen fields. Location picks,
 * specialty, affiliation, residency and medical school come back from child screens through
 * onActivityResult, and gender and years come from list dialogs. Location keys are written into
 * mPayloadJson as soon as a location is chosen. Every other filter is rebuilt from the fields only
 * in onSearchClick, which returns the prepared payload under the same "extraInfo" key. For gender,
 * affiliation, residency and medical school, the field being VISIBLE is what marks the filter as
 * set.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryLocationType;
import com.melsanex.directory.data.Gender;
import com.melsanex.directory.data.adapters.ShowPreviousSelectedAdapter;
import com.melsanex.directory.fragment.dialog.NoNetworkConnectionDialog;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.net.data.LocationData;
import com.melsanex.directory.sqllite.data.DBHospitalAffiliation;
import com.melsanex.directory.sqllite.data.DBMedSchool;
import com.melsanex.directory.sqllite.data.DBResidency;
import com.melsanex.directory.sqllite.data.DBSpecialty;
import com.melsanex.directory.view.LabeledCell;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each field row holds its own view with id clearIcon, and the code finds it through the field's
 * grandparent ViewGroup. So a field and its clear icon must stay two levels apart in the layout.
 */
public class SearchFilterActivity extends PDBaseActivity {
	/**
	 * GENDER_DIALOG, MED_YEAR_DIALOG and RES_YEAR_DIALOG go to createDialog. The other codes in
	 * the 500 to 507 range are startActivityForResult request codes, and onActivityResult matches
	 * on them.
	 */
	private static final int GENDER_DIALOG = 500;

	private static final int REQUEST_LOCATION_SEARCH = 501;

	private static final int REQUEST_LOCATION_SPECIALTY = 502;

	private static final int AFFILIATION_RETURN_CODE = 503;

	private static final int RESIDENCY_RETURN_CODE = 504;

	private static final int MED_SCHOOL_RETURN_CODE = 505;

	private static final int MED_YEAR_DIALOG = 506;

	private static final int RES_YEAR_DIALOG = 507;

	/**
	 * First year offered in the year pickers. The list runs from here through the current calendar
	 * year inclusive, so it holds currentYear - 1949 entries.
	 */
	private static final int MINIMUM_YEAR = 1950;

	private TextView mSpecialty;
	private EditText mFirstName;
	private EditText mLastName;
	private TextView mLocation;
	private TextView mGender;
	private TextView mAffiliations;
	private TextView mResidency;
	private TextView mMedSchool;
	private TextView mMedSchoolYear;
	private TextView mResidencyYear;

	/**
	 * Raw JSON string received from the caller. The activity finishes at once when it is absent.
	 */
	private String mExtras = null;

	/**
	 * Working copy of the search criteria. It is changed in place, and the returned payload is
	 * built from it.
	 */
	private JSONObject mPayloadJson = null;

	/**
	 * Type code of the last location result, or -1 until one arrives. It is compared against
	 * DirectoryLocationType values.
	 */
	private int mLocationType = -1;

	/**
	 * Id behind the affiliation name on screen. It is only sent when mAffiliations is VISIBLE.
	 */
	private String mAffiliationsId;

	/**
	 * Residency and medical school ids work the same way. Each is sent only while its display
	 * field is VISIBLE.
	 */
	private String mResidencyId;
	private String mMedSchoolId;

	@SuppressWarnings("static-access")
	@Override
	protected void createActivity(Bundle savedInstanceState) {
		// The title is set before the base setup runs and before the layout is inflated.
		setTitle("Filter Results");
		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_search_filter);

		mExtras = getIntent().getStringExtra("extraInfo");
		if (null == mExtras) {
			EPOCLogger.e("payload is null... finish() called ");
			finish();
			return;
		}

		// If parsing fails, the exception is only logged and mPayloadJson stays null.
		try {
			mPayloadJson = new JSONObject(mExtras);
		} catch (JSONException e) {
			EPOCLogger.e("searcDirectoryProfiles" + e);
			e.printStackTrace();
		}

		mFirstName = (EditText) findViewById(R.id.firstName);
		mLastName = (EditText) findViewById(R.id.lastName);
		mLocation = (TextView) findViewById(R.id.location_text);
		mSpecialty = (TextView) findViewById(R.id.speciality_text);
		mGender = (TextView) findViewById(R.id.gender_text);
		mAffiliations = (TextView) findViewById(R.id.hospitalaffiliations_text);
		mMedSchool = (TextView) findViewById(R.id.medicalschool_text);
		mMedSchoolYear = (TextView) findViewById(R.id.medSchoolYear);
		mResidency = (TextView) findViewById(R.id.residency_text);
		mResidencyYear = (TextView) findViewById(R.id.residencyYear);

		// initialize runs before the watchers below are attached. Its setText calls therefore fire
		// no watcher, and it shows the clear icons itself.
		initialize();
		// Shows the row's clear icon while the field has text and makes it INVISIBLE when the
		// field is empty. Clearing the text from code triggers this too.
		mFirstName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					((ViewGroup) ((ViewGroup) mFirstName.getParent()).getParent())
							.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
				} else {
					((ViewGroup) ((ViewGroup) mFirstName.getParent()).getParent())
							.findViewById(R.id.clearIcon).setVisibility(View.INVISIBLE);
				}
			}
		});
		mLastName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					((ViewGroup) ((ViewGroup) mLastName.getParent()).getParent())
							.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
				} else {
					((ViewGroup) ((ViewGroup) mLastName.getParent()).getParent())
							.findViewById(R.id.clearIcon).setVisibility(View.INVISIBLE);
				}
			}
		});

		// Prepend the ASCII filter to the existing input filters of both name fields
		InputFilter[] filters = mFirstName.getFilters();
		// The new array is one slot longer and the existing filters move up by one. For example,
		// one existing length filter gives a two-element array: the ASCII filter at index 0 and
		// the length filter at index 1.
		InputFilter[] newFilters = new InputFilter[filters.length + 1];
		if (filters.length > 0) {
			System.arraycopy(filters, 0, newFilters, 1, filters.length);
		}
		newFilters[0] = DirectoryUtils.asciiFilter;
		mFirstName.setFilters(newFilters);

		filters = mLastName.getFilters();
		newFilters = new InputFilter[filters.length + 1];
		if (filters.length > 0) {
			System.arraycopy(filters, 0, newFilters, 1, filters.length);
		}
		newFilters[0] = DirectoryUtils.asciiFilter;
		mLastName.setFilters(newFilters);

		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(getViewName());

		// A custom view with a Search button replaces the usual menu on the action bar. It sits at
		// the right and is vertically centred.
		final ActionBar supportActionBar = getSupportActionBar();
		supportActionBar.setDisplayHomeAsUpEnabled(true);
		LayoutInflater inflater = LayoutInflater.from(this);
		supportActionBar.setCustomView(inflater.inflate(R.layout.directory_menu_item_icon_and_text, null), new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
		supportActionBar.setDisplayShowCustomEnabled(true);

		// menu_btn is looked up after setCustomView, because the button only exists once the
		// custom view has been inflated into the action bar.
		final Button done = findViewById(R.id.menu_btn);
		done.setText("Search");
		done.setCompoundDrawablesWithIntrinsicBounds(ResourcesCompat.getDrawable(
				getResources(), R.drawable.ic_ab_search, null), null, null, null);

		done.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSearchClick();
			}
		});
		// The soft keyboard stays hidden when the screen opens, even though the name fields can
		// take focus.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button is tracked as a cancel. The base class still handles the navigation.
		if (item.getItemId() == android.R.id.home) {
			PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.CancelButton);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public CLConstants.CLView getViewName() {
		return CLConstants.CLView.DirectoryFilterResultsView;
	}

	/**
	 * Copies each known payload key into its field and shows that row's clear icon. Affiliation,
	 * residency and medical school ids are looked up in the local database to get display names. A
	 * JSONException stops all fields after the one that failed.
	 */
	private void initialize() {
		try {
			if (mPayloadJson.has("firstNamePrefix")) {
				mFirstName.setText(DirectoryUtils.getStringValue(mPayloadJson, "firstNamePrefix"));
				((ViewGroup) ((ViewGroup) mFirstName.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}

			if (mPayloadJson.has("lastNamePrefix")) {
				mLastName.setText(DirectoryUtils.getStringValue(mPayloadJson, "lastNamePrefix"));
				((ViewGroup) ((ViewGroup) mLastName.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}

			// Only one location is displayed. nearZip wins over nearCoordinates, which wins over
			// cityState.
			if (mPayloadJson.has("nearZip")) {
				JSONObject zipPayload = mPayloadJson.getJSONObject("nearZip");
				mLocation.setText(DirectoryUtils.getStringValue(zipPayload, "zip"));
				((ViewGroup) ((ViewGroup) mLocation.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			} else if (mPayloadJson.has("nearCoordinates")) {
				mLocation.setText(R.string.directory_around_me_lbl);
				((ViewGroup) ((ViewGroup) mLocation.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			} else if (mPayloadJson.has("cityState")) {
				JSONObject cityPayload = mPayloadJson.getJSONObject("cityState");
				mLocation.setText(DirectoryUtils.getStringValue(cityPayload, "city") + ", "
						+ DirectoryUtils.getStringValue(cityPayload, "state"));
				((ViewGroup) ((ViewGroup) mLocation.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}

			if (mPayloadJson.has("specialty")) {
				mSpecialty.setVisibility(View.VISIBLE);
				mSpecialty.setText(mPayloadJson.getString("specialty"));
				((ViewGroup) ((ViewGroup) mSpecialty.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}

			if (mPayloadJson.has("gender")) {
				mGender.setVisibility(View.VISIBLE);
				// Any gender value other than "M" is shown as "Female".
				mGender.setText(mPayloadJson.getString("gender").equals("M") ? "Male" : "Female");
				((ViewGroup) ((ViewGroup) mGender.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}

			if (mPayloadJson.has("hospitalAffiliationId")) {
				mAffiliations.setVisibility(View.VISIBLE);
				mAffiliationsId = mPayloadJson.getString("hospitalAffiliationId");
				// sqlEscapeString turns the id into a quoted SQL literal for the where clause
				// passed to getHA.
				DBHospitalAffiliation dbh = DBHospitalAffiliation.getHA("HOSPITAL_AFFILIATION_ID="
						+ DatabaseUtils.sqlEscapeString(mAffiliationsId));
				mAffiliations.setText(dbh.getDisplayName());
				((ViewGroup) ((ViewGroup) mAffiliations.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}

			// residency is a nested object. Its residencyId and residencyYear are each optional
			// and are restored independently.
			if (mPayloadJson.has("residency")) {
				JSONObject residencyPayload = mPayloadJson.getJSONObject("residency");
				if (residencyPayload.has("residencyId")) {
					mResidency.setVisibility(View.VISIBLE);
					mResidencyId = residencyPayload.getString("residencyId");
					DBResidency dbr = DBResidency.getResidency("RESIDENCY_ID="
							+ DatabaseUtils.sqlEscapeString(mResidencyId));
					mResidency.setText(dbr.getDisplayName());
					((ViewGroup) ((ViewGroup) mResidency.getParent()).getParent())
							.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
				}

				if (residencyPayload.has("residencyYear")) {
					mResidencyYear.setText(DirectoryUtils.getStringValue(residencyPayload, "residencyYear"));
					((ViewGroup) ((ViewGroup) mResidencyYear.getParent()).getParent())
							.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
				}
			}
			if (mPayloadJson.has("medSchoolId")) {
				mMedSchool.setVisibility(View.VISIBLE);
				mMedSchoolId = mPayloadJson.getString("medSchoolId");
				DBMedSchool dbms = DBMedSchool.getMedSchool("MED_SCHOOL_ID=" + DatabaseUtils.sqlEscapeString(mMedSchoolId));
				mMedSchool.setText(dbms.getDisplayName());
				((ViewGroup) ((ViewGroup) mMedSchool.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}

			if (mPayloadJson.has("medSchoolGradYear")) {
				mMedSchoolYear.setText(mPayloadJson.getString("medSchoolGradYear"));
				((ViewGroup) ((ViewGroup) mMedSchoolYear.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the location picker. Its result is handled by the REQUEST_LOCATION_SEARCH branch of
	 * onActivityResult.
	 */
	public void LocationClick(View v) {
		Class<?> activity = SearchLocationActivity.class;
		Intent i = DirectoryUtils.getNavigation(this, activity, null);
		startActivityForResult(i, REQUEST_LOCATION_SEARCH);
	}

	/**
	 * Sends the current specialty text and the noSpecialty flag to the picker. A returned id of
	 * "-1" clears the field in onActivityResult.
	 */
	public void onSpecialtyclick(View v) {
		EPOCLogger.e("click on physician specialty");
		Class<?> activity = SelectSpecialtyInUseActivity.class;

		Map<String, Object> payload = new HashMap<>();

		payload.put("noSpecialty", true);
		payload.put("specialty", mSpecialty.getText().toString());

		Intent i = DirectoryUtils.getNavigation(this, activity, new JSONObject(payload).toString());
		startActivityForResult(i, REQUEST_LOCATION_SPECIALTY);
	}

	public void onGenderClick(View v) {
		createDialog(GENDER_DIALOG);
	}

	public void medYearClick(View v) {
		createDialog(MED_YEAR_DIALOG);
	}

	public void resYearClick(View v) {
		createDialog(RES_YEAR_DIALOG);
	}

	/**
	 * The same list activity serves affiliations and residencies. The "type" value in the payload
	 * picks the list, and the request code tells the two results apart.
	 */
	public void onAffiliationsClick(View v) {
		Class<?> activity = MyProfileEditNetworksStatesListActivity.class;
		Map<String, String> payload = new HashMap<>();
		payload.put("type", "affiliations");
		Intent i = DirectoryUtils.getNavigation(this, activity, new JSONObject(payload).toString());
		startActivityForResult(i, AFFILIATION_RETURN_CODE);
	}

	public void onResidencyClick(View v) {
		Class<?> activity = MyProfileEditNetworksStatesListActivity.class;

		Map<String, String> payload = new HashMap<>();
		payload.put("type", "residencies");
		Intent i = DirectoryUtils.getNavigation(this, activity, new JSONObject(payload).toString());
		startActivityForResult(i, RESIDENCY_RETURN_CODE);
	}

	/**
	 * Returns without navigating when checkNetworkAvailable reports no connection.
	 */
	public void onMedicalSchoolClick(View v) {
		if (!DirectoryUtils.checkNetworkAvailable(this, NoNetworkConnectionDialog.Type.OPERATION)) {
			return;
		}
		Class<?> activity = SearchFilterCountryListActivity.class;
		Intent i = DirectoryUtils.getNavigation(this, activity, null);
		startActivityForResult(i, MED_SCHOOL_RETURN_CODE);
	}

	/**
	 * setText("") fires the first-name watcher, which then makes the row's clear icon INVISIBLE.
	 */
	public void clearFirstName(View v) {
		v.setVisibility(View.GONE);
		mFirstName.setText("");
	}

	public void clearLastName(View v) {
		v.setVisibility(View.GONE);
		mLastName.setText("");
	}

	/**
	 * Location keys are written into mPayloadJson as soon as a location is picked, so clearing the
	 * field must also remove them from the payload.
	 */
	public void clearLocation(View v) {
		v.setVisibility(View.GONE);
		mLocation.setText("");
		resetLocationData();
	}

	public void clearSpecialty(View v) {
		v.setVisibility(View.GONE);
		mSpecialty.setText("");
	}

	/**
	 * Hiding mAffiliations is what drops the filter, because onSearchClick checks visibility and
	 * not text. mAffiliationsId keeps its old value.
	 */
	public void clearAffiliations(View v) {
		v.setVisibility(View.GONE);
		mAffiliations.setText("");
		mAffiliations.setVisibility(View.INVISIBLE);
	}

	public void clearResidency(View v) {
		v.setVisibility(View.GONE);
		mResidency.setText("");
		mResidency.setVisibility(View.INVISIBLE);
	}

	public void clearGender(View v) {
		v.setVisibility(View.GONE);
		mGender.setText("");
		mGender.setVisibility(View.INVISIBLE);
	}

	public void clearMedSchool(View v) {
		v.setVisibility(View.GONE);
		mMedSchool.setText("");
		mMedSchool.setVisibility(View.INVISIBLE);
	}

	/**
	 * Year filters are judged by empty text and not by visibility. Emptying the text is enough to
	 * drop them.
	 */
	public void clearResidencyYear(View v) {
		v.setVisibility(View.GONE);
		mResidencyYear.setText("");
	}

	public void clearMedSchoolYear(View v) {
		v.setVisibility(View.GONE);
		mMedSchoolYear.setText("");
	}

	/**
	 * Nothing is changed when validation fails. Otherwise each filter key is first removed from
	 * mPayloadJson and then written back from its field, so a filter cleared on screen never
	 * survives from the incoming payload. The tracking event is sent whether or not the activity
	 * finishes.
	 */
	public void onSearchClick() {

		HashMap<String, String> trackingData = new HashMap<>();

		boolean isSearchValid = isSearchCriteraValid();

		if (!isSearchValid) {
			PDAlertDialog.Builder builder = new PDAlertDialog.Builder(this);
			builder.setTitle(R.string.directory_more_info_required);
			String message = "Please enter Physician's name and/or Specialty and/or Location";
			builder.setMessage(message.trim());
			builder.setPositiveButton(R.string.okButton, null);
			builder.setButtonsColor(ContextCompat.getColor(this, R.color.dialog_title));
			builder.create().show(getSupportFragmentManager(), "field_validation");
			return;
		}
		String firstName = null;
		String lastName = null;

		if (mPayloadJson.has("specialty")) {
			mPayloadJson.remove("specialty");
		}

		if (mSpecialty.getText().length() > 0) {
			String specialityName = mSpecialty.getText().toString();
			putSearchData("specialty", specialityName);
			// Only the specialty name is sent in the payload. The tracking event instead gets its
			// id, looked up by exact name in the local specialty table.
			trackingData.put("speciality", DBSpecialty.getSpecialty("SPECIALTY_NAME="
					+ DatabaseUtils.sqlEscapeString(specialityName)).getSpecialtyId());
		}

		if (mPayloadJson.has("gender")) {
			mPayloadJson.remove("gender");
		}

		if (mGender.getVisibility() == View.VISIBLE) {
			// "Male" maps to "M" and any other visible text maps to "F".
			String gender = (mGender.getText().equals("Male")) ? "M" : "F";
			putSearchData("gender", gender);
			trackingData.put("gender", (mGender.getText().equals("Male")) ? "M" : "F");
		}

		if (mPayloadJson.has("hospitalAffiliationId")) {
			mPayloadJson.remove("hospitalAffiliationId");
		}

		if (mAffiliations.getVisibility() == View.VISIBLE) {
			putSearchData("hospitalAffiliationId", mAffiliationsId);
			trackingData.put("affiliationId", mAffiliationsId);
		}

		if (mPayloadJson.has("residency")) {
			mPayloadJson.remove("residency");
		}

		// A residency entry is written when either the residency name is visible or a residency
		// year is set. putResidencyData includes only the parts that are present.
		if (mResidency.getVisibility() == View.VISIBLE
				|| !TextUtils.isEmpty(mResidencyYear.getText().toString())) {

			if (!TextUtils.isEmpty(mResidencyYear.getText().toString())) {
				trackingData.put("residencyYear", mResidencyYear.getText().toString());
			}

			if (mResidency.getVisibility() == View.VISIBLE) {
				trackingData.put("residencyId", mResidencyId);
			}

			putResidencyData();
		}

		if (mPayloadJson.has("medSchoolId")) {
			mPayloadJson.remove("medSchoolId");
		}

		if (mMedSchool.getVisibility() == View.VISIBLE) {
			putSearchData("medSchoolId", mMedSchoolId);
			trackingData.put("medSchoolId", mMedSchoolId);
		}

		if (mPayloadJson.has("medSchoolGradYear")) {
			mPayloadJson.remove("medSchoolGradYear");
		}

		if (!TextUtils.isEmpty(mMedSchoolYear.getText().toString())) {
			putSearchData("medSchoolGradYear", mMedSchoolYear.getText().toString());
			trackingData.put("medSchoolGradYear", mMedSchoolYear.getText().toString());
		}

		if (mPayloadJson.has("firstNamePrefix")) {
			mPayloadJson.remove("firstNamePrefix");
		}

		if (!TextUtils.isEmpty(mFirstName.getText().toString())) {
			firstName = mFirstName.getText().toString();
			putSearchData("firstNamePrefix", firstName);
			trackingData.put("fname", firstName);
		}

		if (mPayloadJson.has("lastNamePrefix")) {
			mPayloadJson.remove("lastNamePrefix");
		}
		if (!TextUtils.isEmpty(mLastName.getText().toString())) {
			lastName = mLastName.getText().toString();
			putSearchData("lastNamePrefix", lastName);
			trackingData.put("lname", lastName);
		}

		// Location tracking codes: 3 for nearZip, 2 for cityState, 1 for nearCoordinates and 0 for
		// none. Zip is checked first, so it wins if several location keys exist.
		try {
			if (mPayloadJson.has("nearZip")) {
				trackingData.put("location", "3");
				trackingData.put("zip", mPayloadJson.getJSONObject("nearZip").getString("zip"));
			} else if (mPayloadJson.has("cityState")) {
				trackingData.put("location", "2");
				trackingData.put("city", mPayloadJson.getJSONObject("cityState")
						.getString("city"));
				trackingData.put("state", mPayloadJson.getJSONObject("cityState")
						.getString("state"));
			} else if (mPayloadJson.has("nearCoordinates")) {
				trackingData.put("location", "1");
			} else {
				trackingData.put("location", "0");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The payload is built from the edited mPayloadJson. The name prefixes are also passed
		// separately and are null when their fields are empty.
		JSONObject mPayload = DirectoryUtils.prepareDirectorySearchPayload(mPayloadJson, firstName,
				lastName, 1, 100);

		// A null payload is only logged and the screen stays open. With no network,
		// checkNetworkAvailable fails and the screen also stays open without a result.
		if (mPayload != null) {
			if (DirectoryUtils.checkNetworkAvailable(this, NoNetworkConnectionDialog.Type.OPERATION)) {
				Intent myIntent = new Intent();
				// The result uses the same "extraInfo" key that createActivity reads, so a caller
				// can feed it straight back into this screen.
				myIntent.putExtra("extraInfo", mPayload.toString());

				setResult(Activity.RESULT_OK, myIntent);
				finish();
			}
		} else {
			EPOCLogger.e("error occured while preaparing payload");
		}

		PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(),
				CLConstants.CLControl.SearchButton, trackingData);
	}

	/**
	 * Builds the nested residency object with residencyId when the name is visible and
	 * residencyYear when its text is non-empty. It then replaces any earlier "residency" value.
	 */
	private void putResidencyData() {
		JSONObject json = new JSONObject();
		try {

			if (mResidency.getVisibility() == View.VISIBLE) {
				json.put("residencyId", mResidencyId);
			}

			if (!TextUtils.isEmpty(mResidencyYear.getText().toString())) {
				json.put("residencyYear", mResidencyYear.getText().toString());
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		putSearchData("residency", json);
	}

	/**
	 * Returns true when at least one of first name, last name, specialty or location has text.
	 * Names are trimmed first, so a first name of "  " counts as empty. Specialty and location are
	 * not trimmed.
	 */
	private boolean isSearchCriteraValid() {
		LabeledCell firstNameCell = (LabeledCell) findViewById(R.id.firstNameCell);
		LabeledCell lastNameCell = (LabeledCell) findViewById(R.id.lastNameCell);
		LabeledCell specialtyCell = (LabeledCell) findViewById(R.id.specialtyCell);
		LabeledCell locationCell = (LabeledCell) findViewById(R.id.locationCell);

		// Previous error marks are cleared first, so a cell marked on an earlier failed search
		// loses its mark once the criteria pass.
		firstNameCell.clearError();
		lastNameCell.clearError();
		specialtyCell.clearError();
		locationCell.clearError();

		if (mFirstName.getText().toString().trim().length() <= 0
				&& mLastName.getText().toString().trim().length() <= 0
				&& mSpecialty.getText().length() <= 0
				&& mLocation.getText().length() <= 0) {
			firstNameCell.markError();
			lastNameCell.markError();
			specialtyCell.markError();
			locationCell.markError();

			return false;
		}

		return true;
	}

	/**
	 * Does nothing once the activity is finishing. The adapter is given the current value so it
	 * can mark it. An idDlg that matches no case shows a dialog with no items and a null tag.
	 */
	protected void createDialog(int idDlg) {
		if (isFinishing()) {
			return;
		}
		PDAlertDialog.Builder builder = new PDAlertDialog.Builder(this);
		String customTag = null;
		switch (idDlg) {
			case MED_YEAR_DIALOG:
			case RES_YEAR_DIALOG:
				final List<String> yearItems = new ArrayList<>();

				final int currentYear = Calendar.getInstance().get(Calendar.YEAR);

				// Builds the year strings in ascending order. A list position therefore maps
				// directly to a year through yearItems.get(position).
				for (Integer minYear = MINIMUM_YEAR; minYear <= currentYear; minYear++) {
					yearItems.add(minYear.toString());
				}
				// Both year dialogs share this code, and the captured idDlg decides which field is
				// read here and written on selection.
				String currentSeletedYear = idDlg == MED_YEAR_DIALOG ? mMedSchoolYear.getText().toString()
						: mResidencyYear.getText().toString();

				ShowPreviousSelectedAdapter<String> yearAdapter = new ShowPreviousSelectedAdapter<>(this,
						yearItems, currentSeletedYear);
				builder.setTitle(R.string.directory_set_year);
				builder.setAdapter(yearAdapter, new PDAlertDialog.OnItemClickListener() {
					@Override
					public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view,
											int position, long id) {
						// A picked year sets the field's text and shows the row's clear icon.
						// onSearchClick then sends it because the text is non-empty.
						if (idDlg == MED_YEAR_DIALOG) {
							mMedSchoolYear.setText(yearItems.get(position));
							mMedSchoolYear.setVisibility(View.VISIBLE);
							((ViewGroup) ((ViewGroup) mMedSchoolYear.getParent()).getParent())
									.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
						} else {
							mResidencyYear.setText(yearItems.get(position));
							mResidencyYear.setVisibility(View.VISIBLE);
							((ViewGroup) ((ViewGroup) mResidencyYear.getParent()).getParent())
									.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
						}

						dialog.dismiss();
					}
				});
				customTag = "set_year";
				break;
			case GENDER_DIALOG:
				// The order of these adds defines the positions used in the click switch below: 0
				// is not specified, 1 is female and 2 is male.
				final List<String> genders = new ArrayList<>();
				genders.add(Gender.NOT_SPECIFIED.getDisplayValue());
				genders.add(Gender.FEMALE.getDisplayValue());
				genders.add(Gender.MALE.getDisplayValue());
				String currentSelectedGender = Gender.NOT_SPECIFIED.getDisplayValue();

				// A hidden mGender means no gender is set, so the dialog marks "not specified"
				// instead of whatever stale text the field holds.
				currentSelectedGender = mGender.getVisibility() == View.VISIBLE ? mGender.getText()
						.toString() : currentSelectedGender;

				ShowPreviousSelectedAdapter<String> adapter = new ShowPreviousSelectedAdapter<>(this,
						genders, currentSelectedGender);
				builder.setTitle(R.string.directory_edit_basic_gender);
				builder.setAdapter(adapter, new PDAlertDialog.OnItemClickListener() {
					@Override
					public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View view,
											int position, long id) {
						Gender curGender;
						switch (position) {
							case 1:
								curGender = Gender.FEMALE;
								mGender.setVisibility(View.VISIBLE);
								((ViewGroup) ((ViewGroup) mGender.getParent()).getParent())
										.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
								break;
							case 2:
								curGender = Gender.MALE;
								mGender.setVisibility(View.VISIBLE);
								((ViewGroup) ((ViewGroup) mGender.getParent()).getParent())
										.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
								break;
							// Choosing not specified hides mGender, so onSearchClick sends no
							// gender. The field's text is still set to that option's display
							// value.
							case 0:
							default:
								curGender = Gender.NOT_SPECIFIED;
								mGender.setVisibility(View.INVISIBLE);
								((ViewGroup) ((ViewGroup) mGender.getParent()).getParent())
										.findViewById(R.id.clearIcon).setVisibility(View.INVISIBLE);
								break;
						}
						mGender.setText(curGender.getDisplayValue());
						dialog.dismiss();
					}
				});
				customTag = "gender";
				break;
			default:
				break;
		}

		// The dialog's single button uses the cancel label and has no listener.
		builder.setPositiveButton(R.string.cancelButton, null);
		builder.create().show(getSupportFragmentManager(), customTag);
	}

	/**
	 * Adds one message for each year field whose text fails IsYearValid. Residency is checked
	 * before medical school.
	 */
	private void ValidateYears(List<String> errorMessageBuilder) {
		if (!IsYearValid(mResidencyYear.getText().toString()))
			errorMessageBuilder.add("Invalid residency graduation");
		if (!IsYearValid(mMedSchoolYear.getText().toString()))
			errorMessageBuilder.add("Invalid medical school graduation");
	}

	/**
	 * An empty string is valid. Otherwise the text must be digits only and fall between 1900 and
	 * the current year. For example, "1985" passes, "19a5" fails the pattern and "1899" fails the
	 * range check.
	 */
	private boolean IsYearValid(String year) {
		if (!year.equals("")) {
			Pattern numbers = Pattern.compile("([0-9]*)");
			if (numbers.matcher(year).matches()) {
				int iYear = Integer.parseInt(year);
				if ((iYear >= 1900) && (iYear <= Calendar.getInstance().get(Calendar.YEAR)))
					return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * JSONObject.put replaces any value already stored under the key.
	 */
	private void putSearchData(String key, Object data) {
		try {
			mPayloadJson.put(key, data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes all three location keys, so at most one location form stays in the payload after a
	 * new location is written.
	 */
	private void resetLocationData() {
		if (mPayloadJson.has("nearCoordinates")) {
			mPayloadJson.remove("nearCoordinates");
		}
		if (mPayloadJson.has("nearZip")) {
			mPayloadJson.remove("nearZip");
		}
		if (mPayloadJson.has("cityState")) {
			mPayloadJson.remove("cityState");
		}
	}

	/**
	 * Only RESULT_OK results are handled. A cancelled child screen leaves every field and the
	 * payload as they were.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {

			if (requestCode == REQUEST_LOCATION_SEARCH) {
				try {

					LocationData mLocationInfo = data.getParcelableExtra("locationInfo");
					// Existing location keys are removed before the new type is read. An
					// ANY_LOCATION result therefore leaves no location in the payload, and an
					// unknown type does the same while leaving the text unchanged.
					resetLocationData();
					mLocationType = data.getIntExtra("type", -1);

					if (mLocationType == DirectoryLocationType.getTypeValue(DirectoryLocationType.ZIPCODE)) {
						mLocation.setText(mLocationInfo.getZip().getZip());
						putSearchData("nearZip", DirectoryUtils.createZipPayload(mLocationInfo));
						((ViewGroup) ((ViewGroup) mLocation.getParent()).getParent())
								.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
					} else if (mLocationType == DirectoryLocationType.getTypeValue(DirectoryLocationType.CITY)) {
						mLocation.setText(mLocationInfo.getCityState().getCity() + ", "
								+ mLocationInfo.getCityState().getState());
						putSearchData("cityState", DirectoryUtils.createCityPayload(mLocationInfo));
						((ViewGroup) ((ViewGroup) mLocation.getParent()).getParent())
								.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
					} else if (mLocationType == DirectoryLocationType.getTypeValue(DirectoryLocationType.AROUND_ME)) {
						mLocation.setText(R.string.directory_around_me_lbl);
						putSearchData("nearCoordinates", DirectoryUtils.createAroundMePayload(mLocationInfo));
						((ViewGroup) ((ViewGroup) mLocation.getParent()).getParent())
								.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
					} else if (mLocationType == DirectoryLocationType.getTypeValue(DirectoryLocationType.ANY_LOCATION)) {
						mLocation.setText("");
						((ViewGroup) ((ViewGroup) mLocation.getParent()).getParent())
								.findViewById(R.id.clearIcon).setVisibility(View.INVISIBLE);
					}

				} catch (JSONException e) {
					EPOCLogger.e("onActivityResult::" + e);
					e.printStackTrace();
				}

			} else if (requestCode == REQUEST_LOCATION_SPECIALTY) {

				// A specialty id of "-1" means "no specialty" was picked. It clears the field and
				// hides its clear icon.
				DBSpecialty selectedSpecialty = data.getParcelableExtra("selectedItem");

				if (mSpecialty != null) {
					if (selectedSpecialty.getSpecialtyId().equals("-1")) {
						mSpecialty.setText("");
						((ViewGroup) ((ViewGroup) mSpecialty.getParent()).getParent())
								.findViewById(R.id.clearIcon).setVisibility(View.INVISIBLE);
					} else {
						mSpecialty.setVisibility(View.VISIBLE);
						mSpecialty.setText(selectedSpecialty.getSpecialty());
						((ViewGroup) ((ViewGroup) mSpecialty.getParent()).getParent())
								.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
					}
				}

			} else if (requestCode == AFFILIATION_RETURN_CODE) {
				DBHospitalAffiliation h = data.getParcelableExtra("result");
				// The returned id is stored, and making the name visible marks the affiliation as
				// selected for onSearchClick.
				mAffiliationsId = h.getHid();
				mAffiliations.setVisibility(View.VISIBLE);
				mAffiliations.setText(h.getDisplayName());
				((ViewGroup) ((ViewGroup) mAffiliations.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			} else if (requestCode == RESIDENCY_RETURN_CODE) {
				DBResidency r = data.getParcelableExtra("result");
				mResidencyId = r.getRid();
				mResidency.setVisibility(View.VISIBLE);
				mResidency.setText(r.getDisplayName());
				((ViewGroup) ((ViewGroup) mResidency.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			} else if (requestCode == MED_SCHOOL_RETURN_CODE) {
				// The medical school is read from the extras Bundle under "result".
				DBMedSchool m = data.getExtras().getParcelable("result");
				mMedSchoolId = m.getMsid();
				mMedSchool.setVisibility(View.VISIBLE);
				mMedSchool.setText(m.getDisplayName());
				((ViewGroup) ((ViewGroup) mMedSchool.getParent()).getParent())
						.findViewById(R.id.clearIcon).setVisibility(View.VISIBLE);
			}
		}
	}
}
