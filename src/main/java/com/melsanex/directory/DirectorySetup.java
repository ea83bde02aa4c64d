/*
 * Keeps one process-wide instance that lazily creates and closes the directory DirectoryDAO and a
 * StorageHandler, and tracks time spent in the background. The static block registers that
 * instance with PDBaseActivity, so stateHasChangedTo records a timestamp on pause and clears it on
 * resume. shouldResetSession compares the elapsed time with 10 seconds. getDirectoryDAO builds a
 * DAO only after startingUp turns false, and only getDirectoryDAOForce clears that flag, so the
 * forced call has to come first. destroy and reopenDirectoryDb close and drop the DAO, so a later
 * getter call can build a fresh one.
 */
package com.melsanex.directory;

import android.content.Context;

import com.melsanex.directory.activities.PDBaseActivity;
import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.directory.integration.PDBridge;
import com.melsanex.directory.sqllite.DirectoryDAO;
import com.melsanex.epocdevice.ActivityStateChangeMonitor;
import com.melsanex.logger.EPOCLogger;

import java.io.File;

public class DirectorySetup implements ActivityStateChangeMonitor {

	/**
	 * Second lock taken inside destroy, in addition to the instance lock that synchronized already
	 * holds.
	 */
	private static final Object initMonitor = new Object();
	private static DirectorySetup INSTANCE = new DirectorySetup();

	private String versionName = "1.0.0"; 
	private DirectoryDAO directoryDao;
	private StorageHandler storageHandler;
	private boolean mainComponentsInitialized = false;
	private boolean applicationComponentInitialized = false;
	/**
	 * True until getDirectoryDAOForce first creates the DAO; while it stays true, getDirectoryDAO
	 * never creates one.
	 */
	private boolean startingUp = true;
	/**
	 * Wall-clock milliseconds of the last pause; 0 means resumed or never paused.
	 */
	private long timestampWentInBackground = 0;

	public static boolean _isValidDeluxeSubscription = false;
	
	static {

		PDBaseActivity.addActivityStateChangeMonitor(INSTANCE);

	}

	private DirectorySetup() {
	}

	public static DirectorySetup getInstance() {
		return INSTANCE;
	}

	public static String getVersionName() {

		return INSTANCE.versionName;

	}


	/**
	 * Creates the DAO whenever showCN() is true, without the database file and startup checks that
	 * getDirectoryDAO applies. Once it has been created here, start-up is over.
	 */
	public synchronized DirectoryDAO getDirectoryDAOForce() {
		if (DirectoryConstants.showCN()) {
			if(directoryDao==null) {
				directoryDao = new DirectoryDAO();
				mainComponentsInitialized = true;
				startingUp = false;
			}
		}
		return directoryDao;
	}
	
	
	/**
	 * Builds a new DAO only when all four conditions hold: the database file exists, showCN is
	 * true, no DAO exists yet and start-up is over. Otherwise it returns the current value, which
	 * may be null.
	 */
	public synchronized DirectoryDAO getDirectoryDAO() {
		if ((new File(DirectoryDAO.DB_PATH + "/directory.db").exists()) && DirectoryConstants.showCN()
				&& directoryDao == null && !getInstance().startingUp()) {
			directoryDao = new DirectoryDAO();
			mainComponentsInitialized = true;
		}

		return directoryDao;
	}

	public synchronized StorageHandler getStorageHandler() {
		if (storageHandler == null) {
			// The context comes from PDBridge at the first call; later calls reuse this handler
			// even if that context changes.
			storageHandler = new StorageHandler(PDBridge.getInstance().getContext()); 
		}
		return storageHandler;
	}

	public synchronized void destroy() {

		EPOCLogger.d("LIFECYCLE EPOC DESTROY CALLED " + mainComponentsInitialized + " / " + applicationComponentInitialized);

		synchronized (initMonitor) {

			// Clearing the flag and nulling the DAO lets getDirectoryDAO or getDirectoryDAOForce
			// create a new connection later.
			if (mainComponentsInitialized) {

				mainComponentsInitialized = false;
				
				if (directoryDao != null) {
					directoryDao.closeDatabaseConnections();
					directoryDao = null;
				}
			}

			if (applicationComponentInitialized) {

				applicationComponentInitialized = false;
			}

		}

	}

	public void reopenDirectoryDatabaseConnection() {
		EPOCLogger.d(this, " reopenDirectoryDatabaseConnection ");

		reopenDirectoryDb();

	}

	/**
	 * Closes and drops the DAO, then rebuilds it through getDirectoryDAO, which still needs the
	 * file and the end of start-up. If showCN is false, directoryDao stays null.
	 */
	public void reopenDirectoryDb() {

		if (directoryDao != null) {
			directoryDao.closeDatabaseConnections();
			directoryDao = null;
		}

		if (DirectoryConstants.showCN()) {
			getDirectoryDAO();
		}

	}

	public boolean startingUp() {

		return startingUp;

	}

	private void stateChangedToResume(Context context) {

		timestampWentInBackground = 0;

	}

	private void stateChangedToPause(Context context) {

		timestampWentInBackground = System.currentTimeMillis();
	}

	/**
	 * For example, paused at time t and checked at t+12000: 12000 > 10000, so the result is true.
	 * After a resume, or if never paused, the elapsed time is 0 and the result is false.
	 */
	public boolean shouldResetSession() {

		boolean result = true;
		long spentInBackground = timeSpentInBackground();
		result = spentInBackground > 10000;

		return result;

	}

	public long timeSpentInBackground() {

		long result = 0;

		if (timestampWentInBackground != 0) {

			result = System.currentTimeMillis() - timestampWentInBackground;
		}

		return result;

	}

	@Override
	public void stateHasChangedTo(Context context, STATE state) {

		if (state == STATE.RESUME) {

			stateChangedToResume(context);

		} else if (state == STATE.PAUSE) {

			stateChangedToPause(context);

		}

	}
}
