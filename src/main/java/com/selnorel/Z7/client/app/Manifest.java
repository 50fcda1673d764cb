package com.selnorel.Z7.client.app;

/**
 * Holds the same permission name as CLIENT_PERMISSION in com.selnorel.Z7.Manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String CLIENT_PERMISSION="com.selnorel.Z7.permission.CLIENT_PERMISSION";
    }
}
