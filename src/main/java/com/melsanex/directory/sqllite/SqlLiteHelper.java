package com.melsanex.directory.sqllite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.logger.EPOCLogger;

/**
 * This class creates a SQLiteDatabase. A path on the SDCard is opened (or created) as a file;
 * any other database is opened on Main Memory through a SQLiteOpenHelper.
 */
public class SqlLiteHelper {

  /**
   * db stays null if opening fails, so getDataBase can return null.
   */
  protected SQLiteDatabase db = null;
  protected String dbPath = "";
  protected String dbName = "";

  public SqlLiteHelper() {
  }

  public SqlLiteHelper(Context context, String path, String name) {
    EPOCLogger.d(this, android.os.Process.myPid() + " - create db " + path);
    dbPath = path;
    dbName = name;
    createDatabase(context, dbName);
  }

  public SQLiteDatabase getDataBase() {
    return db;
  }

  protected void createDatabase(Context context, String databaseName) {
    // Opens only once. A later call keeps the existing connection.
    if (db == null) {
      try {
        // Check if this file is from the SDCard or if should be opend on Main Memory
        if (dbPath.startsWith(DirectoryConstants.Database.SD_CARD_PATH)) {
          EPOCLogger.i(this, "open or create DB on " + dbPath);
          db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        } else {
          // The version is fixed at 1 and the callbacks are empty, so this helper only opens or
          // creates the file. The schema comes from the caller.
          MainMemorySqlLiteHelper helper =
              new MainMemorySqlLiteHelper(context,
                                          databaseName,
                                          null,
                                          1);
          db = helper.getWritableDatabase();
        }
      } catch (SQLException e) {
        // An open failure is logged and swallowed, and db stays null.
        EPOCLogger.d("Error opening database", e);
        e.printStackTrace();
      }
    }
  }

  /**
   * Can be called more than once. Close errors are swallowed and db is cleared either way.
   */
  public void destroy() {
    try {
      if (db != null) {
        db.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    db = null;
  }

  /**
   * Descriptions: Check to see if a table name already exists.
   *
   * @return boolean
   */
  public boolean existTableName(String tableName) {
    // Returns false when the database is closed, the table is missing, or the lookup throws.
    boolean exist = false;
    if (db != null && db.isOpen()) {
      try {
        Cursor tableCursor =
            db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?",
                        new String[] {tableName});
        if (tableCursor != null && tableCursor.getCount() > 0) {
          exist = true;
          tableCursor.close();
        } else {
          EPOCLogger.e("Table '" + tableName + "' DOES NOT EXIST in the database: " + db.getPath());
        }
        if (tableCursor != null) {
          tableCursor.close();
        }
      } catch (Exception ex) {
        // a failed lookup counts as a missing table
      }
    } else {
      EPOCLogger.e(this, "DB not open, cannot lookup table name: '" + tableName + "'");
    }
    return exist;
  }

  private class MainMemorySqlLiteHelper extends SQLiteOpenHelper {

    public MainMemorySqlLiteHelper(Context context, String name,
                                   SQLiteDatabase.CursorFactory factory, int version) {
      super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onOpen(SQLiteDatabase db) {
      super.onOpen(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
  }
}
