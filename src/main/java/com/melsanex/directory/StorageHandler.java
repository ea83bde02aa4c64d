/*
 * Answers storage questions for a Context. It reports free space and file sizes in whole
 * megabytes, tells whether external storage is mounted read-write, tells whether a named database
 * exists in app storage or under the SD card database path, and gives a storage path for a
 * location code. hasSDCard caches checkSDCardState until resetNeedSDCardCheck is called, and
 * hasDatabaseOnSDCard depends on that cache. deleteUlDb uses the existence checks to remove one
 * fixed database file, trying app storage before the SD card. After destroy the context is null;
 * hasDatabaseOnMemory checks for that and returns false.
 */
package com.melsanex.directory;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.melsanex.directory.data.DirectoryConstants;
import com.melsanex.logger.EPOCLogger;

import java.io.File;

public class StorageHandler {

	private Context context;
	/**
	 * When true, the next hasSDCard call re-reads the storage state; SDCardPresent holds the last
	 * result.
	 */
	private boolean needSDCardCheck = true;
	private boolean SDCardPresent = false;
	
	public StorageHandler(Context context) {	
		this.context = context;;		
	}
	
	protected void destroy(){
		this.context = null;
	}
	
	public Context getContext(){
		return context;
	}
	

	
	/**
	 * Free space is available blocks times block size, truncated to whole MB. For example, 1000
	 * blocks of 4096 bytes is 4,096,000 bytes, which gives 3. A null, empty or missing path gives
	 * 0.
	 */
	public int getAvailableSpace (String path) {
		int availableSpaceMB = 0;
		
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				StatFs stat = new StatFs(path);

				long blockSize = stat.getBlockSize();
				long availableBlocks = stat.getAvailableBlocks();
				long availableSpace = availableBlocks * blockSize;
				
				availableSpaceMB = (int) (availableSpace / 1024 / 1024);								
			}
		}
		
		return availableSpaceMB;				
	}
	
	public int getSDCardAvailableSpace () {
		int avi = 0;
		avi = getAvailableSpace (DirectoryConstants.Database.SD_CARD_PATH);
		return avi;
	}
	
	public int getMainMemoryAvailableSpace () {
		int avi = 0;
		// Measures the fixed path "/data/data", not a path taken from the context.
		avi = getAvailableSpace ("/data/data");
		return avi;
	}

	private String getMainMemoryDatabasePath () {
		File file = this.context.getDatabasePath("melsanex_db.db");
		return file.getAbsolutePath();
	}
		
	/**
	 * Only the first call, or the first call after resetNeedSDCardCheck, queries Environment;
	 * later calls return the cached answer even if the media state has changed.
	 */
	public boolean hasSDCard () {
		if (needSDCardCheck == true) {
			SDCardPresent = this.checkSDCardState (); 
			needSDCardCheck = false;
		}
		return SDCardPresent;
	}
	
	public void resetNeedSDCardCheck () {
		needSDCardCheck = true;
	}
	
	/**
	 * Returns the length in whole MB, truncated: 1,572,864 bytes gives 1. A missing file gives 0.
	 */
	public int getDatabaseSize (String path) {
		File file = new File(path);
		if (file.exists()) {
			long length = file.length();
			int dbSize = (int)(length/1048576);
			return dbSize;
		}
		else {
			return 0;
		}		
	}

	public boolean hasDatabaseOnSDCard (String name) {
		if (this.hasSDCard()) {
			return this.hasFileOnSDCard (DirectoryConstants.Database.SD_CARD_DB_PATH , name);			
		}
		else {
			return false;
		}
		
	}
	
	/**
	 * Depth-first search that matches files or directories by exact name and stops at the first
	 * hit. A missing start directory is created with mkdirs and the result is false. A null from
	 * listFiles, such as for a non-directory, counts as empty.
	 */
	public boolean hasFileOnSDCard (String path, String name) {
		File dir = new File (path);
		boolean hasFile = false;
		if (dir.exists()) {				
			File[] children = dir.listFiles();
			for (File child: children != null ? children : new File[0]) {
				if (child.getName().equals(name)) {
					hasFile = true;
					break;
				}
				else if (child.isDirectory()) {
					hasFile = this.hasFileOnSDCard(child.getAbsolutePath(), name);
					if (hasFile) {
						break;
					}
				}
			}
		}
		else {
			dir.mkdirs();
		}
		return hasFile;			
	}
	
	public boolean hasDatabaseOnMemory (String name) {
		boolean hasDb = false;
		
		if (this.context != null) {
			String[] dbs = this.context.databaseList();
			
			if (dbs != null) {

				for (String db : dbs) {
					if (db.equals(name)) {
						hasDb = true;
						break;
					}
				}
				
			}
		}
										
		return hasDb;
	}
        
	/**
	 * Only MEDIA_MOUNTED counts as usable. Read-only, every other listed state and any unlisted
	 * state all leave the result false.
	 */
	public boolean checkSDCardState () {
		
		boolean isActive = false;
		
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			// We can read and write the media
			isActive = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState)) {
			// We can only read the media
			isActive = false;
		} else if (Environment.MEDIA_BAD_REMOVAL.equals(storageState)) {
			// was removed before it was unmounted
			isActive = false;
		} else if (Environment.MEDIA_CHECKING.equals(storageState)) {
			// Storage system is currently in a temporary state while it is being checked
			isActive = false;
		} else if (Environment.MEDIA_SHARED.equals(storageState)) {
			// the user has connected the device as a USB mass storage device to a PC
			isActive = false;
		} else if (Environment.MEDIA_NOFS.equals(storageState)) {
			// couldn't be mounted because they contain no supported filesystem
			isActive = false;
		} else if (Environment.MEDIA_REMOVED.equals(storageState)) {
			// the media is not present
			isActive = false;
		} else if (Environment.MEDIA_UNMOUNTABLE.equals(storageState)) {
			// could not be mounted
			isActive = false;
		} else if (Environment.MEDIA_UNMOUNTED.equals(storageState)) {
			// The media is present, not mounted, and safe to remove
			isActive = false;
		}
		
		return isActive;
	}
		
	/**
	 * Returns null for a null or empty code, a path ending in "/" for "FS" or "SD", and "" for any
	 * other code.
	 */
	public String getStoragePathForLocation (String loc) {
		if (loc != null && loc.equals("") == false && loc.length() != 0) {
			String path = "";
			if (loc.equals("FS")) {
				path = this.getStoragePathOnMainMemory();
			}
			else if (loc.equals("SD")) {
				path = Environment.getExternalStorageDirectory().getPath() + "/melsanex/";
			}
			return path;
		}
		return null;
	}
	
	public String getStoragePathOnMainMemory () {
		return "/data/data/" + this.context.getPackageName() + "/";
	}
    
	/**
	 * App storage is checked first. If the file is found there, any copy on the SD card is left in
	 * place.
	 */
	public void deleteUlDb () {
		if (this.hasDatabaseOnMemory("melsanex_ul_db.db")) {
			this.deleteUlDbFromMemory();
		}
		else if (this.hasDatabaseOnSDCard("melsanex_ul_db.db")) {
			this.deleteUlDbFromSDCard();
		}		
	}
	
	private void deleteUlDbFromMemory () {
		try {
			File ulDbFile = this.context.getDatabasePath("melsanex_ul_db.db");
			if (ulDbFile != null && ulDbFile.exists()) {
				EPOCLogger.d(this, "delete ul db from memory");
				ulDbFile.delete();
			}
		}
		catch (Throwable t){
			t.printStackTrace();
		}
	}
	
	private void deleteUlDbFromSDCard () {
		try {
			// The file name is appended directly to SD_CARD_DB_PATH, so that path needs its
			// trailing separator.
			File ulDbFile = new File (DirectoryConstants.Database.SD_CARD_DB_PATH + "melsanex_ul_db.db");
			if (ulDbFile != null && ulDbFile.exists()) {
				EPOCLogger.d(this, "delete ul db from sdcard");
				ulDbFile.delete();
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
}
