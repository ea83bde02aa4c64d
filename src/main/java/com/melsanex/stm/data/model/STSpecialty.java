/*
 * Holds a specialty's name and id as strings and builds them from a Bundle or from a database
 * cursor row. bundleFromObject writes the same keys that the Bundle constructor reads, so the two
 * round-trip.
 */
package com.melsanex.stm.data.model;

import android.database.Cursor;
import android.os.Bundle;

public class STSpecialty {

    String specialtyName;
    String specialtyId;

    public Bundle bundleFromObject() {
        Bundle b = new Bundle();
        b.putString("xtraSpecialtyName", specialtyName);
        b.putString("xtraSpecialtyId", specialtyId);

        return b;
    }

    public STSpecialty(Bundle b) {
        specialtyName = b.getString("xtraSpecialtyName");
        specialtyId = b.getString("xtraSpecialtyId");
    }

    /**
     * Reads the current row only; the cursor must already be positioned on a row that has
     * SPECIALTY_NAME and SPECIALTY_ID columns.
     */
    public STSpecialty(Cursor cursor) {
        this.specialtyName = cursor.getString(cursor.getColumnIndex("SPECIALTY_NAME"));
        this.specialtyId = cursor.getString(cursor.getColumnIndex("SPECIALTY_ID"));
    }

    public String getSpecialtyName() {
        return specialtyName;
    }

    public void setName(String specialtyName) {
        this.specialtyName = specialtyName;
    }

    public String getSpecialtyId() {
        return specialtyId;
    }

    public void setId(String specialtyId) {
        this.specialtyId = specialtyId;
    }

    /**
     * Joins name and id with one space; for name "Cardiology" and id "12" this gives "Cardiology
     * 12".
     */
    public String toString() {
        return this.specialtyName + " " + this.specialtyId;
    }
}
