/*
 * Models a residency entry (id, name, graduation year, state) and moves it between server JSON,
 * the RESIDENCY SQLite table, parcels and outgoing JSON. A server list either replaces the whole
 * table, or arrives as arrays of positional arrays whose rows are inserted or deleted by id. Each
 * form carries a different subset of fields: the table holds id, name and state, while parcels and
 * outgoing JSON hold id, name and year. So the year is lost on a database round trip and the state
 * on a parcel round trip. Readers use the shared DAO and return empty results when the database is
 * not open.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.DirectoryDAO;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the resident names of the residency table.
 * 
 */

public class DBResidency implements DbBaseData, Parcelable, Named {

	/**
	 * Here store residency id
	 */
	private String mRid;
	
	/**
	 * Here store residency name
	 */
	private String mName;
	
	/**
	 * Here store residency graduation year
	 */
	private String mYear;
	
	/**
	 * Here store residency state
	 */
	private String mState;

	public DBResidency(final String rid, final String name, final String year, final String state) {
		mRid = rid;
		mName = name;
		mYear = year;
		mState = state;
	}
	
	public DBResidency(final JSONObject obj) {
		// Any exception while reading the keys is printed, and the field being read plus all later
		// ones stay null.
		try {
			mRid = DirectoryUtils.getStringValue(obj, "residencyId");
			mName = DirectoryUtils.getStringValue(obj, "residencyName");
			mYear = DirectoryUtils.getStringValue(obj, "graduationYear");
			mState = DirectoryUtils.getStringValue(obj, "residencyState");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public DBResidency(final Cursor cursor) {
        // Only id, name and state are read; mYear stays null because getContentData never writes a
        // year column.
        mRid = cursor.getString(cursor.getColumnIndex("RESIDENCY_ID"));
        mName = cursor.getString(cursor.getColumnIndex("RESIDENCY_NAME"));
        mState =cursor.getString(cursor.getColumnIndex("STATE"));
    }
	
	/**
	 * Id, name and state are written; year is never persisted through this method.
	 */
	public ContentValues getContentData() {
        ContentValues cv = new ContentValues();
        cv.put("RESIDENCY_ID", mRid);
        cv.put("RESIDENCY_NAME", mName);
        cv.put("STATE", mState);
        return cv;
    }

	public String getRid() {
		return mRid;
	}
	
	public String getName() {
		return mName;
	}

	public void setYear(String year) {
		this.mYear = year;
	}
	
	public String getYear() {
		return mYear;
	}
	
	
	public String toString() {
		// Debug text of all four fields, with null fields printed as the word null.
		return "{residencyId:" + mRid + " residencyName:" + mName + " graduationYear:"+ mYear + " residencyState:" + mState+ "}";
	}
	
	@Override
	public String getDisplayName() {
		return mName;
	}
	
	public JSONObject getJSON() {
		// The outgoing object carries id, name and year only; the state is not included.
		final Map<String, String> iMap = new HashMap<String, String>();
		iMap.put("residencyId", mRid);
		iMap.put("residencyName", mName);
		iMap.put("graduationYear", mYear);
		return new JSONObject(iMap);
	}
	
	public static JSONArray getResidencyList(final List<DBResidency> residencies) {
		final List<JSONObject> iList = new ArrayList<JSONObject>();
		// Keeps the list order, with one object per residency built by getJSON.
		for (DBResidency d : residencies) {
			iList.add(d.getJSON());
		}
		return new JSONArray(iList);
	}
	
	
	public String getState(){
		return mState;
	}

	public static final Parcelable.Creator<DBResidency> CREATOR = new Parcelable.Creator<DBResidency>() {
		public DBResidency createFromParcel(final Parcel in) {
			return new DBResidency(in);
		}

		public DBResidency[] newArray(final int size) {
			return new DBResidency[size];
		}
	};

	private DBResidency(final Parcel in) {
		// Reads strings in the same order writeToParcel writes them; the state is not parcelled
		// and comes back null.
		mRid = in.readString();
		mName = in.readString();
		mYear = in.readString();
	}
	
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int arg1) {
		dest.writeString(mRid);
		dest.writeString(mName);
		dest.writeString(mYear);
	}
	
	public static void pushResidenciesToDB(final JSONObject obj, final DirectoryDAO directoryDAO) {
		try {
			EPOCLogger.d("residencies = " + obj.toString());
			JSONArray residencies = obj.getJSONArray("residencies");
			// The table is cleared only when the server list has entries, so an empty list keeps
			// the existing rows. If a later entry fails, the table is left cleared with only the
			// rows inserted before that entry.
			if (residencies.length() > 0) {
				directoryDAO.deleteResidencies();
				for (int i = 0; i < residencies.length(); i++) {
					// An element that is not a JSONObject throws ClassCastException, which is
					// caught below and ends the loop.
					JSONObject obj1 = (JSONObject) residencies.get(i);
					if (obj1 != null) {
						// The name comes from the "residency" key rather than "residencyName", and
						// year and state are stored as null.
						DBResidency r = new DBResidency(obj1.getString("residencyId"), obj1
								.getString("residency"), null, null);
						directoryDAO.insertData(r);
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Collects every row of the returned cursor with no limit; the list is empty when the database
	 * is closed, the cursor is null or nothing is returned.
	 */
	public static ArrayList<DBResidency> getResidencies(final String residencyName) {
        ArrayList<DBResidency> residencies = new ArrayList<DBResidency>();
        DirectoryDAO database = DirectorySetup.getInstance().getDirectoryDAO();
        if (database.isDbOpened()) {
            Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("RESIDENCY", residencyName, "RESIDENCY_NAME");
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            DBResidency residency = new DBResidency(c);
                            residencies.add(residency);
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        }
        return residencies;
    }
	
	/**
	 * Only the first cursor row is used; null means the database was closed, the cursor was null
	 * or it had no rows.
	 */
	public static DBResidency getResidency(final String residencyId) {
        DBResidency residency = null;
        DirectoryDAO database = DirectorySetup.getInstance().getDirectoryDAO();
        if (database.isDbOpened()) {
            Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("RESIDENCY", residencyId, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                    	residency = new DBResidency(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return residency;
    }
	
	
	public static void pushResidenciesToDB(final DbStoreList data, final DirectoryDAO directoryDAO) {
        try {
            // Each element is a positional array: index 0 is the id, 1 the name, 2 the year and 3
            // the state. Nothing is deleted first, so rows are added to the existing table, and a
            // malformed element ends the loop.
            JSONArray residencies = new JSONArray(data.getJson());
            if (residencies.length() > 0) {
                for (int i = 0; i < residencies.length(); i++) {
                    DBResidency r = new DBResidency(residencies.getJSONArray(i).getString(0), residencies.getJSONArray(i).getString(1), residencies.getJSONArray(i).getString(2), residencies.getJSONArray(i).getString(3));
                    // The year given at index 2 is dropped here because getContentData does not
                    // write it.
                    directoryDAO.insertData(r);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
	
	public static void removeResidenciesFromDB(final DbStoreList data, final DirectoryDAO dao) {
        try {
            JSONArray residencies = new JSONArray(data.getJson());
            if (residencies.length() > 0) {
                for (int i = 0; i < residencies.length(); i++) {
                    // Deletes one row per inner array, using the id at index 0 bound as the
                    // selection argument.
                    dao.getSqlLiteDatabase().delete("RESIDENCY", "RESIDENCY_ID=?", new String[] { residencies.getJSONArray(i).getString(0) });
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getTableName() {
        return "RESIDENCY";
    }
}
