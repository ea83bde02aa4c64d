/*
 * Shows a public profile the server matched to the user and asks whether it is theirs. On start it
 * requests that unclaimed profile by the NPI stored in preferences. The response fills mProfile
 * and mDataSourceId, the SetupProfileFragment displays the profile, and updateMessage picks the
 * explanatory text and turns its "public sources" phrase into a link to a dialog. Yes saves the
 * profile claimed under the user's id; No saves a blank profile marked as not-me, and
 * mIsSaveThisIsNotMe records which answer is pending. Both answers use the same save call, and on
 * success preferences are updated and the user moves to MyProfileActivity or, after a not-me
 * answer, to SetupEpocDataActivity.
 */
package com.melsanex.directory.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.fragment.SetupProfileFragment;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.fragment.dialog.PDAlertDialog;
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
 * Listens to its own DirectoryWebServiceManager; the unclaimed-profile fetch and the save both
 * report back through invocationDidFinish.
 */
public class SetupPublicDataActivity extends PDBaseActivity
        implements WebServiceInvocationListener {
    private TextView mPublicSourcesText;
    private Button mNoButton;
    private Button mYesButton;
    private LinearLayout mButtonActionLayout;
    private View mLineView;
    private ScrollView mScrollView;
    private ProgressBar mProgress;
    private DirectoryProfile mProfile;
    /**
     * Read from preferences, with "-1" when absent; sent with the fetch and copied onto both the
     * claimed and the not-me profile.
     */
    private String mPublicProfileNpi;
    /**
     * Assigned only in retrieveUnclaimedPublicProfile; claimPublicProfile, thisIsNotMeProfile and
     * the save-success branch read it, so they depend on that method having run.
     */
    private SharedPreferences mSp;
    /**
     * Stays 0 until the unclaimed profile arrives; sent as Datasource with every tracking event
     * and passed to updateMessage.
     */
    private int mDataSourceId;
    private DirectoryWebServiceManager mWs = new DirectoryWebServiceManager(this);
    /**
     * True from a not-me click until its save succeeds (reset in handleSaveProfile) or fails with
     * a non-auth error (reset in handleNetworkError); it decides which preferences are written and
     * which screen opens next.
     */
    private boolean mIsSaveThisIsNotMe = false;

    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);

        setContentView(R.layout.directory_setup_public_data);

        // UI References
        mScrollView = (ScrollView) findViewById(R.id.scroll_view);
        mLineView = findViewById(R.id.public_data_line);
        mButtonActionLayout = (LinearLayout) findViewById(R.id.public_data_button_action);
        mProgress = (ProgressBar) findViewById(R.id.progress);

        mYesButton = (Button) findViewById(R.id.button_yes);
        mNoButton = (Button) findViewById(R.id.button_no);
        mPublicSourcesText = (TextView) findViewById(R.id.public_sources_txt);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);

        LayoutInflater inflater = LayoutInflater.from(this);
        View views = inflater.inflate(R.layout.single_item_actionbar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        actionBar.setCustomView(views, lp);
        actionBar.setDisplayShowCustomEnabled(true);

        // When offline at start the fetch is skipped and the no-network fragment is shown; the
        // button listeners are attached either way.
        if (!DirectoryConstants.NetworkInfo.isConnected()) {
            launchNoNetworkFragment();
        } else {
            retrieveUnclaimedPublicProfile();
        }

        mYesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!DirectoryConstants.NetworkInfo.isConnected()) {
                    launchNoNetworkFragment();
                } else {
                    HashMap<String, Object> actions = new HashMap<>();
                    // Datasource carries whatever id the fetched profile supplied, or 0 if none
                    // has arrived.
                    actions.put("Datasource", mDataSourceId);
                    PDBridge.getInstance().getCLTrackManager()
                            .trackSelectedControl(CLConstants.CLView.DirectoryMatchedProfileView,
                                    CLConstants.CLControl.YesButton, actions);
                    claimPublicProfile();
                }
            }
        });

        mNoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!DirectoryConstants.NetworkInfo.isConnected()) {
                    launchNoNetworkFragment();
                } else {
                    HashMap<String, Object> actions = new HashMap<>();
                    actions.put("Datasource", mDataSourceId);
                    PDBridge.getInstance().getCLTrackManager()
                            .trackSelectedControl(CLConstants.CLView.DirectoryMatchedProfileView,
                                    CLConstants.CLControl.NoButton, actions);
                    thisIsNotMeProfile();
                }
            }
        });
    }

    /**
     * Requests the unclaimed public profile from the server.
     */
    private void retrieveUnclaimedPublicProfile() {
        mSp = PDBridge.getInstance().getContext()
                .getSharedPreferences("directory_preferences", 0);

        String user = PDBridge.getInstance().getUsername();
        String token = PDBridge.getInstance().getToken();
        // The default "-1" is used when no NPI is stored, and the request is still sent with it.
        mPublicProfileNpi = mSp.getString("unclaimed_public_profile_npi", "-1");

        HashMap<String, Object> actions = new HashMap<>();
        actions.put("user", user);
        actions.put("token", token);
        actions.put("platform", "15");
        actions.put("platformCode", "ATEXT_ANDROID");
        actions.put("publicProfileNpi", mPublicProfileNpi);
        // The answer returns as RESPONSE_GET_UNCLAIMED_PUBLIC_PROFILE in invocationDidFinish.
        mWs.getUnclaimedPublicProfile(actions, false);
    }

    /**
     * Claim the profile.
     */
    public void claimPublicProfile() {
        // user_id defaults to -1 when missing. Example: a stored id 42 gives the profile userId 42
        // and the stored NPI before it is turned into the claim map.
        long userId = mSp.getLong("user_id", -1);
        mProfile.setUserId(userId);
        mProfile.setPublicProfileNpi(mPublicProfileNpi);
        JSONObject userProfileJson = new JSONObject(mProfile.getClaimPublicProfileMap(null));

        claimPublicProfileHelper(userProfileJson);
    }

    /**
     * Creates a dummy profile which is then sent along to the server to save the user claiming it is not their profile.
     */
    public void thisIsNotMeProfile() {
        // Save the thisIsNotMe status
        long userId = mSp.getLong("user_id", -1);
        // Set before the request so the save response can tell which answer started it.
        mIsSaveThisIsNotMe = true;

        // A fresh profile carries only the user id and NPI; mProfile keeps the displayed public
        // profile.
        DirectoryProfile dummyProfile = new DirectoryProfile();
        dummyProfile.setUserId(userId);
        dummyProfile.setPublicProfileNpi(mPublicProfileNpi);
        JSONObject userProfileJson = new JSONObject(dummyProfile.getThisIsNotMeProfileMap(null));

        claimPublicProfileHelper(userProfileJson);
    }

    /**
     * Shared by both answers. It wraps the given JSON with the credentials and the fixed platform
     * pair, logs a copy without the token, sends the save, and hides the content only after the
     * request is issued.
     */
    private void claimPublicProfileHelper(JSONObject userProfileJson) {
        String user = PDBridge.getInstance().getUsername();
        String token = PDBridge.getInstance().getToken();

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
        // On the not-me path this logs the displayed mProfile, although the data sent comes from
        // the dummy profile.
        EPOCLogger.d("SetupPublicDataActivity - saveProfile - profile object = " + mProfile);
        EPOCLogger.d("SetupPulbicDataActivity - saveProfile - map  = " + loggedParams);

        mWs.saveUserProfile(params, false);

        showLoadingIndicator();
    }


    /**
     * Same order as the other setup screen: log, return early when finishing, handle errors (auth
     * failure gets a dialog), then dispatch success by response id.
     */
    public void invocationDidFinish(Response response, NetError error) {

        EPOCLogger.d(error.toString());

        if (isFinishing()) {
            // If the activity is finishing, then return
            return;
        }

        if (error.errorOccurred()) {
            if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
                FragmentManager manager = getSupportFragmentManager();
                AuthenticationFailedDialog authFailedFragment = new AuthenticationFailedDialog();
                authFailedFragment.show(manager, "auth_failed_dialog");
            } else {
                handleNetworkError(response, error);
            }
        } else {
            DirectoryResponse directoryResponse = (DirectoryResponse) response;

            switch (response.getId()) {
                case DirectoryResponseType.RESPONSE_GET_UNCLAIMED_PUBLIC_PROFILE:
                    // Sets both the userProfile and mDataSourceId
                    mProfile = new DirectoryProfile(directoryResponse.getResponseObj(),
                                                        "userPublicProfile");

                    // grab the dataSourceId
                    try {
                        // The data source id is read separately from the same nested object. A
                        // JSONException only prints the stack trace, which leaves mDataSourceId at
                        // its previous value (0 on first load), and the profile is still shown.
                        mDataSourceId = DirectoryUtils.getIntValue(directoryResponse.getResponseObj()
                                                                .getJSONObject("userPublicProfile"),
                                                                "dataSourceId");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    handleUnclaimedPublicProfile();
                    break;
                case DirectoryResponseType.RESPONSE_SAVE_PROFILE:
                    // Update local data only once the server has saved the profile
                    SharedPreferences.Editor editor = mSp.edit();
                    // On the not-me path has_profile is left as it was; both paths clear
                    // has_unclaimed_public_profile.
                    if (!mIsSaveThisIsNotMe) {
                        // Update shared prefs to have profile
                        editor.putBoolean("has_profile", mProfile.isHasProfile());
                    }
                    editor.putBoolean("has_unclaimed_public_profile", false);
                    editor.commit();
                    // mProfile is replaced only after the preferences are written, so has_profile
                    // comes from the profile that was on screen, not from the response.
                    mProfile = new DirectoryProfile(directoryResponse.getResponseObj());
                    handleSaveProfile();
                    break;
            }
        }
    }

    private void handleNetworkError(Response response, NetError error) {
        EPOCLogger.e("ERROR: " + error);
        // Resetting the flag means a later Yes after a failed not-me save is not treated as
        // not-me.
        mIsSaveThisIsNotMe = false;
        hideLoadingIndicator();
        launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
    }

    private void handleUnclaimedPublicProfile() {
        FragmentManager fm = getSupportFragmentManager();
        SetupProfileFragment fragment = (SetupProfileFragment) fm
                .findFragmentById(R.id.setupprofileview);

        // Display flags are forced before setProfile so the fragment sees them.
        mProfile.setMedicalSchoolDisplay(true);
        mProfile.setGraduationYearDisplay(true);
        fragment.setProfile(mProfile);

        // Relies on mDataSourceId, which the caller set just before this call.
        updateMessage(mDataSourceId);

        mInitialized = true;
        hideLoadingIndicator();

        HashMap<String, Object> actions = new HashMap<>();
        actions.put("Datasource", mDataSourceId);

        // The view-appeared event is sent only once data is on screen, so it carries the fetched
        // Datasource rather than 0.
        PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryMatchedProfileView,
                actions);
    }

    private void handleSaveProfile() {
        // check if we need to do something special i.e. we've clicked the
        // This is not me button
        if (mIsSaveThisIsNotMe) {
            // The flag is cleared before navigation; both branches pass the server's returned
            // profile as a JSON string and finish this screen.
            mIsSaveThisIsNotMe = false;

            Intent intent = DirectoryUtils.getNavigation(this, SetupEpocDataActivity.class,
                    mProfile.toJSON().toString());
            startActivity(intent);
            finish();
        } else {
            Intent intent = DirectoryUtils.getNavigation(this, MyProfileActivity.class,
                    mProfile.toJSON().toString());
            startActivity(intent);
            finish();
        }
    }

    public void updateMessage(int datasourceId) {
        // Id 4 selects one message resource; any other id, 0 included, selects the other.
        if (datasourceId == 4) {
            mPublicSourcesText
                    .setText(R.string.directory_setup_profile_public_NPPES_data_edit_msg);
        } else {
            mPublicSourcesText.setText(R.string.directory_setup_profile_public_SKA_data_edit_msg);
        }

        // A transparent highlight keeps the text from being tinted when the link is tapped.
        mPublicSourcesText.setHighlightColor(Color.TRANSPARENT);
        String text = mPublicSourcesText.getText().toString();
        // Example: for "Data from public sources." the start is 10 and the end is 10 + 14 = 24, so
        // the span covers exactly the phrase.
        int startIndexOfLink = text.indexOf("public sources");
        // ClickableSpan only receives taps when the TextView uses LinkMovementMethod.
        mPublicSourcesText.setMovementMethod(LinkMovementMethod.getInstance());
        // The text is set again as SPANNABLE so the cast on the next line gets a Spannable buffer.
        mPublicSourcesText.setText(text, TextView.BufferType.SPANNABLE);
        Spannable mySpannable = (Spannable) mPublicSourcesText.getText();
        ClickableSpan myClickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // A new dialog is built on each tap; it lists two source lines, and its OK button
                // has no listener.
                StringBuilder publicSources = new StringBuilder();
                publicSources.append("- Physician's Database");
                publicSources.append("\n").append("- NPI Registry");
                PDAlertDialog.Builder alt_bld = new PDAlertDialog.Builder(
                        SetupPublicDataActivity.this);
                alt_bld.setTitle(R.string.directory_public_sources);
                alt_bld.setMessage(publicSources.toString());
                alt_bld.setPositiveButton(R.string.okButton, null);
                alt_bld.create()
                        .show(getSupportFragmentManager(), "public_sources_dialog");
            }
        };

        int endIndexOfLink = startIndexOfLink + "public sources".length();
        mySpannable.setSpan(myClickableSpan, startIndexOfLink, endIndexOfLink,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onBackPressed() {
        HashMap<String, Object> actions = new HashMap<>();
        actions.put("Datasource", mDataSourceId);
        PDBridge.getInstance().getCLTrackManager()
                .trackSelectedControl(CLConstants.CLView.DirectoryMatchedProfileView,
                        CLConstants.CLControl.CancelButton, actions);
        startActivity(DirectoryUtils.getNavigation(this, SetupSplashActivity.class, null));
        finish();
    }

    /**
     * Hides content, divider and buttons and shows progress; hideLoadingIndicator reverses all
     * four.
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
