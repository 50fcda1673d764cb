/*
 * Fetches resources from a remote resource service over the transport multiplexer in two phases,
 * info then data, running each as an SDTask through the TaskManager. downloadResources, or the
 * deprecated connector-list variant, replaces each requested id with the locally stored version
 * where one exists and schedules an info task. The task carries this handler and the id list.
 * Replies reach responseReceived, which uses the token as the task id, decodes and acknowledges
 * the packet, then dispatches on command id. Info replies that already contain data are persisted
 * at once, and the rest go into one data task. Each resource's outcome goes to the single
 * ResourceDownloadObserver. A listener on each task also reports all of its resources as failed
 * when the task finishes with a failure result.
 */
package com.pelvitec.client;

import com.pelvitec.Z7.common.resources.ResourceId;
import com.pelvitec.Z7.service.resources.ResourceNotFoundException;
import com.pelvitec.Z7.service.resources.ResourceStorage;
import com.pelvitec.Z7.service.resources.Z7ResourceId;
import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.client.connection.ConnectionContext;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.transport.Z7TransportMultiplexer;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SDResourceContentHandler implements Z7TransportContentHandler
{

    public static final String TAG = "SDResourceContentHandler";
    private final Z7TransportMultiplexer m_transport;
    /**
     * Destination of both info and data requests.
     */
    public static final Z7TransportAddress RESOURCE_SERVICE_ADDRESS = new Z7TransportAddress(ConnectionContext.g_NOCId,
            7, (byte) 0);
    private TaskManager m_taskManager;
    private final ResourceStorage m_resourceStorage;
    /**
     * Only one observer is held; setResourceDownloadObserver replaces it, and while it is null all
     * notifications are dropped.
     */
    private ResourceDownloadObserver resourceDownloadObserver;

    public SDResourceContentHandler(ConnectionContext context)
    {
        super();
        m_transport = context.getTransport();
        m_taskManager = context.getTaskManager();
        m_resourceStorage = new ResourceStorage(context.getContext());
    }
    
    /**
     * A resource found in local storage is requested by its local id, which carries the stored
     * version. One that is not found is requested with the caller's id unchanged. A task is
     * scheduled even for an empty list.
     */
    public void downloadResources(List<ResourceId> requestedResources)
    {
        List<ResourceId> request = new ArrayList<ResourceId>();
        for (ResourceId requestedResource : requestedResources)
        {
            try
            {
                // build a resource ID representing the latest version that we have stored locally
                // does not retrieve the actual resource data from disk
                ResourceId localVersionOfResource = m_resourceStorage.queryForLocalResourceId(requestedResource);

                request.add(localVersionOfResource);
            }
            catch (ResourceNotFoundException e)
            {
                request.add(requestedResource);
            }
        }
        this.scheduleRequestResourceInfoTask(request);
    }

    /**
     * Walks each connector's list under key 46 and each service's list under key 42. Every entry
     * becomes a server id with base id from key 43, content type "image/png" and timestamp from
     * key 44, and only out-of-date ones are requested.
     */
    @Deprecated
    public void downloadResourcesFromConnectorsList(List<IntArrayMap> connectors)
    {
        if (connectors != null)
        {
            List<ResourceId> resourcesToRequest = new ArrayList<ResourceId>();
            for (IntArrayMap map : connectors)
            {
                List<IntArrayMap> ispServices = map.getList(46);
                if (ispServices != null)
                {
                    for (IntArrayMap map1 : ispServices)
                    {
                        List<IntArrayMap> ispServiceResources = map1.getList(42);
                        if (ispServiceResources != null)
                        {
                            for (IntArrayMap ispServiceResource : ispServiceResources)
                            {
                                // server constant resource definition
                                ResourceId serverResource = new ResourceId(null, 
                                        ispServiceResource.getString(43), "image/png",
                                        null, null, 
                                        ispServiceResource.getDate(44));

                                ResourceId localResource;
                                try
                                {
                                    // build a resource ID representing the latest version that we have stored locally
                                    // does not retrieve the actual resource data from disk
                                    localResource = m_resourceStorage.queryForLocalResourceId(serverResource);
                                }
                                catch (ResourceNotFoundException e)
                                {
                                    // we've never seen this resource before
                                    localResource = new ResourceId(serverResource.getUniqueId(),
                                            serverResource.getBaseId(), serverResource.getContentType(),
                                            serverResource.getProvisioningId(), serverResource.getLocale(),
                                            null);
                                }

                                // Requests when there is no local timestamp or the local one is
                                // strictly older: local 1000 ms against server 2000 ms is
                                // requested, while equal times are skipped.
                                if (localResource.getLastModifiedTimestamp() == null
                                        || localResource.getLastModifiedTimestamp().getTime() < serverResource.getLastModifiedTimestamp()
                                        .getTime())
                                {
                                    resourcesToRequest.add(localResource);
                                }
                            }
                        }
                    }
                }
            }
            // Unlike downloadResources, no task is scheduled when nothing needs fetching.
            if (!resourcesToRequest.isEmpty())
            {
                this.scheduleRequestResourceInfoTask(resourcesToRequest);
            }
        }
    }

    private void scheduleRequestResourceInfoTask(List<ResourceId> resources)
    {
        scheduleResourceRequestTask(resources, SDTask.Type.REQUEST_RESOURCE_INFO);
    }

    private void scheduleResourceDataRequest(List<ResourceId> resources)
    {
        scheduleResourceRequestTask(resources, SDTask.Type.REQUEST_RESOURCE_DATA);
    }
    
    /**
     * Slots 1 and 2 hold this handler and the resource list for whoever runs the task. The
     * listener receives the same list, so a failed task can report each of those resources.
     */
    private void scheduleResourceRequestTask(List<ResourceId> resources, SDTask.Type taskType)
    {
        SDTask task = new SDTask(taskType, null);
        task.put(1, this);
        task.put(2, resources);
        task.setCoreTaskListener(new ResourceRequestTaskListener(resources));
        task.setConnectionMode(1);
        m_taskManager.submitTask(task);
    }

    /**
     * Sends command 1 of content 6; responseReceived handles the reply as command 2. The token
     * comes back in responseReceived, which casts it to an Integer task id.
     */
    public Z7Result sendResourceInfoRequest(Object token, List<ResourceId> resources,
            Z7TransportDeliveryObserver observer)
    {
        // Map for the request
        IntArrayMap request = new IntArrayMap();
        request.put(1, 1);
        request.put(2, -1);
        request.put(3, this.resourceIdListToIntArrayMapList(resources));
        Z7Logger.d(TAG, "resource info request: " + request);
        return m_transport.sendRequest((byte) 0, RESOURCE_SERVICE_ADDRESS, (short) 6, (short) 1, request, observer,
                token);
    }

    /**
     * Same request shape as the info request but with command 3; the reply is handled as command
     * 4.
     */
    public Z7Result sendResourceDataRequest(Object token, List<ResourceId> resources,
            Z7TransportDeliveryObserver observer)
    {
        IntArrayMap req = new IntArrayMap();
        req.put(1, 1);
        req.put(2, -1);
        req.put(3, this.resourceIdListToIntArrayMapList(resources));
        Z7Logger.d(TAG, "resource data request: " + req);
        return m_transport.sendRequest((byte) 0, RESOURCE_SERVICE_ADDRESS, (short) 6,
                (short) 3, req, observer, token);
    }
    
    private List<IntArrayMap> resourceIdListToIntArrayMapList(List<ResourceId> resources)
    {
        List<IntArrayMap> request = new ArrayList<IntArrayMap>();
        for (ResourceId id : resources)
        {
            request.add(Z7ResourceId.toIntArrayMap(id));
        }
        return request;
    }

    /**
     * Only replies to this handler's own requests are handled; unsolicited data and requests are
     * refused.
     */
    @Override
    public Z7Result dataReceived(Object token, Z7TransportPacketHeader header, short contentId,
            short commandId, InputStream contentStream)
    {
        Z7Logger.w(TAG, "Not handling dataReceived");
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    public Z7Result requestReceived(Object token, Z7TransportPacketHeader header, short contentId,
            short commandId, InputStream contentStream)
    {
        Z7Logger.w(TAG, "Not handling requestReceived");
        return Z7Result.Z7_E_UNSUPPORTED;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Z7Result responseReceived(Object token, Z7TransportPacketHeader header, short contentId,
            short commandId, InputStream contentStream)
    {
        // The token must be the Integer id of the task that sent the request, because the task is
        // found through it and completed below.
        SDTask task = m_taskManager.getTask((Integer) token);

        // Deserialize response
        IntArrayMap response;
        try
        {
            response = (IntArrayMap) Marshaller.decode(contentStream);
        }
        catch (IOException e)
        {
            // On a decode failure the packet is acknowledged as not accepted and the task is
            // finished with the deserialize error, so nothing else waits on it.
            m_transport.acknowledge(header.getDestinationAddress().getInstanceId(), header.getSourceAddress(),
                    token, false, (byte) -1);
            
            m_taskManager.doDone(task, Z7Result.Z7_E_DESERIALIZE_FAILURE);
            
            return Z7Result.Z7_E_DESERIALIZE_FAILURE;
        }

        // acknowledge packet
        m_transport.acknowledge(header.getDestinationAddress().getInstanceId(), header.getSourceAddress(),
                token);

        switch (contentId)
        {
        case 6:
            // An error under key 0 at the top level is only logged. Per-resource entries are still
            // processed, and each one's own key 0 decides its outcome.
            if (response.get(0) != null)
            {
                Z7Logger.w(TAG, "ResourceService response error: " + response.get(0) + " for cmd " + commandId);
            }
            switch (commandId)
            {
            // GetResourceInfo responses
            case 2:
                this.handleResourceInfo(token, response);
                
                m_taskManager.doDone(task, Z7Result.Z7_OK);
                return Z7Result.Z7_OK;

            // GetResourceData responses  
            case 4:
                this.handleRersourceData(token, response);
                
                m_taskManager.doDone(task, Z7Result.Z7_OK);
                return Z7Result.Z7_OK;

            default:
                return Z7Result.Z7_E_UNSUPPORTED;
            }

        }

        return Z7Result.Z7_E_UNSUPPORTED;
    }

    /**
     * Sorts each returned resource into three groups: those with an error under key 0 are reported
     * failed; those already carrying bytes under key 108 are stored and reported downloaded; the
     * rest are collected into one data-request task. A reply without a list under key 3 does
     * nothing.
     */
    private void handleResourceInfo(Object token, IntArrayMap args)
    {
        List<IntArrayMap> resourceInfos = args.getList(3);
        if (resourceInfos == null)
        {
            return;
        }

        List<ResourceId> resourceDataRequests = new ArrayList<ResourceId>();
        
        for (IntArrayMap responseResource : resourceInfos)
        {
            // server constant resource definition
            ResourceId serverResource = Z7ResourceId.create(responseResource);
            Z7Logger.i(TAG, "GetResourceInfo : " + responseResource + " error:" + responseResource.get(0));
            
            if (responseResource.get(0) != null)
            {
                this.notifyResourceFailed(serverResource);
            }
            else
            {
                if (responseResource.containsKey(108))
                {
                    // response already carries the resource data
                    byte[] resourceData = responseResource.getBytes(108);
                    this.persistResource(serverResource, resourceData);
                    this.notifyResourceDownloaded(serverResource);
                    continue;
                }
                
                resourceDataRequests.add(serverResource);
            }
        }
        if (!resourceDataRequests.isEmpty())
        {
            scheduleResourceDataRequest(resourceDataRequests);
        }
    }

    /**
     * Each entry either carries its bytes under key 108 and is stored and reported downloaded, or
     * is reported failed, whether it holds an error under key 0 or simply has no data.
     */
    private void handleRersourceData(Object token, IntArrayMap response)
    {
        Z7Logger.d(TAG, "Handling resource data response: " + response);
        List<IntArrayMap> resources = response.getList(3);
        if (resources == null)
        {
            return;
        }

        for (IntArrayMap responseResource : resources)
        {
            ResourceId serverResource = Z7ResourceId.create(responseResource);
            Z7Logger.i(TAG, "GetResourceData : " + responseResource + " error:" + responseResource.get(0));
            if (responseResource.get(0) != null)
            {
                this.notifyResourceFailed(serverResource);
            }
            else
            {
                if (responseResource.containsKey(108))
                {
                    byte[] resourceData = responseResource.getBytes(108);
                    this.persistResource(serverResource, resourceData);
                    this.notifyResourceDownloaded(serverResource);
                }
                else
                {
                    Z7Logger.w(TAG, "No data for " + serverResource);
                    this.notifyResourceFailed(serverResource);
                }
            }
        }
    }

    /**
     * Storage failures are logged and not passed on, so callers continue with the next resource.
     */
    private void persistResource(ResourceId z7r, byte[] data)
    {
        ByteArrayInputStream is = new ByteArrayInputStream(data);
        try
        {
            Z7Logger.d(TAG, "Persisting resource: " + z7r);
            m_resourceStorage.persistResource(z7r, is);
        }
        catch (IOException e)
        {
            Z7Logger.w(TAG, "Failed to persist resource " + z7r, e);
        }
        finally
        {
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                Z7Logger.w(TAG, "Failed to close resource data stream", e);
            }
        }
    }

    private void notifyResourceDownloaded(ResourceId resource)
    {
        if (resourceDownloadObserver != null)
        {
            resourceDownloadObserver.resourceDownloaded(resource);
        }
    }

    private void notifyResourceFailed(ResourceId resource)
    {
        if (resourceDownloadObserver != null)
        {
            resourceDownloadObserver.resourceDownloadFailed(resource);
        }
    }

    public void setResourceDownloadObserver(ResourceDownloadObserver newObserver)
    {
        this.resourceDownloadObserver = newObserver;
    }

    public static interface ResourceDownloadObserver
    {
        void resourceDownloaded(ResourceId resource);
        
        void resourceDownloadFailed(ResourceId resource);
    }

    private class ResourceRequestTaskListener implements CoreTaskListener
    {
        List<ResourceId> requestResources;
        
        public ResourceRequestTaskListener(List<ResourceId> resources)
        {
            this.requestResources = resources;
        }
        
        /**
         * Only failure results trigger notifications, and then every resource given to the task is
         * reported failed. Successful downloads are reported per resource by the response
         * handlers.
         */
        public void taskFinished(SDTask task, Z7Result res)
        {
            if (Z7Result.Z7_FAILED(res))
            {
                for (ResourceId id: requestResources)
                {
                   SDResourceContentHandler.this.notifyResourceFailed(id);
                }
            }
        }
    }
}
