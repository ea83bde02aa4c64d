/*
 * Lets the user pick languages from the stored language list, with filtering and multi-select
 * behaviour coming from FilteredListActivity. Names of languages already chosen arrive as a JSON
 * string in the extraInfo extra under selectedLanguages. They are locked in the adapter on a fresh
 * start and again whenever applySelectionsAndLocks runs. Each save records an analytics event
 * before the base save.
 */
package com.melsanex.directory.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import com.melsanex.cl.CLConstants;
import com.melsanex.directory.data.adapters.FilterableMultiSelectAdaptor;
import com.melsanex.directory.data.filters.WordSearchFilter;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBLanguage;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An Activity that lists all languages
 */

public class EditBasicLanguageActivity extends FilteredListActivity<DBLanguage> {

	private static final String SEARCH_LANGUAGES_HINT = "Search languages";

	@Override
	protected void createActivity(Bundle savedInstanceState) {

		super.createActivity(savedInstanceState);
		Intent intent = getIntent();

		ArrayList<String> selectedItemsNameList = null;

		// A malformed extraInfo string cancels the screen with a toast, and the return stops the
		// rest of setup on the finishing activity.
		try {
			JSONObject obj = new JSONObject(intent.getExtras().getString("extraInfo"));
			selectedItemsNameList = DirectoryUtils.getStringArrayList(obj, "selectedLanguages");
		} catch (JSONException jsonExp) {
			EPOCLogger.e("Could not get JSON parameter when adding languages.");
			setResult(Activity.RESULT_CANCELED);
			Toast.makeText(EditBasicLanguageActivity.this, "An error occurred", Toast.LENGTH_LONG).show();
			EditBasicLanguageActivity.this.finish();
			return;
		}

		// Locks are applied here only on a fresh start, not when state is being restored.
		if(savedInstanceState == null || savedInstanceState.isEmpty()){
			mAdapter.lockAllItemsByName(selectedItemsNameList);    
		}
		// Hands the chosen names to the base class on both a fresh start and a restore.
		super.selectedItems(selectedItemsNameList);
		
		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLConstants.CLView.DirectoryLanguagesView);
	}

	@Override
	protected FilterableMultiSelectAdaptor<DBLanguage> getAdapter(List<DBLanguage> languages) {

		final FilterableMultiSelectAdaptor<DBLanguage> adapter = new FilterableMultiSelectAdaptor<DBLanguage>(EditBasicLanguageActivity.this,
				languages);
		adapter.setFilter(new WordSearchFilter<DBLanguage>());
		// Starts one filter pass with an empty query before the adapter is returned.
		adapter.getFilter().filter("");
		return adapter;
	}

	@Override
	protected void save(DBLanguage baseLanguage){
		Map<String, Object> valuesMap = new HashMap<String, Object>();
		String searchKey = mSearchBox.getText().toString();
		// With a query typed, the pick is tracked as a search carrying the query and language id;
		// otherwise it is tracked as a plain selection with the id only.
		if(searchKey.length() > 0 ){
			valuesMap.put("Text", searchKey);
			valuesMap.put("language", baseLanguage.getLid());
			PDBridge.getInstance().getCLTrackManager().trackSearch(CLConstants.CLView.DirectoryLanguagesView, valuesMap);

		} else{
			valuesMap.put("language", baseLanguage.getLid());
			PDBridge.getInstance().getCLTrackManager().trackSelected(CLConstants.CLView.DirectoryLanguagesView, valuesMap);
		}
		super.save(baseLanguage);

	}
	
	@Override
	protected String getHint() {

		return SEARCH_LANGUAGES_HINT;
	}

	@Override
	protected List<DBLanguage> getSourceItems() {

		return DBLanguage.getLanguages();
	}


	@Override
	protected void applySelectionsAndLocks()
	{
		// Runs base selection and locking first, then locks the previously chosen names again.
		super.applySelectionsAndLocks();
		Intent intent = getIntent();
		try
		{
			JSONObject obj = new JSONObject(intent.getExtras().getString("extraInfo"));
			// Reads selectedLanguages as a list here, as createActivity does.
			List<String> selectedItemsNameList = DirectoryUtils.getStringArrayList(obj, "selectedLanguages");

			// A null or empty list is skipped, so no lock call is made.
			if(selectedItemsNameList != null && selectedItemsNameList.isEmpty() == false)
			{
				mAdapter.lockAllItemsByName(selectedItemsNameList);
			}
		}
		catch(JSONException jsonExp)
		{
			EPOCLogger.e("Could not get JSON parameter when selecting previous specialty. Unable to lock previous specialty.");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false without calling super, so no menu item is consumed here and the base class
		// handling is bypassed.
		return false;
	}
}
