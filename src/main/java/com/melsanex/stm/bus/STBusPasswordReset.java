/*
 * Bus event reporting a success flag, which is false when built without arguments.
 */
package com.melsanex.stm.bus;

public class STBusPasswordReset {

    private boolean success;

    public STBusPasswordReset() {

    }

    public STBusPasswordReset(boolean success) {
        this.success = success;
    }

    public boolean getSuccess() {
        return success;
    }

}
