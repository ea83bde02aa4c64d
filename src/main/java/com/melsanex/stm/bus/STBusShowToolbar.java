/*
 * Bus event carrying a mutable show flag, false unless set through the constructor or setShow.
 */
package com.melsanex.stm.bus;

public class STBusShowToolbar {

    public STBusShowToolbar(boolean show){
        this.show=show;
    }

    public STBusShowToolbar(){

    }

    private boolean show;

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

}
