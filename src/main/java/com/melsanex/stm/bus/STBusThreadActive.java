/*
 * Bus event carrying an int thread id, which is 0 when built without arguments.
 */
package com.melsanex.stm.bus;

public class STBusThreadActive {

    private int mThreadId;

    public STBusThreadActive() {

    }

    public STBusThreadActive(int threadId) {

        mThreadId = threadId;

    }

    public int getThreadId() {

        return mThreadId;

    }

}
