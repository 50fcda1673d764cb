/*
 * Client-side data transfer service. It handles download-chunk and upload-chunk responses itself
 * by packing their details into SDTask notifications for the TaskManager, and passes other
 * responses to the superclass. A response is matched to its request through the token, which is
 * the request's IntArrayMap and the key in m_pendingRequestCommandIds.
 */
package com.pelvitec.client;

import com.pelvitec.Z7.service.task.SDTask;
import com.pelvitec.Z7.service.task.TaskManager;
import com.pelvitec.Z7.shared.Z7Logger;
import com.pelvitec.datatransfer.Z7SimpleDataTransferServiceImpl;
import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Result;

public class Z7ClientDataTransferServiceImpl extends Z7SimpleDataTransferServiceImpl
{
    private static final String TAG = "Z7ClientDataTransferServiceImpl";
    
    /**
     * Keys for storing chunk details in the submitted SDTask; whoever processes the task reads
     * them back by these keys.
     */
    public static final int TASK_DATA_IDENTIFIER = 0x1;
    public static final int TASK_DATA_OFFSET     = 0x2;
    public static final int TASK_DATA_SIZE       = 0x3;
    public static final int TASK_DATA_COMPLETED  = 0x4;
    public static final int TASK_DATA_OBSERVERS  = 0x5;
    public static final int TASK_DATA_DATA       = 0x6;
    
    private final TaskManager m_taskManager;

	public Z7ClientDataTransferServiceImpl(TaskManager taskManager, short contentId, Z7Transport transport, byte localInstanceId, Z7TransportAddress peerAddress)
    {
		super(contentId, transport, localInstanceId, peerAddress);
		
		m_taskManager = taskManager;
    }
    
	@Override
    public Z7Result processResponse(Object token, short commandId, IntArrayMap responseParameters)
    {
        Z7Result result;
        
		// The token must be the request parameter map sent earlier; any other type is rejected
		// before the pending lookup.
		if(!(token instanceof IntArrayMap))
        {
			result = Z7Result.Z7_E_INVALID_PARAMETER;
        }
		else
		{
			IntArrayMap requestParameters = (IntArrayMap)token;
			
	        // remove both checks and consumes the pending entry, so a second response for the same
	        // request finds nothing and is rejected.
	        Short requestCommandIdShort = (Short) m_pendingRequestCommandIds.remove(requestParameters);
	        if(requestCommandIdShort == null)
	        {
	        	Z7Logger.w(TAG, "Corresponding request not found for a received response");
	        	result = Z7Result.Z7_E_INVALID_PARAMETER;
	        	return result;
	        }
	        
	    	switch(commandId)
	    	{
	    	// download chunk response
	    	case 5:
	    	{
	            {
	                Z7Logger.v(TAG, "processing CMD_DATA_TRANSFER_DOWNLOAD_CHUNK_RESPONSE");
	            }
	
				// Size and bytes come from the response, while the identifier and offset come from
				// the original request. Missing integers default to -1.
				int size = responseParameters.getInt(5, -1);
				byte[] data = responseParameters.getBytes(9);
				boolean isLastChunk = responseParameters.getBoolean(8, false);

	    		Object objectIdentifier = requestParameters.get(2);
				int offset = requestParameters.getInt(6, -1);
	    		
	            SDTask task = new SDTask(SDTask.Type.NOTIFY_DOWNLOAD_OBSERVERS_DOWNLOADED, null);
	            task.put(TASK_DATA_IDENTIFIER, objectIdentifier);
	            task.putInt(TASK_DATA_OFFSET, offset);
	            task.putInt(TASK_DATA_SIZE, size);
	            task.put(TASK_DATA_COMPLETED, isLastChunk);
	            // The task carries the download observers, so they are notified when the
	            // TaskManager processes it.
	            task.put(TASK_DATA_OBSERVERS, m_downloadObservers);
	            task.put(TASK_DATA_DATA, data);
	
	            m_taskManager.submitTask(task);
	
	            result = Z7Result.Z7_OK;
	    		break;
	    	}
	    	
	    	// upload chunk response
	    	case 14:
	    	{
	            {
	                Z7Logger.v(TAG, "processing CMD_DATA_TRANSFER_UPLOAD_CHUNK_RESPONSE");
	            }

				Object objectIdentifier = requestParameters.get(2);
				int offset = requestParameters.getInt(6, -1);
				// For uploads the size comes from the request, meaning what was sent. The response
				// only supplies the completion flag at key 10.
				int size = requestParameters.getInt(7, -1);
				boolean receptionCompleted = responseParameters.getBoolean(10, false);

	            SDTask task = new SDTask(SDTask.Type.NOTIFY_UPLOAD_OBSERVERS_UPLOADED, null);
	            task.put(TASK_DATA_IDENTIFIER, objectIdentifier);
	            task.putInt(TASK_DATA_OFFSET, offset);
	            task.putInt(TASK_DATA_SIZE, size);
	            task.put(TASK_DATA_COMPLETED, receptionCompleted);
	            task.put(TASK_DATA_OBSERVERS, m_uploadObservers);

	            m_taskManager.submitTask(task);

	            result = Z7Result.Z7_OK;
	
	    		break;
	    	}
	    	
	    	default:
	    	{
    			// The entry removed above is put back before delegating, so the superclass can
    			// match and consume it itself.
    			m_pendingRequestCommandIds.put(token, requestCommandIdShort);
	    		result = super.processResponse(token, commandId, responseParameters);
	    		break;
	    	}
	    	}
        }
        
        return result;
    }
}
