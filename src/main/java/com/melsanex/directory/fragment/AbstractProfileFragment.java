/*
 * Shared base for fragments that display a directory profile: onCreateView inflates the layout
 * named by the subclass's getContentView and binds each label and value TextView, and setProfile
 * then fills those views from a DirectoryProfile. Each section follows one pattern: show the
 * formatted value when the profile has data, or remove both label and value through onEmptyField
 * when it does not. Medical school and graduation year can instead show a hidden-from-directory
 * notice through onHideField. Lists become lines prefixed with ">> ", phone and fax numbers are
 * reshaped toward the (111) 444-2224 form, and ZIP+4 codes regain their hyphen before subclasses
 * react in onSetProfile.
 */
package com.melsanex.directory.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsanex.directory.R;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.sqllite.data.DBResidency;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractProfileFragment extends Fragment {

	/**
	 * Put before every list entry and after each newline, so ["A","B"] renders as ">> A\n>> B".
	 */
	protected static final String CARET = ">> ";
	
	/**
	 * Offset just past the area code, where ") " is inserted into phone and fax digits;
	 * THIRD_POSTION + 1 is also the length of the "\n>> " tail trimmed from the residency text.
	 */
	protected static final int THIRD_POSTION = 3;
	/**
	 * Offset just past the first six digits, where the hyphen is inserted into a bare phone or fax
	 * number.
	 */
	protected static final int SIXTH_POSTION = 6;
	/**
	 * Length of a base ZIP; a longer digit string gets a hyphen at this index.
	 */
	protected static final int ZIP_NO = 5;
	
	/**
	 * Assigned before any view is filled, so getProfile returns the profile even when filling
	 * fails partway.
	 */
	protected DirectoryProfile mProfile;
	
	/**
	 * Set to "First Last" only for a claimed profile when the host app is ESSENTIALS; this class
	 * never displays it and leaves it unchanged in every other case.
	 */
	protected String mNameTxt;

	// Reusable layout elements available in all contexts
	protected TextView mNonClaimedNameTxt;

	protected TextView mGenderLbl;
	protected TextView mGenderTxt;

	protected TextView mPrimarySpecialtyLbl;
	protected TextView mPrimarySpecialtyTxt;

	protected TextView mSecondarySpecialtyLbl;
	protected TextView mSecondarySpecialtyTxt;

	protected TextView mMedSchoolLbl;
	protected TextView mMedSchoolTxt;
	protected TextView mMedSchoolGradYearLbl;
	protected TextView mMedSchoolGradYearTxt;

	protected TextView mHosAffilLbl;
	protected TextView mHosAffilTxt;

	protected TextView mProfOrgsLbl;
	protected TextView mProfOrgsTxt;

	protected TextView mResidencyLbl;
	protected TextView mResidencyTxt;

	protected TextView mPracticeLbl;
	protected TextView mPracticeTxt;

	protected TextView mEmploymentLbl;
	protected TextView mEmploymentTxt;

	protected TextView mPhoneLbl;
	protected TextView mPhoneTxt;

	protected TextView mFaxLbl;
	protected TextView mFaxTxt;

	protected TextView mWebsiteLbl;
	protected TextView mWebsiteTxt;

	protected TextView mInsurancesAcceptedLbl;
	protected TextView mInsurancesAcceptedTxt;
	protected TextView mPatientLbl;
	protected TextView mPatientTxt;

	private View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout from getContentView must hold each id below as a TextView. A missing id
		// leaves its field null, and the phone field is used just after its lookup. Passing false
		// lets the fragment framework attach the returned view itself.
		mView = inflater.inflate(getContentView(), container, false);

		mNonClaimedNameTxt = (TextView) mView
				.findViewById(R.id.name_txt_nonclaimed);

		mGenderLbl = (TextView) mView.findViewById(R.id.gender_lbl);
		mGenderTxt = (TextView) mView.findViewById(R.id.gender_txt);

		mPrimarySpecialtyLbl = (TextView) mView.findViewById(R.id.pspecialty_lbl);
		mPrimarySpecialtyTxt = (TextView) mView.findViewById(R.id.pspecialty_txt);

		mSecondarySpecialtyLbl = (TextView) mView
				.findViewById(R.id.sspecialty_lbl);
		mSecondarySpecialtyTxt = (TextView) mView
				.findViewById(R.id.sspecialty_txt);

		mMedSchoolLbl = (TextView) mView.findViewById(R.id.medschool_lbl);
		mMedSchoolTxt = (TextView) mView.findViewById(R.id.medschool_txt);

		mMedSchoolGradYearLbl = (TextView) mView
				.findViewById(R.id.medschool_grad_year_lbl);
		mMedSchoolGradYearTxt = (TextView) mView
				.findViewById(R.id.medschool_grad_year_txt);

		mHosAffilLbl = (TextView) mView.findViewById(R.id.hosaffil_lbl);
		mHosAffilTxt = (TextView) mView.findViewById(R.id.hosaffil_txt);

		mProfOrgsLbl = (TextView) mView.findViewById(R.id.proforg_lbl);
		mProfOrgsTxt = (TextView) mView.findViewById(R.id.proforg_txt);

		mResidencyLbl = (TextView) mView.findViewById(R.id.residency_lbl);
		mResidencyTxt = (TextView) mView.findViewById(R.id.residency_txt);

		mPracticeLbl = (TextView) mView.findViewById(R.id.practice_lbl);
		mPracticeTxt = (TextView) mView.findViewById(R.id.practice_txt);

		mEmploymentLbl = (TextView) mView.findViewById(R.id.employment_lbl);
		mEmploymentTxt = (TextView) mView.findViewById(R.id.employment_txt);

		mPhoneLbl = (TextView) mView.findViewById(R.id.phone_lbl);
		mPhoneTxt = (TextView) mView.findViewById(R.id.phone_txt);
		// Needed so the tel: link that setProfile places here responds to taps.
		mPhoneTxt.setMovementMethod(LinkMovementMethod.getInstance());

		mFaxLbl = (TextView) mView.findViewById(R.id.fax_lbl);
		mFaxTxt = (TextView) mView.findViewById(R.id.fax_txt);

		mWebsiteLbl = (TextView) mView.findViewById(R.id.website_lbl);
		mWebsiteTxt = (TextView) mView.findViewById(R.id.website_txt);

		mInsurancesAcceptedLbl = (TextView) mView.findViewById(R.id.insurance_lbl);
		mInsurancesAcceptedTxt = (TextView) mView.findViewById(R.id.insurance_txt);

		mPatientLbl = (TextView) mView.findViewById(R.id.apatients_lbl);
		mPatientTxt = (TextView) mView.findViewById(R.id.apatients_txt);

		return mView;
	}

	/**
	 * @return the displayed profile
	 */
	public DirectoryProfile getProfile() {
		return mProfile;
	}

	/**
	 * 
	 * @param profile
	 */
	protected void setBadgingProfile(DirectoryProfile profile) {
		// When both names are empty, the badge and mNameTxt are left as they were.
		if (profile.getFirstName().length() > 0
				|| profile.getLastName().length() > 0) {

			// A claimed profile in Essentials keeps its name in mNameTxt;
			// every other case shows the "Not a Claimed Profile" badge.

			boolean showNonClaimedProfileBadge = false;

			if (!profile.isHasProfile()) {
				showNonClaimedProfileBadge = true;
			}
			else { //has profile
				if (PDBridge.getInstance().getHostApp()==HostApp.ESSENTIALS) {
					mNameTxt = profile.getFirstName() + " " + profile.getLastName();
				} else {
					showNonClaimedProfileBadge = true;
				}
			}

			// The badge is only made visible here; nothing in this class hides it again.
			if (showNonClaimedProfileBadge) {
				// Locate the appropriate text within the shared layout
				// resources...
				mNonClaimedNameTxt.setVisibility(View.VISIBLE);
				mNonClaimedNameTxt.setText(profile.getFirstName() + " "
						+ profile.getLastName());
			}

		}
	}

	/**
	 * @return the inflated profile view
	 */
	public View getProfileView() {
		return mView;
	}

	/**
	 * 
	 * @param profile
	 */
	public void setProfile(DirectoryProfile profile) {
		// A null profile is ignored. The views bound in onCreateView must already exist. Any
		// exception is printed and swallowed, leaving later fields unfilled and skipping
		// onSetProfile.
		if (profile != null) {
			try {
				mProfile = profile;

				setBadgingProfile(profile);
				mGenderTxt.setText(profile.getGender().getDisplayValue());

				// An id of zero or less means no specialty, so the name text is not consulted.
				if (profile.getPrimarySpecialtyId() > 0) {
					mPrimarySpecialtyTxt.setText(profile.getPrimarySpecialty());
				} else {
					onEmptyField(mPrimarySpecialtyLbl, mPrimarySpecialtyTxt);
				}
				if (profile.getSecondarySpecialtyId() > 0) {
					mSecondarySpecialtyTxt.setText(profile
							.getSecondarySpecialty());
				} else {
					onEmptyField(mSecondarySpecialtyLbl, mSecondarySpecialtyTxt);
				}

				// Display off puts the hidden notice on both texts. Display on with an empty
				// school name removes both rows. Otherwise the school is shown and the year is
				// handled on its own.
				if (profile.isMedicalSchoolDisplay()) {
					if (profile.getMedicalSchool().length() > 0) {
						mMedSchoolTxt.setText(profile.getMedicalSchool());
						onFieldVisible(mMedSchoolLbl, mMedSchoolTxt);

						if (profile.isGraduationYearDisplay()) {
							if (profile.getGraduationYear() > 0) {
								mMedSchoolGradYearTxt.setText(String
										.valueOf(profile.getGraduationYear()));
								onFieldVisible(mMedSchoolGradYearLbl, mMedSchoolGradYearTxt);

							} else {
								// The row is made visible and then removed at once, so a year of
								// zero or less always ends with both views gone.
								onFieldVisible(mMedSchoolGradYearLbl, mMedSchoolGradYearTxt);
								onEmptyField(mMedSchoolGradYearLbl, mMedSchoolGradYearTxt);
							}
						} else {
							// Only the year text shows the notice; its label keeps its current
							// state.
							onHideField(mMedSchoolGradYearTxt);
						}

					} else {
						onEmptyField(mMedSchoolLbl, mMedSchoolTxt);
						onEmptyField(mMedSchoolGradYearLbl, mMedSchoolGradYearTxt);
					}
				} else {
					onHideField(mMedSchoolTxt);
					onHideField(mMedSchoolGradYearTxt);
				}

				// Hos Affil
				if (profile.getHospitalAffiliationList().size() > 0) {
					// For ["A","B"] the joiner yields "A\n>> B", and the leading CARET makes ">>
					// A\n>> B".
					final String hosAffUL = Joiner.on("\n" + CARET).join(profile.getHospitalAffiliationList());
					mHosAffilTxt.setText(CARET + hosAffUL);
				} else {
					onEmptyField(mHosAffilLbl, mHosAffilTxt);
				}

				// Professsional Organizations
				if (profile.getProfessionalOrgList().size() > 0) {
					final String orgUL = Joiner.on("\n" + CARET).join(profile.getProfessionalOrgList());
					mProfOrgsTxt.setText(CARET + orgUL);
				} else {
					onEmptyField(mProfOrgsLbl, mProfOrgsTxt);
				}

				// Residency
				if (profile.getResidencyList().size() > 0) {
					// For entries "A" and "B" the loop builds "A\n>> B\n>> ", and the trim below
					// leaves "A\n>> B".
					String resUL = "";
					for (final DBResidency residency : profile.getResidencyList()) {
						resUL += residency.getDisplayName() + "\n" + CARET;
					}

					// The list is non-empty here, so each entry adds at least the four characters
					// "\n>> " and cutting those four cannot go below zero.
					resUL = resUL.substring(0, (resUL.length() - THIRD_POSTION - 1));
					
					mResidencyTxt.setText(CARET + resUL);
				} else {
					onEmptyField(mResidencyLbl, mResidencyTxt);
				}

				if (profile.getPracticeTypeId() > 0) {
					mPracticeTxt.setText(profile.getPracticeType());
				} else {
					onEmptyField(mPracticeLbl, mPracticeTxt);
				}
				// Any one of the five practice parts is enough to show the employment block. Name
				// and address each get their own line, followed by one combined city, state and
				// ZIP line.
				if (profile.getPracticeName().length() > 0
						|| profile.getPracticeAddress().length() > 0
						|| profile.getPracticeCity().length() > 0
						|| profile.getPracticeState().length() > 0
						|| profile.getPracticeZip().length() > 0) {

					final List<String> employerList = new ArrayList<String>();
					if (profile.getPracticeName().length() > 0) {
						employerList.add(profile.getPracticeName());
					}
					if (profile.getPracticeAddress().length() > 0) {
						employerList.add(profile.getPracticeAddress());
					}

					// Built as "City, ST 12345". The comma appears only when a state follows, and
					// the space before the ZIP only when something precedes it.
					String mUrlTxt = "";
					if (profile.getPracticeCity().length() > 0) {
						mUrlTxt += profile.getPracticeCity()
								+ (profile.getPracticeState().length() > 0 ? ", " : "");
					}
					if (profile.getPracticeState().length() > 0) {
						mUrlTxt += profile.getPracticeState();
					}
					if (profile.getPracticeZip().length() > 0) {
						// Hyphens are removed and then re-added at ZIP_NO, so "12345-6789" becomes
						// "123456789" and then "12345-6789". A five-digit "12345" stays unchanged.
						final String zipCode = profile.getPracticeZip()
								.toString().replaceAll("-", "").trim();

						Editable tempContainerOfZip = new SpannableStringBuilder(zipCode);

						// Re-insert the hyphen after the five-digit ZIP for ZIP+4 codes
						if (zipCode.length() > ZIP_NO) {
							tempContainerOfZip.replace(ZIP_NO, ZIP_NO, "-");
						}
						mUrlTxt += (mUrlTxt.length() > 0 ? " " : "") + tempContainerOfZip.toString();
					}
					employerList.add(mUrlTxt);

					final String emplUL = Joiner.on("\n").join(employerList);
					mEmploymentTxt.setText(emplUL);
				} else {
					onEmptyField(mEmploymentLbl, mEmploymentTxt);
				}

				// Phone
				if (profile.getPracticePhone().length() > 0) {
					String mPhoneFormat = profile.getPracticePhone();
					// Removing all whitespace means an input like "(555) 123-4567" becomes
					// "(555)123-4567", which matches the pattern below and is kept without the
					// space.
					mPhoneFormat = mPhoneFormat.replaceAll("\\s+", "");

					if (!mPhoneFormat.matches("\\(\\d{3}\\)\\d{3}-\\d{4}")) {
						final StringBuffer sb = new StringBuffer(mPhoneFormat);
	
						// Rewrite into the "(111) 444-2224" form where possible
						if (mPhoneFormat.matches("\\d{3}-\\d{3}-\\d{4}")) {
							sb.deleteCharAt(THIRD_POSTION);
							sb.insert(THIRD_POSTION, ") ");
							sb.insert(0, '(');
	
							mPhoneFormat = sb.toString();
						} else if (mPhoneFormat.length() > THIRD_POSTION && mPhoneFormat.length() <= SIXTH_POSTION) {
							sb.insert(THIRD_POSTION, ')');
							sb.insert(0, '(');
	
							mPhoneFormat = sb.toString();
						} else if (sb.toString().trim().length() > SIXTH_POSTION) {
							sb.insert(SIXTH_POSTION, '-');
							sb.insert(THIRD_POSTION, ") ");
							sb.insert(0, '(');
	
							mPhoneFormat = sb.toString();
						}
					}
					
					// SetupProfileFragment gets plain text. Other subclasses get a link whose tel:
					// target is the raw stored number and whose label is the formatted one, both
					// HTML-escaped.
					if (this instanceof SetupProfileFragment) {
						mPhoneTxt.setText(mPhoneFormat);
					} else {
						mPhoneTxt.setText(Html.fromHtml("<a href=\"tel:" + TextUtils.htmlEncode(profile.getPracticePhone()) + "\">" + TextUtils.htmlEncode(mPhoneFormat) + "</a>"));
					}
				} else {
					onEmptyField(mPhoneLbl, mPhoneTxt);
				}

				// Fax
				if (profile.getPracticeFax().length() > 0) {
					// Same normalization as the phone above, but always shown as plain text.
					String mFaxFormat = profile.getPracticeFax();
					mFaxFormat = mFaxFormat.replaceAll("\\s+", "");
					if (!mFaxFormat.matches("\\(\\d{3}\\)\\d{3}-\\d{4}")) {
						final StringBuffer sb = new StringBuffer(mFaxFormat);
						// Rewrite into the "(111) 444-2224" form where possible
						if (mFaxFormat.matches("\\d{3}-\\d{3}-\\d{4}")) {
							sb.deleteCharAt(THIRD_POSTION);
							sb.insert(THIRD_POSTION, ") ");
							sb.insert(0, '(');
							mFaxFormat = sb.toString();
						} else if (mFaxFormat.length() > THIRD_POSTION && mFaxFormat.length() <= SIXTH_POSTION) {
							sb.insert(THIRD_POSTION, ')');
							sb.insert(0, '(');
							mFaxFormat = sb.toString();
						} else if (sb.toString().trim().length() > SIXTH_POSTION) {
							sb.insert(SIXTH_POSTION, '-');
							sb.insert(THIRD_POSTION, ") ");
							sb.insert(0, '(');
							mFaxFormat = sb.toString();
						}
					}
					mFaxTxt.setText(mFaxFormat);
				} else {
					onEmptyField(mFaxLbl, mFaxTxt);
				}

				// Website
				if (profile.getPracticeWebsite() != null && profile.getPracticeWebsite().length() > 0) {
					mWebsiteTxt.setText(profile.getPracticeWebsite());
				} else {
					onEmptyField(mWebsiteLbl, mWebsiteTxt);
				}

				// Accepted insurance
				final List<String> insuriList = new LinkedList<String>(profile.getAcceptedInsuranceList());
				if (!insuriList.isEmpty()) {
					final String insuriACSV = Joiner.on(", ").join(insuriList);
					mInsurancesAcceptedTxt.setText(insuriACSV);
				} else {
					onEmptyField(mInsurancesAcceptedLbl, mInsurancesAcceptedTxt);
				}
				// Accepting-new-patients has no empty case; it is always written.
				mPatientTxt.setText(profile.getAcceptingNewPatients().getDisplayValue());
				// Reached only when every earlier step succeeded.
				onSetProfile(profile);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * @param lbl
	 * @param txt
	 */
	private void onFieldVisible(final TextView lbl, final TextView txt) {
		// Restores visibility and the normal cell style, undoing the label style and italics that
		// onHideField applies.
		if (lbl != null) {
			lbl.setVisibility(View.VISIBLE);
		}
		if (txt != null) {
			txt.setVisibility(View.VISIBLE);
		}
		txt.setTextAppearance(getActivity(), com.melsanex.directory.R.style.labeledCellText);
		txt.setTypeface(null, Typeface.NORMAL);
	}

	/**
	 * 
	 * @param lbl
	 * @param txt
	 */
	public void onEmptyField(final TextView lbl, final TextView txt) {
		// GONE removes the views from layout entirely, so they take no space; either argument may
		// be null.
		if (lbl != null) {
			lbl.setVisibility(View.GONE);
		}
		if (txt != null) {
			txt.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * @param txt
	 */
	public void onHideField(final TextView txt) {
		// The field stays visible but its value is replaced by the hidden-from-directory notice,
		// styled like a label in italics.
		txt.setText(R.string.directory_profile_hidden_from_directory);
		txt.setTextAppearance(getActivity(),
				com.melsanex.directory.R.style.labeledCellLabel);
		txt.setTypeface(null, Typeface.ITALIC);
	}

	/**
	 * Called last in setProfile with the same profile; the default does nothing, so subclasses
	 * override it to fill their own views.
	 */
	protected void onSetProfile(DirectoryProfile profile) {
	}

	/**
	 * 
	 * @return
	 */
	protected abstract int getContentView();
}
