package com.pelvitec.datatransfer;

import com.pelvitec.app.Z7Constants;
import com.pelvitec.transport.Z7Transport;
import com.pelvitec.transport.Z7TransportAddress;
import com.pelvitec.transport.Z7TransportDeliveryObserver;
import com.pelvitec.util.IntArrayMap;
import com.pelvitec.util.Z7Error;
import com.pelvitec.util.Z7ErrorCode;
import com.pelvitec.util.Z7Result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Sends data transfer requests to a peer and serves the peer's requests from the registered data
 * providers and receivers. Request ids are 1 download info, 4 download chunk, 7 download cancel,
 * 10 upload info, 13 upload chunk and 16 upload cancel. Each answer is the request id plus 1 on
 * success and plus 2 on failure. Parameter keys are 1 content id, 2 object identifier, 3 metadata,
 * 4 error, 5 total size, 6 offset, 7 size, 8 last chunk, 9 data, 10 reception completed and 11
 * sender address. The lists and the pending map are a plain ArrayList and HashMap with no locking
 * here, so callers and transport callbacks must not touch them concurrently.
 */
public class Z7MultiDataTransferServiceImpl implements Z7TransportDeliveryObserver, Z7ContentSpecificService
{
	protected final Logger m_logger = Logger.getLogger (getClass ());
	
	// content id
	protected short m_contentId = 0;
	// transport
	protected Z7Transport m_transport = null;
	// local unit instance id
	protected byte m_localInstanceId = 0;

	// the list of Z7DataTransferDownloadObserver objects
	protected List m_downloadObservers = null;		
	// the list of Z7DataTransferUploadObserver objects
	protected List m_uploadObservers = null;		
	// the list of registered Z7DataTransferDataReceiver objects
	protected List m_dataReceivers = null;
	// the list of registered Z7DataTransferDataProvider objects
	protected List m_dataProviders = null;
	
	// map used to save pending data transfer request command ids
	// key = IntArrayMap (token associated to the pending request), value = Short (pending data transfer command id)
	protected Map m_pendingRequestCommandIds = null;	
	
	/**
	 * All four lists and the pending map are created here and never replaced, so the other methods
	 * use them without null checks.
	 */
	public Z7MultiDataTransferServiceImpl (short contentId, Z7Transport transport, byte localInstanceId)
	{
		// store content id
		m_contentId = contentId;
		// store transport
		m_transport = transport;
		// store local unit instance id
		m_localInstanceId = localInstanceId;

		// create list of download observers
		m_downloadObservers = new ArrayList ();
		// create list of upload observers
		m_uploadObservers = new ArrayList ();
		// create list of registered Z7DataTransferDataReceiver objects 
		m_dataReceivers = new ArrayList ();
		// create list of registered Z7DataTransferDataProvider objects 
		m_dataProviders = new ArrayList ();

		// create map for pending data transfer request command ids
		m_pendingRequestCommandIds = new HashMap ();
	}

	// downloads information about an object
	public Z7Result downloadInfo (Object objectIdentifier, Z7TransportAddress peerAddress)
	{	
		// create request parameters
		IntArrayMap requestParameters = new IntArrayMap ();

		// set request parameters
		// content id
		requestParameters.put (1, new Short (m_contentId));
		// object identifier
		requestParameters.put (2, objectIdentifier);
	
		// save pending request command id (download info request)
		short commandId = 1;
		// The same map instance is both the pending key and the token handed to the transport. The
		// entry is stored before sending, so a response, failure or timeout callback that arrives
		// while sendRequest is still running finds it. If it were stored after sending, that
		// callback would treat the request as unknown and drop it.
		m_pendingRequestCommandIds.put (requestParameters, new Short (commandId));

		// send request to the data transfer service (254)
		Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, 
												   commandId, requestParameters, this, requestParameters);

		// check if request was not sent
		if (Z7Result.Z7_FAILED (result))
		{
			// No callback will come for a request that was never sent. The entry is removed so the
			// map does not keep it forever.
			m_logger.warn ("Failed to send download info request, error " + result);
			
			// remove pending reauest command id
			m_pendingRequestCommandIds.remove (requestParameters);		
		}
		
		// return result
		return result;
	}
	
	// downloads object data
	public Z7Result downloadChunk (Object objectIdentifier, Z7TransportAddress peerAddress, int offset, int size)
	{	
		// create request parameters
		IntArrayMap requestParameters = new IntArrayMap ();

		// set request parameters
		// content id
		requestParameters.put (1, new Short (m_contentId));
		// object identifier
		requestParameters.put (2, objectIdentifier);
		// offset
		requestParameters.put (6, new Integer (offset));
		// size
		requestParameters.put (7, new Integer (size));
	
		// save pending request command id (download chunk request)
		short commandId = 4;
		// The token keeps offset (6) and size (7), so a chunk failure can report which range
		// failed without the peer echoing them.
		m_pendingRequestCommandIds.put (requestParameters, new Short (commandId));
		
		// send request
		Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, 
												   commandId, requestParameters, this, requestParameters);

		// check if request was not sent
		if (Z7Result.Z7_FAILED (result))
		{
			m_logger.warn ("Failed to send download chunk request, error " + result);

			// remove pending reauest command id
			m_pendingRequestCommandIds.remove (requestParameters);		
		}
		
		// return result
		return result;
	}
		
	// cancels an object download process
	public Z7Result cancelDownload (Object objectIdentifier, Z7TransportAddress peerAddress)
	{
		// create request parameters
		IntArrayMap requestParameters = new IntArrayMap ();

		// set request parameters
		// content id
		requestParameters.put (1, new Short (m_contentId));
		// object identifier
		requestParameters.put (2, objectIdentifier);

		// save pending request command id (download cancel request)
		short commandId = 7;
		// The entry is registered before sending for the same reason as in downloadInfo.
		m_pendingRequestCommandIds.put (requestParameters, new Short (commandId));

		// send request
		Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, 
												   commandId, requestParameters, this, requestParameters);

		// check if request was not sent
		if (Z7Result.Z7_FAILED (result))
		{
			m_logger.warn ("Failed to send download cancel request, error " + result);

			// remove pending reauest command id
			m_pendingRequestCommandIds.remove (requestParameters);		
		}
		
		// return result
		return result;
	}
	
	// uploads information about an object
	public Z7Result uploadInfo (Object objectIdentifier, Z7TransportAddress peerAddress, int totalSize, Object metadata)
	{
		// create request parameters
		IntArrayMap requestParameters = new IntArrayMap ();

		// set request parameters
		// content id
		requestParameters.put (1, new Short (m_contentId));
		// object identifier
		requestParameters.put (2, objectIdentifier);
		// total size
		requestParameters.put (5, new Integer (totalSize));
		// metadata
		requestParameters.put (3, metadata);
		
		// save pending request command id (upload info request)
		short commandId = 10;
		// The entry is registered before sending for the same reason as in downloadInfo.
		m_pendingRequestCommandIds.put (requestParameters, new Short (commandId));

		// send request
		Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, 
												   commandId, requestParameters, this, requestParameters);

		// check if request was not sent
		if (Z7Result.Z7_FAILED (result))
		{
			m_logger.warn ("Failed to send upload info request, error " + result);

			// remove pending reauest command id
			m_pendingRequestCommandIds.remove (requestParameters);		
		}
		
		// return result
		return result;
	}
	
	// uploads object data
	public Z7Result uploadChunk (Object objectIdentifier, Z7TransportAddress peerAddress, int offset, byte[] data,
								 int totalSize, boolean isLastChunk)
	{
		// create request parameters
		IntArrayMap requestParameters = new IntArrayMap ();

		// set request parameters
		// content id
		requestParameters.put (1, new Short (m_contentId));
		// object identifier
		requestParameters.put (2, objectIdentifier);
		// offset
		requestParameters.put (6, new Integer (offset));
		// total size
		requestParameters.put (5, new Integer (totalSize));
		// last chunk indicator
		requestParameters.put (8, new Boolean (isLastChunk));

		// create deep clone of request parameters (used to send the request)
		IntArrayMap requestParametersToSend = requestParameters.deepClone ();
		// set clone data parameter
		requestParametersToSend.put (9, data);
		// size
		requestParameters.put (7, new Integer (data.length));

		// save pending request command id (upload chunk request)
		short commandId = 13;
		// Two maps take part here. requestParametersToSend was cloned before data (9) went into
		// it, and size (7) is added only to requestParameters. The peer therefore gets the bytes
		// without a size key and takes the size from data.length. The stored token keeps the size
		// without holding the bytes. Example: a 4096-byte chunk at offset 8192 sends keys 1, 2, 5,
		// 6, 8 and 9, while the token holds 1, 2, 5, 6, 8 and 7 = 4096. data must not be null
		// because data.length is read above.
		m_pendingRequestCommandIds.put (requestParameters, new Short (commandId));
		
		// send request (send previously created request parameters clone)
		Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, 
												   commandId, requestParametersToSend, this, requestParameters);

		// check if request was not sent
		if (Z7Result.Z7_FAILED (result))
		{
			// Only requestParameters is registered, so it is the map removed here, not the clone
			// that was sent.
			m_logger.warn ("Failed to send upload chunk request, error " + result);

			// remove pending reauest command id
			m_pendingRequestCommandIds.remove (requestParameters);		
		}
		
		// return result
		return result;
	}
	
	// cancels an object upload process
	public Z7Result cancelUpload (Object objectIdentifier, Z7TransportAddress peerAddress)
	{
		// create request parameters
		IntArrayMap requestParameters = new IntArrayMap ();

		// set request parameters
		// content id
		requestParameters.put (1, new Short (m_contentId));
		// object identifier
		requestParameters.put (2, objectIdentifier);

		// save pending request command id (upload cancel request)
		short commandId = 16;
		m_pendingRequestCommandIds.put (requestParameters, new Short (commandId));

		// send request
		Z7Result result = m_transport.sendRequest (m_localInstanceId, peerAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER, 
												   commandId, requestParameters, this, requestParameters);

		// check if request was not sent
		if (Z7Result.Z7_FAILED (result))
		{
			m_logger.warn ("Failed to send upload cancel request, error " + result);

			// remove pending reauest command id
			m_pendingRequestCommandIds.remove (requestParameters);		
		}
		
		// return result
		return result;
	}

	// adds a download observer
	public void addDownloadObserver (Z7DataTransferDownloadObserver downloadObserver)
	{
		// ArrayList allows duplicates, so an observer added twice is notified twice per event.
		m_downloadObservers.add (downloadObserver);
	}

	// removes a download observer
	public void removeDownloadObserver (Z7DataTransferDownloadObserver downloadObserver)
	{
		// Only the first occurrence is removed, so a twice-added observer stays registered once.
		m_downloadObservers.remove (downloadObserver);
	}
	
	/**
	 * Clears only the upload and download observers. Data receivers and providers stay registered.
	 */
	public void removeObservers()
	{
		m_uploadObservers.clear();
		m_downloadObservers.clear();	
	}

	// adds an upload observer
	public void addUploadObserver (Z7DataTransferUploadObserver uploadObserver)
	{
		// Duplicates are kept, and each copy is notified.
		m_uploadObservers.add (uploadObserver);
	}

	// removes an upload observer
	public void removeUploadObserver (Z7DataTransferUploadObserver uploadObserver)
	{
		// Only the first occurrence is removed.
		m_uploadObservers.remove (uploadObserver);
	}

	// adds a Z7DataTransferDataReceiver object
	public void addDataReceiver (Z7DataTransferDataReceiver dataReceiver)
	{
		// Registration order is priority order. Receivers are tried in list order until one
		// returns something other than Z7_S_NOTHING_TO_DO.
		m_dataReceivers.add (dataReceiver);
	}

	// removes a Z7DataTransferDataReceiver object
	public void removeDataReceiver (Z7DataTransferDataReceiver dataReceiver)
	{
		m_dataReceivers.remove (dataReceiver);
	}

	// adds a Z7DataTransferDataProvider object
	public void addDataProvider (Z7DataTransferDataProvider dataProvider)
	{
		// Registration order is priority order. Providers are tried in list order until one
		// returns something other than Z7_S_NOTHING_TO_DO.
		m_dataProviders.add (dataProvider);
	}

	// removes a Z7DataTransferDataProvider object
	public void removeDataProvider (Z7DataTransferDataProvider dataProvider)
	{
		m_dataProviders.remove (dataProvider);
	}

	// request processing method	
	@Override
	public Z7Result processRequest (Z7TransportAddress sourceAddress, 
									byte localInstanceId,
									Object token,
									short commandId, 
									IntArrayMap requestParameters)
	{	
		// objectIdentifier used for calling observers
		Object objectIdentifier = requestParameters.get (2);

		// store the sender's address in the object identifier
		if (objectIdentifier instanceof IntArrayMap) ((IntArrayMap)objectIdentifier).put(11, sourceAddress);

		// response command id
		short responseCommandId = 0;
		// create response parameters
		IntArrayMap responseParameters = new IntArrayMap ();

		// set response parameters
		// content id
		responseParameters.put (1, new Short (m_contentId));

		// 
		// depending on the request command id
		//		

		switch (commandId)
		{
			// Before this switch, an IntArrayMap object identifier gets the sender address under
			// key 11, so providers, receivers and logs see who asked. Each case answers with the
			// request id plus 1 or plus 2, e.g. download info 1 gets 2 or 3.
			case 1: // download info request
			{
				if (m_logger.isDebugEnabled ())
				{
					m_logger.debug ("Processing download info for object '" + objectIdentifier + "'");
				}
				
				// get object info
				int[] totalSize = new int [] { -1 };
				// The one-element arrays are out-parameters filled by the provider. A -1 total
				// size means no provider set it.
				Object[] metadata = new Object [] { null };
				
				// Starting at Z7_S_NOTHING_TO_DO means an empty provider list falls through to the
				// "no provider" failure below.
				Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;				
				// count is taken once, so a provider added during the loop is not tried in this
				// pass. The first provider whose result differs from Z7_S_NOTHING_TO_DO ends the
				// loop, and its result decides the answer.
				for (int i = 0, count = m_dataProviders.size (); i < count && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
				{
					Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider) m_dataProviders.get (i);
					result = dataProvider.getObjectInfo (objectIdentifier, totalSize, metadata);
				}
				
				// Z7_FAILED is checked before Z7_S_NOTHING_TO_DO so that a real provider error is
				// reported with its own result code.
				if (Z7Result.Z7_FAILED (result))
				{
					m_logger.warn ("Failed to get object info for object '" + objectIdentifier + "', error " + result);

					// error
					responseParameters.put (4, 
											new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
					// download info failed command
					responseCommandId = 3;
				}
				else if (result.equals (Z7Result.Z7_S_NOTHING_TO_DO))
				{
					// Reached when no provider claimed the object, including when none is
					// registered. The peer still gets the failed command 3 rather than silence.
					m_logger.warn ("No provider available for object '" + objectIdentifier + "'");
				
					// error
					responseParameters.put (4, 
							new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
					// download info failed command
					responseCommandId = 3;
				}
				else
				{
					// success
					// total size
					responseParameters.put (5, new Integer (totalSize [0]));
					// metadata
					responseParameters.put (3, metadata [0]);
	
					// download info completed command
					responseCommandId = 2;
				}
				
				break;
			}

			case 4: // download chunk request
			{
				// get offset and size
				int offset = requestParameters.getInt (6, -1);
				// A missing offset or size reaches the providers as -1.
				int size = requestParameters.getInt (7, -1);
				
				if (m_logger.isDebugEnabled ())
				{
					m_logger.debug ("Processing download chunk for object '" + objectIdentifier + 
									"', offset " + offset + ", size " + size);
				}
				
				// get object data
				byte[][] data = new byte [][] { null };
				// totalSize and isLastChunk stay -1 and false unless the answering provider sets
				// them.
				int[] totalSize = new int [] { -1 };
				boolean[] isLastChunk = new boolean [] { false };
				
				// An empty provider list leaves Z7_S_NOTHING_TO_DO, which is answered with failure
				// command 6.
				Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;				
				for (int i = 0, count = m_dataProviders.size (); i < count && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
				{
					Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider) m_dataProviders.get (i);
					result = dataProvider.getObjectData (objectIdentifier, offset, size, data, totalSize, isLastChunk);
	
					// data[0] is shared by all providers tried. A value left by an earlier
					// provider that returned Z7_S_NOTHING_TO_DO is still seen here.
					if (data [0] != null)
					{
						if (m_logger.isDebugEnabled ())
						{
							m_logger.debug ("Got " + data [0].length + " bytes of data from data provider");
						}
					}
				}
						
				// Z7_E_FILE_TOO_LARGE is the only result that maps to
				// Z7_ERR_MAIL_ATTACHMENT_TOO_BIG. Every other failure is reported as an internal
				// error.
				if (Z7Result.Z7_FAILED (result))
				{
					m_logger.warn ("Failed to get object data for object '" + objectIdentifier + "', offset " + offset +
									", size " + size + ", total size " + totalSize [0] + ", error " + result);

					// error
					if (result.equals(Z7Result.Z7_E_FILE_TOO_LARGE ) )
						responseParameters.put (4, 
						                        new Z7Error (Z7ErrorCode.Z7_ERR_MAIL_ATTACHMENT_TOO_BIG, result, "File size is too big."));
					else
						responseParameters.put (4, 
						                        new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
					// download chunk failed command
					responseCommandId = 6;
				}
				else if (result.equals (Z7Result.Z7_S_NOTHING_TO_DO))
				{
					m_logger.warn ("No provider available for object '" + objectIdentifier + "'");
				
					// error
					responseParameters.put (4, 
							new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
					// download chunk failed command
					responseCommandId = 6;
				}
				else
				{
					// success
					// total size
					responseParameters.put (5, new Integer (totalSize [0]));
					// data
					responseParameters.put (9, data [0]);
					// last chunk
					responseParameters.put (8, new Boolean (isLastChunk [0]));
	
					// download chunk completed command
					responseCommandId = 5;
				}
				
				break;
			}
			
			// A cancel succeeds as soon as one provider releases its resources. Later providers
			// are not asked.
			case 7: // download cancel request
			{
				if (m_logger.isDebugEnabled ())
				{
					m_logger.debug ("Processing download cancel for object '" + objectIdentifier + "'");
				}

				// release provider resources
				Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;				
				// With no providers the loop does not run, and the cancel is answered with failure
				// command 9.
				for (int i = 0, count = m_dataProviders.size (); i < count && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
				{
					Z7DataTransferDataProvider dataProvider = (Z7DataTransferDataProvider) m_dataProviders.get (i);
					result = dataProvider.releaseProviderResources (objectIdentifier);
				}
						
				if (Z7Result.Z7_FAILED (result))
				{
					m_logger.warn ("Failed to release provider resources for object '" + objectIdentifier + "', error " + result);

					// error
					responseParameters.put (4, 
											new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
					// download cancel failed command
					responseCommandId = 9;
				}
				else if (result.equals (Z7Result.Z7_S_NOTHING_TO_DO))
				{
					m_logger.warn ("No provider available for object '" + objectIdentifier + "'");
				
					// error
					responseParameters.put (4, 
							new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data provider not available"));
					// download cancel failed command
					responseCommandId = 9;
				}
				else
				{
					// download cancel completed command
					// success => don't add additional parameters
					responseCommandId = 8;
				}
				
				break;
			}
			
			// A missing total size reaches the receivers as -1.
			case 10: // upload info request
			{
				// get total size
				int totalSize = requestParameters.getInt (5, -1);
				// get metadata
				Object metadata = requestParameters.get (3);
	
				if (m_logger.isDebugEnabled ())
				{
					m_logger.debug ("Processing upload info for object '" + objectIdentifier + 
									"', total size " + totalSize);
				}
				
				// set object info
				boolean[] receptionCompleted = new boolean [] { false };
				
				Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;				
				// The first receiver not returning Z7_S_NOTHING_TO_DO takes the object, and an
				// empty receiver list yields failure command 12.
				for (int i = 0, count = m_dataReceivers.size (); i < count && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
				{
					Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get (i);
					result = dataReceiver.setObjectInfo (objectIdentifier, totalSize, metadata, receptionCompleted);
				}
				
				if (Z7Result.Z7_FAILED (result))
				{
					m_logger.warn ("Failed to set object info for object '" + objectIdentifier + "', error " + result);

					// error
					responseParameters.put (4, 
											new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
					// upload info failed command
					responseCommandId = 12;
				}
				else if (result.equals (Z7Result.Z7_S_NOTHING_TO_DO))
				{
					m_logger.warn ("No receiver available for object '" + objectIdentifier + "'");
				
					// error
					responseParameters.put (4, 
											new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
					// upload info failed command
					responseCommandId = 12;
				}
				else
				{
					// upload info completed command
					responseCommandId = 11;

					// reception completed
					responseParameters.put (10, new Boolean (receptionCompleted [0]));
				}
				
				break;
			}
			
			case 13: // upload chunk request
			{
				// get offset, data, total size, last chunk
				int offset = requestParameters.getInt (6, -1);
				// The sender puts the bytes only under key 9 and sends no size key, so the size is
				// taken from data.length here.
				byte[] data = requestParameters.getBytes (9);
				int totalSize = requestParameters.getInt (5, -1);
				boolean lastChunk = requestParameters.getBoolean (8, false);
				
				if (m_logger.isDebugEnabled ())
				{
					m_logger.debug ("Processing upload chunk for object '" + objectIdentifier + 
									"', offset " + offset + ", size " + data.length + ", total size " + totalSize + 
									", last chunk " + lastChunk);
				}
				
				// set object data
				boolean[] receptionCompleted = new boolean [] { false };
				
				// Receivers are tried in list order. The first result other than
				// Z7_S_NOTHING_TO_DO decides the answer.
				Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;				
				for (int i = 0, count = m_dataReceivers.size (); i < count && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
				{
					Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get (i);
					result = dataReceiver.setObjectData (objectIdentifier, offset, data, totalSize, lastChunk, receptionCompleted);
				}
				
				// Only Z7_E_FILE_TOO_LARGE gets the dedicated too-big error code. All other
				// failures become internal errors.
				if (Z7Result.Z7_FAILED (result))
				{
					m_logger.warn ("Failed to set object data for object '" + objectIdentifier + "', offset " + offset +
									", size " + data.length + ", total size " + totalSize + ", error " + result);

					// error (a dedicated error code when the file is too large)
					if(result.equals(Z7Result.Z7_E_FILE_TOO_LARGE))
						responseParameters.put (4, 
						                        new Z7Error (	Z7ErrorCode.Z7_ERR_MAIL_ATTACHMENT_TOO_BIG , result,  "File size is too big."));
					else
				    	responseParameters.put (4, 
					                        new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
					// upload chunk failed command
					responseCommandId = 15;
				}
				else if (result.equals (Z7Result.Z7_S_NOTHING_TO_DO))
				{
					m_logger.warn ("No receiver available for object '" + objectIdentifier + "'");
				
					// error
					responseParameters.put (4, 
											new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
					// upload chunk failed command
					responseCommandId = 15;
				}
				else
				{
					// upload chunk completed command
					responseCommandId = 14;
					
					// reception completed
					responseParameters.put (10, new Boolean (receptionCompleted [0]));
				}
				
				break;
			}
			
			// The cancel is answered with 17 as soon as one receiver releases its resources, and
			// with 18 if none claims the object.
			case 16: // upload cancel request
			{
				if (m_logger.isDebugEnabled ())
				{
					m_logger.debug ("Processing upload cancel for object '" + objectIdentifier + "'");
				}

				// release receiver resources
				Z7Result result = Z7Result.Z7_S_NOTHING_TO_DO;				
				for (int i = 0, count = m_dataReceivers.size (); i < count && result.equals (Z7Result.Z7_S_NOTHING_TO_DO); i++)
				{
					Z7DataTransferDataReceiver dataReceiver = (Z7DataTransferDataReceiver) m_dataReceivers.get (i);
					result = dataReceiver.releaseReceiverResources (objectIdentifier);
				}
						
				if (Z7Result.Z7_FAILED (result))
				{
					m_logger.warn ("Failed to release receiver resources for object '" + objectIdentifier + "', error " + result);

					// error
					responseParameters.put (4, 
											new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result));
					// upload cancel failed command
					responseCommandId = 18;
				}
				else if (result.equals (Z7Result.Z7_S_NOTHING_TO_DO))
				{
					m_logger.warn ("No receiver available for object '" + objectIdentifier + "'");
				
					// error
					responseParameters.put (4, 
							new Z7Error (Z7ErrorCode.Z7_ERR_INTERNAL_ERROR, result, "Data receiver not available"));
					// upload cancel failed command
					responseCommandId = 18;
				}
				else
				{
					// upload cancel completed command
					responseCommandId = 17;
				}
				
				break;
			}

			default:
				// invalid request received
				m_logger.warn ("Received request with invalid command id " + commandId);
				// An unknown request id gets no response at all. Only the local caller sees the
				// error.
				return Z7Result.Z7_E_INVALID_PARAMETER;
		}
	
		//
		// send response to the peer
		// 
		return 
		(
			(responseCommandId == 0) ? 
				Z7Result.Z7_E_INVALID_PARAMETER : 
				m_transport.sendResponse (localInstanceId, sourceAddress, Z7Constants.Z7_CONTENT_ID_DATA_TRANSFER,
										  responseCommandId, responseParameters, token)
		);
	}
	
	// response processing method
	@Override
	public Z7Result processResponse (Object token, 
									 short commandId, 
									 IntArrayMap responseParameters)
	{
		// check if token is not an IntArrayMap
		if (!(token instanceof IntArrayMap))
		{
			// Only the request methods of this class pass IntArrayMap tokens, and those tokens are
			// the stored request maps.
			return Z7Result.Z7_E_INVALID_PARAMETER;
		}

		// get the original request
		IntArrayMap requestParameters = (IntArrayMap) token;

		// get corresponding request command id
		Short requestCommandIdShort = (Short) m_pendingRequestCommandIds.remove (requestParameters);

		// if corresponding request was not found
		if (requestCommandIdShort == null)
		{
			// remove takes the entry out, so a response, failure or timeout is delivered to
			// observers at most once per request. A later callback with the same token ends here
			// or is ignored.
			m_logger.warn ("Corresponding request not found for a received response");
			return Z7Result.Z7_E_INVALID_PARAMETER;
		}

		// get corresponding request command id
		@SuppressWarnings("unused")
		short requestCommandId = requestCommandIdShort.shortValue ();
		
		// objectIdentifier used for calling observers
		Object objectIdentifier = requestParameters.get (2);
		
		// 
		// depending on the response command id
		// 
		
		switch (commandId)
		{
			// objectIdentifier comes from the stored request, not from the response. Observers get
			// the caller's own object.
			case 2: // download info completed
			{
				// get total size
				int totalSize = responseParameters.getInt (5, -1);
				// metadata
				Object metadata = responseParameters.get (3);

				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					// The loop reads size() on every pass, so an observer added during a callback
					// is called in the same pass. Removing one during a callback can skip the next
					// observer.
					downloadObserver.infoDownloaded (objectIdentifier, totalSize, metadata);
				}
				
				break;
			}
			
			case 3: // download info failed
			{
				// get the error
				Z7Error error = responseParameters.getError (4);
				
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.infoDownloadFailed (objectIdentifier, error);
				}
				
				break;
			}
			
			case 5: // download chunk completed
			{
				// get total size, data, last chunk
				int totalSize = responseParameters.getInt (5, -1);
				// On this side the data is taken from the response, but offset and size come from
				// the stored request.
				byte[] data = responseParameters.getBytes (9);
				boolean lastChunk = responseParameters.getBoolean (8, false);
				
				// get request offset
				int offset = requestParameters.getInt (6, -1);
				
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					// offset is the one this side asked for. The response itself carries no
					// offset.
					downloadObserver.chunkDownloaded (objectIdentifier, offset, data, totalSize, lastChunk);
				}
				
				break;
			}
				
			case 6: // download chunk failed
			{
				// get the error
				Z7Error error = responseParameters.getError (4);
				
				// get request offset and size
				int offset = requestParameters.getInt (6, -1);
				// size is the requested size, not the number of bytes received.
				int size = requestParameters.getInt (7, -1);
				
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.chunkDownloadFailed (objectIdentifier, offset, size, error);
				}
				
				break;
			}
				
			case 8: // download cancel completed
			{
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.downloadCanceled (objectIdentifier);
				}
				
				break;
			}
				
			case 9: // download cancel failed
			{
				// get the error
				Z7Error error = responseParameters.getError (4);
				
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.downloadCancelFailed (objectIdentifier, error);
				}
				
				break;
			}

			case 11: // upload info completed
			{
				// get reception completed
				boolean receptionCompleted = responseParameters.getBoolean (10, false);
				
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.infoUploaded (objectIdentifier, receptionCompleted);
				}
				
				break;
			}
			
			case 12: // upload info failed
			{
				// get the error
				Z7Error error = responseParameters.getError (4);
				
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.infoUploadFailed (objectIdentifier, error);
				}
				
				break;
			}
			
			case 14: // upload chunk completed
			{
				// get the request offset and size
				int offset = requestParameters.getInt (6, -1);
				// Key 7 exists only in the stored token, where uploadChunk put data.length. The
				// sent request never carried it.
				int size = requestParameters.getInt (7, -1);
			
				// reception completed
				boolean receptionCompleted = responseParameters.getBoolean (10, false);

				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					// receptionCompleted defaults to false if the peer omitted key 10.
					uploadObserver.chunkUploaded (objectIdentifier, offset, size, receptionCompleted);
				}
				
				break;
			}
				
			case 15: // upload chunk failed
			{
				// get the error
				Z7Error error = responseParameters.getError (4);
				
				// get request offset and size
				int offset = requestParameters.getInt (6, -1);
				int size = requestParameters.getInt (7, -1);
				
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.chunkUploadFailed (objectIdentifier, offset, size, error);
				}
				
				break;
			}
				
			case 17: // upload cancel completed
			{
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.uploadCanceled (objectIdentifier);
				}
				
				break;
			}
				
			case 18: // upload cancel failed
			{
				// get the error
				Z7Error error = responseParameters.getError (4);
				
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.uploadCancelFailed (objectIdentifier, error);
				}
				
				break;
			}

			default:
				// invalid response received
				m_logger.warn ("Received response with invalid command id " + commandId);
				// By this point the pending entry has already been removed, so a response with an
				// unknown id still ends the request.
				return Z7Result.Z7_E_INVALID_PARAMETER;
		}
		
		// return result
		return Z7Result.Z7_OK;
	}

	/*************************************************************
	 * Z7TransportDeliveryObserver implementation
	 *************************************************************/
	
	// called by transport layer when send is successful
	@Override
	public void sendSucceeded (Z7TransportAddress source, Object token)
	{
		// ignore
	}
	
	// called by transport layer when send fails
	@Override
	public void sendFailed (Z7TransportAddress source, Object token, byte reasonCode)
	{
		// check if token is not an IntArrayMap
		if (!(token instanceof IntArrayMap))
		{
			// Tokens that are not IntArrayMap were not created by this class's request methods, so
			// there is nothing to report.
			return;
		}

		// get the original request
		IntArrayMap requestParameters = (IntArrayMap) token;

		// get corresponding request command id
		Short requestCommandIdShort = (Short) m_pendingRequestCommandIds.remove (requestParameters);

		// A request already ended by a response or timeout has no entry left and is not reported
		// twice.
		if (requestCommandIdShort == null)
		{
			// ignore
			return;
		}

		// corresponding request command id
		short requestCommandId = requestCommandIdShort.shortValue ();

		// objectIdentifier used for calling observers
		Object objectIdentifier = requestParameters.get (2);

		// the error
		Z7Error error = new Z7Error (Z7ErrorCode.Z7_ERR_SEND_FAILED, 
									 Z7Result.Z7_MAKE_TRANSPORT_NACK_ERROR (reasonCode));	
		
		// 
		// depending on corresponding request command id
		// 
		
		switch (requestCommandId)
		{
			// The request id selects the same observer method that a failed response for that
			// request would reach. The error carries the transport's reasonCode through
			// Z7_MAKE_TRANSPORT_NACK_ERROR.
			case 1: // download info request
			{
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.infoDownloadFailed (objectIdentifier, error);
				}
				
				break;
			}
			
			case 4: // download chunk request
			{
				// get request offset and size
				int offset = requestParameters.getInt (6, -1);
				// Download chunk failures report the range from the stored request, so observers
				// know which chunk to retry.
				int size = requestParameters.getInt (7, -1);
				
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.chunkDownloadFailed (objectIdentifier, offset, size, error);
				}
				
				break;
			}
				
			case 7: // download cancel request
			{
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.downloadCancelFailed (objectIdentifier, error);
				}
				
				break;
			}

			case 10: // upload info request
			{
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.infoUploadFailed (objectIdentifier, error);
				}
				
				break;
			}
			
			case 13: // upload chunk request
			{
				// get request offset and size
				int offset = requestParameters.getInt (6, -1);
				// For upload chunks, size is data.length as stored by uploadChunk, not a value the
				// peer returned.
				int size = requestParameters.getInt (7, -1);
				
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.chunkUploadFailed (objectIdentifier, offset, size, error);
				}
				
				break;
			}
				
			case 16: // upload cancel request
			{
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.uploadCancelFailed (objectIdentifier, error);
				}
				
				break;
			}

			default:
				// unknown request
				return;
		}
		
		// return
		return;
	}
	
	// called by transport layer when send timeout occurs
	@Override
	public void sendTimedOut (Z7TransportAddress source, Object token)
	{
		// check if token is not an IntArrayMap
		if (!(token instanceof IntArrayMap))
		{
			// As in sendFailed, only request maps created here are matched.
			return;
		}

		// get the original request
		IntArrayMap requestParameters = (IntArrayMap) token;

		// get corresponding request command id
		Short requestCommandIdShort = (Short) m_pendingRequestCommandIds.remove (requestParameters);

		// A request already answered or already failed has no entry left, so a late timeout is
		// ignored.
		if (requestCommandIdShort == null)
		{
			// ignore
			return;
		}

		// corresponding request command id
		short requestCommandId = requestCommandIdShort.shortValue ();

		// objectIdentifier used for calling observers
		Object objectIdentifier = requestParameters.get (2);

		// the error
		Z7Error error = new Z7Error (Z7ErrorCode.Z7_ERR_SEND_TIMEDOUT, 
									 Z7Result.Z7_E_PACKET_TIMED_OUT);	
		
		// 
		// depending on corresponding request command id
		// 
		
		switch (requestCommandId)
		{
			// Timeouts use the same observer mapping as sendFailed, with a fixed
			// Z7_E_PACKET_TIMED_OUT result instead of a reason code.
			case 1: // download info request
			{
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.infoDownloadFailed (objectIdentifier, error);
				}
				
				break;
			}
			
			case 4: // download chunk request
			{
				// get request offset and size
				int offset = requestParameters.getInt (6, -1);
				// offset and size come from the stored request and are -1 if the request did not
				// set them.
				int size = requestParameters.getInt (7, -1);
				
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.chunkDownloadFailed (objectIdentifier, offset, size, error);
				}
				
				break;
			}
				
			case 7: // download cancel request
			{
				// call all registered observers
				for (int i = 0; i < m_downloadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferDownloadObserver downloadObserver = 
						(Z7DataTransferDownloadObserver) m_downloadObservers.get (i);
					
					downloadObserver.downloadCancelFailed (objectIdentifier, error);
				}
				
				break;
			}

			case 10: // upload info request
			{
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.infoUploadFailed (objectIdentifier, error);
				}
				
				break;
			}
			
			case 13: // upload chunk request
			{
				// get request offset and size
				int offset = requestParameters.getInt (6, -1);
				// size here is the data.length stored by uploadChunk.
				int size = requestParameters.getInt (7, -1);
				
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.chunkUploadFailed (objectIdentifier, offset, size, error);
				}
				
				break;
			}
				
			case 16: // upload cancel request
			{
				// call all registered observers
				for (int i = 0; i < m_uploadObservers.size (); i++)
				{
					// call observer
					Z7DataTransferUploadObserver uploadObserver = 
						(Z7DataTransferUploadObserver) m_uploadObservers.get (i);
					
					uploadObserver.uploadCancelFailed (objectIdentifier, error);
				}
				
				break;
			}

			default:
				// unknown request
				return;
		}
		
		// return
		return;
	}
	// local unit instance id getter
	public byte getLocalInstanceId ()
	{
		return m_localInstanceId;
	}

	/**
	 * Updates the instance ID of this data transfer service.
	 * @param instanceId the local instanceId to set
	 */
	public void setLocalInstanceId (byte instanceId) 
	{
		// Only requests sent after this call use the new id. processRequest answers with the
		// localInstanceId given by the transport, not with this field.
		m_localInstanceId = instanceId;
	}

}
