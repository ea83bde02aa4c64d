/*
 * Maps one row of the STATE table (id, name and abbreviation) to an object that can be written as
 * ContentValues, passed in a Parcel, and shown by name. The static helpers read the table through
 * the DirectoryDAO held by DirectorySetup. They return an empty list or null when the database is
 * not open. Two more helpers apply a DbStoreList's JSON array of rows to a given DAO, as inserts
 * or as deletes by id.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.sqllite.DirectoryDAO;

import java.util.ArrayList;

import org.json.JSONArray;

public class DBState implements DbBaseData, Parcelable, Named {
	private String mSid, mName, mAbbr;
	public static final Parcelable.Creator<DBState> CREATOR = new Parcelable.Creator<DBState>() {
		@Override
		public DBState createFromParcel(Parcel source) {
			return new DBState(source);
		}

		@Override
		public DBState[] newArray(int size) {
			return new DBState[size];
		}
	};

	public DBState(String sid, String name, String abbr) {
		mSid = sid;
		mName = name;
		mAbbr = abbr;
	}

	/**
	 * Reads the current cursor row using the same three column names that getContentData writes,
	 * so the cursor must already be positioned on a row.
	 */
	public DBState(Cursor cur) {
		mSid = cur.getString(cur.getColumnIndex("STATE_ID"));
		mName = cur.getString(cur.getColumnIndex("STATE_NAME"));
		mAbbr = cur.getString(cur.getColumnIndex("STATE_ABBREV"));
	}

	/**
	 * Reads the fields in the order writeToParcel writes them; changing one order without the
	 * other swaps values between fields.
	 */
	private DBState(Parcel in) {
		mSid = in.readString();
		mName = in.readString();
		mAbbr = in.readString();
	}

	public ContentValues getContentData() {
		ContentValues state = new ContentValues();
		state.put("STATE_ID", mSid);
		state.put("STATE_NAME", mName);
		state.put("STATE_ABBREV", mAbbr);
		return state;
	}

	public String getSid() {
		return mSid;
	}

	public String getName() {
		return mName;
	}

	public String getAbbr() {
		return mAbbr;
	}

	/**
	 * Collects every STATE row into a new list, querying with no selection and STATE_NAME as the
	 * last argument. Returns an empty list when the database is not open, no cursor comes back, or
	 * the table has no rows.
	 */
	public static ArrayList<DBState> getStates() {
		ArrayList<DBState> states = new ArrayList<DBState>();
		if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
			Cursor c = DirectorySetup.getInstance().getDirectoryDAO()
					.getTableCursor("STATE", null, "STATE_NAME");
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						do {
							DBState state = new DBState(c);
							states.add(state);
						} while (c.moveToNext());
					}
				} finally {
					// Closing in finally releases the cursor even if building a DBState throws
					// partway through the rows.
					c.close();
				}
			}
		}
		return states;
	}

	/**
	 * Returns null when the database is closed, no cursor is returned or no row matches; if
	 * several rows share the name, only the first row's abbreviation is used.
	 */
	public static String getStateAbbr(String stateName) {

		DBState state = null;

		if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
			// The name is quoted with sqlEscapeString, so O'Hare becomes 'O''Hare'. A null name
			// becomes the text null and so only matches a row whose name is that literal string.
			Cursor c = DirectorySetup.getInstance().getDirectoryDAO()
					.getTableCursor("STATE",
							"STATE_NAME=" + DatabaseUtils.sqlEscapeString(String.valueOf(stateName)), null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						state = new DBState(c);
					}
				} finally {
					c.close();
				}

			}
		}
		return state != null ? state.getAbbr() : null;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mSid);
		dest.writeString(mName);
		dest.writeString(mAbbr);
	}

	/**
	 * Each element of the JSON array must itself be an array of [id, name, abbr] strings. Any
	 * parse or insert exception stops the loop at that element and is only printed, after earlier
	 * elements have already gone to insertData.
	 */
	public static void pushStateToDB(DbStoreList states, DirectoryDAO dao) {
		try {
			JSONArray stateArray = new JSONArray(states.getJson());
			if (stateArray.length() > 0) {
				for (int i = 0; i < stateArray.length(); i++) {
					dao.insertData(new DBState(stateArray.getJSONArray(i).getString(0), stateArray.getJSONArray(i).getString(1), stateArray.getJSONArray(i).getString(2)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes by the STATE_ID at position 0 of each inner array, bound as a parameter; the other
	 * positions are ignored, and a failure ends the loop as in pushStateToDB.
	 */
	public static void removeStateFromDB(DbStoreList states, DirectoryDAO dao) {
		try {
			JSONArray stateArray = new JSONArray(states.getJson());
			if (stateArray.length() > 0) {
				for (int i = 0; i < stateArray.length(); i++) {
					dao.getSqlLiteDatabase().delete("STATE", "STATE_ID=?", new String[] { stateArray.getJSONArray(i).getString(0) });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String toString() {
		// For id "12" and name "Texas" this gives "12:Texas"; the abbreviation is left out.
		return mSid + ":" + mName;
	}

	@Override
	public String getTableName() {
		// Must match the table name used by the static queries and deletes in this class.
		return "STATE";
	}

	@Override
	public String getDisplayName() {
		return mName;
	}
}
