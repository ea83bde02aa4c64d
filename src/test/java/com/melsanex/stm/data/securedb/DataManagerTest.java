/*
 * Drives one STDataManager through its whole life against an encrypted SQLCipher store: open with
 * a key, write and read groups, map errors and roll back a transaction. It then checks how calls
 * behave once the database is destroyed. Reads report a missing database by throwing
 * EPOCDBException that wraps the platform's cannot-open exception. The add call reports it by
 * returning -1 instead.
 */
package com.melsanex.stm.data.securedb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.stm.data.sqllite.STDataManager;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

	@Test
	public void insertQueryAndErrorsThroughTheCipherDatabase() throws Exception {
		STDataManager db = new STDataManager();
		// Any 16-byte key opens it here; isDbOpened then confirms the store is usable before any
		// write.
		db.openDatabase(new byte[16]);
		assertTrue(db.isDbOpened());
		db.addGroup("Care team", 7);
		// A null selection means every row of the table.
		Cursor rows = db.getTableCursor("GROUPS", null);
		assertEquals(1, rows.getCount());
		// Cursors are closed by the caller.
		rows.close();
		assertEquals("Care team", db.getGroup(7).getName());
		// No rows: null, never an empty cursor.
		assertNull(db.getTableCursor("GROUPS", "_id = 8", null));

		// Saving a group again under its id replaces the row.
		db.addGroup("Again", 7);
		assertEquals(1, db.getCount("GROUPS", null));
		assertEquals("Again", db.getGroup(7).getName());

		// A constraint failure arrives as SQLCipher's SQLiteException: code 2, not the catch-all 3.
		try {
			// An anonymous DbBaseData needs only a table name and the values to insert; the same
			// values serve insert and update.
			db.insertData(new DbBaseData() {
				@Override
				public String getTableName() {
					return "ENVIRONMENT_VALUE";
				}

				@Override
				public ContentValues getContentData(boolean isInsert) {
					// KEY is required.
					ContentValues values = new ContentValues();
					values.put("VALUE", "1.0");
					return values;
				}
			});
			// Reached only if the insert did not throw.
			fail();
		} catch (EPOCDBException e) {
			assertEquals(2, e.getErrorID());
			assertTrue(e.getRealException() instanceof SQLiteException);
		}

		// Ending a transaction unsuccessfully rolls its rows back.
		db.beginTransaction();
		db.addGroup("Draft", 9);
		db.endTransaction(false);
		// Still 1 because the row for id 9 was rolled back.
		assertEquals(1, db.getCount("GROUPS", null));

		db.destroy();
		assertFalse(db.isDbOpened());
		// Writes after destroy fail quietly with -1, unlike the read below.
		assertEquals(-1, db.addGroup("Late", 10));
		try {
			db.getTableCursor("GROUPS", null);
			fail();
		} catch (EPOCDBException e) {
			assertTrue(e.getRealException() instanceof SQLiteCantOpenDatabaseException);
		}
	}
}
