package com.melsanex.stm.data.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.melsanex.stm.application.STAppControl;
import com.melsanex.stm.data.prefs.STPreferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Content provider exposing basic data such as the badge count and read only
 * access to files in the app's files directory.
 */
public class STContentProvider extends ContentProvider {
    private static final String TAG = STContentProvider.class.getSimpleName();

    private static final int MATCH_DATA = 1;
    private static volatile UriMatcher matcher;
    // The face of this content provider.
    public static final String AUTHORITY = "com.melsanex.stm.provider";

    /**
     * Built once on first use. One rule: a single path segment under AUTHORITY maps to MATCH_DATA,
     * and deeper or empty paths give NO_MATCH.
     */
    private static UriMatcher getMatcher() {
	if (matcher == null) {
	    synchronized (STContentProvider.class) {
		if (matcher == null) {
		    UriMatcher built = new UriMatcher(UriMatcher.NO_MATCH);
		    built.addURI(AUTHORITY, "*", MATCH_DATA);
		    matcher = built;
		}
	    }
	}
	return matcher;
    }

    /**
     * Currently this can only be used to obtain basic data such as badge count.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
	    String sortOrder) {
	int match = getMatcher().match(uri);
	if (match != MATCH_DATA) {
	    throw new IllegalArgumentException("Unsupported URI " + uri);
	}
	MatrixCursor cursor = null;
	STPreferences preferences = STAppControl.getInstance().getPreferenceManager();
	// The "*" pattern matches exactly one path segment, so index 0 always exists. The segment is
	// both the requested key and the cursor's column name.
	String badgeCountColumn = uri.getPathSegments().get(0);
	if ("BADGE_COUNT".equals(badgeCountColumn)) {
	    cursor = new MatrixCursor(new String[] { badgeCountColumn });
	    int count = preferences.getBadgeCount();
	    // Add the data to the cursor.
	    cursor.newRow().add(count);
	}
	// Null for any segment other than BADGE_COUNT, so callers must handle a null cursor.
	return cursor;
    }

    /**
     * Opens a file from the app's files directory in read only mode.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
	String method = TAG + " - openFile";
	ParcelFileDescriptor pfd = null;
	int match = getMatcher().match(uri);
	if (match != MATCH_DATA) {
	    // Invalid URI, bail.
	    Log.v(method, "Unsupported uri: '" + uri + "'.");
	    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
	}

	String path = getContext().getApplicationContext().getFilesDir() + File.separator
		+ uri.getLastPathSegment();
	File file = new File(path);
	// Only serve files located directly in the app's files directory.
	try {
	    // Canonicalising resolves ".." and symbolic links. The last path segment is
	    // percent-decoded, so an encoded "/" or ".." can reach this point. Comparing the canonical
	    // parent with the canonical files directory serves only files placed directly in that
	    // directory.
	    File parent = file.getCanonicalFile().getParentFile();
	    if (parent == null
		    || !parent.equals(getContext().getApplicationContext().getFilesDir().getCanonicalFile())) {
		throw new FileNotFoundException("Unsupported uri: " + uri.toString());
	    }
	} catch (IOException e) {
	    // openFile may only throw FileNotFoundException, so an I/O failure while canonicalising is
	    // reported the same way as a rejected path.
	    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
	}
	// Always opened read only, whatever mode the caller asked for.
	pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	return pfd;
    }

    @Override
    public String getType(Uri uri) {
	// The same type is returned for every URI, matched or not.
	return "vnd.android.cursor.item/vnd.com.melsanex.stm.provider.item";
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentvalues) {
	// This class exposes only read only access to the data
	return null;
    }

    @Override
    public boolean onCreate() {
	return true;
    }

    @Override
    public int update(Uri uri, ContentValues contentvalues, String selection, String[] selectionArgs) {
	// This class exposes only read only access to the data
	return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	// This class exposes only read only access to the data
	return 0;
    }
}
