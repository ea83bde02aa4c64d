/*
 * Common flow for screens that edit parts of the user's directory profile. createActivity loads a
 * DirectoryProfile from saved state or the "profile" intent extra, and finishes if neither holds
 * one. Subclasses supply the layout, validation, the copying of fields into the profile, and the
 * profile's JSON form. The Save button runs saveUserProfile, which validates, binds, lets
 * onProfileWillSave veto, and then posts the profile with the user's credentials. On success,
 * invocationDidFinish rebuilds mProfile from the reply and handleSaveProfile returns it with
 * RESULT_OK; Cancel and back press return RESULT_CANCELED.
 */
package com.melsanex.directory.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Base class for all activities that edit different aspects of the user's user profile.
 */
public abstract class EditProfileBaseActivity extends PDBaseActivity implements WebServiceInvocationListener {

    protected DirectoryWebServiceManager mWebService = new DirectoryWebServiceManager(this);

    /**
     * The profile being edited. It is saved across recreation in onSaveInstanceState and replaced
     * by the server's copy after a successful save.
     */
    protected DirectoryProfile mProfile;
	/**
	 * Set only by the two-argument constructor. When true, the Save button detaches
	 * MyProfileEditBasicActivity's static text watcher from its name fields before saving.
	 */
	private boolean isEditBasicProfile;

	public EditProfileBaseActivity() {
		super();
	}

	public EditProfileBaseActivity(int profile_contact_management, boolean isEditBasicProfile) {
		this.isEditBasicProfile = isEditBasicProfile;
	}

	/**
     * Implementors should return the activity's content layout resource from this method.
     */
    protected abstract int getContentView();

    /**
     * Copies the form's values into mProfile. saveUserProfile calls it only after validateChanges
     * has reported no errors.
     */
    protected abstract void bindToProfile();

    /**
     * Adds one message per invalid field. A non-empty list shows a validation dialog and stops the
     * save before anything is bound.
     */
    protected abstract void validateChanges(List<String> errors);

    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);
        setContentView(getContentView());
        mInitialized = true;

        // Saved state is checked before the intent, so edits survive recreation. The key is
        // removed once it has been read.
        if (savedInstanceState != null && savedInstanceState.containsKey("profile")) {
            mProfile = (DirectoryProfile) savedInstanceState.getParcelable("profile");
            savedInstanceState.remove("profile");
            EPOCLogger.d("Profile restored from saved instance state:\n" + mProfile);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null && extras.containsKey("profile")) {
                mProfile = (DirectoryProfile) extras.getParcelable("profile");
                EPOCLogger.d("Profile obtained from intent extras:\n" + mProfile);
            } else if (mProfile == null) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The custom action bar and its button listeners are set up when the options menu is
        // created.
        setupActionBar();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setCustomView(R.layout.directory_edit_save_cancel);
        actionBar.setDisplayShowCustomEnabled(true);

        // hideLoadingIndicator also re-enables both buttons and shows the scroll view, so the form
        // starts out interactive.
        hideLoadingIndicator();

        Button cancelButton = (Button) findViewById(R.id.cancel_btn);
        Button saveButton = (Button) findViewById(R.id.save_btn);

        cancelButton.setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View arg0) {
        		onBackPressed();        		
        	}
		});

        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// The watchers are detached before saveUserProfile runs, so binding and saving do
            	// not trigger the basic-profile screen's text listener.
            	if(isEditBasicProfile) {
            		MyProfileEditBasicActivity.mFirstname.removeTextChangedListener(MyProfileEditBasicActivity.textWatcher);
            		MyProfileEditBasicActivity.mLastname.removeTextChangedListener(MyProfileEditBasicActivity.textWatcher);
            	}
            	
                saveUserProfile();
            }
        });


    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("profile", mProfile);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    protected void saveUserProfile() {
        // The order matters: check connectivity, validate, bind, allow a veto, and only then show
        // the indicator and send.
        hideSoftKeyboard();

        if (DirectoryConstants.NetworkInfo.isConnected()) {

            List<String> errors = new ArrayList<String>();
            validateChanges(errors);
            if (!errors.isEmpty()) {
                PDAlertDialog warnings = PDAlertDialog.newInstanceForValidations(this, errors);
                warnings.show(getSupportFragmentManager(), "field_validation");
                return;
            }

            // Binding runs only after validation passes, so a rejected edit is not copied into
            // mProfile here.
            bindToProfile();

            // A subclass can return false to stop the save after binding. The loading indicator
            // has not been shown yet, so nothing needs to be undone.
            if (!onProfileWillSave()) {
                return;
            }

            showLoadingIndicator();

            PDBridge.getInstance().getContext().getSharedPreferences(
                    "directory_preferences", Context.MODE_PRIVATE);
            String username = PDBridge.getInstance().getUsername();
            String token = PDBridge.getInstance().getToken();

            JSONObject userProfile = getJsonProfile();

            // The request carries the session user and token, the fixed platform values, and the
            // subclass's profile JSON.
            HashMap<String, Object> inputParams = new HashMap<String, Object>();
            inputParams.put("user", username);
            inputParams.put("token", token);
            inputParams.put("platform", "15");
            inputParams.put("platformCode", "ATEXT_ANDROID");
            inputParams.put("userProfile", userProfile);

            mWebService.saveUserProfile(inputParams, false);

        } else {
            launchNoNetworkFragment();
        }

    }

    /**
     * Called after bindToProfile, so it should serialise the already-updated mProfile.
     */
    protected abstract JSONObject getJsonProfile();

    protected boolean onProfileWillSave() {
        return true;
    }

    @Override
    public void invocationDidFinish(Response response, NetError error) {
        EPOCLogger.d(error.toString());
        if (isFinishing())
            return;
        // The indicator is hidden only on the error path; on success handleSaveProfile finishes
        // the activity instead.
        if (error.errorOccurred()) {
            hideLoadingIndicator();
            if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                AuthenticationFailedDialog auth_failed = new AuthenticationFailedDialog();
                auth_failed.show(fragmentManager, "auth_failed_dialog");

            } else {
                handleNetworkError(response, error);
            }
        } else {
            if (response.getId() == DirectoryResponseType.RESPONSE_SAVE_PROFILE) {
                // The server's returned profile replaces the local copy, so the caller receives
                // the stored version rather than the edited one.
                mProfile = new DirectoryProfile(((DirectoryResponse) response).getResponseObj());
                handleSaveProfile();
            }
        }
    }

    private void handleNetworkError(Response response, NetError error) {
        EPOCLogger.e("ERROR: " + error);
        launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
    }


    /**
     * Subclasses can override this. By default it returns mProfile under "profile" with RESULT_OK
     * and shows a confirmation toast.
     */
    protected void handleSaveProfile() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("profile", mProfile);
        setResult(RESULT_OK, returnIntent);
        finish();
        Toast.makeText(this, "Profile Saved", Toast.LENGTH_LONG).show();
    }

    /**
     * While a save is in flight, both buttons are blocked and the form is swapped for the progress
     * view; hideLoadingIndicator reverses each step.
     */
    public void showLoadingIndicator() {
        findViewById(R.id.cancel_btn).setClickable(false);
        findViewById(R.id.save_btn).setClickable(false);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        findViewById(R.id.scrollView).setVisibility(View.GONE);
    }

    public void hideLoadingIndicator() {
        findViewById(R.id.cancel_btn).setClickable(true);
        findViewById(R.id.save_btn).setClickable(true);
        findViewById(R.id.progress).setVisibility(View.GONE);
        findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
    }
}
