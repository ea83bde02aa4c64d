/*
 * Bus event reporting a thread id and whether the item was a draft; without arguments these are 0
 * and false.
 */
package com.melsanex.stm.bus;

public class STBusSendComplete {

    private int mThreadId;
    private boolean isDraft;

    public STBusSendComplete() {

    }

    public STBusSendComplete(int threadId, boolean isDraft) {

        mThreadId = threadId;
        this.isDraft = isDraft;

    }

    public int getThreadId() {

        return mThreadId;

    }

    public boolean isDraft() {
        return isDraft;
    }

}
