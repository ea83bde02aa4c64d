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
import java.util.List;

import org.json.JSONArray;

/**
 * This class allows retrieval of professional organizations
 */
public class DBProfessionalOrganization implements DbBaseData, Parcelable, Named
{

	/**
	 * Id and display order are ints here, unlike the string ids of the other lookup classes, so
	 * the parcel and ContentValues use int forms.
	 */
	private int	mOrgId;
	private String mOrgName;
	private int mDisplayOrder;

	public static final Parcelable.Creator<DBProfessionalOrganization> CREATOR = new Creator<DBProfessionalOrganization>()
	{

		@Override
		public DBProfessionalOrganization createFromParcel(Parcel source)
		{
			return new DBProfessionalOrganization(source);
		}

		@Override
		public DBProfessionalOrganization[] newArray(int size)
		{
			return new DBProfessionalOrganization[size];
		}
	};

	/**
	 * Constructor to create an id, name object
	 * 
	 * 
	 * @param id
	 * @param orgName
	 * @param displayOrder
	 */
	public DBProfessionalOrganization(int id, String orgName, int displayOrder)
	{
		mOrgId = id;
		mOrgName = orgName;
		mDisplayOrder = displayOrder;
	}

	/**
	 * Constructor used with a record from the DB to create object
	 * 
	 * @param c
	 *            record found in the sqllite DB
	 */
	public DBProfessionalOrganization(Cursor c)
	{
		// The cursor must hold NAME, PROFESSIONAL_ASSOCIATION_ID and DISPLAY_ORDER; a missing
		// column gives index -1 and the read fails.
		mOrgName = c.getString(c.getColumnIndex("NAME"));
		mOrgId = c.getInt(c.getColumnIndex("PROFESSIONAL_ASSOCIATION_ID"));
		mDisplayOrder = c.getInt(c.getColumnIndex("DISPLAY_ORDER"));
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mOrgId);
		dest.writeString(mOrgName);
		dest.writeInt(mDisplayOrder);
	}

	@Override
	public String getTableName()
	{
		return "PROFESSIONAL_ASSOCIATION";
	}

	@Override
	public ContentValues getContentData()
	{
		ContentValues cv = new ContentValues();
		cv.put("PROFESSIONAL_ASSOCIATION_ID", mOrgId);
		cv.put("NAME", mOrgName);
		cv.put("DISPLAY_ORDER", mDisplayOrder);
		return cv;
	}

	public int getOrganizationId()
	{
		return mOrgId;
	}

	public int getDisplayOrder()
	{
		return mDisplayOrder;
	}

	public String getOrganization()
	{
		return mOrgName;
	}

	public String toString()
	{
		// Example: id 7 and name "Cardiology" give "7:Cardiology".
		return mOrgId + ":" + mOrgName;
	}

	/**
	 * Read order must match writeToParcel: int id, name, int display order.
	 */
	private DBProfessionalOrganization(Parcel source)
	{
		mOrgId = source.readInt();
		mOrgName = source.readString();
		mDisplayOrder = source.readInt();
	}

	/**
	 * Retrieves all professional organizations, ordered by name
	 * 
	 * @return list of professional organizations
	 */
	public static List<DBProfessionalOrganization> getOrganizations()
	{
		List<DBProfessionalOrganization> organizations = new ArrayList<DBProfessionalOrganization>();

		DirectoryDAO dao = DirectorySetup.getInstance().getDirectoryDAO();
		if (dao.isDbOpened())
		{
			// Sorted by NAME; DISPLAY_ORDER is not used for ordering here.
			Cursor c = DirectorySetup.getInstance().getDirectoryDAO().getTableCursor(
					"PROFESSIONAL_ASSOCIATION", null, "NAME");
			try
			{
				if (c != null)
				{
					if (c.moveToFirst())
					{
						do
						{
							organizations.add(new DBProfessionalOrganization(c));
						}
						while (c.moveToNext());
					}
				}
			}
			finally
			{
				if (c != null)
				{
					c.close();
				}
			}
		}
		return organizations;
	}

	/**
	 * Inserts Professional organizaiton into local DB.
	 * 
	 * @param storeListCollection
	 *            json of professonal org to insert
	 * @param dao
	 *            the dao
	 */
	public static void pushOrganizationToDB(DbStoreList storeListCollection, DirectoryDAO dao)
	{
		try
		{

			JSONArray jsonData = new JSONArray(storeListCollection.getJson());
			if (jsonData.length() > 0)
			{
				for (int i = 0; i < jsonData.length(); i++)
				{
					// Each element must be an array [id, name, displayOrder] with numeric id and
					// order. A failing entry is logged with its error and skipped, and the loop
					// goes on.
					try
					{
						DBProfessionalOrganization recData = new DBProfessionalOrganization(
								jsonData.getJSONArray(i).getInt(0), jsonData.getJSONArray(i).getString(1), jsonData
										.getJSONArray(i).getInt(2));
						dao.insertData(recData);
					}
					catch (Exception e)
					{
						EPOCLogger.e("Error while inserting professional organization " + i + " into DB: " + e);
					}
				}
			}
		}
		catch (Exception e)
		{
			EPOCLogger.e("Error while inserting professional organizations into DB: " + e);
		}
	}

	/**
	 * Method that removes all professional organizations from a JSON data list
	 * 
	 * @param storeListCollection
	 *            JSON to delete
	 * @param dao
	 *            dao
	 */
	public static void removeOrganizationFromDB(DbStoreList storeListCollection, DirectoryDAO dao)
	{
		try
		{
			JSONArray jsonData = new JSONArray(storeListCollection.getJson());
			if (jsonData.length() > 0)
			{
				for (int i = 0; i < jsonData.length(); i++)
				{
					// getInt forces the id to a number, so only an integer reaches the where
					// clause. A non-numeric entry throws, is logged and skipped.
					try
					{
						dao.getSqlLiteDatabase().delete("PROFESSIONAL_ASSOCIATION",
								"PROFESSIONAL_ASSOCIATION_ID=" + jsonData.getJSONArray(i).getInt(0),
								null);
					}
					catch (Exception e)
					{
						EPOCLogger.e("Error while removing professional organization " + i + " from DB: " + e);
					}
				}
			}
		}
		catch (Exception e)
		{
			EPOCLogger.e("Error while removing professional organizations from DB: " + e);
		}
	}

	@Override
	public String getDisplayName()
	{
		return mOrgName;
	}

}
