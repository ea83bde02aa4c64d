// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDiskIOException (native SQLCipher can't load here):
// thrown by the stand-in SQLiteDatabase where Android's SQLite throws its own SQLiteDiskIOException.
package net.sqlcipher.database;

public class SQLiteDiskIOException extends SQLiteException {

	public SQLiteDiskIOException(String message, Throwable cause) {
		super(message, cause);
	}
}
