package com.melsanex.stm.data.securedb;

import android.content.ContentValues;

/**
 * DbBaseData is base class for any bean classes which abstract db data
 * 
 */
public abstract class DbBaseData {

    /**
     * getTableName
     * 
     * @return
     */
    public abstract String getTableName();

    /**
     * getContentData
     *
     * @param isInsert
     * @return
     */
    public abstract ContentValues getContentData(boolean isInsert);

}
