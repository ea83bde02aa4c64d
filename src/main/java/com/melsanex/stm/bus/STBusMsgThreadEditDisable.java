/*
 * Bus event carrying a mutable int code, 0 by default. It has the same shape as
 * STBusMsgThreadEditEnable and differs only by class, which is what the bus routes on.
 */
package com.melsanex.stm.bus;

public class STBusMsgThreadEditDisable {

    private int mCode;

    public STBusMsgThreadEditDisable() {

        this(0);

    }

    public STBusMsgThreadEditDisable(int code) {

        mCode = code;

    }

    public int getCode() {

        return mCode;

    }

    public void setCode(int code) {

        mCode = code;

    }

}
