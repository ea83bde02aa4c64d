/*
 * Bus event carrying one enabled flag. It stays false unless set through the constructor or
 * setEnabled, and getEnabled reads it back.
 */
package com.melsanex.stm.bus;

public class STBusConfAcctJoin {

    boolean enable = false;

    public STBusConfAcctJoin() {

    }

    public STBusConfAcctJoin(boolean enabled) {
        this.enable = enabled;
    }

    public boolean getEnabled() {
        return this.enable;
    }

    public void setEnabled(boolean enable) {
        this.enable = enable;
    }

}
