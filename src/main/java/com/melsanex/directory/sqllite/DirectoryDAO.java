/*
 * Keeps the directory SQLite database. A bundled copy from a raw resource is written under DB_PATH
 * when the file is missing or the host app version changed. The copy is then opened through
 * DirectorySqlLiteHelper, which opens SD card paths as a file and other paths through a
 * SQLiteOpenHelper. The one connection lives in db and the helpers below use it, so
 * checkAndCreateDb or openDatabase must run first and destroy last. Delete and drop helpers clear
 * tables, read helpers return cursors or null, and insert, update and transaction helpers wrap
 * SQLite failures in EPOCDBException.
 */
package com.melsanex.directory.sqllite;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;

import com.melsanex.directory.DirectorySetup;
import com.melsanex.directory.R;
import com.melsanex.directory.StorageHandler;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.sqllite.data.DbBaseData;
import com.melsanex.directory.util.EPAssert;
import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.epocexception.EPOCException;
import com.melsanex.logger.EPOCLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Handles the directory database: copies the bundled database into place, opens it and offers
 * table, cursor and transaction helpers.
 */
public class DirectoryDAO {

  /**
   * Built once at class load from the parent of the app's files directory; for example, a files
   * dir of /data/x/files gives /data/x/databases/, and the trailing slash lets checkDatabase
   * append the name directly.
   */
  public static final String DB_PATH = PDBridge.getInstance().getContext().getFilesDir().getParentFile().getPath() + "/databases/";
  public static final String DIRECTORY_DB_NAME = "directory.db";
  private StorageHandler storageHandler;
  /**
   * Owns the connection held in db; it is replaced on every createOrOpenDatabase call.
   */
  private DirectorySqlLiteHelper sqlLiteHelper;

  protected SQLiteDatabase db;
  protected String mPath;
  private String mDbName;

  public DirectorySqlLiteHelper getSqlLiteHelper() {
    return sqlLiteHelper;
  }

  public SQLiteDatabase getSqlLiteDatabase() {
    return db;
  }

  /**
   * Both no-path constructors copy and open the database at once; the three-argument constructor
   * only stores its fields and opens nothing.
   */
  public DirectoryDAO() {
    this(DirectorySetup.getInstance().getStorageHandler(), DB_PATH, DIRECTORY_DB_NAME);
    checkAndCreateDb();
  }

  public DirectoryDAO(StorageHandler storageHandler) {
    this(storageHandler, DB_PATH, DIRECTORY_DB_NAME);
    checkAndCreateDb();
  }

  /**
   * @param storageHandler {@link StorageHandler} to be used to store files
   */
  public DirectoryDAO(StorageHandler storageHandler, String path, String name) {
    this.storageHandler = storageHandler;
    this.mPath = path;
    this.mDbName = name;
  }

  /**
   * open the database file if not already opened.
   */
  protected void openDatabase() {
    EPOCLogger.d(this, "openDatabase(): startingUp() == " + DirectorySetup.getInstance().startingUp());
    // While DirectorySetup reports start-up this returns at once and leaves db as it was.
    if (DirectorySetup.getInstance().startingUp()) {
      return;
    }

    if (!isDbOpened()) {

      // The create flag is false only if the database file (SD card) or the main memory
      // database already exists.
      boolean isCreate = true;
      // SD card paths are checked as files, and other paths through the storage handler's
      // in-memory database lookup; create stays true only when no existing database is found.
      if (mPath.startsWith(DirectoryConstants.Database.SD_CARD_PATH)) {
        isCreate = !storageHandler.hasFileOnSDCard(mPath, mDbName);
      } else {
        isCreate = !storageHandler.hasDatabaseOnMemory(mDbName);
      }

      EPOCLogger.i(this, "About to create ('create' flag =  " + isCreate + ")");
      createOrOpenDatabase(isCreate);
      // SQLite keeps foreign key enforcement per connection, so it is switched on after each fresh
      // open.
      enableFKSupport();
    }
  }

  /**
   * Used to enable foreign key support
   */
  protected void enableFKSupport() {
    if (isDbOpened()) {
      String enableFK = "PRAGMA foreign_keys = ON";
      db.execSQL(enableFK);
    }
  }

  public boolean isDbOpened() {
    return (db != null && db.isOpen());
  }

  /**
   * The main method to open a database. Some of the database will be opened on the SDCard and some
   * others will return the database from the custom SQLiteHelper class.
   *
   * @param createTables If we need to run the scripts to create the tables
   */
  protected void createOrOpenDatabase(boolean createTables) {
    EPOCLogger.i("DirectoryDAO createOrOpenDatabase start");
    // The previous helper is destroyed first, which closes its connection before a new one
    // replaces it in db.
    if (sqlLiteHelper != null) {
      sqlLiteHelper.destroy();
    }

    String fullPath = mPath + "/" + mDbName;
    sqlLiteHelper = new DirectorySqlLiteHelper(PDBridge.getInstance().getContext(), fullPath, mDbName, createTables);
    db = sqlLiteHelper.getDataBase();
    if (createTables) {
      try {
        createTables();
      } catch (SQLException ex) {
        EPOCLogger.i("Error creating database " + fullPath + " tables.");
        EPOCLogger.i(ex.getMessage());
        // A failed table script closes and clears db, so isDbOpened turns false and the
        // null-checking helpers do nothing.
        db.close();
        db = null;
      }
    }
    EPOCLogger.i("DirectoryDAO createOrOpenDatabase end");
  }

  private boolean checkDatabase(String dbPath, String dbName) {
    return new File(dbPath + dbName).exists();
  }

  private void copyDatabase() throws IOException {
    // Raw resource holding the bundled database; its bytes overwrite any existing file at DB_PATH,
    // because FileOutputStream truncates the file.
    InputStream myInput = PDBridge.getInstance().getContext().getApplicationContext().getResources().openRawResource(R.raw.profilelookup);
    OutputStream myOutput = null;
    try {
      // Open the empty db as the output stream
      File out = new File(DB_PATH + DIRECTORY_DB_NAME);
      out.getParentFile().mkdirs();
      out.createNewFile();
      myOutput = new FileOutputStream(out);

      // transfer bytes from the inputfile to the outputfile
      byte[] buffer = new byte[1024];
      int length;
      // read returns -1 at the end of the stream and never 0 for this non-empty buffer, so the
      // loop stops only when the input is used up.
      while ((length = myInput.read(buffer)) > 0) {
        myOutput.write(buffer, 0, length);
      }

      myOutput.flush();
    } finally {
      // Close the streams
      try {
        // The nested finally still closes the output if closing the input throws.
        myInput.close();
      } finally {
        if (myOutput != null) {
          myOutput.close();
        }
      }
    }
  }

  public void checkAndCreateDb() {
    try {
      // The bundled copy replaces the local file when the file is missing or PDBridge reports a
      // changed host app version, which discards every row written since, recent_search included.
      if (!checkDatabase(DB_PATH, DIRECTORY_DB_NAME) || PDBridge.getInstance().isHostAppVersionChanged()) {
        copyDatabase();
      }
      // createOrOpenDatabase(true) already runs createTables; the statement below repeats it and
      // has no effect once the table exists, because of IF NOT EXISTS.
      createOrOpenDatabase(true);
      if (db != null) {
        db.execSQL(
                "create table IF NOT EXISTS recent_search (id integer primary key, firstNamePrefix text, lastNamePrefix text, specialty text, specialtyId integer, locationType integer, city text, state text, zip text)");
      }
    } catch (SQLException e) {
      // Failures are only logged and the constructor still returns, so db may be null or open
      // afterwards.
      EPOCLogger.e("Error in checkAndCreateDb query:" + e);
    } catch (IOException e) {
      EPOCLogger.e("DirectoryDAO error in copying the database" + e);
    }

  }

  /**
   * Each delete helper below empties the rows of one table but keeps the table, and does nothing
   * while db is closed.
   */
  public void deleteMedCountries() {
    if (isDbOpened()) {
      EPOCLogger.d("Dete table medschool countries");
      String query = "delete from MED_SCHOOL_COUNTRY";
      db.execSQL(query);
    }
  }

  public void deleteMedStates() {
    if (isDbOpened()) {
      EPOCLogger.d("Dete table medschool states");
      String query = "delete from MED_SCHOOL_STATE";
      db.execSQL(query);
    }
  }

  public void deleteHAs() {
    if (isDbOpened()) {
      EPOCLogger.d("Dete table HAs");
      String query = "delete from HOSPITAL_AFFILIATION";
      db.execSQL(query);
    }
  }

  public void deleteProfessionalOrgs() {
    if (isDbOpened()) {
      EPOCLogger.d("Delete table organizations");
      String query = "delete from PROFESSIONAL_ASSOCIATION";
      db.execSQL(query);
    }
  }

  public void deleteResidencies() {
    if (isDbOpened()) {
      EPOCLogger.d("Dete table medschool residencies");
      String query = "delete from RESIDENCY";
      db.execSQL(query);
    }
  }

  public void deleteSpecialties() {
    if (isDbOpened()) {
      EPOCLogger.d("Delete table specialties");
      String query = "delete from SPECIALTY";
      db.execSQL(query);
    }
  }

  public void deleteLanguages() {
    if (isDbOpened()) {
      EPOCLogger.d("Delete table languages");
      String query = "delete from LANGUAGE";
      db.execSQL(query);
    }
  }

  public void deleteRecentSearch() {
    if (isDbOpened()) {
      EPOCLogger.d("Delete table recent search");
      db.execSQL("delete from recent_search");
    }
  }

  /**
   * Drops the directory tables in order; an SQLException at any statement skips all those after it
   * and is only logged.
   */
  public void dropTables() {
    try {
      db.execSQL("drop table IF EXISTS MED_SCHOOL_STATE");
      db.execSQL("drop table IF EXISTS MED_SCHOOL");
      db.execSQL("drop table IF EXISTS MED_SCHOOL_COUNTRY");
      db.execSQL("drop table IF EXISTS HOSPITAL_AFFILIATION");
      db.execSQL("drop table IF EXISTS PROFESSIONAL_ASSOCIATION");
      db.execSQL("drop table IF EXISTS RESIDENCY");
      db.execSQL("drop table IF EXISTS INSURANCE");
      db.execSQL("drop table IF EXISTS SPECIALTY");
      db.execSQL("drop table IF EXISTS LANGUAGE");
      db.execSQL("drop table IF EXISTS STATE");
      db.execSQL("drop table IF EXISTS CITY_STATE");
      db.execSQL("drop table IF EXISTS ZIP_CODE");
      db.execSQL("drop table IF EXISTS STATE");
      db.execSQL("drop table IF EXISTS recent_search");
      db.execSQL("drop table IF EXISTS BUSINESS_TYPE");
    } catch (SQLException ex) {
      EPOCLogger.e("Error dropping Directory table: " + ex.getMessage());
    }
  }

  /**
   * Calls openDatabase first, which opens db only if it is not open yet and not during start-up;
   * repeat calls leave an existing recent_search untouched.
   */
  public void createTables() throws SQLException {
    openDatabase();

    db.execSQL(
            "create table IF NOT EXISTS recent_search (id integer primary key, firstNamePrefix text, lastNamePrefix text, specialty text, specialtyId integer, locationType integer, city text, state text, zip text)");

  }

  /**
   * This must clean up all the open databases, even if their local parts are null
   */
  public void closeDatabaseConnections() {
    EPOCLogger.i("DAO closeDatabaseConnections");
    // When a helper exists, its destroy closes the connection db was taken from; otherwise db is
    // closed directly. db is cleared in both cases.
    if (sqlLiteHelper != null) {
      sqlLiteHelper.destroy();
    } else {
      if (db != null) {
        db.close();
      }
    }
    db = null;
  }

  public void destroy() {
    // An open transaction is ended first, and because it was never marked successful here, SQLite
    // rolls it back.
    if (db != null && db.inTransaction()) {
      db.endTransaction();
    }
    closeDatabaseConnections();
    sqlLiteHelper = null;
  }

  public void beginTransaction() {
    if (db != null) {
      EPOCLogger.d("Begin DB Transaction");
      db.beginTransaction();
    }
  }

  /**
   * Ends without marking success, so everything since beginTransaction is rolled back;
   * endTransaction(true) is the committing variant.
   */
  public void endTransaction() throws EPOCException {
    if (db != null) {
      EPOCLogger.d(this.getClass().getName() + " End Transaction");
      try {
        db.endTransaction();
      } catch (SQLiteDiskIOException ex) {
        EPOCLogger.d(this, "disk I/O error: COMMIT;", ex);
        throw new EPOCDBException(ex, "Out of storage space", 1,
                                  this.getClass().getName(), "endTransaction");
      } catch (SQLiteException ex) {
        EPOCLogger.d(this, "SQLite Exception", ex);
        throw new EPOCDBException(ex, "Out of storage space", 2,
                                  this.getClass().getName(), "endTransaction");
      }
    }
  }

  public long insertData(DbBaseData data) throws EPOCException {
    long id = -1;
    EPAssert.assertNotNull("Null object supplied", data);
    // If the guard below fails, nothing is inserted and -1 is returned.
    EPAssert.assertTrue("You must first open the database", isDbOpened());
    if (data != null && isDbOpened()) {
      try {
        // insertOrThrow returns the new row id; failures map to code 1 for disk I/O, 2 for other
        // SQLite errors and 3 for anything else.
        id = db.insertOrThrow(data.getTableName(), null, data.getContentData());
      } catch (SQLiteDiskIOException ex) {
        EPOCLogger.e("insertData SQLiteDiskIOException");
        throw new EPOCDBException(ex, "Insert Data Problem", 1,
                                  this.getClass().getName(), "insertData");
      } catch (SQLiteException ex) {
        throw new EPOCDBException(ex, "Insert Data Problem", 2,
                                  this.getClass().getName(), "insertData");
      } catch (Exception ex) {
        throw new EPOCDBException(ex, "Insert Data Problem", 3,
                                  this.getClass().getName(), "insertData");
      }
    }
    return id;

  }

  public long updateData(DbBaseData data) throws EPOCException {
    long id = -1;
    EPAssert.assertNotNull("Null object supplied", data);
    EPAssert.assertTrue("You must first open the database", isDbOpened());
    if (data != null && isDbOpened()) {
      try {
        // REPLACE deletes any row that clashes on a unique key and inserts the new values,
        // returning the row id, so it also inserts when no row matches.
        id = db.replaceOrThrow(data.getTableName(), null, data.getContentData());
      } catch (SQLiteDiskIOException ex) {
        EPOCLogger.e("insertData SQLiteDiskIOException");
        throw new EPOCDBException(ex, "Insert Data Problem", 1,
                                  this.getClass().getName(), "insertData");
      } catch (SQLiteException ex) {
        throw new EPOCDBException(ex, "Insert Data Problem", 2,
                                  this.getClass().getName(), "insertData");
      } catch (Exception ex) {
        throw new EPOCDBException(ex, "Insert Data Problem", 3,
                                  this.getClass().getName(), "insertData");
      }
    }
    return id;

  }

  /**
   * Get a simple cursor of the table specified.
   *
   * @param table - The table to enumerate
   * @return Cursor
   */
  public Cursor getTableCursor(String table, String orderBy) {
    // Passes to the three-string overload with a null selection, so every row and column comes
    // back ordered by orderBy.
    return getTableCursor(table, null, orderBy);
  }

  /**
   * Get a table cursor with the given columns
   *
   * @return Cursor
   */
  public Cursor getTableCursor(String tableName, String[] columns, String selection,
                               String order) {
    // Returns null when db is null, when the query throws, or when no rows match; an empty cursor
    // is closed here, so callers get either null or a cursor with rows, which they must close.
    Cursor mCursor = null;
    if (db != null) {
      try {
        mCursor = db.query(tableName, columns, selection, null, null, null, order);
      } catch (SQLException e) {
        EPOCLogger.d(this, "getTableCursor", e);
        return null;
      }

      if (mCursor.getCount() == 0) {
        mCursor.close();
        mCursor = null;
      }
    }
    return mCursor;
  }

  public Cursor getTableCursor(String table, String selection, String order) {
    Cursor mCursor = null;
    if (db != null) {
      try {
        // NOTE: posting a null selection will get all columns and rows
        // NOTE: posting a valid order by clause will order the selection
        // parameter
        mCursor = db.query(table, null, selection, null, null, null, order);
      } catch (SQLException e) {
        EPOCLogger.d(this, "getTableCursor", e);
        return null;
      }

      if (mCursor.getCount() == 0) {
        mCursor.close();
        mCursor = null;
      }
    }
    return mCursor;
  }

  /**
   * Get a simple cursor of the table specified.
   *
   * @param table - The table to enumerate
   * @return Cursor
   */
  public Cursor getTableCursor(String table, String selection, String group, String having,
                               String order) {
    // group and having feed the GROUP BY and HAVING clauses; the null rules match the other cursor
    // helpers.
    Cursor mCursor = null;
    if (db != null) {
      try {
        // NOTE: posting a null selection will get all columns and rows
        // NOTE: posting a valid order by clause will order the selection
        // parameter
        mCursor = db.query(table, null, selection, null, group, having, order);
      } catch (SQLException e) {
        EPOCLogger.d(this, "getTableCursor", e);
        return null;
      }

      if (mCursor.getCount() == 0) {
        mCursor.close();
        mCursor = null;
      }
    }
    return mCursor;
  }

  /**
   * Get a simple cursor of the table specified.
   *
   * @param table - The table to enumerate
   * @return Cursor
   */
  public Cursor getTableCursorWithSelectionArgs(String table, String selection, String order,
                                                String[] selectionArgs) {
    Cursor mCursor = null;
    if (db != null) {
      try {
        // NOTE: posting a null selection will get all columns and rows
        // NOTE: posting a valid order by clause will order the selection
        // parameter
        mCursor = db.query(table, null, selection, selectionArgs, null, null, order);
      } catch (SQLException e) {
        EPOCLogger.d(this, "getTableCursorWithSelectionArgs", e);
        return null;
      }
      if (mCursor.getCount() == 0) {
        mCursor.close();
        mCursor = null;
      }
    }
    return mCursor;
  }

  /**
   * Start/End Transaction pair around a set of operations to gain substantial speed improvement.
   *
   * @param commit whether to mark the transaction successful before ending it
   */
  public void endTransaction(boolean commit) throws EPOCException {
    if (db != null) {
      EPOCLogger.d(this.getClass().getName() + " End DB Transaction success: " + commit);
      try {
        // Marking success before endTransaction makes it commit; with commit false the transaction
        // is rolled back.
        if (commit) {
          db.setTransactionSuccessful();
        }
        db.endTransaction();
      } catch (SQLiteDiskIOException ex) {
        EPOCLogger.d(this, "disk I/O error: COMMIT;", ex);
        throw new EPOCDBException(ex, "Out of storage space", 1,
                                  this.getClass().getName(), "endTransaction");
      } catch (SQLiteException ex) {
        EPOCLogger.d(this, "SQLite Exception", ex);
        throw new EPOCDBException(ex, "Out of storage space",
                                  2, this.getClass().getName(),
                                  "endTransaction");
      }
    }
  }

  public SQLiteStatement compileStatement(String query) {
    // Needs an open db; the caller owns the returned statement and must close it.
    return db.compileStatement(query);
  }

  public void dropTable(String tableName, String tableVersion) {
    EPOCLogger.d("dropTable", "table: " + tableName + " ver " + tableVersion);
    try {
      // Name and version are joined with no separator, so SPECIALTY and 2 drop SPECIALTY2; errors
      // are only printed.
      String qrydropold = "DROP TABLE IF EXISTS " + tableName + tableVersion;
      db.execSQL(qrydropold);
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
  }

  public boolean doesTableExist(String tableName) {
    // Starts as true but ends false whenever result stays 0, that is for a null or empty name, a
    // closed db, or no matching sqlite_master row.
    boolean exists = true;
    long result = 0;
    SQLiteStatement stmt = null;
    if (tableName != null && tableName.length() > 0 && isDbOpened()) {
      try {
        stmt =
            db.compileStatement("select count(*) from sqlite_master where type='table' and name = ?");
        if (stmt != null) {
          stmt.bindString(1, tableName);
          result = stmt.simpleQueryForLong();

        }
      } finally {
        if (stmt != null) {
          stmt.releaseReference();
          stmt.close();
        }
      }
    }
    if (result == 0)
      exists = false;
    return exists;
  }

  /**
   * Inner helper whose constructor stores the full path and the name before createDatabase runs;
   * the path only chooses the SD card branch, the SQLiteOpenHelper branch opens by name alone, and
   * createTables is only logged.
   */
  public class DirectorySqlLiteHelper extends SqlLiteHelper {

    public DirectorySqlLiteHelper(Context context, String path, String name, boolean createTables) {
      super();
      EPOCLogger.d(this, android.os.Process.myPid() + " - create db " + path + " createTables? " + createTables);
      dbPath = path;
      dbName = name;
      createDatabase(context, dbName);
    }
  }

}
