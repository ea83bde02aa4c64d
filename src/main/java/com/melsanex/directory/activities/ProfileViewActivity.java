/*
 * Loads and shows one provider's public profile through DirectoryWebServiceManager, which reports
 * each reply to invocationDidFinish, where the response id picks the profile case or the favorites
 * case. mProfile is the shared state: it stays null until the profile reply arrives, and
 * updateButtons and updateInteractionState read it to enable the favorite and map buttons and to
 * pick the STM action. toggleFavorite sends an add or a remove based on the current flag, and the
 * flag is flipped only when the reply comes back. createActivity must fill in the provider
 * identity before getPublicProfile builds its parameters.
 */
package com.melsanex.directory.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentManager;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.data.DirectoryConstants.DirectoryResponseType;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.fragment.GenericProfileFragment;
import com.melsanex.directory.fragment.dialog.AuthenticationFailedDialog;
import com.melsanex.directory.integration.ColleagueStmOperationsFragment;
import com.melsanex.directory.integration.ColleagueStmOperationsFragment.StmInteractionState;
import com.melsanex.directory.integration.HostApp;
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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows another provider's public profile. The provider is named by "keyIdentifier",
 * "dataSourceId" and "name", passed as extras or inside the "extraInfo" JSON. The screen adds or
 * removes the provider as a favorite, opens the practice map and, in STM, offers the action that
 * fits the provider (message, connect, invite or edit). A favorites change is handed back to the
 * caller under "favoritesUpdate".
 */
public class ProfileViewActivity extends PDBaseActivity implements WebServiceInvocationListener {

	/**
	 * Lets createActivity find a fragment restored after recreation instead of adding a second
	 * one.
	 */
	private static final String STM_OPERATIONS_TAG = "stm_operations";

	private String mKeyIdentifier;
	/**
	 * Stays 0 when a plain-extras intent lacks the key, since Bundle.getInt defaults to 0; the
	 * request is still sent with that value.
	 */
	private int mDataSourceId;
	private DirectoryProfile mProfile;

	private GenericProfileFragment mProfileView;
	private ColleagueStmOperationsFragment mStmOperations;
	private Button mStmActionButton;
	private Button mFavoriteButton;
	private Button mMapButton;

	/**
	 * Created with this activity as its listener, so its replies come back through
	 * invocationDidFinish.
	 */
	private DirectoryWebServiceManager mWs = new DirectoryWebServiceManager(this);

	/**
	 * Uses the same keys that createActivity reads when no extraInfo JSON is given.
	 */
	public static Intent newProfileViewIntentForProfile(Context context, int dataSourceId, String keyIdentifier, String name) {
		Intent intent = new Intent(context, ProfileViewActivity.class);
		intent.putExtra("dataSourceId", dataSourceId);
		intent.putExtra("keyIdentifier", keyIdentifier);
		intent.putExtra("name", name);
		return intent;
	}

	@Override
	protected void createActivity(Bundle savedInstanceState) {
		super.createActivity(savedInstanceState);
		setContentView(R.layout.directory_profile_view);

		// When neither source is present, name, mKeyIdentifier and mDataSourceId keep their
		// defaults of null, null and 0, and the profile request is still made.
		String name = null;
		Bundle extras = getIntent().getExtras();
		// Favorites pass the provider as "extraInfo" JSON; search results and STM pass plain extras.
		if (intentExtraInfo != null) {
			// A malformed payload closes the screen at once; the return keeps the rest of the
			// setup, including the request, from running.
			try {
				JSONObject extraInfo = new JSONObject(intentExtraInfo);
				mKeyIdentifier = DirectoryUtils.getStringValue(extraInfo, "keyIdentifier");
				mDataSourceId = DirectoryUtils.getIntValue(extraInfo, "dataSourceId");
				name = DirectoryUtils.getStringValue(extraInfo, "name");
			} catch (JSONException e) {
				EPOCLogger.e("The physicians profile cannot be deserialized.");
				finish();
				return;
			}
		} else if (extras != null) {
			mKeyIdentifier = extras.getString("keyIdentifier");
			mDataSourceId = extras.getInt("dataSourceId");
			name = extras.getString("name");
		}
		getSupportActionBar().setTitle(name);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		FragmentManager fm = getSupportFragmentManager();
		mProfileView = (GenericProfileFragment) fm.findFragmentById(R.id.profileview);
		// The STM operations live in a headless fragment so they can use this activity; it
		// calls back updateInteractionState when the colleague data changes.
		if (PDBridge.getInstance().getHostApp() == HostApp.STM) {
			mStmOperations = (ColleagueStmOperationsFragment) fm.findFragmentByTag(STM_OPERATIONS_TAG);
			// Created only when no fragment was restored under the tag; the commit is
			// asynchronous, so the new instance is kept in the field rather than looked up later.
			if (mStmOperations == null) {
				mStmOperations = PDBridge.getInstance().getNewColleagueStmOperationsFragment();
				fm.beginTransaction().add(mStmOperations, STM_OPERATIONS_TAG).commit();
			}
		}

		mStmActionButton = (Button) findViewById(R.id.stm_action_btn);
		mFavoriteButton = (Button) findViewById(R.id.favorite_btn);
		mFavoriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavorite();
			}
		});
		mMapButton = (Button) findViewById(R.id.map_btn);
		mMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mapIt(v);
			}
		});
		// Runs while mProfile is still null, so both buttons start disabled.
		updateButtons();

		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(getViewName());
		// The loading indicator and the request come last, after every view the reply handler
		// touches has been found.
		getPublicProfile();
	}

	@Override
	public CLConstants.CLView getViewName() {
		return CLConstants.CLView.DirectoryProfileLookupView;
	}

	/**
	 * Shared by the profile lookup and the favorite add; the fixed platform values are sent as
	 * they stand.
	 */
	private HashMap<String, Object> getProviderParams() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("user", PDBridge.getInstance().getUsername());
		params.put("token", PDBridge.getInstance().getToken());
		params.put("platform", "15");
		params.put("platformCode", "ATEXT_ANDROID");
		params.put("keyIdentifier", mKeyIdentifier);
		params.put("dataSourceId", mDataSourceId);
		return params;
	}

	/**
	 * Offline, no request is made and mProfile stays null, so the buttons stay disabled.
	 */
	private void getPublicProfile() {
		if (DirectoryConstants.NetworkInfo.isConnected()) {
			showLoadingIndicator();
			mWs.getPublicProfile(getProviderParams(), false);
		} else {
			launchNoNetworkFragment();
		}
	}

	private void toggleFavorite() {
		if (!DirectoryConstants.NetworkInfo.isConnected()) {
			launchNoNetworkFragment();
			return;
		}
		// Disabled until the reply arrives, so repeated taps send no duplicate requests.
		mFavoriteButton.setEnabled(false);
		Map<String, String> props = new HashMap<String, String>();
		// A tracking label such as "abc:3" for keyIdentifier abc and dataSourceId 3.
		props.put("physician", mKeyIdentifier + ":" + mDataSourceId);
		// The stored flag picks the request; it is not flipped here, only when the favorites reply
		// arrives.
		if (mProfile.ismyFavorite()) {
			// Request body: {"favoriteContacts":[{"keyIdentifier":…,"dataSourceId":…}]}.
			JSONObject favoriteContact = new JSONObject();
			try {
				JSONObject favoritePair = new JSONObject();
				favoritePair.put("keyIdentifier", mKeyIdentifier);
				favoritePair.put("dataSourceId", mDataSourceId);
				favoriteContact.put("favoriteContacts", new JSONArray().put(favoritePair));
			} catch (JSONException e) {
				EPOCLogger.e("Error in forming JSON request" + e);
			}
			// The remove sends the JSON body built above, while the add below sends the same
			// parameters as the profile lookup.
			mWs.deleteFavoriteProfile(favoriteContact, false);
			PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.RemoveButton, props);
		} else {
			mWs.addFavoriteProfile(getProviderParams(), false);
			PDBridge.getInstance().getCLTrackManager().trackSelectedControl(getViewName(), CLConstants.CLControl.AddButton, props);
		}
	}

	public void mapIt(View view) {
		// Does nothing when the availability check fails; otherwise the practice fields go to the
		// map screen as one JSON string.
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
			startActivity(DirectoryUtils.getNavigation(this, PhysicianProfileMapActivity.class, new JSONObject(data).toString()));
		}
	}

	@Override
	public void invocationDidFinish(Response response, NetError error) {
		// A reply that arrives after the screen began closing is dropped, so no view or result is
		// touched.
		if (isFinishing()) {
			return;
		}
		hideLoadingIndicator();
		// Any error leaves mProfile as it was; an authentication failure shows a dialog, and every
		// other error shows the unavailable screen.
		if (error.errorOccurred()) {
			if (error.getErrorCode() == NetError.NetErrorCode.EpocAuthFailedError) {
				new AuthenticationFailedDialog().show(getSupportFragmentManager(), "auth_failed_dialog");
			} else {
				EPOCLogger.e("ERROR: " + error);
				launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
			}
		} else {
			// The cast assumes that every reply to this listener is a DirectoryResponse.
			JSONObject responseObj = ((DirectoryResponse) response).getResponseObj();
			switch (response.getId()) {
			// 8: the public profile
			case DirectoryResponseType.RESPONSE_GET_PROFILE:
				mProfile = new DirectoryProfile(responseObj, "userPublicProfile");
				mProfileView.setProfile(mProfile);
				mInitialized = true;
				// Called here as well because the STM fragment may have been attached before the
				// profile existed, and the action depends on both.
				updateInteractionState();
				break;
			// 20: the favorites list after an add or a remove
			case DirectoryResponseType.RESPONSE_GET_FAVORITE_RESULT:
				// Example: the provider is not a favorite, a tap sends an add, this reply flips
				// the flag to true, and updateButtons below shows "Remove Favorite".
				mProfile.setmyFavorite(!mProfile.ismyFavorite());
				Intent result = new Intent();
				result.putExtra("favoritesUpdate", responseObj.toString());
				// Each later toggle replaces the result, so the caller gets the latest favorites
				// list when this screen finishes.
				setResult(RESULT_OK, result);
				break;
			}
		}
		// Runs on errors too, which re-enables the favorite button that toggleFavorite disabled,
		// provided a profile has loaded.
		updateButtons();
	}

	private void updateButtons() {
		mFavoriteButton.setEnabled(mProfile != null);
		mMapButton.setEnabled(mProfile != null);
		if (mProfile != null) {
			mFavoriteButton.setText(mProfile.ismyFavorite() ? "Remove Favorite" : "Add Favorite");
		}
	}

	/**
	 * Shows the STM action that fits the provider now; hidden outside STM, before the profile
	 * has loaded and for providers who cannot be messaged.
	 */
	public void updateInteractionState() {
		if (mStmOperations == null || mProfile == null) {
			mStmActionButton.setVisibility(View.GONE);
			return;
		}
		// Final so that the click listener below acts on the state computed in this call; the next
		// call installs a new listener.
		final StmInteractionState state = mStmOperations.getStmInteractionState(mProfile.getUserId());
		mStmActionButton.setVisibility(View.VISIBLE);
		switch (state) {
		case CHATTABLE:
			mStmActionButton.setText("Message");
			break;
		case CONNECTABLE:
			mStmActionButton.setText("Connect");
			break;
		case MANUALLY_INVITABLE:
			mStmActionButton.setText("Invite");
			break;
		case EDITABLE:
			mStmActionButton.setText("Edit Profile");
			break;
		default:
			// Any other state hides the button, and its click does nothing.
			mStmActionButton.setVisibility(View.GONE);
			break;
		}
		mStmActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (state) {
				case CHATTABLE:
					mStmOperations.startConversation(mProfile.getUserId());
					break;
				case CONNECTABLE:
					// Connecting needs the whole profile and the provider identity besides the
					// activity, unlike the other actions.
					mStmOperations.startConnectColleague(ProfileViewActivity.this, mProfile, mDataSourceId, mKeyIdentifier, getViewName());
					break;
				case MANUALLY_INVITABLE:
					mStmOperations.startManualInviteColleague(ProfileViewActivity.this);
					break;
				case EDITABLE:
					startActivity(DirectoryUtils.getNavigation(ProfileViewActivity.this, MyProfileActivity.class, null));
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Swaps the spinner and the content, so the profile is hidden while a request runs;
	 * hideLoadingIndicator undoes it.
	 */
	private void showLoadingIndicator() {
		findViewById(R.id.progress).setVisibility(View.VISIBLE);
		findViewById(R.id.scroll_view).setVisibility(View.GONE);
	}

	private void hideLoadingIndicator() {
		findViewById(R.id.progress).setVisibility(View.GONE);
		findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
	}
}
