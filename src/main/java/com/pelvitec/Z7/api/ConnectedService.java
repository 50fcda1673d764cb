/*
 * Runs actions against a remote service, either once it is bound or only after per-account
 * connectivity prompts allow it.
 */
package com.pelvitec.Z7.api;

public interface ConnectedService<X> {
    boolean isConnected();

    void runConnected(UsingRemote<X> action);

    X getService();

    void runIfConnectionAllowed(UsingRemote<X> action, int accountId);
    
    <T> void runIfConnectionAllowed(UsingRemote<X> action, AsyncCallListener<T> listener, int accountId);    
}
