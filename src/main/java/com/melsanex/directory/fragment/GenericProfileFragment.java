/*
 * Fills a profile screen from a DirectoryProfile and hides every field, and some whole sections,
 * that have no data. onCreateView takes the view built by the superclass and looks up the section
 * headers and bodies. setProfile then goes through the profile field by field, either writing text
 * or calling onEmptyField, which here hides both label and value. The networks and practice
 * sections are hidden when none of their fields have data; for practice this is tracked in the
 * local hasPractice flag. setProfile finishes by calling onSetProfile, which starts the
 * asynchronous photo load and sets certification, languages and clinical interests; the loader's
 * callback later puts the downloaded bitmap into the photo view.
 */
package com.melsanex.directory.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.Ternary;
import com.melsanex.directory.net.data.DirectoryAsyncBitMapLoader;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.sqllite.data.DBResidency;
import com.melsanex.directory.util.Strings;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class GenericProfileFragment extends MyProfileFragment {

    //section headers
    private TextView mNetworks_header;
    private TextView mInterests_header;
    private TextView mPractice_header;

    //sections
    private LinearLayout mNetworks_section;
    private LinearLayout mInterests_section;
    private LinearLayout mPractice_section;

    /**
     * Hosting activity, captured at the end of onCreateView.
     */
    private Activity self;

    /**
     * <p>Finds the subviews within this fragment's view hierarchy.</p>
     *
     * @param savedInstanceState passed on to the superclass
     * @return {@link View}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The lookups below run on the view the superclass returned, so its layout must contain
        // these ids; a missing id leaves the field null and setProfile then fails on it.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mNetworks_header = (TextView) view.findViewById(R.id.networks_header);
        mNetworks_section = (LinearLayout) view.findViewById(R.id.networks_section);

        mInterests_header = (TextView) view.findViewById(R.id.interests_header);
        mInterests_section = (LinearLayout) view.findViewById(R.id.interests_section);

        mPractice_header = (TextView) view.findViewById(R.id.practice_header);
        mPractice_section = (LinearLayout) view.findViewById(R.id.practice_section);
        // The website views are declared outside this class but assigned here; setProfile later
        // fills or hides them.
        mWebsiteLbl = (TextView) view.findViewById(R.id.website_lbl);
        mWebsiteTxt = (TextView) view.findViewById(R.id.website_txt);

        self = getActivity();

        return view;
    }

    /**
     * Returns the content view with the .xml file used for the profile view layout
     */
    @Override
    protected int getContentView() {
        return R.layout.directory_generic_profile_view;
    }

    /**
     * <p>Called when no data exists for a particular field. Hides both the label and the data view.</p>
     */
    @Override
    public void onEmptyField(TextView label, TextView data) {
        // Uses GONE rather than INVISIBLE so an empty row takes no layout space; either view may
        // be null and is then skipped.
        if (label != null) {
            label.setVisibility(View.GONE);
        }

        if (data != null) {
            data.setVisibility(View.GONE);
        }
    }

    /**
     * Callback interface for when a profile has loaded
     *
     * @param profile {@link DirectoryProfile}
     */
    @Override
    public void setProfile(DirectoryProfile profile) {
        // A null profile leaves the screen untouched. Any exception inside the try is only
        // printed. It stops the remaining fields and the onSetProfile call, so later views keep
        // their layout defaults.
        if (profile != null) {
            try {
                // Set by practice type, employment, phone, fax, insurances and
                // accepting-new-patients whenever one has data. The website and hospital
                // affiliations do not set it. If it stays false, the practice header and section
                // are hidden at the end.
                boolean hasPractice = false;
                String gender = profile.getGender().getDisplayValue();
                // Gender is hidden when its display value is null, empty or the literal "Not
                // Specified".
                if (gender != null && !TextUtils.isEmpty(gender) && !gender.equals("Not Specified")) {
                    mGenderTxt.setText(profile.getGender().getDisplayValue());
                } else {
                    onEmptyField(mGenderLbl, mGenderTxt);
                }
                // An id of zero or below means no specialty is chosen; the name is shown only for
                // a positive id.
                if (profile.getPrimarySpecialtyId() > 0) {
                    mPrimarySpecialtyTxt.setText(profile.getPrimarySpecialty());
                } else {
                    onEmptyField(mPrimarySpecialtyLbl, mPrimarySpecialtyTxt);
                }
                if (profile.getSecondarySpecialtyId() > 0) {
                    mSecondarySpecialtyTxt.setText(profile.getSecondarySpecialty());
                } else {
                    onEmptyField(mSecondarySpecialtyLbl, mSecondarySpecialtyTxt);
                }
                if (profile.getHospitalAffiliationList().size() > 0) {
                    // Each affiliation goes on its own line, so [A, B] becomes "A\nB".
                    String hospAffilString = Joiner.on("\n").join(profile.getHospitalAffiliationList());
                    mHosAffilTxt.setText(hospAffilString);
                } else {
                    onEmptyField(mHosAffilLbl, mHosAffilTxt);
                }

                // The networks header and section are hidden only when organisations, residencies
                // and the medical school id are all empty. Otherwise each of the three is filled
                // or hidden on its own.
                if (profile.getProfessionalOrgList().size() <= 0 && profile.getResidencyList().size() <= 0 && profile.getMedicalSchoolId().length() <= 0) {
                    mNetworks_header.setVisibility(View.GONE);
                    mNetworks_section.setVisibility(View.GONE);
                } else {
                    if (profile.getProfessionalOrgList().size() > 0) {
                        String orgString = Joiner.on("\n").join(profile.getProfessionalOrgList());
                        mProfOrgsTxt.setText(orgString);

                    } else {
                        // hide view
                        onEmptyField(mProfOrgsLbl, mProfOrgsTxt);
                    }

                    if (profile.getResidencyList().size() > 0) {
                        String residencyString = "";

                        // Each residency becomes one line: an entry named N with year Y gives "N
                        // (Y)\n", and one without a year gives "N\n".
                        for (DBResidency residency : profile.getResidencyList()) {
                            if (!residency.getYear().isEmpty()) {
                                residencyString += residency.getDisplayName() + " (" + residency.getYear() + ")\n";
                            } else {
                                residencyString += residency.getDisplayName() + "\n";
                            }
                        }

                        // Drops the final newline. The list is non-empty here, so at least one
                        // line ending in "\n" was appended and the length minus one cannot go
                        // negative.
                        residencyString = residencyString.substring(0, residencyString.length() - 1);
                        mResidencyTxt.setText(residencyString);
                    } else {
                        onEmptyField(mResidencyLbl, mResidencyTxt);
                    }

                    if (profile.getMedicalSchoolId().length() > 0) {
                        mMedSchoolTxt.setText(profile.getMedicalSchool());
                        // The graduation year shows only together with a medical school and only
                        // when positive; with no school, both the school and year rows are hidden.
                        if (profile.getGraduationYear() > 0) {
                            mMedSchoolGradYearTxt.setText(new StringBuilder().append(profile.getGraduationYear()).toString());
                        } else {
                            // hide view
                            onEmptyField(mMedSchoolGradYearLbl, mMedSchoolGradYearTxt);
                        }
                    } else {
                        // hide view
                        onEmptyField(mMedSchoolLbl, mMedSchoolTxt);
                        onEmptyField(mMedSchoolGradYearLbl, mMedSchoolGradYearTxt);
                    }
                }


                if (profile.getPracticeTypeId() > 0) {
                    mPracticeTxt.setText(profile.getPracticeType());
                    hasPractice = true;
                } else {
                    onEmptyField(mPracticeLbl, mPracticeTxt);
                }


                // Employment shows when any of name, address, city, state or zip is non-empty.
                // Name and address each take their own line, and city, state and zip share a final
                // line.
                if (profile.getPracticeName().length() > 0 ||
                        profile.getPracticeAddress().length() > 0 ||
                        profile.getPracticeCity().length() > 0 ||
                        profile.getPracticeState().length() > 0 ||
                        profile.getPracticeZip().length() > 0) {

                    String employString = "";

                    List<String> values = new ArrayList<String>();
                    if (profile.getPracticeName().length() > 0) {
                        values.add(profile.getPracticeName());
                    }
                    if (profile.getPracticeAddress().length() > 0) {
                        values.add(profile.getPracticeAddress());
                    }

                    if (profile.getPracticeCity().length() > 0) {
                        // The comma is added only when a state follows, giving "City, ST", or just
                        // "City" when there is no state.
                        employString += profile.getPracticeCity() + ((profile.getPracticeState().length()) > 0 ? ", " : "");
                    }
                    if (profile.getPracticeState().length() > 0) {
                        employString += profile.getPracticeState();
                    }

                    if (profile.getPracticeZip().length() > 0) {
                        // Hyphens are stripped, and when more than five characters remain a single
                        // hyphen is put back after the fifth. So "123456789" and "12345-6789" both
                        // become "12345-6789", while "12345" stays as it is.
                        String zip = profile.getPracticeZip().toString().replaceAll("-", "").trim();
                        Editable zipView = new SpannableStringBuilder(zip);
                        if (zip.length() > 5)
                            zipView.replace(5, 5, "-");
                        // A space comes before the zip only when city or state text already
                        // precedes it.
                        employString += (employString.length() > 0 ? " " : "") + zipView.toString();
                    }

                    // The location line is added after name and address, and then all parts are
                    // joined one per line.
                    values.add(employString);
                    employString = Joiner.on("\n").join(values);
                    mEmploymentTxt.setText(employString);
                    hasPractice = true;
                } else {
                    onEmptyField(mEmploymentLbl, mEmploymentTxt);
                }

                if (profile.getPracticePhone().length() > 0) {
                    // Whitespace is removed first so the pattern checks below see compact text.
                    String practicePhone = profile.getPracticePhone().replaceAll("\\s+", "");
                    String regex = "^\\(\\d{3}\\)\\d{3}-\\d{4}$";
                    // Text already in "(ddd)ddd-dddd" form is kept. Otherwise three cases are
                    // tried in order. "555-123-4567" has its first hyphen replaced, giving "(555)
                    // 123-4567". Four to six characters such as "55512" become "(555)12". Longer
                    // text such as "5551234567" gets a hyphen at offset 6 before ") " goes in at
                    // 3, so the first insert does not shift the second, giving "(555) 123-4567".
                    // Three characters or fewer are left alone.
                    if (!practicePhone.matches(regex)) {

                        StringBuffer num = new StringBuffer(practicePhone);
                        if ((practicePhone).matches("^\\d{3}-\\d{3}-\\d{4}")) {
                            num.deleteCharAt(3);
                            num.insert(3, ") ");
                            num.insert(0, '(');
                            practicePhone = num.toString();
                        } else if ((practicePhone.length() > 3) && (practicePhone.length()) <= 6) {
                            num.insert(3, ')');
                            num.insert(0, '(');
                            practicePhone = num.toString();
                        } else if ((num.toString()).trim().length() > 6) {
                            num.insert(6, '-');
                            num.insert(3, ") ");
                            num.insert(0, '(');
                            practicePhone = num.toString();
                        }
                    }

                    // The tel: link target is the phone string as stored in the profile, while the
                    // visible link text is the formatted version.
                    mPhoneTxt.setText(Html.fromHtml("<a href=\"tel:" + profile.getPracticePhone() + "\">" + practicePhone + "</a>"));
                    hasPractice = true;
                } else {
                    // hide view
                    onEmptyField(mPhoneLbl, mPhoneTxt);
                    ((LinearLayout) getActivity().findViewById(R.id.phoneAndFaxSection)).removeViewAt(0);
                    ((LinearLayout) getActivity().findViewById(R.id.phoneAndFaxSection)).getChildAt(0).setPadding(0, 0, 0, 0);
                }

                if (profile.getPracticeFax().length() > 0) {
                    String practiceFax = profile.getPracticeFax().replaceAll("\\s+", "");
                    // check if number matches our requirement

                    String regex = "^\\(\\d{3}\\)\\d{3}-\\d{4}$";
                    // Uses the same three formatting cases as the phone, but the fax is set as
                    // plain text with no link.
                    if (!practiceFax.matches(regex)) {
                        StringBuffer num = new StringBuffer(practiceFax);
                        if ((practiceFax).matches("^\\d{3}-\\d{3}-\\d{4}")) {
                            num.deleteCharAt(3);
                            num.insert(3, ") ");
                            num.insert(0, '(');
                            practiceFax = num.toString();
                        } else if ((practiceFax.length() > 3) && (practiceFax.length()) <= 6) {
                            num.insert(3, ')');
                            num.insert(0, '(');
                            practiceFax = num.toString();
                        } else if ((num.toString()).trim().length() > 6) {
                            num.insert(6, '-');
                            num.insert(3, ") ");
                            num.insert(0, '(');
                            practiceFax = num.toString();
                        }
                    }
                    mFaxTxt.setText(practiceFax);
                    hasPractice = true;
                } else {
                    // hide view
                    onEmptyField(mFaxLbl, mFaxTxt);
                }

                // A non-empty website fills its row but does not set hasPractice.
                if (profile.getPracticeWebsite() != null && profile.getPracticeWebsite().length() > 0) {
                    mWebsiteTxt.setText(profile.getPracticeWebsite());
                } else {
                    // hide view
                    onEmptyField(mWebsiteLbl, mWebsiteTxt);
                }

                // This runs after both phone and fax have been handled. When both are hidden, the
                // whole phone-and-fax row, looked up among the activity's views, is hidden too.
                if (mPhoneTxt.getVisibility() == View.GONE && mFaxTxt.getVisibility() == View.GONE) {
                    getActivity().findViewById(R.id.phoneAndFaxSection).setVisibility(View.GONE);
                }

                // Accepted insurances are joined with commas on one line, so [A, B] gives "A, B".
                LinkedList<String> insurances = new LinkedList<String>(profile.getAcceptedInsuranceList());

                if (!insurances.isEmpty()) {
                    String insuranceString = Joiner.on(", ").join(insurances);
                    mInsurancesAcceptedTxt.setText(insuranceString);
                    hasPractice = true;
                } else {
                    //hide view
                    onEmptyField(mInsurancesAcceptedLbl, mInsurancesAcceptedTxt);
                }

                String accepting = profile.getAcceptingNewPatients().getDisplayValue();
                // Hidden when the display value is null, empty or the literal "None Selected".
                if (accepting != null && !TextUtils.isEmpty(accepting) && !accepting.equals("None Selected")) {
                    mPatientTxt.setText(profile.getAcceptingNewPatients().getDisplayValue());
                    hasPractice = true;
                } else {
                    // hide view
                    onEmptyField(mPatientLbl, mPatientTxt);
                }

                if (!hasPractice) {
                    mPractice_header.setVisibility(View.GONE);
                    mPractice_section.setVisibility(View.GONE);
                }

                // notify subclasses
                onSetProfile(profile);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * <p>Updates the profile information whenever the profiled is fetched from the server</p>
     *
     * @param profile - {@link DirectoryProfile}
     */

    @Override
    protected void onSetProfile(DirectoryProfile profile) {

        // Passes the profile to the superclass for badging before the fields below are set.
        super.setBadgingProfile(profile);

        // Profile image, load it asynchronously from the backend and display it
        if (!Strings.isNullOrEmpty(profile.getProfilePicUrl()) && DirectoryConstants.NetworkInfo.isConnected()) {
            try {
                // The image loads only when the URL is non-empty and the network is connected; the
                // loader reports back through asyncBitMapCallback. With a URL but no connection
                // the current photo stays as it is, and only an empty URL resets it to the
                // silhouette.
                DirectoryAsyncBitMapLoader profileImageLoader = new DirectoryAsyncBitMapLoader(getActivity(),
                        asyncBitMapCallback);
                profileImageLoader.execute(profile.getProfilePicUrl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (TextUtils.isEmpty(profile.getProfilePicUrl())) {
            // set default image
            mImageBitmap = null;
            // The stored bitmap is cleared together with showing the placeholder image.
            mPhoto.setImageResource(R.drawable.ic_silhouette);
        }

        // board Certification - applies to Primary and Secondary Specialty
        if (profile.getPrimarySpecialtyBoardCertified() == Ternary.YES) {
            // Only Ternary.YES changes the specialty text here; any other value leaves the text
            // that setProfile wrote.
            applyBoardCertifiedToSpecialty(mPrimarySpecialtyTxt, profile.getPrimarySpecialty());
        }

        if (profile.getSecondarySpecialtyBoardCertified() == Ternary.YES) {
            applyBoardCertifiedToSpecialty(mSecondarySpecialtyTxt, profile.getSecondarySpecialty());
        }

        // Languages - display the spoken languages
        if (profile.getSpokenLanguagesList().size() > 0) {
            // Languages are joined with commas; an empty list hides the row.
            String langString = Joiner.on(", ").join(profile.getSpokenLanguagesList());
            mForeignLanguagesTxt.setText(langString);
        } else {
            //hide view
            onEmptyField(mForeignLanguagesLbl, mForeignLanguagesTxt);
        }

        // clinical interests
        if (profile.getClinicalInterests() != null && !TextUtils.isEmpty(profile.getClinicalInterests())) {
            // With no clinical interests, the whole interests header and section are hidden, not
            // just the single row.
            mClinicalInterestsTxt.setText(profile.getClinicalInterests().toString());
        } else {
            //hide view
            mInterests_header.setVisibility(View.GONE);
            mInterests_section.setVisibility(View.GONE);
        }

    }

    /**
     * Image bitmap callback that is notified when the asynchronous task has updated the bitmaps
     */
    private DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback asyncBitMapCallback = new DirectoryAsyncBitMapLoader.DirectoryAsyncBitMapCallback() {
        @Override
        public void bitmapDownloded(Bitmap bitmapImage) {
            // Runs when the loader delivers a bitmap; it is kept in mImageBitmap and shown in
            // mPhoto.
            mImageBitmap = bitmapImage;
            mPhoto.setImageBitmap(mImageBitmap);
        }
    };
}
