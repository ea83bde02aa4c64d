package com.melsanex.stm.data.securedb;

import android.content.Context;

import com.melsanex.logger.EPOCLogger;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import java.io.File;

/**
 * Holds one encrypted SQLiteDatabase opened with a key, while subclasses define the schema. db
 * stays null when opening fails.
 */
public abstract class SqlLiteHelper {
	protected SQLiteDatabase db = null;

	public SQLiteDatabase getDataBase() {
		return db;
	}

	/**
	 * The database file is dBName in the app's database directory, where Context.deleteDatabase
	 * finds it. dBPath only names the store in the log.
	 */
	public SqlLiteHelper(Context context, String dBPath, String dBName, byte[] key) {
		EPOCLogger.d(this, android.os.Process.myPid() + " - create secure db " + dBPath);

		try {
			File file = context.getDatabasePath(dBName);
			file.getParentFile().mkdirs();
			db = SQLiteDatabase.openOrCreateDatabase(file.getPath(), key, null);
		} catch (Exception e) {
			// Open errors are logged and swallowed, leaving db null.
			EPOCLogger.e("Error opening secure database", e);
		}

		// Tables are only set up if the open succeeded.
		if (db != null) {
			createTablesIfNeeded();
		}
	}

	protected abstract void createTablesIfNeeded();

	public abstract void createDatabaseTables();

	public abstract void dropDatabaseTables();

	protected void execSQL(String SQL) {
		try {
			// Errors are only logged, so callers cannot detect a failed statement.
			db.execSQL(SQL);
		} catch (Exception e) {
			EPOCLogger.e("execSQL failed: " + SQL, e);
		}
	}

	/**
	 * Close errors are swallowed, and db is null afterwards in every case.
	 */
	public void destroy() {
		try {
			if (db != null)
				db.close();
		} catch (Exception e) {
			EPOCLogger.e("Error closing secure database", e);
		}
		db = null;
	}

	/*
	 * Check whether the given table exists in the database.
	 */
	public boolean existTableName(String tableName) {
		if (db != null && db.isOpen()) {
			// The name is bound as a parameter and must match the stored table name exactly.
			Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where type = 'table' and name = ?",
					new String[] { tableName });
			boolean exists = cursor != null && cursor.getCount() > 0;
			if (cursor != null)
				cursor.close();
			return exists;
		}
		EPOCLogger.e(this, "DB not open, cannot lookup table name: '" + tableName + "'");
		return false;
	}
}
