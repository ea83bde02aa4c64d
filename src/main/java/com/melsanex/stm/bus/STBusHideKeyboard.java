/*
 * Bus event with no fields, used as a bare signal.
 */
package com.melsanex.stm.bus;

public class STBusHideKeyboard {

    public STBusHideKeyboard() {

    }

}
