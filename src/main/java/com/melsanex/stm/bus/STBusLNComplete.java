/*
 * Bus event reporting a result code from the constants below, together with an attempt count and a
 * limit.
 */
package com.melsanex.stm.bus;

public class STBusLNComplete {

    public static final int SUCCESS = 0;
    public static final int FAILED_ATTEMPT = 1;
    public static final int MAX_TRIES = 2;
    public static final int INVALIDATED = 3;
    public static final int GENERAL_ERROR = 4;
    public static final int RESTART = 5;

    private int mErr;
    private int mAttempt;
    private int mMaxTries;

    /**
     * Leaves the code at 0, which reads as SUCCESS.
     */
    public STBusLNComplete() {

    }

    /**
     * Attempt and limit are zero here. Only the three-argument constructor sets them; for example,
     * (FAILED_ATTEMPT, 2, 5) reports the second of five tries.
     */
    public STBusLNComplete(int err) {

        mErr = err;
        mAttempt = 0;
        mMaxTries = 0;

    }

    public STBusLNComplete(int err, int attempt, int maxTries) {

        mErr = err;
        mAttempt = attempt;
        mMaxTries = maxTries;

    }

    public int getErrorCode() {

        return mErr;

    }

    public int getAttempt() {

        return mAttempt;

    }

    public int getMaxTries() {

        return mMaxTries;

    }

}
