package com.melsanex.directory.integration;

/**
 * The current application that the Provider Directory is being launch from.
 * 
 *
 */
public enum HostApp {
    /**
     * PDBridge treats a missing host environment as STM.
     */
    ESSENTIALS, STM
}
