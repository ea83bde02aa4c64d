/*
 * Bus event with an int code that defaults to 0, plus an optional int array of thread ids that
 * stays null until setThreadIds is called.
 */
package com.melsanex.stm.bus;

public class STBusDeleteCancelNotify {

    private int mCode;
    private int threadIds[];

    public STBusDeleteCancelNotify() {
        this(0);
    }

    public STBusDeleteCancelNotify(int code) {
        mCode = code;
    }

    public int getCode() {

        return mCode;

    }

    public void setCode(int code) {

        mCode = code;

    }

    /**
     * Stores the caller's array reference, so later writes to that array show through
     * getThreadIds.
     */
    public void setThreadIds(int[] threadIds) {
        this.threadIds = threadIds;
    }

    public int[] getThreadIds() {
        return this.threadIds;
    }

}
