/*
 * Bus event carrying one flag read by isBackButton; the no-argument constructor leaves it false.
 */
package com.melsanex.stm.bus;

public class STBusBackButton {
    boolean isBackButton;

    public STBusBackButton() {

    }

    public STBusBackButton(boolean isBackButton) {
        this.isBackButton = isBackButton;
    }

    public boolean isBackButton() {
        return isBackButton;
    }

}
