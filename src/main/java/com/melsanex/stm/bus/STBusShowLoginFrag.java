/*
 * Bus event carrying an int fragment type, which is 0 when built without arguments.
 */
package com.melsanex.stm.bus;

public class STBusShowLoginFrag {

    private int fragType;

    public STBusShowLoginFrag() {
        fragType = 0;
    }

    public STBusShowLoginFrag(int type) {
        fragType = type;
    }

    public int getFragType() {
        return fragType;
    }
}
