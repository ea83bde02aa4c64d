/*
 * Builds the app's private storage paths from a Context stored statically by setContext. Until
 * that call both methods return null, and other code builds its userdata file paths on top of
 * epocUserDataDirectory.
 */
package com.melsanex.epocfilemanager;

import android.content.Context;

import java.io.File;

public class EPOCFileManager {
	private static final String DOCUMENTS_DIR = "documents";
	private static final String EPOC_USER_DATA_DIR = "userdata";

    private static Context context = null;

	public static void setContext( Context context ) {
		EPOCFileManager.context = context;
	}

	public static String epocDocumentsDirectory() {
		if( context == null ) {
			return null;
		}
		// Android's getDir creates the directory if it does not exist yet, so the returned path
		// can be used straight away.
		File epocDir = context.getDir( DOCUMENTS_DIR, Context.MODE_PRIVATE );
		return epocDir.getAbsolutePath();
	}

	public static String epocUserDataDirectory() {
		String directory = epocDocumentsDirectory();
		if( directory == null ) {
			return null;
		}
		return directory + "/" + EPOC_USER_DATA_DIR;
	}

}
