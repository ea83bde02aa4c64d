// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase: the served SQLCipher library
// needs its native code, which can't load here. This one runs on Android's own SQLite: the key
// is accepted and not used (the file is not encrypted), cursors come back as net.sqlcipher.Cursor
// and Android's SQL exceptions are turned into the SQLCipher types the app catches.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorWrapper;

public class SQLiteDatabase {

	/** Accepted where SQLCipher takes one; only null is passed. */
	public interface CursorFactory {
	}

	private final android.database.sqlite.SQLiteDatabase db;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		this.db = db;
	}

	/** SQLCipher loads its native libraries here; Android's SQLite needs none. */
	public static void loadLibs(Context context) {
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, byte[] key, CursorFactory factory) {
		try {
			return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(path, null));
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public static SQLiteDatabase openOrCreateDatabase(String path, String key, CursorFactory factory) {
		return openOrCreateDatabase(path, (byte[]) null, factory);
	}

	public String getPath() {
		return db.getPath();
	}

	public boolean isOpen() {
		return db.isOpen();
	}

	public void close() {
		db.close();
	}

	public void beginTransaction() {
		try {
			db.beginTransaction();
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		try {
			db.endTransaction();
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public boolean inTransaction() {
		return db.inTransaction();
	}

	public boolean isDbLockedByCurrentThread() {
		return db.isDbLockedByCurrentThread();
	}

	public void execSQL(String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public SQLiteStatement compileStatement(String sql) {
		try {
			return new SQLiteStatement(db.compileStatement(sql));
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		try {
			return new CursorWrapper(db.rawQuery(sql, selectionArgs));
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		try {
			return new CursorWrapper(db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public long insertOrThrow(String table, String nullColumnHack, ContentValues values) {
		try {
			return db.insertOrThrow(table, nullColumnHack, values);
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public long replaceOrThrow(String table, String nullColumnHack, ContentValues values) {
		try {
			return db.replaceOrThrow(table, nullColumnHack, values);
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return db.delete(table, whereClause, whereArgs);
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}
}
