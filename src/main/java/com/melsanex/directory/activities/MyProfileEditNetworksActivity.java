/*
 * Edits the networks part of the profile: professional organizations, residencies, and the
 * switches that show the medical school and graduation year. createActivity builds one deletable
 * row per entry from mProfile's parallel organization id and name lists and from its residency
 * list. It then applies the size limits that disable the add rows and syncs the two switches with
 * the profile. Each add row opens a picker screen, and onActivityResult appends the returned item
 * to mProfile, adds its row and re-checks the limits. Delete buttons remove the entry from
 * mProfile at once, then animate the row out and rebuild the container, with animationLock held
 * across the animation.
 */
package com.melsanex.directory.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.adapters.ShowPreviousSelectedAdapter;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBProfessionalOrganization;
import com.melsanex.directory.sqllite.data.DBResidency;
import com.melsanex.directory.util.Strings;
import com.melsanex.directory.view.DeletableItemAnimation;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileEditNetworksActivity extends EditProfileBaseActivity {

    /**
     * Request codes that tell the two picker results apart in onActivityResult.
     */
    private static final int ADD_RESIDENCY_RETURN_CODE = 101;
    private static final int ADD_ORGANIZATIONS_RETURN_CODE = 102;

    private LayoutInflater mInflater;
    Pattern regexPattern = Pattern.compile("[0-9]\u2013[0-9]{3}\u2013[0-9]{3}\u2013[0-9]{4}");
    private SwitchCompat mShowMedschoolSwitch;
    private SwitchCompat mShowGradYearSwitch;
    /**
     * Set just before a setChecked call that will change the medical school switch, so its
     * listener can tell that change from a user tap.
     */
    private boolean mIsProgrammaticMedschoolStateChange = false;
    /**
     * Fair lock held from the start of a row-delete animation until that delete's end handling.
     * The next delete waits up to 3 seconds for it.
     */
    private Lock animationLock = new ReentrantLock(true);

    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);

        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        mShowMedschoolSwitch = (SwitchCompat) findViewById(R.id.showMedschoolSwitch);
        mShowGradYearSwitch = (SwitchCompat) findViewById(R.id.showGradYearSwitch);
        updateProfOrganizationUI();
        updateResidencyUI();
        checkNetworkSizeLimits();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The listener is attached before setMedSchoolData so the profile sync there passes
        // through it and consumes the programmatic flag.
        setMedProfileSwitchListener();
        setMedSchoolData(mProfile);
    }

    /**
     * Runs after every add and every delete rebuild. For each list, a count at or above
     * COLLECTION_SIZE_LIMIT.NETWORKS shows the limitation view, dims the add label and icon, and
     * makes the parent row unclickable; a lower count restores all three. With limit N, adding the
     * Nth organization disables its add row, and deleting one enables it again.
     */
    private void checkNetworkSizeLimits() {
        TextView organization_add_label = (TextView) findViewById(R.id.organizations_add_label);
        TextView residency_add_label = (TextView) findViewById(R.id.residencies_add_label);
        ImageView organization_add_image = (ImageView) findViewById(R.id.organizations_add_image);
        ImageView residency_add_image = (ImageView) findViewById(R.id.residencies_add_image);

        int isVisible = View.GONE;
        if (mProfile.getProfessionalOrgIdList().size() >= DirectoryConstants.COLLECTION_SIZE_LIMIT.NETWORKS) {
            isVisible = View.VISIBLE;
        }

        View viewOrg = findViewById(R.id.organizations_limitation);
        viewOrg.setVisibility(isVisible);
        if (isVisible == View.VISIBLE) {
            organization_add_label.setTextColor(Color.parseColor("#808080"));
            organization_add_image.setImageResource(R.drawable.ic_add_disabled);
            ((RelativeLayout) organization_add_label.getParent()).setClickable(false);
        } else {
            organization_add_label.setTextColor(Color.parseColor("#337be7"));
            organization_add_image.setImageResource(R.drawable.ic_add);
            ((RelativeLayout) organization_add_label.getParent()).setClickable(true);
        }

        isVisible = View.GONE;
        if (mProfile.getResidencyList().size() >= DirectoryConstants.COLLECTION_SIZE_LIMIT.NETWORKS) {
            isVisible = View.VISIBLE;
        }
        View viewRes = findViewById(R.id.residency_limitation);
        viewRes.setVisibility(isVisible);
        if (isVisible == View.VISIBLE) {
            residency_add_label.setTextColor(Color.parseColor("#808080"));
            residency_add_image.setImageResource(R.drawable.ic_add_disabled);
            ((RelativeLayout) residency_add_label.getParent()).setClickable(false);
        } else {
            residency_add_label.setTextColor(Color.parseColor("#337be7"));
            residency_add_image.setImageResource(R.drawable.ic_add);
            ((RelativeLayout) residency_add_label.getParent()).setClickable(true);
        }
    }

    private void setMedSchoolData(final DirectoryProfile mProfile) {
        TextView tv = (TextView) findViewById(R.id.medschool_update_txt);
        PackageManager packageManager = this.getPackageManager();

        // Phone links are added only on devices with telephony; elsewhere the note stays plain
        // text.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            int mColor = getResources().getColor(R.color.directory_option_cell_add_text);
            tv.setLinkTextColor(mColor);
            Linkify.addLinks(tv, regexPattern, "tel:");
            tv.setMovementMethod(LinkMovementMethod.getInstance());
        }

        TextView mMedSchool = (TextView) findViewById(R.id.medschool_txt);
        mMedSchool.setText(mProfile.getMedicalSchool());

        TextView mGradYear = (TextView) findViewById(R.id.medschool_grad_year_txt);

        // A year of -1 means none is stored, so the field is blank rather than showing -1.
        if (mProfile.getGraduationYear() == -1) {
            mGradYear.setText("");
        } else {
            mGradYear.setText(Integer.toString(mProfile.getGraduationYear()));
        }

        mShowMedschoolSwitch.setEnabled(true);
        mShowMedschoolSwitch.setShowText(true);
        mShowGradYearSwitch.setShowText(true);
        // The year switch is enabled from the medical school switch's state before the profile
        // value is applied below. The listener corrects it if that sync flips the medical school
        // switch.
        mShowGradYearSwitch.setEnabled(getGraduationYearSwitchStatus(mShowMedschoolSwitch));

        // The flag is set only when setChecked will really change the state, because an unchanged
        // setChecked fires no listener. The flag would then stay set and swallow the next user
        // tap.
        if (mProfile.isMedicalSchoolDisplay() != mShowMedschoolSwitch.isChecked()) {
            mIsProgrammaticMedschoolStateChange = true;
            mShowMedschoolSwitch.setChecked(mProfile.isMedicalSchoolDisplay());
        }

        if (mProfile.isGraduationYearDisplay() != mShowGradYearSwitch.isChecked()) {
            mShowGradYearSwitch.setChecked(mProfile.isGraduationYearDisplay());
        }

    }

    /**
     * Reads the field mShowMedschoolSwitch and returns true only when it is checked.
     */
    private boolean getGraduationYearSwitchStatus(SwitchCompat medschoolSwitch) {
        if (mShowMedschoolSwitch.isChecked() && mShowMedschoolSwitch.isChecked()) {
            return true;
        } else {
            return false;
        }
    }

    private void setMedProfileSwitchListener() {
        mShowMedschoolSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // A programmatic change is consumed once: the flag is cleared and the
                // graduation-year switch follows the new state.
                if (mIsProgrammaticMedschoolStateChange) {
                    mIsProgrammaticMedschoolStateChange = false;

                    mShowGradYearSwitch.setEnabled(isChecked);
                    return;
                }

                // On a user tap the year switch is enabled exactly when the medical school is
                // shown; its own checked state is kept.
                boolean isShowMedSchoolChecked = buttonView.isChecked();
                EPOCLogger.d("ShowMedSchoolSwitch is currently checked: " + isShowMedSchoolChecked);

                if (!isShowMedSchoolChecked) {
                    mShowGradYearSwitch.setEnabled(false);
                } else if (isShowMedSchoolChecked) {
                    mShowGradYearSwitch.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Recorded on every resume, including each return from a picker screen.
        PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryNetworksView);
        super.onResume();
    }

    /**
     * Sends the current organization names with type "organizations" to the organization picker,
     * expecting ADD_ORGANIZATIONS_RETURN_CODE back.
     */
    public void onAddProfessionalOrgs(View view) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "organizations");
        map.put("professionalOrganizations", new JSONArray(mProfile.getProfessionalOrgList()));
        JSONObject json = new JSONObject(map);
        Intent addOrgs = DirectoryUtils.getNavigation(this, SelectProfessionalOrganizationActivity.class,
                json.toString());

        startActivityForResult(addOrgs, ADD_ORGANIZATIONS_RETURN_CODE);
    }

    /**
     * The residency flow starts at the states list and sends only the type key.
     */
    public void onAddResidenciesClick(View view) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", "residencies");
        JSONObject json = new JSONObject(map);
        Intent addState = DirectoryUtils.getNavigation(this, MyProfileEditNetworksStatesListActivity.class,
                json.toString());
        startActivityForResult(addState, ADD_RESIDENCY_RETURN_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // check that something was actually selected

        if (resultCode != RESULT_OK)
            return;

        final ScrollView scroller = (ScrollView) findViewById(R.id.scrollView);

        if (requestCode == ADD_ORGANIZATIONS_RETURN_CODE) {
            // The organization picker returns a DBProfessionalOrganization under "selectedItem".
            DBProfessionalOrganization org = (DBProfessionalOrganization) data.getParcelableExtra("selectedItem");
            int orgID = org.getOrganizationId();

            LinearLayout mProfessionalOrgContainer = (LinearLayout) findViewById(R.id.professionalOrgsContainer);

            // check for organization already selected
            for (int j = 0; j < mProfile.getProfessionalOrgIdList().size(); j++) {
                // orgID is an int, so the Integer from the list is unboxed and compared by value.
                // A duplicate id returns with no row, no tracking and no scroll.
                if (mProfile.getProfessionalOrgIdList().get(j) == orgID) {
                    return;
                }
            }

            // Id and name are appended together so the two lists stay index-aligned, which the
            // delete handler and updateProfOrganizationUI rely on.
            mProfile.getProfessionalOrgIdList().add(orgID);
            mProfile.getProfessionalOrgList().add(org.getDisplayName());
            populateProfOrganizationUI(mProfessionalOrgContainer, orgID, org.getDisplayName());

            HashMap<String, Object> props = new HashMap<String, Object>();
            props.put("value", org.getOrganizationId());
            PDBridge.getInstance().getCLTrackManager().trackSelected(CLConstants.CLView.DirectoryProfessionalOrganizationView, props);

            // Limits are re-checked first, so an add that reaches the limit scrolls to the newly
            // shown limitation notice instead of the disabled add row.
            checkNetworkSizeLimits();
            final View addButton = findViewById(R.id.add_professional_organization_cell);
            View separatorAfterGuard = findViewById(R.id.organizations_limitation);
            if (separatorAfterGuard.getVisibility() == View.VISIBLE) {
                DirectoryUtils.scrollToTopOfView(separatorAfterGuard, scroller);
            } else {
                DirectoryUtils.scrollToTopOfView(addButton, scroller);
            }
        } else if (requestCode == ADD_RESIDENCY_RETURN_CODE) {
            LinearLayout mResidencyContainer = (LinearLayout) findViewById(R.id.residenciesContainer);
            // The residency flow returns a DBResidency under "result". Duplicates are matched by
            // rid with TextUtils.equals, which also handles null ids.
            DBResidency residency = data.getParcelableExtra("result");
            String resId = residency.getRid();

            // check for residency already selected
            for (int j = 0; j < mProfile.getResidencyList().size(); j++) {
                if (TextUtils.equals(mProfile.getResidencyList().get(j).getRid(), resId)) {
                    return;
                }
            }
            // A new DBResidency copy is stored. forceFocus is true so a row added with no year
            // gets focus on its year field.
            DBResidency newResidency = new DBResidency(resId, residency.getDisplayName(), residency.getYear(), residency.getState());
            mProfile.getResidencyList().add(newResidency);
            populateResidency(mResidencyContainer, newResidency, true);

            HashMap<String, Object> props = new HashMap<String, Object>();
            props.put("value", residency.getRid());

            PDBridge.getInstance().getCLTrackManager().trackSelected(CLConstants.CLView.DirectoryResidencyView, props);
            checkNetworkSizeLimits();
            final View addButton = findViewById(R.id.add_residency_cell);
            View separatorAfterGuard = findViewById(R.id.residency_limitation);
            if (separatorAfterGuard.getVisibility() == View.VISIBLE) {
                // Residencies scroll to the bottom of the target view, where organizations scroll
                // to its top.
                DirectoryUtils.scrollToBottomOfView(separatorAfterGuard, scroller);
            } else {
                DirectoryUtils.scrollToBottomOfView(addButton, scroller);
            }


        }
    }

    /**
     * Rebuilds from scratch: clearDisappearingChildren drops views still animating out, then one
     * row is added per index of the aligned id and name lists.
     */
    private void updateProfOrganizationUI() {
        LinearLayout mProfessionalOrgContainer = (LinearLayout) findViewById(R.id.professionalOrgsContainer);
        mProfessionalOrgContainer.clearDisappearingChildren();
        mProfessionalOrgContainer.removeAllViews();
        for (int i = 0; i < mProfile.getProfessionalOrgIdList().size(); i++) {
            populateProfOrganizationUI(mProfessionalOrgContainer, mProfile.getProfessionalOrgIdList().get(i), mProfile
                    .getProfessionalOrgList().get(i));
        }

    }

    /**
     * add an item to the linear layout
     */
    private void populateProfOrganizationUI(LinearLayout group, int position, String txt) {
        // Inflated with no parent and appended with addView. The tag holds the organization id
        // passed in as position, which the delete handler uses to find the entry.
        ViewGroup edittext = (ViewGroup) mInflater.inflate(R.layout.directory_deletable_item, null, false);
        TextView tv = (TextView) edittext.findViewById(R.id.item);
        tv.setText(txt);
        edittext.setTag(position);

        ImageView imgLbl = (ImageView) edittext.findViewById(R.id.delete_btn);

        imgLbl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Disabling the button first keeps a second tap from removing the same entry
                // twice.
                v.setClickable(false);
                v.setOnClickListener(null);
                final View parentView = (View) v.getParent();

                // need to remove this from the list of professional
                // organizations
                mProfile.getProfessionalOrgList().remove(mProfile.getProfessionalOrgIdList().indexOf(parentView.getTag()));
                mProfile.getProfessionalOrgIdList().remove(parentView.getTag());

                // The profile is already updated, so the animation is only visual and the
                // container is rebuilt from the lists when it ends.
                DeletableItemAnimation animation = new DeletableItemAnimation(parentView);
                animation.setOnEndListener(new DeletableItemAnimation.OnEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        if (!MyProfileEditNetworksActivity.this.isFinishing()) {
                            parentView.clearAnimation();
                            // The no-argument Handler binds to the current thread's Looper, so the
                            // rebuild runs as a later message after this callback returns.
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    updateProfOrganizationUI();
                                    checkNetworkSizeLimits();
                                }
                            }.sendEmptyMessage(0);
                        }
                        // For organizations the lock is released here, whether or not the activity
                        // is finishing.
                        animationLock.unlock();
                    }
                });
                try {
                    // Waits up to 3 seconds for an earlier delete's animation to finish. If the
                    // lock is not acquired, the entry stays removed from the profile and the row
                    // remains until the next rebuild.
                    if (animationLock.tryLock(3, TimeUnit.SECONDS)) {
                        if (!MyProfileEditNetworksActivity.this.isFinishing()) {
                            parentView.startAnimation(animation);
                        }
                    }
                } catch (InterruptedException e) {
                    // After an interrupt the error is logged and no animation starts.
                    EPOCLogger.e("Interrupted while acquiring animation lock!", e);
                }
            }
        });
        group.addView(edittext);
    }

    private void updateResidencyUI() {
        LinearLayout mResidencyContainer = (LinearLayout) findViewById(R.id.residenciesContainer);
        mResidencyContainer.clearDisappearingChildren();
        mResidencyContainer.removeAllViews();
        for (int i = 0; i < mProfile.getResidencyList().size(); i++) {
            populateResidency(mResidencyContainer, mProfile.getResidencyList().get(i), false);
        }
    }

    private void populateResidency(LinearLayout group, DBResidency res, boolean forceFocus) {
        // The row's tag holds the DBResidency itself, and the delete handler removes that object
        // from the list.
        ViewGroup gV = (ViewGroup) mInflater.inflate(R.layout.directory_my_profile_residencies, null, false);
        TextView resText = (TextView) gV.findViewById(R.id.name_text_field);
        resText.setText(res.getName());

        TextView residencyYear = (TextView) gV.findViewById(R.id.edit_graduaationYear);
        residencyYear.setText(res.getYear());
        gV.setTag(res);

        ImageView deleteBtn = (ImageView) gV.findViewById(R.id.delete_item_btn);

        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setClickable(false);
                v.setOnClickListener(null);
                // The delete button sits two levels below the row root, hence the two getParent
                // calls.
                final View parentView = (View) v.getParent().getParent();

                mProfile.getResidencyList().remove(parentView.getTag());

                DeletableItemAnimation animation = new DeletableItemAnimation(parentView);
                animation.setOnEndListener(new DeletableItemAnimation.OnEndListener() {
                    @Override
                    public void onAnimationEnd() {
                        if (!MyProfileEditNetworksActivity.this.isFinishing()) {
                            parentView.clearAnimation();
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    updateResidencyUI();
                                    checkNetworkSizeLimits();
                                    // For residencies the lock is released only after the rebuild
                                    // has run, or at once when the activity is finishing.
                                    animationLock.unlock();
                                }
                            }.sendEmptyMessage(0);
                        } else {
                            animationLock.unlock();
                        }
                    }
                });
                try {
                    if (animationLock.tryLock(3, TimeUnit.SECONDS)) {
                        if (!MyProfileEditNetworksActivity.this.isFinishing()) {
                            parentView.startAnimation(animation);
                        }
                    }
                } catch (InterruptedException e) {
                    EPOCLogger.e("Interrupted while acquiring animation lock!", e);
                }
            }
        });
        TextView yearOfResidency = (TextView) gV.findViewById(R.id.edit_graduaationYear);
        String year = null;
        year = res.getYear();
        // A blank year leaves the field empty. On a newly added row (forceFocus), focus also moves
        // to the year field.
        if (!Strings.isNullOrBlank(year)) {
            yearOfResidency.setText(year);

        } else {
            yearOfResidency.setText("");
            if (forceFocus) {
                yearOfResidency.setFocusable(true);
                yearOfResidency.setFocusableInTouchMode(true);
                yearOfResidency.requestFocus();
            }
        }
        DirectoryUtils.disableHardwareAccelerationForView(gV);
        group.addView(gV);
    }

    public void onResidencyYearClick(View view) {
        // The clicked view is the year cell. The walk goes up two parents from the year label,
        // then down through first children three times, to reach the same row's name text view.
        final ViewGroup parentContainer = (ViewGroup) view;
        final TextView yearLabelGU = (TextView) parentContainer.findViewById(R.id.edit_graduaationYear);
        ViewGroup celldataParentc = (ViewGroup) yearLabelGU.getParent().getParent();
        ViewGroup celldataParentb = (ViewGroup) celldataParentc.getChildAt(0);
        ViewGroup celldataParenta = (ViewGroup) celldataParentb.getChildAt(0);
        final TextView edittxtfield = (TextView) celldataParenta.getChildAt(0);

        // Index 0 is "None Selected" and index k above 0 is year 1984 + k, through the current
        // year. For example, which 1 is 1985.
        final List<String> graduationYears = new ArrayList<String>();
        final Calendar cal = Calendar.getInstance();
        int currentYear = cal.get(Calendar.YEAR);

        String noLabel = "None Selected";
        graduationYears.add(noLabel);
        for (int i = 1985; i <= currentYear; i++) {
            graduationYears.add(Integer.valueOf(i).toString());

        }

        String s = yearLabelGU.getText().toString();
        // An empty label preselects "None Selected" in the adapter.
        if (s == null || TextUtils.isEmpty(s)) {
            s = noLabel;
        }
        ShowPreviousSelectedAdapter<String> adapter = new ShowPreviousSelectedAdapter<String>(this, graduationYears, s);

        PDAlertDialog.Builder builder = new PDAlertDialog.Builder(this);
        builder.setTitle(R.string.directory_set_year);
        builder.setAdapter(adapter, new PDAlertDialog.OnItemClickListener() {

            @Override
            public void onItemClick(PDAlertDialog dialog, AdapterView<?> parent, View itemView, int which, long id) {
                // Choosing index 0 clears the year; any other choice shows that list entry.
                if (which == 0) {
                    yearLabelGU.setText("");
                } else {
                    yearLabelGU.setText(graduationYears.get(which));
                }

                // Writes the year into every residency whose display name equals the row's name
                // text. Because matching is by name, rows sharing a name all receive the year.
                for (int i = 0; i < mProfile.getResidencyList().size(); i++) {
                    if (edittxtfield.getText().equals(mProfile.getResidencyList().get(i).getDisplayName())) {
                        mProfile.getResidencyList().get(i).setYear(yearLabelGU.getText().toString());
                    }
                }
                dialog.dismiss();
            }
        });
        // The positive button carries the cancel label and only closes the dialog.
        builder.setPositiveButton(R.string.cancelButton, null);
        builder.create().show(getSupportFragmentManager(), "set_year");
    }

    @Override
    protected int getContentView() {
        return R.layout.directory_my_profile_edit_networks;
    }

    @Override
    protected JSONObject getJsonProfile() {
        // The request body is the profile's education map built with argument true.
        HashMap<String, Object> professionalMap = mProfile.getSaveProfileEducationMap(true);
        return new JSONObject(professionalMap);
    }

    @Override
    protected void bindToProfile() {
        mProfile.setProfessionalOrgList(mProfile.getProfessionalOrgList());
        mProfile.setResidencyList(mProfile.getResidencyList());
        // The switch states reach mProfile only here, at save time.
        mProfile.setMedicalSchoolDisplay(mShowMedschoolSwitch.isChecked());
        mProfile.setGraduationYearDisplay(mShowGradYearSwitch.isChecked());
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.SaveButton);
    }

    @Override
    public CLConstants.CLView getViewName() {
        return CLConstants.CLView.DirectoryNetworksView;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the id list, the name list and the residency list, including picked years, under
        // separate keys.
        outState.putStringArrayList("professionalOrganizationList", mProfile.getProfessionalOrgList());
        outState.putIntegerArrayList("professionalOrganizationIdList", mProfile.getProfessionalOrgIdList());
        outState.putParcelableArrayList("residencyYears", mProfile.getResidencyList());
    }

    @Override
    public void onBackPressed() {
        // The cancel event is recorded before super, which may end the activity.
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.CancelButton);
        super.onBackPressed();
    }

    @Override
    protected void validateChanges(List<String> errors) {

    }
}
