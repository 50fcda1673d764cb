package com.pelvitec.Z7.common;

/**
 * Hash values for the AIDL binding files.
 */
public class AIDLVersionInfo {
    /**
     * Unique hash for bindings AIDL
     */
    public static final String COMMON_BIND_HASH  =
        "2ac396ab6cfa5a4aed4059f0a2a6099b";
    /**
     * Unique hash for email bindings AIDL
     */
    public static final String EMAIL_BIND_HASH   =
        "f84d0280e0f76b8f0cf3ef15e6cf1cc7";
     /**
     * Unique hash for IM bindings AIDL
     */
    public static final String IM_BIND_HASH  =
        "0b5da048b4a33a16720f3aec910cfda4";
}
