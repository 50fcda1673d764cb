package com.pelvitec.eas.network;

public interface EasConnector {

    public EasResponse sendRequest(EasRequest request) throws EasConnectorException;

    /**
     * Sends http request to server and waits for receive data with set time-out. 
     *  
     * @param timeout data receiving time-out with respect to data transmission at the start of waiting for. If no data during the period this request will be aborted.  
     */
    public EasResponse sendRequest(EasRequest request, int timeout) throws EasConnectorException;
    
    public void shutdown();
    
    /**
     * Observers are told when requests are sent and when responses are received.
     */
    public void addEasTrafficObserver(EasTrafficObserver observer);
    
    public void removeEasTrafficObserver(EasTrafficObserver observer);
    
    /**
     * Tells the connector whether the network is currently usable.
     */
    public void networkAvailable(boolean available);
}
