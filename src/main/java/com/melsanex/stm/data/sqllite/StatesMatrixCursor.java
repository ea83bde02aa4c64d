/*
 * Reads a bundled JSON resource whose "states" array holds objects with "name" and "abbreviation".
 * It keeps the entries whose name and abbreviation both start with the given prefixes, ignoring
 * case, and returns them as a cursor with _id, name and abbrev columns, placed on its first row.
 * getName and getAbbreviation read the row the cursor is currently on.
 */
package com.melsanex.stm.data.sqllite;

import android.database.MatrixCursor;

import com.melsanex.epocutil.EPOCFileUtils;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.R;
import com.melsanex.stm.application.STAppControl;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  StatesMatrixCursor extends MatrixCursor {
	
	public static StatesMatrixCursor newInstance (String name, String abbrev){
		final String contents = EPOCFileUtils.readResourceFileToString(STAppControl.getInstance().getContext(), R.raw.states);
		StatesMatrixCursor cursor = null;
		try {
			JSONObject json = new JSONObject(contents);
			String[] columnNames = new String[] { "_id", "name", "abbrev" };
			cursor = new StatesMatrixCursor(columnNames);
			JSONArray states = json.getJSONArray("states");
			JSONObject state = null;
			// The _id column is the entry's index in the JSON array, not its position among the
			// matches, so ids skip when entries are filtered out.
			for (int i = 0; i < states.length(); i++) {
				state = states.getJSONObject(i);
				boolean nameFlag = true;
				boolean abbrevFlag = true;
				// A null or empty prefix leaves its flag true, so that filter accepts every entry.
				// A prefix "ne" accepts any name starting with "ne" in any case.
				if (name != null && name.length() != 0) {
					if (state.getString("name").toLowerCase()
							.startsWith(name.toLowerCase())) {
						nameFlag = true;
					} else {
						nameFlag = false;
					}
				}
				if (abbrev != null && abbrev.length() != 0) {
					if (state.getString("abbreviation").toLowerCase()
							.startsWith(abbrev.toLowerCase())) {
						abbrevFlag = true;
					} else {
						abbrevFlag = false;
					}
				}
				if (nameFlag && abbrevFlag) {
					cursor.addRow(new String[] { String.valueOf(i),state.getString("name"), state.getString("abbreviation") });
				}
			}
		} catch (JSONException e) {
			EPOCLogger.e("StatesMatrixCursor", "Error while creating object in newInstance()", e);
		} 
		// Positions the cursor so that the getters work without the caller moving it first. With
		// no matching rows, the cursor stays before the first row.
		cursor.moveToFirst();
		return cursor;
	}
	
	public StatesMatrixCursor(String[] columnNames) {
		super(columnNames);
	}
	public String getName (){
		return (getString(getColumnIndex("name")));
	}
	public String getAbbreviation (){
		return (getString(getColumnIndex("abbrev")));
	}
}
