/*
 * Maps a hospital-affiliation row between a Cursor, ContentValues and a Parcel, and shows it by
 * its name through both toString and Named.getDisplayName. Rows come in from two feeds: a JSON
 * object with a "hospitalaffiliations" array of objects, or a DbStoreList of positional arrays.
 * Rows go out by id in the DbStoreList form. getHAs and getHA query through DirectorySetup's DAO
 * and close their cursor in a finally block.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.data.Named;
import com.melsanex.directory.sqllite.DirectoryDAO;
import com.melsanex.logger.EPOCLogger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBHospitalAffiliation implements DbBaseData, Parcelable, Named {

    /**
     * The id is kept as a String in every path: Cursor, JSON, Parcel and ContentValues.
     */
    private String mHid;
    private String mName;
    private String mState;

    public DBHospitalAffiliation(String hid, String hName, String state) {
        mHid = hid;
        mName = hName;
        mState = state;
    }

    public DBHospitalAffiliation(Cursor c) {
        mHid = c.getString(c.getColumnIndex("HOSPITAL_AFFILIATION_ID"));
        mName = c.getString(c.getColumnIndex("HOSPITAL_NAME"));
        mState = c.getString(c.getColumnIndex("STATE"));
    }

    /*
     * (non-Javadoc)
     * @see com.melsanex.directory.sqllite.data.DbBaseData#getContentData()
     */
    @Override
    public ContentValues getContentData() {
        ContentValues object = new ContentValues();
        object.put("HOSPITAL_AFFILIATION_ID", mHid);
        object.put("HOSPITAL_NAME", mName);
        object.put("STATE", mState);
        return object;
    }

    /*
     * (non-Javadoc)
     * @see com.melsanex.directory.sqllite.data.DbBaseData#getTableName()
     */
    @Override
    public String getTableName() {
        return "HOSPITAL_AFFILIATION";
    }

    /**
     * @return the hid
     */
    public String getHid() {
        return mHid;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }

    /**
     * @return the state
     */
    public String getState() {
        return mState;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return mName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Private, reached only through CREATOR; reads id, name, state in the same order writeToParcel
     * writes them.
     */
    private DBHospitalAffiliation(Parcel parcel) {
        mHid  = parcel.readString();
        mName = parcel.readString();
        mState = parcel.readString();
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mHid);
        dest.writeString(mName);
        dest.writeString(mState);
    }

    public static final Parcelable.Creator<DBHospitalAffiliation> CREATOR = new Parcelable.Creator<DBHospitalAffiliation>() {
        @Override
        public DBHospitalAffiliation createFromParcel(Parcel parcel) {
            return new DBHospitalAffiliation(parcel);
        }

        @Override
        public DBHospitalAffiliation[] newArray(int size) {
            return new DBHospitalAffiliation[size];
        }
    };

    /**
     *
     * @param json
     * @param dao
     */
    public static void pushHAsToDB(JSONObject json, DirectoryDAO dao) {
        try {
            // A missing "hospitalaffiliations" key throws here and is caught below, so nothing is
            // inserted.
            JSONArray array = json.getJSONArray("hospitalaffiliations");
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    // An element that is not a JSON object throws ClassCastException, which the
                    // outer catch absorbs, ending the loop at that element.
                    JSONObject jobject = (JSONObject) array.get(i);
                    if (jobject != null) {
                        // This feed carries no state, so the STATE column is stored as null.
                        DBHospitalAffiliation ha = new DBHospitalAffiliation(jobject.getString("hospitalAffiliationId"), jobject.getString("hospitalAffiliation"),null);
                        dao.insertData(ha);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param where
     * @return
     */
    public static ArrayList<DBHospitalAffiliation> getHAs(String where) {
        ArrayList<DBHospitalAffiliation> has = new ArrayList<DBHospitalAffiliation>();

        if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
            Cursor cursor = null;
            try {
                cursor = DirectorySetup.getInstance().getDirectoryDAO()
                        .getTableCursor("HOSPITAL_AFFILIATION", where, "HOSPITAL_NAME");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        has.add(new DBHospitalAffiliation(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return has;
    }

    /**
     *
     * @param where
     * @return
     */
    public static DBHospitalAffiliation getHA(String where) {
        // Stays null when the database is closed or the query returns no row.
        DBHospitalAffiliation has = null;

        if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
            Cursor cursor = null;
            try {
                cursor = DirectorySetup.getInstance().getDirectoryDAO()
                        .getTableCursor("HOSPITAL_AFFILIATION", where, null);
                // Only the first row is used, even if the where clause matches several.
                if (cursor != null && cursor.moveToFirst()) {

                        has = new DBHospitalAffiliation(cursor);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return has;
    }

    /**
     *
     * @param dbStoreList
     * @param dao
     */
    public static void pushHAsToDB(DbStoreList dbStoreList, DirectoryDAO dao) {
        try {
            // Each inner array holds id, name and state in positions 0, 1 and 2; for
            // [["12","General","TX"]] one row is inserted with those three values.
            JSONArray array = new JSONArray(dbStoreList.getJson());
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    DBHospitalAffiliation ha = new DBHospitalAffiliation(array.getJSONArray(i)
                            .getString(0), array.getJSONArray(i).getString(1), array
                            .getJSONArray(i).getString(2));
                    EPOCLogger.d("insert to HOSPITAL_AFFILIATION" + ha);
                    dao.insertData(ha);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     *
     * @param dbStoreList
     * @param dao
     */
    public static void removeHAsFromDB(DbStoreList dbStoreList, DirectoryDAO dao) {
        try {
            JSONArray array = new JSONArray(dbStoreList.getJson());
            if (array.length() > 0) {

                for (int i = 0; i < array.length(); i++) {
                    EPOCLogger.d("delete from HOSPITAL_AFFILIATIONHOSPITAL_AFFILIATION_ID="
                            + array.getJSONArray(i).getString(0));
                    // Deletes by HOSPITAL_AFFILIATION_ID taken from index 0, so any other
                    // positions in the inner array are ignored here.
                    dao.getSqlLiteDatabase().delete(
                            "HOSPITAL_AFFILIATION",
                            "HOSPITAL_AFFILIATION_ID=?",
                            new String[] { array.getJSONArray(i).getString(0) });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getDisplayName() {
        return mName;
    }
}
