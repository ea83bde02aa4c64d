/*
 * Bus event carrying whether refresh is enabled; the no-argument constructor leaves it false.
 */
package com.melsanex.stm.bus;

public class STBusRefreshState {

    private boolean isRefreshEnabled;

    public STBusRefreshState() {

    }

    public STBusRefreshState(boolean isRefreshEnabled) {

        this.isRefreshEnabled = isRefreshEnabled;

    }

    public boolean isRefreshEnabled() {

        return isRefreshEnabled;

    }

}
