/*
 * Holds four custom permission names as compile-time constant strings, which the compiler inlines
 * into any code that reads them.
 */
package com.selnorel.Z7;

/**
 * String constants for the custom permission names of the com.selnorel.Z7 package.
 */
public final class Manifest {
    /**
     * The nested class is named like the platform's Manifest.permission.
     */
    public static final class permission {
        public static final java.lang.String ACCESS_EVENTS="com.selnorel.Z7.permission.ACCESS_EVENTS";
        public static final java.lang.String ACCESS_PROVIDER="com.selnorel.Z7.permission.ACCESS_PROVIDER";
        public static final java.lang.String BIND_SERVICE="com.selnorel.Z7.permission.BIND_SERVICE";
        public static final java.lang.String CLIENT_PERMISSION="com.selnorel.Z7.permission.CLIENT_PERMISSION";
    }
}
