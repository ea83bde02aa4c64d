/*
 * Bus event wrapping an STMessageThread. The no-argument constructor leaves it null, so getThread
 * may return null.
 */
package com.melsanex.stm.bus;

import com.melsanex.stm.data.model.STMessageThread;

public class STBusConvSelected {

    STMessageThread mThread;

    public STBusConvSelected() {

    }

    public STBusConvSelected(STMessageThread thread) {
        mThread = thread;
    }

    public STMessageThread getThread() {
        return mThread;
    }

}
