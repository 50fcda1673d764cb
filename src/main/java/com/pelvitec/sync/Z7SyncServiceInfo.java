package com.pelvitec.sync;

import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.Z7Result;

/**
 * This class defines the data that is needed to process a service.
 *
 */
public abstract class Z7SyncServiceInfo
{

    protected Z7Transport m_transport;
    protected Z7TransportAddress m_address;
    protected byte m_localInstanceId;
    protected Z7SyncServiceContentInfo m_serviceContentInfo;
    protected Z7TransportDeliveryObserver m_observer;
    protected Z7SyncDataStore m_dataStore;
    protected Z7SyncMapDataStore m_mapDataStore;

    /**
     * Stores the references as given. None is checked for null or copied.
     */
    public Z7SyncServiceInfo(Z7Transport transport,
                             Z7TransportAddress address,
                             byte localInstanceId,
                             Z7SyncServiceContentInfo serviceContentInfo,
                             Z7TransportDeliveryObserver transportDeliveryObserver,
                             Z7SyncDataStore dataStore,
                             Z7SyncMapDataStore mapDataStore)
    {
        m_transport = transport;
        m_address = address;
        m_localInstanceId = localInstanceId;
        m_serviceContentInfo = serviceContentInfo;
        m_observer = transportDeliveryObserver;
        m_dataStore = dataStore;
        m_mapDataStore = mapDataStore;
    }

    /**
     * Gets the transport available for this service.
     *
     * @return the transport available for this service.
     */
    public Z7Transport getTransport()
    {
        return m_transport;
    }

    /**
     * Gets the destination address to be used for this service.
     *
     * @return the destination address to be used for this service.
     */
    public Z7TransportAddress getDestinationAddress()
    {
        return m_address;
    }

    /**
     * Sets the destination address to be used for this service.
     *
     * @param address the destination address to be used for this service.
     */
    public void setDestinationAddress(Z7TransportAddress address)
    {
        m_address = address;
    }

    /**
     * Gets the instance ID of the local service.
     *
     * @return the instance ID of the local service.
     */
    public byte getLocalInstanceId()
    {
        return m_localInstanceId;
    }

    /**
     * Gets the observer class for this service.
     *
     * @return the observer class for this service.
     */
    public Z7TransportDeliveryObserver getTransportDeliveryObserver()
    {
        return m_observer;
    }

    /**
     * Returns a value indicating what update methods are supported for
     * this service.
     *
     * @return an updateFlags bitfield.
     */
    public int getUpdateFlags()
    {
        // The default of 0 advertises no update method unless a subclass overrides this.
        return 0;
    }

    /**
     * The default ignores sendNow, schedules nothing and reports Z7_OK.
     */
    public Z7Result scheduleSend(boolean sendNow)
    {
        return Z7Result.Z7_OK;
    }

    /**
     * The default ignores reasonCode, schedules nothing and reports Z7_OK.
     */
    public Z7Result scheduleResend(Z7Result reasonCode)
    {
        return Z7Result.Z7_OK;
    }

    /**
     * Returns the conflict resolution strategy for this service.
     *
     * @return the conflict resolution strategy, 0 by default.
     */
    public int getConflictResolutionStrategy()
    {
        return 0;
    }
    
    /**
     * Returns a value indicating whether it is possible to use the 
     * transport rpc functionality when the service sync protocol in use 
     * supports it.
     *
     * @return true if RPC can be used, false otherwise.
     */
    public boolean transportRpcIntegrationEnabled()
    {
        // The default is true, so getEnabledCallType passes its argument through unless a subclass
        // returns false here.
        return true;
    }
    
    /**
     * Returns the call type the sync manager should use to send over 
     * the transport for this service.
     *
     * @param contentEncodingType the requested call type.
     * @return the requested call type, or 1 if transport rpc integration
     *         is disabled.
     */
    public int getEnabledCallType(int contentEncodingType)
    {
        // Example: a request for call type 3 returns 3 while RPC integration is enabled and 1 when
        // it is disabled.
        int newContentEncoding = contentEncodingType;
        
        if (transportRpcIntegrationEnabled() == false)
        {
            newContentEncoding = 1;
        }
        
        return newContentEncoding;
    }
    
    /**
     * Returns whether the trigger should be enabled for the given package.
     *
     * @param pkg the sync package.
     * @param isCallFailure the default value.
     * @return the default value.
     */
    public boolean shouldEnableTrigger(Z7SyncPackage pkg, boolean isCallFailure)
    {
        // The default passes isCallFailure through, so the trigger is enabled exactly on a call
        // failure.
        return isCallFailure;
    }
    
    /**
     * Returns the data store of this service.
     *
     * @return the data store of this service.
     */
    public Z7SyncDataStore getDataStore()
    {
        return m_dataStore;
    }

    /**
     * Returns the sync map data store of this service.
     *
     * @return the sync map data store of this service.
     */
    public Z7SyncMapDataStore getMapDataStore()
    {
        return m_mapDataStore;
    }


    /**
     * Get simple content information structure for a service.
     *
     * @return simple content information structure for a service.
     */
    public Z7SyncServiceContentInfo getServiceContentInfo()
    {
        return m_serviceContentInfo;
    }
    
    /**
     * Get service local sync map.
     *
     * @return local sync map.
     */
    public abstract Z7SyncMap getSyncMap();

    /**
     * Default cap on retries after temporary failures. Subclasses may override it.
     */
    public int getMaximumRetryCountForTemporaryFailures()
    {
    	return 10;
    }
}
