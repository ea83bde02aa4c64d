/*
 * Represents a drug entry offered as a suggestion, built from a database row by objectFromCursor.
 * For display it is turned into a link from its content id and title through
 * STMUtil.getLinkForDrug. getContentData and getTableName return null, so this model offers no row
 * data or table for writing back. The no-argument constructor leaves the fields at 0 or null until
 * the setters fill them.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.util.STMUtil;

public class STDrug extends STSuggestion {

    private int contentId = 0;
    private String title = null;
    private String comparableTitle = null;
    private int itemType = 0;

    public STDrug() {

    }

    public STDrug(int id, int contentId, String title, String comparableTitle,
            int itemType) {

        this.contentId = contentId;
        this.title = title;
        this.comparableTitle = comparableTitle;
        this.itemType = itemType;
    }

    public int getContentId() {
        return contentId;
    }

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComparableTitle() {
        return comparableTitle;
    }

    public void setComparableTitle(String comparableTitle) {
        this.comparableTitle = comparableTitle;
    }

    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    /**
     * The cursor must already sit on a row. Columns are looked up by name, and any exception from
     * a lookup or read is logged and rethrown as EPOCDBException, so callers deal with one
     * exception type.
     */
    public static STDrug objectFromCursor(Cursor c) throws EPOCDBException {
        STDrug m = null;
        try {
            m = new STDrug(c.getInt(c.getColumnIndex("ID")),
                    c.getInt(c.getColumnIndex("CONTENT_ID")),
                    c.getString(c.getColumnIndex("TITLE")),
                    c.getString(c.getColumnIndex("COMPARABLE_TITLE")),
                    c.getInt(c.getColumnIndex("ITEM_TYPE")));
        } catch (Exception e) {
            EPOCLogger.e(e.getMessage(), e);
            throw new EPOCDBException(e, "Error creating object from database", 0, "STDrug", "objectFromCursor");
        }
        return m;
    }

    @Override
    public CharSequence getCharSequence() {
        // Uses the content id as text, together with the title, so a drug with content id 42 gives
        // a link keyed by "42".
        return STMUtil.getLinkForDrug(String.valueOf(this.getContentId()), this.getTitle());
    }

    @Override
    public ContentValues getContentData(boolean isUpdate) {
        return null;
    }

    @Override
    public String getTableName() {
        return null;
    }

    /**
     * May return null for an instance made with the no-argument constructor and never given a
     * title.
     */
    @Override
    public String getDisplayText() {
        return this.title;
    }

    @Override
    public String getContentIdText() {
        // The default contentId of 0 yields "0", not an empty string.
        return String.valueOf(this.contentId);
    }

}
