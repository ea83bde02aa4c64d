// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteFullException (native SQLCipher can't load here):
// thrown by the stand-in SQLiteDatabase where Android's SQLite throws its own SQLiteFullException.
package net.sqlcipher.database;

public class SQLiteFullException extends SQLiteException {

	public SQLiteFullException(String message, Throwable cause) {
		super(message, cause);
	}
}
