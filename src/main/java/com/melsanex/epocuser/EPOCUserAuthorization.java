/*
 * Wraps an authorization dictionary and an optional queued one, and stores them as
 * authorization.json and authorizationQueued.json in the userdata directory. restore first moves a
 * queued file into the main file's place. It then deletes the main file unless both the EULA and
 * disclaimer acceptance files exist, loads whatever is left, and saves again if either step
 * touched the files. save writes the main dictionary and then, when present, the queued one.
 */
package com.melsanex.epocuser;

import com.melsanex.epocfilemanager.EPOCFileManager;
import com.melsanex.epocutil.EPOCDataHelper;
import com.melsanex.epocutil.EPOCFileUtils;
import com.melsanex.logger.EPOCLogger;

import java.io.IOException;
import java.util.HashMap;

public class EPOCUserAuthorization {

	private HashMap<String,Object> dictionary = null;
	private HashMap<String,Object> queuedDictionary = null;

	protected EPOCUserAuthorization() {
	}

	protected EPOCUserAuthorization( HashMap<String,Object> dict ) {
		this.dictionary = dict;
	}

	public static EPOCUserAuthorization authorizationWithDictionary( HashMap<String,Object> dict ) {
		return new EPOCUserAuthorization( dict );
	}

	public static void clearCachedAuthorizations() throws IOException {
		EPOCFileUtils.deleteFile(authorizationFilePath());
		EPOCFileUtils.deleteFile(authorizationQueuedFilePath());
	}

	public static EPOCUserAuthorization restore() {
		boolean needsSave = false;

		// A queued file replaces the main file. The main file is deleted first so the move has no
		// existing target. Any IOException ends restore with null.
		if (EPOCFileUtils.isFileExist(authorizationQueuedFilePath())) {
			try {
				if (EPOCFileUtils.isFileExist(authorizationFilePath())) {
					EPOCFileUtils.deleteFile(authorizationFilePath());
				}
				EPOCFileUtils.moveFile(authorizationQueuedFilePath(), authorizationFilePath());
				needsSave = true;
			} catch (IOException e) {
				EPOCLogger.e(e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

		if (!EPOCUser.eulaDiscBothAccepted()) {
			try {
				EPOCFileUtils.deleteFile(authorizationFilePath());
				needsSave = true;
			} catch (IOException e) {
				EPOCLogger.e(e.getMessage());
				e.printStackTrace();
				return null;
			}
		}

		// Returns null when no dictionary can be read from the main file, for example after the
		// acceptance check above deleted it.
		HashMap<String, Object> dict = dictionaryForJSONAtPath(authorizationFilePath());
		if (dict != null) {
			EPOCUserAuthorization auth = EPOCUserAuthorization.authorizationWithDictionary(dict);
			if (needsSave) {
				// A freshly built object has no queued dictionary, so this writes only the main
				// file. The queued file was already moved away above.
				auth.save();
			}

			return auth;
		}

		return null;
	}

	public void saveQueued() {
		if( queuedDictionary != null ) {
			try {
				EPOCDataHelper.writeDictionary( queuedDictionary, authorizationQueuedFilePath() );
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void save() {
		try {
			EPOCDataHelper.writeDictionary( dictionary, authorizationFilePath() );
		} catch (IOException e) {
			e.printStackTrace();
		}

		saveQueued();
	}

	protected static String authorizationFilePath() {
		String directory = EPOCFileManager.epocUserDataDirectory();
		if( directory == null ) {
			return null;
		}
		return directory + "/authorization.json";
	}

	protected static String authorizationQueuedFilePath() {
		String directory = EPOCFileManager.epocUserDataDirectory();
		if( directory == null ) {
			return null;
		}
		return directory + "/authorizationQueued.json";
	}

	protected static HashMap<String, Object> dictionaryForJSONAtPath( String path ) {
		return EPOCDataHelper.dictionaryForJSONAtPath( path );
	}

	/**
	 * Returns the string form of the "authlevel" entry, so an Integer 2 gives "2". It returns null
	 * only when no dictionary is set.
	 */
	public String authLevelKey() {
		if (dictionary == null) {
			return null;
		}

		return dictionary.get( "authlevel" ).toString();
	}

	public String queuedAuthLevelKey() {
		if (queuedDictionary != null) {
			return queuedDictionary.get( "authlevel" ).toString();
		}

		return null;
	}

	public HashMap<String, Object> getDictionary() {
		return dictionary;
	}

	public HashMap<String, Object> getQueuedDictionary() {
		return queuedDictionary;
	}

	public void setDictionary(HashMap<String, Object> dictionary) {
		this.dictionary = dictionary;
	}

	public void setQueuedDictionary(HashMap<String, Object> queuedDictionary) {
		this.queuedDictionary = queuedDictionary;
	}

}
