package com.melsanex.stm.data.sqllite;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.melsanex.epocdataaccess.SqlLiteHelper;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves a database whose file is copied from an asset of the same name.
 */
public class STQtSqliteHelper extends SqlLiteHelper {

	private Context mContext = null;
	private String mDbName;

	public String getDbName()
	{
		return mDbName;
	}
	
	protected STQtSqliteHelper(String dbName) {
		// getDbPath is static because it has to run before the superclass constructor. It yields
		// null if the package info lookup fails.
		super(STAppControl.getInstance().getContext(), getDbPath(),dbName);
		mDbName = dbName;
		// This copy runs on every construction, so the database file is replaced from the asset
		// each time.
		createTablesIfNeeded();
	}

	public Context getContext() {
		if ( mContext == null ) {
			mContext = STAppControl.getInstance().getContext();
		}

		return mContext;
	}

	private static String getDbPath() {
        String DATABASES_PATH = null;
		try {
		    String packageName = STAppControl.getInstance().getContext().getPackageName();
		    PackageInfo packageInfo = STAppControl.getInstance().getContext().getPackageManager().getPackageInfo(packageName, 0);
		    DATABASES_PATH = packageInfo.applicationInfo.dataDir + "/databases/";
		} catch (Exception e) {
			EPOCLogger.e("STQtSqliteHelper", "Couldn't fetch application's info", e);
		}
		return DATABASES_PATH;
	}

	@Override
	protected void createTablesIfNeeded() {
		createDatabaseTables();
	}

	/**
	 * Copies your database from your local assets-folder to the just created
	 * empty database in the system folder, from where it can be accessed and
	 * handled. This is done by transfering bytestream.
	 * */
	private void copyDataBase() throws IOException {
		// Open your local db as the input stream
		InputStream myInput = this.getContext().getAssets().open(mDbName);
		// Path to the just created empty db
		String outFileName = this.getContext().getDatabasePath(mDbName).toString();
		// Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(outFileName);
		// transfer bytes from the inputfile to the outputfile
		byte[] buffer = new byte[1024];
		int length;
		while ((length = myInput.read(buffer)) > 0) {
			myOutput.write(buffer, 0, length);
		}
		// Close the streams
		myOutput.flush();
		myOutput.close();
		myInput.close();
	}

	@Override
	public void createDatabaseTables() {
		if ( mDbName != null ) {
			try {
				copyDataBase();
			} catch (IOException e) {
				EPOCLogger.e("Exception: " + e, e);
				// Rethrown as Error, so a failed copy aborts construction and is not caught by
				// catch (Exception) handlers.
				throw new Error("Error copying database " + e.getMessage());
			}
		}
	}

	@Override
	public void dropDatabaseTables() {
	}

}
