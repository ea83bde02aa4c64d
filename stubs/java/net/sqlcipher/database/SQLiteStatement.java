// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement (native SQLCipher can't load
// here): wraps a statement compiled by Android's SQLite; errors come out as SQLCipher's types.
package net.sqlcipher.database;

import android.database.SQLException;

/**
 * Only executeInsert, executeUpdateDelete and simpleQueryForLong convert Android's SQLException
 * here; binding, clearing, releasing and closing let Android's exceptions through unchanged.
 */
public class SQLiteStatement {

	private final android.database.sqlite.SQLiteStatement statement;

	SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
		this.statement = statement;
	}

	public void bindLong(int index, long value) {
		statement.bindLong(index, value);
	}

	public void bindString(int index, String value) {
		statement.bindString(index, value);
	}

	public void clearBindings() {
		statement.clearBindings();
	}

	public long executeInsert() {
		try {
			return statement.executeInsert();
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public int executeUpdateDelete() {
		try {
			return statement.executeUpdateDelete();
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public long simpleQueryForLong() {
		try {
			return statement.simpleQueryForLong();
		} catch (SQLException e) {
			throw SQLiteException.convert(e);
		}
	}

	public void releaseReference() {
		statement.releaseReference();
	}

	public void close() {
		statement.close();
	}
}
