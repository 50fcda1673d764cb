/*
 * Builds one Z7ClientDataTransferServiceImpl per content id on first request and caches it in the
 * inherited map. Every service it creates receives the provider's TaskManager.
 */
package com.pelvitec.client;

import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.datatransfer.Z7SimpleDataTransferService;
import com.pelvitec.datatransfer.Z7SimpleDataTransferServiceProvider;
import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;

public class Z7ClientDataTransferServiceProvider extends Z7SimpleDataTransferServiceProvider
{
    private final TaskManager m_taskManager;
    
    public Z7ClientDataTransferServiceProvider(Z7Transport transport, TaskManager taskManager)
    {
        super(transport);
        
        m_taskManager = taskManager;
    }
    
    public Z7ClientDataTransferServiceProvider(Z7Transport transport, byte localInstanceId, Z7TransportAddress peerAddress, TaskManager taskManager)
    {
        super(transport, localInstanceId, peerAddress);
        
        m_taskManager = taskManager;
    }
    
    public Z7SimpleDataTransferService getSimpleDataTransferService(short contentId)
    {
    	// Uses the instance id and peer address held by the provider.
    	return getSimpleDataTransferService(contentId, m_localInstanceId, m_peerAddress);
    }

    public Z7SimpleDataTransferService getSimpleDataTransferService(short contentId, byte localInstanceId, Z7TransportAddress peerAddress)
    {
        // The cache is keyed only by contentId. A later call with a different localInstanceId or
        // peerAddress for the same content id returns the service built with the first values.
        Z7SimpleDataTransferService contentSpecificService = (Z7SimpleDataTransferService)m_contentSpecificServices.get(contentId);
        if(contentSpecificService == null)
        {
            contentSpecificService = new Z7ClientDataTransferServiceImpl(m_taskManager, contentId, m_transport, localInstanceId, peerAddress);
            m_contentSpecificServices.put(contentId, contentSpecificService);
        }
        return contentSpecificService;
    }

}
