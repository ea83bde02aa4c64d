/*
 * Converts medical-school country records between the MED_SCHOOL_COUNTRY table (through Cursor and
 * ContentValues), Android parcels and server JSON. pushMedCountriesToDB replaces the whole table
 * from a response's "medschoolcountries" objects, pushMedCountiresToDB adds rows from a
 * DbStoreList of positional arrays, and removeCountriesFromDB deletes rows by id. getMedCountries
 * reads the rows back sorted by name, behind a fixed first entry. Each static writer catches every
 * exception and only prints its stack trace, so a caller gets no sign that a sync failed.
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
 * Basic simple object to hold medical country info
 */
public class DBMedCountry implements DbBaseData, Parcelable, Named {
    private String mCid;
    private String mName;
    /**
     * Held as a string, and null for rows built from the "medschoolcountries" response, because
     * pushMedCountriesToDB passes null for it.
     */
    private String mDisplayOrder;

    public static final Parcelable.Creator<DBMedCountry> CREATOR = new Creator<DBMedCountry>() {

        @Override
        public DBMedCountry createFromParcel(Parcel source) {
            return new DBMedCountry(source);
        }

        @Override
        public DBMedCountry[] newArray(int size) {
            return new DBMedCountry[size];
        }
    };

    /**
     * Constructor to create a cid, name object
     * 
     * 
     * @param cid
     * @param name
     * @param displayOrder
     */
    public DBMedCountry(String cid, String name, String displayOrder) {
        mCid = cid;
        mName = name;
        mDisplayOrder = displayOrder;
    }

    /**
     * Constructor used with a record from the DB to create object
     * 
     * @param c
     *            record found in the sqllite DB
     */
    public DBMedCountry(Cursor c) {
        // The cursor must include all three columns; getColumnIndex returns -1 for an absent
        // column and reading index -1 throws, so a projection without DISPLAY_ORDER fails here.
        mCid = c.getString(c.getColumnIndex("MED_SCHOOL_COUNTRY_ID"));
        mName = c.getString(c.getColumnIndex("COUNTRY_NAME"));
        mDisplayOrder = c.getString(c.getColumnIndex("DISPLAY_ORDER"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCid);
        dest.writeString(mName);
        dest.writeString(mDisplayOrder);
    }

    @Override
    public String getTableName() {
        return "MED_SCHOOL_COUNTRY";
    }

    /**
     * The keys are the same column names the Cursor constructor reads, so a row inserted from
     * these values reads back into an object with the same fields.
     */
    @Override
    public ContentValues getContentData() {
        ContentValues cv = new ContentValues();
        cv.put("MED_SCHOOL_COUNTRY_ID", mCid);
        cv.put("COUNTRY_NAME", mName);
        cv.put("DISPLAY_ORDER", mDisplayOrder);
        return cv;
    }

    public String getCid() {
        return mCid;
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
     * Fields are read in the order writeToParcel writes them (cid, name, display order); changing
     * the order on one side only shifts values into the wrong fields.
     */
    private DBMedCountry(Parcel source) {
        mCid = source.readString();
        mName = source.readString();
        mDisplayOrder = source.readString();
    }

    public static void pushMedCountriesToDB(JSONObject response, DirectoryDAO dao) {
        // parse the json for the medschool country data
        try {
            JSONArray jsonCountries = response.getJSONArray("medschoolcountries");
            int countriesLength = jsonCountries.length();
            // The table is cleared only when the response has at least one country, so an empty
            // array leaves the stored list as it was.
            if (countriesLength > 0) {
                // delete all the existing countries
                dao.deleteMedCountries();
                for (int i = 0; i < countriesLength; i++) {
                    // An element that is not a JSON object throws on this cast, and the outer
                    // catch ends the loop, leaving only the rows inserted so far after the delete
                    // above.
                    JSONObject jsonCountryObj = (JSONObject) jsonCountries.get(i);
                    if (jsonCountryObj != null) {
                        DBMedCountry country = new DBMedCountry(jsonCountryObj.getString("countryId"), jsonCountryObj.getString("country"), null);
                        dao.insertData(country);
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final String COUNTRY_OID = "010"; // ID used for the
                                                     // United States entry

    /**
     * Public method to return a list of country IDs and names
     * 
     * @return list of countries
     */
    public static ArrayList<DBMedCountry> getMedCountries() {
        ArrayList<DBMedCountry> countries = new ArrayList<DBMedCountry>();
        // The fixed entry goes in before any table rows are read, so the list has at least one
        // item even when the DB is closed or the table is empty.
        countries.add(new DBMedCountry(COUNTRY_OID, "United States of America", "1"));
        DirectoryDAO dao = DirectorySetup.getInstance().getDirectoryDAO();
        if (dao.isDbOpened()) {
            Cursor c = dao.getTableCursor("MED_SCHOOL_COUNTRY", null, "COUNTRY_NAME");
            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            DBMedCountry country = new DBMedCountry(c);
                            countries.add(country);
                            // A row whose id is exactly "10" is added twice, at its sorted place
                            // and again at index 0, ahead of the fixed entry. Example: sorted rows
                            // [A, B (cid "10"), C] give [B, fixed, A, B, C].
                            if (country.getCid().equals("10")) {
                                // also put this country at the top of the list
                                countries.add(0, country);
                            }
                        }
                        while (c.moveToNext());
                    }
                }
            }
            finally {
                // Closing in finally releases the cursor even if building an object from a row
                // throws.
                if (c != null) {
                    c.close();
                }
            }
        }
        return countries;
    }

    /**
     * Inserts medical countries into local DB.
     * 
     * @param storeListCollection
     *            json of medical countries to insert
     * @param dao
     *            the dao
     */
    public static void pushMedCountiresToDB(DbStoreList storeListCollection, DirectoryDAO dao) {
        try {
            // Expects a JSON array of arrays, each read by position as [id, name, displayOrder].
            // No existing rows are deleted first, and the first malformed element stops all later
            // inserts.
            JSONArray jsonData = new JSONArray(storeListCollection.getJson());
            if (jsonData.length() > 0) {
                for (int i = 0; i < jsonData.length(); i++) {
                    DBMedCountry country = new DBMedCountry(jsonData.getJSONArray(i).getString(0), jsonData.getJSONArray(i).getString(1), jsonData.getJSONArray(i).getString(2));
                    dao.insertData(country);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that removes all medical countries from a JSON data list
     * 
     * @param storeListCollection
     *            JSON to delete
     * @param dao
     *            dao
     */
    public static void removeCountriesFromDB(DbStoreList storeListCollection, DirectoryDAO dao) {
        try {
            JSONArray jsonData = new JSONArray(storeListCollection.getJson());
            if (jsonData.length() > 0) {
                for (int i = 0; i < jsonData.length(); i++) {
                    // The id at position 0 of each element is passed as a bound argument, so it
                    // never becomes part of the SQL text; an id not in the table deletes nothing.
                    dao.getSqlLiteDatabase().delete("MED_SCHOOL_COUNTRY", "MED_SCHOOL_COUNTRY_ID=?", new String[] { jsonData.getJSONArray(i).getString(0) });
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

	@Override
	public String getDisplayName() {
		return mName;
	}
}
