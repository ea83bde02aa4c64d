/*
 * Named group stored in the GROUPS table. Instances come from a database cursor or the name
 * constructor, and getContentData turns them back into row values. The member count is fetched
 * lazily from the app database and cached.
 */
package com.melsanex.stm.data.model;

import android.content.ContentValues;

import com.melsanex.epocexception.EPOCDBException;
import com.melsanex.logger.EPOCLogger;
import com.melsanex.stm.application.STAppControl;

import net.sqlcipher.Cursor;

public class STGroup extends STSecureModel {
    /**
     * -1 means the group has no row id yet, and getContentData then leaves _id out.
     */
    private int id = -1;
    private String name;
    /**
     * -1 marks the count as not yet loaded; any other value, including 0, is treated as cached.
     */
    private int memberCount = -1;

    public STGroup(String name) {
        this.name = name;
    }

    /**
     * Reads only the NAME and _id columns, so memberCount stays -1 and the first getMemberCount
     * call queries the database. Any failure is logged and rethrown as EPOCDBException.
     */
    public static STGroup objectFromCursor(Cursor cursor) throws EPOCDBException {
        try {
            STGroup group = new STGroup(cursor.getString(cursor.getColumnIndex("NAME")));
            group.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            return group;
        } catch (Exception e) {
            EPOCLogger.e(e.getMessage(), e);
            throw new EPOCDBException(e, "Error creating object from database", 0, "STGroup", "objectFromCursor");
        }

    }

    @Override
    public ContentValues getContentData(boolean includePrimaryKey) {
        ContentValues values = new ContentValues();
        if (this.id != -1) {
            values.put("_id", this.id);
        }
        values.put("NAME", this.name);

        return values;
    }

    /**
     * Goes through getMemberCount, so it can trigger the database lookup.
     */
    public boolean isMessageable() {
        return getMemberCount() > 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMemberCount() {
        if (this.memberCount == -1) {
            this.memberCount = STAppControl.getInstance().getDatabase().getGroupMemberCount(this.id);
        }
        return memberCount;
    }

    /**
     * The long is cast to int, so values beyond the int range wrap; passing -1 makes the next
     * getMemberCount query the database again.
     */
    public void setMemberCount(long memberCount) {
        this.memberCount = (int) memberCount;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String getTableName() {
        return "GROUPS";
    }

}
