/*
 * Shows a searchable multi-select list of specialties read from the local database, matched word
 * by word. The search box accepts only ASCII letters and spaces. Each time the base class applies
 * selections and locks, the specialty named under "specialty" in the launch intent's "extraInfo"
 * JSON is also locked. Saves are reported to analytics as searches or selections before the base
 * class saves them, and the up button is reported as a cancel; SelectSpecialtyInUseActivity reuses
 * all of this with a list loaded from the network.
 */
package com.melsanex.directory.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.MenuItem;

import com.melsanex.cl.CLConstants;
import com.melsanex.cl.CLConstants.CLView;
import com.melsanex.directory.data.adapters.FilterableMultiSelectAdaptor;
import com.melsanex.directory.data.filters.WordSearchFilter;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.data.DBSpecialty;
import com.melsanex.directory.util.CharacterInputFilter;
import com.melsanex.directory.util.Strings;
import com.melsanex.logger.EPOCLogger;
import com.google.common.base.CharMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectSpecialtyActivity extends FilteredListActivity<DBSpecialty> {
	
	private static final String SEARCH_SPECIALTIES_HINT = "search specialties";

	@Override
	protected void createActivity(final Bundle bundle) {
		super.createActivity(bundle);
		
		PDBridge.getInstance().getCLTrackManager().trackViewAppeared(CLView.DirectorySpecialityView);
	}
	 
	@Override
	protected FilterableMultiSelectAdaptor<DBSpecialty> getAdapter(final List<DBSpecialty> sourceItems) {
		FilterableMultiSelectAdaptor<DBSpecialty> adaptor = new FilterableMultiSelectAdaptor<DBSpecialty>(this, sourceItems);
		adaptor.setFilter(new WordSearchFilter<DBSpecialty>());
		// An empty filter shows every specialty until the user types.
		adaptor.getFilter().filter("");
		
		return adaptor;
	}

	@Override
	protected List<DBSpecialty> getSourceItems() {
		return DBSpecialty.getSpecialties();
	}

	@Override
	protected String getHint() {
		return SEARCH_SPECIALTIES_HINT;
	}
	
	@Override
	protected InputFilter getSearchInputFilter() {
	    // JAVA_LETTER and ASCII together match only a-z and A-Z, and the space is added: "e" and "
	    // " match, while "é", "-" and "3" do not.
	    return new CharacterInputFilter(CharMatcher.JAVA_LETTER.and(CharMatcher.ASCII).or(CharMatcher.is(' ')));
	}

	@Override
	protected void save(DBSpecialty specialty) {
		
		Map<String, Object> cl = new HashMap<String, Object>();
		String text = this.mSearchBox.getText().toString();
		// Non-empty search text means the choice came from a search, so the text goes with the
		// specialty id; otherwise a plain selection is reported.
		if (text.length() > 0) {
			cl.put("Text", text);
			cl.put("speciality", specialty.getSpecialtyId());
			PDBridge.getInstance().getCLTrackManager().trackSearch(CLView.DirectorySpecialityView, cl);
		}else{
			cl.put("speciality", specialty.getSpecialtyId());
			PDBridge.getInstance().getCLTrackManager().trackSelected(CLView.DirectorySpecialityView, cl);
		}
		
		// The base save runs last, after the event is sent.
		super.save(specialty);
	}
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
		 if (item.getItemId() == android.R.id.home) {
			 PDBridge.getInstance().getCLTrackManager().trackSelectedControl(CLConstants.CLView.DirectorySpecialityView,CLConstants.CLControl.CancelButton);
		 }
		 return super.onOptionsItemSelected(item);
	 }
	 
	@Override
	protected void applySelectionsAndLocks() {
		// The base class applies its selections first; the lock below then adds the earlier
		// specialty.
		super.applySelectionsAndLocks();
		
		// Search for the previous specialty to lock
		
		Intent data = getIntent();
		try {
			String specialtyToLockString = DirectoryUtils.getStringValue(new JSONObject(data.getExtras().getString("extraInfo")), "specialty");
			// A missing or empty "specialty" value locks nothing.
			if (!Strings.isNullOrEmpty(specialtyToLockString)) {
				List<String> specialtyToLock = new ArrayList<String>();
				specialtyToLock.add(specialtyToLockString);

				mAdapter.lockAllItemsByName(specialtyToLock);
			}
		} catch (JSONException e) {
			EPOCLogger.e("Could not get JSON parameter when selecting previous specialty. Unable to lock previous specialty.");
		}

	}

}
