/*
 * Shows the signed-in user's own directory profile and lets them edit it, claim it, set its public
 * or private visibility, and accept or decline importing practice and education data from a linked
 * public profile. Every server call goes through one web service manager that reports back to
 * invocationDidFinish, which switches on the response id. A get or claim result replaces mProfile
 * and runs handleGetProfile. That method either claims the profile or displays it and, when import
 * prompts are pending, fetches the associated public profile. A network callback registered in
 * onResume and removed in onPause shows the no-network screen when connectivity is reported lost.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.fragment.ImportableProfileFragment;
import com.melsanex.directory.fragment.MyProfileFragment;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.fragment.dialog.OptOutConfirmationDialog;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
import com.melsanex.directory.integration.HostApp;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.listener.PDPrivacySettingDialogListener;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyProfileActivity extends PDBaseActivity implements WebServiceInvocationListener, PDPrivacySettingDialogListener {

    /**
     * Current profile, replaced wholesale by every get, claim and save response and by the profile
     * returned from the edit screens.
     */
    private DirectoryProfile mProfile;
    private MyProfileFragment mProfileView;
    private ProgressBar mProgressBar;
    private ScrollView mScrollView;
    /**
     * Shared by all four edit screens, so each of their results is handled by the same branch of
     * onActivityResult.
     */
    private static final int EDIT_ACTIVITY_REQUEST_CODE = 1394;
    private static final int CONTACT_INFO_EDIT_REQUEST_CODE = 1395;
    private ImportableProfileFragment mImportableProfileFragment;
    private TextView privacyPolicyStatus;
    private TextView privacyPolicyExplanation;
    /**
     * Public profile linked to the user's profile. It is set only by the associated-profile
     * response and supplies the data copied by acceptPractice and acceptEducation.
     */
    private DirectoryProfile mAssociatedPublicProfile;
    /**
     * When true, a save response reloads the displayed profile and shows a toast. Only the two
     * accept actions set it.
     */
    private boolean mSavedFromImport;
    /**
     * 0 when opted in (public), 1 when not (private). It is passed to the opt-out dialog as its
     * initial selection.
     */
    private int privacyPolicyStatusSelectedIndex;
    /**
     * Replaced with a fresh instance on every resume and unregistered on pause.
     */
    ConnectionStateMonitor wifiConnReceiver;

    private DirectoryWebServiceManager mWs;

    /**
     * Picture URL at the time the profile was last displayed, compared against edited profiles in
     * onActivityResult.
     */
    public String mProfilePicUrl = "";

    /**
     * The manager is built with this activity as its listener, so every request it makes is
     * answered through invocationDidFinish.
     */
    public MyProfileActivity() {
        mWs = new DirectoryWebServiceManager(this);
    }

    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);

        setContentView(R.layout.directory_my_profile);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        Button editBasicButton = findViewById(R.id.editbasic_btn);
        Button editPracticeButton = findViewById(R.id.editpractice_btn);
        Button editNetworksButton = findViewById(R.id.editnetworks_btn);
        Button editInterestsButton = findViewById(R.id.editinterests_btn);
        Button rejectPracticeButton = findViewById(R.id.reject_practice_btn);
        Button acceptPracticeButton = findViewById(R.id.accept_practice_btn);
        Button rejectEducationButton = findViewById(R.id.reject_education_btn);
        Button acceptEducationButton = findViewById(R.id.accept_education_btn);
        mScrollView = findViewById(R.id.scroll_view);
        mProgressBar = findViewById(R.id.progress);
        privacyPolicyStatus = findViewById(R.id.privacy_policy_status);
        privacyPolicyExplanation = findViewById(R.id.privacy_policy_explanation);

        // Committed allowing state loss, so the dialog is still added if state has already been
        // saved.
        findViewById(R.id.directory_opt_settings_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptOutConfirmationDialog dialog = new OptOutConfirmationDialog(MyProfileActivity.this, privacyPolicyStatusSelectedIndex);
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.add(dialog, "opt_out_dialog");
                ft.commitAllowingStateLoss();
            }
        });
        findViewById(R.id.directory_verify_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PDBridge.getInstance().getNewColleagueStmOperationsFragment().verifyUser(MyProfileActivity.this, true);
            }
        });
        editBasicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileActivity.this.handleMyProfileEditBasic();
            }
        });
        editPracticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileActivity.this.handleMyProfileEditPractices();
            }
        });
        editNetworksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileActivity.this.handleMyNetworks();
            }
        });
        editInterestsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileActivity.this.handleMyInterests();
            }
        });
        rejectPracticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileActivity.this.rejectPractice();
            }
        });
        acceptPracticeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileActivity.this.acceptPractice();
            }
        });
        rejectEducationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileActivity.this.rejectEducation();
            }
        });
        acceptEducationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyProfileActivity.this.acceptEducation();
            }
        });

        // Both fragments are declared in the layout, so they exist once setContentView has run.
        mProfileView = (MyProfileFragment) getSupportFragmentManager().findFragmentById(R.id.myprofileview);
        mImportableProfileFragment = (ImportableProfileFragment) getSupportFragmentManager().findFragmentById(R.id.importableProfileFragment);

        // Starts the first load. The screen is filled in only when the response reaches
        // invocationDidFinish.
        getUserProfile();
    }

    private void setTitle() {
        getSupportActionBar().setTitle(getResources().getString(R.string.directory_my_profile_header));
    }

    @Override
    protected void onPause() {
        super.onPause();
        wifiConnReceiver.disable(this);
    }

    /**
     * Requires mAssociatedPublicProfile to have been loaded. The public profile's practice fields
     * are saved along with clearing the prompt, and the save response then reloads the view.
     */
    protected void acceptPractice() {
        HashMap<String, Object> map = mAssociatedPublicProfile.getSaveProfilePracticeMap();
        map.put("promptImportPractice", false);
        mSavedFromImport = true;
        saveProfile(map);
    }

    /**
     * Clears the practice import prompt and marks the profile as user-owned without copying any
     * data, so the view is not reloaded after the save.
     */
    protected void rejectPractice() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("promptImportPractice", false);
        map.put("isUserOwned", true);
        saveProfile(map);
    }

    /**
     * Same as acceptPractice, but copies the public profile's education fields and clears the
     * education prompt instead.
     */
    protected void acceptEducation() {
        HashMap<String, Object> map = mAssociatedPublicProfile.getSaveProfileEducationMap(false);
        map.put("promptImportEducation", false);
        mSavedFromImport = true;
        saveProfile(map);
    }

    /**
     * Declines the education import: clears its prompt and marks the profile user-owned without a
     * reload.
     */
    protected void rejectEducation() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("promptImportEducation", false);
        map.put("isUserOwned", true);
        saveProfile(map);
    }

    @Override
    protected void onResume() {
        // On the first resume no profile is loaded yet. That view event is instead tracked in
        // handleGetProfile once the profile arrives, so here it is only tracked when returning to
        // an already loaded screen.
        if (mProfile != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("Optin", mProfile.isOptedInDirectory());
            PDBridge.getInstance().getCLTrackManager().trackViewAppeared(getViewName(), map);
        }
        // A new monitor is created each time because onPause unregisters the previous one.
        wifiConnReceiver = new ConnectionStateMonitor();
        wifiConnReceiver.enable(this);
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.home_actionbar, menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // For this host app the title is set explicitly and the home menu item is hidden.
        if (PDBridge.getInstance().getHostApp() == HostApp.STM) {
            setTitle();
            MenuItem menuItem = menu.findItem(R.id.menu_item_melsanex_home);
            if (menuItem != null) {
                menuItem.setVisible(false);
            }
        }
        return true;
    }

    /**
     * Public with a View parameter, so it can be bound as an onClick handler in layout XML.
     */
    public void showHelpDialog(View view) {
        PDAlertDialog.Builder builder = new PDAlertDialog.Builder(this);
        builder.setTitle(R.string.directory_stolen_dialog_title_label);
        builder.setPositiveButton(R.string.cancelButton, null);
        PDAlertDialog dialog = builder.create();

        View dialogView = View.inflate(this, R.layout.directory_profile_stolen_dialog, null);
        dialog.setCustomView(dialogView);
        ViewGroup phoneParent = dialogView.findViewById(R.id.phone_parent);
        ViewGroup emailParent = dialogView.findViewById(R.id.email_parent);
        // Devices without telephony get no phone row, so the dial intent is never offered there.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            // remove touch area for handling phone touch if it doesn't exist
            phoneParent.setVisibility(View.GONE);
        } else {
            phoneParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handlePhoneClick();
                }
            });
        }
        emailParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEmailClick();
            }
        });
        dialog.show(getSupportFragmentManager(), "dialog");
    }

    @Override
    public CLConstants.CLView getViewName() {
        return CLConstants.CLView.DirectoryProfileView;
    }

    @Override
    public void invocationDidFinish(Response response, NetError error) {
        // The error object is dereferenced before any check, so the manager must always pass a
        // non-null NetError, even on success.
        EPOCLogger.d(error.toString());

        // Responses that arrive after the activity has started finishing are dropped, so no views
        // or dialogs are touched.
        if (isFinishing()) {
            return;
        }

        // Auth failures ask the user to log in again, a stolen error swaps in the help section,
        // and any other error shows the no-network screen.
        if (error.errorOccurred()) {
            if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
                // show dialog telling user to login again to Melsanex
                FragmentManager fm = getSupportFragmentManager();
                AuthenticationFailedDialog dialog = new AuthenticationFailedDialog();
                dialog.show(fm, "auth_failed_dialog");
            }
            else if (error.getErrorCode() == NetError.NetErrorCode.EpocStolenError) {
                handleStolenError(response);
            }
            else {
                handleNetworkError(response, error);
            }
        }
        else {
            switch (response.getId()) {
                // A claim returns the full profile just like a get, so both go through
                // handleGetProfile. If the returned profile still qualifies for claiming, another
                // claim is sent.
                case DirectoryResponseType.RESPONSE_GET_PROFILE:
                case DirectoryResponseType.RESPONSE_CLAIM_PROFILE:
                    mProfile = new DirectoryProfile(((DirectoryResponse) response).getResponseObj());
                    handleGetProfile();
                    break;
                case DirectoryResponseType.RESPONSE_GET_ASSOCIATED_PUBLIC_PROFILE:
                    // The extra argument selects which key of the response object the public
                    // profile is read from.
                    mAssociatedPublicProfile = new DirectoryProfile(((DirectoryResponse) response).getResponseObj(), "userPublicProfile");
                    handleGetAssociatedPublicProfile();
                    break;
                case DirectoryResponseType.RESPONSE_SAVE_PROFILE:
                    mProfile = new DirectoryProfile(((DirectoryResponse) response).getResponseObj());
                    // The prompt sections are refreshed after every save, including opt-in changes
                    // and declined imports.
                    mImportableProfileFragment.updatePromptSectionVisibility(mProfile, mAssociatedPublicProfile);
                    // Only accepted imports redraw the profile, because they change practice or
                    // education data shown in the main view. showLoadingIndicator hides the
                    // content before the redraw.
                    if (mSavedFromImport) {
                        showLoadingIndicator();
                        handleGetProfile();
                        Toast.makeText(this, "Profile Saved", Toast.LENGTH_LONG).show();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void handleNetworkError(Response response, NetError error) {
        EPOCLogger.e("ERROR: " + error);
        // Clearing the inherited mInitialized flag marks the screen as needing a fresh load.
        mInitialized = false;
        launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
    }

    private void handleStolenError(Response response) {
        // Replaces the privacy setting section with the stolen-profile help section, from which
        // showHelpDialog can be opened.
        findViewById(R.id.profile_privacy_setting).setVisibility(View.GONE);
        findViewById(R.id.profile_stolen_help).setVisibility(View.VISIBLE);
    }

    private void initProfile() {
        mProfileView.setProfile(mProfile);
        updatePrivacySettingText(mProfile.isOptedInDirectory());

        // Cached so onActivityResult can tell whether an edit changed the picture.
        mProfilePicUrl = mProfile.getProfilePicUrl();
    }

    private void updatePrivacySettingText(boolean isOptedIn) {
        // For example, an opted-in profile shows the public texts and index 0, so the opt-out
        // dialog opens with the public choice selected.
        if(isOptedIn) {
            privacyPolicyStatusSelectedIndex = 0;
            privacyPolicyStatus.setText(R.string.directory_optout_dialog_status_public);
            privacyPolicyExplanation.setText(R.string.directory_optout_dialog_explanation_public);
        } else {
            privacyPolicyStatusSelectedIndex = 1;
            privacyPolicyStatus.setText(R.string.directory_optout_dialog_status_private);
            privacyPolicyExplanation.setText(R.string.directory_optout_dialog_explanation_private);
        }
    }

    /**
     * If the profile can be claimed, it is claimed and not displayed. The claim response comes
     * back here with the updated profile.
     */
    private void handleGetProfile() {
        if (mProfile != null) {
            if (canClaimProfile()) {
                claimProfile();
            }
            else {
                initProfile();

                HashMap<String, Object> map = new HashMap<>();
                map.put("Optin", mProfile.isOptedInDirectory());
                PDBridge.getInstance().getCLTrackManager().trackViewAppeared(getViewName(), map);

                // The linked public profile is fetched only when the user has a profile, a public
                // profile identifier is present, and at least one import prompt is still pending.
                // If the identifier is null or empty, nothing is fetched.
                if (mProfile.isHasProfile() && !Strings.isNullOrEmpty(mProfile.getPublicProfileNpi()) &&
                        (mProfile.getPromptImportEducation() || mProfile.getPromptImportPractice())) {
                    getAssociatedProfile();
                }
            }
        }
    }

    private void handleGetAssociatedPublicProfile() {
        // Hands both profiles to the import fragment, which decides what can be imported.
        if (mAssociatedPublicProfile != null) {
            mImportableProfileFragment.setAssociatedProfile(mProfile, mAssociatedPublicProfile);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The edit screens return the updated profile as a parcelable extra under "profile", so it
        // is shown without a server round trip.
        if(resultCode == Activity.RESULT_OK && requestCode == EDIT_ACTIVITY_REQUEST_CODE){
            mProfile = (DirectoryProfile) data.getExtras().getParcelable("profile");
            // Example: cached "a.jpg" and returned "b.jpg" clears mInitialized. A returned empty
            // URL, or the same "a.jpg", leaves it unchanged. The cache itself is not updated here.
            if (!TextUtils.isEmpty(mProfile.getProfilePicUrl()) && !mProfile.getProfilePicUrl().equals(mProfilePicUrl)) {
                mInitialized = false;
            }
            mProfileView.setProfile(mProfile);
        } else if (resultCode == Activity.RESULT_OK && requestCode == CONTACT_INFO_EDIT_REQUEST_CODE) {
            // Contact info edits return no profile, so the profile is reloaded from the server
            // instead.
            getUserProfile();
        }
    }

    private void handleMyProfileEditBasic() {
        EPOCLogger.d("SHOWING MY PROFILE DATA = " + mProfile);
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.EditBasicInfoButton);
        Intent intent = DirectoryUtils.getNavigation(this, MyProfileEditBasicActivity.class, null);
        // The current profile is passed to the edit screen, which is expected to return its edited
        // copy on RESULT_OK.
        intent.putExtra("profile", mProfile);
        startActivityForResult(intent, EDIT_ACTIVITY_REQUEST_CODE);
    }

    private void handleMyInterests() {
        EPOCLogger.d("SHOWING MY INTERESTS DATA = " + mProfile);
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.EditInterestsButton);
        Intent intent = DirectoryUtils.getNavigation(this, MyProfileEditInterestsActivity.class, null);
        intent.putExtra("profile", mProfile);
        startActivityForResult(intent, EDIT_ACTIVITY_REQUEST_CODE);
    }

    private void handleMyNetworks() {
        EPOCLogger.d("SHOWING MY NETWORKS DATA = " + mProfile);
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.EditNetworksButton);
        Intent intent = DirectoryUtils.getNavigation(this, MyProfileEditNetworksActivity.class, null);
        intent.putExtra("profile", mProfile);
        startActivityForResult(intent, EDIT_ACTIVITY_REQUEST_CODE);
    }

    private void handleMyProfileEditPractices() {
        EPOCLogger.d("SHOWING MY PRACTICE DATA = " + mProfile);
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.EditPracticeInfoButton);
        Intent intent = DirectoryUtils.getNavigation(this, MyProfileEditPracticeActivity.class, null);
        intent.putExtra("profile", mProfile);
        startActivityForResult(intent, EDIT_ACTIVITY_REQUEST_CODE);
    }

    /* WebService calls */
    // -----------------------------------------------------------------------------

    public void getUserProfile() {
        // When offline, the no-network screen is shown and no request is made.
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            EPOCLogger.d("Network is connected.  Call getProfile from network");

            String username = PDBridge.getInstance().getUsername();
            String token = PDBridge.getInstance().getToken();

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("user", username);
            map.put("token", token);
            // The platform values are the same constants that every request in this class sends.
            map.put("platform", "15");
            map.put("platformCode", "ATEXT_ANDROID");

            mWs.getProfile(map, false);
        } else {
            launchNoNetworkFragment();
        }
    }

    /**
     * Same request parameters as getUserProfile plus the linked identifier. Called only from
     * handleGetProfile after that identifier has been checked to be non-empty.
     */
    private void getAssociatedProfile() {
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            EPOCLogger.d("Network is connected.  Call getAssociatedPublicProfile from network");

            String username = PDBridge.getInstance().getUsername();
            String token = PDBridge.getInstance().getToken();

            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("user", username);
            map.put("token", token);
            map.put("platform", "15");
            map.put("publicProfileNpi", mProfile.getPublicProfileNpi());
            map.put("platformCode", "ATEXT_ANDROID");

            mWs.getAssociatedPublicProfile(map, false);
        } else {
            launchNoNetworkFragment();
        }
    }

    /**
     * If we're dismissing this Activity, remove ourselves as the
     * invocation listener so that responses of in-flight requests
     * don't call back into this Activity.
     */
    @Override
    public void onBackPressed() {
        mWs.setWebServiceInvocationListener(null);
        super.onBackPressed();
    }

    /**
     * Hide the content view and show the progress indicator
     */
    public void showLoadingIndicator() {
        mScrollView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Show the content view and hide the progress indicator
     */
    public void hideLoadingIndicator() {
        mScrollView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void handleOptInToggle(boolean isOptedIn) {
        if (DirectoryConstants.NetworkInfo.isConnected()) {
            updatePrivacySettingText(isOptedIn);
            mProfile.setOptedInDirectory(isOptedIn);

            HashMap<String, Object> clEventTrackingMap = new HashMap<>();
            clEventTrackingMap.put("Optin", isOptedIn);
            PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(),
                    CLConstants.CLControl.RadioButton, clEventTrackingMap);

            // The map comes from the profile that was just updated, so it carries the new opt-in
            // value.
            HashMap<String, Object> map = mProfile.getOptInMap(null);

            // mSavedFromImport is left unchanged, so after an opt-in change the save response only
            // refreshes the import prompts.
            saveProfile(map);
        } else {
            launchNoNetworkFragment();
        }
    }

    private void handleEmailClick() {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        // Prefills a fixed support recipient and subject. The chooser lets the user pick a mail
        // app.
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@helpdesk.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "hiii");
        startActivity(Intent.createChooser(i, "Send Email"));
    }

    private void handlePhoneClick() {
        // ACTION_DIAL only fills in the dialer and needs no call permission.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        dialIntent.setData(Uri.parse("tel:15555550100"));
        startActivity(dialIntent);
    }

    /**
     * Wraps the partial field map as a JSON object under "userProfile", next to the session
     * credentials. No connectivity check is made here, so callers that need one check it
     * themselves.
     */
    private void saveProfile(HashMap<String, Object> map) {
        String username = PDBridge.getInstance().getUsername();
        String token = PDBridge.getInstance().getToken();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", username);
        params.put("token", token);
        params.put("platform", "15");
        params.put("platformCode", "ATEXT_ANDROID");
        params.put("userProfile", new JSONObject(map));

        EPOCLogger.d("SAVE CALL INFO");
        EPOCLogger.d("MyProfileActivity - save profile map  = " + map);

        mWs.saveUserProfile(params, false);
    }

    /**
     * Claiming creates an opted-in, user-owned profile with both import prompts switched on. Once
     * the claim response arrives, handleGetProfile can fetch the public profile for import.
     */
    private void claimProfile() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("hasProfile", true);
        map.put("optedInDirectory", true);
        map.put("wasCreatedInAthenaText", true);
        map.put("promptImportEducation", true);
        map.put("promptImportPractice", true);
        map.put("isUserOwned", true);

        String username = PDBridge.getInstance().getUsername();
        String token = PDBridge.getInstance().getToken();

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", username);
        params.put("token", token);
        params.put("platform", "15");
        params.put("platformCode", "ATEXT_ANDROID");
        params.put("userProfile", new JSONObject(map));

        EPOCLogger.d("CLAIM CALL INFO");
        EPOCLogger.d("MyProfileActivity - claim profile map  = " + map);

        mWs.claimUserProfile(params, false);
    }

    private boolean canClaimProfile() {
        // Example: a physician with no profile yet who is either identity-verified or an
        // enterprise user can claim. Anyone who already has a profile, or any non-physician,
        // cannot.
        return !mProfile.isHasProfile() && mProfile.isPhysician() && (mProfile.isIdentityVerified() || PDBridge.getInstance().isEnterpriseUser());
    }

    public void mapIt(View view) {
        // Nothing happens when Google Play services are unavailable.
        if (DirectoryUtils.checkGooglePlayServicesAvailability(this)) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("firstName", mProfile.getFirstName());
            data.put("lastName", mProfile.getLastName());
            data.put("practiceName", mProfile.getPracticeName());
            data.put("address1", mProfile.getPracticeAddress());
            data.put("city", mProfile.getPracticeCity());
            data.put("state", mProfile.getPracticeState());
            data.put("zip", mProfile.getPracticeZip());
            data.put("specialty", mProfile.getPrimarySpecialty());
            data.put("phone", mProfile.getPracticePhone());
            data.put("fax", mProfile.getPracticeFax());

            // The practice fields are sent to the map screen as a single JSON string.
            Intent intent = DirectoryUtils.getNavigation(this, PhysicianProfileMapActivity.class, new JSONObject(data).toString());
            startActivity(intent);
        }
    }

    /**
     * Inner class, so its callbacks can call the activity's loading and no-network methods
     * directly.
     */
    class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {
        final NetworkRequest networkRequest;

        public ConnectionStateMonitor() {
            // Matches networks that use either cellular or Wi-Fi transport.
            networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .build();
        }

        public void enable(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.registerNetworkCallback(networkRequest, this);
        }

        public void disable(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(this);
        }

        /**
         * Regaining a network does not reload anything. The user has to retry.
         */
        @Override
        public void onAvailable(Network network) { }

        @Override
        public void onUnavailable() {
            // The shared connectivity flag is checked again, so a lost callback is ignored while
            // the app still reports a connection.
            if (!DirectoryConstants.NetworkInfo.isConnected()) {
                hideLoadingIndicator();
                launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
            }
        }
    }
}
