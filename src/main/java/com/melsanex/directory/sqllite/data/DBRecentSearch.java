/*
 * Represents one recent search: a location (none, around-me, ZIP or city/state), a pair of name
 * prefixes and a specialty. It is built either from a stored cursor row or from a search request
 * JSON object. getContentData writes the same eight columns that the cursor constructor reads, so
 * a saved item reloads with the same fields. The static readers pull the newest rows by descending
 * id, with at most ten general items and at most five location suggestions, and return empty
 * collections when the DAO reports the database closed.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.data.DirectoryLocationType;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.net.data.DirectoryLocation;
import com.melsanex.directory.net.data.DirectoryUtils;
import com.melsanex.directory.sqllite.DirectoryDAO;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides the simple search names of the recent search table.
 * 
 */

public class DBRecentSearch implements DbBaseData, Named {

	
	/**
	 * Here store specialty string
	 */
	private String mSpecialty = "";
	
	/**
	 * Here store specialty ID
	 */
	private int mSpecialtyId = -1;
	
	/**
	 * Here store user first name
	 */
	private String mFirstName = "";
	
	/**
	 * Here store user last name
	 */
	private String mLastName = "";
	
	/**
	 * Here store zip code
	 */
	private String mZip = "";
	
	/**
	 * Here store state name
	 */
	private String mState = "";
	
	/**
	 * Here store city name
	 */
	private String mCity = "";
	
	/**
	 * Here store {@link DirectoryLocationType}
	 */
	private int mLocationType;
	
	public DBRecentSearch() {
	    
	}
	
	/**
	 * Reads one row by column name, so the cursor must already sit on a recent_search row; the
	 * column names match the keys written by getContentData.
	 */
	public DBRecentSearch(final Cursor cursor) {
	    
        mZip = cursor.getString(cursor.getColumnIndex("zip"));
        mState = cursor.getString(cursor.getColumnIndex("state"));
        mCity = cursor.getString(cursor.getColumnIndex("city"));
        mFirstName = cursor.getString(cursor.getColumnIndex("firstNamePrefix"));
        mLastName = cursor.getString(cursor.getColumnIndex("lastNamePrefix"));
        mSpecialty = cursor.getString(cursor.getColumnIndex("specialty"));
        mSpecialtyId = cursor.getInt(cursor.getColumnIndex("specialtyId"));
        mLocationType = cursor.getInt(cursor.getColumnIndex("locationType"));
    }
	
	
	
	public DBRecentSearch(final String specialtyText, final JSONObject obj) {
		// The location type is worked out first because it decides which nested object is read
		// below; a type of 0 means none of the three location keys was present, so zip, state and
		// city keep their empty-string defaults.
		mLocationType = getLocationTypeValue(obj);

		try {
            if(mLocationType == DirectoryLocationType.getTypeValue(DirectoryLocationType.ZIPCODE)) {
            	JSONObject zipObj = obj.getJSONObject("nearZip");
            	mZip = DirectoryUtils.getStringValue(zipObj, "zip");
            }
            // Only the branch that matches the type runs, so an around-me search stores no
            // location text at all.
            if(mLocationType == DirectoryLocationType.getTypeValue(DirectoryLocationType.CITY)) {
            	JSONObject cityObj = obj.getJSONObject("cityState");
            	mState = DirectoryUtils.getStringValue(cityObj, "state");
            	mCity = DirectoryUtils.getStringValue(cityObj, "city");
            }

			// Name prefixes and the specialty id come from the top-level object whatever the
			// location type.
			mFirstName = DirectoryUtils.getStringValue(obj, "firstNamePrefix");
			mLastName = DirectoryUtils.getStringValue(obj, "lastNamePrefix");
			mSpecialtyId = DirectoryUtils.getIntValue(obj, "specialtyId");

			// A null or empty specialtyText leaves mSpecialty as the empty-string default rather
			// than null.
			if (!TextUtils.isEmpty(specialtyText)) {
				mSpecialty = specialtyText;
			}

		} catch (JSONException e) {
			// A JSONException, such as nearZip holding something other than an object, stops
			// parsing at that point and leaves later fields at their defaults.
			e.printStackTrace();
		}
	}
	
	/**
	 * The keys mirror the cursor constructor so a row reads back into the same fields; no id value
	 * is set here.
	 */
	public ContentValues getContentData() {
	    ContentValues cv = new ContentValues();
        cv.put("zip", mZip);
        cv.put("state", mState);
        cv.put("city", mCity);
        cv.put("firstNamePrefix", mFirstName);
        cv.put("lastNamePrefix", mLastName);
        cv.put("specialty", mSpecialty);
        cv.put("specialtyId", mSpecialtyId);
        cv.put("locationType", mLocationType);
        return cv;
    }

	/**
	 * Checks keys in priority order: coordinates beat ZIP and ZIP beats city/state, so an object
	 * carrying both nearZip and cityState is typed as ZIP. Returns 0 when none of the three is
	 * present.
	 */
	private int getLocationTypeValue(final JSONObject obj) {
        if (obj.has("nearCoordinates")) {
            return DirectoryLocationType.getTypeValue(DirectoryLocationType.AROUND_ME);
        } else if (obj.has("nearZip")) {
            return DirectoryLocationType.getTypeValue(DirectoryLocationType.ZIPCODE);
        } else if (obj.has("cityState")) {
            return DirectoryLocationType.getTypeValue(DirectoryLocationType.CITY);
        } 
        return 0;
    }
	
	public String getZip() {
		return mZip;
	}
	
	public void setZip(final String zip) {
		mZip = zip;
	}
	
	public String getState() {
		return mState;
	}
	
	public void setState(final String state) {
		mState = state;
	}
	
	public String getCity() {
		return mCity;
	}
	
	public void setCity(final String city) {
		mCity = city;
	}
	
	public String getfirstName() {
		return mFirstName;
	}
	
	public void setfirstName(final String firstName) {
		mFirstName = firstName;
	}
	
	public String getlastName() {
		return mLastName;
	}
	
	public void setlastName(final String lastNamePrefix) {
		mLastName = lastNamePrefix;
	}
	
	public String getSpecialty() {
		return mSpecialty;
	}
	
	public void setSpecialty(final String specialty) {
		mSpecialty = specialty;
	}
	
	public int getSpecialtyId() {
		return mSpecialtyId;
	}
	
	public void setSpecialtyId(int mSpecialtyId) {
		this.mSpecialtyId = mSpecialtyId;
	}
	
	
	/**
	 * 
	 * @return the directory location type 
	 * @link {@link DirectoryLocationType}
	 */
	public int getLocationType() {
        return mLocationType;
    }

	/**
	 * 
	 * @param locationType value of {@link DirectoryLocationType}
	 */
    public void setLocationType(final int locationType) {
        mLocationType = locationType;
    }
    
    
    /**
     * Returns up to ten searches, newest first by descending id. The loop stops early instead of
     * limiting the query, so the cursor may hold more rows. An empty list comes back when the
     * database is closed, the cursor is null or the table has no rows.
     */
    public static ArrayList<DBRecentSearch> getRecentSearchItems() {
        ArrayList<DBRecentSearch> items = new ArrayList<DBRecentSearch>();
        
        DirectoryDAO database = DirectorySetup.getInstance().getDirectoryDAO();
        if (database.isDbOpened()) {
            Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("recent_search", null, "id DESC");
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            DBRecentSearch item = new DBRecentSearch(c);
                            items.add(item);
                            if (items.size() == 10) {
                                break;
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        }
        return items;
    }
    
    public static LinkedHashSet<DirectoryLocation> getRecentLocationSearchItems() {
        LinkedHashSet<DirectoryLocation> items = new LinkedHashSet<DirectoryLocation>();
        DirectoryDAO database = DirectorySetup.getInstance().getDirectoryDAO();
        if (database.isDbOpened()) {
            // Only the columns needed to rebuild a location are fetched.
            String[] columns = new String[] { "locationType",
                    "city", "state",
                    "zip" };
            // This query treats types 2 and 3 as the ZIP and city/state rows, so around-me and
            // no-location searches are left out.
            String whereArgs = "locationType=2 or locationType=3";
            Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("recent_search", columns, whereArgs, "id desc");
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            DirectoryLocation item;
                            // Type 2 builds a ZIP location, and every other row this query returns
                            // becomes a city/state location.
                            if (c.getInt(c.getColumnIndex("locationType")) == 2) {
                                String zipValue = c.getString(c.getColumnIndex("zip"));
                                DBZip dbZip = new DBZip(zipValue);
                                item = new DirectoryLocation(null, dbZip);
                                item.setType(DirectoryLocationType.ZIPCODE);
                            } else {
                                String city = c.getString(c.getColumnIndex("city"));
                                String state = c.getString(c.getColumnIndex("state"));
                                DBCityState cityState = new DBCityState(state, city);
                                item = new DirectoryLocation(cityState, null);
                                item.setType(DirectoryLocationType.CITY);
                            }
                            items.add(item);
                            // The size is checked after each add, so a row the set rejects as
                            // already present does not count toward the limit of five.
                            if (items.size() == 5) {
                                break;
                            }
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        }
        return items;
    }

    @Override
    public String getDisplayName() {
        // Gives "Last, First" when both prefixes are set, whichever one is set when only one is,
        // and null when both are empty; for example, last "Sm" and first "Jo" give "Sm, Jo".
        if (TextUtils.isEmpty(mLastName) && TextUtils.isEmpty(mFirstName)) {
            return null;
        } else {
            if (TextUtils.isEmpty(mFirstName)) {
                return mLastName;
            } else if (TextUtils.isEmpty(mLastName)) {
                return mFirstName;
            } else {
                return new StringBuilder().append(mLastName).append(", ").append(mFirstName).toString();
            }
        }
    }
	
    /**
     * Turns the empty-string default into null so callers can test for absence with one null
     * check.
     */
    public String getSpecialtyName() {
        if (TextUtils.isEmpty(mSpecialty)) {
            return null;
        }
        return mSpecialty;
    }
    
    /**
     * Maps the stored type to text: 0 and 1 give fixed labels, 2 gives the ZIP, and any other
     * value falls through to "city, state", so Springfield and IL give "Springfield, IL".
     */
    public String getLocationName() {
        if (mLocationType == 0) {
            return "Any Location";
        }
        
        if (mLocationType == 1) {
            return "Around Me";
        }
        
        if (mLocationType == 2) {
            return mZip;
        } 
        return mCity + ", " + mState;
    }

    @Override
    public String getTableName() {
        // The same table name that both static readers query.
        return "recent_search";
    }

}
