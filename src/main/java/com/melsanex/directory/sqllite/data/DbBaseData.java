/*
 * Describes a row that can report its target table and its column values for storage.
 */
package com.melsanex.directory.sqllite.data;

import android.content.ContentValues;

public interface DbBaseData {
	public ContentValues getContentData();

	public String getTableName();
}
