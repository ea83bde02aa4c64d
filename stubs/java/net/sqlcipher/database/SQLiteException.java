// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteException (native SQLCipher can't load
// here). convert() maps an exception of Android's SQLite to the SQLCipher type the app catches.
package net.sqlcipher.database;

import net.sqlcipher.SQLException;

public class SQLiteException extends SQLException {

	public SQLiteException(String message, Throwable cause) {
		super(message, cause);
	}

	static SQLException convert(android.database.SQLException e) {
		String msg = e.getMessage();
		if (e instanceof android.database.sqlite.SQLiteDiskIOException) {
			return new SQLiteDiskIOException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteFullException) {
			return new SQLiteFullException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteDatabaseCorruptException) {
			return new SQLiteDatabaseCorruptException(msg, e);
		} else if (e instanceof android.database.sqlite.SQLiteException) {
			return new SQLiteException(msg, e);
		}
		return new SQLException(msg, e);
	}
}
