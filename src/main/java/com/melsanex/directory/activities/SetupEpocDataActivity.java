/*
 * Shows profile data already held for the user and asks whether to claim it or build a new profile
 * instead. The profile comes either from a JSON string in the launching intent's extras or from a
 * get-profile web call, and both routes end in handleGetProfile, which hands it to the
 * SetupProfileFragment found under setupprofileview. Yes sends the profile back through a save
 * call, and on success the preference flags are updated and MyProfileActivity opens. No opens
 * CreateProfileActivity. Web results arrive in invocationDidFinish, which dispatches on the
 * response id, while showLoadingIndicator and hideLoadingIndicator swap the content for the
 * progress bar.
 */
package com.melsanex.directory.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.fragment.SetupProfileFragment;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.WebServiceInvocationListener;
import com.melsanex.directory.net.data.DirectoryProfile;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own DirectoryWebServiceManager, so both the get-profile and the
 * save-profile results come back to invocationDidFinish on this instance.
 */
public class SetupEpocDataActivity extends PDBaseActivity implements WebServiceInvocationListener {
    private Button mNoButton;
    private Button mYesButton;
    private LinearLayout mButtonActionLayout;
    private View mLineView;
    private ScrollView mScrollView;
    private ProgressBar mProgress;
    /**
     * Profile on screen; every successful web response replaces it, and claimEpocProfile and
     * handleSaveProfile read whichever object is current.
     */
    private DirectoryProfile mProfile;

    /**
     * Built at field initialization with this activity as the callback target, before
     * createActivity runs.
     */
    private DirectoryWebServiceManager mWs = new DirectoryWebServiceManager(this);

    @Override
    protected void createActivity(Bundle savedInstanceState) {
        // View references are cached before getUserProfile runs, because the extras path reaches
        // handleGetProfile and hideLoadingIndicator within that call and both need these views.
        super.createActivity(savedInstanceState);

        setContentView(R.layout.directory_setup_public_data);

        // UI References
        mYesButton = (Button) findViewById(R.id.button_yes);
        mNoButton = (Button) findViewById(R.id.button_no);
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mLineView = findViewById(R.id.public_data_line);
        mButtonActionLayout = (LinearLayout) findViewById(R.id.public_data_button_action);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        ((TextView) findViewById(R.id.public_sources_title)).setText(R.string.directory_setup_profile_epocdata_title);
        ((TextView) findViewById(R.id.public_sources_txt)).setText(R.string.directory_setup_profile_epocdata_edit_msg);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent; the LayoutParams below pin the custom action bar view to the
        // right and center it vertically.
        View views = inflater.inflate(R.layout.single_item_actionbar, null);
        ActionBar.LayoutParams lp =
                new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
                        ActionBar.LayoutParams.MATCH_PARENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(views, lp);
        actionBar.setDisplayShowCustomEnabled(true);

        // Runs before the view-appeared event and before the button listeners are attached; on the
        // extras path the fragment is already filled when this returns.
        getUserProfile();

        HashMap<String, Object> actions = new HashMap<>();
        // Datasource 1 is sent with every tracking event on this screen, both buttons and back
        // included.
        actions.put("Datasource", 1);
        PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryUnmatchedProfileView,
                actions);

        mYesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Both buttons check connectivity first; when offline only the no-network fragment
                // is shown, with no tracking event and no request.
                if (!DirectoryConstants.NetworkInfo.isConnected()) {
                    launchNoNetworkFragment();
                } else {
                    HashMap<String, Object> actions = new HashMap<>();
                    actions.put("Datasource", 1);
                    PDBridge.getInstance().getCLTrackManager()
                            .trackSelectedControl(CLConstants.CLView.DirectoryUnmatchedProfileView,
                                    CLConstants.CLControl.YesButton, actions);
                    // The tracking event is recorded before the save starts, so it is sent even if
                    // the save later fails.
                    claimEpocProfile();
                }
            }
        });

        mNoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!DirectoryConstants.NetworkInfo.isConnected()) {
                    launchNoNetworkFragment();
                } else {
                    HashMap<String, Object> actions = new HashMap<>();
                    actions.put("Datasource", 1);
                    PDBridge.getInstance().getCLTrackManager()
                            .trackSelectedControl(CLConstants.CLView.DirectoryUnmatchedProfileView,
                                    CLConstants.CLControl.NoButton, actions);
                    // Launch the create own profile screen
                    startActivity(DirectoryUtils.getNavigation(SetupEpocDataActivity.this,
                            CreateProfileActivity.class, null));
                    // Finishing removes this screen from the back stack, so leaving
                    // CreateProfileActivity does not return here.
                    finish();
                }
            }
        });
    }

    /**
     * This method requests the user profile from the server. If the profile
     * was passed through the intent extras, it is read from there instead.
     */
    public void getUserProfile() {

        // check if we have extra data sent via the intent
        Bundle extras = getIntent().getExtras();
        if ((extras != null) && extras.containsKey("extraInfo")) {
            // we have extra data so we get the profile from this source
            try {
                // A malformed string throws JSONException; the handler logs it, shows a toast and
                // finishes before the fragment is touched.
                JSONObject jsonInfo = new JSONObject(extras.getString("extraInfo"));
                mProfile = new DirectoryProfile(jsonInfo);
            } catch (JSONException exception) {
                EPOCLogger.e("Could not deserialize profile!");
                Toast.makeText(this, "An error occurred", Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            // Logged only after a successful parse, so mProfile is set here.
            EPOCLogger.d("Profile obtained from intent extras:\n" + mProfile);

            // in this case we don't use the web service so just call the
            // handler method directly
            handleGetProfile();

        } else {
            // no extra data on intent -> get profile from ws

            String user = PDBridge.getInstance().getUsername();
            String token = PDBridge.getInstance().getToken();

            // Credentials plus the fixed platform and platformCode pair, the same keys
            // claimEpocProfile sends; the answer arrives later in invocationDidFinish as
            // RESPONSE_GET_PROFILE.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("user", user);
            params.put("token", token);
            params.put("platform", "15");
            params.put("platformCode", "ATEXT_ANDROID");

            // Connectivity is checked only after the parameters are built; when offline no request
            // is sent and the no-network fragment is shown instead.
            if (!DirectoryConstants.NetworkInfo.isConnected()) {
                launchNoNetworkFragment();
            } else {
                mWs.getProfile(params, false);
            }
        }

    }

    /**
     * This method calls the webservice to claim an unclaimed epoc profile
     */
    public void claimEpocProfile() {

        // Content and buttons are hidden before the request so they cannot be pressed again while
        // the save is pending; a network error brings them back, and a successful save leaves the
        // screen.
        showLoadingIndicator();

        SharedPreferences sp = PDBridge.getInstance().getContext()
                .getSharedPreferences("directory_preferences", 0);

        String user = PDBridge.getInstance().getUsername();
        String token = PDBridge.getInstance().getToken();

        // The flag is cleared only once the save succeeds. It decides whether wasPublicProfileMe
        // is "N" or an empty string.
        if (sp.getBoolean("has_unclaimed_public_profile", false) == true) {
            mProfile.setWasPublicProfileMe("N");
        } else {
            mProfile.setWasPublicProfileMe("");
        }

        // Built only after wasPublicProfileMe has been set, so the map is taken from the updated
        // profile.
        JSONObject userProfileJson = new JSONObject(mProfile.getClaimEpocProfileMap(null));

        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("user", user);
        params.put("token", token);
        params.put("platform", "15");
        params.put("platformCode", "ATEXT_ANDROID");
        params.put("userProfile", userProfileJson);

        // Keep the session token out of the log
        HashMap<String, Object> loggedParams = new HashMap<String, Object>(params);
        loggedParams.remove("token");

        EPOCLogger.d("SAVE CALL INFO");
        EPOCLogger.d("SetupEpocDataActivity - profile object = " + mProfile);
        EPOCLogger.d("SetupEpocDataActivity - save profile map  = " + loggedParams);

        // The result returns as RESPONSE_SAVE_PROFILE in invocationDidFinish.
        mWs.saveUserProfile(params, false);
    }

    /**
     * Single callback for both requests: it logs, returns early if the activity is finishing so no
     * dialog or navigation runs on a closing screen, then handles errors, then dispatches success
     * by response id.
     */
    public void invocationDidFinish(Response response, NetError error) {

        EPOCLogger.d(error.toString());

        if (isFinishing()) {
            // If the activity is finishing, then return
            return;
        }

        if (error.errorOccurred()) {
            // An authentication failure shows the dialog and leaves the loading state unchanged;
            // every other error goes through handleNetworkError.
            if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
                FragmentManager manager = getSupportFragmentManager();
                AuthenticationFailedDialog authFailedFragment = new AuthenticationFailedDialog();
                authFailedFragment.show(manager, "auth_failed_dialog");
            } else {
                handleNetworkError(response, error);
            }

        } else {
            DirectoryResponse directoryResponse = (DirectoryResponse) response;

            // mProfile is replaced from the response body for both ids before the switch, so
            // handleGetProfile and handleSaveProfile each read the server's copy; other ids only
            // cause this replacement.
            mProfile = new DirectoryProfile(directoryResponse.getResponseObj());

            switch (response.getId()) {
            case DirectoryResponseType.RESPONSE_GET_PROFILE:
                handleGetProfile();
                break;
            case DirectoryResponseType.RESPONSE_SAVE_PROFILE:
                handleSaveProfile();
                break;
            }
        }
    }

    /**
     * Restores the content first, then shows the no-network fragment in its UNAVAILABLE form.
     */
    private void handleNetworkError(Response response, NetError error) {
        EPOCLogger.e("ERROR: " + error);
        hideLoadingIndicator();
        launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
    }

    /**
     * Shared by the extras path and the web path. Medical school and graduation year are forced to
     * display before the profile reaches the fragment. The fragment's onEmptyField then gets three
     * label and value pairs: patients, gender and insurance. The inherited mInitialized flag is
     * set before the content is revealed.
     */
    private void handleGetProfile() {
        FragmentManager fm = getSupportFragmentManager();
        SetupProfileFragment fragment = (SetupProfileFragment) fm.findFragmentById(R.id.setupprofileview);
        mProfile.setMedicalSchoolDisplay(true);
        mProfile.setGraduationYearDisplay(true);

        fragment.setProfile(mProfile);

        fragment.onEmptyField((TextView) findViewById(R.id.apatients_lbl), (TextView) findViewById(R.id.apatients_txt));
        fragment.onEmptyField((TextView) findViewById(R.id.gender_lbl), (TextView) findViewById(R.id.gender_txt));
        fragment.onEmptyField((TextView) findViewById(R.id.insurance_lbl), (TextView) findViewById(R.id.insurance_txt));

        mInitialized = true;
        hideLoadingIndicator();
    }

    private void handleSaveProfile() {
        EPOCLogger.d("SHOWING MY PROFILE DATA = " + mProfile);
        // Preferences are written only after the save has succeeded.
        SharedPreferences.Editor editor = PDBridge.getInstance().getContext()
                .getSharedPreferences("directory_preferences", 0).edit();
        // Update local data
        // Update shared prefs to have profile
        editor.putBoolean("has_profile", mProfile.isHasProfile());
        // Clearing this flag means a later claim from this screen sends an empty
        // wasPublicProfileMe instead of "N".
        editor.putBoolean("has_unclaimed_public_profile", false);
        // commit writes synchronously, so both values are stored before MyProfileActivity starts.
        editor.commit();
        // The saved profile travels to MyProfileActivity as a JSON string.
        startActivity(DirectoryUtils.getNavigation(this, MyProfileActivity.class, mProfile.toJSON().toString()));

        finish();
    }

    @Override
    public void onBackPressed() {
        HashMap<String, Object> actions = new HashMap<>();
        actions.put("Datasource", 1);
        PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.DirectoryUnmatchedProfileView,
                CLConstants.CLControl.CancelButton, actions);
        startActivity(DirectoryUtils.getNavigation(this, SetupSplashActivity.class, null));
        finish();
    }

    /**
     * Hides the scroll content, divider and button row and shows the progress bar;
     * hideLoadingIndicator is its exact reverse.
     */
    public void showLoadingIndicator() {
        mScrollView.setVisibility(View.GONE);
        mLineView.setVisibility(View.GONE);
        mButtonActionLayout.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
    }

    public void hideLoadingIndicator() {
        mScrollView.setVisibility(View.VISIBLE);
        mLineView.setVisibility(View.VISIBLE);
        mButtonActionLayout.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }
}
