/*
 * Maps an insurance row between a Cursor, ContentValues, a Parcel, a JSONObject and a String.
 * getJsonObject and the JSONObject constructor use the same three keys, so an object can be
 * written to JSON and rebuilt from it. The DbStoreList helpers insert or delete rows by id in
 * bulk, and getInsurances reads every row back through DirectorySetup's DAO.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.sqllite.DirectoryDAO;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * sqllite db table Insurance object
 *
 */
public class DBInsurances implements DbBaseData, Parcelable, Named {


    private String mInsuranceName;
    private int    mInsuranceId;
    private int    mDisplayOrder;

    /**
     * Calls trim() on name, so name must not be null; stored names carry no surrounding spaces.
     */
    public DBInsurances(int id, String name, int displayOrder) {

	mInsuranceId = id;
	mInsuranceName = name.trim();
	mDisplayOrder = displayOrder;

    }
    
    /**
     * Shall be called from getInsurances of DBInsurances class.
     * 
     * Create DBInsurances from cursor, which represents INSURANCE table
     * 
     * @param cursor -
     *            cursor for INSURANCE table
     */
   public DBInsurances(Cursor cursor) {

	// Display name
	mInsuranceName = cursor.getString(cursor.getColumnIndex("DISPLAY_NAME"));
	// The DISPLAY_NAME value is taken as stored, without trim; rows inserted through
	// getContentData already hold trimmed names.
	mInsuranceId = cursor.getInt(cursor.getColumnIndex("INSURANCE_ID"));
	mDisplayOrder = cursor.getInt(cursor.getColumnIndex("DISPLAY_ORDER"));

    }

    /**
     * Keys insuranceName, insuranceId and displayOrder match what the JSONObject constructor reads
     * back.
     */
    public JSONObject getJsonObject() {

	JSONObject obj = new JSONObject();
	try {
	    obj.put("insuranceName", getInsuranceName());
	    obj.put("insuranceId", getInsuranceId());
	    obj.put("displayOrder", getDisplayOrder());
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	return obj;
    }

    private DBInsurances(Parcel in) {
	mInsuranceName = in.readString();
	mInsuranceId = in.readInt();
	mDisplayOrder = in.readInt();

    }

    /**
     * On a missing or mistyped key the exception is only printed, so fields after the failing one
     * keep their defaults (null name, zero ints).
     */
    public DBInsurances(JSONObject insurance) {
	try {
	    mInsuranceName = insurance.getString("insuranceName").trim();
	    mInsuranceId = insurance.getInt("insuranceId");
	    mDisplayOrder = insurance.getInt("displayOrder");
	} catch (JSONException e) {
	    e.printStackTrace();
	}
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanex.directory.sqllite.data.DbBaseData#getContentData()
     */
    @Override
    public ContentValues getContentData() {

	ContentValues object = new ContentValues();
	object.put("DISPLAY_NAME", mInsuranceName);
	object.put("INSURANCE_ID", mInsuranceId);
	object.put("DISPLAY_ORDER", mDisplayOrder);
	return object;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanex.directory.sqllite.data.DbBaseData#getTableName()
     */
    @Override
    public String getTableName() {
	return "INSURANCE";
    }

    public int getInsuranceId() {
	return mInsuranceId;
    }

    public String getInsuranceName() {
	return mInsuranceName;
    }

    public int getDisplayOrder() {
	return mDisplayOrder;
    }

    /**
     * No where clause: all rows are returned, with DISPLAY_NAME passed as the column argument, or
     * an empty list when the database is not open.
     */
    public static ArrayList<DBInsurances> getInsurances() {
        ArrayList<DBInsurances> insurances = new ArrayList<DBInsurances>();

        if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
            Cursor cursor = null;
            try {
                cursor = DirectorySetup.getInstance().getDirectoryDAO()
                        .getTableCursor("INSURANCE", null, "DISPLAY_NAME");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        insurances.add(new DBInsurances(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return insurances;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(mInsuranceName);
	dest.writeInt(mInsuranceId);
	dest.writeInt(mDisplayOrder);

    }

    public static void pushInsurancesToDB(DbStoreList dbStoreList, DirectoryDAO dao) {
	try {
	    JSONArray array = new JSONArray(dbStoreList.getJson());
	    if (array.length() > 0) {

		for (int i = 0; i < array.length(); i++) {
		    // Each inner array is [id, name, displayOrder]; for [[7,"Acme",2]] a row with id 7,
		    // name Acme and order 2 is inserted.
		    DBInsurances mapping = new DBInsurances(array.getJSONArray(i).getInt(0),
			    array.getJSONArray(i).getString(1), array.getJSONArray(i).getInt(2));
		    dao.insertData(mapping);
		}
	    }
	} catch (Exception e) {
	    // A bad entry ends the loop; rows inserted before it remain.
	    e.printStackTrace();
	}
    }

    public static void removeInsurancesFromDB(DbStoreList dbStoreList, DirectoryDAO dao) {
	try {
	    JSONArray array = new JSONArray(dbStoreList.getJson());
	    if (array.length() > 0) {

		for (int i = 0; i < array.length(); i++) {

		    SQLiteDatabase data = dao.getSqlLiteDatabase();
		    // Index 0 is read as a String to bind the id parameter, so each inner array deletes
		    // the row with that INSURANCE_ID.
		    data.delete("INSURANCE", "INSURANCE_ID=?",
			    new String[] { array.getJSONArray(i).getString(0) });

		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    @Override
    public String toString() {
        // For id 7 and name Acme this gives "7:Acme".
        return mInsuranceId + ":" + mInsuranceName;
    }

    @Override
    public String getDisplayName() {
        return mInsuranceName;
    }

    public static final Parcelable.Creator<DBInsurances> CREATOR = new Parcelable.Creator<DBInsurances>() {
	public DBInsurances createFromParcel(Parcel in) {
	    return new DBInsurances(in);
	}

	public DBInsurances[] newArray(int size) {
	    return new DBInsurances[size];
	}
    };

}
