/*
 * Read-only view of a presence code, status text and login flag.
 */
package com.pelvitec.Z7.api.im;

public interface Presence {

    int getPresence();

    String getStatus();

    @Deprecated
    boolean isLogin ();
}
