package com.melsanex.stm.data.securedb;

import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.text.TextUtils;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.epocexception.EPOCType;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDiskIOException;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Base class which aids in database operations
 */
public abstract class DataManager {

    private static final char QUOTE = '\'';
    private static final char OPENPARANTHESIS = '(';
    private static final char CLOSEPARANTHESIS = ')';

    private static final char COMMA = ',';

    private static final char SINGLEQUATE = QUOTE;
    
    protected SqlLiteHelper sqlLiteHelper; // database access layer class
    protected SQLiteDatabase db;


    /**
     * Ends any open transaction and closes the database connection.
     */
    public void destroy() {
	if (db != null) {
	    // Ends one transaction level without marking it successful, so uncommitted changes are
	    // rolled back before the helper is torn down.
	    if (db.inTransaction()) {
		db.endTransaction();
	    }
	}
	closeDatabaseConnection();
	// After destroy, openDatabase must be called before any further use.
	sqlLiteHelper = null;
    }

    /**
     * closeDatabaseConnection
     */
    protected void closeDatabaseConnection() {
	EPOCLogger.i("DataManager closeDatabaseConnection");

	if (sqlLiteHelper != null) {
	    sqlLiteHelper.destroy();
	}
	// With db null, isDbOpened is false, so insertData and updateData silently do nothing, and the
	// query methods throw EPOCDBException.
	db = null;
    }

    /**
     * reopenDataBaseConnection with the given password
     */
    public void reopenDataBaseConnection(byte[] password) {

	EPOCLogger.i("DataManager reopenDataBaseConnection");

	if (sqlLiteHelper != null) {
	    sqlLiteHelper.destroy();
	}
	sqlLiteHelper = createSqlLiteHelper(password);
	db = sqlLiteHelper.getDataBase();

    }

    /**
     * isInTransaction
     * 
     * @return
     */
    public boolean isInTransaction() {
	return (db != null &&  db.inTransaction());
    }

    /**
     * beginTransaction
     */
    public void beginTransaction() {
	if (db != null) {
	    EPOCLogger.d("Begin DB Transaction");
	    db.beginTransaction();
	}
    }

    /**
     * endTransaction
     * 
     * @param success
     * @throws EPOCException
     */
    public void endTransaction(boolean success) throws EPOCException {
	if (db != null) {
	    EPOCLogger.d("End DB Transaction success: " + success);
	    try {
		// Only the thread holding the transaction may end it, so from any other thread this call
		// does nothing. Without setTransactionSuccessful, endTransaction rolls the changes back.
		if (db.inTransaction() && db.isDbLockedByCurrentThread()) {

		    if (success) {
			db.setTransactionSuccessful();
		    }

		    db.endTransaction();
		}
	    } catch (SQLiteDiskIOException e) {
		EPOCLogger.d(this, "disk I/O error: COMMIT;", e);
		// SQLiteDiskIOException extends SQLiteException, so it must be caught first. Code 1 marks
		// a disk I/O failure and code 2 any other SQLite failure.
		throw new EPOCDBException(e, "Out of storage space",
			1, getClass().getName(),
			"endTransaction");
	    } catch (SQLiteException e) {
		EPOCLogger.d(this, "SQLite Exception", e);
		throw new EPOCDBException(e, "Out of storage space",
			2, getClass()
				.getName(), "endTransaction");
	    } catch (IllegalStateException e) {
		EPOCLogger.d(this, "Illegal State Exception", e);
		throw new EPOCDBException(e, "Illegal State Exception",
			2, getClass()
				.getName(), "endTransaction");
	    }
	}

    }

    /**
     * openDatabase open database connection for data
     *
     * @param password
     */
    public void openDatabase(byte[] password) {
	EPOCLogger.i("DataManager openDatabase");
	// Opens only when no open connection exists. reopenDataBaseConnection rebuilds the helper
	// unconditionally.
	if (!isDbOpened()) {
	    createOrOpenDatabase(password);
	}
    }

    /**
     * create or open database connection for data
     *
     * @param password
     */
    private void createOrOpenDatabase(byte[] password) {

	EPOCLogger.i("DataManager createOrOpenDatabase");

	if (sqlLiteHelper != null) {
	    sqlLiteHelper.destroy();
	}

	sqlLiteHelper = createSqlLiteHelper(password);
	db = sqlLiteHelper.getDataBase();

    }

    /**
     * create SqlLite Helper for the database opened with the given password
     *
     * @param password
     */
    protected abstract SqlLiteHelper createSqlLiteHelper(byte[] password);

    /**
     * isDbOpened check database opened indication
     * 
     * @return boolean
     */
    public boolean isDbOpened() {
	return (db != null && db.isOpen());
    }

    /**
     * insertData add data into an entry in the database
     *
     * @param data DbData
     * @return the row ID of the newly inserted row, or -1 if data is null or the database is not open
     * @throws EPOCException
     */
    public long insertData(DbBaseData data) throws EPOCException {
	long id = -1;
	if (data != null && isDbOpened()) {
	    try {
		id = db.insertOrThrow(data.getTableName(), null,
			data.getContentData(true));
	    } catch (SQLiteDiskIOException e) {
		EPOCLogger.e("insertData SQLiteDiskIOException");
		throw new EPOCDBException(e, "Insert Data Problem",
			1, getClass().getName(),
			"insertData");
	    } catch (SQLiteException e) {
		throw new EPOCDBException(e, "Insert Data Problem",
			2, getClass().getName(),
			"insertData");
	    } catch (Exception e) {
		throw new EPOCDBException(e, "Insert Data Problem",
			3, getClass().getName(),
			"insertData");
	    }
	}
	return id;
    }

    /**
     * Creates a new SQLiteStatement that is the underlying SQL statement of this object.
     * 
     * @param sqlString
     * @return
     */
    public SQLiteStatement compileStatement(String sqlString) {
	SQLiteStatement sqlStatement = null;
	if (db != null) {
	    sqlStatement = db.compileStatement(sqlString);
	}
	return sqlStatement;
    }

    /**
     * update a entry in the database
     * 
     * @param data DbBaseData
     * @throws EPOCException
     */

    public void updateData(DbBaseData data) throws EPOCException {

	if (data != null && isDbOpened()) {
	    try {
		// Replace semantics: a row conflicting on a unique key is deleted and the new values
		// inserted. getContentData(false) signals the update path.
		db.replaceOrThrow(data.getTableName(), null,
			data.getContentData(false));
	    } catch (SQLException e) {
		EPOCLogger.e(this, "Error replacing data ", e);
		throw new EPOCDBException(e, "Error updating data",
			1, getClass().getName(),
			"updateData");
	    }

	}

    }

    /**
     * deleteRecord delete a records
     *
     * @param tableName the table to delete from
     * @param dbWhereCriteria the where criteria for which records to delete. All records will be deleted if null.
     * @return the number of rows deleted, or -1 if the database is not open
     */
    public int deleteRecord(String tableName, String dbWhereCriteria) {

	int rows = -1;
	if (null != db) {
	    // A null where clause deletes every row. -1 comes only from a null db, not from a closed
	    // one.
	    rows = db.delete(tableName, dbWhereCriteria, null);
	}

	return rows;
    }

    /**
     * Retrieve all the data from table
     *
     * @param tableName
     * @param orderBy Sort order
     * @return Cursor
     * @throws EPOCDBException
     */
    public Cursor getTableCursor(String tableName, String orderBy) throws EPOCDBException {

	return getTableCursor(tableName, null, orderBy);
    }

    /**
     * Retrieve all the data from table
     *
     * @param tableName
     * @param selection A filter declaring which rows to return, formatted as an SQL WHERE clause (excluding the WHERE
     *            itself). Passing null will return all rows for the given URL.
     * @param orderBy Sort order
     * @return Cursor, or null if no rows were found
     * @throws EPOCDBException
     */
    public Cursor getTableCursor(String tableName, String selection, String orderBy) throws EPOCDBException {

	Cursor tableCursor = null;

	if (null == db) {
	    String msg = "getTableCursor, db is null";
	    EPOCLogger.e("database", msg);
	    throw new EPOCDBException(new SQLiteCantOpenDatabaseException(), EPOCType.ERROR_SQL_DB,
		    0, getClass().getName(), "getTableCursor");
	}

	try {
	    tableCursor = db.query(tableName, null, selection, null, null, null, orderBy);
	} catch (Exception e) {
	    EPOCLogger.e("Error retrieving data from " + tableName);
	    EPOCLogger.d(this, "getTableCursor", e);
	    throw new EPOCDBException(e, EPOCType.ERROR_SQL_DB, 0,
		    getClass().getName(), "getTableCursor");
	} finally {

	    // getCount runs the query. An empty result is closed and turned into null, so callers must
	    // test for null rather than for a count of 0.
	    if (tableCursor != null && tableCursor.getCount() == 0) {
		tableCursor.close();
		tableCursor = null;
	    }
	}

	return tableCursor;
    }

    /**
     * checkAndOpenDatabase
     */
    private void checkAndOpenDatabase() {
	STAppControl.getInstance().initDb();
    }

    /**
     * @param sql
     * @param selectionArgs
     * @return Cursor, or null if no rows were found
     * @throws EPOCDBException
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) throws EPOCDBException {
	Cursor tableCursor = null;
	if (null == db) {
	    String msg = "rawQuery, db is null.";
	    EPOCLogger.e("database", msg);
	    throw new EPOCDBException(new SQLiteCantOpenDatabaseException(), EPOCType.ERROR_SQL_DB,
		    0, getClass().getName(), "rawQuery");
	}

	try {
	    tableCursor = db.rawQuery(sql, selectionArgs);
	} catch (Exception e) {
	    EPOCLogger.e("database", "Error quering database with : " + sql);
	    throw new EPOCDBException(e, EPOCType.ERROR_SQL_DB, 0,
		    getClass().getName(), "rawQuery");
	} finally {

	    // Same rule as getTableCursor: no rows gives null, never an empty cursor.
	    if (tableCursor != null && tableCursor.getCount() == 0) {
		tableCursor.close();
		tableCursor = null;
	    }
	}

	return tableCursor;
    }

    /**
     * buildWhereClauseForColumn
     * 
     * @param columnName
     * @param columnValues
     * @return String
     */
    public static String buildWhereClauseForColumn(String columnName,
	    String[] columnValues) {

	return buildWhereClauseForColumn(columnName, columnValues, true);
    }

    /**
     * buildWhereClauseForColumn build where clause for category values
     * 
     * @param columnName
     * @param columnValues
     * @param operationIn if true, the in operation else not in
     * @return String
     */
    public static String buildWhereClauseForColumn(String columnName,
	    String[] columnValues, boolean operationIn) {
	StringBuilder catValue = new StringBuilder();
	boolean isQuoted = false;
	String operation;

	if (operationIn) {
	    operation = "==";
	    operation = " " + operation + " ";
	} else {
	    operation = "!=";
	    operation = " " + operation + " ";
	}

	// columnValues must not be null. With operationIn true the comparisons are joined with OR
	// using ==, otherwise with AND using !=. For example, {a, b} gives col == 'a' OR col == 'b',
	// with extra spaces around the operator.
	for (int i = 0; i < columnValues.length; i++) {
	    if (catValue.length() > 0 && !TextUtils.isEmpty(columnValues[i])) {
		if (operationIn) {
		    catValue.append(" OR ");
		} else {
		    catValue.append(" AND ");
		}
	    }

	    if (!TextUtils.isEmpty(columnValues[i])) {

		String tempCatValue = columnValues[i];
		isQuoted = isQuotedLiteral(tempCatValue);

		if (operation.length() == 0) {
		    catValue.append(columnName + " " + "==" + " ");
		} else {
		    catValue.append(columnName + " " + operation + " ");
		}

		if (!isQuoted) {
		    catValue.append(SINGLEQUATE);
		}

		// A value that is already a quoted literal is used unchanged. Any other value is wrapped
		// and its quotes doubled, so O'Brien becomes 'O''Brien'.
		catValue.append(isQuoted ? tempCatValue : escapeQuotes(tempCatValue, SINGLEQUATE));

		if (!isQuoted) {
		    catValue.append(SINGLEQUATE);
		}

	    }
	}

	return catValue.toString();
    }

    /**
     * Returns true if the value is a complete single quoted SQL string literal, with any inner quote doubled.
     */
    private static boolean isQuotedLiteral(String value) {
	int last = value.length() - 1;
	// A literal needs at least two characters, with a quote at both ends. "'it''s'" passes. "'"
	// and "abc" fail.
	if (last < 1 || value.charAt(0) != SINGLEQUATE || value.charAt(last) != SINGLEQUATE) {
	    return false;
	}
	for (int i = 1; i < last; i++) {
	    if (value.charAt(i) == SINGLEQUATE) {
		// Inside the literal, each quote must be immediately followed by a second one before the
		// closing quote. "'a'b'" fails. The pair is skipped as a unit.
		if (i + 1 >= last || value.charAt(i + 1) != SINGLEQUATE) {
		    return false;
		}
		i++;
	    }
	}
	return true;
    }

    /**
     * Doubles every occurrence of the quote char in the value.
     */
    private static String escapeQuotes(String value, char quote) {
	if (value == null) {
	    return null;
	}
	String q = String.valueOf(quote);
	return value.replace(q, q + q);
    }

    /**
     * buildWhereClauseForColumn
     * 
     * @param columnName
     * @param columnValue
     * @return String
     */
    public static String buildWhereClauseForColumn(String columnName,
	    String columnValue) {

	return buildWhereClauseForColumn(columnName, columnValue, "==");
    }

    /**
     * buildWhereClauseForColumn build where clause for a single value
     * 
     * @param columnName
     * @param columnValue
     * @param operation the comparison operator, "==" if null or empty
     * @return String
     */
    public static String buildWhereClauseForColumn(String columnName,
	    String columnValue, String operation) {
	StringBuilder catValue = new StringBuilder();
	boolean isQuoted = false;

	String tempCatValue = columnValue;
	// columnValue must not be null, because isQuotedLiteral reads its length.
	isQuoted = isQuotedLiteral(tempCatValue);

	if (operation == null || operation.length() == 0) {
	    catValue.append(columnName + " " + "==" + " ");
	} else {
	    catValue.append(columnName + " " + operation + " ");
	}

	if (!isQuoted) {
	    catValue.append(SINGLEQUATE);
	}

	catValue.append(isQuoted ? tempCatValue : escapeQuotes(tempCatValue, SINGLEQUATE));

	if (!isQuoted) {
	    catValue.append(SINGLEQUATE);
	}

	return catValue.toString();
    }

    /**
     * Joins the given strings with the delimiter.
     * 
     * @param aArr
     *            The strings to join.
     * @param delimiter
     *            The delimiter placed between the strings.
     * @param quoteType
     *            Prepend and post pend this char to each string. For
     *            example {a, b, c} joined with ',' and '\'' becomes
     *            "'a','b','c'".
     * @return the joined string
     */
    public static String strJoin(String[] aArr, char delimiter, char quoteType) {
	StringBuilder sbStr = new StringBuilder();

	for (int i = 0, il = aArr.length; i < il; i++) {
	    if (i > 0)
		sbStr.append(delimiter);
	    sbStr.append(quoteType);
	    // Only ' and " are escaped by doubling. Any other quoteType char wraps the values raw.
	    if (quoteType == SINGLEQUATE || quoteType == '"') {
		sbStr.append(escapeQuotes(aArr[i], quoteType));
	    } else {
		sbStr.append(aArr[i]);
	    }
	    sbStr.append(quoteType);
	}
	return sbStr.toString();
    }

    /**
     * buildLikeForColumn like query
     *
     * @param columnName
     * @param columnValue
     * @return String
     */
    public static String buildLikeForColumn(String columnName, String columnValue) {
	StringBuilder catValue = new StringBuilder();

	// Quotes are doubled, but % and _ in the value still act as LIKE wildcards. The match is a
	// prefix match, so "ab" gives col like 'ab%'.
	catValue.append(columnName).append(" like ").append(SINGLEQUATE).append(escapeQuotes(columnValue, SINGLEQUATE)).append("%")
		.append(SINGLEQUATE);

	return catValue.toString();
    }

    /**
     * buildWhereInForColumn
     *
     * @param columnName
     * @param columnValues
     * @return String
     */
    public static String buildWhereInForColumn(String columnName, String[] columnValues) {

	StringBuilder catValue = new StringBuilder();
	// An empty array yields "col IN ()".
	String joinedTest = strJoin(columnValues, COMMA, SINGLEQUATE);

	catValue.append(columnName).append(" IN ").append(OPENPARANTHESIS).append(joinedTest).append(CLOSEPARANTHESIS);

	return catValue.toString();
    }

    /**
     * getCount get record count
     *
     * @param table
     * @param selection
     * @return the record count, or 0 on error
     */
    public long getCount(String table, String selection) {

	long count = 0;
	SQLiteStatement sqlStatement = null;
	try {
	    String sql = "SELECT COUNT(*) FROM " + table;
	    // selection is appended as written and must not include the WHERE keyword.
	    if (null != selection && 0 < selection.length()) {
		sql += " where " + selection;
	    }
	    sqlStatement = compileStatement(sql);
	    // If db is null, compileStatement returns null and this call throws. That is caught below,
	    // so the method then returns 0, as for any other failure.
	    count = sqlStatement.simpleQueryForLong();
	} catch (Exception e) {
	    EPOCLogger.e("Exception: " + e, e);

	} finally {
	    if (null != sqlStatement) {
		sqlStatement.releaseReference();
		sqlStatement.close();
	    }
	}

	return count;
    }

    /**
     * resetDatabase
     * Ends any open transaction and drops the database tables.
     */
    public void resetDatabase() {

        EPOCLogger.i("DataManager resetDatabase");

        if (db != null) {
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }

        if (sqlLiteHelper != null) {
            sqlLiteHelper.dropDatabaseTables();
        }

    }

    /**
     *  dropTable
     * @param table
     */
    public void dropTable(String table){
	EPOCLogger.d("dropTable", "table: " + table);
	// Assumes db is set, because there is no null check here.
	db.execSQL("DROP TABLE IF EXISTS " + table);
    }

    /**
     * resetTable drops the table and recreates it with the given SQL
     * @param table
     * @param updatedSql
     */
    public void resetTable(String table, String updatedSql){
	// Drop and create run as separate statements. If updatedSql fails, the table is left dropped.
	db.execSQL("DROP TABLE IF EXISTS " + table );
	db.execSQL(updatedSql);	
    }
    
}
