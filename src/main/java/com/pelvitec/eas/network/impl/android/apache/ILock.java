/*
 * Declares a two-call lock contract: acquire, then release.
 */
package com.pelvitec.eas.network.impl.android.apache;

public interface ILock {
    void acquire();
    void release();
}
