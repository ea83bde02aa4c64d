/*
 * Maps a city/state row between a Cursor, ContentValues, a Parcel and a String. Rows are added or
 * removed in bulk from a DbStoreList whose JSON text is an array of small arrays. getLocations
 * reads rows back through DirectorySetup's DAO. Zip takes part only in parcelling and its
 * accessors, not in database reads or writes.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.sqllite.DirectoryDAO;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * A row of the CITY_STATE table.
 * 
 */
public class DBCityState implements DbBaseData, Parcelable {

    /**
     * Set only through setZip or a Parcel; the Cursor constructor leaves it null and
     * getContentData does not store it.
     */
    private String mZip;
    private String mState;
    private String mCity;

    public DBCityState() {
    }

    public DBCityState(String state, String city) {
	mState = state;
	mCity = city;
    }

    /**
     * Read order zip, state, city must match writeToParcel.
     */
    public DBCityState(Parcel in) {
	mZip = in.readString();
	mState = in.readString();
	mCity = in.readString();

    }

    /**
     * Only STATE and CITY are read, so mZip stays null for rows loaded from the database.
     */
    public DBCityState(Cursor c) {
	mState = c.getString(c.getColumnIndex("STATE"));
	mCity = c.getString(c.getColumnIndex("CITY"));
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
	return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(mZip);
	dest.writeString(mState);
	dest.writeString(mCity);
    }

    /*
     * (non-Javadoc)
     * @see com.melsanex.directory.sqllite.data.DbBaseData#getContentData()
     */
    @Override
    public ContentValues getContentData() {
	ContentValues object = new ContentValues();
	object.put("STATE", mState);
	object.put("CITY", mCity);

	return object;
    }

    /*
     * (non-Javadoc)
     * @see com.melsanex.directory.sqllite.data.DbBaseData#getTableName()
     */
    @Override
    public String getTableName() {
	return "CITY_STATE";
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

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	// For city "Austin" and state "TX" this gives "city:Austin:state:TX".
	String data = "";
	data += "city:" + mCity;
	data += ":state:" + mState;
	return data;

    }

    /**
     * Return the city/state rows matching the where clause, ordered by the given column.
     * 
     * @param where
     * @param col
     * @return
     */
    public static List<DBCityState> getLocations(String where, String col) {
        List<DBCityState> stateCities = new ArrayList<DBCityState>();
        // A closed database or an empty result gives an empty list, never null.
        if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
            Cursor cursor = null;
            try {
                cursor = DirectorySetup.getInstance().getDirectoryDAO()
                        .getTableCursor("CITY_STATE", where, col);
                // Each row becomes one DBCityState, added in cursor order, and the cursor is
                // closed in the finally block.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        stateCities.add(new DBCityState(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return stateCities;
    }

    public static void pushLocationsToDB(DbStoreList dbStoreList, DirectoryDAO dao) {
        try {
            // Each element must itself be an array whose index 0 is used as state and index 1 as
            // city; for [["TX","Austin"]] one row with STATE TX and CITY Austin is inserted.
            JSONArray array = new JSONArray(dbStoreList.getJson());
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    DBCityState stateCity = new DBCityState(array.getJSONArray(i).getString(0),
                            array.getJSONArray(i).getString(1));
                    EPOCLogger.d("insert to CITY_STATE" + stateCity);
                    dao.insertData(stateCity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeLocationsFromDB(DbStoreList dbStoreList, DirectoryDAO dao) {
        try {
            JSONArray array = new JSONArray(dbStoreList.getJson());
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    // Here index 0 of each inner array is used as the city name, and every row
                    // with that CITY value is deleted.
                    EPOCLogger.d("delete from CITY_STATECITY="
                            + array.getJSONArray(i).getString(0));
                    dao.getSqlLiteDatabase().delete("CITY_STATE",
                            "CITY=?", new String[] { array.getJSONArray(i).getString(0) });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Parcelable.Creator<DBCityState> CREATOR = new Parcelable.Creator<DBCityState>() {
	public DBCityState createFromParcel(Parcel in) {
	    return new DBCityState(in);
	}

	public DBCityState[] newArray(int size) {
	    return new DBCityState[size];
	}
    };
}
