/*
 * Bus event with no payload; only its class matters to the bus.
 */
package com.melsanex.stm.bus;

public class STBusCreateGroup {

    public STBusCreateGroup() {

    }

}
