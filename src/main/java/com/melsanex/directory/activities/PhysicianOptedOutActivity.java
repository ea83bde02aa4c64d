/*
 * Shows an opted-out physician's profile built from a JSON "extraInfo" extra and lets the user
 * remove that physician from favorites. removeProfile runs the mFavoritePhysician network task,
 * which sends a delete request for the key identifier and data source id read in createActivity
 * and records a tracking event. On success it returns the server's updated favorites as a
 * RESULT_OK extra and finishes; on error it shows the no-network screen.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.R;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.net.data.NetworkTask;
import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhysicianOptedOutActivity extends PDBaseActivity {

	private Button mRemoveButton;

	private boolean mIsNavFromSearchProfile;
	
	// Physician profile information
	private String mKeyIdentifier;
	private int mDataSourceId;
	
	private volatile JSONObject mFavoritesUpdate;
	
    @Override
    protected void createActivity(Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);
        
        final Bundle extras = getIntent().getExtras();
        String physName = null;
        // With no extras the fields keep their defaults (null key, id 0, false), so the plain
        // layout is shown with a null title.
        if (extras != null && extras.containsKey("extraInfo")) {
        	try {
				final JSONObject extraInfo = new JSONObject(extras.getString("extraInfo"));
				physName = DirectoryUtils.getStringValue(extraInfo, "name");
				mKeyIdentifier = DirectoryUtils.getStringValue(extraInfo, "keyIdentifier");
				mDataSourceId = DirectoryUtils.getIntValue(extraInfo, "dataSourceId");
				mIsNavFromSearchProfile = DirectoryUtils.getBooleanValue(extraInfo, "fromSearchProfile");
			} catch (JSONException e) {
				EPOCLogger.e("The physicians profile cannot be deserialized.");
				finish();
				return;
			}
        }
        
		final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);	
        actionBar.setDisplayShowHomeEnabled(false);
        
        // The search-profile layout keeps the existing action bar title; only the plain layout
        // shows the physician's name.
        if (mIsNavFromSearchProfile) {
        	setContentView(R.layout.directory_opted_out_profile_search);
        } else {
		    setContentView(R.layout.directory_opted_out_profile);
		    actionBar.setTitle(physName);
        }

        // Looked up after setContentView, since removeProfile uses it.
        mRemoveButton = (Button)findViewById(R.id.removeButton);
    }

    private NetworkTask<PDBaseActivity> mFavoritePhysician = new NetworkTask<PDBaseActivity>(this, true) {
		@Override
		protected void performTask(DirectoryWebServiceManager wsm) {
			final JSONArray favoriteArr = new JSONArray();
			final JSONObject favoritePair = new JSONObject();
			final JSONObject favoriteContact = new JSONObject();
			
	    	final Map<String, String> props = new HashMap<String, String>();
	    	// Tracking value joins key and source with a colon, e.g. key "K1" and source 7 give
	    	// "K1:7".
	    	props.put("physician", mKeyIdentifier + ":" + mDataSourceId);
			
			// Builds {"favoriteContacts":[{"keyIdentifier":..., "dataSourceId":...}]} as the
			// delete body.
			try {
				favoritePair.put("keyIdentifier", mKeyIdentifier);
				favoritePair.put("dataSourceId", mDataSourceId);
				favoriteArr.put(favoritePair);
				favoriteContact.put("favoriteContacts", favoriteArr);
			} catch (JSONException e) {
				EPOCLogger.e("Error in forming JSON request" + e);
			}
			// The delete request is sent first, then the removal is tracked.
			wsm.deleteFavoriteProfile(favoriteContact, false);
			PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.DirectoryProfileLookupView,
					CLConstants.CLControl.RemoveButton, props);
		}

		@Override
		protected void onNoNetworkConnection() {
			launchNoNetworkFragment();
		}

		@Override
		protected void onSuccess(Response response) {

			mFavoritesUpdate = ((DirectoryResponse)response).getResponseObj();

			// RESULT_OK and the favorites extra are set only for a non-null body; otherwise the
			// activity finishes with the default result, RESULT_CANCELED.
			if (mFavoritesUpdate != null) {
				final Intent returnIntent = new Intent();
				returnIntent.putExtra("favoritesUpdate", mFavoritesUpdate.toString());
				setResult(Activity.RESULT_OK, returnIntent);
			}
			finish();
		}

		@Override
		protected void onError(Response r, NetError e) {
			EPOCLogger.e("Error in removing physician's profile: " + e);
			launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
		}
	};    
    
    /**
     * The button is disabled before the task runs so repeated taps cannot send duplicate delete
     * requests.
     */
    public void removeProfile(View v) {
    	mRemoveButton.setClickable(false);
    	mFavoritePhysician.execute();
    }
}
