/*
 * Base class for data access over one shared SQLite connection. A subclass supplies the helper
 * through createSqlLiteHelper, and openDatabase or reopenDataBaseConnection builds that helper and
 * copies its handle into db. Insert, update, delete, query and count methods all run against that
 * handle. Several of them return -1, null or 0 instead of using a missing connection, and insert
 * and update failures are wrapped as EPOCDBException with a numeric code. Callers open first, may
 * bracket work between beginTransaction and endTransaction, and finish with destroy. The static
 * builders produce WHERE and LIKE fragments with quoted literals, because clauses are passed on
 * without bound arguments.
 */
package com.melsanex.epocdataaccess;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;

public abstract class DataManager {

	/**
	 * The single-quote character that opens and closes a SQL string literal and, when doubled,
	 * escapes one inside it; isQuotedLiteral checks values against it.
	 */
	private static final char QUOTE = '\'';

	/**
	 * Handle taken from the helper on each open; it is null before the first open and after
	 * closeDatabaseConnection, and most methods test it before use.
	 */
	protected SQLiteDatabase db;
	/**
	 * Helper that owns the connection in db; it is replaced on every open, and the old helper is
	 * destroyed first so only one connection stays open.
	 */
	protected SqlLiteHelper sqlLiteHelper;

	/**
	 * Keeps the helper reference, so a later open destroys it again harmlessly (its db is already
	 * null) before building a new one.
	 */
	protected void closeDatabaseConnection() {
		EPOCLogger.i("DataManager closeDatabaseConnection");
		if (sqlLiteHelper != null) {
			sqlLiteHelper.destroy();
		}
		db = null;
	}

	public void destroy() {
		// The open transaction is ended without setTransactionSuccessful, so its work is rolled
		// back before the connection closes.
		if (this.db != null && this.db.inTransaction()) {
			this.db.endTransaction();
		}
		
		closeDatabaseConnection();
		this.sqlLiteHelper = null;
	}

	/**
	 * Unlike openDatabase, this replaces the helper even when the current connection is still
	 * open.
	 */
	public void reopenDataBaseConnection() {
		EPOCLogger.i("DataManager reopenDataBaseConnection");
		if (sqlLiteHelper != null) {
			sqlLiteHelper.destroy();
		}
		sqlLiteHelper = createSqlLiteHelper();
		db = sqlLiteHelper.getDataBase();
	}

	/**
	 * Called on every open and reopen; if the returned helper failed to open, getDataBase gives
	 * null and isDbOpened stays false.
	 */
	protected abstract SqlLiteHelper createSqlLiteHelper();

	public boolean isInTransaction() {
		return this.db != null && this.db.inTransaction();
	}

	public void beginTransaction() {

		// Does nothing without a connection, so the matching endTransaction also becomes a no-op.
		if (db != null) {
			EPOCLogger.d("Begin DB Transaction");
			db.beginTransaction();
		}

	}

	public void endTransaction(boolean isSuccess) throws EPOCException {

		if (db != null) {
			EPOCLogger.d("End DB Transaction success: " + isSuccess);
			try {
				// Without the success mark, endTransaction rolls the transaction back; with it,
				// the work is committed.
				if (isSuccess) {
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			} catch (SQLiteDiskIOException se) {
				EPOCLogger.d(this, "disk I/O error: COMMIT;", se);
				throw new EPOCDBException(se, "Out of storage space",
						1, this.getClass()
								.getName(), "endTransaction");

			} catch (SQLiteException se) {
				EPOCLogger.d(this, "SQLite Exception", se);
				throw new EPOCDBException(se, "Out of storage space",
						2,
						this.getClass().getName(), "endTransaction");
			}
		}
	}

	/**
	 * Open the database.
	 */
	public void openDatabase() {
		EPOCLogger.i("DataManager openDatabase");
		// A new helper is built only when there is no handle or the handle is closed, so repeated
		// calls reuse the live connection.
		if (!isDbOpened()) {
			createOrOpenDatabase();
		}
	}

	/**
	 * Create the database
	 */
	private void createOrOpenDatabase() {
		EPOCLogger.i("DataManager createOrOpenDatabase");

		if (sqlLiteHelper != null) {
			sqlLiteHelper.destroy();
		}
		
		sqlLiteHelper = createSqlLiteHelper();
		db = sqlLiteHelper.getDataBase();

	}

	/**
	 * Is the database open or not.
	 */
	public boolean isDbOpened() {
		return this.db != null && this.db.isOpen();
	}

	/**
	 * Returns the new row ID from insertOrThrow, or -1 when dbBaseData is null or the database is
	 * not open; failures get code 1 for disk I/O, 2 for other SQLite errors and 3 for anything
	 * else.
	 */
	public long insertData(DbBaseData dbBaseData) throws EPOCException {

		if (dbBaseData != null) {
			if (!isDbOpened()) {
				return -1;
			}

			try {
				return db.insertOrThrow(dbBaseData.getTableName(), null,
						dbBaseData.getContentData(true));
			} catch (SQLiteDiskIOException se) {
				EPOCLogger.e("insertData SQLiteDiskIOException");
				throw new EPOCDBException(se, "Insert Data Problem",
						1, this.getClass()
								.getName(), "insertData");
			} catch (SQLiteException se) {
				throw new EPOCDBException(se, "Insert Data Problem",
						2, this.getClass()
								.getName(), "insertData");
			} catch (Exception e) {
				throw new EPOCDBException(e, "Insert Data Problem",
						3, this.getClass()
								.getName(), "insertData");
			}

		}
		return -1;
	}

	/**
	 * The caller owns the returned statement and must close it; with db null this throws
	 * NullPointerException.
	 */
	public SQLiteStatement compileStatement(String statement) {
		return db.compileStatement(statement);
	}

	/**
	 * replaceOrThrow removes any row that conflicts on a unique or primary key and then inserts,
	 * so an update can also create a row; it returns silently when dbBaseData is null or the
	 * database is closed.
	 */
	public void updateData(DbBaseData dbBaseData) throws EPOCException {
		if (dbBaseData != null) {
			if (!isDbOpened()) {
				return;
			}

			try {
				db.replaceOrThrow(dbBaseData.getTableName(), null,
						dbBaseData.getContentData(false));
			} catch (SQLException e) {
				EPOCLogger.e(this, "Error replacing data ", e);
				throw new EPOCDBException(e, "Error updating data",
						1, this.getClass()
								.getName(), "updateData");

			}

		}
	}

	/**
	 * The clause has no bound arguments, so its values must already be literals, such as those
	 * from buildWhereClauseForColumn; a null clause deletes every row. Returns the deleted row
	 * count, or -1 without a connection.
	 */
	public int deleteRecord(String tableName, String clause) {
		if (db != null) {
			return db.delete(tableName, clause, null);
		} else {
			return -1;
		}
	}

	public Cursor getTableCursor(String tableName, String orderBy) throws EPOCDBException {
		return getTableCursor(tableName, null, orderBy);
	}

	/**
	 * Returns null both without a connection and when no rows match, so callers test for null
	 * rather than for an empty cursor; a non-null cursor is the caller's to close.
	 */
	public Cursor getTableCursor(String tableName, String clause,
			String orderBy) throws EPOCDBException {
		Cursor c = null;

		if (db != null) {
			try {
				c = db.query(tableName, null, clause, null, null, null, orderBy);

			} catch (Exception e) {
				EPOCLogger.d(this, "getTableCursor", e);
				throw new EPOCDBException(e,
						"Error retrieving data from " + tableName,
						0, this.getClass()
								.getName(), "getTableCursor");
			}

			// check the row count. if no rows found, close the cursor and
			// return null.
			if (c.getCount() == 0) {
				c.close();
				c = null;
			}
		}

		return c;
	}

	/**
	 * Same null-for-empty rule as getTableCursor, but args fill the ? placeholders in sql.
	 */
	public Cursor rawQuery(String sql, String[] args) throws EPOCDBException {
		Cursor c = null;

		if (db != null) {
			try {
				c = db.rawQuery(sql, args);
				if (c != null && c.getCount() == 0) {
					c.close();
					c = null;
				}
			} catch (Exception e) {
				throw new EPOCDBException(e,
						"Error quering database with : " + sql,
						0, this.getClass()
								.getName(), "rawQuery");
			}
		}

		return c;
	}

	public static String buildWhereClauseForColumn(String column, String[] ids) {
		return buildWhereClauseForColumn(column, ids, true);
	}

	/**
	 * One comparison is added per non-empty id: == joined by OR when isOR is true, != joined by
	 * AND otherwise. For column id and ids {"1", "", "2"}, the result is id  ==  '1' OR id  ==
	 * '2'. The doubled spaces come from the padded operation, and with no non-empty id the result
	 * is an empty string.
	 */
	public static String buildWhereClauseForColumn(String column, String[] ids,
			boolean isOR) {
		StringBuilder sb = new StringBuilder();
		String operation = isOR ? " == " : " != ";
		for (int i = 0; i < ids.length; i++) {
			if (!TextUtils.isEmpty(ids[i])) {
				if (sb.length() > 0)
					sb.append(isOR ? " OR " : " AND ");
				if (operation.length() == 0) {
					sb.append(column + " == ");
				} else {
					sb.append(column + " " + operation + " ");
				}
				sb.append(toSqlLiteral(ids[i]));
			}
		}

		return sb.toString();
	}

	public static String buildWhereClauseForColumn(String column, String id) {
		return buildWhereClauseForColumn(column, id, "==");
	}

	/**
	 * A null or empty operation falls back to ==; otherwise any operator text goes between column
	 * and literal, e.g. ("age", "5", ">=") gives age >= '5'.
	 */
	public static String buildWhereClauseForColumn(String column, String id,
			String operation) {
		StringBuilder sb = new StringBuilder();

		if (operation == null || operation.length() == 0) {
			sb.append(column + " == ");
		} else {
			sb.append(column + " " + operation + " ");
		}
		sb.append(toSqlLiteral(id));

		return sb.toString();
	}

	/**
	 * A value that is already a complete quoted literal passes through unchanged, so it is not
	 * quoted twice; anything else is wrapped in single quotes with inner quotes doubled, e.g. it's
	 * becomes 'it''s'.
	 */
	private static String toSqlLiteral(String value) {
		if (isQuotedLiteral(value)) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		DatabaseUtils.appendEscapedSQLString(sb, value);
		return sb.toString();
	}

	/**
	 * Accepts only strings of at least two characters that start and end with a quote and whose
	 * inner quotes all come in doubled pairs. For 'a''b' the pair at positions 2 and 3 is skipped
	 * together, giving true. For 'a'b' the lone quote is followed by b, giving false.
	 */
	private static boolean isQuotedLiteral(String value) {
		int last = value.length() - 1;
		if (last < 1 || value.charAt(0) != QUOTE || value.charAt(last) != QUOTE) {
			return false;
		}
		for (int i = 1; i < last; i++) {
			if (value.charAt(i) == QUOTE) {
				// i + 1 >= last rejects a quote directly before the closing one, as in 'a'', where
				// it would end the literal early.
				if (i + 1 >= last || value.charAt(i + 1) != QUOTE) {
					return false;
				}
				i++;
			}
		}
		return true;
	}

	public static String buildLikeForColumn(String column, String id) {
		StringBuilder sb = new StringBuilder();

		// Builds a prefix match: quotes in id are doubled and % is appended, so ("name", "O'B")
		// gives name like 'O''B%'.
		sb.append(column + " like '" + id.replace("'", "''") + "%'");

		return sb.toString();
	}

	/**
	 * Any failure, including a missing connection or a bad table or clause, is printed and yields
	 * 0, so 0 does not tell an empty table from an error.
	 */
	public long getCount(String tableName, String clause) {
		long count = 0;
		SQLiteStatement countstatement = null;
		try {
			String sql = "SELECT COUNT(*) FROM " + tableName;
			if (clause != null && clause.length() > 0) {
				sql += " where " + clause;
			}
			countstatement = this.compileStatement(sql);

			count = countstatement.simpleQueryForLong();

		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			if (countstatement != null) {
				countstatement.releaseReference();
				countstatement.close();
			}

		}

		return count;

	}

	public void resetDatabase() {
		EPOCLogger.i("DataManager resetDatabase");

		// Pending work is rolled back before the helper drops and recreates its tables;
		// sqlLiteHelper must be set, as it is used without a null check.
		if (this.db != null && this.db.inTransaction()) {
			this.db.endTransaction();
		}

		sqlLiteHelper.dropDatabaseTables();
		sqlLiteHelper.createDatabaseTables();
	}

	/**
	 * Drop a specific table by table name.
	 */
	public void dropTable(String tableName) {
		EPOCLogger.d("dropTable", "table: " + tableName);
		// The table name is concatenated as-is, so it must be a valid identifier.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);

	}

	/**
	 * 
	 * Drop and create the table by given parameter.
	 * 
	 * @param tableName
	 *            table to drop.
	 * @param createDataBase
	 *            SQL statement that creates the table again.
	 */
	public void resetTable(String tableName, String createDataBase) {
		// Dropping first lets the creation SQL run even when the table exists; any rows in it are
		// lost.
		db.execSQL("DROP TABLE IF EXISTS " + tableName);
		db.execSQL(createDataBase);

	}

}
