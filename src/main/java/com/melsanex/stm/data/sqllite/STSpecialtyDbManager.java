package com.melsanex.stm.data.sqllite;

import android.database.Cursor;

import com.melsanex.epocdataaccess.DataManager;
import com.melsanex.epocdataaccess.SqlLiteHelper;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Read-only lookups on the "specialties" table of the profile database.
 */
public class STSpecialtyDbManager extends DataManager {
    public STSpecialtyDbManager() {
    }

    /**
     * Creates the SqlLiteHelper for the specialty database.
     *
     * @return the helper for the specialty database
     */
    @Override
    protected SqlLiteHelper createSqlLiteHelper() {
        return new STSpecialtyHelper();
    }

    public Cursor getSpecialties() {
        // SPECIALTY_ID is aliased to _id for cursor adapters. Grouping by name shows a name once,
        // even when it is listed under several IDs.
        String query = "select SPECIALTY_ID as _id, SPECIALTY_ID, SPECIALTY_NAME from specialties group by SPECIALTY_NAME";        

        Cursor specialtyCursor = null;

        try{
            specialtyCursor = this.rawQuery(query,  null);
        }catch (EPOCDBException e){
            EPOCLogger.e("Error quering profile database with : " + query, e);
        }

        return specialtyCursor; 
    }

    /**
     * The query "card" gives the patterns "card%" and "% card%", matching "Cardiology" and
     * "Pediatric Cardiology". A null query becomes the text "null".
     */
    public Cursor getMatchingSpecialties(String query) throws EPOCDBException {
        // matches names starting with the query or containing a word that starts with it
        return rawQuery("select SPECIALTY_ID as _id, SPECIALTY_ID, SPECIALTY_NAME from specialties where (SPECIALTY_NAME like LOWER(?) " +
                    "or SPECIALTY_NAME like LOWER(?)) group by SPECIALTY_NAME", new String[]{query + "%", "% " + query + "%"});
    }

    /**
     * Make a query.
     *
     * @param sql the SQL statement to be executed. Multiple statements separated by semicolons are not supported.
     * @return the resulting cursor, or null if there is no database
     */
    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) throws EPOCDBException {
        // Returns null instead of throwing when no database is open.
        Cursor cursor = null;
        if (this.db != null) {
            try {
                cursor = this.db.rawQuery(sql, selectionArgs);
            } catch (Exception e) {
                throw new EPOCDBException(
                        e,
                        "Error quering Specialty database with : " + sql,
                        0,
                        this.getClass().getName(),
                        "rawQuery"
                );
            }
        }
        return cursor;
    }

    /**
     * Maps SPECIALTY_ID to SPECIALTY_NAME; when an ID repeats, the last name read wins. Returns an
     * empty map when the query fails or no database is open.
     */
    public Map<String, String> getMapOfSpecialties() {
        String sql = "select SPECIALTY_ID, SPECIALTY_NAME from specialties";
        Map<String, String> specMap = new HashMap<String, String>();
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        specMap.put(cursor.getString(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (EPOCDBException e) {
            EPOCLogger.e("Error quering profile database with : " + sql, e);

        }
        return specMap;
    }

}
