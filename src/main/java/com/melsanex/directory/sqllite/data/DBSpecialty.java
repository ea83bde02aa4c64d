/*
 * Models a specialty as an id/name pair and converts it among server JSON, the SPECIALTY SQLite
 * table and parcels, each of which carries both fields. A full server list replaces the table,
 * while DbStoreList payloads of positional arrays add rows, or remove them by id, without clearing
 * the table. Readers go through the shared DAO and return an empty list or null when the database
 * is not open or nothing comes back. toString and getDisplayName both return the name.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the specialty names of the specialty table.
 * 
 */

public class DBSpecialty implements DbBaseData, Parcelable, Named {

	/**
	 * Here store specialty id
	 */
	private String mSid;
	
	/**
	 * Here store specialty name
	 */
	private String mName;

	/**
	 * 
	 * @param sid - specialty id
	 * @param name - specialty name
	 */
	public DBSpecialty(final String sid, final String name) {
		mSid = sid;
		mName = name;
	}
	
	public DBSpecialty(final JSONObject obj) {
		// An exception while reading is printed and leaves the field being read, and any later
		// one, null.
		try {
			mSid = DirectoryUtils.getStringValue(obj, "specialtyId");
			mName = DirectoryUtils.getStringValue(obj, "specialty");
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	public DBSpecialty(final Cursor cursor) {
        // The cursor must sit on a row that exposes SPECIALTY_ID and SPECIALTY_NAME, the same keys
        // getContentData writes.
        mSid = cursor.getString(cursor.getColumnIndex("SPECIALTY_ID"));
        mName = cursor.getString(cursor.getColumnIndex("SPECIALTY_NAME"));
    }
	
	public ContentValues getContentData() {
        ContentValues cv = new ContentValues();
        cv.put("SPECIALTY_ID", mSid);
        cv.put("SPECIALTY_NAME", mName);
        return cv;
    }

	public String getSpecialtyId() {
		return mSid;
	}
	
	public String getSpecialty() {
		return mName;
	}
	
	public String toString() {
		return mName;
	}
	
	@Override
	public String getDisplayName() {
		return mName;
	}

	public static final Parcelable.Creator<DBSpecialty> CREATOR = new Parcelable.Creator<DBSpecialty>() {
		public DBSpecialty createFromParcel(final Parcel in) {
			return new DBSpecialty(in);
		}

		public DBSpecialty[] newArray(final int size) {
			return new DBSpecialty[size];
		}
	};

	private DBSpecialty(final Parcel in) {
		// Reads fields in the order writeToParcel writes them; changing one order without the
		// other would swap id and name.
		mSid = in.readString();
		mName = in.readString();
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(final Parcel dest, final int arg1) {
		dest.writeString(mSid);
		dest.writeString(mName);
	}
	
	public static void pushSpecialtiesToDB(final JSONObject obj, final DirectoryDAO directoryDAO) {
		try {
			JSONArray specialties = obj.getJSONArray("specialties");
			// Existing specialties are deleted only when the incoming list has entries. An
			// exception partway through leaves the table holding just the rows inserted before it.
			if (specialties.length() > 0) {
				directoryDAO.deleteSpecialties();
				for (int i = 0; i < specialties.length(); i++) {
					// A non-object element throws ClassCastException, which is caught below and
					// stops the loop.
					JSONObject obj1 = (JSONObject) specialties.get(i);
					if (obj1 != null) {
						DBSpecialty s = new DBSpecialty(obj1.getString("specialtyId"), obj1.getString("specialty"));
						directoryDAO.insertData(s);
					}
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns every row the DAO cursor yields, with no limit, using the five-argument lookup with
	 * SPECIALTY_NAME as the last argument.
	 */
	public static ArrayList<DBSpecialty> getSpecialties() {
        ArrayList<DBSpecialty> speciaties = new ArrayList<DBSpecialty>();
        DirectoryDAO database = DirectorySetup.getInstance().getDirectoryDAO();
        if (database.isDbOpened()) {
            Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("SPECIALTY", null, "SPECIALTY_NAME", null, "SPECIALTY_NAME");
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            DBSpecialty specialty = new DBSpecialty(c);
                            speciaties.add(specialty);
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        }
        return speciaties;
    }
	
	/**
	 * Like getSpecialties above, but hands specialtyName to the three-argument DAO lookup; every
	 * returned row is kept.
	 */
	public static  List<DBSpecialty> getSpecialties(final String specialtyName) {
        List<DBSpecialty> specialties = new ArrayList<DBSpecialty>();
        DirectoryDAO database = DirectorySetup.getInstance().getDirectoryDAO();
        if (database.isDbOpened()) {
            Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("SPECIALTY", specialtyName, "SPECIALTY_NAME");
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        do {
                            DBSpecialty specialty = new DBSpecialty(c);
                            specialties.add(specialty);
                        } while (c.moveToNext());
                    }
                } finally {
                    c.close();
                }
            }
        }
        return specialties;
    }
	
	/**
	 * Returns the first row the DAO yields for this id, or null when the database is closed, the
	 * cursor is null or it has no rows.
	 */
	public static DBSpecialty getSpecialty(final String specialtyId) {
	    DBSpecialty specialty = null;
        DirectoryDAO database = DirectorySetup.getInstance().getDirectoryDAO();
        if (database.isDbOpened()) {
            Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("SPECIALTY", specialtyId, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                    	 specialty = new DBSpecialty(c);
                    }
                } finally {
                    c.close();
                }
            }
        }
        return specialty;
    }
	
	
	public static void pushSpecialtyToDB(final DbStoreList data, final DirectoryDAO dao) {
        try {
            JSONArray specialties = new JSONArray(data.getJson());
            if (specialties.length() > 0) {
                for (int i = 0; i < specialties.length(); i++) {
                // Index 0 is the id and index 1 the name; rows are added without clearing the
                // table, and a malformed element ends the loop.
                DBSpecialty s = new DBSpecialty(specialties.getJSONArray(i).getString(0), specialties.getJSONArray(i).getString(1));
                        dao.insertData(s);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
	
	public static void removeSpecialityFromDB(final DbStoreList data, final DirectoryDAO dao) {
		try {
			JSONArray specialties = new JSONArray(data.getJson());
			if (specialties.length() > 0) {
				for (int i = 0; i < specialties.length(); i++) {
					// Removes one row per inner array, matching the id at index 0 as a bound
					// selection argument.
					dao.getSqlLiteDatabase().delete("SPECIALTY", "SPECIALTY_ID=?", new String[] { specialties.getJSONArray(i).getString(0) });
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

    @Override
    public String getTableName() {
        return "SPECIALTY";
    }
}
