// Stand-in for SQLCipher's net.sqlcipher.CursorWrapper (native SQLCipher can't load here):
// wraps an Android cursor and gives it the net.sqlcipher.Cursor type. The stand-in database
// hands out its query results in it.
package net.sqlcipher;

public class CursorWrapper extends android.database.CursorWrapper implements Cursor {

	public CursorWrapper(android.database.Cursor cursor) {
		super(cursor);
	}
}
