/*
 * Holds one SQLite connection for DataManager plus the schema routines that subclasses provide. A
 * constructor records the path and name and calls createDatabase. That method opens a file
 * directly when the path lies under external storage, and otherwise opens a named database through
 * an SQLiteOpenHelper. destroy closes and clears the connection, and createDatabase opens only
 * when none is held, so reOpenDataBase destroys first. The schema checks and column additions work
 * only on an open connection and log instead of throwing when it is missing.
 */
package com.melsanex.epocdataaccess;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.melsanex.logger.EPOCLogger;

import java.io.File;

public abstract class SqlLiteHelper {
	/**
	 * Null until createDatabase succeeds and again after destroy; a failed open leaves it null
	 * rather than throwing.
	 */
	protected SQLiteDatabase db = null;
	protected String dbPath = "";
	protected String dbName = "";

	public SQLiteDatabase getDataBase() {
		return db;
	}

	/**
	 * Closes and re-opens the database.
	 * 
	 * @param context
	 *            context for openOrCreateDatabase
	 */
	public void reOpenDataBase(Context context) {
		// destroy must clear db first, because createDatabase does nothing while a connection is
		// held.
		destroy();
		createDatabase(context);
	}

	/**
	 * Leaves db null until createDatabase or reOpenDataBase runs.
	 */
	public SqlLiteHelper() {
	}
	
	public SqlLiteHelper(Context context, String dBPath, String dBName) {
		EPOCLogger.d(this, android.os.Process.myPid() + " - create db " + dBPath);

		this.dbPath = dBPath;
		this.dbName = dBName;
		createDatabase(context);

		// Table setup is skipped when opening failed. Because this runs inside the base
		// constructor, a subclass override executes before the subclass's own fields are
		// initialised.
		if (db != null ) {
			createTablesIfNeeded();
		}
	}	
	
	public SqlLiteHelper(Context context, String dBPath, String dBName, boolean createNeeded) {
		EPOCLogger.d(this, android.os.Process.myPid() + " - create db " + dBPath + " createTables? " + createNeeded);

		this.dbPath = dBPath;
		this.dbName = dBName;
		createDatabase(context);

		// Calls createDatabaseTables rather than createTablesIfNeeded; with createNeeded false, no
		// table setup happens at all.
		if (createNeeded) {
			createDatabaseTables();
		}
	}


	protected abstract void createTablesIfNeeded();

	/**
	 * 
	 * @param context
	 *            Use None-Null Context to fulfill External & Internal Storage
	 *            DB only Null Context for External Storage only
	 */
	protected void createDatabase(Context context) {
		// Opening happens only when no connection is held, so a second call keeps the first
		// connection.
		if (db == null)
			try {
				// A path under the external storage root is opened by its full path; any other
				// value makes dbName name a database in the app's own database directory.
				if (dbPath.startsWith(Environment.getExternalStorageDirectory()
						.getPath())) // External Storage only
				{	
					EPOCLogger.i(this, "open or create DB on " + dbPath);
					db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
					db.setLockingEnabled(true);
				} else {
					db = new MainMemorySqlLiteHelper(context, dbName, null, 1)
							.getWritableDatabase();
				}

			} catch (SQLException e) {
				// Open failures are logged and swallowed, leaving db null for callers to detect.
				EPOCLogger.d ("Error opening database", e);

				e.printStackTrace();
			}
	}

	protected void execSQL(String SQL) {
		try {
			// Errors are printed, not rethrown, so callers never learn that a statement failed.
			db.execSQL(SQL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract void createDatabaseTables();

	public abstract void dropDatabaseTables();

	public void destroy()

	{
		// Close failures are swallowed and db is cleared regardless, so the next createDatabase
		// opens a fresh connection.
		try {
			if (db != null)
				db.close();
		} catch (Exception e)

		{
			e.printStackTrace();
		}
		db = null;
	}

	/*
	 * Check whether the given table exists in the database.
	 */
	public boolean existTableName(String tableName) {
		if (db != null && db.isOpen()) {
			// The name is bound as a ? argument; sqlite_master holds one row per schema object,
			// filtered here to tables.
			String sqlCheck = "select DISTINCT tbl_name from sqlite_master where  type = 'table' and name = ?";
			Cursor cursor = db.rawQuery(sqlCheck, new String[] { tableName });
			if (cursor != null && cursor.getCount() > 0) {
				cursor.close();
				return true;
			} else {
				EPOCLogger.e("Table '" + tableName + "' DOES NOT EXIST in the database: "
						+ db.getPath());
				if (cursor != null)
					cursor.close();
				return false;
			}
		} else {
			EPOCLogger.e(this, "DB not open, cannot lookup table name: '" + tableName
					+ "'");
			return false;
		}
	}
		
	/**
	 * Checks only that the database file behind db still exists on disk, not any table; returns
	 * false when there is no connection.
	 */
	public boolean isTableExist () {
		boolean tableExist = true;
		if (db == null)
			return false;
		try {
			String dbPath = db.getPath();
			File dbFile = new File(dbPath);
			if(!dbFile.exists()) {
				tableExist = false;
			}
		} catch(SQLiteException e) {
			System.out.println("Database doesn't exist");
			tableExist = false;
		}
		
		return tableExist;
		
	}
	
	
	/*
	 * Check whether the given column name already exists in the table.
	 */
	public boolean foundColumnNameInTable(String tableName, String columnName) {
		if (db != null && db.isOpen()) {
			EPOCLogger.d("Database: \"" + db.getPath() + "\"");
			String sqlCheck = "PRAGMA table_info(" + tableName + ")";

			Cursor cursor = db.rawQuery(sqlCheck, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					// 0: cid
					// 1: name
					// 2: type
					// 3: notnull
					// 4: dflt_value
					// 5: pk

					String existingColName = cursor.getString(1);
					EPOCLogger.d("Table: " + tableName + ", Column: "
							+ existingColName);
					// Compared ignoring case, as SQLite treats column names case-insensitively.
					if (existingColName.equalsIgnoreCase(columnName)) {
						EPOCLogger.i("Found column name '" + columnName
								+ "' in table '" + tableName + "'");
						cursor.close();
						return true;
					}
				} while (cursor.moveToNext());
			}
			
			EPOCLogger.e("Column name '" + columnName
					+ "' DOES NOT EXIST in table '" + tableName + "'");
			if (cursor != null)
				cursor.close();
			return false;
		} else {
			EPOCLogger.e(this, "DB not open, cannot lookup column '" + columnName
					+ "' in table '" + tableName + "'");
			return false;
		}
	}

	/*
	 * Add a new column to an existing table, MUST know whether or not this
	 * column already exists in specified table.
	 */
	public void addColumnToExistingTable(String tableName, String columnName,
			String columnType) {
		if (db != null && db.isOpen()) {
			String sqlStatement = "ALTER TABLE " + tableName + " ADD COLUMN "
					+ columnName + " " + columnType;
			EPOCLogger.i (this, "Database: \"" + db.getPath() + "\"");
			EPOCLogger.i (this, "execSQL: \"" + sqlStatement + "\"");
			try {
			  // ALTER TABLE ADD COLUMN fails on a column that already exists; that SQLException is
			  // logged and swallowed.
			  db.execSQL(sqlStatement);
			} catch (SQLException e) {
				EPOCLogger.e(this, "db.execSQL error ALTER TABLE to create new column: " + e.getMessage());
				e.printStackTrace();
			}
		} else {
			EPOCLogger.e(this, "DB not open, cannot add column '" + columnName
					+ "' to table '" + tableName + "'");
		}
	}

	/**
	 * Opens the database by name in the app's database directory with version 1 and no upgrade
	 * steps; onCreate runs only when that file is first created, so write-ahead logging is
	 * disabled just then.
	 */
	private class MainMemorySqlLiteHelper extends SQLiteOpenHelper {

		public MainMemorySqlLiteHelper(Context context, String dBName,
				SQLiteDatabase.CursorFactory cursorFactory, int version) {
			super(context, dBName, cursorFactory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			database.disableWriteAheadLogging();

		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

	}

}
