// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabaseCorruptException (native SQLCipher can't load here):
// thrown by the stand-in SQLiteDatabase where Android's SQLite throws its own SQLiteDatabaseCorruptException.
package net.sqlcipher.database;

public class SQLiteDatabaseCorruptException extends SQLiteException {

	public SQLiteDatabaseCorruptException(String message, Throwable cause) {
		super(message, cause);
	}
}
