/*
 * Bus event carrying a show flag, an int mode and a filter string. The constructor takes mode
 * before filter, unlike the field order. The no-argument form leaves false, 0 and null.
 */
package com.melsanex.stm.bus;

public class STBusShowSuggestions {

    boolean mShow;
    String mFilterText;
    int mMode;

    public STBusShowSuggestions() {

    }

    public STBusShowSuggestions(boolean show, int mode, String filter) {

        mShow = show;
        mFilterText = filter;
        mMode = mode;

    }

    public boolean shouldShow() {

        return mShow;

    }

    public int getMode() {

        return mMode;

    }

    public String getFilterText() {

        return mFilterText;

    }

}
