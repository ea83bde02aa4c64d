package com.melsanex.stm.data.sqllite;

import android.database.Cursor;

import com.melsanex.epocdataaccess.DataManager;
import com.melsanex.epocdataaccess.SqlLiteHelper;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;

public class STMedSchoolsDbManager extends DataManager {

	@Override
	protected SqlLiteHelper createSqlLiteHelper() {

		return new STMedSchoolsHelper();
	}

	/**
	 * Get all medical schools
	 * 
	 * @return cursor over all schools, or null if the query failed or no database is open
	 */
	public Cursor getSchools() {
		// Stays null if rawQuery throws or no database is open.
		Cursor csr = null;

		// %% matches the same as one %, so every name beginning with "Other" is left out, in any
		// case.
		String queryString = "select ROWID as _id, MED_SCHOOL_ID, LOCATION_ID, DISPLAY_NAME, DISPLAY_ORDER from MED_SCHOOL WHERE LOWER(DISPLAY_NAME) NOT LIKE LOWER('Other%%') order by DISPLAY_NAME ASC";

		try {
			csr = rawQuery(queryString, null);
		} catch (EPOCDBException e) {
			EPOCLogger.e("Error quering Med schools database with : " + queryString, e);
		}

		return csr;
	}

	/**
	 * Get medical schools matching a string
	 * 
	 * @param str prefix of the school name or of one of its words
	 * @return cursor over matching schools, or null if no database is open
	 * @throws EPOCDBException 
	 */
	public Cursor getMatchingSchools(String str) throws EPOCDBException {

		// The search text is bound as an argument rather than formatted into the SQL
		String query = "select ROWID as _id, MED_SCHOOL_ID, LOCATION_ID, DISPLAY_NAME, DISPLAY_ORDER from MED_SCHOOL where (LOWER(DISPLAY_NAME) like LOWER(? || '%') or LOWER(DISPLAY_NAME) like LOWER('% ' || ? || '%')) and LOWER(DISPLAY_NAME) NOT LIKE LOWER('Other%') order by DISPLAY_NAME ASC";

		// The same text fills both placeholders. The first matches the start of the name and the
		// second the start of any later word, so "med" finds "Medical X" and "X Medical Y". A null
		// str becomes "null".
		String[] selectionArgs = { String.valueOf(str), String.valueOf(str) };

		return rawQuery(query, selectionArgs);
	}

	@Override
	public Cursor rawQuery(String queryString, String[] selectionArgs) throws EPOCDBException {
		Cursor csr = null;

		// Without an open database the result is null, not an exception.
		if (db != null) {

			try {
				csr = db.rawQuery(queryString, selectionArgs);
			} catch (Exception e) {
				throw new EPOCDBException(e, "Error quering Med schools database with : " + queryString, 0,
						this.getClass().getName(), "rawQuery");
			}
		}

		return csr;
	}
}
