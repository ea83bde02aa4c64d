/*
 * Builds a multi-field physician directory search form (first name, last name, specialty,
 * location) and opens a results screen with a JSON payload. Specialty and location are picked in
 * separate activities started for a result, and onActivityResult writes each pick into the shared
 * mSearchDirectoryParams object and into the matching text view. checkIfSearchable reads those
 * views and the name fields to enable or disable the search button. searchProfile merges the
 * parameters with the trimmed names, stores a recent search in the local database, starts the
 * results activity and sends a tracking event describing the search.
 */
package com.melsanex.directory.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.R;
import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.activities.SearchLocationActivity;
import com.melsanex.directory.activities.SelectSpecialtyInUseActivity;
import com.melsanex.directory.activities.SmartSearchSingleFieldActivity;
import com.melsanex.directory.data.DirectoryLocationType;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.net.data.LocationData;
import com.melsanex.directory.sqllite.data.DBRecentSearch;
import com.melsanex.directory.sqllite.data.DBSpecialty;
import com.melsanex.directory.util.Strings;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for display & carry out the physician profile
 * search.
 */
public class SearchDirectoryFragment extends Fragment {
	/**
	 * Request code used by launchSpecialty and matched in onActivityResult to tell a specialty
	 * pick from a location pick.
	 */
	public static final int REQUEST_LOCATION_SPECIALTY = 2;
	/**
	 * Request code used by launchLocations and matched in onActivityResult.
	 */
	public static final int REQUEST_LOCATION_SEARCH = 1;

	private TextView mSpecialtyView;
	private TextView mLocationView;
	private EditText mFirstName;
	private EditText mLastName;
	private Button mSearchButton;
	/**
	 * Search parameters built up across screens: "specialty" and "specialtyId" from the specialty
	 * pick, plus at most one of "nearZip", "cityState" or "nearCoordinates", because
	 * resetLocationData clears all three before a new location is stored.
	 */
	private JSONObject mSearchDirectoryParams;
	/**
	 * True once the page has been hidden, so the next time it becomes visible one view-appeared
	 * event is sent. It starts false, so the first visibility sends nothing.
	 */
	private boolean mClFlag;
	/**
	 * Guards against repeated taps on search. It is false from the start of searchProfile until
	 * onResume, or until payload preparation fails, and it stays false until the first onResume.
	 */
	private boolean mIsSearchable;

	public SearchDirectoryFragment() {
		mSearchDirectoryParams = new JSONObject();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// With a null parent, the layout root's own layout parameters are not resolved against the
		// container.
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(
				R.layout.directory_search_physician, null);
		mFirstName = (EditText) viewGroup.findViewById(R.id.firstName);
		mLastName = (EditText) viewGroup.findViewById(R.id.lastName);
		mSpecialtyView = (TextView) viewGroup.findViewById(R.id.specialty_view);
		mLocationView = (TextView) viewGroup.findViewById(R.id.location_view);
		mSearchButton = (Button) viewGroup.findViewById(R.id.searchButton);

		// The watcher finds its clear button in the EditText's parent, the same parent clearText
		// later uses to reach the EditText at child index 0.
		mFirstName.addTextChangedListener(new NameTextWatcher(
				((ViewGroup) mFirstName.getParent()),
				R.id.clear_button_firstName));
		// Puts the ASCII filter first so it runs before any filters from the layout, because
		// filters apply in array order. For example, one existing filter gives the array
		// [asciiFilter, existing].
		InputFilter[] existingFilters = mFirstName.getFilters();
		InputFilter[] filtersWithAscii = new InputFilter[existingFilters.length + 1];
		if (existingFilters.length > 0) {
			System.arraycopy(existingFilters, 0, filtersWithAscii, 1,
					existingFilters.length);
		}
		filtersWithAscii[0] = DirectoryUtils.asciiFilter;
		mFirstName.setFilters(filtersWithAscii);

		mLastName.addTextChangedListener(new NameTextWatcher(
				((ViewGroup) mLastName.getParent()), R.id.clear_button_lastName));

		// Same filter ordering for the last-name field.
		existingFilters = mLastName.getFilters();
		filtersWithAscii = new InputFilter[existingFilters.length + 1];
		if (existingFilters.length > 0) {
			System.arraycopy(existingFilters, 0, filtersWithAscii, 1,
					existingFilters.length);
		}
		filtersWithAscii[0] = DirectoryUtils.asciiFilter;
		mLastName.setFilters(filtersWithAscii);

		// Sets the initial button state: with both names empty, it stays disabled unless a
		// specialty or location view already shows text other than blank or the "Any ..." label.
		checkIfSearchable();
		viewGroup.findViewById(R.id.clear_button_firstName).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearText(v);
					}
				});
		viewGroup.findViewById(R.id.clear_button_lastName).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearText(v);
					}
				});

		mSpecialtyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchSpecialty(v);
			}
		});

		viewGroup.findViewById(R.id.clear_specialty).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearSpecialty(v);
					}
				});

		mLocationView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchLocations(v);
			}
		});
		viewGroup.findViewById(R.id.clear_location).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						clearLocation(v);
					}
				});
		mSearchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchProfile(v);
			}
		});

		((PDBaseActivity)getActivity()).mInitialized = true;	
		return viewGroup;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-enables searching when the page returns, for example after the results activity
		// closes.
		mIsSearchable = true;
		final View viewGroup = getView();
		if (viewGroup != null) {
			// The redraw is posted, so it runs after the current message on the view's thread.
			viewGroup.post(new Runnable() {
				public void run() {
					viewGroup.invalidate();
				}
			});
		}
	}

	/** Called when the visibility of this page to the user changes */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			// Sends the event only when the page was hidden before.
			logCLEvent(mClFlag);
		} else {
			mClFlag = true;
		}
	}

	/**
	 * Sends the CL view event
	 * 
	 * @param viewPaused
	 *            Flag whether the view was paused.
	 */
	public void logCLEvent(final boolean viewPaused) {
		if (viewPaused) {
			mClFlag = false;
			PDBridge.getInstance().getCLTrackManager()
					.trackViewAppeared(this.getViewName());
		}
	}

	/**
	 * Perform the search for given parameters
	 * 
	 * @param v
	 */
	public void searchProfile(View v) {
		// Taps are ignored while a previous search has not yet been released by onResume.
		if(mIsSearchable){
			mIsSearchable=false;
			EPOCLogger.e("click on search profile");
			String firstName;
			String lastName;
			PDBaseActivity.hideSoftKeyboard(mFirstName);
			firstName = mFirstName.getEditableText().toString().trim();
			lastName = mLastName.getEditableText().toString().trim();
			// Writes the trimmed text back so the fields show exactly what was searched. setText
			// also fires the name watchers, which update the clear buttons and the button state.
			mFirstName.setText(firstName);
			mLastName.setText(lastName);
			JSONObject jsonObject = DirectoryUtils
					.prepareDirectorySearchPayload(mSearchDirectoryParams,
							firstName, lastName, 1, 100);
			// A null payload means preparation failed, so searching is re-enabled and no recent
			// search is stored.
			if (jsonObject != null) {
				insertRecentSearch();			
				// The results payload does not carry specialtyId. The tracking map below gets an
				// id by looking up the specialty name instead.
				if (jsonObject.has("specialtyId")) {
					jsonObject.remove("specialtyId");
				}
				startActivity(DirectoryUtils.getNavigation(getActivity(), SmartSearchSingleFieldActivity.class, jsonObject.toString()));
			} else {
				EPOCLogger.e("error occured while preaparing payload");
				mIsSearchable = true;
			}
			// Builds tracking data: "fname" and "lname" only when non-empty, and a location code
			// of 3 for zip, 2 for city/state, 1 for coordinates or 0 for none. The checks run in
			// that order, so the first key present wins.
			Map<String, String> map = new HashMap<String, String>();
			try {
				if(firstName.length()>0)
					map.put("fname", firstName);
				if(lastName.length()>0)
					map.put("lname", lastName);
				if (mSearchDirectoryParams.has("specialty")) {
					// Looks the specialty row up by name, doubling single quotes so the name stays
					// inside the SQL literal; a name like O'Neil becomes O''Neil.
					map.put("specialty", DBSpecialty.getSpecialty("SPECIALTY_NAME='"+mSearchDirectoryParams.getString("specialty").replace("'", "''")+"'").getSpecialtyId());
				} 
				if (mSearchDirectoryParams.has("nearZip")) {
					map.put("location", "3");
					map.put("zip", mSearchDirectoryParams.getJSONObject("nearZip").getString("zip"));
				} else if (mSearchDirectoryParams.has("cityState")) {
					map.put("location", "2");
					map.put("city", mSearchDirectoryParams.getJSONObject("cityState").getString("city"));
					map.put("state", mSearchDirectoryParams.getJSONObject("cityState").getString("state"));
				}  else if (mSearchDirectoryParams.has("nearCoordinates")) {
					map.put("location","1");
				} else {
					map.put("location", "0");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The event is sent whether or not the payload was prepared, and even after a
			// JSONException part-way through building the map.
			PDBridge.getInstance().getCLTrackManager().trackSelectedControl(this.getViewName(),CLConstants.CLControl.SearchButton, map);
		}
	}

	/**
	 * @return The current view name.
	 */
	public CLConstants.CLView getViewName() {
		return CLConstants.CLView.DirectorySearchView;
	}

	/**
	 * Runs only while the directory database is open. It builds a record from the specialty label
	 * and the current parameters, deletes any row with the same fields and then inserts the
	 * record, so an identical search is not stored twice. EPOCException is printed and swallowed.
	 */
	public void insertRecentSearch() {
		if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
			DBRecentSearch recentSearch = null;
			try {
				recentSearch = new DBRecentSearch(mSpecialtyView.getText()
						.toString(), mSearchDirectoryParams);
				// Remove an identical earlier entry before storing this one
				DirectorySetup.getInstance().getDirectoryDAO()
						.getSqlLiteDatabase().delete(
						"recent_search",
						"city='"
								+ recentSearch.getCity().replace("'", "''")
								+ "' AND "
								+ "firstNamePrefix='"
								+ recentSearch.getfirstName().replace("'", "''")
								+ "' AND " + "lastNamePrefix"
								+ "='" + recentSearch.getlastName().replace("'", "''") + "' AND "
								+ "locationType='"
								+ recentSearch.getLocationType() + "' AND "
								+ "specialty='"
								+ String.valueOf(recentSearch.getSpecialty()).replace("'", "''") + "' AND "
								+ "state='"
								+ String.valueOf(recentSearch.getState()).replace("'", "''") + "' AND "
								+ "zip='"
								+ String.valueOf(recentSearch.getZip()).replace("'", "''") + "'", null);

				// Runs after the delete, so the only matching row is the one just written.
				DirectorySetup.getInstance().getDirectoryDAO().insertData(recentSearch);
				
			} catch (EPOCException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Launches physician specialty page with selected Physician's specialties
	 * 
	 * @param view
	 */
	public void launchSpecialty(View view) {
		// Passes the current specialty name, or "" when none is set, together with
		// noSpecialty=true as JSON to the selection screen.
		EPOCLogger.e("click on physician specuialty");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("noSpecialty", true);
		try {
			params.put(
					"specialty",
					mSearchDirectoryParams.has("specialty") ? mSearchDirectoryParams
							.getString("specialty") : "");
			JSONObject obj = new JSONObject(params);
			// Started through the host activity with REQUEST_LOCATION_SPECIALTY, and the result is
			// handled in onActivityResult.
			getActivity().startActivityForResult(DirectoryUtils.getNavigation(getActivity(), SelectSpecialtyInUseActivity.class,
					obj.toString()),
					REQUEST_LOCATION_SPECIALTY);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Launches Search location
	 * 
	 * @param view
	 */
	public void launchLocations(View view) {
		EPOCLogger.e("launch locations");
		// No payload is sent; the picked location comes back through the "type" and "locationInfo"
		// extras.
		getActivity().startActivityForResult(
				DirectoryUtils.getNavigation(getActivity(),
						SearchLocationActivity.class, null),
				REQUEST_LOCATION_SEARCH);
	}

	/**
	 * Wraps JSONObject.put so callers need not handle JSONException, which is only printed.
	 */
	private void putSearchData(String key, Object value) {
		try {
			mSearchDirectoryParams.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears every location key, so that after a new pick the parameters hold only one location
	 * kind.
	 */
	private void resetLocationData() {
		if (mSearchDirectoryParams.has("nearCoordinates")) {
			mSearchDirectoryParams.remove("nearCoordinates");
		}
		if (mSearchDirectoryParams.has("nearZip")) {
			mSearchDirectoryParams.remove("nearZip");
		}
		if (mSearchDirectoryParams.has("cityState")) {
			mSearchDirectoryParams.remove("cityState");
		}
	}

	/**
	 * Depends on the layout placing the EditText at index 0 of the clear button's parent. Setting
	 * "" fires the watcher, which hides the button and rechecks the search button.
	 */
	public void clearText(View view) {
		EditText editText = (EditText) ((ViewGroup) view.getParent())
				.getChildAt(0);
		editText.requestFocus();
		editText.setText("");
	}

	public void clearLocation(View view) {
		resetLocationData();
		mLocationView.setText("");		
		checkIfSearchable();
		// INVISIBLE keeps the button's space in the layout.
		view.setVisibility(View.INVISIBLE);
	}

	public void clearSpecialty(View view) {
		mSearchDirectoryParams.remove("specialtyId");
		mSearchDirectoryParams.remove("specialty");
		mSpecialtyView.setText("");
		checkIfSearchable();
		view.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// A non-OK result changes no parameters; only the button state is rechecked below.
			if (resultCode == Activity.RESULT_OK) {
				switch (requestCode) {

				case REQUEST_LOCATION_SEARCH:
					if (data != null && data.getExtras() != null) {
						EPOCLogger.d("activity result from location search ");
						// The old location is removed before the branch is chosen, so an
						// ANY_LOCATION result, or a type matching no branch, leaves no location
						// key.
						resetLocationData();
						View clearButton = (View) getView().findViewById(
								R.id.clear_location);

						LocationData locationInfo = (LocationData) data
								.getParcelableExtra("locationInfo");
						// The "type" extra, read with a default of -1, selects which payload and
						// label to store.
						if (data.getIntExtra("type", -1) == DirectoryLocationType
								.getTypeValue(DirectoryLocationType.ZIPCODE)) {
							putSearchData("nearZip",
									DirectoryUtils.createZipPayload(locationInfo));
							mLocationView.setText(locationInfo.getZip().getZip());
							clearButton.setVisibility(View.VISIBLE);
						} else if (data.getIntExtra("type", -1) == DirectoryLocationType
								.getTypeValue(DirectoryLocationType.CITY)) {

							// Shows city and state joined by a comma; for example "Springfield"
							// and "IL" display as "Springfield, IL".
							mLocationView.setText(locationInfo.getCityState()
									.getCity()
									+ ", "
									+ locationInfo.getCityState().getState());
							putSearchData("cityState",
									DirectoryUtils
											.createCityPayload(locationInfo));

							clearButton.setVisibility(View.VISIBLE);
						} else if (data.getIntExtra("type", -1) == DirectoryLocationType
								.getTypeValue(DirectoryLocationType.AROUND_ME)) {
							mLocationView
									.setText(R.string.directory_around_me_lbl);
							putSearchData(
									"nearCoordinates",
									DirectoryUtils
											.createAroundMePayload(locationInfo));
							clearButton.setVisibility(View.VISIBLE);
						} else if (data.getIntExtra("type", -1) == DirectoryLocationType
								.getTypeValue(DirectoryLocationType.ANY_LOCATION)) {
							mLocationView.setText("");
							clearButton.setVisibility(View.GONE);
						}
					}
					break;
				// A selected item with id "-1" clears the specialty, the same as clearSpecialty;
				// any other item stores both its id and its name.
				case REQUEST_LOCATION_SPECIALTY:
					EPOCLogger.d("activity result from specialty search ");
					View clearButton = (View) getView().findViewById(
							R.id.clear_specialty);
					DBSpecialty specialty = (DBSpecialty) data
							.getParcelableExtra("selectedItem");					
					if (specialty != null) {
					if (specialty.getSpecialtyId().equals("-1")) {
							mSearchDirectoryParams.remove("specialtyId");
							mSearchDirectoryParams.remove("specialty");
							mSpecialtyView.setText("");
							clearButton.setVisibility(View.INVISIBLE);
						} else {
							mSpecialtyView.setText(specialty.getSpecialty());
							putSearchData("specialtyId",
									specialty.getSpecialtyId());
							putSearchData("specialty",
									specialty.getSpecialty());
							clearButton.setVisibility(View.VISIBLE);
						}	
					}
					break;
				}
			}
			// Runs after every result, OK or not, because the labels may have changed.
			checkIfSearchable();

		} catch (JSONException e) {
			EPOCLogger.e("onActivityResult::" + e);
			e.printStackTrace();
		}
	}

	/**
	 * Enables search when any criterion is set: a non-blank first or last name, or a specialty or
	 * location label that is neither blank nor the literal "Any Specialty" / "Any Location". For
	 * example, empty names with the location "Springfield, IL" enable the button. Callers ignore
	 * the returned value.
	 */
	private boolean checkIfSearchable() {
		if (!Strings.isNullOrBlank(mFirstName.getText().toString())
				|| !Strings.isNullOrBlank(mLastName.getText().toString())
				|| !(mSpecialtyView.getText().toString()
						.equals("Any Specialty") || Strings
						.isNullOrBlank(mSpecialtyView.getText().toString()))
				|| !(mLocationView.getText().toString().equals("Any Location") || Strings
						.isNullOrBlank(mLocationView.getText().toString()))) {
			mSearchButton.setEnabled(true);
			return true;
		} else {
			mSearchButton.setEnabled(false);
			return false;
		}
	}

	/**
	 * Shows the field's clear button while the text is non-empty and hides it (GONE) when empty,
	 * then rechecks the search button after each change.
	 */
	private class NameTextWatcher implements TextWatcher {

		private View clearButton;

		public NameTextWatcher(ViewGroup viewgroup, int layout_id) {
			this.clearButton = viewgroup.findViewById(layout_id);
		}

		@Override
		public void afterTextChanged(Editable arg0) {
			checkIfSearchable();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (clearButton != null) {
				if (s.length() > 0) {
					clearButton.setVisibility(View.VISIBLE);
				} else if (s.length() == 0) {
					clearButton.setVisibility(View.GONE);
				}
			}
		}
	}
	
}
