/*
 * Wraps one ZIP_CODE row, a single zip string, so it can be written as ContentValues or sent in a
 * Parcel. Static helpers query the ZIP_CODE table through DirectorySetup's DAO, either for a list
 * of rows or for a presence check. They fall back to an empty list or false when the database is
 * not open. Two more helpers apply a DbStoreList's JSON rows to a given DAO as inserts or deletes.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.sqllite.DirectoryDAO;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class DBZip implements DbBaseData, Parcelable {

	private String mZip;
	public final static Parcelable.Creator<DBZip> CREATOR = new Parcelable.Creator<DBZip>() {
		@Override
		public DBZip createFromParcel(Parcel source) {
			return new DBZip(source);
		}

		@Override
		public DBZip[] newArray(int size) {
			return new DBZip[size];
		}
	};

	/**
	 * Leaves mZip null until setZip is called, so getContentData would then store a null ZIP_CODE.
	 */
	public DBZip() {
	}

	public DBZip(String zip) {
		mZip = zip;
	}

	/**
	 * Must read exactly the single string that writeToParcel writes.
	 */
	public DBZip(Parcel in) {
		mZip = in.readString();
	}

	public DBZip(Cursor cur) {
		mZip = cur.getString(cur.getColumnIndex("ZIP_CODE"));
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mZip);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ContentValues getContentData() {
		ContentValues zip = new ContentValues();
		zip.put("ZIP_CODE", mZip);
		return zip;
	}

	public String getZip() {
		return mZip;
	}

	public void setZip(String zip) {
		mZip = zip;
	}

	@Override
	public String toString() {
		return "zip:" + mZip;
	}

	/**
	 * Passes selection and orderBy to getTableCursor as given and builds one DBZip per row.
	 * Returns an empty list when the database is not open, the cursor is null, or there are no
	 * rows.
	 */
	public static List<DBZip> getLocations(String selection, String orderBy) {
		List<DBZip> zipList = new ArrayList<DBZip>();
		if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
			Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("ZIP_CODE", selection, orderBy);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						do {
							DBZip zip = new DBZip(c);
							zipList.add(zip);
						} while (c.moveToNext());
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
		return zipList;
	}

	/**
	 * The argument is a zip value, not a clause: "12345" becomes the selection ZIP_CODE='12345'.
	 * The result is true only when at least one row matches, and a null argument becomes the
	 * quoted text null.
	 */
	public static Boolean isZipValid(String selection) {
		Boolean zip = false;
		if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
			Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor("ZIP_CODE", "ZIP_CODE=" + DatabaseUtils.sqlEscapeString(String.valueOf(selection)), null);
			if (c != null) {
				try {
					if (c.getCount() > 0) {
						zip = true;
					}
				} finally {
					if (c != null) {
						c.close();
					}
				}
			}
		}
		return zip;
	}

	/**
	 * Uses position 0 of each inner JSON array as the zip. An exception stops the loop and is only
	 * printed, leaving earlier inserts in place.
	 */
	public static void pushZipToDB(DbStoreList zips, DirectoryDAO dao) {
		try {
			JSONArray zipArray = new JSONArray(zips.getJson());
			if (zipArray.length() > 0) {
				for (int i = 0; i < zipArray.length(); i++) {
					dao.insertData(new DBZip(zipArray.getJSONArray(i).getString(0)));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes each zip taken from position 0 of each inner array, bound as a parameter; errors end
	 * the loop the same way as in pushZipToDB.
	 */
	public static void removeZipFromDB(DbStoreList zips, DirectoryDAO dao) {
		try {
			JSONArray zipArray = new JSONArray(zips.getJson());
			if (zipArray.length() > 0) {
				for (int i = 0; i < zipArray.length(); i++) {
					dao.getSqlLiteDatabase().delete("ZIP_CODE", "ZIP_CODE=?", new String[] { zipArray.getJSONArray(i).getString(0) });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getTableName() {
		return "ZIP_CODE";
	}
}
