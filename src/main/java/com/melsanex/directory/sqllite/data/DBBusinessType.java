/*
 * Maps one business-type row between a SQLite Cursor, ContentValues for inserts, a Parcel and a
 * String. The three-argument, Parcel and Cursor constructors fill the same three fields, and
 * writeToParcel, getContentData and toString read them back. The static getBusinessTypes goes
 * through DirectorySetup's DAO to load matching rows into a list, closing the cursor when done.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;

import java.util.ArrayList;
import java.util.List;

/**
 * Business types
 * 
 */
public class DBBusinessType implements DbBaseData, Parcelable {

    private int    mBusinessTypeId;
    private String mBusinessType;
    private int    mOccupationId;
    /**
     * Reached only through its getter and setter. No constructor, parcel method or getContentData
     * shown here reads or writes it, so its value does not survive a parcel round trip or a
     * database insert.
     */
    private int	   mDisplayOrder;

    public DBBusinessType() {
    }

    public DBBusinessType(int btid, String bType, int oci) {
	setBusinessType(bType);
	setBusinessTypeId(btid);
	setOccupationId(oci);
    }

    /**
     * Fields are read in the order writeToParcel writes them (type name, type id, occupation id);
     * changing one side without the other mixes up the values.
     */
    public DBBusinessType(Parcel in) {
	setBusinessType(in.readString());
	setBusinessTypeId(in.readInt());
	setOccupationId(in.readInt());
    }

    public DBBusinessType(Cursor c) {
	setBusinessType(c.getString(c.getColumnIndex("BUSINESS_TYPE")));
	setBusinessTypeId(c.getInt(c.getColumnIndex("BUSINESS_TYPE_ID")));
	// The column is spelled OCCUPATIOn_ID, with a lowercase n, in the same way in getContentData
	// and in the getBusinessTypes query, so a rename must touch all three.
	setOccupationId(c.getInt(c.getColumnIndex("OCCUPATIOn_ID")));

    }

     /* (non-Javadoc)
      * @see android.os.Parcelable#describeContents()
      */
    @Override
    public int describeContents() {
	return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
	dest.writeString(getBusinessType());
	dest.writeInt(getBusinessTypeId());
	dest.writeInt(getOccupationId());
    }

    /* (non-Javadoc)
     * @see com.melsanex.directory.sqllite.data.DbBaseData#getContentData()
     */
    @Override
    public ContentValues getContentData() {
	ContentValues object = new ContentValues();
	object.put("BUSINESS_TYPE", getBusinessType());
	object.put("BUSINESS_TYPE_ID", getBusinessTypeId());
	object.put("OCCUPATIOn_ID", getOccupationId());
	return object;
    }

    /* (non-Javadoc)
     * @see com.melsanex.directory.sqllite.data.DbBaseData#getTableName()
     */
    @Override
    public String getTableName() {
	return "BUSINESS_TYPE";
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
	return "businessTypeId :" + getBusinessTypeId() + ":businessType :" + getBusinessType()
		+ "occupationId :" + getOccupationId();
    }

    public int getBusinessTypeId() {
        return mBusinessTypeId;
    }

    public void setBusinessTypeId(int mBusinessTypeId) {
        this.mBusinessTypeId = mBusinessTypeId;
    }

    public String getBusinessType() {
        return mBusinessType;
    }

    public void setBusinessType(String mBusinessType) {
        this.mBusinessType = mBusinessType;
    }

    public int getOccupationId() {
        return mOccupationId;
    }

    public void setOccupationId(int mOccupationId) {
        this.mOccupationId = mOccupationId;
    }

    public int getDisplayOrder() {
	return mDisplayOrder;
    }

    public void setDisplayOrder(int mDisplayOrder) {
	this.mDisplayOrder = mDisplayOrder;
    }

    /**
     * Return all business types in the db with occupation id 1
     * 
     * @return
     */
    public static List<DBBusinessType> getBusinessTypes(String pOcuuId, String pCol) {
        List<DBBusinessType> businessTypes = new ArrayList<DBBusinessType>();
        // When the database is not open, no query runs and an empty list is returned.
        if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
            Cursor cursor = null;
            try {
                // The where clause is fixed to occupation id 1, and pCol goes through as
                // getTableCursor's third, column argument.
                cursor = DirectorySetup.getInstance().getDirectoryDAO()
                        .getTableCursor("BUSINESS_TYPE",
                                "OCCUPATIOn_ID=1",
                                pCol);

                // moveToFirst is false for an empty result, so zero rows also give an empty list
                // rather than null.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        businessTypes.add(new DBBusinessType(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                // Closing in finally releases the cursor even if a row constructor throws part way
                // through the loop.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return businessTypes;
    }

    public static final Parcelable.Creator<DBBusinessType> CREATOR = new Parcelable.Creator<DBBusinessType>() {
	public DBBusinessType createFromParcel(Parcel in) {
	    return new DBBusinessType(in);
	}

	public DBBusinessType[] newArray(int size) {
	    return new DBBusinessType[size];
	}
    };
}
