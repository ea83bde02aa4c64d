/*
 * Bus event with no data; receivers react to its class alone.
 */
package com.melsanex.stm.bus;

public class STBusBackPressed {

    public STBusBackPressed() {
    }

}
