package com.melsanex.stm.data.model;

import android.database.Cursor;
import android.os.Bundle;

import com.melsanex.stm.util.STMUtil;

/**
 * One medical school row of the "MED_SCHOOL" lookup table.
 */
public class STMedSchool {

    String schoolName;
    String schoolId;
    String locationId;

    /**
     * The cursor must already sit on a row that has the DISPLAY_NAME, MED_SCHOOL_ID and
     * LOCATION_ID columns.
     */
    public STMedSchool(Cursor cursor) {
        this.schoolName = cursor.getString(cursor.getColumnIndex("DISPLAY_NAME"));
        this.schoolId = cursor.getString(cursor.getColumnIndex("MED_SCHOOL_ID"));
        this.locationId = cursor.getString(cursor.getColumnIndex("LOCATION_ID"));
    }

    public Bundle bundleFromObject() {
        Bundle b = new Bundle();
        b.putString(STMUtil.EXTRA_MED_SCHOOL, schoolName);
        b.putString(STMUtil.EXTRA_MED_SCHOOL_ID, schoolId);
        b.putString(STMUtil.EXTRA_LOCATION_ID, locationId);

        return b;
    }

    public String getName() {
        return schoolName;
    }
}
