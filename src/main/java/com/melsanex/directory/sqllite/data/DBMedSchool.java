package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.sqllite.DirectoryDAO;
import com.melsanex.directory.util.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Basic simple object to hold medical school info
 */
public class DBMedSchool implements Parcelable, Named, DbBaseData {
    private String mSid;
    private String mName;
	private String mLid;
	private String mDisplayOrder;

    /**
     * Replaced wholesale by parseMedschools and not backed by the database.
     */
    private static ArrayList<DBMedSchool> medschools = new ArrayList<DBMedSchool>();

    public static final Parcelable.Creator<DBMedSchool> CREATOR = new Creator<DBMedSchool>() {

        @Override
        public DBMedSchool createFromParcel(Parcel source) {
            return new DBMedSchool(source);
        }

        @Override
        public DBMedSchool[] newArray(int size) {
            return new DBMedSchool[size];
        }
    };

    /**
     * Constructor to create a sid, name object
     * 
     * @param sid Sid
     * @param name Name
	 * @param lid
	 * @param displayOrder
     */
    public DBMedSchool(String sid, String name, String lid, String displayOrder) {
        mSid = sid;
        mName = name;
		mLid = lid;
		mDisplayOrder = displayOrder;
    }

    /**
     * Constructor used with a record from the DB to create object
     *
     * @param c Record found in the SQLite DB
     */
    public DBMedSchool(Cursor c) {
        // All four columns must be present in the cursor; a missing one gives index -1 and the
        // read fails.
        mSid = c.getString(c.getColumnIndex("MED_SCHOOL_ID"));
        mName = c.getString(c.getColumnIndex("DISPLAY_NAME"));
		mLid = c.getString(c.getColumnIndex("LOCATION_ID"));
		mDisplayOrder = c.getString(c.getColumnIndex("DISPLAY_ORDER"));
    }

    public String getMsid() {
        return mSid;
    }

    public String getName() {
        return mName;
    }

    public String toString() {
        return mName;
    }

    /**
     * Only id and name are read here. Keep the order identical to writeToParcel.
     */
    private DBMedSchool(Parcel source) {
        mSid = source.readString();
        mName = source.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSid);
        dest.writeString(mName);
    }

    /**
     * Parse medschool string to store in the program
     *
     * @param response json
     */
    public static void parseMedschools(JSONObject response) {
        // parse the json for the medschool data
        try {
            // A missing "medschools" key throws here, before the list is reset, so the previous
            // list survives. Any later failure leaves a partly filled new list.
            JSONArray jsonMedschools = response.getJSONArray("medschools");
            int medschoolsLength = jsonMedschools.length();
            // Reset even when the array is empty, so an empty response clears the list.
            medschools = new ArrayList<DBMedSchool>();
            if (medschoolsLength > 0) {
                for (int i = 0; i < medschoolsLength; i++) {
                    JSONObject jsonMedSchoolObj = (JSONObject) jsonMedschools.get(i);
                    if (jsonMedSchoolObj != null) {
						// Location and display order are not given by this source and stay null.
						DBMedSchool medschool = new DBMedSchool(jsonMedSchoolObj.getString("medschoolId"), jsonMedSchoolObj.getString("medschool"), null, null);
						medschools.add(medschool);
                    }
                }
            }
		} catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Method to get a list of the medical schools in the local DB for a base location ID
	 *
	 * @param primaryLocationId Primary location ID
	 * @param fallbackLocationId Fallback location ID
	 * @return list of medical schools
	 */
	public static ArrayList<DBMedSchool> getMedSchools(String primaryLocationId, String fallbackLocationId) {
		ArrayList<DBMedSchool> schools = new ArrayList<DBMedSchool>();

		// determine where to pull from
		String schoolLocId;
		DirectoryDAO dao = DirectorySetup.getInstance().getDirectoryDAO();
		if (dao.isDbOpened()) {
			// A non-empty fallback id takes precedence. The primary id is used only when the
			// fallback is null or empty.
			if (Strings.isNullOrEmpty(fallbackLocationId)) {
				// String.valueOf turns a null primary id into the text "null", which is then
				// quoted and compared as a string.
				schoolLocId = "LOCATION_ID=" + DatabaseUtils.sqlEscapeString(String.valueOf(primaryLocationId));
			} else {
				schoolLocId = "LOCATION_ID=" + DatabaseUtils.sqlEscapeString(fallbackLocationId);
			}
			// Results are sorted by DISPLAY_NAME.
			Cursor c = dao.getTableCursor("MED_SCHOOL", schoolLocId, "DISPLAY_NAME");
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						do {
							DBMedSchool school = new DBMedSchool(c);
							schools.add(school);
						} while (c.moveToNext());
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return schools;
	}

    /**
     * Method to get the first medical school matching the given where clause
     * @return medical school, or null if none was found
     */
	public static DBMedSchool getMedSchool(String sid) {
		DBMedSchool schools = null;
		DirectoryDAO dao = DirectorySetup.getInstance().getDirectoryDAO();
		if (dao.isDbOpened()) {
			// The argument is used as the complete where clause, not as a bare id, so callers must
			// pass a full condition with values escaped. Only the first row is used. The result is
			// null when nothing matches or the database is not open.
			Cursor c = dao.getTableCursor("MED_SCHOOL", sid, null);
			try {
				if (c != null) {
					if (c.moveToFirst()) {
						schools = new DBMedSchool(c);
					}
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		}
		return schools;
	}

    /**
     * Inserts medical schools into local SQLite DB.
     *
     * @param storeListCollection JSON medical schools
     * @param dao DAO
     */
    public static void pushMedSchoolToDB(DbStoreList storeListCollection, DirectoryDAO dao) {
        try {
            JSONArray jsonData = new JSONArray(storeListCollection.getJson());
            if (jsonData.length() > 0) {
                for (int i = 0; i < jsonData.length(); i++) {
					// Each element must be an array [id, name, locationId, displayOrder]. The
					// first malformed element stops the loop, and earlier inserts are kept.
					DBMedSchool recData = new DBMedSchool(jsonData.getJSONArray(i).getString(0), jsonData.getJSONArray(i).getString(1), jsonData.getJSONArray(i).getString(2), jsonData.getJSONArray(i).getString(3));
                    dao.insertData(recData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that removes all medical schools from a JSON data list
     *
     * @param storeListCollection JSON list
     * @param dao DAO
     */
    public static void removeMedSchoolFromDB(DbStoreList storeListCollection, DirectoryDAO dao) {
        try {
            JSONArray jsonData = new JSONArray(storeListCollection.getJson());
            if (jsonData.length() > 0) {
                for (int i = 0; i < jsonData.length(); i++) {
                    dao.getSqlLiteDatabase().delete("MED_SCHOOL", "MED_SCHOOL_ID=?", new String[] { jsonData.getJSONArray(i).getString(0) });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

	@Override
	public String getDisplayName() {
		return mName;
	}

	@Override
	public ContentValues getContentData() {
		ContentValues cv = new ContentValues();
		cv.put("DISPLAY_ORDER", mDisplayOrder);
		cv.put("MED_SCHOOL_ID", mSid);
		cv.put("LOCATION_ID", mLid);
		cv.put("DISPLAY_NAME", mName);
		return cv;
	}

	@Override
	public String getTableName() {
		return "MED_SCHOOL";
	}
}
