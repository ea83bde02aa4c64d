/*
 * Offers the same specialty picker, but the list comes from the web service's primary specialties
 * instead of the local database. The loaded list is kept in the saved instance state, and a fetch
 * starts only when no list was restored. On success the adapter gets the new items, locks are
 * reapplied, the filter is reset and the search text re-set, then the content and keyboard are
 * shown; a parse failure or service error shows the no-network screen, and an OK result from that
 * screen fetches again.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.melsanex.directory.R;
import com.melsanex.directory.data.NoNetworkType;
import com.melsanex.directory.net.DirectoryResponse;
import com.melsanex.directory.net.DirectoryWebServiceManager;
import com.melsanex.directory.net.NetError;
import com.melsanex.directory.net.Response;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.net.data.NetworkTask;
import com.melsanex.directory.sqllite.data.DBSpecialty;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectSpecialtyInUseActivity extends SelectSpecialtyActivity {
    /**
     * Used both as the array key in the service response and as the Bundle key for the saved list.
     */
    private static final String SPECIALTIES_IN_USE_DATA_KEY = "specialties";

    /**
     * Empty means not yet loaded; a server answer with no specialties also leaves it empty, so the
     * next createActivity fetches again.
     */
    private ArrayList<DBSpecialty> mSpecialtiesInUse = new ArrayList<DBSpecialty>();

    private NetworkTask<PDBaseActivity> mGetSpecialtiesInUseTask = new NetworkTask<PDBaseActivity>(this, true) {
        @Override
        protected void performTask(final DirectoryWebServiceManager mgr) {
            // The list is hidden and the progress view shown until onSuccess or onError runs.
            findViewById(R.id.content).setVisibility(View.GONE);
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
            hideSoftKeyboard();

            mgr.getPrimarySpecialties(false);
        }

        @Override
        protected void onNoNetworkConnection() {
            launchNoNetworkFragment();
        }

        @Override
        protected void onSuccess(final Response response) {
            final DirectoryResponse resp = (DirectoryResponse) response;
            final JSONObject responseObj = resp.getResponseObj();
            try {
                mSpecialtiesInUse = DirectoryUtils.getSpecialtyArrayList(responseObj, SPECIALTIES_IN_USE_DATA_KEY);
                // Items are replaced before locks are reapplied, because locking looks up items by
                // name in the adapter.
                mAdapter.setItems(mSpecialtiesInUse);
                applySelectionsAndLocks();
                mAdapter.clearFilter();
                mAdapter.getFilter().filter("");
                // Setting the same text again lets any text listener on the box re-run the current
                // query against the new items.
                mSearchBox.setText(mSearchBox.getText().toString());

                findViewById(R.id.content).setVisibility(View.VISIBLE);
                findViewById(R.id.progress).setVisibility(View.GONE);
                View searchBox = findViewById(R.id.searchBox);
                searchBox.requestFocus();
                showSoftKeyboard(searchBox);
            }
            catch (JSONException e) {
                EPOCLogger.e("Unable to parse \"specialtiesInUse\" from response", e);
                // A parse failure goes through onError with a null NetError, so it shows the same
                // unavailable screen without the network log line.
                onError(response, null);
            }
        }

        @Override
        protected void onError(Response response, NetError nerr) {
            if (nerr != null) {
                EPOCLogger.e("Error calling \"specialtiesInUse\": " + nerr);
            }
            launchNoNetworkFragment(NoNetworkType.UNAVAILABLE);
        }
    };

	@Override
	protected void createActivity(final Bundle bundle) {
	    setTitle("Specialty");
		// Restored before super.createActivity so getSourceItems already returns the saved list
		// during base setup.
		if (bundle != null && bundle.containsKey(SPECIALTIES_IN_USE_DATA_KEY)) {
		    mSpecialtiesInUse = bundle.getParcelableArrayList(SPECIALTIES_IN_USE_DATA_KEY);
		}
		super.createActivity(bundle);
		
		// Nothing restored, so the specialties are fetched.
		if (mSpecialtiesInUse.isEmpty()) {
		    mGetSpecialtiesInUseTask.execute();
		}
	}

	@Override
	protected List<DBSpecialty> getSourceItems() {
	    return mSpecialtiesInUse;
	}
	
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // An empty list is not saved, so recreation fetches again.
        if (!mSpecialtiesInUse.isEmpty()) {
            outState.putParcelableArrayList(SPECIALTIES_IN_USE_DATA_KEY, mSpecialtiesInUse);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // An OK answer from the no-network screen retries the fetch; other results are not passed
        // on.
        if (resultCode == Activity.RESULT_OK && requestCode == RETURN_CODE_NONETWORK) {
            mGetSpecialtiesInUseTask.execute();
        }
    }
}
