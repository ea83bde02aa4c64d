package com.melsanex.directory.integration;

/**
 * Helper interface to set the shouldPinTempDisabled value from Home...
 *
 */
public interface ShouldPinDisabledTemp {
    /**
     * PDBridge keeps this value and returns it from getShouldPinTempDisabled, which defaults to
     * false.
     */
    public void shouldPinTempDisabled(boolean pinDisabledTemp);
}
