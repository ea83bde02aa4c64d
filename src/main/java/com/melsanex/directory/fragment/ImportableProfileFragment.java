/*
 * Shows data from an associated profile that the user may import, under prompts controlled by
 * flags on the user's own profile. onCreateView inflates the layout, looks up the label and value
 * pairs and hides the import block. setAssociatedProfile stores both profiles, recomputes section
 * visibility through updatePromptSectionVisibility, and fills the practice and education fields
 * only for the prompts that are enabled. Each listed entry gets a ">> " prefix, and phone, fax and
 * zip values are reformatted. A field with no data keeps its label and shows the empty-hint text
 * from onEmptyField.
 */
package com.melsanex.directory.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsanex.directory.R;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.sqllite.data.DBResidency;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ImportableProfileFragment extends Fragment {

    /**
     * The user's own profile; its prompt flags decide which import sections appear.
     */
    private DirectoryProfile mProfile;
    /**
     * Profile whose data is displayed for import; while null, no section is shown and no field is
     * filled.
     */
    private DirectoryProfile mAssociatedProfile;

    // GUI Components - hospital affiliation section
    protected TextView mImportHosAffilLbl;
    protected TextView mImportHosAffilTxt;

    // GUI Components - employment section
    protected TextView mImportEmploymentLbl;
    protected TextView mImportEmploymentTxt;

    // GUI components - practice section
    protected TextView mImportPracticeLbl;
    protected TextView mImportPracticeTxt;


    // GUI Components - phones section
    protected TextView mImportPhoneLbl;
    protected TextView mImportPhoneTxt;

    // GUI Components - fax section
    protected TextView mImportFaxLbl;
    protected TextView mImportFaxTxt;

    // GUI Components - Insurances Accepted section
    protected TextView mImportInsurancesAcceptedLbl;
    protected TextView mImportInsurancesAcceptedTxt;

    // GUI components - accepting patients
    protected TextView mImportPatientLbl;
    protected TextView mImportPatientTxt;

    // GUI components - residency
    protected TextView mImportResidencyLbl;
    protected TextView mImportResidencyTxt;

    protected View mImportSection;
    /**
     * These containers are toggled by updatePromptSectionVisibility, and the outer mImportSection
     * is made visible whenever either the practice or the education block is.
     */
    protected View mImportPracticeSection;
    protected View mImportEducationSection;

    // Constant variables
    protected static final int THIRD_POSTION = 3;
    /**
     * ZIP_NO is the length after which a hyphen goes into a zip code; THIRD_POSTION and
     * SIXTH_POSTION are the offsets where phone and fax formatting insert separators.
     */
    protected static final int ZIP_NO = 5;
    protected static final int SIXTH_POSTION = 6;
    /**
     * Prefix placed before each listed entry; its three characters are what the residency trimming
     * later removes.
     */
    protected static final String CARET = ">> ";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.directory_importable_profile, container, false);

        mImportSection = v.findViewById(R.id.import_section);
        mImportPracticeSection = v.findViewById(R.id.import_practice_section);
        mImportEducationSection = v.findViewById(R.id.import_education_section);

        // find GUI components
        mImportPracticeLbl = (TextView) v.findViewById(R.id.import_practice_lbl);
        mImportPracticeTxt = (TextView) v.findViewById(R.id.import_practice_txt);

        mImportEmploymentLbl = (TextView) v.findViewById(R.id.import_employment_lbl);
        mImportEmploymentTxt = (TextView) v.findViewById(R.id.import_employment_txt);

        mImportPhoneLbl = (TextView) v.findViewById(R.id.import_phone_lbl);
        mImportPhoneTxt = (TextView) v.findViewById(R.id.import_phone_txt);
        // Lets link spans in the phone text respond to taps.
        mImportPhoneTxt.setMovementMethod(LinkMovementMethod.getInstance());

        mImportFaxLbl = (TextView) v.findViewById(R.id.import_fax_lbl);
        mImportFaxTxt = (TextView) v.findViewById(R.id.import_fax_txt);

        mImportInsurancesAcceptedLbl = (TextView)v.findViewById(R.id.import_insurance_lbl);
        mImportInsurancesAcceptedTxt = (TextView)v.findViewById(R.id.import_insurance_txt);

        mImportPatientLbl = (TextView)v.findViewById(R.id.import_apatients_lbl);
        mImportPatientTxt = (TextView)v.findViewById(R.id.import_apatients_txt);

        mImportHosAffilLbl = (TextView)v.findViewById(R.id.import_hosaffil_lbl);
        mImportHosAffilTxt = (TextView)v.findViewById(R.id.import_hosaffil_txt);

        mImportResidencyLbl = (TextView) v.findViewById(R.id.import_residency_lbl);
        mImportResidencyTxt = (TextView) v.findViewById(R.id.import_residency_txt);

        // default visibility
        mImportSection.setVisibility(View.GONE);

        return v;
    }

    /***
     * Convenience method to update the visibilities of the prompt sections (practice and education) based on user
     * preferences.
     * @param profile - user's profile
     * @param associatedProfile - lightweight profile associated to the user profile
     */
    public void updatePromptSectionVisibility(DirectoryProfile profile, DirectoryProfile associatedProfile) {
        // All three sections are hidden first, so each call starts from a clean state. The null
        // check reads the stored mAssociatedProfile field, not the associatedProfile parameter, so
        // sections appear only after setAssociatedProfile has stored a non-null profile.
        mProfile = profile;

        mImportSection.setVisibility(View.GONE);
        mImportPracticeSection.setVisibility(View.GONE);
        mImportEducationSection.setVisibility(View.GONE);

        if (mAssociatedProfile == null) {
            return;
        }

        // Practice shows on the user's prompt flag alone; education also needs the associated
        // profile to report education data.
        if (mProfile.getPromptImportPractice()) {
            mImportPracticeSection.setVisibility(View.VISIBLE);
            mImportSection.setVisibility(View.VISIBLE);
        }
        if (mProfile.getPromptImportEducation() && mAssociatedProfile.getHasEducationData()) {
            mImportEducationSection.setVisibility(View.VISIBLE);
            mImportSection.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Updates the UI with the data from the associated profile.
     *
     * @param profile - user's profile
     * @param associatedProfile - profile associated to user's profile
     */
    public void setAssociatedProfile(DirectoryProfile profile, DirectoryProfile associatedProfile) {

        // Both profiles are stored before the visibility update, because that update reads the
        // stored associated profile.
        mProfile = profile;
        mAssociatedProfile = associatedProfile;

        updatePromptSectionVisibility(mProfile, mAssociatedProfile);

        if (mAssociatedProfile == null) {
            // no associated data, do not update fields
            return;
        }


        // Fields are filled only for enabled prompts, matching the visibility set above; a section
        // left disabled keeps whatever text it already held.
        if (mProfile.getPromptImportPractice()) {
            // Hospital affiliations
            if (mAssociatedProfile.getHospitalAffiliationList().size() > 0) {
                // Each affiliation gets the caret prefix, so [A, B] gives ">> A\n>> B".
                String hospAffilString = CARET + Joiner.on("\n" + CARET).join(mAssociatedProfile.getHospitalAffiliationList());
                mImportHosAffilTxt.setText(hospAffilString);
            } else {
                onEmptyField(mImportHosAffilLbl, mImportHosAffilTxt);
            }

            // Practice type
            if (mAssociatedProfile.getPracticeTypeId() > 0) {
                // A positive practice type id means a type is set.
                mImportPracticeTxt.setText(mAssociatedProfile.getPracticeType());
            } else {
                onEmptyField(mImportPracticeLbl, mImportPracticeTxt);
            }

            // Employment
            if (mAssociatedProfile.getPracticeName().length() > 0 ||
                    mAssociatedProfile.getPracticeAddress().length() > 0 ||
                    mAssociatedProfile.getPracticeCity().length() > 0 ||
                    mAssociatedProfile.getPracticeState().length() > 0 ||
                    mAssociatedProfile.getPracticeZip().length() > 0) {

                // Builds the name and address lines, followed by one combined "City, ST zip" line.
                String employString = "";

                List<String> values = new ArrayList<String>();
                if (mAssociatedProfile.getPracticeName().length() > 0) {
                    values.add(mAssociatedProfile.getPracticeName());
                }
                if (mAssociatedProfile.getPracticeAddress().length() > 0) {
                    values.add(mAssociatedProfile.getPracticeAddress());
                }

                if (mAssociatedProfile.getPracticeCity().length() > 0) {
                    employString += mAssociatedProfile.getPracticeCity() + ((mAssociatedProfile.getPracticeState()
                            .length()) > 0 ? ", " : "");
                }
                if (mAssociatedProfile.getPracticeState().length() > 0) {
                    employString += mAssociatedProfile.getPracticeState();
                }
                // Changes for formatting the zipcode with hyphen
                if (mAssociatedProfile.getPracticeZip().length() > 0) {
                    // Hyphens are removed, and one is put back after ZIP_NO characters when the
                    // zip is longer, so "123456789" becomes "12345-6789".
                    String zip = mAssociatedProfile.getPracticeZip().toString().replaceAll("-", "").trim();
                    Editable zipView = new SpannableStringBuilder(zip);
                    if (zip.length() > ZIP_NO)
                        zipView.replace(5, 5, "-");
                    employString += (employString.length() > 0 ? " " : "") + zipView.toString();

                }

                values.add(employString);

                employString = Joiner.on("\n").join(values);
                mImportEmploymentTxt.setText(employString);
            } else {
                onEmptyField(mImportEmploymentLbl, mImportEmploymentTxt);
            }

            // Phone
            if (mAssociatedProfile.getPracticePhone().length() > 0) {
                // Changes for formatting a phone number
                String practicePhone = mAssociatedProfile.getPracticePhone().replaceAll("\\s+", "");

                // check if number matches our requirement
                String regex = "^\\(\\d{3}\\)\\d{3}-\\d{4}$";
                // Text already in "(ddd)ddd-dddd" form is kept. "555-123-4567" becomes "(555)
                // 123-4567". Four to six characters such as "55512" become "(555)12". Longer text
                // such as "5551234567" gets the hyphen at offset six before ") " goes in at three,
                // giving "(555) 123-4567".
                if (!practicePhone.matches(regex)) {

                    StringBuffer num = new StringBuffer(practicePhone);
                    if ((practicePhone).matches("^\\d{3}-\\d{3}-\\d{4}")) {
                        num.deleteCharAt(THIRD_POSTION);
                        num.insert(THIRD_POSTION, ") ");
                        num.insert(0, '(');
                        practicePhone = num.toString();
                    } else if ((practicePhone.length() > THIRD_POSTION) && (practicePhone.length()) <= SIXTH_POSTION) {
                        num.insert(THIRD_POSTION, ')');
                        num.insert(0, '(');
                        practicePhone = num.toString();
                    } else if ((num.toString()).trim().length() > SIXTH_POSTION) {
                        num.insert(SIXTH_POSTION, '-');
                        num.insert(THIRD_POSTION, ") ");
                        num.insert(0, '(');
                        practicePhone = num.toString();
                    }
                }

                // Set as plain text with no tel: link.
                mImportPhoneTxt.setText(practicePhone);

            } else {
                onEmptyField(mImportPhoneLbl, mImportPhoneTxt);
            }

            // Fax
            if (mAssociatedProfile.getPracticeFax().length() > 0) {
                // Changes for formatting a phone number
                String practiceFax = mAssociatedProfile.getPracticeFax().replaceAll("\\s+", "");

                // check if number matches our requirement
                String regex = "^\\(\\d{3}\\)\\d{3}-\\d{4}$";
                // The fax goes through the same three formatting cases as the phone.
                if (!practiceFax.matches(regex)) {
                    StringBuffer num = new StringBuffer(practiceFax);
                    if ((practiceFax).matches("^\\d{3}-\\d{3}-\\d{4}")) {
                        num.deleteCharAt(THIRD_POSTION);
                        num.insert(THIRD_POSTION, ") ");
                        num.insert(0, '(');
                        practiceFax = num.toString();
                    } else if ((practiceFax.length() > THIRD_POSTION) && (practiceFax.length()) <= SIXTH_POSTION) {
                        num.insert(THIRD_POSTION, ')');
                        num.insert(0, '(');
                        practiceFax = num.toString();
                    } else if ((num.toString()).trim().length() > SIXTH_POSTION) {
                        num.insert(SIXTH_POSTION, '-');
                        num.insert(THIRD_POSTION, ") ");
                        num.insert(0, '(');
                        practiceFax = num.toString();
                    }
                }

                mImportFaxTxt.setText(practiceFax);
            } else {
                onEmptyField(mImportFaxLbl, mImportFaxTxt);
            }

            // Accepted insurances
            LinkedList<String> insurances = new LinkedList<String>(mAssociatedProfile.getAcceptedInsuranceList());

            // Insurances are joined with commas on one line.
            if (!insurances.isEmpty()) {
                String insuranceString = Joiner.on(", ").join(insurances);
                mImportInsurancesAcceptedTxt.setText(insuranceString);
            } else {
                onEmptyField(mImportInsurancesAcceptedLbl, mImportInsurancesAcceptedTxt);
            }

            // Accepting patients
            mImportPatientTxt.setText(mAssociatedProfile.getAcceptingNewPatients().getDisplayValue());
        }

        // Uses the same condition that makes the education section visible in
        // updatePromptSectionVisibility.
        if (mProfile.getPromptImportEducation() && mAssociatedProfile.getHasEducationData()) {
            // Residency
            if (mAssociatedProfile.getResidencyList().size() > 0) {
                String residencyString = "";

                for (DBResidency residency : mAssociatedProfile.getResidencyList()) {
                    // Each entry is followed by a newline and the caret, so the string ends with a
                    // spare ">> ".
                    residencyString += residency.getDisplayName() + "\n" + CARET;
                }

                // Cuts the trailing three-character caret and puts one at the front. Entries A and
                // B give "A\n>> B\n>> ", which is trimmed to "A\n>> B\n" and shown as ">> A\n>>
                // B\n".
                residencyString = residencyString.substring(0, residencyString.length() - 3);
                mImportResidencyTxt.setText(CARET + residencyString);
            } else {
                onEmptyField(mImportResidencyLbl, mImportResidencyTxt);
            }
        }
    }

    /**
     * Called when no data exists for a particular field. The default implementation shows an empty hint in the
     * data view. Subclasses may choose to override this method to change this behaviour.
     */
    public void onEmptyField(TextView label, TextView data) {
        // The label stays visible and only the value view gets the empty-hint string; a null value
        // view is skipped.
        if (data != null) {
            data.setText(R.string.directory_profile_empty_hint);
        }
    }
}
