/*
 * Bus event carrying a shown flag read by getShown, false by default.
 */
package com.melsanex.stm.bus;

public class STBusShowConvSettings {

    private boolean mShown;

    public STBusShowConvSettings() {

    }

    public STBusShowConvSettings(boolean shown) {

        mShown = shown;

    }

    public boolean getShown() {

        return mShown;

    }

}
