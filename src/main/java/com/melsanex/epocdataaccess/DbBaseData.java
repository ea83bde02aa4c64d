/*
 * Supplies a row's target table and column values; DataManager passes true for inserts and false
 * for updates.
 */
package com.melsanex.epocdataaccess;

import android.content.ContentValues;

public abstract class DbBaseData {
	public abstract String getTableName();
	public abstract ContentValues getContentData(boolean isNew);
}
