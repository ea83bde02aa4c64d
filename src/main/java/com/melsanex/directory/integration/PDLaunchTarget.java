package com.melsanex.directory.integration;

/**
 * Directory launch option enumeration.
 */
public enum PDLaunchTarget {
    /**
     * PDLaunchIntent stores these as Serializable extras, which are matched by constant name, so
     * names must stay stable.
     */
    DIRECTORY, PROFILE_SETUP, PHYSICIAN_PROFILE
}
