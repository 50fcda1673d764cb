package com.pelvitec.Z7.api.account;

/** 
* 
* Representation of specific provisioning process.
* Token value returned should be used for communication
* between client and server process and for
* initiating provisioning cancellation if necessary. 
*/
public interface ProvisionToken {
    /** 
    * Check for whether provisioning process was or was not started.
    * If false is returned provisioning has not been started
    * and other methods should not be called with this token
    * as it will not forward to server.
    * 
    * @return true if started otherwise false
    */
    public boolean isStarted();
}
