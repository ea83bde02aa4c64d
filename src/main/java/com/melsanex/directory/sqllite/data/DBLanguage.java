/*
 * Maps a language row between a Cursor, ContentValues, a Parcel and a String, and exposes the name
 * through Named.getDisplayName. Rows are filled either from a JSON object with a "languages"
 * array, which first clears the table, or from a DbStoreList of positional arrays. Rows are
 * removed by id, and getLanguages reads them all back through DirectorySetup's DAO.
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
import org.json.JSONObject;

/**
 *  a class represent a language table. This class implements {@link Parcelable } , {@link DbBaseData}
 *
 */

public class DBLanguage implements DbBaseData, Parcelable, Named {

	  /**
	   * The language id is handled as a String in every path, including the delete parameter.
	   */
	  private String mLid;
	  private String mName;


	  public DBLanguage(String lid,String name) {
	    mLid = lid;
	    mName = name;
	  }

	  public DBLanguage(Cursor c) {
		  mLid = c.getString(c.getColumnIndex("LANGUAGE_ID"));
		  mName = c.getString(c.getColumnIndex("DISPLAY_NAME"));
	  }

	  /* (non-Javadoc)
	   * @see android.os.Parcelable#describeContents()
	   */
	  @Override
	  public int describeContents() {
	    return 0;
	  }

	  /**
	   * To creates required model from parcel
	   *
	   * @param parcel
	   */
	  private DBLanguage(Parcel parcel) {

	    // Read order id then name must match writeToParcel.
	    mLid = parcel.readString();
	    mName = parcel.readString();

	  }

	  /* (non-Javadoc)
	   * @see com.melsanex.directory.sqllite.data.DbBaseData#getContentData()
	   */
	  @Override
	  public ContentValues getContentData() {
		  ContentValues object = new ContentValues();
		  object.put("LANGUAGE_ID", mLid);
		  object.put("DISPLAY_NAME", mName);
	    return object;
	  }

	  /* (non-Javadoc)
	   * @see com.melsanex.directory.sqllite.data.DbBaseData#getTableName()
	   */
	  @Override
	  public String getTableName() {
	    return "LANGUAGE";
	  }

	  /**
	   * Return language id
	   *
	   * @return
	   */
	  public String getLid() {
	    return mLid;
	  }

	  /**
	   * Return language name
	   *
	   * @return
	   */
	  public String getName() {
	    return mName;
	  }

	  /**
	   * Return all language types available
	   *
	   * @return
	   */
	public static ArrayList<DBLanguage> getLanguages() {
		ArrayList<DBLanguage> languages = new ArrayList<DBLanguage>();

		// Without an open database no query runs and the returned list is empty.
		if (DirectorySetup.getInstance().getDirectoryDAO().isDbOpened()) {
			Cursor cursor = null;
			try {
				// DISPLAY_NAME is passed as the column argument and there is no where clause, so
				// every row is loaded.
				cursor = DirectorySetup.getInstance().getDirectoryDAO()
						.getTableCursor("LANGUAGE", null,
								"DISPLAY_NAME");

				if (cursor != null && cursor.moveToFirst()) {
					do {
						DBLanguage v = new DBLanguage(cursor);
						languages.add(v);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return languages;
	}
	  /* (non-Javadoc)
	   * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	   */
	  @Override
	  public void writeToParcel(Parcel dest, int flags) {
	    dest.writeString(mLid);
	    dest.writeString(mName);

	  }

	public static void pushLanguagesToDB(DbStoreList dbStoreList,
			DirectoryDAO dao) {
		try {
			JSONArray array = new JSONArray(dbStoreList.getJson());
			if (array.length() > 0) {

				for (int i = 0; i < array.length(); i++) {
					// Each inner array is [id, name]; for [["en","English"]] one row with
					// LANGUAGE_ID en and DISPLAY_NAME English is inserted.
					DBLanguage language = new DBLanguage(array
							.getJSONArray(i).getString(0), array
							.getJSONArray(i).getString(1));

					dao.insertData(language);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Despite its name, it deletes from the LANGUAGE table, one row per inner array, matching
	 * LANGUAGE_ID to index 0.
	 */
	public static void removeLocationsFromDB(DbStoreList dbStoreList,
			DirectoryDAO dao) {
		try {
			JSONArray array = new JSONArray(dbStoreList.getJson());
			if (array.length() > 0) {

				for (int i = 0; i < array.length(); i++) {


					SQLiteDatabase data = dao.getSqlLiteDatabase();
					data.delete("LANGUAGE", "LANGUAGE_ID=?",
							new String[] { array.getJSONArray(i).getString(0) });

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	  public static void pushLanguagesToDB(JSONObject json, DirectoryDAO dao) {
		    try {
		      JSONArray array = json.getJSONArray("languages");
		      // An empty array skips both the clearing call and the inserts, so stored languages
		      // stay as they are.
		      if (array.length() > 0) {

		        //first empty the table
		        dao.deleteLanguages();

		        for (int i = 0; i < array.length(); i++) {
		          // A failure on any entry after the clearing call leaves the table holding only
		          // the languages inserted before it.
		          JSONObject jobject = (JSONObject) array.get(i);
		          if (jobject != null) {
		        	  DBLanguage language = new DBLanguage(jobject.getString("languageId"), jobject.getString("language"));
		        	  dao.insertData(language);
		          }
		        }
		      }
		    } catch (Exception e) {
		      e.printStackTrace();
		    }
		  }

	@Override
	public String toString() {
		// For id en and name English this gives "en:English".
		return mLid+":"+mName;
	}
	
	@Override
    public String getDisplayName() {
        return mName;
    }

	  public static final Parcelable.Creator<DBLanguage> CREATOR = new Parcelable.Creator<DBLanguage>() {
	    public DBLanguage createFromParcel(Parcel in) {
	      return new DBLanguage(in);
	    }

	    public DBLanguage[] newArray(int size) {
	      return new DBLanguage[size];
	    }
	  };

}
