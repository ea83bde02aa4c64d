/*
 * Lets the user create a directory profile, reusing the MyProfileEditBasicActivity form and
 * showing its header and zip sections, a privacy toggle and a Finish button in the action bar.
 * mProfile is seeded with empty strings and neutral gender and board-certified values before
 * super.createActivity runs. Finish calls saveUserProfile; this class adds zip checks to the
 * parent's validation, copies the zip into the profile when binding, and builds the JSON body from
 * getCreateProfileMap. handleSaveProfile records has_profile in preferences and opens
 * MyProfileActivity with the profile JSON, while back opens SetupSplashActivity instead.
 */
package com.melsanex.directory.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.Gender;
import com.melsanex.directory.data.Ternary;
import com.melsanex.directory.fragment.dialog.OptOutConfirmationDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.listener.PDPrivacySettingDialogListener;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBZip;
import com.melsanex.directory.view.LabeledCell;
import com.melsanex.directory.view.ZipTextFormatWatcher;

import java.util.List;

import org.json.JSONObject;

/**
 * Activity for enabling the user to create his profile.
 */
public class CreateProfileActivity extends MyProfileEditBasicActivity implements
		PDPrivacySettingDialogListener {

	private TextView privacyPolicyStatus;
	private TextView privacyPolicyExplanation;

	private LabeledCell mZipCell;

	  @Override
	  protected void createActivity(Bundle savedInstanceState) {
	    // A fresh profile is built here, before the parent's setup, instead of being loaded.
	    mProfile = new DirectoryProfile();
	    mProfile.setFirstName("");
	    mProfile.setLastName("");
	    mProfile.setGender(Gender.NOT_SPECIFIED);
	    mProfile.setPracticeZip("");
	    mProfile.setProfilePicUrl("");
	    mProfile.setPrimarySpecialtyBoardCertified(Ternary.NONE_SELECTED);
	    mProfile.setSecondarySpecialtyBoardCertified(Ternary.NONE_SELECTED);

	    super.createActivity(savedInstanceState);

	    View createProfileHeader = findViewById(R.id.createProfileHeaderSection);
	    createProfileHeader.setVisibility(View.VISIBLE);

	    View createProfileZip = findViewById(R.id.createProfileZipSection);
	    createProfileZip.setVisibility(View.VISIBLE);

	    mZipCell = (LabeledCell) findViewById(R.id.zipCell);

	    EditText zipEdit = (EditText) findViewById(R.id.zip);
	    zipEdit.addTextChangedListener(new ZipTextFormatWatcher());

	    privacyPolicyStatus = (TextView) findViewById(R.id.privacy_policy_status);
	    privacyPolicyExplanation = (TextView) findViewById(R.id.privacy_policy_explanation);

	    LinearLayout linearLayout = (LinearLayout) findViewById(R.id.directory_opt_settings_button);
	    linearLayout.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View v) {
	        // Passes 0 when the profile is currently opted in and 1 when it is not.
	        OptOutConfirmationDialog dialog = new OptOutConfirmationDialog(CreateProfileActivity.this, mProfile.isOptedInDirectory() ? 0 : 1);
	        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
	        transaction.add(dialog, "opt_out_dialog");
	        // commitAllowingStateLoss lets the dialog be added even after the activity's state is
	        // saved, at the cost of that transaction being lost if the activity is recreated.
	        transaction.commitAllowingStateLoss();
	      }
	    });
	    
	    ActionBar actionBar=getSupportActionBar();
    		
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		actionBar.setDisplayShowTitleEnabled(true);
    		
    		// With a null parent the inflated view takes its sizing from the LayoutParams given to
    		// setCustomView, aligned right and vertically centred.
    		View customNav = LayoutInflater.from(this).inflate(R.layout.single_item_actionbar, null); 

		actionBar.setCustomView(customNav,new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.MATCH_PARENT,Gravity.CENTER_VERTICAL | Gravity.RIGHT));

    		actionBar.setDisplayShowCustomEnabled(true);
    		// The button belongs to the custom action bar view, which is found through the
    		// activity once setCustomView has attached it.
    		Button menuItem=(Button)findViewById(R.id.menu_item);
    		
    		menuItem.setText("Finish");

    		menuItem.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				createProfile();

			}
		});
	  }

	  @Override
	  protected void onResume() {
	    PDBridge.getInstance().getCLTrackManager()
	        .trackViewAppeared(CLConstants.CLView.DirectoryCreateProfileView);

	    super.onResume();
	  }

	@Override
	protected void handleSaveProfile() {

		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the flags are stored before
		// MyProfileActivity starts.
		SharedPreferences.Editor editor = PDBridge.getInstance().getContext()
				.getSharedPreferences("directory_preferences", 0).edit();
		editor.putBoolean("has_profile", true);
		// A created profile also clears the unclaimed-public-profile flag.
		editor.putBoolean("has_unclaimed_public_profile", false);
		editor.commit();
		
		startActivity(DirectoryUtils.getNavigation(this,
				MyProfileActivity.class, mProfile.toJSON().toString()));
		
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// Back is logged as a cancel and goes to SetupSplashActivity rather than to the previous
		// screen.
		PDBridge
				.getInstance()
				.getCLTrackManager()
				.trackSelectedControl(
						CLConstants.CLView.DirectoryCreateProfileView,
						CLConstants.CLControl.CancelButton);
		startActivity(DirectoryUtils.getNavigation(this,
				SetupSplashActivity.class, null));
		finish();
	}

	@Override
	public void showLoadingIndicator() {
		// Intentionally not implemented
	}

	@Override
	public void hideLoadingIndicator() {
		// Intentionally not implemented
	}

	@Override
	public void handleOptInToggle(boolean checked) {
		// Keeps track to whether or not profile is hidden.
		mProfile.setOptedInDirectory(checked);
		// checked means the profile is public in the directory; the two text views show the
		// matching status and explanation strings.
		if (checked) {
			privacyPolicyStatus.setText(R.string.directory_optout_dialog_status_public);
			privacyPolicyExplanation
					.setText(R.string.directory_optout_dialog_explanation_public);

		} else {
			privacyPolicyStatus.setText(R.string.directory_optout_dialog_status_private);
			privacyPolicyExplanation
					.setText(R.string.directory_optout_dialog_explanation_private);
		}
	}

	public void createProfile() {
		saveUserProfile();
	}

	@Override
	protected JSONObject getJsonProfile() {
		return new JSONObject(mProfile.getCreateProfileMap());
	}

	@Override
	protected void validateChanges(List<String> errors) {
		// Cleared before validation so an error mark from an earlier attempt does not stay after
		// the zip is corrected.
		mZipCell.clearError();
		super.validateChanges(errors);

		String zip = mZipCell.getText().trim();
		if (TextUtils.isEmpty(zip)) {
			errors.add("Zipcode");
			mZipCell.markError();
		} else if (!zip.matches("\\d{5}") && !zip.matches("\\d{5}-\\d{4}")) {
			errors.add("Zipcode format must be \"12345\" or \"12345-1234\" ");
			mZipCell.markError();
		}
		else if(!DBZip.isZipValid(zip.substring(0,5))){
			errors.add("Zipcode is not valid");
			mZipCell.markError();
		}
	}

	@Override
	protected void bindToProfile() {
		super.bindToProfile();
		mProfile.setPracticeZip(mZipCell.getText());
	}
}
