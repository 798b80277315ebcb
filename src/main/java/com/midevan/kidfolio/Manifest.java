/*
 * Holds the package's cloud-to-device message permission name as a constant.
 */
package com.midevan.kidfolio;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.midevan.kidfolio.permission.C2D_MESSAGE";
    }
}
