/*
 * Bus event carrying an int action code, which is 0 when built without arguments.
 */
package com.melsanex.stm.bus;

public class STBusMenuAction {

    int mAction;

    public STBusMenuAction() {

    }

    public STBusMenuAction(int action) {

        mAction = action;

    }

    public int getAction() {

        return mAction;

    }

}
