/*
 * Shows the insurance list as a searchable multi-select list built on FilteredListActivity, with
 * the insurances the practice already accepts passed in and preselected. The accepted names arrive
 * as "acceptedInsuranceList" inside the "extraInfo" JSON, and on first launch they are also locked
 * so the user cannot change them. Each saved pick is sent to tracking, as a search when the search
 * box has text or as a plain selection otherwise, before the base class saves it.
 */
package com.melsanex.directory.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.data.adapters.FilterableMultiSelectAdaptor;
import com.melsanex.directory.data.filters.WordSearchFilter;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBInsurances;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticeInsurancesListActivity extends FilteredListActivity<DBInsurances> {

    private static final String SEARCH_INSURANCES_HINT = "Search insurances";

    @Override
    protected void createActivity(final Bundle savedInstanceState) {
        super.createActivity(savedInstanceState);

        final Intent intent = getIntent();

        ArrayList<String> statesList = null;
        try {
            // A malformed extra sets RESULT_CANCELED, shows a toast and finishes before any
            // selection is applied.
            final JSONObject data = new JSONObject(intent.getExtras().getString("extraInfo"));
            statesList = DirectoryUtils.getStringArrayList(data, "acceptedInsuranceList");
        } catch (JSONException e) {
            EPOCLogger.e("Could not get JSON parameter when adding a network.");
            setResult(RESULT_CANCELED);
            Toast.makeText(PracticeInsurancesListActivity.this, "An error occurred", Toast.LENGTH_LONG).show();
            PracticeInsurancesListActivity.this.finish();
            return;
        }

        //lock item selected and disable user from changing it.
        //But we need to do it only for first launch and not when the user restarts the screen
        if (savedInstanceState == null || savedInstanceState.isEmpty()) {
            mAdapter.lockAllItemsByName(statesList);
        }

        // Selection is applied on every creation, including restores, whereas locking happens only
        // on first launch.
        super.selectedItems(statesList);

        PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLView.DirectoryInsuranceView);
    }

    @Override
    protected FilterableMultiSelectAdaptor<DBInsurances> getAdapter(List<DBInsurances> filteredItemsList) {
        // Items are matched by WordSearchFilter, and the filter runs once with an empty query as
        // soon as the adapter is built.
        WordSearchFilter<DBInsurances> filter = new WordSearchFilter<DBInsurances>();
        FilterableMultiSelectAdaptor<DBInsurances> adapter = new FilterableMultiSelectAdaptor<DBInsurances>(this, filteredItemsList, filter);
        adapter.getFilter().filter("");
        return adapter;
    }

    @Override
    protected void save(DBInsurances insurance) {
        Map<String, Object> params = new HashMap<>();
        String searchText = mSearchBox.getText().toString();
        // Typed text turns the pick into a search event that carries the query; otherwise only the
        // insurance id is sent as a selection.
        if (searchText.length() > 0) {
            params.put("Text", searchText);
            params.put("insurance", insurance.getInsuranceId());
            PDBridge.getInstance().getCLTrackManager().trackSearch(CLView.DirectoryInsuranceView, params);
        } else {
            params.put("insurance", insurance.getInsuranceId());
            PDBridge.getInstance().getCLTrackManager().trackSelected(CLView.DirectoryInsuranceView, params);
        }
        // Tracking runs before the base save in both branches.
        super.save(insurance);
    }

    @Override
    protected List<DBInsurances> getSourceItems() {
        return DBInsurances.getInsurances();
    }

    @Override
    protected String getHint() {
        return SEARCH_INSURANCES_HINT;
    }

}
