/*
 * Bus event carrying a name and its abbreviation as two strings, both null when built without
 * arguments.
 */
package com.melsanex.stm.bus;

public class STBusStateSelected {

    String mName;
    String mAbbrev;

    public STBusStateSelected() {

    }

    public STBusStateSelected(String name, String abbr) {

        mName = name;
        mAbbrev = abbr;

    }

    public String getName() {

        return mName;

    }

    public String getAbbreviation() {

        return mAbbrev;

    }

}
