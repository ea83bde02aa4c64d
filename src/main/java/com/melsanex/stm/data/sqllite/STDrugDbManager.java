package com.melsanex.stm.data.sqllite;

import android.database.Cursor;

import com.melsanex.epocdataaccess.DataManager;
import com.melsanex.epocdataaccess.SqlLiteHelper;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;

public class STDrugDbManager extends DataManager {

	@Override
	protected SqlLiteHelper createSqlLiteHelper() {

		return new STDrugsSqliteHelper();
	}

	/**
	 * Get all drug names
	 * 
	 * @return cursor over all drugs, or null if the query failed or no database is open
	 */
	public Cursor getDrugs() {
		// Stays null if rawQuery throws or no database is open.
		Cursor csr = null;

		// Android CursorAdapter needs the _id alias. Only item types 1 and 2 are listed.
		String queryString = "select rowid _id, ID, CONTENT_ID, CONTENT_KEY, TITLE, COMPARABLE_TITLE, ITEM_TYPE, DISPLAY_ORDER from UL_ITEM where ITEM_TYPE in (1,2) order by TITLE ASC";

		try {
			csr = rawQuery(queryString, null);
		} catch (EPOCDBException e) {
			EPOCLogger.e("Error quering Drug database with : " + queryString, e);
		}

		return csr;
	}

	/**
	 * Get drugs matching a string
	 * 
	 * @param str prefix of the drug title
	 * @return cursor over matching drugs, or null if no database is open
	 * @throws EPOCDBException 
	 */
	public Cursor getMatchingDrugs(String str) throws EPOCDBException {

		// The search text is bound as an argument rather than formatted into the SQL
		String query = "select rowid _id, ID, CONTENT_ID, CONTENT_KEY, TITLE, COMPARABLE_TITLE, ITEM_TYPE, DISPLAY_ORDER from UL_ITEM where ITEM_TYPE in (1,2) and COMPARABLE_TITLE like LOWER(? || '%') order by COMPARABLE_TITLE ASC";

		// A null str becomes the text "null" and matches titles starting with it. A % or _ in str
		// still acts as a wildcard.
		String[] selectionArgs = { String.valueOf(str) };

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
				throw new EPOCDBException(e, "Error quering Drug database with : " + queryString, 0,
						this.getClass().getName(), "rawQuery");
			}
		}

		return csr;
	}
}
