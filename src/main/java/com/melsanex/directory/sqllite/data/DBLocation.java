package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.sqllite.DirectoryDAO;

import java.util.ArrayList;
import java.util.List;

/**
 * This class allows the retrieval of state and city data
 */
public class DBLocation implements DbBaseData, Parcelable {
    /**
     * The zip is carried only through parcels and accessors; it is neither read from the cursor
     * nor written to the table.
     */
    private String mZip;
    private String mState;
    private String mCity;

    public DBLocation() {
    }

    public static final Parcelable.Creator<DBLocation> CREATOR = new Creator<DBLocation>() {

        @Override
        public DBLocation createFromParcel(Parcel source) {
            return new DBLocation(source);
        }

        @Override
        public DBLocation[] newArray(int size) {
            return new DBLocation[size];
        }
    };

    /**
     * Constructor to create a state, city object
     * 
     * @param state
     * @param city
     */
    public DBLocation(String state, String city) {
        mState = state;
        mCity = city;
    }

    /**
     * Create class given a parcel, must be read in order written
     * 
     * @param source
     *            incoming parcel
     */
    public DBLocation(Parcel source) {
        // Read order must match writeToParcel: zip, state, city. Reordering either side silently
        // swaps the fields.
        mZip = source.readString();
        mState = source.readString();
        mCity = source.readString();
    }

    /**
     * Constructor used with a record from the DB to create object
     * 
     * @param c
     *            record found in the sqllite DB
     */
    public DBLocation(Cursor c) {
        // The cursor must include STATE and CITY columns; a missing column gives index -1 and the
        // read fails. The zip stays null.
        mState = c.getString(c.getColumnIndex("STATE"));
        mCity = c.getString(c.getColumnIndex("CITY"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mZip);
        dest.writeString(mState);
        dest.writeString(mCity);
    }

    @Override
    public String getTableName() {
        return "CITY_STATE";
    }

    @Override
    public ContentValues getContentData() {
        // Only state and city map to CITY_STATE columns.
        ContentValues cv = new ContentValues();
        cv.put("STATE", mState);
        cv.put("CITY", mCity);
        return cv;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String mZip) {
        this.mZip = mZip;
    }

    public String getState() {
        return mState;
    }

    public void setState(String mState) {
        this.mState = mState;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    /**
     * Example: city "Springfield" and state "IL" give "city:Springfield:state:IL".
     */
    public String toString() {
        return "city:" + mCity + ":state:" + mState;
    }

    /**
     * Retrieves list of DBLocations that match the given whereClause and
     * OrderColumns
     * 
     * @param whereClause
     *            where clause for query. ie "city like 'vero%'" Passing null
     *            will return all values
     * @param orderColumns
     *            columns to order the result by
     * @return list of matching locations
     */
    public static List<DBLocation> getLocations(String whereClause, String orderColumns) {
        List<DBLocation> locations = new ArrayList<DBLocation>();
        DirectoryDAO dao = DirectorySetup.getInstance().getDirectoryDAO();
        // When the database is not open, an empty list is returned rather than null.
        if (dao.isDbOpened()) {
            // The where clause is passed through unchanged, so callers must escape any values
            // inside it.
            Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("CITY_STATE", whereClause,
                    orderColumns);
            try {
                if (c != null) {
                    if (c.moveToFirst()) {
                        do {
                            locations.add(new DBLocation(c));
                        }
                        while (c.moveToNext());
                    }
                }
            }
            finally {
                // The cursor is closed even if building a location throws.
                if (c != null) {
                    c.close();
                }
            }
        }
        return locations;
    }
}
