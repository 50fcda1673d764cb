/*
 * Asynchronous yes/no prompts for resuming a paused account and for allowing a roaming connection.
 */
package com.pelvitec.Z7.api;

public interface ConnectivityHandler {

    void requireResume(ServiceCallback<Boolean> canConnect);

    void requireRoaming(ServiceCallback<Boolean> canConnect);

}
