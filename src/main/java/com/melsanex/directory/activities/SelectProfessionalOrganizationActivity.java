/*
 * Shows a searchable multi-select list of professional organizations read from the local database.
 * The launch intent's "extraInfo" JSON string supplies the organizations chosen before, which are
 * checked and, on a fresh start, locked, plus a "selectedOrganizations" value that is locked each
 * time the base class reapplies selections and locks. Each save is reported to analytics, as a
 * search when the search box has text and as a selection otherwise, before the base class saves
 * it.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.R;
import com.melsanex.directory.data.adapters.FilterableMultiSelectAdaptor;
import com.melsanex.directory.data.filters.WordSearchFilter;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBProfessionalOrganization;
import com.melsanex.directory.util.Strings;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectProfessionalOrganizationActivity extends FilteredListActivity<DBProfessionalOrganization> {

	@Override
	protected void createActivity(final Bundle bundle) {
		super.createActivity(bundle);

		// Search the extras for the previously selected organizations and (if
		// necessary) re-check them in the List.

		Intent data = getIntent();
		ArrayList<String> preselectedOrganization = null;
		try {
			// Unparseable "extraInfo" ends the screen with RESULT_CANCELED and an error toast,
			// since the preselection cannot be rebuilt.
			preselectedOrganization = DirectoryUtils.getStringArrayList(new JSONObject(data.getExtras().getString("extraInfo")), "professionalOrganizations");
		} catch (JSONException e) {
			EPOCLogger.e("Could not get JSON parameter when adding organizations.");
			setResult(Activity.RESULT_CANCELED);
			Toast.makeText(this, "An error occurred", Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// A null or empty bundle means a fresh start, so the earlier choices are locked only then.
		if (bundle == null || bundle.isEmpty()) {
			mAdapter.lockAllItemsByName(preselectedOrganization);
		}

		// Earlier choices are checked by name on every start, fresh or restored.
		super.selectedItems(preselectedOrganization);

		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLView.DirectoryProfessionalOrganizationView);
	}

	@Override
	protected FilterableMultiSelectAdaptor<DBProfessionalOrganization> getAdapter(final List<DBProfessionalOrganization> sourceItems) {
		FilterableMultiSelectAdaptor<DBProfessionalOrganization> adaptor = new FilterableMultiSelectAdaptor<DBProfessionalOrganization>(this, sourceItems);
		adaptor.setFilter(new WordSearchFilter<DBProfessionalOrganization>());
		// Filtering with "" makes the full list visible before anything is typed.
		adaptor.getFilter().filter("");

		return adaptor;
	}

	@Override
	protected List<DBProfessionalOrganization> getSourceItems() {
		return DBProfessionalOrganization.getOrganizations();
	}

	@Override
	protected void save(DBProfessionalOrganization professionalOrganization) {
		Map<String, Object> cl = new HashMap<String, Object>();
		String text = this.mSearchBox.getText().toString();
		// Typed text turns the event into a search that records both the text and the organization
		// id.
		if (text.length() > 0) {
			cl.put("Text", text);
			cl.put("organization", professionalOrganization.getOrganizationId());
			PDBridge.getInstance().getCLTrackManager().trackSearch(CLView.DirectoryProfessionalOrganizationView, cl);
		} else {
			cl.put("organization", professionalOrganization.getOrganizationId());
			PDBridge.getInstance().getCLTrackManager().trackSelected(CLView.DirectoryProfessionalOrganizationView, cl);
		}

		// The base save runs after tracking, so tracking runs even if the base class ends the
		// screen.
		super.save(professionalOrganization);
	}

	@Override
	protected String getHint() {
		return getResources().getString(R.string.professional_org_search_box_hint);
	}

	@Override
	protected void applySelectionsAndLocks() {
		// Base selections and locks are applied first; the lock below is added on top of them.
		super.applySelectionsAndLocks();

		// Search for the previously selected organization to lock

		Intent data = getIntent();
		try {
			String organizationToLockString = DirectoryUtils.getStringValue(new JSONObject(data.getExtras().getString("extraInfo")),
					"selectedOrganizations");
			if (!Strings.isNullOrEmpty(organizationToLockString)) {
				List<String> organizationToLock = new ArrayList<String>();
				// Wrapped in a one-element list because lockAllItemsByName takes a list of names.
				organizationToLock.add(organizationToLockString);

				mAdapter.lockAllItemsByName(organizationToLock);
			}
		} catch (JSONException e) {
			EPOCLogger.e("Could not get JSON parameter when selecting previous specialty. Unable to lock previous specialty.");
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for every item skips the base class's menu handling, including the up
		// button.
		return false;
	}
}
