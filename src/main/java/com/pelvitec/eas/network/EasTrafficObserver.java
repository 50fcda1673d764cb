/*
 * A callback pair, notified when a request is sent and when a response is received.
 */
package com.pelvitec.eas.network;

public interface EasTrafficObserver {
    public void requestSend();
    public void responseReceived();
}
