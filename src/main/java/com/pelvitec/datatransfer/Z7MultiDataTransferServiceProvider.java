package com.pelvitec.datatransfer;

import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportContentHandler;
import com.pelvitec.transport.Z7TransportPacketHeader;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Marshaller;
import com.pelvitec.util.Z7Result;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 *This content handler handles the data transfer requests/responses/events.
 */
public class Z7MultiDataTransferServiceProvider implements Z7TransportContentHandler
{	
	/**
	 * Logger.
	 */
	protected final Logger m_logger = Logger.getLogger(this.getClass());
	
	/**
	 * Reference to the transport layer.
	 */
	protected Z7Transport m_transport = null;

	/**
	 * The local instanceId.
	 */
	protected byte m_localInstanceId = 0;

	/**
	 * This map maintains the mapping of the content id to its content specific data transfer service.
	 */
	protected Map m_contentSpecificServices = null;
	
	/**
	 * Constructor.
	 * @param transport  Reference to the Z7Transport instance.
	 * @param localInstanceId the local instance id.
	 */
	public Z7MultiDataTransferServiceProvider(Z7Transport transport, byte localInstanceId){
				
		m_transport = transport;
		m_contentSpecificServices = new HashMap();
		m_localInstanceId = localInstanceId;
	}
		
	/**
	 * This api is started by the clients of the data transfer protocol to get access to the muli-user data transfer service.
	 * @param contentId the unique id that identifies the type of data being uploaded or downloaded.
	 * @return an instance of the Z7MultiDataTransferService to get access to the multi user data transfer services. 
	 */	
	public Z7MultiDataTransferService getMultiDataTransferService(short contentId)
	{
		// One content-specific service is kept per content id. It is created on first use and
		// reused for later calls with the same id. Incoming requests and responses are routed only
		// to ids created here, so a peer's traffic for an id never requested locally is rejected.
		Z7ContentSpecificService contentSpecificService = 
				(Z7ContentSpecificService)m_contentSpecificServices.get(new Short(contentId));
		if(contentSpecificService == null)
		{
			contentSpecificService = 
				new Z7MultiUserDataTransferServiceImpl(contentId, m_transport, m_localInstanceId);
			m_contentSpecificServices.put(new Short(contentId), contentSpecificService);
		}
		
		// The map is typed by Z7ContentSpecificService, but the caller needs
		// Z7MultiDataTransferService. Every stored service must implement both, or this cast
		// throws ClassCastException.
		return (Z7MultiDataTransferService)contentSpecificService;
	}
	
	/**
	 * This method handles data received events. Data is not supported and is always rejected.
	 * @param token the transport token of the content.
	 * @param header the Z7TransportPacketHeader describing the content.
	 * @param contentId the content id of data.
	 * @param commandId the command id of this content on the transport layer.
	 * @param content the actual data.
	 * @return Z7_E_UNSUPPORTED.
	 */
	public Z7Result dataReceived(Object token, Z7TransportPacketHeader header,
			short contentId, short commandId, InputStream content) 
	{	

		//send NACK.
		m_transport.acknowledge(m_localInstanceId, header.getSourceAddress(), token, false, (byte) -1);
			
		// Plain data content is never accepted. Every call sends a NACK and returns unsupported.
		return Z7Result.Z7_E_UNSUPPORTED;
	}

	/**
	 * This method handles request received events.
	 * @param token the transport token of the request.
	 * @param header the Z7TransportPacketHeader describing the content.
	 * @param contentId the content id of the request.
	 * @param commandId the command id of this content on the transport layer.
	 * @param contentStream the stream containing the parameters in the request.
	 * @return Z7_OK, if successful. Z7_FAILED otherwise.
	 */
	public Z7Result requestReceived(Object token, Z7TransportPacketHeader header,
			short contentId, short commandId, InputStream contentStream) 
	{				
		//get the parameters from the stream.
		IntArrayMap requestParameters = null;
		try
		{
			// A decoded object that is not an IntArrayMap throws ClassCastException inside this
			// try. It is handled like any other decode failure: a NACK is sent and the result is
			// invalid data.
			requestParameters = (IntArrayMap)Marshaller.decode(contentStream);
		}
		catch (Exception ex) 
		{
			m_logger.error("Failed to deserialize request parameters, ", ex);
			
			//send NACK.
			m_transport.acknowledge(m_localInstanceId, header.getSourceAddress(), token, false, 
					(byte) -1);
			
			return Z7Result.Z7_E_INVALID_DATA;
		}

		//the first parameter should have the content id of the data transfer caller
		short dataContentId = requestParameters.getShort(1, (short)0);
		// Zero is the default returned when parameter 1 is absent. A real content id of 0
		// therefore cannot be told apart from a missing one and is rejected the same way.
		if(dataContentId == 0)
		{
			m_logger.error("Failed to get content id from the data transfer request");
			
			//send NACK.
			m_transport.acknowledge(m_localInstanceId, header.getSourceAddress(), token, false, 
					(byte) -1);
			
			return Z7Result.Z7_E_INVALID_DATA;			
		}

		//get the content specific data transfer handler.
		Z7ContentSpecificService contentSpecificService = 
			(Z7ContentSpecificService)m_contentSpecificServices.get(new Short(dataContentId));
		if(contentSpecificService == null)
		{
			m_logger.error("Failed to get data transfer handler for content id " + dataContentId);
			
			//send NACK.
			m_transport.acknowledge(m_localInstanceId, header.getSourceAddress(), token, false, 
					(byte) -1);
			
			// An unknown content id gives unsupported, while a missing or zero id gives invalid
			// data. Callers can distinguish the two.
			return Z7Result.Z7_E_UNSUPPORTED;
		}
		
		//pass these to the data transfer service for processing.
		Z7Result result = contentSpecificService.processRequest(header.getSourceAddress(), header.getDestinationAddress().getInstanceId(), token, commandId, 
				requestParameters);
		
		// Only a failed result is NACKed here. No positive acknowledgement is sent by this method.
		if(Z7Result.Z7_FAILED(result))
		{
			//send NACK.
			m_transport.acknowledge(m_localInstanceId, header.getSourceAddress(), token, false, 
					(byte) -1);
		}

		return result;
	}
	
	/**
	 * This method handles response received events.
	 * @param token the transport token of the response.
	 * @param header the Z7TransportPacketHeader describing the response.
	 * @param contentId the content id of the response.
	 * @param commandId the command id of this content on the transport layer.
	 * @param contentStream the stream containing the parameters in the response.
	 * @return Z7_OK, if successful. Z7_FAILED otherwise.
	 */
	public Z7Result responseReceived(Object token, Z7TransportPacketHeader header,
			short contentId, short commandId, InputStream contentStream) 
	{
		//get the parameters from the stream.
		IntArrayMap responseParameters = null;
		try
		{
			responseParameters = (IntArrayMap)Marshaller.decode(contentStream);
		}
		catch (Exception ex) 
		{
			m_logger.error("Failed to deserialize response parameters, ", ex);
			//send NACK.
			m_transport.acknowledge(m_localInstanceId, header.getSourceAddress(), token, false, 
					(byte) -1);

			return Z7Result.Z7_E_INVALID_DATA;
		}

		//the first parameter should have the content id of the data transfer caller
		short dataContentId = responseParameters.getShort(1, (short)0);
		if(dataContentId == 0)
		{
			m_logger.error("Failed to get content id from the data transfer response");
			
			//send NACK.
			m_transport.acknowledge(m_localInstanceId, header.getSourceAddress(), token, false, 
					(byte) -1);
			
			return Z7Result.Z7_E_INVALID_DATA;			
		}

		//get the content specific data transfer handler.
		Z7ContentSpecificService contentSpecificService = 
			(Z7ContentSpecificService)m_contentSpecificServices.get(new Short(dataContentId));
		if(contentSpecificService == null)
		{
			m_logger.error("Failed to get data transfer handler for content id " + dataContentId);
			
			//send NACK.
			m_transport.acknowledge(m_localInstanceId, header.getSourceAddress(), token, false, 
					(byte) -1);
			
			return Z7Result.Z7_E_UNSUPPORTED;
		}

		//pass the response to the data transfer manager.
		return contentSpecificService.processResponse(token, commandId, responseParameters);
		
	}
	
}
