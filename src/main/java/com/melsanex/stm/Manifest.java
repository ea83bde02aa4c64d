/*
 * Gathers permission name strings as static constants in a nested permission class, so code can
 * refer to them by field name.
 */
package com.melsanex.stm;

public final class Manifest {

    public static final class permission {
        public static final String MAPS_RECEIVE = "com.melsanex.stm.permission.MAPS_RECEIVE";
        public static final String NOTIF_EXT_LAUNCH= "com.epoc.stm.NOTIF_EXT_LAUNCH";
        public static final String PROVIDER= "com.melsanex.stm.permission.PROVIDER";

    }
}
