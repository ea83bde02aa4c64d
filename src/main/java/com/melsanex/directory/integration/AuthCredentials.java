package com.melsanex.directory.integration;

/**
 * Interface that establishes the way the Provider Directory handles authorization credentials for a given user.
 *
 */
public interface AuthCredentials {

    /**
     * The host supplies these values, and PDBridge forwards each getter here unchanged.
     */
    String getUsername();

    String getToken();

    String getEmailAddress();

    String getFirstName();

    String getLastName();

    String getUserTitle();

    boolean isEnterpriseUser();

    String getUserId();

    String getOccupationId();

}
