/*
 * Screen for editing the practice details of the profile held in mProfile. createActivity copies
 * the profile's values into the text fields and wires the pickers, which are launched with
 * startActivityForResult and handled in onActivityResult. Hospital affiliations and accepted
 * insurances are kept as paired id and name lists inside mProfile, shown as deletable rows and
 * rebuilt from those lists after each removal. bindToProfile copies the field values back into
 * mProfile, and validateChanges collects messages for fields that fail their checks. One fair lock
 * is shared by both kinds of row removal, so only one delete animation runs at a time.
 */
package com.melsanex.directory.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.Ternary;
import com.melsanex.directory.data.adapters.ShowPreviousSelectedAdapter;
import com.melsanex.directory.fragment.dialog.NoNetworkConnectionDialog;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBCityState;
import com.melsanex.directory.sqllite.data.DBHospitalAffiliation;
import com.melsanex.directory.sqllite.data.DBInsurances;
import com.melsanex.directory.sqllite.data.DBZip;
import com.melsanex.directory.view.DeletableItemAnimation;
import com.melsanex.directory.view.LabeledCell;
import com.melsanex.directory.view.ZipTextFormatWatcher;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileEditPracticeActivity extends EditProfileBaseActivity {

	private EditText mName;
	private EditText mAddress;
	/**
	 * City and state are not typed in; they only change through the city/state picker result and
	 * are written to the profile in bindToProfile.
	 */
	private String mCity;
	private String mState;
	private EditText mZip;
	private EditText mWebsite;
	private EditText mPhone;
	private EditText mFax;
	private TextView mNewPatients;
	private TextView mType;
	/**
	 * Id of the chosen practice type; it is sent to the type picker and replaced by the id the
	 * picker returns.
	 */
	private int mPracticeTypeId;
	/**
	 * Filled in bindToProfile from the state abbreviation, and -1 when no matching state row is
	 * found.
	 */
	private int mStateId;
	private TextView mCityField;
	private TextView mStateField;

	private LabeledCell mNameCell;
	private LabeledCell mAddressCell;
	private LabeledCell mZipCell;
	private LabeledCell mWebsiteCell;
	private LabeledCell mPhoneCell;
	private LabeledCell mFaxCell;

	private LayoutInflater mInflater;
	/**
	 * Three-valued choice set from the dialog positions 0, 1 and 2 in the accept-new-patients
	 * click handler.
	 */
	private Ternary mAcceptNewPatients;

	/**
	 * Held from the moment a delete animation starts until its end listener releases it, across
	 * both affiliation and insurance rows.
	 */
	private Lock mAnimationLock = new ReentrantLock(true);

	/**
	 * Seconds a delete tap waits for the animation lock before giving up.
	 */
	protected static final long TIME_TO_LOCK = 3;
	/**
	 * Upper bounds on the trimmed name and address lengths used by validateChanges; ZIP_VALUE is
	 * the length of the zip prefix looked up in DBZip.
	 */
	private final static int NAME_LENGTH = 50;
	private final static int ADDRESS_LENGTH = 200;
	private final static int ZIP_VALUE = 5;

	/**
	 * Request codes that onActivityResult switches on to tell which picker returned.
	 */
	private static final int ADD_AFFILIATION_RETURN_CODE = 100;
	private static final int SELECT_CITY_STATE_RETURN_CODE = 500;
	private static final int SELECT_PRACTICE_TYPE_RETURN_CODE = 501;
	private static final int SELECT_ADD_NEW_INSURANCE_RETURN_CODE = 502;

	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		// Without a profile there is nothing to edit, so the screen closes with a cancelled result
		// before any view is touched.
		if (null == mProfile) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			mInflater = (LayoutInflater) MyProfileEditPracticeActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Both row lists are built here and use mInflater, so the inflater has to be set
			// before these calls.
			updateInsuranceUI();
			updateAffiliationUI();
			checkAffiliationSizeLimits();
			mName = (EditText) findViewById(R.id.place);
			// Puts the ASCII filter in slot 0 and shifts any filters already on the field one slot
			// up, so those filters are kept; one existing filter gives an array of length 2 with
			// it at index 1.
			InputFilter[] inputFilters = mName.getFilters();
			InputFilter[] mergedInputFilters = new InputFilter[inputFilters.length + 1];

			if (inputFilters.length > 0) {
				System.arraycopy(inputFilters, 0, mergedInputFilters, 1,
						inputFilters.length);
			}
			mergedInputFilters[0] = DirectoryUtils.asciiFilter;
			mName.setFilters(mergedInputFilters);
			mName.setText(mProfile.getPracticeName());
			mAddress = (EditText) findViewById(R.id.address);
			// Same filter merge as for the name field, applied to the address field.
			InputFilter[] addressInputFilters = mAddress.getFilters();
			InputFilter[] addressMergedInputFilters = new InputFilter[addressInputFilters.length + 1];

			if (addressInputFilters.length > 0) {
				System.arraycopy(addressInputFilters, 0,
						addressMergedInputFilters, 1,
						addressInputFilters.length);
			}
			addressMergedInputFilters[0] = DirectoryUtils.asciiFilter;
			mAddress.setFilters(addressMergedInputFilters);
			mAddress.setText(mProfile.getPracticeAddress());

			mCityField = (TextView) findViewById(R.id.city);
			mStateField = (TextView) findViewById(R.id.state);

			mCity = mProfile.getPracticeCity();
			mState = mProfile.getPracticeState();
			mCityField.setText(mCity);
			View cityState = findViewById(R.id.cityState);
			cityState.setClickable(true);

			// Opens the city/state search; the chosen pair comes back under
			// SELECT_CITY_STATE_RETURN_CODE.
			cityState.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = DirectoryUtils.getNavigation(
							MyProfileEditPracticeActivity.this,
							StateCitySearchActivity.class, null);
					startActivityForResult(intent,
							SELECT_CITY_STATE_RETURN_CODE);
				}
			});
			mNameCell = (LabeledCell) findViewById(R.id.nameCell);
			mAddressCell = (LabeledCell) findViewById(R.id.addressCell);

			mStateField.setText(mState);

			mZipCell = (LabeledCell) findViewById(R.id.zipCell);
			mZip = (EditText) findViewById(R.id.zip);
			// The watcher is added before setText, so the stored zip passes through the formatter
			// too.
			mZip.addTextChangedListener(new ZipTextFormatWatcher());
			mZip.setText(mProfile.getPracticeZip());

			mPhoneCell = (LabeledCell) findViewById(R.id.phoneCell);
			mPhone = (EditText) findViewById(R.id.phone);
			mPhone.setText(mProfile.getPracticePhone());

			mFaxCell = (LabeledCell) findViewById(R.id.faxCell);
			mFax = (EditText) findViewById(R.id.fax);
			mFax.setText(mProfile.getPracticeFax());

			mWebsiteCell = (LabeledCell) findViewById(R.id.websiteCell);
			mWebsite = (EditText) findViewById(R.id.website);
			mWebsite.setText(mProfile.getPracticeWebsite());

			mType = (TextView) findViewById(R.id.type);
			mType.setText(mProfile.getPracticeType());
			mPracticeTypeId = mProfile.getPracticeTypeId();
			// Sends the current type id as JSON of the form {"practiceTypeId": id} so the picker
			// can mark it.
			mType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Map<String, Object> keyValuePair = new HashMap<String, Object>();
					keyValuePair.put("practiceTypeId", mPracticeTypeId);
					JSONObject jsonObject = new JSONObject(keyValuePair);

					Intent intent = DirectoryUtils.getNavigation(
							MyProfileEditPracticeActivity.this,
							PracticeTypeListActivity.class,
							jsonObject.toString());
					startActivityForResult(intent,
							SELECT_PRACTICE_TYPE_RETURN_CODE);

				}
			});

			mNewPatients = (TextView) findViewById(R.id.newpatients);
			mAcceptNewPatients = mProfile.getAcceptingNewPatients();
			mNewPatients.setText(mAcceptNewPatients.getDisplayValue());
			mNewPatients.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// List order must match the switch positions below: 0 is none selected, 1 is
					// yes, 2 is no.
					List<String> acceptNewPatientsList = new ArrayList<String>();
					acceptNewPatientsList
							.add(Ternary.NONE_SELECTED.getDisplayValue());
					acceptNewPatientsList.add(Ternary.YES.getDisplayValue());
					acceptNewPatientsList.add(Ternary.NO.getDisplayValue());

					ShowPreviousSelectedAdapter<String> adapter = new ShowPreviousSelectedAdapter<String>(
							MyProfileEditPracticeActivity.this,
							acceptNewPatientsList,
							mAcceptNewPatients.getDisplayValue());
					PDAlertDialog.Builder builder = new PDAlertDialog.Builder(
							MyProfileEditPracticeActivity.this);
					builder.setTitle(R.string.directory_accept_new_patients);
					builder.setAdapter(adapter,
							new PDAlertDialog.OnItemClickListener() {

								@Override
								public void onItemClick(PDAlertDialog pdAdapter,
										AdapterView<?> parentView, View itemView,
										int position, long id) {
									// Starts from the current value, so a position outside 0 to 2
									// leaves the choice unchanged.
									Ternary newValue = mAcceptNewPatients;
									switch (position) {
									case 0:
										newValue = Ternary.NONE_SELECTED;
										break;
									case 1:
										newValue = Ternary.YES;
										break;
									case 2:
										newValue = Ternary.NO;
										break;
									}
									mAcceptNewPatients = newValue;
									mNewPatients.setText(mAcceptNewPatients
											.getDisplayValue());
									pdAdapter.dismiss();
								}

							});

					builder.create().show(getSupportFragmentManager(),
							"new_patients");
				}

			});

			// Keeps the soft keyboard hidden when the screen opens.
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	/**
	 * Rebuilds every affiliation row from the profile, pairing index i of the id list with index i
	 * of the name list, so both lists must stay the same length.
	 */
	private void updateAffiliationUI() {
		// populate affiliations
		LinearLayout haContainer = (LinearLayout) findViewById(R.id.hospitalAffiliationsContainer);
		// Drops child views that are still animating out, so removeAllViews leaves the container
		// empty before the rows are re-added.
		haContainer.clearDisappearingChildren();
		haContainer.removeAllViews();
		for (int i = 0; i < mProfile.getHospitalAffiliationIdList().size(); i++) {
			populateAffiliation(haContainer, mProfile
					.getHospitalAffiliationIdList().get(i), mProfile
					.getHospitalAffiliationList().get(i));
		}
	}

	private void populateAffiliation(LinearLayout haContainer, int haId,
			String itemName) {
		// The row's tag holds the affiliation id, which the delete handler uses to find the entry
		// to remove.
		View item = mInflater.inflate(R.layout.directory_deletable_item, null,
				false);
		TextView hospitalAffiliationItem = (TextView) item
				.findViewById(R.id.item);
		hospitalAffiliationItem.setText(itemName);
		item.setTag(haId);
		ImageView delete = (ImageView) item.findViewById(R.id.delete_btn);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button is disabled at once so a second tap cannot remove the same entry
				// again.
				v.setClickable(false);
				v.setOnClickListener(null);
				final View parent = (View) v.getParent();

				// remove affiliation
				mProfile.getHospitalAffiliationList().remove(
						mProfile.getHospitalAffiliationIdList().indexOf(
								parent.getTag()));
				// The name is removed first, using indexOf while the id is still in the list;
				// getTag returns an Object, so this call removes the id by value, not by index.
				// With ids [7, 12] and names [A, B], deleting row 12 gives index 1, names [A], ids
				// [7].
				mProfile.getHospitalAffiliationIdList().remove(parent.getTag());

				DeletableItemAnimation animation = new DeletableItemAnimation(
						parent);
				animation
						.setOnEndListener(new DeletableItemAnimation.OnEndListener() {

							@Override
							public void onAnimationEnd() {
								// The rebuild is sent as a message to a Handler on the creating
								// thread's looper, so it runs after this callback returns; the
								// lock is released only once the rebuild and limit check are done.
								if (!isFinishing()) {
									parent.clearAnimation();
									new Handler() {
										@Override
										public void handleMessage(Message msg) {
											updateAffiliationUI();
											checkAffiliationSizeLimits();
											mAnimationLock.unlock();
										}
									}.sendEmptyMessage(0);
								} else {
									// When the activity is finishing the rebuild is skipped, but
									// the lock is still released.
									mAnimationLock.unlock();
								}
							}
						});
				try {
					// Waits up to TIME_TO_LOCK seconds for any running delete animation. If the
					// lock is not obtained, the lists are already changed but the row stays on
					// screen until the next rebuild.
					if (mAnimationLock.tryLock(TIME_TO_LOCK, TimeUnit.SECONDS)) {
						if (!isFinishing()) {
							parent.startAnimation(animation);
						}
					}
				} catch (InterruptedException e) {
					EPOCLogger.e(
							"Interrupted while acquiring animation lock!", e);
				}
			}
		});
		haContainer.addView(item);
	}

	/**
	 * Public with a single View parameter, the form used for layout click handlers; opens the
	 * affiliation list with {"type": "affiliations"}.
	 */
	public void onAddHAClick(View extra) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("type", "affiliations");
		JSONObject jsonObject = new JSONObject(map);
		Intent intent = DirectoryUtils.getNavigation(this,
				MyProfileEditNetworksStatesListActivity.class,
				jsonObject.toString());
		startActivityForResult(intent, ADD_AFFILIATION_RETURN_CODE);
	}

	private void checkAffiliationSizeLimits() {
		View buttonLayout = findViewById(R.id.affiliations_limitation);
		TextView textview = (TextView) findViewById(R.id.affiliations_add_label);
		ImageView imageview = (ImageView) findViewById(R.id.affiliations_add_image);
		// At 10 or more affiliations the limit notice is shown and the add cell is greyed out and
		// made unclickable; at 9 the notice is hidden and the cell is enabled again.
		int visibility = (mProfile.getHospitalAffiliationList().size() >= 10) ? View.VISIBLE
				: View.GONE;
		buttonLayout.setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			textview.setTextColor(Color.parseColor("#808080"));
			imageview.setImageResource(R.drawable.ic_add_disabled);
			((RelativeLayout) textview.getParent()).setClickable(false);
		} else {
			textview.setTextColor(Color.parseColor("#337be7"));
			imageview.setImageResource(R.drawable.ic_add);
			((RelativeLayout) textview.getParent()).setClickable(true);
		}
	}

	/**
	 * Same limit handling as for affiliations, using the insurance limit constant;
	 * updateInsuranceUI calls it after every rebuild.
	 */
	private void checkInsuranceSizeLimit() {
		RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.add_insurance_cell);
		TextView textview = (TextView) findViewById(R.id.addinsurance);
		ImageView imageview = (ImageView) findViewById(R.id.addinsurance_btn);
		int visibility = (mProfile.getAcceptedInsuranceList().size() >= DirectoryConstants.COLLECTION_SIZE_LIMIT.INSURANCES) ? View.VISIBLE
				: View.GONE;
		findViewById(R.id.insurances_limitation).setVisibility(visibility);
		if (visibility == View.VISIBLE) {
			textview.setTextColor(Color.parseColor("#808080"));
			imageview.setImageResource(R.drawable.ic_add_disabled);
			((RelativeLayout) buttonLayout).setClickable(false);
		} else {
			textview.setTextColor(Color.parseColor("#337be7"));
			imageview.setImageResource(R.drawable.ic_add);
			((RelativeLayout) buttonLayout).setClickable(true);
		}
	}

	@Override
	protected void onResume() {
		// The view is tracked before the superclass resume runs.
		PDBridge.getInstance()
				.getCLTrackManager()
				.trackViewAppeared(CLConstants.CLView.DirectoryPracticeInfoView);
		super.onResume();
	}

	@Override
	protected int getContentView() {
		return R.layout.directory_my_profile_edit_practice;
	}

	@Override
	public CLConstants.CLView getViewName() {
		return CLConstants.CLView.DirectoryPracticeInfoView;
	}

	@Override
	protected void bindToProfile() {
		// Name and address are trimmed before saving, while zip, phone and fax are saved as typed.
		mProfile.setPracticeName(mName.getText().toString().trim());
		mProfile.setPracticeAddress(mAddress.getText().toString().trim());
		mProfile.setPracticeCity(mCity);
		mProfile.setPracticeState(mState);
		// The state id is looked up again on every bind, so it always matches the latest state
		// chosen in the picker.
		mStateId = getStateId(mState);
		mProfile.setPracticeStateId(mStateId);
		mProfile.setPracticeZip(mZip.getText().toString());
		mProfile.setPracticePhone(mPhone.getText().toString());
		mProfile.setPracticeFax(mFax.getText().toString());
		mProfile.setPracticeWebsite(appendHttp(mWebsite.getText().toString()
				.trim()));
		mProfile.setPracticeType(mType.getText().toString());
		mProfile.setPracticeTypeId(mPracticeTypeId);
		mProfile.setAcceptingNewPatients(mAcceptNewPatients);
		PDBridge.getInstance()
				.getCLTrackManager()
				.trackSelectedControl(getViewName(), CLConstants.CLControl.SaveButton);
	}

	@Override
	public void onBackPressed() {
		PDBridge.getInstance().getCLTrackManager()
				.trackSelectedControl(getViewName(), CLConstants.CLControl.CancelButton);
		super.onBackPressed();
	}

	@Override
	protected JSONObject getJsonProfile() {
		// The JSON is built from the profile's practice map, so it reflects only what
		// bindToProfile last copied in.
		return new JSONObject(mProfile.getSaveProfilePracticeMap());
	}

	@Override
	protected void validateChanges(List<String> errorFields) {
		// All error marks are cleared first so fields fixed since the last check lose their mark;
		// each failing check below adds a message and marks its cell, so several errors can be
		// reported at once.
		mNameCell.clearError();
		mAddressCell.clearError();
		mZipCell.clearError();
		mPhoneCell.clearError();
		mFaxCell.clearError();
		mWebsiteCell.clearError();

		String name = mName.getText().toString().trim();
		// The check uses the trimmed length, so 51 characters fails while 50 passes.
		if (name.length() > NAME_LENGTH) {
			errorFields.add("Name should not have more than "
					+ String.valueOf(NAME_LENGTH) + " characters");
			mNameCell.markError();
		}

		String address = mAddress.getText().toString().trim();
		if (address.length() > ADDRESS_LENGTH) {
			errorFields.add("Address should not have more than "
					+ String.valueOf(ADDRESS_LENGTH) + " characters");
			mAddressCell.markError();
		}

		String zip = mZip.getText().toString().trim();
		// Zip is the only required field here; an empty value is reported with just the field
		// name.
		if (zip.length() == 0) {
			errorFields.add("Zipcode");
			mZipCell.markError();
		} else if (!zip.matches("\\d{5}") && !zip.matches("\\d{5}-\\d{4}")) {
			errorFields
					.add("Zipcode format must be either \"12345\" or \"12345-1234\" ");
			mZipCell.markError();
		} else {
			// Only the first five digits are checked against the zip table, so "12345-6789" is
			// looked up as "12345".
			if (!DBZip.isZipValid(zip.substring(0, ZIP_VALUE))) {
				errorFields.add("Zipcode is not valid");
				mZipCell.markError();
			}
		}

		String phone = mPhone.getText().toString().trim();
		// Phone is optional; when it is given it must be ten digits or "(123)456-7890" with no
		// space, so "123-456-7890" fails.
		if (phone.length() != 0
				&& (!phone.matches("\\d{10}") && !phone
						.matches("\\(\\d{3}\\)\\d{3}-\\d{4}"))) {
			errorFields
					.add("Phone number format must be either \"1234567890\" or \"(123)456-7890\" ");
			mPhoneCell.markError();
		}

		String fax = mFax.getText().toString().trim();
		// Fax uses the same optional rule and the same two formats as phone.
		if (fax.length() != 0
				&& (!fax.matches("\\d{10}") && !fax
						.matches("\\(\\d{3}\\)\\d{3}-\\d{4}"))) {
			errorFields
					.add("Fax number format must be either \"1234567890\" or \"(123)456-7890\" ");
			mFaxCell.markError();
		}

		String website = mWebsite.getText().toString().trim();
		if (website.length() != 0
				&& !Patterns.WEB_URL.matcher(website).matches()) {
			errorFields.add("Website URL is not valid");
			mWebsiteCell.markError();
		}
	}

	private String appendHttp(final String url) {
		if ((!URLUtil.isHttpUrl(url)) && (!URLUtil.isHttpsUrl(url))
				&& 0 != url.length()) {
			return "http://" + url;
		}
		return url;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, so a cancelled picker leaves every field as it
		// was.
		if (RESULT_OK == resultCode) {
			final ScrollView scrollView = (ScrollView) findViewById(R.id.scrollView);
			switch (requestCode) {
			// Edit Hospital Affiliations
			case ADD_AFFILIATION_RETURN_CODE:
				DBHospitalAffiliation affiliation = data
						.getParcelableExtra("result");
				final int currentId = Integer.parseInt(affiliation.getHid());
				LinearLayout haContainer = (LinearLayout) findViewById(R.id.hospitalAffiliationsContainer);
				for (Integer hospitalAffiliationId : mProfile
						.getHospitalAffiliationIdList()) {
					// An affiliation that is already listed ends the method, so no row is added,
					// nothing is tracked and the view does not scroll.
					if (hospitalAffiliationId == currentId) {
						return;
					}
				}
				// The new entry is added to both lists and given one new row, without rebuilding
				// the container.
				mProfile.getHospitalAffiliationIdList().add(currentId);
				mProfile.getHospitalAffiliationList().add(
						affiliation.getDisplayName());
				populateAffiliation(haContainer, currentId,
						affiliation.getDisplayName());
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("value", affiliation.getHid());
				PDBridge.getInstance()
						.getCLTrackManager()
						.trackSelected(
								CLConstants.CLView.DirectoryHospitalAffiliationView,
								map);

				// The limit check runs first, so the visibility read below already includes the
				// new entry.
				checkAffiliationSizeLimits();
				// Scroll to the limitation notice if shown, otherwise to the add cell
				final View addAffiliationCell = findViewById(R.id.add_hospital_affiliation_cell);
				final View affiliationsLimitation = findViewById(R.id.affiliations_limitation);
				if (affiliationsLimitation.getVisibility() == View.VISIBLE) {
					DirectoryUtils.scrollToTopOfView(affiliationsLimitation,
							scrollView);
				} else {
					DirectoryUtils
							.scrollToTopOfView(addAffiliationCell, scrollView);
				}
				break;
			// Change the City and State
			case SELECT_CITY_STATE_RETURN_CODE:
				// The city/state result is read under the key "sateCity".
				DBCityState dbCityState = data.getParcelableExtra("sateCity");
				mCity = dbCityState.getCity();
				mState = dbCityState.getState();
				mCityField.setText(mCity);
				mStateField.setText(mState);
				break;
			// Change the practice Type
			case SELECT_PRACTICE_TYPE_RETURN_CODE:
				mType.setText(data.getStringExtra("practicetype"));
				// If the picker returns no id, the previous id is kept while the label is still
				// replaced.
				mPracticeTypeId = data.getIntExtra("practicetypeId",
						mPracticeTypeId);
				break;
			// Add the selected insurance if it is not already in the list
			case SELECT_ADD_NEW_INSURANCE_RETURN_CODE:
				DBInsurances dbAddNewInsurance = ((DBInsurances) data
						.getExtras().getParcelable("selectedItem"));
				// Duplicates are detected by insurance id; the name is added only together with a
				// new id, which keeps the two lists aligned.
				if (!mProfile.getAcceptedInsuranceIdList().contains(
						dbAddNewInsurance.getInsuranceId())) {
					mProfile.getAcceptedInsuranceIdList().add(
							dbAddNewInsurance.getInsuranceId());
					mProfile.getAcceptedInsuranceList().add(
							dbAddNewInsurance.getDisplayName());
				}
				updateInsuranceUI();

				final RelativeLayout addInsuranceCell = (RelativeLayout) findViewById(R.id.add_insurance_cell);
				final View insurancesLimitation = findViewById(R.id.insurances_limitation);
				// Scrolls to the limit notice when the limit has been reached, otherwise to the
				// add cell.
				if (insurancesLimitation.getVisibility() == View.VISIBLE) {
					DirectoryUtils.scrollToBottomOfView(insurancesLimitation,
							scrollView);
				} else {
					DirectoryUtils.scrollToBottomOfView(addInsuranceCell,
							scrollView);
				}
				break;
			}
		}
	}

	public void launchInsuranceListActivity(View view) {
		// The picker opens only when a network is available, and it gets the current insurance
		// names as a JSON array.
		if (DirectoryUtils
				.checkNetworkAvailable(this, NoNetworkConnectionDialog.Type.OPERATION)) {
			Map<String, Object> keyValuePair = new HashMap<String, Object>();
			keyValuePair.put("acceptedInsuranceList", new JSONArray(
					mProfile.getAcceptedInsuranceList()));

			JSONObject jsonObject = new JSONObject(keyValuePair);
			Intent launchInsuranceIntent = DirectoryUtils
					.getNavigation(
							this,
							PracticeInsurancesListActivity.class,
							jsonObject
									.toString());
			startActivityForResult(launchInsuranceIntent, SELECT_ADD_NEW_INSURANCE_RETURN_CODE);
		}
	}

	/**
	 * Rebuilds the insurance rows from the paired id and name lists and then refreshes the add
	 * button's limit state.
	 */
	private void updateInsuranceUI() {
		LinearLayout insContainer = (LinearLayout) findViewById(R.id.insurancesContainer);
		insContainer.clearDisappearingChildren();
		insContainer.removeAllViews();

		for (int i = 0; i < mProfile.getAcceptedInsuranceIdList().size(); i++) {
			populateinsuranceItem(insContainer, mProfile
					.getAcceptedInsuranceIdList().get(i), mProfile
					.getAcceptedInsuranceList().get(i));
		}
		checkInsuranceSizeLimit();
	}

	private void populateinsuranceItem(LinearLayout insContainer, int insId,
			String itemName) {
		View item = mInflater.inflate(R.layout.directory_deletable_item, null,
				false);
		TextView insuranceItem = (TextView) item.findViewById(R.id.item);
		insuranceItem.setText(itemName);
		item.setTag(insId);
		ImageView delete = (ImageView) item.findViewById(R.id.delete_btn);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setClickable(false);
				v.setOnClickListener(null);
				final View parent = (View) v.getParent();

				// Tracks the removal with flag "0" and the removed insurance id taken from the row
				// tag.
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("flag", "0");
				map.put("value", parent.getTag());

				// remove insurance
				mProfile.getAcceptedInsuranceList().remove(
						mProfile.getAcceptedInsuranceIdList().indexOf(
								parent.getTag()));
				// As with affiliations, the name is removed by index before the id is removed by
				// value.
				mProfile.getAcceptedInsuranceIdList().remove(parent.getTag());
				PDBridge.getInstance().getCLTrackManager()
						.trackSelected(getViewName(), map);

				DeletableItemAnimation animation = new DeletableItemAnimation(
						parent);
				animation
						.setOnEndListener(new DeletableItemAnimation.OnEndListener() {
							@Override
							public void onAnimationEnd() {
								if (!isFinishing()) {
									parent.clearAnimation();
									new Handler() {
										private View mView = parent;

										@Override
										public void handleMessage(Message msg) {
											// No separate limit check is needed here because
											// updateInsuranceUI already runs it.
											updateInsuranceUI();
											mAnimationLock.unlock();
										}
									}.sendEmptyMessage(0);
								} else {
									mAnimationLock.unlock();
								}
							}
						});
				try {
					// Uses the same shared lock and timeout as the affiliation delete, so removals
					// of the two kinds cannot animate at the same time.
					if (mAnimationLock.tryLock(TIME_TO_LOCK, TimeUnit.SECONDS)) {
						if (!isFinishing()) {
							parent.startAnimation(animation);
						}
					}
				} catch (InterruptedException e) {
					EPOCLogger.e(
							"Interrupted while acquiring animation lock!", e);
				}
			}
		});
		insContainer.addView(item);
	}

	// get the state id from the state abbrevation
	private int getStateId(String stateAbbrev) {
		// Returns -1 when the database is not open, the cursor is null, or no STATE row has this
		// abbreviation.
		int stateId = -1;
		if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
			Cursor cursor = DirectorySetup.getInstance().getDirectoryDAO()
					.getTableCursorWithSelectionArgs(
							"STATE",
							"STATE_ABBREV=?",
							null,
							new String[] { stateAbbrev });
			if (null != cursor) {
				try {
					if (cursor.moveToFirst()) {
						stateId = cursor.getInt(cursor
								.getColumnIndex("STATE_ID"));
					}
				} finally {
					// The cursor is closed in finally so it is released even if reading the column
					// throws.
					if (null != cursor) {
						cursor.close();
					}
				}
			}
		}
		return stateId;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the affiliation names and ids with whatever the superclass saves.
		outState.putStringArrayList("hospitalAffiliationList",
				mProfile.getHospitalAffiliationList());
		outState.putIntegerArrayList("hospitalAffiliationIdList",
				mProfile.getHospitalAffiliationIdList());
	}

}
