package com.pelvitec.Z7.api.im;

/**
 * Declaration order is the mapping: the remote status integer is used as the ordinal.
 */
public enum GatewayStatus {
    /**
     * Gateway is no yet initialized
     */
    UNKNOWN,

    /**
     * Gateway is online.
     */
    ONLINE,

    /**
     * The user is currently offline.
     */
    OFFLINE,

    /**
     * The user is currently logged on from more than one location.
     */
    OVER_TAKEN,

    /**
     * The gateway server cannot be reached.
     */
    UNREACHABLE,

    /**
     * General error occured.
     */
    ERROR;
}
