/*
 * Converts medical-school state records between the MED_SCHOOL_STATE table (through Cursor and
 * ContentValues), Android parcels and server JSON. pushMedStatesToDB replaces the table from a
 * response's "medschoolstates" objects, pushMedStateToDB adds rows from a DbStoreList of
 * positional arrays, and removeStateFromDB deletes rows by id. getMedStates reads every row back
 * sorted by state name. Each static writer catches every exception and only prints its stack
 * trace, so a failed sync is not reported to the caller.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.sqllite.DirectoryDAO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basic simple object to hold medical state info
 */
public class DBMedState implements DbBaseData, Parcelable, Named {
    private String mSid;
    private String mName;
    /**
     * Null for rows built from the "medschoolstates" response, since pushMedStatesToDB passes null
     * for it.
     */
    private String mDisplayOrder;

    public static final Parcelable.Creator<DBMedState> CREATOR = new Creator<DBMedState>() {

        @Override
        public DBMedState createFromParcel(Parcel source) {
            return new DBMedState(source);
        }

        @Override
        public DBMedState[] newArray(int size) {
            return new DBMedState[size];
        }
    };

    /**
     * Constructor to create a sid, name object
     * 
     * 
     * @param sid
     * @param name
     * @param displayOrder
     */
    public DBMedState(String sid, String name, String displayOrder) {
        mSid = sid;
        mName = name;
        mDisplayOrder = displayOrder;
    }

    /**
     * Constructor used with a record from the DB to create object
     * 
     * @param c
     *            record found in the sqllite DB
     */
    public DBMedState(Cursor c) {
        // The cursor must include these three columns; an absent one gives index -1 and reading it
        // throws.
        mSid = c.getString(c.getColumnIndex("MED_SCHOOL_STATE_ID"));
        mName = c.getString(c.getColumnIndex("STATE_NAME"));
        mDisplayOrder = c.getString(c.getColumnIndex("DISPLAY_ORDER"));
    }

    
    /**
     * Keys match the columns read by the Cursor constructor, so an inserted row reads back into
     * the same field values.
     */
    @Override
	public ContentValues getContentData() {
		ContentValues cv = new ContentValues();
	    cv.put("MED_SCHOOL_STATE_ID", mSid);
	    cv.put("STATE_NAME", mName);
	    cv.put("DISPLAY_ORDER", mDisplayOrder);
	    return cv;
	}

	public String getSid() {
        return mSid;
    }

    public String getName() {
        return mName;
    }

    public String getDisplayOrder() {
        return mDisplayOrder;
    }

    public String toString() {
        return mName;
    }

    /**
     * Reads in the order writeToParcel writes (sid, name, display order); both methods must change
     * together.
     */
    private DBMedState(Parcel source) {
        mSid = source.readString();
        mName = source.readString();
        mDisplayOrder = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSid);
        dest.writeString(mName);
        dest.writeString(mDisplayOrder);
    }

    public static void pushMedStatesToDB(JSONObject response, DirectoryDAO dao) {
        // parse the json for the medschoolstates data
        try {
            JSONArray jsonStates = response.getJSONArray("medschoolstates");
            int statesLength = jsonStates.length();
            // Existing states are deleted only when the response holds at least one entry, so an
            // empty array keeps the current table.
            if (statesLength > 0) {
                // delete all the existing states
                dao.deleteMedStates();
                for (int i = 0; i < statesLength; i++) {
                    // A non-object element throws on this cast; the outer catch then stops the
                    // loop, so the table keeps only the states inserted before the failure.
                    JSONObject jsonStateObj = (JSONObject) jsonStates.get(i);
                    if (jsonStateObj != null) {
                        DBMedState state = new DBMedState(jsonStateObj.getString("stateId"), jsonStateObj.getString("state"), null);
                        dao.insertData(state);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public method to return a list of state IDs and names
     * 
     * @return list of states
     */
    public static ArrayList<DBMedState> getMedStates() {
        ArrayList<DBMedState> states = new ArrayList<DBMedState>();
        DirectoryDAO dao = DirectorySetup.getInstance().getDirectoryDAO();
        if (dao.isDbOpened()) {
            // With no where clause every row is returned, ordered by STATE_NAME; unlike the
            // country list, no fixed entry is added, so the result is empty when the DB is closed
            // or the table has no rows.
            Cursor c = dao.getTableCursor("MED_SCHOOL_STATE", null, "STATE_NAME");
            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            DBMedState state = new DBMedState(c);
                            states.add(state);
                        }
                        while (c.moveToNext());
                    }
                }
            }
            finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return states;
    }

    /**
     * Inserts medical states into local DB.
     * 
     * @param storeListCollection
     *            json of medical states to insert
     * @param dao
     *            the dao
     */
    public static void pushMedStateToDB(DbStoreList storeListCollection, DirectoryDAO dao) {
        try {
            JSONArray jsonData = new JSONArray(storeListCollection.getJson());
            if (jsonData.length() > 0) {
                for (int i = 0; i < jsonData.length(); i++) {
                    // Each element must be an array read by position as [id, name, displayOrder];
                    // nothing is deleted first, and the first malformed element skips all later
                    // ones.
                    DBMedState recData = new DBMedState(jsonData.getJSONArray(i).getString(0), jsonData.getJSONArray(i).getString(1), jsonData.getJSONArray(i).getString(2));
                    dao.insertData(recData);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that removes all medical states from a JSON data list
     * 
     * @param storeListCollection
     *            JSON to delete
     * @param dao
     *            dao
     */
    public static void removeStateFromDB(DbStoreList storeListCollection, DirectoryDAO dao) {
        try {
            JSONArray jsonData = new JSONArray(storeListCollection.getJson());
            if (jsonData.length() > 0) {
                for (int i = 0; i < jsonData.length(); i++) {
                    // The id at position 0 is a bound argument rather than part of the SQL text;
                    // ids not present delete nothing.
                    dao.getSqlLiteDatabase().delete("MED_SCHOOL_STATE", "MED_SCHOOL_STATE_ID=?", new String[] { jsonData.getJSONArray(i).getString(0) });
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTableName() {
        return "MED_SCHOOL_STATE";
    }

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public String getDisplayName() {
		return mName;
	}
}
