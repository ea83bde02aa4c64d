package com.melsanex.directory.integration;

import android.os.CountDownTimer;

/**
 * Helper interface for timer management in the Provider Directory...
 *
 */
public interface PDTimer {
    /**
     * PDBridge stores whatever timer provider the host passes to initialize.
     */
    CountDownTimer getTimer();
}
